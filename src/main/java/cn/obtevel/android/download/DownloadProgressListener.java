/*
 * Relays download events to an AppDownloadTask: sendMessage posts an empty message with the given
 * code to its handler, and reportError logs, cancels the task, then shows the failure.
 */
package cn.obtevel.android.download;

import android.util.Log;

class DownloadProgressListener {
	final AppDownloadTask downloader;

	DownloadProgressListener(AppDownloadTask downloader) {
		this.downloader = downloader;
	}

	public void sendMessage(int mode) {
		downloader.handler.sendEmptyMessage(mode);
	}

	public void reportError(String reason) {
		if (Log.isLoggable("UMOBSDK", Log.DEBUG))
			Log.i("UMOBSDK", downloader.appName + "下载线程出错，错误原因：" + reason);
		downloader.cancel();
		AppDownloadTask.showDownloadFailed(downloader, reason);
	}
}
