package com.allavel.common;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * The screens' analytics hooks, handed on to Umeng analytics.
 */
public class MobclickAgentWrapper {

	/**
	 * Call from each screen's onResume, paired with onPause.
	 */
	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}
}
