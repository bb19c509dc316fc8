/*
 * Covers the authorization screen and UserService.Authorize against the "sina" network of
 * socialstub. The web page must stay empty outside the package the code expects. Authorize must
 * accept and store only a token issued to the account it names.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import socialstub.SocialNetwork;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeWebViewActivityTest {

	/** Sina authorisation runs only in the package the code names; in this one the page stays blank. */
	@Test
	public void authorisationStaysBlankOutsideItsPackage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorizeWebViewActivity.class)
				.putExtra("action", "Authorize").putExtra("shareType", 1);
		Activity page = Robolectric.buildActivity(AuthorizeWebViewActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.weibowebview);
		assertEquals("", shadowOf(web).getLastLoadedUrl());
	}

	/** The server keeps a Sina token only when Sina issued it to that account; the app stores only a kept one. */
	@Test
	public void onlyATokenSinaIssuedIsAuthorised() {
		TestSupport.server();
		UserService.getInstance().setUsername(null);
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("tom_sina", "s1");
		SocialNetwork.Account other = SocialNetwork.get("sina").addAccount("una_sina", "s2");
		// A plain Activity is enough as the context these service calls take.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UserService users = UserService.getInstance();

		// A made-up token and a real token of a different account are both answered as invalid for
		// this uid.
		assertEquals("授权无效", users.Authorize(host, "made-up", sina.uid, 1, "com.allavel", "123456", "", sina.uid, "86400"));
		assertEquals("授权无效", users.Authorize(host, other.token, sina.uid, 1, "com.allavel", "123456", "", sina.uid, "86400"));
		// Neither refused call stored anything for the uid.
		assertNull(users.getSharePreAccess(sina.uid, host));
		assertEquals("ok", users.Authorize(host, sina.token, sina.uid, 1, "com.allavel", "123456", "", sina.uid, "86400"));
		// Only after the accepted call is the token stored, under "sina_access_token".
		assertEquals(sina.token, users.getSharePreAccess(sina.uid, host).get("sina_access_token"));
	}
}
