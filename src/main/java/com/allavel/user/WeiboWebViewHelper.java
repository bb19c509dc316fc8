/*
 * Runs the QQ Weibo web log-in on the given activity. It swaps in the layout, loads the authorize
 * page in its WebView and watches every finished page for the callback address. When that address
 * arrives, the verifier from its query is posted in the background to the access-token endpoint.
 * The reply's token, secret and openid go to the action's success method. A missing verifier, a
 * reply without a token, or any exception during the exchange goes to its failure method instead.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.HashMap;
import java.util.Map;

/**
 * The QQ Weibo web log-in (OAuth 1): the authorize page in the screen's WebView; at the callback, the verifier
 * is exchanged for the token, secret and openid that go to the action.
 */
public class WeiboWebViewHelper {

	/**
	 * The address the authorize page redirects to. A finished page whose URL starts with it marks
	 * the end of the log-in, and it is sent URL-encoded as oauth_callback.
	 */
	static final String CALLBACK = "http://www.oauth-callback.example/qq";

	public void showWeiboWebView(int resid, final Activity context, final WeiboWebViewAction weiboWebViewAction) {
		context.setContentView(resid);
		// The layout given by resid must hold a view with id weibowebview; otherwise this is null
		// and the next line throws.
		WebView wv = (WebView) context.findViewById(R.id.weibowebview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The authorize page and every other page before the callback are ignored here.
				if (!url.startsWith(CALLBACK)) {
					return;
				}
				// getQueryParameter gives null when the callback carries no oauth_verifier, and
				// then there is nothing to exchange.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					weiboWebViewAction.doWhenFailed(context);
					return;
				}
				// Process, callback and exception handler are all registered on this one object
				// before start is called.
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.asyncProcess(new AsyncProcess() {
					@Override
					public int process(Context c, Map<String, Object> inputparameter) throws Exception {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("oauth_consumer_key", BaseInterfaceConstants.QQCUSTOMKEY);
						params.put("oauth_verifier", verifier);
						// The reply is form-encoded, as in "a=1&b=2". Prefixing "?" turns it into
						// "?a=1&b=2", which Uri.parse reads as a query string.
						Uri reply = Uri.parse("?" + KSHttpClient.getStringFromPost(
								BaseInterfaceConstants.QQWEIBO_API + "/oauth/access_token", params));
						Map<String, String> param = new HashMap<String, String>();
						// A key absent from the reply is stored as null; the callback checks only
						// access_token.
						param.put("access_token", reply.getQueryParameter("oauth_token"));
						param.put("access_token_secret", reply.getQueryParameter("oauth_token_secret"));
						param.put("userId", reply.getQueryParameter("openid"));
						// No expiry comes with this token, so the field stays empty; shareType "2"
						// is the value this QQ flow records.
						param.put("sina_access_expireIn", "");
						param.put("shareType", "2");
						// The callback reads this map back under the same key "param".
						setCallbackParameter("param", param);
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					@SuppressWarnings("unchecked")
					public void callback(Context c, Map<String, Object> outputparameter, Message m) {
						Map<String, String> param = (Map<String, String>) outputparameter.get("param");
						// A reply without oauth_token counts as failure even though the request
						// itself went through.
						if (param.get("access_token") == null) {
							weiboWebViewAction.doWhenFailed(context);
						} else {
							weiboWebViewAction.doWhenSuccess(context, param);
						}
					}
				});
				// Exceptions thrown in process, such as network or parse errors, also reach the
				// failure method.
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					public void handle(Context c, Exception e, Message m) {
						weiboWebViewAction.doWhenFailed(context);
					}
				});
				asynchronous.start();
			}
		});
		// The callback is URL-encoded because it is itself a query value. Loading this page starts
		// the flow that onPageFinished above completes.
		wv.loadUrl(BaseInterfaceConstants.QQWEIBO_API + "/oauth/authorize?oauth_consumer_key="
				+ BaseInterfaceConstants.QQCUSTOMKEY + "&oauth_callback=" + StringUtil.urlEncode(CALLBACK));
	}
}
