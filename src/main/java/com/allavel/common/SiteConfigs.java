package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video sites the server knows: resource code, display name, and whether their media may be downloaded.
 * Read from the site-config reply: {@code [{"code":"siteA","name":"...","download":true}, ...]}.
 */
public class SiteConfigs {

	private final List<JSONObject> sites = new ArrayList<JSONObject>();

	/**
	 * A malformed reply throws JSONException.
	 */
	SiteConfigs(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			sites.add(array.getJSONObject(i));
		}
	}

	private JSONObject site(String code) {
		// When codes repeat, the first match wins.
		for (JSONObject site : sites) {
			// optString gives "" for an absent code, so a null code never matches.
			if (site.optString("code").equals(code)) {
				return site;
			}
		}
		return null;
	}

	/** The site's name to show, or its code when the site is unknown. */
	public String getSiteName(String code) {
		JSONObject site = site(code);
		return site == null ? code : site.optString("name", code);
	}

	public boolean isDownloadable(String code) {
		JSONObject site = site(code);
		// Unknown sites and a missing flag both count as not downloadable.
		return site != null && site.optBoolean("download");
	}

	/** The query fragment (no leading "&") naming the sites whose media may be downloaded. */
	public String getDownloadSourcesQueryString(Application app) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject site : sites) {
			if (site.optBoolean("download")) {
				sb.append(sb.length() == 0 ? "" : ",").append(site.optString("code"));
			}
		}
		// Codes are joined by commas before encoding, e.g. siteA,siteB. With no downloadable site,
		// the value is empty.
		return "dsources=" + StringUtil.urlEncode(sb.toString());
	}
}
