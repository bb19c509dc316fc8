/*
 * Builds a statistics URL from the values as given, without URL encoding, and requests it on a new
 * thread. The caller never waits, and a failed request is only logged.
 */
package com.allavel.common;

import android.content.Context;

/**
 * Play and download statistics, sent in the background.
 */
public class HtmlUtil {

	/** action: "1" played, "2" downloaded. */
	public static void statistics(String assetType, long assetId, long itemId, String platform, String appcode,
			String action, Context context) {
		final String url = BaseInterfaceConstants.SERVER + "/stat/statistics.jsp?assettype=" + assetType + "&assetid="
				+ assetId + "&itemid=" + itemId + "&platform=" + platform + "&appcode=" + appcode + "&action=" + action;
		new Thread(new Runnable() {
			public void run() {
				try {
					KSHttpClient.getStringFromGet(url);
				} catch (Exception e) {
					Log.e("HtmlUtil", url, e);
				}
			}
		}).start();
	}
}
