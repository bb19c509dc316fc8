package com.allavel.user;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the account service's request and reply bodies: AES with the app's key, as Base64 text.
 */
public class UserInfoCrypto {

	private static final SecretKeySpec KEY = new SecretKeySpec("allavel-user-key".getBytes(StandardCharsets.UTF_8), "AES");

	private static String run(int mode, byte[] in) throws Exception {
		// A new Cipher for each call, since a Cipher instance cannot be shared between threads.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, KEY);
		byte[] out = cipher.doFinal(in);
		// Encryption yields Base64 on a single line (NO_WRAP). Decryption yields the UTF-8 text.
		return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(out, Base64.NO_WRAP) : new String(out, StandardCharsets.UTF_8);
	}

	/** The encrypted text, or null when it cannot be encrypted. */
	public static String encrypt(String plain) {
		try {
			// A null argument throws inside the try and comes back as null.
			return run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/** The plain text, or null for null or text that does not decrypt. */
	public static String decrypt(String encrypted) {
		try {
			// Trimming drops whitespace and newlines around the body before decoding.
			return run(Cipher.DECRYPT_MODE, Base64.decode(encrypted.trim(), Base64.DEFAULT));
		} catch (Exception e) {
			return null;
		}
	}
}
