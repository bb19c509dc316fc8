/*
 * Dialog button listener that shows a short "start downloading" toast and then asks
 * AdActionHandler to download the stored URL.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 土司下载点击监听类
 * 
 */
final class ToastDownloadListener implements DialogInterface.OnClickListener {
	// ~ Instance fields
	// ------------------------------------------------------------------------------------------
	/**
	 * 用运行时对象
	 */
	private AdActionHandler handler = null;

	/**
	 * 下载URL
	 */
	private final String url;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	/**
	 * 构造函数
	 * 
	 * @param url
	 *            需要下载的URL
	 */
	ToastDownloadListener(AdActionHandler handler, String url) {
		this.handler = handler;
		// The URL is passed unchanged to startDownloadFor.
		this.url = url;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------

	/**
	 * 执行点击事件
	 * 
	 * @param dialog
	 *            默认的参数
	 * @param which
	 *            默认的参数
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// The toast is shown first, so it has already appeared even if starting the download
		// throws.
		Toast.makeText(AdActionHandler.getContextOf(handler), "开始下载", Toast.LENGTH_SHORT).show();
		// 执行下载动作
		AdActionHandler.startDownloadFor(handler, url);
	}

}
