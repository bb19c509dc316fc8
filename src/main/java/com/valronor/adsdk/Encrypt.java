/*
 * Hashes a string with MD5 over its UTF-8 bytes and returns the digest as lowercase hex, 32
 * characters for the 16 digest bytes.
 */
package com.valronor.adsdk;

import java.security.MessageDigest;

public class Encrypt {

	/** Hex MD5 of the string's UTF-8 bytes. */
	public static String md5encrypt(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including the NullPointerException that a null input raises, yields the
			// empty string instead of propagating.
			return "";
		}
	}
}
