/*
 * Tests the web sign-in screen for QQ in the two modes chosen by the action extra: binding QQ to a
 * logged-in account, and creating or logging into an account from QQ alone. The page is not
 * rendered. Instead, signInOnThePage reads the authorize URL the WebView loaded and posts the
 * login form to it. It then hands the redirect's Location to the activity's WebViewClient as a
 * finished page. The stub server and social network record binds, tokens and follows for the
 * assertions.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.BaseInterfaceConstants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import socialstub.SocialNetwork;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboWebViewActivityTest {

	/** The user signs in on the QQ page the WebView shows; the page then goes to the callback. */
	private static void signInOnThePage(Activity page, String name, String password) throws Exception {
		WebView web = page.findViewById(R.id.weibowebview);
		// The last loaded URL is the page the activity asked to show, and it must be the QQ
		// authorize endpoint.
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith(BaseInterfaceConstants.QQWEIBO_API + "/oauth/authorize"));
		HttpURLConnection form = (HttpURLConnection) new URL(authorize).openConnection();
		// Redirects are not followed, so the reply's Location header, which holds the callback,
		// can be read.
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = form.getOutputStream();
		// The name and password go in unencoded, so tests pass plain values; the callback is
		// encoded because it contains ':' and '/'.
		out.write(("name=" + name + "&password=" + password + "&oauth_callback="
				+ URLEncoder.encode("http://www.oauth-callback.example/qq", "UTF-8")).getBytes("UTF-8"));
		out.close();
		// The activity reacts to the callback in onPageFinished, so passing it the redirect target
		// plays out the browser arriving there.
		shadowOf(web).getWebViewClient().onPageFinished(web, form.getHeaderField("Location"));
	}

	private static Activity open(String action) {
		// The shareType of 2 matches the getShareObject(2) lookup in the bind test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboWebViewActivity.class)
				.putExtra("action", action).putExtra("shareType", 2);
		return Robolectric.buildActivity(WeiboWebViewActivity.class, intent).setup().get();
	}

	@Test
	public void qqBindThroughTheWebLogin() throws Exception {
		StubServer server = TestSupport.server();
		server.userApi.addUser("mia0001", "pw1234");
		SocialNetwork.Account qq = SocialNetwork.get("qq").addAccount("mia_qq", "q1");
		TestSupport.loggedIn("mia0001", "pw1234");
		Activity page = open("UserBindShare");
		signInOnThePage(page, "mia_qq", "q1");
		TestSupport.waitFor("bound", () -> "绑定成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one activity must start after the bind, the user centre, and nothing after it.
		assertEquals(UserActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(page).getNextStartedActivity());
		// The server's first bind record must store the QQ uid as shareName.
		assertEquals(qq.uid, server.userApi.users.get("mia0001").binds.get(0).getString("shareName"));
		// the tokens stay with the bound account: it follows the official account and can post
		assertTrue(qq.follows.contains(BaseInterfaceConstants.QQWEIBO));
		UserService.getInstance().getShareObject(2);
		assertEquals(qq.token, UserService.getInstance().getShareObject(2).getAccess_token());
	}

	@Test
	public void weiboLogInCreatesTheAccount() throws Exception {
		TestSupport.server();
		SocialNetwork.Account qq = SocialNetwork.get("qq").addAccount("nina_qq", "q2");
		UserService.getInstance().setUsername(null);
		Activity page = open("AutoCreateBind");
		// A wrong QQ password must leave nobody logged in; the always-true wait only lets the
		// attempt run first.
		signInOnThePage(page, "nina_qq", "wrong");
		TestSupport.waitFor("idle", () -> true);
		assertEquals(null, UserService.getInstance().getUsername());

		Activity again = open("AutoCreateBind");
		signInOnThePage(again, "nina_qq", "q2");
		TestSupport.waitFor("logged in", () -> "登录成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The created account's name is the fixed prefix followed by the QQ uid.
		assertEquals("weibo2_" + qq.uid, UserService.getInstance().getUsername());
	}
}
