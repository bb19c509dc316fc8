/*
 * Runnable that tells the ad view's listener that no fresh ad arrived; it does nothing when the
 * view is null and logs any exception the callback throws.
 */
package cn.obtevel.android.ad;

import android.util.Log;

/**
 * 广告加载失败，及时通知调用者
 *
 */
final class AdFailureNotifier implements Runnable {
    /**
     * 广告控件
     */
    private UMOBAdView adView;

    AdFailureNotifier(UMOBAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        if (adView != null) {
            try {
                adView.getAdListener().onFailedToReceiveFreshAd(adView);
            } catch (Exception e) {
                Log.e("UMOBSDK", "广告读取失败回调时出现未知错误");
                e.printStackTrace();
            }
        }
    }

}
