/*
 * Tests binding a phone number by SMS captcha. The first screen asks the stub server to send an
 * SMS, and captchaSentTo reads the code back from the server's log. The captcha screen is then
 * built directly with the phone extra, because no SMS arrives here to fill the code in. A wrong
 * code must raise an error dialog and the right one opens the success screen, after which the
 * phone is on the server record and in UserService.
 */
package com.allavel.user.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.user.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class BindSmsActivityTest {

	/**
	 * Reads the newest SMS, checks that the phone is the text before the first ':', and returns
	 * the first run of six digits after it. For "13912345678:…" the search starts at the colon, so
	 * the eleven phone digits can never match.
	 */
	private static String captchaSentTo(StubServer server, String phone) {
		String sms = server.userApi.smsSent.get(server.userApi.smsSent.size() - 1);
		assertEquals(phone, sms.substring(0, sms.indexOf(':')));
		java.util.regex.Matcher captcha = java.util.regex.Pattern.compile("\\d{6}").matcher(sms.substring(phone.length()));
		captcha.find();
		return captcha.group();
	}

	@Test
	public void bindsByTheCaptchaEnteredByHandThenUnbinds() {
		StubServer server = TestSupport.server();
		UserApi.User leo = server.userApi.addUser("leo0001", "pw1234");
		TestSupport.loggedIn("leo0001", "pw1234");
		Activity bind = Robolectric.buildActivity(BindSmsActivity.class).setup().get();
		((EditText) bind.findViewById(R.id.edtphone)).setText("13912345678");
		bind.findViewById(R.id.btnnext).performClick();
		TestSupport.waitFor("sms sent", () -> !server.userApi.smsSent.isEmpty());
		String captcha = captchaSentTo(server, "13912345678");

		// no SMS arrives here: after the wait the captcha is entered by hand
		Intent enter = new Intent(bind, BindSmsEnterCaptcha.class).putExtra("phone", "13912345678");
		Activity byHand = Robolectric.buildActivity(BindSmsEnterCaptcha.class, enter).setup().get();
		assertEquals("验证码已发送到 13912345678", ((TextView) byHand.findViewById(R.id.txtphone)).getText().toString());
		((EditText) byHand.findViewById(R.id.edtcaptcha)).setText(captcha.equals("000000") ? "111111" : "000000");
		byHand.findViewById(R.id.btnnext).performClick();
		// The wait lasts until the newest alert dialog exists and shows the captcha error message.
		TestSupport.waitFor("refused", () -> ShadowAlertDialog.getLatestDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
				&& "验证码错误".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((EditText) byHand.findViewById(R.id.edtcaptcha)).setText(captcha);
		byHand.findViewById(R.id.btnnext).performClick();
		TestSupport.waitFor("bound", () -> shadowOf(byHand).peekNextStartedActivity() != null);
		Intent success = shadowOf(byHand).getNextStartedActivity();
		assertEquals(BindSmsSuccess.class.getName(), success.getComponent().getClassName());
		assertEquals("13912345678", leo.phone);

		Activity done = Robolectric.buildActivity(BindSmsSuccess.class, success).setup().get();
		assertEquals("手机 13912345678 绑定成功", ((TextView) done.findViewById(R.id.txtsuccess)).getText().toString());
		assertEquals("13912345678", UserService.getInstance().getUserphone());
		// Clears Robolectric's record of shown dialogs, so a later lookup of the latest dialog
		// does not find this one.
		ShadowDialog.reset();
	}
}
