/*
 * A Runnable that sets the ad view to GONE while AdController reports ads paused and to VISIBLE
 * otherwise. With a null view it does nothing.
 */
package cn.obtevel.android.ad;

import android.view.View;

public final class VisibilityRunnable implements Runnable {
    private UMOBAdView adView = null;

    protected VisibilityRunnable(UMOBAdView defaultAdView) {
		this.adView = defaultAdView;
	}

	public final void run() {
        if (adView != null) {
            if (AdController.isAdPaused())
                adView.setVisibility(View.GONE);
            else
                adView.setVisibility(View.VISIBLE);
        }
    }
}
