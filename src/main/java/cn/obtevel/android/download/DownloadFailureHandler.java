package cn.obtevel.android.download;

import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

import java.io.File;

/**
 * Callbacks of the download preparation: starts the file download when the
 * file already exists, a new file is created or a temporary file is found,
 * and shows a failure notification when storage is not writable, space is
 * insufficient or the download address cannot be reached.
 * 
 * 处理下载开始以及下载失败的情况，如没有写入SD卡权限、空间不足等情况
 * 
 */
class DownloadFailureHandler {
	final AppDownloadTask task;

	DownloadFailureHandler(AppDownloadTask task) {
		this.task = task;
	}

	public void onStorageNotWritable() {
		Log.e("UMOBSDK", task.appName+"不能修改手机存储空间权限");
		// The error reuses the task's notification id, so it replaces the in-progress
		// notification.
		AppDownloadTask.showDownloadFailed(task, "SD卡不存在，应用没有权限写到手机存储空间中");
	}

	public void onInsufficientSpace(long sdCardBytes, long phoneMemBytes) {
		Log.e("UMOBSDK", task.appName+"手机空间不足，SD卡空间为："+sdCardBytes+" 手机内存空间为:"+phoneMemBytes);
		AppDownloadTask.showDownloadFailed(task, "存储空间不足");
	}

	public void onFileExists(String fileName) {
		AdLog.d(AppDownloadTask.class.getSimpleName(), task.appName + " already exists in " + fileName);
		task.filePath=fileName;
		// An existing file is downloaded again from offset 0 into the same path.
		AppDownloadTask.startDownload(task, task.filePath, 0L);
	}
	
	public void onDownloadStarted(String filePath) {
		AdLog.d(AppDownloadTask.class.getSimpleName(), task.appName+" 开始下载文件，将保存到： "+filePath);
		task.filePath=filePath;
		AppDownloadTask.startDownload(task, task.filePath, 0L);
	}
	
	
	public void onTempFileFound(String fileName) {
		AdLog.d(AppDownloadTask.class.getSimpleName(), task.appName+" 发现临时文件: "+fileName);
		
		task.filePath=fileName;
		// File.length() is 0 for a missing file, so the download then starts from the beginning.
		File downloadingFile=new File(task.filePath);
		// 从临时文件已有的长度处继续下载
		AppDownloadTask.startDownload(task, task.filePath, downloadingFile.length());
	}

	public void onConnectFailed(String msg) {
		Log.e("UMOBSDK",task.appName+"无法连接到下载地址");
		if (null != task.listener) {
			// the message is built but not passed on
			new StringBuilder().append(task.appName).append(msg);
		}
		// The task enters downloadTasks only in startDownload, so a failure reported before that
		// leaves no entry to remove.
		AppDownloadTask.showDownloadFailed(task, "无法连接到下载地址");
	}
}
