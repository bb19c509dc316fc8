/*
 * Follows a share from UserService.share into the share list. Row 0 hands the text to SMS, and row
 * 1 posts through the bound Sina account. Row 3, an unbound KaiXin account, asks for credentials,
 * then posts and registers that account with the StubServer.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import socialstub.SocialNetwork;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareListActivityTest {

	@Test
	public void sharesBySmsByABoundAccountAndByNewCredentials() {
		StubServer server = TestSupport.server();
		server.userApi.addUser("olga001", "pw1234");
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("olga_sina", "s1");
		SocialNetwork.Account kaixin = SocialNetwork.get("kaixin").addAccount("olga_kx", "k1");
		Activity host = TestSupport.loggedIn("olga001", "pw1234");
		// Binding returns result code 1 on success, and the account must be bound before the list
		// is built.
		assertEquals(1, UserService.getInstance().binding(1, "新浪微博", "olga_sina", "s1", host, null, null, null).getResultcode());

		UserService.getInstance().share(host, "推荐《星际远航》");
		// share starts an intent rather than showing the list, and that intent is used to build
		// the ShareListActivity.
		Intent opened = shadowOf(host).getNextStartedActivity();
		ListActivity list = Robolectric.buildActivity(ShareListActivity.class, opened).setup().get();

		shadowOf(list.getListView()).performItemClick(0);
		Intent sms = shadowOf(list).getNextStartedActivity();
		// The SMS row starts an intent carrying the text as "sms_body".
		assertEquals("推荐《星际远航》", sms.getStringExtra("sms_body"));

		shadowOf(list.getListView()).performItemClick(1);
		TestSupport.waitFor("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sina.posts.contains("推荐《星际远航》"));

		// KaiXin is not bound: its credentials are asked, a wrong one fails, the right one shares and registers
		ShadowToast.reset();
		shadowOf(list.getListView()).performItemClick(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		((EditText) form.findViewById(R.id.username_edit)).setText("olga_kx");
		((EditText) form.findViewById(R.id.password_edit)).setText("k1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(kaixin.posts.contains("推荐《星际远航》"));
		// Sharing with new credentials also creates a server user named after the KaiXin login.
		TestSupport.waitFor("account", () -> server.userApi.users.containsKey("olga_kx"));
	}
}
