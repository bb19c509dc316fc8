/*
 * Mirrors WebView page events onto the owning task's ad view through ActivityHolder flags. A
 * finished page either hides the loading indicator or, the first time, marks the view as loading
 * and sends the loaded notice. A load error flags the view and hides the indicator.
 */
package cn.obtevel.android.ad;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obtevel.android.ad.util.AdLog;

final class AdWebViewClient extends WebViewClient
  {
    private WebLoadTask owner;

    AdWebViewClient(WebLoadTask task)
    {
      this.owner = task;
    }

    @Override
	public final void onPageFinished(WebView webView, String url)
    {
      super.onPageFinished(webView, url);
      // If the loading flag is already set, only the indicator is hidden. Otherwise the flag is
      // set before notifyLoaded, so a repeat finish takes the first branch.
      if (ActivityHolder.isLoading(this.owner.adView))
        ActivityHolder.hideLoading(this.owner.adView);
      else {
        ActivityHolder.setLoading(this.owner.adView, true);
        ActivityHolder.notifyLoaded(this.owner.adView);
      }
    }

    @Override
	public final void onPageStarted(WebView webView, String url, Bitmap bitmap)
    {
      super.onPageStarted(webView, url, bitmap);
      AdLog.debug(this.owner.adView, "onPageStarted");
    }

    @Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      super.onReceivedError(view, errorCode, description, failingUrl);
      ActivityHolder.setError(this.owner.adView, true);
      ActivityHolder.hideLoading(this.owner.adView);
    }
  }
