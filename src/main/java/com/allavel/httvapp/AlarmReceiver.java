/*
 * Handles a periodic broadcast by fetching a user notification from a remote server in the
 * background and posting it as a system notification. onReceive stores the context and
 * NotificationManager in fields that the later steps read. It then has getRemoteNotification run
 * the fetch with retries and hand the JSON text to sendNotification. sendNotification parses the
 * text with getUserNotify and compares its id with the last id saved in preferences, so an id of
 * zero or more is shown only when it is greater than the saved one, while a negative id is shown
 * on every run. Tapping the notification opens MyKSActivity with the parsed UserNotify in its
 * extras.
 */
package com.allavel.httvapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.allavel.R;
import com.allavel.common.KSHttpClient;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.other.UserNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
	private String TAG = "AlarmReceiver";
	/**
	 * Passed as both string arguments to PreferenceSetting when reading and writing the id of the
	 * last notification shown.
	 */
	public static String LOCAL_NOTIFY_TAG = "LOCAL_NOTIFY_TAG";
	 /**
	  * Both fields are overwritten on each onReceive, and the background steps read these fields
	  * instead of taking parameters.
	  */
	 private NotificationManager mNotificationManager;
	private Context _context =null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "定时任务……");
		_context = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		getRemoteNotification();
	}
	
	
	private void getRemoteNotification() {
		final Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context, Map<String, Object> inputparameter) throws Exception {
				String result = null;
				// 重试到下一次定时任务之前
				int retries = Integer.parseInt(_context.getString(R.string.userNotifyTimer));
				// Example: if the resource is "30", up to 30 attempts are made, with a one-minute
				// pause after each null result; an exception skips the pause, so the next attempt
				// starts at once.
				for (int i = 0; i < retries; i++) {
					try {
						result = getUserNotifyInfo();
						if (result != null)
							break;
						// 等待一分钟后重试
						Thread.sleep(60*1000);
					} catch (Exception e) {
					}
				}
				// The callback below reads this same "result" key back from outputparameter.
				setCallbackParameter("result", result);
				return 0;
			}
		});

		asynchronous.asyncCallback(new AsyncCallback() {
			@Override
			public void callback(Context _context, Map<String, Object> outputparameter, Message m) {
				String result = (String) outputparameter.get("result");
				// Only non-blank text reaches sendNotification; a null after all retries ends the
				// run without a notification.
				if (result != null && result.trim().length() > 0) {
					sendNotification(result);
				}
			}
		});

		// Failures from the background step are ignored.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context _context, Exception e, Message m) {
			}
		});
		asynchronous.start();
	}
	
	private void sendNotification(String notify_info){
		try {
			String localUserNotifyInfo= PreferenceSetting.getSharedPreferences(_context, LOCAL_NOTIFY_TAG, LOCAL_NOTIFY_TAG);
			Log.v(TAG, "localUserNotifyInfo = " + localUserNotifyInfo + ",userNotifyInfo="+notify_info);
			
			if (notify_info == null || "".equals(notify_info.trim()))
				return;

			// Text that is not a JSON object makes getUserNotify return null; the
			// NullPointerException that follows is swallowed by the outer catch, so nothing is
			// shown.
			UserNotify notify = getUserNotify(notify_info);
			Log.v(TAG, notify.toString()+"---");
			if(notify.getId()>-1){
				//判断消息是否比本地记录的新
				long local_id=0;
				try {
					// A missing or non-numeric saved value leaves local_id at 0, so on the first
					// run only ids above 0 are shown.
					local_id =Long.parseLong(localUserNotifyInfo.trim());
				} catch (Exception e) {
				}
				Log.v(TAG, local_id+"");
				// Example: with "5" saved, an incoming id of 7 posts the notification and saves
				// "7"; a later delivery of id 7, or of any id up to 5, is skipped.
				if(local_id<notify.getId()){
					//未读的
					String str =notify.getContent();
					notify.setContent(str);
					Intent intent = new Intent();
					intent.setClass(_context, MyKSActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("userNotify", notify);
					intent.putExtras(mBundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its extras with the newest UserNotify.
					PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification = new Notification(R.drawable.kshttv, notify.getContent(),
					        System.currentTimeMillis());
					notification.setLatestEventInfo(_context, notify.getTitle(), notify.getContent(), contentIntent);
					notification.defaults = Notification.DEFAULT_SOUND; 
					notification.flags |=Notification.FLAG_AUTO_CANCEL; 
					notification.contentIntent = contentIntent;
					// Both branches use notification id 0, so a new notification replaces an
					// earlier one that is still showing.
					mNotificationManager.notify(0, notification);
					// The id is saved only after posting, so if building the notification throws,
					// the old id stays and the message is tried again on the next run.
					PreferenceSetting.setSharedPreferences(_context, LOCAL_NOTIFY_TAG,  LOCAL_NOTIFY_TAG, notify.getId()+"");
				}else{
					//已读
				}
				
			}else{
				//未读的
				String str =notify.getContent();
				// A negative id skips both the preference check and the save, so such a message is
				// posted again on every run that fetches it.
				notify.setContent(str);
				Intent intent = new Intent();
				intent.setClass(_context, MyKSActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("userNotify", notify);
				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new Notification(R.drawable.kshttv, notify.getContent(),
				        System.currentTimeMillis());
				notification.setLatestEventInfo(_context, notify.getTitle(), notify.getContent(), contentIntent);
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.flags |=Notification.FLAG_AUTO_CANCEL; 
				notification.contentIntent = contentIntent;
				mNotificationManager.notify(0, notification);
			}
		}catch (Exception e) {
		}
		
				
	}
	
	private String getUserNotifyInfo(){
		// 取得设备id
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing device id is replaced by the current time in milliseconds, so the server
		// receives a different value on each call.
		String deviceId = tm.getDeviceId();
		if (deviceId == null || deviceId.trim().length() == 0) {
			deviceId = String.valueOf(System.currentTimeMillis());
		}
		// 获取mac地址
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// mac keeps its empty string if reading the Wi-Fi info throws.
			mac = info.getMacAddress();
		} catch (Exception e) {
			// 有机率缺少 android.permission.ACCESS_WIFI_STATE 或
			// android.permission.CHANGE_WIFI_STATE权限可能会出错
		}

		String appcode = _context.getString(R.string.appcode);
		String usercode = PreferenceSetting.getSharedPreferences(_context, "KuaiShouUserServiceHistory", "his_username");

		// Fills the placeholders of the UserNotifyUrl string resource; the {packageName} slot
		// receives the appcode resource, and usercode is the username saved in preferences.
		String url = StringUtil.replace(_context.getString(R.string.UserNotifyUrl), "{packageName}", appcode);
		url = StringUtil.replace(url, "{usercode}", usercode);
		url = StringUtil.replace(url, "{deviceId}", deviceId);
		url = StringUtil.replace(url, "{mac}", mac);
		Log.d("-------->", "usercode=" + usercode + ",appcode=" + appcode + ",deviceId=" + deviceId + ",mac=" + mac);

		String result = null;
		try {
			// Returns null when the request throws, which makes the retry loop in
			// getRemoteNotification try again.
			result = KSHttpClient.getStringFromGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the id, title, content and data keys. The result is created before the first read, so
	 * a missing key returns a partly filled UserNotify instead of null, while text that is not a
	 * JSON object returns null.
	 */
	public static UserNotify getUserNotify(String json) {
		UserNotify result = null;
		if (json != null && json.trim().length() > 0) {
			try {
				JSONObject obj = new JSONObject(json);
				result = new UserNotify();
				result.setId(obj.getLong("id"));
				result.setTitle(obj.getString("title"));
				result.setContent(obj.getString("content"));
				JSONArray array =obj.getJSONArray("data");
				// An empty data array leaves the asset list unset on the result.
				if(array!=null&&array.length()>0){
					List<VideoAsset> videos =new ArrayList<VideoAsset>();
					for(int i=0;i<array.length();i++){
						// Each element must be an object with assetId, asseType, assetName, total
						// and showTime; a missing key ends the loop, and the assets gathered so
						// far are not attached.
						JSONObject o =(JSONObject) array.get(i);
						VideoAsset v = new VideoAsset();
						v.setAssetId(o.getLong("assetId"));
						v.setAssetType(o.getString("asseType"));
						v.setAssetName(o.getString("assetName"));
						v.setTotal(o.getString("total"));
						v.setShowTime(o.getString("showTime"));
						videos.add(v);
					}
					result.setUpdateAssets(videos);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
