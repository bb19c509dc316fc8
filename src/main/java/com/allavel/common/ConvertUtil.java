/*
 * Converts an object to a String, int or long. It falls back to the default on null or, for
 * numbers, on trimmed text that does not parse.
 */
package com.allavel.common;

/**
 * Defaults for null, blank or unparsable values.
 */
public class ConvertUtil {

	public static String NVL(Object value, String def) {
		return value == null ? def : value.toString();
	}

	public static int NVL(Object value, int def) {
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long NVL(Object value, long def) {
		try {
			return Long.parseLong(value.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}
}
