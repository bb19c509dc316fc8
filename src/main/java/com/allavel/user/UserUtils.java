package com.allavel.user;

import java.util.Random;

public class UserUtils {

	/** A login name: 4 to 20 letters, digits or underscores, starting with a letter. */
	public static boolean checkLoginName(String name) {
		// matches needs the whole string to fit: "a123" passes, while "1abc" and "abc" fail.
		return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{3,19}");
	}

	/** n random digits. */
	public static String randomNumeric(int n) {
		// Each character is a digit 0 to 9; n of zero or less gives an empty string.
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
