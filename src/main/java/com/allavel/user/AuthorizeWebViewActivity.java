/*
 * Runs the Weibo authorization flow: when started with action "Authorize", it lets
 * AuthorizeWebViewHelper show the login page. The tokens the helper returns are then passed to
 * UserService.Authorize inside an Asynchronous task. The process step stores the service reply
 * under "result", and the callback reads it to choose a success or failure toast. Every outcome,
 * including an exception, then opens callbackActivity and finishes this activity.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

public class AuthorizeWebViewActivity extends Activity {
	private final Activity context = this;
	private static String TAG = "AuthorizeWebViewActivity";
	
	String callbackActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getStringExtra("action");
		int shareType = intent.getIntExtra("shareType", 1);
		// Writes back the value read with its default of 1, so the helper, which reads the same
		// extra from this activity's intent, finds it set.
		intent.putExtra("shareType", shareType);
		
		callbackActivity = intent.getStringExtra("callbackActivity");
		// Falls back to UserActivity when the caller named no activity to return to.
		if (callbackActivity == null) {
			callbackActivity = "com.allavel.user.UserActivity";
		}

		AuthorizeWebViewHelper authorizeWebViewHelper = new AuthorizeWebViewHelper();

		// Any other action leaves the activity without a content view and starts no flow.
		if (action != null && action.equals("Authorize")) {
			authorizeWebViewHelper.showWeiboWebView(R.layout.weibologin,
					context, new WeiboWebViewAction() {
						@Override
						public void doWhenSuccess(final Activity context,
								Map<String, String> param) {
							// A missing shareType becomes 1 and missing token fields become empty
							// strings, so the inner classes below capture non-null finals. A
							// non-numeric shareType makes parseInt throw NumberFormatException.
							final int shareType;
							if (param.get("shareType") != null) {
								shareType = Integer
										.parseInt(param.get("shareType"));
							} else {
								shareType = 1;
							}

							final String access_token;
							if (param.get("access_token") == null) {
								access_token = "";
							} else {
								access_token = param.get("access_token");
							}
							
							final String access_token_secret;
							if (param.get("access_token_secret") == null) {
								access_token_secret = "";
							} else {
								access_token_secret = param.get("access_token_secret");
							}
							
							
							final String userId;
							if (param.get("userId") == null) {
								userId = "";
							} else {
								userId = param.get("userId");
							}
							
							final String sina_access_expireIn;
							if (param.get("sina_access_expireIn") == null) {
								sina_access_expireIn = "";
							} else {
								sina_access_expireIn = param.get("sina_access_expireIn");
							}

							Asynchronous asynchronous = new Asynchronous(context);
							asynchronous.setLoadingMsg("授权中,请稍等...");
							asynchronous.asyncProcess(new AsyncProcess() {

								@Override
								public int process(final Context c,
										Map<String, Object> inputparameter) {
									// A new six-character value from UserUtils.randomNumeric is
									// made for each attempt and passed to Authorize with the
									// tokens; userId appears twice in the argument list.
									String sharepassword = UserUtils
											.randomNumeric(6);
									UserService userService = UserService
											.getInstance();
									String res = userService.Authorize(context,
											access_token, userId, shareType,
											context.getPackageName(),
											sharepassword, access_token_secret, userId, sina_access_expireIn);
									// Stored under "result" so the callback below can read it from
									// outputparameter with the same key.
									setCallbackParameter("result", res);
									return 0;
								}
							});

							asynchronous.asyncCallback(new AsyncCallback() {
								@Override
								public void callback(Context c,
										Map<String, Object> outputparameter,
										Message m) {
									UserService userService = UserService
											.getInstance();
									String result = (String) outputparameter
											.get("result");
									// Matches after trimming and lower-casing, so " OK " counts as
									// success; any other reply is shown as the toast text.
									if (result != null
											&& result.trim().length() > 0
											&& result.trim().toLowerCase()
													.equals("ok")) {
										Toast.makeText(c, "授权成功!",
												Toast.LENGTH_SHORT).show();

										String videoHomeActivityName = userService
												.getVideoHomeActivityClassName();

										// Both branches redirect and finish, so the looked-up
										// class name does not change the outcome.
										if (videoHomeActivityName == null){
											redirectActivity(context);
											context.finish();
										} else {
											redirectActivity(context);
											context.finish();
										}
									} else {
										Toast.makeText(c, result,
												Toast.LENGTH_SHORT).show();
										redirectActivity(context);
										context.finish();
									}
								}
							});
							asynchronous
									.asyncExceptionHandle(new AsyncExceptionHandle() {

										@Override
										public void handle(Context c,
												Exception exception, Message m) {
											Toast.makeText(c, "网络问题,授权失败",
													Toast.LENGTH_SHORT).show();

											redirectActivity(context);
											context.finish();
										}
									});
							asynchronous.start();
						}

						@Override
						public void doWhenFailed(final Activity context) {

						}
					});
		}
	}

	private void redirectActivity(Context context){
		Intent intent = new Intent();
		// Resolves callbackActivity as a class name inside the given context's package, but starts
		// it from this activity.
		intent.setClassName(context, callbackActivity);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle event to MobclickAgentWrapper; onPause below does the matching
		// call.
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

}
