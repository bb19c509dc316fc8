/*
 * Collects a feedback text, a category and an optional phone and email from the user, checks them,
 * and posts them with device details to a feedback endpoint. The category buttons write the shared
 * field opiniontype, and opinionSend reads it later, so the button clicked last before submitting
 * decides the type sent. The submit listener validates input on the UI thread and then hands
 * opinionSend to an Asynchronous task. Outcomes go through sendMessage to the handler, which shows
 * them as toasts. appcode, partner and versioncode come from the KSApp extra in onCreate and stay
 * null if that extra is absent.
 */
package com.allavel.other;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.ksfamily.KSApp;
import com.allavel.user.UserInfoCrypto;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户意见反馈
 */
public class KSUserOpinionFeedActivity extends Activity {

	public static final String TAG = "KSUserOpinionFeedActivity";
	
	private Context context;
	
	private int opiniontype = 1; //默认反馈类型为：故障报告
	
	public static final int MSG_TOAST = 1;
	
	private String appcode; //频道編碼
	
	private String partner; //合作商
	
	private String versioncode; //版本
	
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity; text posted from the task through sendMessage is therefore toasted on that thread.
	 * Messages with any other what value are ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_TOAST :
				String content = msg.obj.toString();
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.opinionfeed);
		// Must be assigned before any listener fires, since the handler toast, the Asynchronous
		// task and opinionSend all use it.
		context = this;		
		KSApp ksapp = (KSApp) this.getIntent().getSerializableExtra(
				"ksAppInfo");
		if(ksapp != null){
			appcode = ksapp.getPackagename();
			partner = ksapp.getPartner();
			// Name and code are joined with a dot, e.g. version name 2.1 and code 15 give 2.1.15.
			versioncode = ksapp.getVersionname() + "." + ksapp.getVersioncode();
		}
		
		final EditText opinion_input = (EditText) findViewById(R.id.opinion_input);
		final EditText telephone_number = (EditText) findViewById(R.id.telephone_number);
		final EditText internet_email = (EditText) findViewById(R.id.internet_email);
		
		final Button breakdown = (Button) findViewById(R.id.breakdown);
		final Button improveopinion = (Button) findViewById(R.id.improveopinion);
		final Button contentdemands = (Button) findViewById(R.id.contentdemands);
		final Button newhandconsultance = (Button) findViewById(R.id.newhandconsultance);
		final Button others = (Button) findViewById(R.id.others);
		
		// Listeners are attached only when all five category buttons exist. Each one stores its
		// code (1 to 4, or 0 for others) in opiniontype, sets its own text to 0xFFffffff and sets
		// the other four to 0xFF888888.
		if(breakdown != null && improveopinion != null && contentdemands != null && newhandconsultance != null && others != null){
			breakdown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					opiniontype = 1;
					breakdown.setTextColor(0xFFffffff);
					improveopinion.setTextColor(0xFF888888);
					contentdemands.setTextColor(0xFF888888);
					newhandconsultance.setTextColor(0xFF888888);
					others.setTextColor(0xFF888888);
				}
			});
			
			improveopinion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					opiniontype = 2;
					improveopinion.setTextColor(0xFFffffff);
					breakdown.setTextColor(0xFF888888);
					contentdemands.setTextColor(0xFF888888);
					newhandconsultance.setTextColor(0xFF888888);
					others.setTextColor(0xFF888888);
				}
			});
			
			contentdemands.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					opiniontype = 3;
					contentdemands.setTextColor(0xFFffffff);
					improveopinion.setTextColor(0xFF888888);
					breakdown.setTextColor(0xFF888888);
					newhandconsultance.setTextColor(0xFF888888);
					others.setTextColor(0xFF888888);
				}
			});
			
			newhandconsultance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					opiniontype = 4;
					newhandconsultance.setTextColor(0xFFffffff);
					improveopinion.setTextColor(0xFF888888);
					contentdemands.setTextColor(0xFF888888);
					breakdown.setTextColor(0xFF888888);
					others.setTextColor(0xFF888888);
				}
			});
			
			others.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					opiniontype = 0;
					others.setTextColor(0xFFffffff);
					improveopinion.setTextColor(0xFF888888);
					contentdemands.setTextColor(0xFF888888);
					newhandconsultance.setTextColor(0xFF888888);
					breakdown.setTextColor(0xFF888888);
				}
			});
			
		}
		
		Button submit_btn = (Button) findViewById(R.id.submit_btn);
		if(submit_btn != null){
			submit_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(opinion_input != null && telephone_number !=null && internet_email != null){
						final String opinioncontent = opinion_input.getText().toString();
						final String telnumber = telephone_number.getText().toString();
						final String email = internet_email.getText().toString();
						// Content must be 1 to 249 characters; empty or longer input is dropped
						// without any message to the user.
						if(opinioncontent.length() > 0 && opinioncontent.length() < 250){
							boolean emailValid = false; 
							boolean phoneValid = false;
							// An empty email or phone counts as valid because both are optional; a
							// non-empty value that fails its pattern shows a toast and blocks the
							// submit.
							if(email != null && email.length() > 0){
								if(!isEmail(email)){
									sendMessage("您输入的邮箱格式存在非法字符，请重新输入");
								}else{
									emailValid = true;
								}
							}else{
								emailValid = true;
							}
							if(telnumber != null && telnumber.length() > 0){
					    		// Accepts 11-digit mobile numbers: 13, 14, 17 or 18 followed by
					    		// any digit, or 15 followed by any digit except 4, then eight more
					    		// digits; 13812345678 matches while 15412345678 does not.
					    		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$"); // 手机  
					    		Matcher m = p.matcher(telnumber);  
					    		if(!m.matches()){  
					    			sendMessage("您输入的手机号码不合法，请重新输入");
					    		}else{			    			
					    			phoneValid = true;
				    			}
							}else{
								phoneValid = true;
							}
							// The process step compares the reply with "ok" and reports through
							// sendMessage; the callback and exception handlers add nothing of
							// their own.
							if(emailValid && phoneValid){
								Asynchronous asynchronous = new Asynchronous(
										context);
								asynchronous.setLoadingMsg(getString(R.string.submit_waiting));
								asynchronous.asyncProcess(new AsyncProcess() {
									@Override
									public int process(Context appContext, Map<String, Object> inputparameter) throws Exception {
										String result = opinionSend(opinioncontent, telnumber, email);
										if(result != null && result.length() > 0 && result.equals("ok")){
											sendMessage("提交成功");
										}else{
											sendMessage("提交失败");
										}
										return 0;
									}
								});
								asynchronous.asyncCallback(new AsyncCallback() {
									@Override
									public void callback(Context appContext, Map<String, Object> outputparameter, Message msg) {
										
									}
								});
								asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
									@Override
									public void handle(Context appContext, Exception exception, Message msg) {
										
									}
								});
								asynchronous.start();
							}
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * 验证邮箱的正则表达式
	 * */
	private boolean isEmail(String email)
	{
		/**
		 * 电子邮件
		 * 第一部分：由英文字母的大小写、数字、减号（-）、下划线（_）组成。
		 * 第二部分：由英文字母的大小写、数字、减号（-）、下划线（_）组成。
		 * 第三部分：由2到3个英文字母组成，可再跟一段由2个英文字母组成的后缀。
		 * */
		String regex = "^([-_]?[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*)?@[-_]?[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}
	
	/**
	 * 发送消息
	 * */
	private void sendMessage(String content){
		// Message.obtain takes a pooled message already targeted at the handler, and sendToTarget
		// queues it, so this can be called from the background task.
		Message msg = Message.obtain(handler);
		msg.what = MSG_TOAST;
		msg.obj = content;
		msg.sendToTarget();
	}
	
	
	/**
	 * Builds a JSON report of the feedback, contact details and device identifiers, then encrypts
	 * its text (indented by four spaces) with UserInfoCrypto and posts it to USER_OPINION_URL.
	 * Returns the reply, or null when the reply is empty or a JSONException occurs; the caller
	 * treats only "ok" as success.
	 */
	public String opinionSend(String opinion, String tel, String email){
		try {
			// If UTF-8 encoding throws, the exception is only printed and the unencoded text is
			// sent.
			opinion = URLEncoder.encode(opinion,"UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
	    String deviceid = tm.getDeviceId(); //获取手机IMEI
	    
	    final String tmSerial, androidId;  
	    // Concatenating with "" turns a null serial or Android ID into the text "null", and
	    // String.valueOf does the same for deviceid, so the UUID is still built when these values
	    // are unavailable.
	    tmSerial = "" + tm.getSimSerialNumber();  
	    androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),  
                  android.provider.Settings.Secure.ANDROID_ID);  
        
        // The most significant 64 bits come from the Android ID hash; the least significant bits
        // OR the device ID hash, shifted up 32 bits, with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)String.valueOf(deviceid).hashCode() << 32) | tmSerial.hashCode());  
        String uuid = deviceUuid.toString();  
	    
	    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);    
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();   
        String mac = wifiInfo.getMacAddress();  
    	
	    String userip = getLocalIpAddress();
	    
	    try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("complaincontent", opinion);
			jsonObject.put("appcode", appcode);
			jsonObject.put("complaintype", opiniontype); //反馈类型
			jsonObject.put("deviceid", deviceid);
			jsonObject.put("model", android.os.Build.MODEL);
			jsonObject.put("manufacturer", android.os.Build.MANUFACTURER);
			jsonObject.put("mac", mac);
			jsonObject.put("uuid", uuid);
			jsonObject.put("usertele", tel);
			jsonObject.put("usermail", email);
			jsonObject.put("userip", userip);
			jsonObject.put("patner", partner);
			jsonObject.put("version", versioncode);
			jsonObject.put("osversion", android.os.Build.VERSION.RELEASE);
			String json = UserInfoCrypto.encrypt(jsonObject.toString(4));
			String result = KSHttpClient.getStringFromPost(BaseInterfaceConstants.USER_OPINION_URL, json);
			if(result != null && result.length() > 0){
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Walks the network interfaces in enumeration order and returns the text form of the first
	 * non-loopback address it finds, which may be IPv4 or IPv6. Returns null when there is none or
	 * the interfaces cannot be listed.
	 */
	public String getLocalIpAddress(){   
	    try{   
	        for(Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){   
	            NetworkInterface intf=en.nextElement();   
	            for(Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();enumIpAddr.hasMoreElements();){   
	                InetAddress inetAddress=enumIpAddr.nextElement();   
	                if(!inetAddress.isLoopbackAddress()){   
	                   return inetAddress.getHostAddress().toString();   
	                }   
	             }   
	          }   
	      }catch(SocketException ex){   
	           Log.e("KSUserOpinionFeedActivity", ex.toString());   
	       }
	       return null;   
	}

}
