/*
 * Runnable that moves the queued ViewBundle entries into the target layout. With one queued bundle
 * its view goes straight into the layout. With more, the views go into one AdViewFlipper that
 * slides each in from 100 pixels to the right, and the flipper is added using the last bundle's
 * layout params. The queue is emptied at the end of the run whether or not adding succeeded, and a
 * failure also makes the builder clear its resources.
 */
package cn.obtevel.android.ad;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.Vector;

import cn.obtevel.android.ad.util.AdLog;

/**
 * This is a private class designed for adding the queued views
 * to the main layout
 *
 */
final class ViewAdder implements Runnable {
	private AdContainer builder = null;
	Vector views = null;
	private AdContainer layout = null;

	public ViewAdder(AdContainer Builder, AdContainer layout) {
		builder = Builder;
		views = new Vector();
		this.layout = layout;
		views = new Vector();
	}


	public final void run() {
		try {
			AdLog.info(this.builder, "AddViewThread run");
			if (this.layout != null) {
				this.layout.setPadding(0, 0, 0, 0);
				RelativeLayout.LayoutParams params = null;
				AdViewFlipper viewFlipper = null;
				Iterator it = views.iterator();
				while (it.hasNext()) {
					ViewBundle bundle = (ViewBundle) it.next();
					// Bundles missing a view or layout params are skipped, but they still count
					// toward the queue size used below.
					if (bundle.view == null || bundle.layoutParams == null) {
						AdLog.debug(this.builder,"Basic View element is null, continue.");
						continue;
					}
					// 多个视图时放入可翻页的容器中轮播
					if (views.size() > 1) {
						if (viewFlipper == null) {
							viewFlipper = new AdViewFlipper(AdContainer.contextOf(builder));
							AnimationSet set = new AnimationSet(true);
							TranslateAnimation animation = new TranslateAnimation(100f, 0f, 0f, 0f);
							animation.setDuration(1000);
							animation.setInterpolator(new AccelerateInterpolator());
							animation.setFillAfter(true);
							set.addAnimation(animation);
							viewFlipper.setInAnimation(set);
						}
						viewFlipper.addView(bundle.view, bundle.layoutParams);
						params = bundle.layoutParams;
					} else {
						this.layout.addView(bundle.view, bundle.layoutParams);
					}
				}

				if (viewFlipper != null) {
					// Several children flip every 10000 ms; a single child gets 9600000 ms, so it
					// stays shown.
					if (viewFlipper.getChildCount() > 1) {
						viewFlipper.setFlipInterval(10000);
					} else {
						viewFlipper.setFlipInterval(9600000);
					}
					viewFlipper.startFlipping();
					this.layout.addView(viewFlipper, params);
				}
				this.layout.invalidate();
				this.layout.requestLayout();
			}
		} catch (Exception e) {
			AdLog.error(this.builder, "Failed to add view into builder!");
			AdLog.logException(e);
			this.builder.clearResources();
		}
		// Clearing the queue after each run keeps the same views from being added twice if the
		// runnable is posted again.
		if (views != null) {
			views.clear();
		}
	}
}
