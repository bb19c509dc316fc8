/*
 * Keeps every started task in a list and runs each on a new thread: the thread resolves the play
 * page to media URLs through ObtainVideoService, copies each URL into a numbered file in the
 * task's folder and updates the task's status and segment counts as it goes.
 * initializeDownloadTasks should run before startDownload, so that folder has a download directory
 * to resolve against.
 */
package com.allavel.httvapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.common.entity.VideoUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the media files of play pages into the download folder, one folder per video, each task on its own
 * thread. Activities start it and bind to it.
 */
public class DownloadService extends Service {

	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final IBinder binder = new DownloadBinder();
	private final List<DownloadTaskEntity> tasks = new ArrayList<DownloadTaskEntity>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Makes sure the download folder is known before a task starts. */
	public void initializeDownloadTasks() {
		if (PreferenceSetting.getMediaFileDir() == null) {
			PreferenceSetting.setDownloadDir(this);
		}
	}

	public synchronized List<DownloadTaskEntity> getTasks() {
		// Returns a copy taken under the lock, so callers can iterate while tasks are added; the
		// task objects themselves are shared.
		return new ArrayList<DownloadTaskEntity>(tasks);
	}

	/** The folder a task's files go to. */
	public static File folder(DownloadTaskEntity task) {
		// Characters not allowed in file names become underscores: a name a/b:c gives the folder
		// a_b_c.
		return new File(PreferenceSetting.getMediaFileDir(), task.getVideoName().replaceAll("[\\\\/:*?\"<>|]", "_"));
	}

	public void startDownload(final DownloadTaskEntity task) {
		synchronized (this) {
			// Tasks stay in the list after they end, done or failed.
			tasks.add(task);
		}
		new Thread(new Runnable() {
			public void run() {
				download(task);
			}
		}).start();
	}

	private void download(DownloadTaskEntity task) {
		task.setStatus(DownloadTaskEntity.STATUS_RUNNING);
		try {
			VideoUrl videoUrl = ObtainVideoService.getVideoUrl(task.getRefererPage(), getApplication(), task.getVideoType());
			List<String> media = videoUrl.getMediaFileList();
			task.setTotalSegments(media.size());
			File folder = folder(task);
			folder.mkdirs();
			for (int i = 0; i < media.size(); i++) {
				InputStream in = KSHttpClient.getStreamFromGet(media.get(i));
				// Files are numbered from 1 in media-list order, so entry i becomes file i+1.
				OutputStream out = new FileOutputStream(new File(folder, (i + 1) + "." + task.getFileType()));
				KSHttpClient.copy(in, out);
				out.close();
				in.close();
				// Counted only after the file is closed, so doneSegments equals the files fully
				// written.
				task.setDoneSegments(i + 1);
			}
			task.setStatus(DownloadTaskEntity.STATUS_DONE);
		} catch (Exception e) {
			Log.e("DownloadService", task.getVideoName(), e);
			task.setStatus(DownloadTaskEntity.STATUS_FAILED);
		}
	}
}
