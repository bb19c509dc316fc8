/*
 * Background thread that fetches one ad for its controller: it builds an AdRequest, calls
 * requestAd, and passes the result with the HTTP status code to controller.onAdResponse.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

/**
 * 请求广告的线程
 */
final class AdLoaderThread extends Thread {
	// ~ Instance fields
	// ------------------------------------------------------------------------------------------
	// 持有的广告控制器
	private AdController controller = null;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	/**
	 * 构造方法
	 * 
	 * @param controller
	 *            广告控制器
	 */
	public AdLoaderThread(AdController controller) {
		this.controller = controller;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------
	/**
	 * 执行线程任务
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		if (controller == null) {
			AdLog.error(this, "获取广告进程停止....controllor为null");
			return;
		}
		Context ctx = controller.getContext();
		try {

			AdRequest adRequest = new AdRequest(controller);
			// 获取到的广告信息
			AdInfo adResponse = adRequest.requestAd(ctx);
			// 如果有返回信息就提交
			if (adRequest.getLastResponse() != null) {
				controller.onAdResponse(adResponse, adRequest.getLastResponse().getStatusCode());
			} else {
				// -1 is passed as the status when lastResponse is still null, which happens when
				// HttpRequest.create threw; adResponse is then null too.
				controller.onAdResponse(adResponse, -1);
			}

		} catch (Exception e) {
			// requestAd catches its own errors, so this mainly catches failures inside
			// onAdResponse; they are logged and the thread ends.
			Log.e("UMOBSDK", "发生未知错误!" + e.getMessage());
			e.printStackTrace();
		}

	}
}
