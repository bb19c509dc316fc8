package com.norvivia;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the ad server for an ad of the view's space, fetches its creative into the ad cache and keeps the ad
 * for the view. requestAd answers 0x06 when the ad is ready; 0x00 when the server cannot be reached, 0x01 for a
 * reply it cannot read, 0x03 for a space the server does not know, 0x05 when the creative cannot be fetched.
 */
public class AdRequestManager {

	/** The ad server; here the stand-in on this machine. */
	public static String AD_SERVER = "http://localhost:18089/norvivia/ad";

	private final NorviViaAdView view;

	public AdRequestManager(NorviViaAdView view) {
		this.view = view;
	}

	/**
	 * Both timeouts are 10 seconds, for the ad request and for the creative.
	 */
	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	public int requestAd() {
		Context context = view.getContext();
		JSONObject reply;
		try {
			// The space and app ids are URL-encoded; the type is the enum name in lower case, e.g.
			// "banner".
			HttpURLConnection conn = open(AD_SERVER + "?space=" + URLEncoder.encode(view.spaceId, "UTF-8") + "&app="
					+ URLEncoder.encode(String.valueOf(view.appId), "UTF-8") + "&test=" + view.testMode + "&type="
					+ view.adType.name().toLowerCase() + "&width=" + AdUtils.getInstance().getScreenWidth(context));
			InputStream in = conn.getInputStream();
			try {
				reply = new JSONObject(AdUtils.readString(in));
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			// IOException is caught first, so network failures answer 0x00; any other failure,
			// such as a reply that is not JSON, answers 0x01.
			return 0x00;
		} catch (Exception e) {
			return 0x01;
		}
		// A reply without "ret" counts as 1, so the space is treated as unknown.
		if (reply.optInt("ret", 1) != 0) {
			return 0x03;
		}
		NorviViaAdInfo info;
		try {
			info = NorviViaAdInfo.fromJson(reply.getJSONObject("ad"));
			InputStream in = open(info.creativeUrl).getInputStream();
			// The creative is saved under the ad's file name in the cache folder, replacing a file
			// with the same name.
			OutputStream out = new FileOutputStream(new File(AdUtils.getInstance().getCachePath(context), info.getFileName()));
			try {
				AdUtils.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			return 0x05;
		}
		// The map is shared by all views; this space's previous ad is replaced.
		synchronized (NorviViaAdView.adInfos) {
			NorviViaAdView.adInfos.put(view.spaceId, info);
		}
		return 0x06;
	}
}
