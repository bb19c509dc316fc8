/*
 * Callbacks for an ad view's clicks, received ads and failed fresh-ad requests.
 */
package cn.obtevel.android.ad;

public abstract interface UMOBAdListener
{
  public abstract void onADClick(UMOBAdView adView);
  
  public abstract void onFailedToReceiveFreshAd(UMOBAdView adView);
  
  public abstract void onReceivedAd(UMOBAdView adView);
}
