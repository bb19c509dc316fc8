/*
 * Handles account registration: the user must tick a terms checkbox, then enter a username and the
 * password twice. On submit the inputs are checked in order, and only if all pass does
 * UserService.register run through Asynchronous. Result code 1 stores the credentials in
 * UserService, shows a first-time notification and closes the screen, while code 0 toasts the
 * returned message. Both back buttons return to UserLoginActivity, and resume and pause are
 * forwarded to MobclickAgentWrapper.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.message.UserMessageService;

import java.util.Map;

public class UserRegActivity extends Activity {
	private String TAG = "UserRegActivity";
	private UserRegActivity context = this;
	/**
	 * Mirrors the checkbox. It starts false, so submitting without ticking shows the
	 * PLEASE_READ_SERVICE dialog.
	 */
	private boolean isreadservice = false;
	private static final int TERMS_OF_SERVICE = 1;
	private static final int PLEASE_READ_SERVICE = 2;
	
	
	@Override 
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	
	/**
	 * Creates the two managed dialogs; none of their buttons does more than close the dialog. Ids
	 * other than the two constants return null.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
       case TERMS_OF_SERVICE:
			dialog = new AlertDialog.Builder(UserRegActivity.this)
					.setTitle(R.string.str_terms_of_service_title)
					.setMessage(
							R.string.str_terms_of_service)
					.setNeutralButton(
							R.string.str_agree,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case PLEASE_READ_SERVICE:
            dialog = new AlertDialog.Builder(UserRegActivity.this)
                     .setTitle(R.string.str_terms_of_service_title)
                     .setMessage(R.string.str_terms_of_service_error)
                     .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {                                                    
                           public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     })             
                     .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {                                                    
                           public void onClick(DialogInterface dialog, int whichButton) {                             
                           }
                     })
                     .create();
            break;
        }        
        return dialog;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Button back_button;
		Button reg_button;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userreg);
                
        AutoCompleteBuilder.build(R.id.username_edit_txt, context);
        
        CheckBox checkBox = (CheckBox)findViewById(R.id.terms_of_service_cb);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Any change, whether tick or untick, updates the flag and then shows the terms
				// dialog.
				UserRegActivity.this.isreadservice = isChecked;
				Log.v(TAG,"CheckBox " + UserRegActivity.this.isreadservice);
				showDialog(TERMS_OF_SERVICE);
			}
		});
        
        back_button = (Button)findViewById(R.id.back_button);
        back_button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {		         
		        Intent intent = new Intent();
		        intent.setClass(context, UserLoginActivity.class);
		        startActivity(intent);
		        // Finishing here drops this screen from the back stack, so back from login does
		        // not return to registration.
		        finish();
			}
        });
        
        reg_button = (Button)findViewById(R.id.reg_button);
        reg_button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {		         
		        AutoCompleteTextView un = (AutoCompleteTextView)findViewById(R.id.username_edit_txt);		         
				EditText pw = (EditText)findViewById(R.id.password_edit_txt);
				EditText apw = (EditText)findViewById(R.id.password_edit_again_txt);
				
				final String username = un.getText().toString();
				final String password = pw.getText().toString();
				final String againpwd = apw.getText().toString();
				
				Log.v(TAG, new StringBuilder().append(isreadservice).toString());	
				// Checks stop at the first failure: the terms are ticked, all three fields are
				// non-blank after trimming, UserUtils.checkLoginName accepts the username, and the
				// two passwords match. Equality compares the untrimmed text, so "abc" and "abc "
				// count as different.
				if (!isreadservice ) {
					showDialog(PLEASE_READ_SERVICE);
				} else if ( username == null 
						 || username.trim().length() == 0
						 || password == null 
						 || password.trim().length() == 0
						 || againpwd == null 
						 || againpwd.trim().length() == 0 ) {
					Toast.makeText(
							context,
							getString(R.string.str_reg_alert),
							Toast.LENGTH_SHORT).show();
				} else if (!UserUtils.checkLoginName(username)) {
					Toast.makeText(context,
							getString(R.string.registerError),
							Toast.LENGTH_SHORT).show();
				} else if (!password.equals(againpwd)) {
					Toast.makeText(
							context,
							getString(R.string.str_pwd_repeat_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Asynchronous asynchronous = new Asynchronous(context);
					asynchronous.setLoadingMsg("注册中,请稍等...");
					asynchronous.asyncProcess(new AsyncProcess() {
						@Override
						public int process(
								Context c, 
								Map<String, Object> inputparameter) {
							UserService userService = UserService.getInstance();
							// Registers with type 0 and two null extras, passing the context
							// handed to process.
							UserResult userResult = userService.register(username, password, 0, c, null, null);
							this.setCallbackParameter("UserResult", userResult);
							
							return 0;
						}
					});
					asynchronous.asyncCallback(new AsyncCallback() {
						@Override
						public void callback(Context c,
								Map<String, Object> outputparameter, Message m) {
							UserService userService = UserService.getInstance();
							UserResult userResult = (UserResult) outputparameter.get("UserResult");
							//判断用户是否注册成功
							if (userResult.getResultcode()== 1 ) {
								// Stores the submitted credentials on the UserService singleton
								// before the notification is shown and the screen finishes.
								userService.setPassword(password);
								userService.setUsername(username);
								Toast.makeText(c, "注册成功", Toast.LENGTH_SHORT).show();
								UserMessageService userMessageService = UserMessageService.getInstance();
								userMessageService.showNotificationFirstTime(c);
								finish();
							} else if (userResult.getResultcode()== 0) {
								Toast.makeText(c, userResult.getMsg(), Toast.LENGTH_SHORT).show();
							}
						}});
					asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
						@Override
						public void handle(Context c, Exception e, Message m) {
							Toast.makeText(c, "网络问题,注册失败", Toast.LENGTH_SHORT).show();
				        }});
					asynchronous.start();
				}	        
			}
        });
        
        TextView title_msg = (TextView)findViewById(R.id.title_msg);
        // Null checks let the same handlers work when the layout lacks these views.
        if (null != title_msg) 
        	title_msg.setText("用户注册");
        
		Button logout_back_button = (Button) findViewById(R.id.logout_back_button);
		if (null != logout_back_button)
			logout_back_button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
			        intent.setClass(context, UserLoginActivity.class);
			        startActivity(intent);
			        finish();
				}
			});
    }
}
