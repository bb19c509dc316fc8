package cn.obtevel.android.ad;

import android.view.View;

/**
 * 下载监听类
 * 
 * 
 */
final class DownloadClickListener implements View.OnClickListener {
	// ~ Instance fields
	// ------------------------------------------------------------------------------------------
	/**
	 * 用运行时对象
	 */
	private AdActionHandler handler = null;

	/**
	 * 下载的URL
	 */
	private final String url;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	/**
	 * 构造方法
	 * 
	 * @param handler
	 *            动作处理器
	 * @param url
	 *            下载URI
	 */
	DownloadClickListener(AdActionHandler handler, String url) {
		// On every click the order is fixed: the ad view records the click, then refreshes its
		// download state, and then the download starts for the stored URL.
		this.handler = handler;
		this.url = url;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------

	/**
	 * 执行onClick方法
	 * 
	 * @param view
	 *            下载菜单
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		// 通知广告用户点击了
		AdActionHandler.getAdView(handler).onAdClicked();
		// 更新下载菜单
		AdActionHandler.getAdView(handler).updateDownloadState();
		// 开始下载
		AdActionHandler.startDownloadFor(handler, url);
	}

}
