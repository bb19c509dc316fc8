/*
 * Background thread that first sleeps delayMillis when that value is positive, then marks the
 * controller's init as pending, sends an init request with the controller's context and passes the
 * response back to the controller. A null controller ends the thread before any wait. An
 * interrupted sleep is only logged and the request still goes out, and failures in the request or
 * callback are logged and swallowed.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

final class AdRequestThread
  extends Thread
{
  private AdController manager = null;
  private int delayMillis = 0;
  
  public AdRequestThread(AdController adcontroller, int delay)
  {
    this.manager = adcontroller;
    this.delayMillis = delay;
  }
  
  public final void run()
  {
    if (this.manager == null)
    {
      AdLog.error(this, "adcontrollor为空，请求暂停");
      return;
    }
    if (this.delayMillis > 0)
    {
      try
      {
        Thread.sleep(this.delayMillis);
      }
      catch (Exception e)
      {
        AdLog.debug(this, "延迟初始化失败....");
      }
    }
    this.manager.markInitPending(true);
    AdLog.info(this, "请求admaster");
    Context context = this.manager.getContext();
    try
    {
      InitResponse response = new AdRequest(this.manager).send(context);
      this.manager.onInitResponse(response);
    }
    catch (Exception e)
    {
      Log.e("UMOBSDK", "发现未知错误：" + e.getMessage());
      e.printStackTrace();
    }
  }
}
