/*
 * Ends the splash ad when a message reaches this handler. Codes 1 and 2 both empty and hide the ad
 * container, cancel the timer when there is one, and show the content view again. Any other code
 * is ignored.
 */
package com.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;

class AdTimeoutHandler extends Handler {
	
	final AdSplashLayer view;
	
	final RelativeLayout container;
	final Timer timer;
	final Context context;
	
	AdTimeoutHandler(final AdSplashLayer view, final RelativeLayout container, final Timer timer,
			final Context context) {
		this.view = view;
		this.container = container;
		this.timer = timer;
		this.context = context;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
			case 1: {
				container.removeAllViews();
				container.setVisibility(View.GONE);
				// The timer may be null; cancelling it stops any further scheduled runs.
				if (timer != null)
					timer.cancel();
				AdSplashLayer.getContentView(view).setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				container.removeAllViews();
				container.setVisibility(View.GONE);
				if (timer != null)
					timer.cancel();
				AdSplashLayer.getContentView(view).setVisibility(View.VISIBLE);
				// Only code 2 also starts a DelayedHideTask that holds this handler.
				new DelayedHideTask(this).start();
				break;
			}
		}
		
	}
}
