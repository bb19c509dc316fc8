package com.allavel.common;

import android.content.Context;

import java.net.URLEncoder;
import java.security.MessageDigest;

public class StringUtil {

	/** Replaces every occurrence of key in src by value (a null value counts as ""). */
	public static String replace(String src, String key, String value) {
		if (src == null || key == null || key.length() == 0) {
			return src;
		}
		return src.replace(key, value == null ? "" : value);
	}

	public static String urlEncode(String s) {
		return urlEncode(s, "UTF-8");
	}

	public static String urlEncode(String s, String charset) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/** Hex MD5 of the string's UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The request key: the MD5 of the value with the package name. */
	public static String genKey(Context context, String value) {
		return md5(value + context.getPackageName());
	}
}
