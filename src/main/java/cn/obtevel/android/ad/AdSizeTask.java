/*
 * Runnable that gives the view's download container the given width and height and sets a
 * placeholder drawable built for that same size as its background.
 */
package cn.obtevel.android.ad;

import android.widget.RelativeLayout;

final class AdSizeTask
  implements Runnable
{
  private final int width, height;
  private UMOBAdView adView;
  
  AdSizeTask(UMOBAdView adView, int width, int height)
  {
    this.adView = adView;
    this.width = width;
    this.height = height;
  }
  
  public final void run()
  {
    this.adView.downloadContainer.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
    this.adView.downloadContainer.setBackgroundDrawable(UMOBAdView.createPlaceholderForView(this.adView, this.width, this.height));
  }
}
