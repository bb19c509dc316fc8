/*
 * Lets the user type the captcha by hand once the automatic wait has run out. The phone number
 * comes from the launching intent, is shown through a string template and is reused for
 * verification. The next button checks the code's format with StringUtil.checkCaptcha, then
 * examine shows a blocking spinner and verifies on a background thread. myHandler closes the
 * spinner and opens BindSmsSuccess on ret 0 or shows the server message on ret 1.
 */
package com.allavel.user.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BindSmsEnterCaptcha extends Activity{
	private String phone;
	private ProgressDialog mpDialog;
	/**
	 * Created with the activity on the main thread, so verify replies posted from the worker
	 * thread are handled there.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The spinner is closed before the reply is parsed, so a null or malformed reply still
			// unblocks the screen, though then nothing else is shown.
			mpDialog.cancel();
			String result=(String)msg.obj;
			if(result!=null){
				try{
					JSONObject jsonObject = new JSONObject(result);
					int ret=jsonObject.getInt("ret");
					switch(msg.what){
    					case 0:
    						if(ret==0){
	        					Intent intent = new Intent();
	    	    				intent.setClass(BindSmsEnterCaptcha.this, BindSmsSuccess.class);
	    	    				intent.putExtra("phone", phone);
	    	    				
	    	    				startActivity(intent);
	    	    				BindSmsEnterCaptcha.this.finish();
    						}else if(ret==1){
    							Dialog dialog=createDialog(StringUtil.urlDecoder(jsonObject.getString("msg")));
    	        				dialog.show();
    						}
    						break;
	    					
    				}
				}catch(JSONException e){}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindsmsentercaptcha);
		// The number from the previous screen is kept for the whole activity and passed on to
		// verification and to BindSmsSuccess.
		phone=getIntent().getStringExtra("phone");
		Button btnnext=(Button)BindSmsEnterCaptcha.this.findViewById(R.id.btnnext);
    	btnnext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText edtcaptcha=(EditText)BindSmsEnterCaptcha.this.findViewById(R.id.edtcaptcha);
				String captcha=edtcaptcha.getText().toString();
				// Codes that fail the local format check never reach the server; the user only
				// gets a short toast.
				if(StringUtil.checkCaptcha(captcha)){
					examine(phone,captcha);
				}else{
					Toast.makeText(BindSmsEnterCaptcha.this, "请输入正确验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
    	
    	TextView txtPhone = (TextView)BindSmsEnterCaptcha.this.findViewById(R.id.txtphone);
    	if(txtPhone!=null){
    		// Puts the number into the {phone} placeholder of the string resource.
    		String phoneStr = StringUtil.replace(getString(R.string.sms_bind_phone), "{phone}", phone);
    		txtPhone.setText(phoneStr);
    	}
    	Button logout_back_button=(Button)BindSmsEnterCaptcha.this.findViewById(R.id.logout_back_button);
    	if(logout_back_button!=null){
    		logout_back_button.setText(getString(R.string.install_cancel));
    		logout_back_button.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				BindSmsEnterCaptcha.this.finish();
    			}
    		});
    	}
	}
	
	public void examine(final String phone,final String captcha){
		// A new non-cancelable spinner is made on each call, so the user must wait for the reply
		// before trying again.
		mpDialog = new ProgressDialog(this);  
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);          
		mpDialog.setMessage("校验中…");  
		mpDialog.setIndeterminate(false);  
		mpDialog.setCancelable(false);  
		mpDialog.show();
		new Thread(){
			@Override
			public void run() {
				String result=BindSmsService.getInstance().examine(phone, captcha);
				myHandler.obtainMessage(0, result).sendToTarget();
			};
		}.start();  
	}
	
	public Dialog createDialog(String msg) {
		Dialog dialog = new AlertDialog.Builder(this)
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
}
