package com.allavel.common.asynchronous;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

/**
 * Runs an AsyncProcess on a worker thread, then its callback, or the exception handler when the process
 * throws, on the main thread. With a loading message and an Activity context, a progress dialog shows
 * meanwhile.
 */
public class Asynchronous {

	private final Context context;
	private String loadingMsg;
	private AsyncProcess process;
	private AsyncCallback callback;
	private AsyncExceptionHandle exceptionHandle;
	private final HashMap<String, Object> inputParameters = new HashMap<String, Object>();

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	/** A value the process receives in its input map. */
	public void setInputParameter(String key, Object value) {
		inputParameters.put(key, value);
	}

	public void asyncProcess(AsyncProcess process) {
		this.process = process;
	}

	public void asyncCallback(AsyncCallback callback) {
		this.callback = callback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle exceptionHandle) {
		this.exceptionHandle = exceptionHandle;
	}

	public void start() {
		// The dialog needs an Activity; with any other context none shows. With a dialog, start
		// must run on the main thread.
		final ProgressDialog dialog = loadingMsg != null && context instanceof Activity
				? ProgressDialog.show(context, null, loadingMsg, true) : null;
		// Results go to the main looper whichever thread called start.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					if (process != null) {
						// The process gets the live input map, not a copy.
						process.process(context, inputParameters);
					}
				} catch (Exception e) {
					error = e;
				}
				// Copied into a final local so the posted Runnable can read it.
				final Exception failure = error;
				handler.post(new Runnable() {
					public void run() {
						// The dialog may already have been dismissed elsewhere.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Message m = Message.obtain();
						if (failure == null) {
							if (callback != null) {
								// With no process the callback still runs, with an empty map.
								callback.callback(context, process == null ? new HashMap<String, Object>()
										: process.callbackParameters, m);
							}
						} else if (exceptionHandle != null) {
							exceptionHandle.handle(context, failure, m);
						}
					}
				});
			}
		}).start();
	}
}
