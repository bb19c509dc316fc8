/*
 * Login screen whose log-in button checks both fields locally, verifies the account in the
 * background and then opens the next screen. On success it goes to callBackActivity when that
 * extra is present, and to UserActivity otherwise. The register and QQ buttons start their own
 * screens, and this one finishes after each navigation, so back does not return here. The resume
 * and pause hooks report to the analytics wrapper.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

/**
 * The login screen: name and password, then the user centre or the caller's screen (extra callBackActivity);
 * from here to registration and to the log-in with a QQ Weibo account.
 */
public class UserLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		// Offers the name of the last account that logged in on this device as a suggestion.
		AutoCompleteBuilder.build(R.id.username_edit_txt, this);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.reg_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserLoginActivity.this, UserRegActivity.class));
				finish();
			}
		});
		findViewById(R.id.qq_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this, WeiboWebViewActivity.class);
				// Asks the weibo web screen to create and bind an account through share type 2.
				intent.putExtra("action", "AutoCreateBind");
				intent.putExtra("shareType", 2);
				startActivity(intent);
				finish();
			}
		});
	}

	private void login() {
		final String username = ((EditText) findViewById(R.id.username_edit_txt)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.password_edit_txt)).getText().toString().trim();
		// Both values are trimmed first, so input made only of spaces counts as empty and no
		// request is sent.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.str_login_failed_msg), Toast.LENGTH_SHORT).show();
			return;
		}
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.str_logining));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context c, Map<String, Object> inputparameter) {
				// Result is stored under "UserResult" and read back under the same key in the
				// callback.
				setCallbackParameter("UserResult", UserService.getInstance().verification(username, password, 0, c));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> outputparameter, Message m) {
				UserResult result = (UserResult) outputparameter.get("UserResult");
				Toast.makeText(c, result.getMsg(), Toast.LENGTH_SHORT).show();
				// Result code 1 means success; any other code only shows the server's message.
				if (result.getResultcode() == 1) {
					// Records share type 0 on the service for this log-in; the QQ path uses share
					// type 2.
					UserService.getInstance().setUsersharetype(0);
					String callback = getIntent().getStringExtra("callBackActivity");
					Intent intent = new Intent();
					if (callback != null) {
						// A class name in this app's package, given as a string extra by the
						// caller.
						intent.setClassName(c, callback);
					} else {
						intent.setClass(c, UserActivity.class);
					}
					startActivity(intent);
					finish();
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context c, Exception e, Message m) {
				// Any failure in verification is shown as a network problem.
				Toast.makeText(c, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
