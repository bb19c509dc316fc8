/*
 * Stand-in for the Umeng analytics SDK, an outside analytics service: it keeps the page sessions the app reports
 * (which screen resumed, which paused) in memory instead of sending them.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	/** "resume Screen" and "pause Screen" entries, in order. */
	public static final List<String> EVENTS = new ArrayList<String>();

	public static synchronized void onResume(Context context) {
		EVENTS.add("resume " + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		EVENTS.add("pause " + context.getClass().getSimpleName());
	}
}
