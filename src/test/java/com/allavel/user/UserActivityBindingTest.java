/*
 * Drives the binding rows of the user centre and the UserService calls behind them. Sina and
 * KaiXin accounts are bound through a credentials dialog, then the official KaiXin account is
 * followed and Sina is unbound from a fresh user centre. An account that another user holds must
 * be refused. When the account service answers with an HTML page, binding, unbinding and syncing
 * must each fail with result code 2.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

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
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class UserActivityBindingTest {

	/**
	 * Clicks a binding row, fills the dialog's two fields and confirms; the toast is reset first
	 * so that a matching toast from an earlier bind cannot end the wait at once.
	 */
	private static void bind(Activity centre, int row, String user, String password, String expected) {
		ShadowToast.reset();
		centre.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		((EditText) form.findViewById(R.id.share_username_edit)).setText(user);
		((EditText) form.findViewById(R.id.share_password_edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bindsSinaAndKaiXinUnbindsAndFollows() {
		StubServer server = TestSupport.server();
		UserApi.User jack = server.userApi.addUser("jack001", "pw1234");
		server.userApi.addUser("kate001", "pw1234");
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("jack_sina", "s1");
		SocialNetwork.Account kaixin = SocialNetwork.get("kaixin").addAccount("jack_kx", "k1");
		TestSupport.loggedIn("jack001", "pw1234");
		Activity centre = Robolectric.buildActivity(UserActivity.class).setup().get();

		bind(centre, R.id.llSina_binding, "jack_sina", "s1", "绑定成功!");
		bind(centre, R.id.llkaixin_binding, "jack_kx", "k1", "绑定成功!");
		// Each successful bind adds one entry to the user's binds on the server.
		assertEquals(2, jack.binds.size());
		// Binding Sina also follows the account named by the sinaWeibo string.
		assertTrue(sina.follows.contains(centre.getString(R.string.sinaWeibo)));

		// follow the official KaiXin account through the bound one
		centre.findViewById(R.id.llkaixin_attention).performClick();
		TestSupport.waitFor("followed", () -> "您关注了快手开心网".equals(ShadowToast.getTextOfLatestToast()));
		// The follow goes through the bound KaiXin account, and that account then lists the id the
		// test expects for the official one.
		assertTrue(kaixin.follows.contains("2000001"));

		// unbind Sina from a fresh user centre
		Activity again = Robolectric.buildActivity(UserActivity.class).setup().get();
		// On a fresh centre the bound Sina row asks for confirmation, and accepting it removes one
		// bind.
		again.findViewById(R.id.llSina_binding).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("unbound", () -> "取消绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, jack.binds.size());

		// an account another user holds is refused
		TestSupport.loggedIn("kate001", "pw1234");
		Activity kate = Robolectric.buildActivity(UserActivity.class).setup().get();
		// The first user's KaiXin account, offered again by the second user, is refused with a
		// toast.
		bind(kate, R.id.llkaixin_binding, "jack_kx", "k1", "您绑定的开心网用户已经被绑定过,绑定失败 !");
	}

	@Test
	public void aReplyThatDoesNotDecryptFailsTheBindTheUnbindAndTheSync() throws Exception {
		TestSupport.server().userApi.addUser("lily001", "pw1234");
		SocialNetwork.get("sina").addAccount("lily_sina", "s1");
		Activity host = TestSupport.loggedIn("lily001", "pw1234");
		UserService service = UserService.getInstance();
		// baseurl is a private field of UserService, reached by reflection to send its requests to
		// another address.
		Field baseurl = UserService.class.getDeclaredField("baseurl");
		baseurl.setAccessible(true);
		// The old value is kept so the finally block can restore it, because later code gets the
		// same instance from getInstance.
		Object own = baseurl.get(service);
		// an HTML page answers where the account service should
		baseurl.set(service, StubServer.BASE + "/ad/landing");
		try {
			// Result code 2 marks the failure alike for binding, unbinding and syncing.
			assertEquals(2, service.binding(1, "新浪微博", "lily_sina", "s1", host, null, null, null).getResultcode());
			assertEquals(2, service.unbinding("lily_sina", "s1", 1, host).getResultcode());
			assertEquals(2, service.syncAction("lily001", "1,2", host).getResultcode());
		} finally {
			baseurl.set(service, own);
		}
	}
}
