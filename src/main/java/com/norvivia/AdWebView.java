package com.norvivia;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView an ad's creative shows in. It reports when the creative has loaded, and a tap opens the ad's
 * target and sends the click pings.
 */
public class AdWebView extends WebView {

	public interface LoadListener {
		void onLoaded();
	}

	/**
	 * This field is public and may be set after construction; it is checked for null each time a
	 * page finishes.
	 */
	public LoadListener loadListener;
	private NorviViaAdInfo adInfo;

	public AdWebView(Context context, NorviViaAdInfo adInfo) {
		super(context);
		this.adInfo = adInfo;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// This fires for every page that finishes, not only the first.
				if (loadListener != null) {
					loadListener.onLoaded();
				}
			}
		});
	}

	public void setAdInfo(NorviViaAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press inside an Activity, with an ad set, counts as a click; that event is
		// consumed so the page does not see it.
		if (event.getAction() == MotionEvent.ACTION_DOWN && adInfo != null && getContext() instanceof Activity) {
			adInfo.clickHandler.onAdClick((Activity) getContext(), adInfo);
			NorviViaAdView.sendClickAdLog(adInfo);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
