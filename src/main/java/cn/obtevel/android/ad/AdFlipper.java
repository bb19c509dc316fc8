/*
 * A ViewFlipper that stops flipping when its window loses focus or stops being visible, or when
 * this view itself is not VISIBLE, and that swallows IllegalArgumentException on detach. In the
 * visible case it only logs and does not start flipping itself.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import cn.obtevel.android.ad.util.AdLog;

/**
 * 广告切换器
 * 
 * 
 */
public final class AdFlipper extends ViewFlipper {

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public AdFlipper(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ViewFlipper#onDetachedFromWindow()
	 */
	@Override
	protected final void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// If detaching throws IllegalArgumentException, flipping is stopped anyway instead of
			// letting the exception propagate.
			this.stopFlipping();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ViewFlipper#onWindowFocusChanged(boolean)
	 */
	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus && super.getVisibility() == View.VISIBLE) {
			// 应用程序可见
			AdLog.info(this, "onWindowFocusChanged, start flipping.");

		} else {
			// 应用程序不可见
			AdLog.info(this, "onWindowFocusChanged, stop flipping.");
			this.stopFlipping();
		}
		// Forwarded in both branches, so ViewFlipper's own focus handling always runs after any
		// stop.
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ViewFlipper#onWindowVisibilityChanged(int)
	 */
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		// 如果窗口可见
		if (visibility == View.VISIBLE && super.getVisibility() == View.VISIBLE) {
			// 应用程序可见
			AdLog.info(this, "onWindowFocusChanged, start flipping.");
		} else {
			// 应用程序不可见
			AdLog.info(this, "onWindowFocusChanged, stop flipping.");
			this.stopFlipping();
		}
		super.onWindowVisibilityChanged(visibility);
	}
}
