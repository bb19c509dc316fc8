/*
 * Drives the swap from the current banner to a pending one during a switch animation. On start it
 * locks touch on the outer view and, when a banner is showing, makes the ad view unclickable. On
 * end it installs the pending banner, removes and releases the old one, may play a follow-up
 * animation, then restores clicks, shows the new banner and unlocks touch.
 */
package cn.obtevel.android.ad;

import android.view.animation.Animation;

import cn.obtevel.android.ad.anim.AnimationFactory;
import cn.obtevel.android.ad.util.AdLog;

final class AdSwitchAnimationListener
  implements Animation.AnimationListener
{
  private AdContainer pendingView = null;
  private UMOBAdView adView = null;
  private int animationType = 0;
  private UMOBAdView outerView;
  
  AdSwitchAnimationListener(UMOBAdView outerView, UMOBAdView adView, AdContainer pendingView, int animationType)
  {
    this.outerView = outerView;
    this.adView = adView;
    this.pendingView = pendingView;
    this.animationType = animationType;
  }
  
  public final void onAnimationEnd(Animation animation)
  {
    AdLog.info(this, "结束播放广告切换动画....");
    if (this.pendingView != null)
    {
      // The old banner is captured before setBannerView replaces it; after the swap it could no
      // longer be reached for removal.
      AdContainer oldBanner = this.adView.bannerView;
      UMOBAdView.setBannerView(this.adView, this.pendingView);
      if (oldBanner != null)
      {
        this.adView.removeView(oldBanner);
        oldBanner.clearResources();
      }
      // Types 5 and 7 end here; for any other type the follow-up is the animation numbered
      // animationType + 1, so type 2 plays 3.
      if ((this.animationType != 5) && (this.animationType != 7))
      {
        animation = AnimationFactory.create(this.animationType + 1, this.adView);
        // A zero duration lets the follow-up finish at once when animations are turned off, so the
        // swap still completes.
        if (!this.adView.isAnimationEnabled()) {
          animation.setDuration(0L);
        }
        this.adView.startAnimation(animation);
      }
      this.adView.setClickable(true);
      this.pendingView.setVisibility(0);
      UMOBAdView.setTouchLocked(this.outerView, false);
    }
  }
  
  public final void onAnimationRepeat(Animation animation) {}
  
  public final void onAnimationStart(Animation animation)
  {
    AdLog.info(this, "开始播放广告切换动画....");
    UMOBAdView.setTouchLocked(this.outerView, true);
    if ((this.adView != null) && (this.adView.bannerView != null)) {
      this.adView.setClickable(false);
    }
  }
}
