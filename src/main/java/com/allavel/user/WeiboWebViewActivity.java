/*
 * Runs a login web view through WeiboWebViewHelper and, when it succeeds, either binds the
 * returned share-platform credentials to the current user or auto-creates and binds a new account,
 * chosen by the "action" extra. Both paths read the token fields from the result map, then run the
 * server call on a background worker through Asynchronous. A callback on the result toasts the
 * outcome and, on success, opens the next activity and finishes. The next activity comes from the
 * "callbackActivity" extra, falling back to UserActivity. An exception in the background step only
 * shows a network-failure toast and leaves the activity open.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.share.QQWeiboService;

import java.util.Map;

public class WeiboWebViewActivity extends Activity {
	private static String TAG = "WeiboWebViewActivity";
	/**
	 * Reference to this activity, handed to the web view helper and to UserService.syncAction in
	 * bindSyncShare.
	 */
	private final Activity context = this;
	/**
	 * Fully qualified class name of the activity opened after a successful bind; set once in
	 * onCreate.
	 */
	String callbackActivity ;

	@Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgentWrapper.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgentWrapper.onPause(this);
    }
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		String action =  intent.getStringExtra("action");
		// A missing extra defaults to share type 2, and it is written back so later readers of
		// this intent always find it.
		int shareType = intent.getIntExtra("shareType", 2);
		intent.putExtra("shareType", shareType);
		/*设置操作完成后需要 跳转到那个 Activity*/
		callbackActivity = intent.getStringExtra("callbackActivity");
		// Without the extra, navigation falls back to UserActivity.
		if(callbackActivity==null){
			callbackActivity = "com.allavel.user.UserActivity";
		}
		WeiboWebViewHelper weiboWebViewHelper = new WeiboWebViewHelper();
		// Only "UserBindShare" and "AutoCreateBind" open the web view; any other action, or none,
		// shows nothing.
		if(action!=null && action.equals("UserBindShare")){
			userBindShare(weiboWebViewHelper);
		}else if(action!=null && action.equals("AutoCreateBind")){
			/********************
			 * 自动注册产生 账户 绑定成功后的 动作
			 *********************/
			weiboWebViewHelper.showWeiboWebView(R.layout.weibologin,context, new WeiboWebViewAction(){
				@Override
				public void doWhenSuccess(final Activity context,Map<String, String> param) {
					// A missing shareType becomes 2, and a non-numeric one makes Integer.parseInt
					// throw; missing string fields become "", so none of the captured values below
					// is null.
					int shareType =param.get("shareType")!=null?Integer.parseInt(param.get("shareType")):2;
					String access_token =  (param.get("access_token")==null?"":param.get("access_token"));
					String access_token_secret = (param.get("access_token_secret")==null?"":param.get("access_token_secret"));
					String userId = (param.get("userId")==null?"":param.get("userId"));
					String sina_access_expireIn = (param.get("sina_access_expireIn")==null?"":param.get("sina_access_expireIn"));
					// For share type 2 the tokens are also stored on the QQWeiboService singleton
					// before the server call.
					if(shareType==2){
						QQWeiboService qqWeiboService = (QQWeiboService) QQWeiboService.getInstance();
						qqWeiboService.setAccess_token(access_token);
						qqWeiboService.setAccess_token_secret(access_token_secret);
					}
					Asynchronous asynchronous = new Asynchronous(context);
					asynchronous.setLoadingMsg("登录中,请稍等...");
					
					 // Final copies so the anonymous AsyncProcess below can capture them.
					 final  String capturedUserId=userId;
					 final  String capturedAccessToken = access_token;
					 final String capturedAccessTokenSecret = access_token_secret;
					 final  int capturedShareType = shareType;
					 final  String sina_access_expireIn_ =sina_access_expireIn;
					asynchronous.asyncProcess(new AsyncProcess() {
						@Override
						public int process(Context c, Map<String, Object> inputparameter) {
							// A random numeric string of length 6 becomes the password of the
							// auto-created account.
							String sharepassword = UserUtils.randomNumeric(6);
							UserService userService = UserService.getInstance();
							UserResult userResult = userService.autocreatebind(capturedUserId, sharepassword,
									capturedAccessToken, capturedAccessTokenSecret, capturedShareType, sina_access_expireIn_,c);
							 // Hands the result to the callback, which reads it back under the
							 // same "UserResult" key.
							 setCallbackParameter("UserResult", userResult);
							 return 0;
						}
					});
					asynchronous.asyncCallback(new AsyncCallback() {
						@Override
						public void callback(Context c, Map<String, Object> outputparameter,Message m) {
							UserService userService = UserService.getInstance();
							UserResult userResult = (UserResult) outputparameter.get("UserResult");
							// Result code 1 is success; any other code sends the user to
							// UserLoginActivity.
							if (userResult.getResultcode() == 1) {
		                      	Toast.makeText(c, "登录成功!", Toast.LENGTH_SHORT).show();
								// When UserService names a home activity, that one is opened
								// instead of callbackActivity, and no share sync is started.
								final String homeName = userService.getVideoHomeActivityClassName();
								if(homeName!=null){
									Intent intent = new Intent();
									intent.setClassName(c, homeName);
									startActivity(intent);
									context.finish();
		                		}else{
		                			// Sync is requested before navigating; bindSyncShare swallows
		                			// its own exceptions, so a sync failure cannot block the
		                			// activity switch.
		                			bindSyncShare();
			                		Intent intent = new Intent();
			                		intent.setClassName(c, callbackActivity);
									startActivity(intent);
									context.finish();
		                		}
							} else{
								Toast.makeText(c, "登录失败", Toast.LENGTH_SHORT).show();
								/*如果 注册失败 跳回到 登陆页面*/
		                		Intent intent = new Intent();
		                		intent.setClass(c, UserLoginActivity.class);
								startActivity(intent);
								context.finish();
							}
						}
					});
					asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
						@Override
						public void handle(final Context c, Exception e,Message m) {
							Toast.makeText(c, "网络问题,登录失败", Toast.LENGTH_SHORT).show();
						}
					});
					asynchronous.start();
				}
				// A failed web-view login does nothing, leaving this activity on screen.
				@Override
				public void doWhenFailed(Activity context) {
				}
			});
		}
	}

	private void userBindShare(WeiboWebViewHelper weiboWebViewHelper) {
		weiboWebViewHelper.showWeiboWebView(R.layout.weibologin,context, new WeiboWebViewAction(){
			@Override
			public void doWhenSuccess(final Activity context,Map<String, String> param) {
				int shareType =param.get("shareType")!=null?Integer.parseInt(param.get("shareType")):2;
				String access_token =  (param.get("access_token")==null?"":param.get("access_token"));
				String access_token_secret = (param.get("access_token_secret")==null?"":param.get("access_token_secret"));
				String userId = (param.get("userId")==null?"":param.get("userId"));
				String sina_access_expireIn = (param.get("sina_access_expireIn")==null?"":param.get("sina_access_expireIn"));
				if(shareType==2){
					QQWeiboService qqWeiboService = (QQWeiboService) QQWeiboService.getInstance();
					qqWeiboService.setAccess_token(access_token);
					qqWeiboService.setAccess_token_secret(access_token_secret);
				}
				else if(shareType==1 && context.getPackageName().toLowerCase().trim().contains("weibo.shortgaoxiao")){
					/*将 access_token 保存到 sharepre中*/
					UserService uservice = UserService.getInstance();
					if (!uservice.islogin(context)) {
						uservice.saveSharePreAccess(userId, context, access_token, sina_access_expireIn);
					} else {
						uservice.saveSharePreAccess(uservice.getUsername(), context, access_token, sina_access_expireIn);
					}
				}
				
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.setLoadingMsg("绑定中,请稍等...");
				 final  int capturedShareType = shareType;
				 final  String capturedUserId=userId;
				 final  String capturedAccessToken = access_token;
				 final String capturedAccessTokenSecret = access_token_secret;
				 final String capturedSinaAccessExpireIn = sina_access_expireIn;
				 
				asynchronous.asyncProcess(new AsyncProcess() {
					@Override
					public int process(Context c, Map<String, Object> inputparameter) {
						UserService userService = UserService.getInstance();
						// Passes the share type, its display name from getShareName, the platform
						// user id, null as the fourth argument, the context, and the two tokens
						// with the expiry.
						UserResult userResult = userService.binding(capturedShareType, userService.getShareName(capturedShareType), capturedUserId, null, c, capturedAccessToken, capturedAccessTokenSecret, capturedSinaAccessExpireIn);
						setCallbackParameter("UserResult", userResult);
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					@Override
					public void callback(Context c, Map<String, Object> outputparameter,Message m) {
						UserService userService = UserService.getInstance();
						UserResult userResult = (UserResult) outputparameter.get("UserResult");
						// Only code 1 navigates away; codes 4 and 2 get their own messages
						// (already bound by another user, or already bound by this user), and
						// every failure leaves the activity open for another try.
						if (userResult.getResultcode() == 1) {
	                      	Toast.makeText(c, "绑定成功!", Toast.LENGTH_SHORT).show();
	                      	/*发起同步的动作*/
	                      	bindSyncShare();
	                		Intent intent = new Intent();
							intent.setClassName(c, callbackActivity);
							startActivity(intent);
							context.finish();
						} else if(userResult.getResultcode() == 4){
							Toast.makeText(c, "您绑定的"+userService.getShareName(capturedShareType)+"已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
						}else if(userResult.getResultcode() == 2){
							Toast.makeText(c, "您已经绑定过该分享,绑定失败", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(c, "绑定失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					@Override
					public void handle(final Context c, Exception e,Message m) {
	            		Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
					}
				});
				asynchronous.start();
			}
			@Override
			public void doWhenFailed(Activity context) {
			}
		});
	}
	
	/**
	 * Asks UserService to sync the current username with the string "1,2"; any exception is
	 * printed and swallowed so callers go on to navigate.
	 */
	private void bindSyncShare(){
		try {
			Log.v(TAG, "bindSyncShare!!");
			UserService userService = UserService.getInstance();
			userService.syncAction(userService.getUsername(), "1,2",context);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
