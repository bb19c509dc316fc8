/*
 * Runnable that attaches an AdWebViewClient built from this task, starts a DelayedCheckThread for
 * the activity holder and then loads the URL; a null holder throws before the load begins.
 */
package cn.obtevel.android.ad;

import java.util.Objects;

final class WebLoadTask
  implements Runnable
{
  final ActivityHolder activityHolder;
  private final AdWebView webView;
  private final String url;
  
  WebLoadTask(ActivityHolder activityHolder, AdWebView webView, String url)
  {
    this.activityHolder = activityHolder;
    this.webView = webView;
    this.url = url;
  }
  
  public final void run()
  {
    this.webView.setWebViewClient(new AdWebViewClient(this));
    new DelayedCheckThread(Objects.requireNonNull(this.activityHolder)).start();
    this.webView.loadUrl(this.url);
  }
}
