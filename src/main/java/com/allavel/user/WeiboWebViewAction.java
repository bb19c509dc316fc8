package com.allavel.user;

import android.app.Activity;

import java.util.Map;

/**
 * What a weibo web log-in does when it ends. The map holds access_token, access_token_secret, userId,
 * sina_access_expireIn and shareType.
 */
public interface WeiboWebViewAction {

	/**
	 * param holds the keys listed above, all as strings.
	 */
	void doWhenSuccess(Activity activity, Map<String, String> param);

	/**
	 * A failure carries no detail, only the activity.
	 */
	void doWhenFailed(Activity activity);
}
