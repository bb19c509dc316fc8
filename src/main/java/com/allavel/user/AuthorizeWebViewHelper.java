/*
 * Shows the Weibo OAuth login page in a WebView and turns the redirect to the callback URL into an
 * access token. showWeiboWebView loads the authorize URL, and its WebViewClient inspects each
 * finished page. A callback that carries a code is exchanged for an AccessToken2, whose values go
 * to the given WeiboWebViewAction. An error callback or a load error calls UserService.back
 * instead. WeiboAuthorize starts AuthorizeWebViewActivity, which then calls showWeiboWebView.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.ConvertUtil;
import com.allavel.common.Log;

import java.util.HashMap;
import java.util.Map;

import weibo4j.WeiboOauth2;
import weibo4j.http.AccessToken2;

public class AuthorizeWebViewHelper {
	private static String TAG = "AuthorizeWebViewHelper";
	public void showWeiboWebView(int resid, final Activity context,
			final WeiboWebViewAction weiboWebViewAction) {
		// Inflates R.layout.weibologin, which must contain the weibowebview view looked up below.
		context.setContentView(R.layout.weibologin);

		String authorizeUrl = "";

		// The request URL and cookie reset happen only for share type 1 in a package whose name
		// contains weibo.shortgaoxiao; otherwise authorizeUrl stays an empty string rather than
		// null.
		if (context.getIntent().getIntExtra("shareType", 1) == 1 && context.getPackageName().toLowerCase().trim().contains("weibo.shortgaoxiao")) {

			WeiboOauth2 weibo = new WeiboOauth2();
			authorizeUrl = weibo.getRequestToken();
			
			// Clearing every cookie drops any earlier login session held by the WebView before the
			// page loads.
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		}

		// Only a null request URL takes this path, which shows a toast and opens UserActivity.
		if (authorizeUrl == null) {
			Toast.makeText(context, "网络问题请稍候再试!", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(context, UserActivity.class);
			context.startActivity(intent);
		} else {
			Log.v(TAG,"*************** " + authorizeUrl);
		
			WebView wv = (WebView) context.findViewById(R.id.weibowebview);
			if (Build.VERSION.SDK != null
					&& ConvertUtil.NVL(Build.VERSION.SDK, 0) >= 8) {
				wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSavePassword(true);
			webSettings.setSaveFormData(true);
			webSettings.setSupportZoom(true);
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(final WebView view, String url) {
					
					if (url.trim().startsWith("http://www.oauth-callback.example") && url.trim().contains("?code") && context.getPackageName().toLowerCase().trim().contains("weibo.shortgaoxiao"))  {
						String code = url.substring(url.indexOf("code")
								+ "code".length());
						code = code.substring(code.indexOf("=") + "=".length());
						WeiboOauth2 weibo = new WeiboOauth2();
						AccessToken2 accessToken = weibo
								.getAccessToken(code);
						
						// With no action to notify, the user is sent back through UserService.
						if (weiboWebViewAction != null) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("access_token",
									accessToken.getAccessToken());
							param.put("userId", accessToken.uid);
							
							param.put("sina_access_expireIn", accessToken.getExpireIn());
							param.put("shareType", "1");
							weiboWebViewAction.doWhenSuccess(context, param);
						} else {
							UserService userServcie = UserService.getInstance();
							userServcie.back(context);
						}
					} else if (url.trim().startsWith(
							"http://www.oauth-callback.example")
							&& url.trim().contains("error_uri")
							&& url.trim().contains("error=")) {
						UserService userServcie = UserService.getInstance();
						userServcie.back(context);
					} else {
						Log.v(TAG,"onPageFinished " + url);
					}
				}
	
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Toast.makeText(context, "网络问题,请稍候重试!", Toast.LENGTH_SHORT).show();
					UserService userServcie = UserService.getInstance();
					userServcie.back(context);
				}
			});
			wv.loadUrl(authorizeUrl);
			wv.setOnTouchListener(new View.OnTouchListener() {
						
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_DOWN has no break and falls into ACTION_UP, so both events request
					// focus when the view lacks it. Returning false leaves the touch for the
					// WebView to handle as usual.
					switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	Log.v(TAG,"MotionEvent.ACTION_DOWN");
					    case MotionEvent.ACTION_UP:
					    	Log.v(TAG,"MotionEvent.ACTION_UP");
			    			if(!v.hasFocus()) {
			    				Log.v(TAG,"MotionEvent.ACTION_UP requestFocus()");
			    				v.requestFocus();
			    			}
	                        break;
				    }
					return false;
				}
			});
			
			wv.requestFocus();
		}
	}
	
	/**
	 * Only shareTyep 1 starts AuthorizeWebViewActivity, passing the caller's class name as
	 * callbackActivity so the flow returns there; other values do nothing.
	 */
	public void WeiboAuthorize(Context context, int shareTyep) {
		Intent intent = new Intent();
		
		if (shareTyep == 1) {
			intent.setClass(context, AuthorizeWebViewActivity.class);
			intent.putExtra("callbackActivity", context.getClass().getName());
			intent.putExtra("action", "Authorize");
			intent.putExtra("shareType", 1);
			context.startActivity(intent);
		}
	}
}
