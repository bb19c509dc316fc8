package com.norvivia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * A click on an ad opens its target.
 */
public class AdClickHandler {

	public void onAdClick(Activity activity, NorviViaAdInfo adInfo) {
		// The target opens in whatever app handles the URL through ACTION_VIEW.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.targetUrl)));
	}
}
