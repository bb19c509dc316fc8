/*
 * Polls once a second for up to ten seconds until the held activity finishes. If it is still open
 * and not launched after the full wait, it flags a stop, runs handleDelayExpired and posts
 * StopLoadingTask to the activity's UI thread.
 */
package cn.obtevel.android.ad;

import android.app.Activity;

final class DelayedCheckThread extends Thread {
	final ActivityHolder activityHolder;
	private int waitSeconds = 0;

	DelayedCheckThread(ActivityHolder activityHolder) {
		super();
		this.activityHolder = activityHolder;
	}

	@Override
	public final void run() {
		while (waitSeconds < 10
				&& !ActivityHolder.isActivityFinished(this.activityHolder)) {
			try {
				Thread.sleep(1000);
				waitSeconds++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// waitSeconds equal to 10 separates a timeout from the activity finishing early.
		if (waitSeconds == 10
				&& !ActivityHolder.isActivityFinished(this.activityHolder)
				&& !ActivityHolder.isLaunched(this.activityHolder)) {
			ActivityHolder.setStopRequested(this.activityHolder, true);
			ActivityHolder.handleDelayExpired(this.activityHolder);
			((Activity) ActivityHolder.getActivity(this.activityHolder))
					.runOnUiThread(new StopLoadingTask(this));
		}
	}
}
