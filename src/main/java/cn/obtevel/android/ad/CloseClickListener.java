/*
 * Closes the download panel. It marks the view ready, which also ends a ReadyWaiter poll early,
 * and clears downloadStarted. It then hides the container and button, marks the requester's view
 * hidden and schedules a refresh. When the banner has a web view, it tells the page that the click
 * was cancelled.
 */
package cn.obtevel.android.ad;

import android.view.View;

final class CloseClickListener
  implements View.OnClickListener
{
  private UMOBAdView adView;
  
  CloseClickListener(UMOBAdView adView)
  {
    this.adView = adView;
  }
  
  public final void onClick(View view)
  {
    UMOBAdView.setReady(this.adView, true);
    this.adView.downloadStarted = false;
    this.adView.downloadContainer.setVisibility(View.GONE);
    this.adView.downloadButton.setVisibility(View.GONE);
    UMOBAdView.getAdRequester(this.adView).setViewVisible(false);
    UMOBAdView.scheduleRefresh(this.adView, true);
    if (this.adView.bannerView.getWebView() != null) {
      this.adView.bannerView.getWebView().onBannerClickCanceled();
    }
  }
}
