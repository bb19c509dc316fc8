/*
 * Attaches one prepared ad to its UMOBAdView and records a display stat. When the view is visible
 * and enabled it clears pending, resizes the view to the ad, adds it, marks the state as showing,
 * and either shows it at once or, for position 0 with window focus, shows it with a random
 * animation. If the view is not usable or anything throws, the ad is removed and destroyed, and an
 * immediate show marks the view as failed.
 */
package cn.obtevel.android.ad;

import android.util.Log;
import android.view.View;

import cn.obtevel.android.ad.util.AdLog;

import java.util.ArrayList;
import java.util.Random;

/**
 * 广告显示代理
 * 
 * 
 */

final class AdShowRunnable implements Runnable {

	// ~ Instance fields
	// ------------------------------------------------------------------------------------------

	private UMOBAdView adView;

	// 容器，init的时候设为adView
	private UMOBAdView container;

	private AdContainer adItem = null;

	private int position = 0;

	private boolean immediate = false;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	public AdShowRunnable(UMOBAdView adView, AdContainer adItem, int position, boolean isImmediate) {
		super();
		// 父view
		this.adView = adView;

		// 显示的内容和位置
		this.adItem = null;
		this.position = 0;
		// 是否马上显示
		this.immediate = false;

		container = adView;

		this.adItem = adItem;
		this.position = position;
		this.immediate = isImmediate;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {
			if (container != null && adItem != null) {
				AdLog.debug(this, "show ad!");
				// 如果广告可见，则显示
				if (UMOBAdView.getAdVisibility(container) == View.VISIBLE && UMOBAdView.isAdEnabled(container)) { // 验证adView可用
					// The ad is made invisible before being added; revealing it is left to the
					// show calls below.
					adItem.setVisibility(View.INVISIBLE);
					UMOBAdView.setAdPending(container, false);
					UMOBAdView.resizeAd(container, adItem.getAdWidth(), adItem.getAdHeight());
					container.addView(adItem);
					container.refreshLayout();
					UMOBAdView.getAdState(container).setLoading(false);
					UMOBAdView.getAdState(container).setShowing(true);

					if (immediate) {
						UMOBAdView.showImmediately(container, adItem);
					} else if (position == 0 && container.hasWindowFocus()) {
						// 随机选一个奇数编号的动画，直到它在允许的动画列表里
						Random random = new Random();
						// nextInt(5) gives 0 to 4, so the shift and the +1 yield 1, 3, 5, 7 or 9;
						// draws repeat until one is in animList, and an empty list accepts the
						// first draw.
						int animation = (random.nextInt(5) << 1) + 1;
						ArrayList animList = container.getAnimList();
						while (animList.size() > 0 && !animList.contains(animation)) {
							animation = (random.nextInt(5) << 1) + 1;
						}
						UMOBAdView.showWithAnimation(container, adItem, animation == 9 ? 7 : animation);
					}

					// 展示广告后记录展示统计
					UmobDbHelper db = UmobDbHelper.getInstance(adView.context);
					db.recordStat(adItem.getAd().getPlanId(), adItem.getAd().getMaterialId(), 1);
					// 统计条数达到20条时上报
					if (db.getStatTotal(1) >= 20) {
						new AdRequest(adView.controller).reportClick(adView.context, -1, -1, 1);
					}

					// Returning here skips the cleanup below, which only runs when the ad could
					// not be shown.
					return;
				}
			}
		} catch (Exception e) {
			Log.e("UMOBSDK", "出现问题: " + e.getMessage());
			e.printStackTrace();
		}
		// 清除显示失败的广告
		if (adItem != null) {
			AdLog.debug(this, "广告展示过程中出现问题(有可能是view没被显示)，清除广告内容..");
			UMOBAdView.getAdState(container).setLoading(false);
			container.removeView(adItem);
			adItem.destroy();
			adItem = null;
			if (immediate) {
				UMOBAdView.setShowFailed(container, true);
			}
		}
	}
}
