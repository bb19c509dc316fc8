/*
 * Runs the first step of binding a phone number: it checks the typed number, asks the server on a
 * background thread to send a captcha SMS, and shows a progress dialog that fills in 100 ticks of
 * 300 ms, about 30 seconds. While the screen is in the foreground, a broadcast receiver reads
 * incoming SMS from one fixed sender, extracts the captcha and submits it for verification on
 * another thread. Both threads post their raw JSON reply to myHandler, using what 0 for the send
 * reply and what 1 for the verify reply. A verify reply with ret 0 opens BindSmsSuccess, and ret 1
 * on either reply shows the server's message. If the bar fills before any verify reply arrives,
 * the user is moved to BindSmsEnterCaptcha to type the code by hand.
 */
package com.allavel.user.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BindSmsActivity extends Activity {
	private final String TAG = "BindSmsActivity";
	private Activity _context;
	ProgressDialog mProgressDialog;
	private static final int PROGRESS_DIALOG = 1;
	/**
	 * Counts ticks from 0 to 100; it is reset on every send, so a repeated attempt restarts the
	 * full 30-second window.
	 */
	int progressValue = 0;
	Handler progressHandler;
	/**
	 * Receives the server replies from the worker threads on the main thread, where dialogs and
	 * activity changes are allowed.
	 */
	Handler myHandler;
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindsms);
		_context = this;
		// Built once and reused; onCreateDialog only fills in its style and text the first time
		// showDialog asks for it.
		mProgressDialog = new ProgressDialog(this);
		Button logout_back_button=(Button)BindSmsActivity.this.findViewById(R.id.logout_back_button);
    	if(logout_back_button!=null){
    		logout_back_button.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				BindSmsActivity.this.finish();
    			}
    		});
    	}
    	
    	
    	
    	Button btncancle=(Button)BindSmsActivity.this.findViewById(R.id.btncancle);
    	if(btncancle!=null){
    		btncancle.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				BindSmsActivity.this.finish();
    			}
    		});
    	}
    	
    	Button btnnext=(Button)BindSmsActivity.this.findViewById(R.id.btnnext);
    	btnnext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText edphone=(EditText)BindSmsActivity.this.findViewById(R.id.edtphone);
				String phone=edphone.getText().toString();
				// The SMS request is started first so that it runs while the countdown runs; the
				// tick chain is only started after the progress is reset to 0.
				if(validate(phone)){
					sendSms(phone);
					showDialog(PROGRESS_DIALOG);
					progressValue = 0;
					mProgressDialog.setProgress(0);
					progressHandler.sendEmptyMessage(0);
				}
			}
		});
    	
    	// Advances the progress bar every 300 ms; once full, falls back to manual captcha entry
    	progressHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			// Reaching 100 means no verify reply ended the countdown in time (100 × 300 ms =
    			// 30 s), so the number is handed over for manual entry.
    			if (progressValue == 100){
    				mProgressDialog.dismiss();
    				EditText edphone=(EditText)BindSmsActivity.this.findViewById(R.id.edtphone);
    				String phone=edphone.getText().toString();
    				
    				Intent intent = new Intent();
    				intent.setClass(_context, BindSmsEnterCaptcha.class);
    				intent.putExtra("phone", phone);
    				
    				BindSmsActivity.this.startActivity(intent);
    				BindSmsActivity.this.finish();
    			}else{
    				progressValue++;
		    		mProgressDialog.incrementProgressBy(1);
		    		// Each tick queues the next one, and removeMessages(0) elsewhere is what
		    		// breaks this chain.
		    		progressHandler.sendEmptyMessageDelayed(0, 300);
    			}
    			
    		}
    	};
    	
    	myHandler = new Handler(){
    		public void handleMessage(Message msg) {
    			// The service returns null when there is no user name or the request fails; such a
    			// reply is ignored and the countdown keeps running.
    			String result=(String)msg.obj;
    			if(result!=null){
    				try{
    					JSONObject jsonObject = new JSONObject(result);
    					int ret=jsonObject.getInt("ret");
    					switch(msg.what){
	    					case 0:
	    						// For the send reply only ret 1 stops the countdown; any other
	    						// value keeps waiting for the SMS or the timeout.
	    						if(ret==1){
	    							progressHandler.removeMessages(0);
	    							mProgressDialog.dismiss();
	    							Dialog dialog=createDialog(StringUtil.urlDecoder(jsonObject.getString("msg")));
	    							dialog.show();
	    						}
	    						break;
	    						
	    					case 1:
	    						// Any verify reply ends the countdown, so the timeout redirect
	    						// cannot fire after it, whatever ret is.
	    						progressHandler.removeMessages(0);
	    						mProgressDialog.dismiss();
	    						if(ret==0){
	    							EditText edphone=(EditText)BindSmsActivity.this.findViewById(R.id.edtphone);
	    		    				String phone=edphone.getText().toString();
	    							Intent intent = new Intent();
	    		    				intent.setClass(_context, BindSmsSuccess.class);
	    		    				intent.putExtra("phone", phone);
	    		    				
	    		    				BindSmsActivity.this.startActivity(intent);
	    		    				BindSmsActivity.this.finish();
	    						}else if(ret==1){
	    							Dialog dialog=createDialog(StringUtil.urlDecoder(jsonObject.getString("msg")));
	    							dialog.show();
	    						}
	    						break;
    					}
    				}catch(JSONException e){}
    			}
				// A reply that is not JSON or has no ret field throws JSONException in getInt and
				// is dropped without any message.
				super.handleMessage(msg);
    		}
    	};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is active only between resume and pause, so a captcha that arrives while
		// the screen is paused is not read automatically.
		registerReceiver(smsReceiver, new IntentFilter(SMS_ACTION));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (smsReceiver != null)
			unregisterReceiver(smsReceiver);
	}
	
	// Reads the captcha from the service's SMS and verifies it automatically
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        // Each PDU is parsed on its own; only messages from the one fixed sender are used, and
        // every match starts its own verification thread.
        public void onReceive(Context context, Intent intent) {
        	Log.v("smsReceiver","获取短信消息……");
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            SmsMessage[] sms = new SmsMessage[pdus.length];
            for(int n=0;n<pdus.length;n++) {
                sms[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
                if(sms[n].getOriginatingAddress().equals("10690195593355550")){
                	EditText edphone=(EditText)BindSmsActivity.this.findViewById(R.id.edtphone);
                	// The phone is read from the input field when the SMS arrives, not taken from
                	// the earlier send request.
                	String phone=edphone.getText().toString();
                	String messageBody=sms[n].getMessageBody();
                	if(messageBody!=null){
                		// StringUtil.getCaptcha pulls the code out of the message body, and any
                		// exception from starting the check is swallowed.
                		String captcha=StringUtil.getCaptcha(sms[n].getMessageBody());
                		try{
                			examine(phone,captcha);
                		}catch(Exception e){}
                	}
                }
            }
        }
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Android calls this only on the first showDialog for this id, so the setup below runs
		// once per activity.
		case PROGRESS_DIALOG:
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDialog.setTitle("正在验证");
			mProgressDialog.setMessage("根据不同的通信网络情况验证可能需要花费一些时间，请耐心等待。");
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The back key cannot close the dialog; the cancel listener only runs if the dialog is
			// cancelled in code, and then it stops the tick chain.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
					progressHandler.removeMessages(0);
				}
			});
			return mProgressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Builds an info dialog showing msg with one button that closes it; callers pass the
	 * URL-decoded server message.
	 */
	public Dialog createDialog(String msg) {
		Dialog dialog = new AlertDialog.Builder(_context)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("验证信息")
        .setMessage(msg).setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.cancel();
                    }
                })
        .create();
        
        return dialog;
    }
	
	/**
	 * Returns true only for a non-empty number that StringUtil.checkMobile accepts; each kind of
	 * failure shows its own long toast.
	 */
	public boolean validate(String mobile){
		boolean pass=false;
		if(mobile.equals("")){
			Toast.makeText(BindSmsActivity.this, "手机号码不能为空！", Toast.LENGTH_LONG).show();
		}else{
			if(!StringUtil.checkMobile(mobile)){
				//表示电话号码不合法
				Toast.makeText(BindSmsActivity.this, "您输入的电话号码不正确请重新输入！", Toast.LENGTH_LONG).show();
			}else{//合法
				pass=true;
			}
		}
		return pass;
	}
	
	/**
	 * Does the blocking network call off the main thread and posts the result, which may be null,
	 * to myHandler as what 0.
	 */
	public void sendSms(final String phone){
		new Thread(){
			@Override
			public void run() {
				String result=BindSmsService.getInstance().sendBindSms(_context, phone);
				myHandler.obtainMessage(0, result).sendToTarget();
			};
		}.start();  
	}
	
	/**
	 * Same pattern as sendSms, but posts as what 1 so myHandler treats the reply as a verify
	 * result.
	 */
	public void examine(final String phone,final String captcha){
		new Thread(){
			@Override
			public void run() {
				String result=BindSmsService.getInstance().examine(phone, captcha);
				myHandler.obtainMessage(1, result).sendToTarget();
			};
		}.start();  
	}
}
