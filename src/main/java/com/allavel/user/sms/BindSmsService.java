/*
 * Singleton client for the bind-SMS endpoint, covering three requests: send a captcha, examine a
 * captcha and unbind a phone. Each request needs a non-blank user name from UserService; without
 * one, sendBindSms and examine return null and unbindsms does nothing. sendBindSms and examine
 * block and return the raw response string, so callers run them on their own threads. unbindsms
 * runs through Asynchronous with a loading message and reports through toasts and the caller's
 * handler.
 */
package com.allavel.user.sms;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindSmsService {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static BindSmsService bindSmsService = new BindSmsService();
	private static String TAG = "BindSmsService";
	
	public static BindSmsService getInstance(){
		return bindSmsService;
	}
	
	/**
	 * Posts a JSON body with the user name, device details, phone and current time, and passes a
	 * key derived from that body as a query parameter; any exception makes it return null.
	 */
	public String sendBindSms(Activity context,String phone){
		String result=null;
		UserService userService = UserService.getInstance(); 
		String userName = userService.getUsername();
		if(userName!=null && userName.trim().length()!=0){   			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// With no device id, the current time in milliseconds is sent instead, so the field is
			// never blank.
			if(deviceId == null || deviceId.trim().length()==0)
				deviceId = String.valueOf(System.currentTimeMillis());
			String mac = "";
			// A failure while reading the Wi-Fi MAC leaves mac empty rather than aborting the
			// request.
			try {
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				mac = info.getMacAddress();
			} catch (Exception e) {}
			
			try {
				JSONObject jsonObject = new JSONObject();
				// The user name is URL-encoded as GBK here and in the other two requests.
				jsonObject.put("username", StringUtil.urlEncode(userName, "gbk"));
				jsonObject.put("deviceid", deviceId);
				jsonObject.put("mac", mac);
				jsonObject.put("platform", "android");
				jsonObject.put("phone", phone);
				jsonObject.put("uuid", AppActiveUtil.readUUID(context));
				jsonObject.put("currenttime", System.currentTimeMillis());
				
				String reqBody = jsonObject.toString();
				// The key is computed from this exact serialized body, so the body must not change
				// between here and the post.
				String key = StringUtil.genKey(context,reqBody);
				result = KSHttpClient.getStringFromPost(BaseInterfaceConstants.USER_BIND_SMS+"?method=send&key="+key, reqBody);
			} catch (Exception e){
				Log.v(TAG, "----> sendBindSms error" + e.getMessage());
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Sends method=examine with the phone and captcha as post parameters; exceptions are
	 * swallowed, so a failed request also returns null.
	 */
	public String examine(String phone,String captcha){
		String result=null;
		UserService userService = UserService.getInstance(); 
		String userName = userService.getUsername();
		if(userName!=null && userName.trim().length()!=0){   			
			
			try {
				Map<String, Object> queryParams = new HashMap<String, Object>();
				queryParams.put("method","examine");
				queryParams.put("username", StringUtil.urlEncode(userName,"gbk"));
				queryParams.put("phone", phone);
				queryParams.put("captcha", captcha);
			    result=KSHttpClient.getStringFromPost(BaseInterfaceConstants.USER_BIND_SMS, queryParams);
			} catch (Exception e){}
		}
		return result;
	}
	
	/**
	 * Starts an asynchronous unbind; on success it sets the stored phone to "0" and sends an empty
	 * message to myHandler so the caller can refresh.
	 */
	public void unbindsms(Context context,String phone,final Handler myHandler){
		UserService userService = UserService.getInstance(); 
		final String userName = userService.getUsername();
		if(userName!=null && userName.trim().length()!=0){  
			Asynchronous asynchronous = new Asynchronous(context);
	    	asynchronous.setLoadingMsg("解绑中，请稍等…");
	    	asynchronous.asyncProcess(new AsyncProcess(){
	    		@Override
	    		public int process(Context context, Map<String, Object> inputparameter) throws Exception {
	    			Map<String, Object> queryParams = new HashMap<String, Object>();
	    			queryParams.put("method", "unbind");
	    			queryParams.put("username", StringUtil.urlEncode(userName, "gbk"));
	    			queryParams.put("phone", phone);
	    			String result=KSHttpClient.getStringFromPost(BaseInterfaceConstants.USER_BIND_SMS, queryParams);
	        		// The raw reply goes into the output map, which is where the callback below
	        		// reads it.
	        		getOutputparameter().put("result", result);
	    			return 0;
	    		}
	    	});
	    	
	    	asynchronous.asyncCallback(new AsyncCallback(){
				@Override
				public void callback(Context context, Map<String, Object> outputparameter,Message m) {
					Object obj = outputparameter.get("result");
					if(obj!=null){
						try{
							JSONObject jsonObject = new JSONObject(obj.toString());
							// The server message is shown whatever ret is, and only after that is
							// ret checked.
							String msg=StringUtil.urlDecoder(jsonObject.getString("msg"));
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							int ret=jsonObject.getInt("ret");
							// Only ret 0 changes the local state; a missing field or bad JSON ends
							// in the catch and a failure toast.
							if(ret == 0){
								userService.setUserphone("0");
								myHandler.obtainMessage().sendToTarget();
							}
						}catch(Exception e){
							Toast.makeText(context, "解除失败", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(context, "解除失败", Toast.LENGTH_LONG).show();
					}
				}
			});
	    	
	    	// Handles exceptions thrown inside process, such as a failed post, with a generic
	    	// failure toast.
	    	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				@Override
				public void handle(Context context, Exception e, Message m) {
					Toast.makeText(context, "请求失败", Toast.LENGTH_LONG).show();
				}
			});
	    	
	    	asynchronous.start();
		}
	}
}
