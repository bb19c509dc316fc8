/*
 * Shows a UMOBAdView banner inside the AdWhirl layout and reports its load results back to the
 * shared adapter base. init builds the view, registers this object as its listener and adds it to
 * the layout. The callbacks act on the first result, guarded by the base class's ad-fetch-done
 * flag, and count later loads as impressions. dispose detaches and removes the view.
 */
package com.adwhirl.eventadapter;

import android.view.View;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.UMOBAdListener;
import cn.obtevel.android.ad.UMOBAdView;

import com.adwhirl.AdWhirlLayout;

class GmAdWhirlEventAdapter_cn_tianwang extends IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter implements UMOBAdListener {
	private UMOBAdView mADView;
	
	public GmAdWhirlEventAdapter_cn_tianwang(AdWhirlLayout adWhirlLayout, Object customEventObject) {
		super(adWhirlLayout,customEventObject);
	}		

	@Override
	protected void init(Object customEventObject) {		
		gmEventAdapterLog("UMOBAdView->init");
		AdWhirlLayout adLayout = getAdwhirlLayout();
		if (adLayout != null) {
			mADView = new UMOBAdView(getAdwhirlActivity());
			// dispose clears this registration, so a view that has been removed no longer calls
			// back into the adapter.
			mADView.setAdListener(this);
			mADView.setTransparent(255);
			RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adLayout.addView(mADView, adLp);		
			rotateThreadedDelayed();
			gmEventAdapterLog("UMOBAdView->rotateThreadedDelayed");
		}		
	}
	
	@Override
	public void dispose() {
		gmEventAdapterLog("UMOBAdView->dispose");
		AdWhirlLayout tmpLayout = getAdwhirlLayout();
		if (tmpLayout != null) {
			if (mADView != null) {
				mADView.setAdListener(null);
				tmpLayout.removeView(mADView);		
				mADView = null;	
				gmEventAdapterLog("adwo->removed");
			}
		}
		super.dispose();
	}
		
	
	@Override
	protected boolean isActiveAdView(View v) {			
		// Any non-null view counts as active, so after dispose nulls mADView the callbacks below
		// do nothing.
		return (v != null) ? true : false;
	}

	@Override
	public void onFailedToReceiveFreshAd(UMOBAdView arg0) {
		gmEventAdapterLog("UMOBAdView->onFailedToReceiveAd");
		// Only the first result acts; once the flag is set, later failures are ignored.
		if (isActiveAdView(mADView) && !isAdFetchDone()) {
			doRollover();
			setAdFetchDone(true);
			gmEventAdapterLog("UMOBAdView->doRollover");
		}
	}

	@Override
	public void onReceivedAd(UMOBAdView arg0) {
		gmEventAdapterLog("UMOBAdView->onReceiveAd");
		if (isActiveAdView(mADView)) {
			if (!isAdFetchDone()) {
				resetRolloverOnly();
				setAdFetchDone(true);
				gmEventAdapterLog("UMOBAdView->resetRollover");
			} else {
				// A load after the first result is counted as an impression instead of resetting
				// rollover again.
				countImpression();
			}
		}	
	}

	@Override
	public void onADClick(UMOBAdView arg0) {
	}

}
