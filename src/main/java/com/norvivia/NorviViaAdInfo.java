package com.norvivia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the ad server describes it: its type, creative file, display settings, target and tracking URLs.
 */
public class NorviViaAdInfo {

	public static class TrackingUrls {
		public final ArrayList<String> impressionUrls = new ArrayList<String>();
		public final ArrayList<String> clickUrls = new ArrayList<String>();
	}

	public static class ShareInfo {
		public String mode = "none";
	}

	/** How a picture creative shows: its scale, and for how many seconds a full-screen one stays. */
	public static class ImageInfo {
		public double scale = 1.0;
		public String showTime;
	}

	public final TrackingUrls trackingUrls = new TrackingUrls();
	/** "type": "banner" or "fullscreen". */
	public final Map<String, String> attributes = new HashMap<String, String>();
	public final ShareInfo shareInfo = new ShareInfo();
	public String shareText;
	/** Set for a video creative. */
	public Object videoInfo;
	public boolean showLogo;
	public AdClickHandler clickHandler;
	/** Where a click takes the user. */
	public String targetUrl;
	/** Where the creative is fetched from. */
	public String creativeUrl;
	private String fileName;
	private ImageInfo imageInfo;

	/** Reads the server's description of an ad. */
	static NorviViaAdInfo fromJson(JSONObject ad) throws JSONException {
		NorviViaAdInfo info = new NorviViaAdInfo();
		// type, file, creative, target, impressionUrls and clickUrls are required; a missing one
		// throws JSONException, and requestAd then answers 0x05.
		info.attributes.put("type", ad.getString("type"));
		info.fileName = ad.getString("file");
		info.creativeUrl = ad.getString("creative");
		info.targetUrl = ad.getString("target");
		info.showLogo = ad.optBoolean("showLogo");
		info.shareInfo.mode = ad.optString("share", "none");
		info.shareText = ad.optString("shareText");
		// Only format "video" makes a video ad, which keeps its file name as videoInfo and has no
		// image info. Any other format, or none, gives a picture.
		if ("video".equals(ad.optString("format"))) {
			info.videoInfo = info.fileName;
		} else {
			info.imageInfo = new ImageInfo();
			// A missing scale means 1.0; a missing showTime stays null.
			info.imageInfo.scale = ad.optDouble("scale", 1.0);
			info.imageInfo.showTime = ad.has("showTime") ? ad.getString("showTime") : null;
		}
		JSONArray impressions = ad.getJSONArray("impressionUrls");
		for (int i = 0; i < impressions.length(); i++) {
			info.trackingUrls.impressionUrls.add(impressions.getString(i));
		}
		JSONArray clicks = ad.getJSONArray("clickUrls");
		for (int i = 0; i < clicks.length(); i++) {
			info.trackingUrls.clickUrls.add(clicks.getString(i));
		}
		// Each ad gets its own click handler, which AdWebView calls on a tap.
		info.clickHandler = new AdClickHandler();
		return info;
	}

	/** Null for a video ad. */
	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	/** The creative's name in the ad cache. */
	public String getFileName() {
		return fileName;
	}
}
