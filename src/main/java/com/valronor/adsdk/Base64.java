/*
 * Encodes bytes as standard Base64 text with the JDK's basic encoder.
 */
package com.valronor.adsdk;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
