package com.norvivia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen, cache and asset helpers of the SDK.
 */
public class AdUtils {

	private static final AdUtils instance = new AdUtils();

	public static AdUtils getInstance() {
		return instance;
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The folder ad creatives are kept in. */
	public String getCachePath(Context context) {
		// mkdirs runs on every call, so the folder exists even after the system clears the cache.
		File dir = new File(context.getCacheDir(), "norvivia");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** 0 for a phone, 1 for a tablet. */
	public int getDeviceType(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width in dp: 1200 px at density 2.0 is 600 dp, a tablet; 1080 px at 3.0 is 360 dp, a
		// phone.
		return dm.widthPixels / dm.density >= 600 ? 1 : 0;
	}

	/** The parameters a tracking ping carries: the time it is sent. */
	public static Map<String, String> getLogParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Milliseconds since the epoch.
		params.put("ts", String.valueOf(System.currentTimeMillis()));
		return params;
	}

	/** Replaces each "{name}" in the URL by its parameter. */
	public static String fillUrl(String url, Map<String, String> params) {
		for (Map.Entry<String, String> p : params.entrySet()) {
			// A placeholder without a matching parameter stays as it is; e.g. "a?t={ts}" with ts
			// "5" gives "a?t=5".
			url = url.replace("{" + p.getKey() + "}", p.getValue());
		}
		return url;
	}

	public static InputStream openAsset(Context context, String name) throws IOException {
		return context.getAssets().open(name);
	}

	public static Drawable loadDrawable(Context context, String asset) {
		try {
			// Only a missing or unreadable asset gives null here.
			return Drawable.createFromStream(openAsset(context, asset), asset);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/** Copies the stream to its end. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// The loop stops at the end of the stream, when read answers -1; neither stream is closed
		// here.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
