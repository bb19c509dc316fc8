/*
 * Checks a server for a newer build of the running app, offers it in a dialog, downloads the APK
 * with a progress dialog and hands it to the package installer. checkUpdate does the network work
 * on a background thread, which reports back to myViewUpdateHandler with an update, an
 * announcement or low-bitrate advice. The update dialog's confirm button calls downloadAPK, whose
 * worker thread streams the file through downloadFile and reports progress to handler through
 * sendMsg. The static fields _context, system_message_content, downLoadView, fileSize and
 * downloadThreadMap carry state between these threads and handlers, so checkUpdate must have set
 * _context before any dialog or download runs.
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;
import com.allavel.other.PreferenceSettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class UpdateUtil {

	public static String TAG = "UpdateUtil" ;  
	
	/**
	 * Key inside the "<package>.activeinfo" preferences file that getActiveInfo reads.
	 */
	private static String ACTIVEINFO_KEY = "ACTIVEINFO" ;
	
	//准备好更新
	private static final int MSG_UPDATE = 0;
	//更新版本与当前版本是同一个版本
	private static final int MSG_NO_UPDATE = 1;
	//网络问题
    private static final int MSG_NETWORK_PROBLEM = 2;
    //系统更新返回对话框
    private static final int MSG_SYSTEM_UPDATED = 3;
    //初始化cpu信息
    private static final int MSG_SYSTEM_CHECK_CPUINFO = 4;
    
    /**
     * Set by checkUpdate and used by both handlers, downloadAPK and installAPK to build dialogs
     * and start activities. checkUpdate stores it before its Activity check, but only starts the
     * work that leads to dialogs when it is an Activity.
     */
    static Context _context = null;
    /**
     * Announcement text for the update dialog's advice row. It is reset to "" on every checkUpdate
     * and filled by the worker just before it posts MSG_UPDATE, so the handler shows text from the
     * same check.
     */
    static String system_message_content = "";
    
    /**
     * Wall-clock milliseconds of the last check that passed the 24-hour gate. It is 0 until then,
     * so the first call in a process always checks.
     */
    private static long lastCheckedTime = 0;
    
    /**
     * Created without a Looper argument, so it handles messages on the thread whose Looper was
     * current when this class was initialized. Worker threads only post to it, and every dialog
     * for a check is built here.
     */
    static final Handler myViewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case MSG_UPDATE:
        		//获取到最新版本信息
        		final KSApp latestVersion = (KSApp)msg.obj;
        		
        		LayoutInflater factory = LayoutInflater.from(_context);
                final View updaterDialogView = factory.inflate(R.layout.updater_view, null);
                
                TextView updatecontentTV = (TextView)updaterDialogView.findViewById(R.id.updatecontent);
                // Shows the app name and version name on the first line and the update notes
                // below, taken from reply fields 3, 2 and 4.
                updatecontentTV.setText(latestVersion.getAppname() + " " + latestVersion.getVersionname() + "\n" + latestVersion.getUpdateinfo());
                LinearLayout linear = (LinearLayout) updaterDialogView.findViewById(R.id.systemadvice);
                TextView advicecontent = (TextView) updaterDialogView.findViewById(R.id.advicecontent);
                // 0 equals View.VISIBLE, so the advice row shows unless the text is null or empty.
                int stat = 0;
                //如果建议信息为null或为空时隐藏piew
                if (system_message_content == null || "".equals(system_message_content)) {
                	stat = LinearLayout.GONE;
                }
                linear.setVisibility(stat);
                advicecontent.setText(system_message_content);
                
                Dialog updaterDialog = new AlertDialog.Builder(_context)
                .setIcon(R.drawable.ksicon)
                .setTitle(R.string.updater_dialog_title)
                .setView(updaterDialogView)
                .setPositiveButton(R.string.updater_dialog_ok,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// Starts the download before dismissing this dialog, because
                        	// downloadAPK opens its own progress dialog.
                        	downloadAPK(latestVersion);
                        	dialog.dismiss();
                        }
                    }
                ).setNegativeButton(R.string.updater_dialog_cancel,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	dialog.dismiss();
                        }
                    }
                )
                .create();
                updaterDialog.show();

        		break;
        	case MSG_NETWORK_PROBLEM:
        		Toast.makeText(_context, _context.getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
        		break;
        	case MSG_SYSTEM_UPDATED://公告更新的对话框
        		// Carries the DialogInfo parsed from the announcement JSON; the worker posts it
        		// only when no newer version is available.
        		final DialogInfo dialogInfo = (DialogInfo)msg.obj;
        		LayoutInflater fac = LayoutInflater.from(_context);
        		View upd = fac.inflate(R.layout.system_update_view, null);
        		TextView uptv = (TextView)upd.findViewById(R.id.updatecontent);
        		uptv.setText(dialogInfo.getContent());
        		Dialog diag = new AlertDialog.Builder(_context)
        		.setIcon(R.drawable.ksicon)
        		.setTitle(dialogInfo.getTitle())
        		.setView(upd)
        		.setPositiveButton(R.string.system_update_sure,
        			new DialogInterface.OnClickListener(){
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        				}
        		    }
        		)
        		.create();
                diag.show();
        		break;
        	case MSG_SYSTEM_CHECK_CPUINFO:
        		//提示用户使用低码率
        		AlertDialog dlg = new AlertDialog.Builder(_context)
        	    .setIcon(R.drawable.ksicon)
        	    .setTitle(R.string.setting_system_title)
        	    .setMessage(R.string.setting_lowbitrate_model_message)
        	    .setPositiveButton(R.string.str_ok, 
        	        new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	            }
        	        }
        	    )
        	    .setNegativeButton(R.string.setting_system_title, 
        	        new DialogInterface.OnClickListener() {
        	            // Opens the settings screen so the user can change the low-bitrate option
        	            // that checkCPUInfo just turned on.
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	            	 Intent intent = new Intent(); 
        	            	 intent.setClass(_context, PreferenceSettingActivity.class);
        	            	 _context.startActivity(intent);
        	            }
        	        }
        	 	).create();
        	   dlg.show();
        		break;
        	}
           super.handleMessage(msg);
        }
    };

    /**
     * Returns false in every case; any results arrive later as handler messages. It fills in the
     * download directory if unset, then does work only when the context is an Activity and the
     * 24-hour gate passes.
     */
    public static boolean checkUpdate(Context context) {
    	if (PreferenceSetting.getDownloadDir() == null)
    		PreferenceSetting.setDownloadDir(context);
		_context = context;
		system_message_content = "";
		if (_context instanceof Activity) {
			// Both times are floored to whole hours since the epoch. A last check at hour 100000
			// and a current hour of 100023 give 23, so the check is skipped; hour 100024 gives 24,
			// so it runs. Because of the flooring, the real gap can be just over 23 hours.
			long begintime = lastCheckedTime / 3600000;
			long endtime = System.currentTimeMillis() / 3600000;
			// 距上次检查超过24小时才重新检查
			if(endtime - begintime >= 24) {
				// Stamped before the thread starts, so a failed or slow check still blocks the
				// next one for a day.
				lastCheckedTime = System.currentTimeMillis();
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// On SDK 11 and later, checkCPUInfo is skipped. On older versions, a
							// true result means the low-bitrate dialog was posted, and the update
							// check is skipped this time.
							if (Build.VERSION.SDK_INT >= 11 || !checkCPUInfo(_context)) {
								KSApp upVersionInfo = new KSApp();
								int versionCode = -1;
								try {
									versionCode = _context.getPackageManager().getPackageInfo(
											_context.getPackageName(), 0).versionCode;
									Log.v(TAG,"versionCode = "+versionCode);
									String packageName = _context.getPackageManager().getPackageInfo(
											_context.getPackageName(), 0).packageName;
									Log.v(TAG,"packageName = "+packageName);
									String str = StringUtil.replace(BaseInterfaceConstants.APPUPDATEURL, "{packageName}", packageName);
									str = StringUtil.replace(str,"{partner}",StringUtil.urlEncode(_context.getString(R.string.partner)));
									// The activation status from getActiveInfo fills {status}. It
									// stays 0 when nothing is stored or the JSON has no int
									// "status".
									int status = 0;
									try {
										JSONObject statusJSON = getActiveInfo(_context);
										if(statusJSON != null) {
											status = statusJSON.getInt("status");
										}
									} catch (Exception e) {
									}
									str = StringUtil.replace(str,"{status}",String.valueOf(status));
									try{
										Log.v(TAG,"getStringFromURL "+str);
										String result = KSHttpClient.getStringFromGet(str);
										Log.v(TAG,"result = "+result);
										if(result != null && result.trim().length() != 0) {
											// Reply fields are separated by '|' and field 0 is
											// unused. For example, "x|12|1.2|Name|notes|link"
											// gives version code 12, version name "1.2", app
											// "Name", notes "notes" and download link "link". A
											// reply with fewer than six fields throws and the
											// outer catch ends the check silently.
											String[] results = result.split("\\|");
											try{
												// A non-numeric code becomes 0. It is never above an
												// installed code of 0 or more, so no update is
												// offered.
												upVersionInfo.setVersioncode(Integer.parseInt(results[1]));
											}catch(Exception e){
												upVersionInfo.setVersioncode(0);
											}
											upVersionInfo.setVersionname(results[2]);
											upVersionInfo.setAppname(results[3]);
											upVersionInfo.setUpdateinfo(results[4]);
											upVersionInfo.setDownloadurl(results[5]);
											upVersionInfo.setPackagename(packageName);

											DialogInfo dialogInfo = null;
											// Expects a JSON object with id, title, content and
											// createtime. A failed request or an unparsable reply
											// leaves dialogInfo null, so no announcement is used.
											String systemUpdateInfo = BaseInterfaceConstants.SYSTEMUPDATEURL;
											try{
												String res = KSHttpClient.getStringFromGet(systemUpdateInfo);
												try {
													JSONObject jsonObj = new JSONObject(res);
													dialogInfo = new DialogInfo();
													dialogInfo.setId(Integer.parseInt(jsonObj.get("id").toString()));
													dialogInfo.setTitle(jsonObj.get("title").toString());
													dialogInfo.setContent(jsonObj.get("content").toString());
													dialogInfo.setDate(jsonObj.get("createtime").toString());
												} catch (JSONException e) {}
											}catch (Exception e){}	
											// If the installed and server codes are both 12, only
											// the announcement dialog appears, if there is one. If
											// the installed code is 10 and the server's is 12,
											// MSG_UPDATE is posted, and any non-blank announcement
											// text is shown inside the update dialog.
											if(versionCode >= upVersionInfo.getVersioncode()){
												if (dialogInfo != null) { 
													//说明已经是最新版本
													Message m = Message.obtain(myViewUpdateHandler);
													m.what = MSG_SYSTEM_UPDATED;
													m.obj = dialogInfo;
													m.sendToTarget();
												}
											}else{
												Message m = Message.obtain(myViewUpdateHandler);
												m.what = MSG_UPDATE;
												m.obj = upVersionInfo;
												// Assigned before sendToTarget so the handler sees
												// this check's text.
												if(dialogInfo != null && dialogInfo.getContent() != null && !"".equals(dialogInfo.getContent().trim()))
													system_message_content = dialogInfo.getContent();
												m.sendToTarget();
											}
										}
									}catch(Exception e){}
								} catch (PackageManager.NameNotFoundException e) {}
							}
						}catch(Exception e){}
					}
				});
				t.start();
			} 
		} else {
			Log.v(TAG, "context is not available");
		}
		return false;
    }

    /**
     * 安装应用
     * @param fileName
     */
    private static void installAPK(String fileName) {  
        // Opens the downloaded file with an ACTION_VIEW intent of the APK MIME type, which the
        // package installer handles. It is started from _context.
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");  
        _context.startActivity(intent);
    }
    
    /**
     * Set by downloadAPK so that handler can dismiss the progress dialog when message 2 arrives.
     */
    private static Dialog downloadDialog = null;
    
    /**
     * Shows a progress dialog and starts a worker that saves the APK as "<packagename>.apk" in the
     * app's "update" directory. Cancel and the back key both set the entry for downloadThreadID to
     * false, and downloadFile checks that entry between chunks.
     */
    static synchronized void downloadAPK(final KSApp ksApp){
        LayoutInflater factory = LayoutInflater.from(_context);
        final View dialogView = factory.inflate(R.layout.dialog_view, null);
        TextView dialogcontentTV = (TextView)dialogView.findViewById(R.id.dialogcontent);
        dialogcontentTV.setText("准备下载更新...");
        Dialog downloadDialog = new AlertDialog.Builder(_context)
        .setIcon(R.drawable.ksicon)
        .setTitle(ksApp.getAppname())
        .setView(dialogView)
        .setNegativeButton("取消",
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
    				downloadThreadMap.put(downloadThreadID, false);
					Log.v(TAG,"downloadThreadID = " + downloadThreadID);
    				dialog.cancel();
                }
            }
        ).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					downloadThreadMap.put(downloadThreadID, false);
					Log.v(TAG,"downloadThreadID = " + downloadThreadID);
					dialog.cancel();
				}
				// Returning false lets the dialog's own back-key handling run as well.
				return false;
			}
		}
        )
        .create();
        downloadDialog.show();
        // Published for handler, which reads the progress bar and text of downLoadView on every
        // message.
        UpdateUtil.downloadDialog = downloadDialog;
        UpdateUtil.downLoadView = dialogView;
        ProgressBar download_PB = (ProgressBar)dialogView.findViewById(R.id.download_pb);
		download_PB.setVisibility(View.VISIBLE);
        Thread t = new Thread(){
        	public void run() {
        		try {
        			// The directory is created world-readable. Together with the 0644 mode set in
        			// downloadFile, this lets the installer started by installAPK read the file.
        			File mediaFilesDir = _context.getDir("update", Context.MODE_WORLD_READABLE);
             		String savepath = mediaFilesDir.getAbsolutePath()+"/"+ksApp.getPackagename()+".apk";
            		Log.d(TAG, "downloadAPK start");
					// The thread marks itself active before downloading. downloadFile unboxes this
					// entry on every chunk, so it has to exist first.
					downloadThreadMap.put(getId(), true);
            		downloadFile(ksApp.getDownloadurl(),savepath,getId());
            	} catch (IOException e) {
            		// Message -1 replaces the progress text with the failure notice.
            		sendMsg(-1,null);
    			}
        	}
        };
        t.start();
        // Stores the ID that the cancel and back handlers use to flag this thread.
        downloadThreadID = t.getId();
    }

	/**
	 * Streams spec to filepath in 1 KB chunks. It posts message 0 at the start, message 1 with the
	 * running byte count after each chunk, and message 2 with the path when the stream ends. A
	 * content length of 0 or -1 throws before the file is created, which keeps the percentage in
	 * handler from dividing by zero. A false entry for threadId stops the loop and the partial
	 * file is deleted.
	 */
	public static void downloadFile(String spec,String filepath,long threadId) throws IOException {
		URL myURL = new URL(spec);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// Stored statically for the bar maximum and percentage that handler computes.
		fileSize = conn.getContentLength();
		if (is == null) throw new IOException("stream is null");
		if (fileSize <= 0) {
			is.close();
			throw new IOException("无法获知文件大小 ");
		}
		FileOutputStream fos = new FileOutputStream(filepath);
		byte buf[] = new byte[1024];
		int downLoadFileSize = 0;
		sendMsg(0,0);
		do
		{
			int numread = is.read(buf);
			if(numread == -1)
			{
				try {
					fos.close();
				} catch (Exception ex) {
					Log.e("tag", "error: " + ex.getMessage(), ex);
				}
				try {
					Class<?> fileUtils = Class.forName("android.os.FileUtils"); 
					Method setPermissions =  fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class); 
					// Sets mode 0644 (owner read-write, others read) through android.os.FileUtils,
					// found by reflection. If the lookup or call fails, the error is only printed
					// and the download still completes.
					setPermissions.invoke(null, filepath, 0644, -1, -1); 
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
				try {
					is.close();
				} catch (Exception ex) {
					Log.e("tag", "error: " + ex.getMessage(), ex);
				}
				// Sent after both streams are closed, so the installer gets a complete file.
				sendMsg(2,filepath);
				return;
			}
			
			// Checked before writing, so a chunk read after cancelling is dropped.
			if(!downloadThreadMap.get(threadId)) {
				break;
			}
			
			fos.write(buf,0,numread);
			downLoadFileSize += numread;
			
			sendMsg(1,downLoadFileSize);
			
		} while(true);
		// 取消下载：关闭流并删除未下载完的文件
		fos.close();
		is.close();
		new File(filepath).delete();
	}
	
	/**
	 * Maps a thread ID to its keep-going flag. Download threads and the cancel and back handlers
	 * write it; downloadFile reads it.
	 */
	private static Map<Long,Boolean> downloadThreadMap = new HashMap<Long,Boolean>();
	private static int fileSize;
	/**
	 * ID of the most recent download thread, used by the progress dialog's cancel paths.
	 */
	private static long downloadThreadID = 0;
	
    /**
     * Drives the progress dialog from the messages downloadFile sends. Case 0 sets the bar
     * maximum, then falls through to case 1 to show 0%.
     */
    private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressBar download_PB = (ProgressBar)downLoadView.findViewById(R.id.download_pb);
	        TextView dialogcontentTV = (TextView)downLoadView.findViewById(R.id.dialogcontent);
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 0:
					download_PB.setMax(fileSize);
				case 1:
					int downLoadFileSize = (Integer) msg.obj;
					download_PB.setProgress(downLoadFileSize);
					// Multiplied as a long so large files don't overflow int: 30,000,000 bytes
					// times 100 is beyond int's range. For example, 512,000 of 2,048,000 bytes
					// gives 25%.
					int result = (int)(downLoadFileSize * 100L / fileSize);
					dialogcontentTV.setText("下载进度："+result+"%");
					break;
				case -1:
					dialogcontentTV.setText("下载更新失败，请检查网络" );
					break;
				case 2:
					dialogcontentTV.setText("更新下载完成" );
					if(downloadDialog != null)
						downloadDialog.dismiss();
					String filepath = (String) msg.obj;
					installAPK(filepath);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private static View downLoadView = null;
	
	/**
	 * Posts a flag and payload to handler from the download thread.
	 */
	private static void sendMsg(int flag, Object obj) {
		Message msg = new Message();
		msg.what = flag;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	/**
     * 返回激活的状态
     * @param context
     * @return
     */
    public static JSONObject getActiveInfo(Context context) {
    	JSONObject result = null;
    	String PREFS_NAME = "";
		try {
			String packageName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
			PREFS_NAME = packageName + ".activeinfo";
		} catch (PackageManager.NameNotFoundException e) {
			return result;
		}
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	String jsonResult = settings.getString(ACTIVEINFO_KEY, "");
    	if(jsonResult != null && jsonResult.trim().length() > 0){
    		try {
				result = new JSONObject(jsonResult);
			} catch (JSONException e) {
				return result;
			}
    	}
    	return result;
    }
    
	/**
	 * Announcement parsed from the system-update JSON: a numeric id, the title, the content, and
	 * createtime kept as the date string.
	 */
	static class DialogInfo {
		private int id;
		private String title;
		private String content;
		private String date;
		
		private DialogInfo() {
		}
		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}
		/**
		 * @return the content
		 */
		public String getContent() {
			return content;
		}
		/**
		 * @param content the content to set
		 */
		public void setContent(String content) {
			this.content = content;
		}
		/**
		 * @return the date
		 */
		public String getDate() {
			return date;
		}
		/**
		 * @param date the date to set
		 */
		public void setDate(String date) {
			this.date = date;
		}
		
	}
	
	  /**
	   * Runs its check once per install, because the "cpu_info" marker written at the end makes
	   * later calls return false at once. When the resource flag is "true" and the CPU is ARMv6
	   * with BogoMIPS under 800, it turns on the low-bitrate preference if the user never set it,
	   * posts the advice dialog and returns true. An exception before the marker is written leaves
	   * the marker unset, so the check runs again next time.
	   */
	  private static boolean checkCPUInfo(Context context) {
		    boolean result = false;
		    try {
		    	if (PreferenceSetting.preferenceManagerContains(context, "cpu_info")) {
		    		return false;
		    	}
		    	if("true".equals(context.getString(R.string.setting_lowbitrate_model_display))){
					Log.v(TAG,"check cpu info");
					Map cpuInfo = getCPUInfo();
					// A missing Processor entry becomes "", which fails the ARMv6 test.
					String processor = ConvertUtil.NVL(cpuInfo.get("Processor"), "");
					// A missing BogoMIPS entry counts as 0, which passes the under-800 test.
					float bogomips = Float.parseFloat(ConvertUtil.NVL(cpuInfo.get("BogoMIPS"), "0"));
					if(processor.toLowerCase().contains("armv6") && bogomips < 800f){
						if(!PreferenceSetting.preferenceManagerContains(context, context.getString(R.string.setting_lowbitrate_model_key))){
							PreferenceSetting.setPreferenceManagerValue(context, context.getString(R.string.setting_lowbitrate_model_key), true);
							Message m = Message.obtain(myViewUpdateHandler);
							m.what = MSG_SYSTEM_CHECK_CPUINFO;
							m.sendToTarget();
							result = true;
						}
					}
				}
		    	
		    	PreferenceSetting.setPreferenceManagerValue(context, "cpu_info", "1");
		    	
		     } catch (Exception e) {
		       e.printStackTrace();
		     }
		    return result;
		  }
	  
	  /**
	   * Runs cat on /proc/cpuinfo, splits the output on "\r\n", and maps each line containing a
	   * colon to its trimmed key and value. For example, "BogoMIPS : 697.95" becomes BogoMIPS →
	   * "697.95". A line with nothing after the colon throws and ends parsing, and the entries
	   * collected so far are returned.
	   */
	  private static Map getCPUInfo() {
			Map result = new HashMap();
			try {
				String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
				String info = StringUtil.getCMDExecuteResult(args,
						"/system/bin/");
				Log.v("result", "result=" + result);
				String[] infoarr = info.split("\r\n");
				if (infoarr != null && infoarr.length > 0) {
					String[] infofiled;
					for (int i = 0; i < infoarr.length; i++) {
						if (infoarr[i] != null && infoarr[i].indexOf(":") > -1) {
							infofiled = infoarr[i].split(":");
							result.put(infofiled[0].trim(), infofiled[1].trim());
						}
					}
					return result;
				}
			} catch (Exception e) {
			}
			return result;
		}
	  
}
