/*
 * Runnable fired when the ad refresh interval elapses. Unless it is cancelled or has no view, it
 * resets the view's display time to zero and asks the view's requester to refresh if the view is
 * visible; exceptions are logged, not rethrown.
 */
package cn.obtevel.android.ad;

import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

final class AdRefreshTask
  implements Runnable
{
  /**
   * Other code sets this to skip a pending refresh; it is checked only once, at the start of run.
   */
  boolean cancelled;
  private UMOBAdView adView;
  
  AdRefreshTask(UMOBAdView adView)
  {
    this.adView = adView;
    this.cancelled = false;
  }
  
  public final void run()
  {
    try
    {
      AdLog.debug(this, "广告刷新线程启动......");
      if (!this.cancelled)
      {
        if (this.adView != null)
        {
          AdLog.info(this, "到达广告刷新时间，开始刷新广广告" + AdConfig.getInstance().getRefreshInterval() + " seconds).");
          UMOBAdView.resetDisplayTime(this.adView, 0L);
          UMOBAdView.getAdRequester(this.adView).refreshIfVisible();
        }
      }
      return;
    }
    catch (Exception e)
    {
      Log.e("UMOBSDK", "exception caught in RefreshThread.run()!");
      e.printStackTrace();
    }
  }
}
