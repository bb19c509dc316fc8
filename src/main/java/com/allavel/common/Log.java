package com.allavel.common;

/**
 * The app's log, over android.util.Log; a null message is logged as "null".
 */
public class Log {

	public static void v(String tag, String msg) {
		// String.valueOf keeps a null msg from failing inside android.util.Log.
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
