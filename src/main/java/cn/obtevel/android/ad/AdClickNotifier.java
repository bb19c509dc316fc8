/*
 * Runnable that passes an ad click to the ad view's listener, with the view itself as the
 * argument; any exception from that call, including a missing listener, is logged and swallowed.
 */
package cn.obtevel.android.ad;

import android.util.Log;

final class AdClickNotifier
  implements Runnable
{
  private UMOBAdView adView;
  
  AdClickNotifier(UMOBAdView adView)
  {
    this.adView = adView;
  }
  
  public final void run()
  {
    if (this.adView != null) {
      try
      {
        this.adView.getAdListener().onADClick(this.adView);
        return;
      }
      catch (Exception e)
      {
        Log.e("UMOBSDK", "广告点击回调时出现未知错误");
        e.printStackTrace();
      }
    }
  }
}
