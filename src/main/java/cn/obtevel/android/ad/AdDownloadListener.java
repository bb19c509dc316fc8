package cn.obtevel.android.ad;

import cn.obtevel.android.download.DownloadListener;

/**
 * 广告下载监听器
 * 
 * 
 */
final class AdDownloadListener implements DownloadListener {

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	AdDownloadListener(AdActionHandler handler) {
	}

}
