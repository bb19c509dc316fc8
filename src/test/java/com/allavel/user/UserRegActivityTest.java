/*
 * Tests registration. The submit helper fills the name, password and repeat fields, clicks
 * register and returns the newest toast. Registration is first shown to be blocked until the terms
 * box is ticked. Then each local check is tried: an empty password, a name starting with a digit,
 * and a repeat that differs. A real registration follows, with checks on the server record and
 * that the new credentials verify, and a second screen with the same name gets the server's
 * refusal.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserRegActivityTest {

	/**
	 * The latest toast is returned, so if a click raises no new toast the caller sees an earlier
	 * message.
	 */
	private static String submit(Activity reg, String name, String pw, String again) {
		((EditText) reg.findViewById(R.id.username_edit_txt)).setText(name);
		((EditText) reg.findViewById(R.id.password_edit_txt)).setText(pw);
		((EditText) reg.findViewById(R.id.password_edit_again_txt)).setText(again);
		reg.findViewById(R.id.reg_button).performClick();
		TestSupport.waitFor("idle", () -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registersAfterItsChecksThenLogsIn() {
		StubServer server = TestSupport.server();
		Activity reg = Robolectric.buildActivity(UserRegActivity.class).setup().get();

		// Before the terms box is ticked, a click must raise a dialog instead of submitting.
		reg.findViewById(R.id.reg_button).performClick();
		assertNotNull("terms not accepted", ShadowDialog.getLatestDialog());
		((CheckBox) reg.findViewById(R.id.terms_of_service_cb)).setChecked(true);

		// Each of these inputs fails a different local check, and each check has its own string
		// resource.
		assertEquals(reg.getString(R.string.str_reg_alert), submit(reg, "carol01", "", ""));
		assertEquals(reg.getString(R.string.registerError), submit(reg, "1carol", "pw1234", "pw1234"));
		assertEquals(reg.getString(R.string.str_pwd_repeat_error), submit(reg, "carol01", "pw1234", "pw9999"));

		// The server answer arrives later, so the helper's return is ignored and the success toast
		// is awaited.
		submit(reg, "carol01", "pw1234", "pw1234");
		TestSupport.waitFor("registered", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reg.isFinishing());
		assertNotNull(server.userApi.users.get("carol01"));

		UserService.getInstance().setUsername(null);
		// After clearing the in-memory name, the new user must verify on the server with result
		// code 1.
		assertEquals(1, UserService.getInstance().verification("carol01", "pw1234", 0, reg).getResultcode());

		// the same name again is refused with the server's message
		Activity again = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		((CheckBox) again.findViewById(R.id.terms_of_service_cb)).setChecked(true);
		submit(again, "carol01", "pw1234", "pw1234");
		TestSupport.waitFor("refused", () -> "用户名已经存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
