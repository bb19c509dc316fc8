/*
 * Connects a MobiSage banner to an AdWhirl layout as a custom ad network adapter. init builds the
 * banner with a publish ID looked up by ad type and the app's package name, attaches it to the
 * layout, registers itself as the banner's listener and calls rotateThreadedDelayed from the base
 * class. The banner's show callback then reports back: the first show resets the rollover and
 * counts an impression, and later shows only count impressions. dispose takes the banner out of
 * the layout before the base class releases the rest.
 */
package com.adwhirl.eventadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;
import com.mobisage.android.IMobiSageAdViewListener;
import com.mobisage.android.MobiSageAdBanner;

class GmAdWhirlEventAdapter_cn_mobisage extends IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter implements IMobiSageAdViewListener {
    
    /**
     * Null until init runs with a layout, and null again after dispose. The show callback passes
     * it to isActiveAdView before doing anything.
     */
    private MobiSageAdBanner mADView = null;
    
    /** create the event adapter */
    public GmAdWhirlEventAdapter_cn_mobisage(AdWhirlLayout layout, Object userData) {
        super(layout, userData);
    }
    
    /** init start this adapter */
    @Override
    protected void init(Object userData) {
        AdWhirlLayout tmpLayout = getAdwhirlLayout();
        // Without a layout no banner is created, so mADView stays null and rotateThreadedDelayed
        // is not called.
        if (null == tmpLayout) {
            return;
        }
        
        Activity activity = getAdwhirlActivity();
        mADView = new MobiSageAdBanner(activity, KuaishouAdapterData.getPublishID(GmAdWhirlEventHandler.GmEventADType.mobisage, activity.getPackageName()), null, null);
        mADView.setAdRefreshInterval(0);
        mADView.setAnimeType(1);
        mADView.setMobiSageAdViewListener(this);
        
        // add to the container
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mADView.setLayoutParams(layoutParams);
        tmpLayout.addView(mADView, layoutParams);
        rotateThreadedDelayed();
        
        gmEventAdapterLog("mobisage->rotateThreadedDelayed");
    }
    
    /** remove the ad view and release this adapter */
    @Override
    public void dispose() {
        AdWhirlLayout tmpLayout = getAdwhirlLayout();
        // Both checks keep a repeated dispose, or one after init returned early, from touching a
        // missing view. Clearing mADView makes any later call skip this block.
        if (null != tmpLayout && null != mADView) {
            // hide first
            mADView.setVisibility(View.GONE);
            
            // then remove view
            tmpLayout.removeView(mADView);
            mADView = null;
        }
        
        super.dispose();
    }
    
    // export some callback function
    
    // begin to display
    @Override
    public void onMobiSageAdViewShow(Object adView) {
        
        gmEventAdapterLog("mobisage->onMobiSageAdViewShow");
        
        // check if it is active or not
        if (false == isActiveAdView(mADView)) {
            return;
        }
        
        // Only the first show resets the rollover. setAdFetchDone(true) runs even when there is no
        // layout, so in that case the first show counts no impression and only later shows do.
        if (isAdFetchDone() == false) {
            
            AdWhirlLayout tmpLayout = getAdwhirlLayout();
            if (null != tmpLayout) {
                resetRolloverOnly();
                countImpression();
            }
            
            setAdFetchDone(true);
            gmEventAdapterLog("mobisage->resetRollover");
        } else {
            countImpression();
        }
    }
    
    @Override
    public void onMobiSageAdViewHide(Object arg0) {
    }
    
    @Override
    public void onMobiSageAdViewUpdate(Object arg0) {
    }
    
}
