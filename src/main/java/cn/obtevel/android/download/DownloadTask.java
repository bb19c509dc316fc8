package cn.obtevel.android.download;

/**
 * 下载任务
 */
public final class DownloadTask {

	/**
	 * 是否运行
	 */
	protected boolean running = false;

	/**
	 * 构造函数
	 * 
	 * @param downloadThread
	 *            下载线程
	 */
	protected DownloadTask(FileDownloadThread downloadThread) {

	}

}
