/*
 * Runs off the UI thread and waits for the ad view to become ready, counting 100 ms sleeps in the
 * view's click counter. When the count reaches 50, about five seconds, it posts a ShowAdTask to
 * the view's handler. Afterwards it always clears the ready flag and resets the counter to zero.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.AdLog;

final class ReadyWaiter
  implements Runnable
{
  final UMOBAdView adView;
  
  ReadyWaiter(UMOBAdView adView)
  {
    this.adView = adView;
  }
  
  public final void run()
  {
    // polls every 100 ms, at most 50 times
    while ((!UMOBAdView.isReady(this.adView)) && (UMOBAdView.getClickCount(this.adView) < 50)) {
      try
      {
        Thread.sleep(100L);
        UMOBAdView.incrementClickCount(this.adView);
      }
      catch (InterruptedException e)
      {
        AdLog.logException(e);
      }
    }
    if (UMOBAdView.getClickCount(this.adView) == 50) {
      this.adView.handler.post(new ShowAdTask(this));
    }
    UMOBAdView.setReady(this.adView, false);
    UMOBAdView.resetClickCount(this.adView, 0);
  }
}
