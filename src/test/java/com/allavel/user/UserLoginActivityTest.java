/*
 * Tests the login screen. The loginWith helper builds the activity, fills both fields and clicks
 * login, and callers await the outcome. One test logs in with a password holding a quote and a
 * backslash, checks every place the login is recorded, and then checks a silent re-login. The
 * other test shows a wrong password keeps the user on the login screen.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	/**
	 * The activity is returned so callers can read its started intents, finishing state and
	 * toasts.
	 */
	static Activity loginWith(String name, String password) {
		Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_edit_txt)).setText(name);
		((EditText) login.findViewById(R.id.password_edit_txt)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void logsInAndOpensTheUserCentre() {
		StubServer server = TestSupport.server();
		// The quote and backslash check that the password reaches the server unchanged by any
		// escaping on the way.
		server.userApi.addUser("alice01", "se\"c\\ret1");
		Activity login = loginWith("alice01", "se\"c\\ret1");
		TestSupport.waitFor("user centre", () -> shadowOf(login).peekNextStartedActivity() != null);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		// On success, the login screen both starts the centre and finishes itself.
		assertTrue(login.isFinishing());
		assertEquals("alice01", UserService.getInstance().getUsername());
		assertEquals("alice01", login.getSharedPreferences(UserService.PROKEY, 0).getString("username", null));
		assertEquals("alice01", AccountManager.get(login).getAccountsByType(login.getString(R.string.account_type))[0].name);

		// a later start logs in silently from the stored account
		UserService.getInstance().setUsername(null);
		assertTrue(UserService.getInstance().userlogin(login));
		assertEquals("alice01", UserService.getInstance().getUsername());
	}

	@Test
	public void aWrongPasswordIsRefused() {
		TestSupport.server().userApi.addUser("bob0001", "right");
		Activity login = loginWith("bob0001", "wrong");
		TestSupport.waitFor("answer", () -> ShadowToast.getLatestToast() != null);
		// startsWith is used because the toast may carry more text after this fixed prefix.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败,请检查用户名密码是否填写正确"));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}
}
