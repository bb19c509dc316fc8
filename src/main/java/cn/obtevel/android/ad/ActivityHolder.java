/*
 * Holds one web-view load request together with its Activity and callback, and reports the outcome
 * at most once. load stores the view and URL and posts a WebLoadTask to the Activity's UI thread.
 * The static accessors let other code read and set the started and succeeded flags and fetch the
 * context and view. notifyError and notifySuccess share the callbackFired flag, so whichever runs
 * first wins and later calls of either do nothing.
 */
package cn.obtevel.android.ad;

import android.app.Activity;
import android.content.Context;

import cn.obtevel.android.ad.util.AdLog;

final class ActivityHolder {

	// ~ Instance fields
	// ------------------------------------------------------------------------------------------

	private AdWebView adData = null;

	private Context context = null;

	private String url = null;

	private AdResourceLoader callback = null;

	private boolean succeeded = false;

	private boolean started = false;

	/**
	 * Shared by notifyError and notifySuccess; once it is true, neither of them fires the callback
	 * again.
	 */
	private boolean callbackFired = false;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------

	/**
	 * 
	 * @param callback
	 *            回调
	 * @param context
	 *            上下文，需为Activity
	 */
	ActivityHolder(final AdResourceLoader callback, Context context) {
		succeeded = false;
		started = false;
		callbackFired = false;
		this.callback = callback;
		this.context = context;

	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------

	protected final void load(AdWebView adData, String url) {
		this.adData = adData;
		this.url = url;
		// The cast throws ClassCastException unless the context given to the constructor is an
		// Activity, which runOnUiThread needs.
		Activity activity = (Activity) context;
		activity.runOnUiThread(new WebLoadTask(this, adData, url));
	}

	/**
	 * @return the succeeded
	 */
	static boolean isSucceeded(ActivityHolder holder) {
		return holder.succeeded;
	}

	/**
	 * @return the started
	 */
	static boolean isStarted(ActivityHolder holder) {
		return holder.started;
	}

	static boolean markStarted(ActivityHolder holder, boolean start) {
		holder.started = true;
		return true;
	}

	static boolean markSucceeded(ActivityHolder holder, boolean Successed) {
		holder.succeeded = true;
		return true;
	}

	static Context getContext(ActivityHolder holder) {
		return holder.context;
	}

	static AdWebView getAdData(ActivityHolder holder) {
		return holder.adData;
	}

	/**
	 * 只回调一次失败
	 */
	static void notifyError(ActivityHolder holder) {
		if (!holder.callbackFired) {
			holder.callbackFired = true;
			AdLog.info(holder, "callback error");
			holder.callback.cancel();
		}
	}

	/**
	 * 只回调一次成功
	 */
	static void notifySuccess(ActivityHolder holder) {
		if (!holder.callbackFired) {
			holder.callbackFired = true;
			AdLog.info(holder, "callback success");
			holder.callback.onWebViewReady(holder.adData);
		}
	}

}
