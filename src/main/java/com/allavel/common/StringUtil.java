package com.allavel.common;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class StringUtil {

	/** Replaces every occurrence of key in src by value (a null value counts as ""). */
	public static String replace(String src, String key, String value) {
		if (src == null || key == null || key.length() == 0) {
			return src;
		}
		// String.replace matches key literally, so regex characters in key need no escaping.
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
			// URLEncoder turns spaces into "+", not "%20". An unsupported charset returns the
			// input unencoded.
			return URLEncoder.encode(s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/** Decodes a URL-encoded GBK text; null stays null. */
	public static String urlDecode(String s) {
		if (s == null) {
			return null;
		}
		try {
			// A malformed escape returns the input unchanged.
			return URLDecoder.decode(s, "GBK");
		} catch (Exception e) {
			return s;
		}
	}

	public static String urlDecoder(String s) {
		return urlDecode(s);
	}

	/** Hex MD5 of the string's UTF-8 bytes. */
	public static String md5(String s) {
		try {
			// String.valueOf makes a null input hash as the text "null".
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// The mask keeps negative bytes as two hex digits; for example, -1 gives "ff".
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

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean checkMobile(String mobile) {
		// matches needs the whole string to fit, so surrounding spaces fail.
		return mobile != null && mobile.matches("1\\d{10}");
	}

	/** A captcha: 6 digits. */
	public static boolean checkCaptcha(String captcha) {
		return captcha != null && captcha.matches("\\d{6}");
	}

	/** The first 6-digit run of an SMS text, or "" when it has none. */
	public static String getCaptcha(String smsBody) {
		// The lookarounds skip longer digit runs, so "1234567 code 654321" yields 654321. smsBody
		// must not be null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(smsBody);
		return m.find() ? m.group() : "";
	}

	/** A code for display: upper case, in groups of four joined by "-". */
	public static String genMachineCode(String code) {
		if (code == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String c = code.trim().toUpperCase();
		for (int i = 0; i < c.length(); i += 4) {
			// For example, "abcd1234ef" gives "ABCD-1234-EF".
			sb.append(i == 0 ? "" : "-").append(c, i, Math.min(i + 4, c.length()));
		}
		return sb.toString();
	}

	/** Runs a command in workDir; its output lines joined by "\r\n", or "" when it cannot run. */
	public static String getCMDExecuteResult(String[] cmd, String workDir) {
		StringBuilder sb = new StringBuilder();
		try {
			// A null workDir runs the command in the current directory. Merging stderr makes its
			// lines part of the result too.
			Process p = new ProcessBuilder(cmd).directory(workDir == null ? null : new java.io.File(workDir))
					.redirectErrorStream(true).start();
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
			// The output is returned whatever the exit code.
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line).append("\r\n");
			}
			in.close();
		} catch (Exception e) {
			return "";
		}
		return sb.toString();
	}
}
