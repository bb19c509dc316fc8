/*
 * Adds an ADSdkView banner to the AdWhirl layout, sets its publisher ID, a refresh interval of 30,
 * green text, a bottom-push transition and banner type, then calls rotateThreadedDelayed. No
 * listener is registered, so this adapter never calls rollover or impression methods itself.
 * dispose hides the view and removes it from the layout.
 */
package com.adwhirl.eventadapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.valronor.adsdk.ADCfg;
import com.valronor.adsdk.ADSdkView;

class GmAdWhirlEventAdapter_cn_valronor extends IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter {
	private ADSdkView mADView;
	
	public GmAdWhirlEventAdapter_cn_valronor(AdWhirlLayout adWhirlLayout, Object customEventObject) {
		super(adWhirlLayout,customEventObject);
	}		

	@Override
	protected void init(Object customEventObject) {		
		gmEventAdapterLog("valronor->init");
		AdWhirlLayout adLayout = getAdwhirlLayout();
		if (adLayout != null) {
			mADView = new ADSdkView(getAdwhirlActivity());
			RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mADView.setLayoutParams(adLp);
			// The publisher ID is looked up from the valronor ad type and this app's package name.
			mADView.setPublisherID(KuaishouAdapterData.getPublishID(GmAdWhirlEventHandler.GmEventADType.valronor,getAdwhirlActivity().getPackageName()));		
			mADView.getPublisherID();
			mADView.setADrefreshInterval((short)30);
			// 0xFF00FF00 is an ARGB value: alpha 0xFF (fully opaque) with only the green channel
			// at full strength.
			mADView.setADtextColor(0xFF00FF00);
			mADView.setADtransition(ADCfg.ADtransition.bottomPush);
			mADView.setADtype(ADCfg.AdType.banner);
			
			
			RelativeLayout.LayoutParams mADViewLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// addView with new params replaces the params set on the view above; both use full
			// width and wrap-content height.
			adLayout.addView(mADView, mADViewLp);	
			rotateThreadedDelayed();
			gmEventAdapterLog("valronor->rotateThreadedDelayed");
		}		
	}
	
	@Override
	public void dispose() {
		gmEventAdapterLog("valronor->dispose");
		AdWhirlLayout tmpLayout = getAdwhirlLayout();
		if (tmpLayout != null) {
			if (mADView != null) {
				mADView.setVisibility(View.GONE);
				tmpLayout.removeView(mADView);		
				// Nulling the field means a second dispose skips removal and only calls
				// super.dispose().
				mADView = null;	
				gmEventAdapterLog("valronor->removed");
			}
		}
		super.dispose();
	}	

}
