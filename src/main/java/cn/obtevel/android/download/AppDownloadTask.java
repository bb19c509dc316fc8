/*
 * Starts app package downloads and reports each through a status-bar notification. download()
 * skips an appId already registered or any request while three tasks are registered, builds the
 * task and its notification, and then starts a DownloadThread. That thread's
 * DownloadFailureHandler callbacks then call either startDownload or showDownloadFailed.
 * startDownload runs a FileDownloadThread and registers the task by appId. cancel stops that
 * thread, clears the notification and unregisters the task.
 */
package cn.obtevel.android.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import cn.obtevel.android.ad.UMOBActivity;
import cn.obtevel.android.ad.util.AdLog;

import java.util.Hashtable;

/**
 * 应用下载
 */
public class AppDownloadTask {

	/**
	 * Shared by every task; each constructor overwrites it, and static methods such as
	 * showDownloadFailed read it.
	 */
	static Context appContext=null;
	
	public static Hashtable downloadTasks = new Hashtable();
	/**
	 * Maps appId to its notification id, so a repeated download of the same app reuses its earlier
	 * id.
	 */
	private static Hashtable notificationIds = new Hashtable();
	private static int notificationCounter = 0;

	Notification notification = null;
	NotificationManager notificationManager = null;
	int notificationId = 0;
	DownloadListener listener = null;
	String filePath = "";
	private int progress = 0;

	String downloadUrl = null;
	String appName = null;
	String appId=null;

	PendingIntent pendingIntent = null;

	Handler handler = new DownloadHandler(this);

	FileDownloadThread fileDownloadThread=null;

	protected static int getProgress(AppDownloadTask task) {
		return task.progress;
	}

	protected static int setProgress(AppDownloadTask task, int progress) {
		task.progress = progress;
		return progress;
	}

	/**
	 * 
	 * @param appCtx
	 * @param downloadUrl
	 *            下载地址
	 * @param appId
	 *            应用ID，用于计算下载后的文件名
	 */
	public static Intent getInstallIntent(Context appCtx,String downloadUrl,String appId ){
		Intent installIntent=null;
		// A null or empty appId returns null without looking for a cached file.
		if(null!=appId&&appId.length()>0){
			//根据appId计算出下载后的文件名
			DownloadThread cacher=new DownloadThread(appCtx, appId,downloadUrl, null);
			String fileName=cacher.getCachedFilePath();
			
			// A null path means no cached file, so the method returns null.
			if(null!=fileName){
				installIntent=buildInstallIntent(fileName);
			}
		}
		return installIntent;
	}
	
	/**
	 * 创建安装应用程序的intent
	 * @param appFilePath 安装文件路径
	 * @return
	 */
	static Intent buildInstallIntent(String appFilePath){
		// 安装应用
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(
				Uri.parse("file://" + appFilePath),
				"application/vnd.android.package-archive");
		return installIntent;
	}

	/**
	 * 开始下载文件到指定路径，offset为已下载的长度
	 */
	static void startDownload(AppDownloadTask task, String path, long offset) {
		if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
			Log.d("UMOBSDK", "开始下载:"+path);
		}
		// A nonzero offset resumes a partial file from its current length rather than restarting
		// at byte zero.
		task.fileDownloadThread=new FileDownloadThread(task.downloadUrl, path, offset, new DownloadProgressListener(task),
				appContext);
		task.fileDownloadThread.start();
		// Registration happens here rather than in download(), so a task counts toward the
		// duplicate check and the limit of three only after preparation succeeds.
		downloadTasks.put(task.appId, task);
	}
	
	public static void download(String downloadUrl,String appId,String appName,Context appContext_,DownloadListener listener){
		if (downloadTasks.containsKey(appId)) {
			AdLog.d(AppDownloadTask.class, "应用："+appName+" 正在下载...");
		} else if (downloadTasks.size() == 3) {
			AdLog.d(AppDownloadTask.class.getSimpleName(), "最多同时下载3个文件");
		} else {
			AppDownloadTask task = new AppDownloadTask(downloadUrl, appName,appId,appContext_);
			task.listener = listener;
			task.notification = new Notification();

			task.notification.icon = android.R.drawable.stat_sys_download;

			task.notification.tickerText = task.appName + "正在下载，请稍候...";

			// Using notificationId as the request code gives each app its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes its appName, appId and actType extras.
			task.pendingIntent=PendingIntent.getActivity(task.appContext, task.notificationId,new Intent(task.appContext,UMOBActivity.class).putExtra("appName", task.appName).putExtra("appId", task.appId)
					.putExtra("actType", "typeCancel").putExtra("UMOBActivityType", 2), PendingIntent.FLAG_UPDATE_CURRENT);
			task.notification.setLatestEventInfo(task.appContext, task.appName +"正在下载中，请稍候...","",
					task.pendingIntent);

			task.notificationManager = (NotificationManager) task.appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			task.notificationManager.notify(task.notificationId,
					task.notification);
			
			// Preparation runs on a separate thread, and its outcome comes back through the
			// handler's callbacks.
			new DownloadThread(task.appContext, task.appId, task.downloadUrl, new DownloadFailureHandler(task)).start();
		}
	}

	/**
	 * 在消息栏中显示下载失败的提示
	 */
	static void showDownloadFailed(AppDownloadTask task, String message) {
		// The empty Intent gives the failure notification no target, so tapping it only dismisses
		// it.
		PendingIntent downloadFailedIntent=PendingIntent.getActivity(appContext, task.notificationId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		task.notification.icon=android.R.drawable.stat_notify_error;
		task.notification.tickerText=task.appName+"下载失败";
		task.notification.setLatestEventInfo(appContext, task.appName+message, "", downloadFailedIntent);
		// Assigning rather than OR-ing replaces any earlier flags with auto-cancel alone.
		task.notification.flags=Notification.FLAG_AUTO_CANCEL;
		task.notificationManager.notify(task.notificationId, task.notification);
	}
	
	
	private AppDownloadTask(String fileUrl, String appName,String appId,Context appContext_) {
		this.appContext=appContext_.getApplicationContext();
		downloadUrl = fileUrl;
		this.appName = appName;
		this.appId=appId;
		AdLog.d(AppDownloadTask.class.getSimpleName(),"开始下载应用. appName: "+appName+" fileName: "+appId);
		// For example, appIds A, B, then A again get ids 1, 2, then 1.
		if (!notificationIds.containsKey(appId)) {
			notificationCounter++;
			notificationIds.put(appId, notificationCounter);
			notificationId = notificationCounter;
		} else {
			AdLog.d(AppDownloadTask.class.getSimpleName()," notification_id for " + appId+"already exists");
			notificationId = (Integer) notificationIds.get(appId);
		}
		AdLog.d(AppDownloadTask.class.getSimpleName(),appName+" notification_id is " + notificationId);
	}

	/**
	 * This needs notificationManager, which is set only in download(). Removing the appId lets a
	 * later download of the same app start.
	 */
	public final void cancel() {
		AdLog.d(AppDownloadTask.class.getSimpleName(),"下载停止,取消消息栏提示！消息栏ID为："+notificationId);
		if(null!=fileDownloadThread)
			fileDownloadThread.cancelDownload();
		notificationManager.cancel(notificationId);
		downloadTasks.remove(appId);
	}

}
