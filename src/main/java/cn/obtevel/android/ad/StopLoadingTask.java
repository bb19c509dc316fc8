/*
 * Runnable that stops the current page load in the web view held by the DelayedCheckThread's
 * activity holder.
 */
package cn.obtevel.android.ad;

final class StopLoadingTask
  implements Runnable
{
  private DelayedCheckThread host;
  
  StopLoadingTask(DelayedCheckThread host)
  {
    this.host = host;
  }
  
  public final void run()
  {
    ActivityHolder.getWebView(this.host.activityHolder).stopLoading();
  }
}
