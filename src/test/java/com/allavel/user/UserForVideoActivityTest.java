/*
 * Checks the video variant of the user centre. loginForVideo on a logged-in host must start
 * UserForVideoActivity, and that activity is then built from the exact intent captured. Sina is
 * bound through the dialog helper twice, first with a wrong password and then the right one, and
 * the QQ button must open the web login for a bind. The run ends with log-out. The stub social
 * network records follows, so a bind's side effects can be read back.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import socialstub.SocialNetwork;

@RunWith(RobolectricTestRunner.class)
public class UserForVideoActivityTest {

	/**
	 * Opens the Sina bind dialog, fills user and password in the dialog's own view, and confirms.
	 * It returns at once, so callers wait for the toast or the started activity themselves.
	 */
	private static void bindSina(Activity centre, String user, String password) {
		centre.findViewById(R.id.sina_bind_cancel_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		((EditText) form.findViewById(R.id.share_username_edit)).setText(user);
		((EditText) form.findViewById(R.id.share_password_edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void videoUserCentreGreetsBindsAndLogsOut() {
		TestSupport.server().userApi.addUser("frank01", "pw1234");
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("frank_sina", "spw");
		Activity host = TestSupport.loggedIn("frank01", "pw1234");

		// The test only checks which activity this starts, not what the class-name argument leads
		// to later.
		UserService.getInstance().loginForVideo(host, "com.allavel.httvapp.MyKSActivity");
		TestSupport.waitFor("video user centre", () -> shadowOf(host).peekNextStartedActivity() != null);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(UserForVideoActivity.class.getName(), opened.getComponent().getClassName());

		// The activity is built from the captured intent so that any extras loginForVideo set
		// reach it.
		Activity centre = Robolectric.buildActivity(UserForVideoActivity.class, opened).setup().get();
		assertEquals("您好!frank01", ((TextView) centre.findViewById(R.id.usernamedesc)).getText().toString());

		// a wrong Sina password is refused; the right one binds and follows the official account
		bindSina(centre, "frank_sina", "nope");
		TestSupport.waitFor("refused", () -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("绑定失败"));
		// Share type 1 is the one that turns true once the right Sina password is entered, so here
		// it shows the refused bind stored nothing.
		assertTrue(!UserService.getInstance().isHasThisShare(1, centre));
		bindSina(centre, "frank_sina", "spw");
		// A successful bind restarts UserForVideoActivity, so a started activity is the sign the
		// bind finished.
		TestSupport.waitFor("bound", () -> shadowOf(centre).peekNextStartedActivity() != null);
		assertEquals(UserForVideoActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserService.getInstance().isHasThisShare(1, centre));
		assertTrue(sina.follows.contains(centre.getString(R.string.sinaWeibo)));

		// QQ binds on its web log-in
		centre.findViewById(R.id.qq_bind_cancel_btn).performClick();
		// The QQ button starts its activity synchronously, so the test reads it without waiting.
		Intent web = shadowOf(centre).getNextStartedActivity();
		assertEquals(WeiboWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("UserBindShare", web.getStringExtra("action"));

		// Log-out must clear both the in-memory name and the stored one.
		centre.findViewById(R.id.logout_button).performClick();
		assertNull(UserService.getInstance().getUsername());
		assertNull(centre.getSharedPreferences(UserService.PROKEY, 0).getString("username", null));
	}
}
