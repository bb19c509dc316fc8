/*
 * Fills in and submits the feedback page. A malformed email or phone number must be refused with a
 * toast, and a valid form must reach the StubServer with the chosen complaint type and the phone
 * number.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KSUserOpinionFeedActivityTest {

	/**
	 * Types all three fields, presses submit, then calls waitFor with an always-true condition
	 * before the caller reads the latest toast.
	 */
	private static void fill(Activity page, String text, String phone, String email) {
		((EditText) page.findViewById(R.id.opinion_input)).setText(text);
		((EditText) page.findViewById(R.id.telephone_number)).setText(phone);
		((EditText) page.findViewById(R.id.internet_email)).setText(email);
		page.findViewById(R.id.submit_btn).performClick();
		TestSupport.waitFor("idle", () -> true);
	}

	@Test
	public void feedbackIsCheckedAndSent() throws Exception {
		StubServer server = TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, KSUserOpinionFeedActivity.class).putExtra("ksAppInfo", KSHelpActivityTest.app());
		Activity page = Robolectric.buildActivity(KSUserOpinionFeedActivity.class, intent).setup().get();
		page.findViewById(R.id.improveopinion).performClick();

		fill(page, "希望多一些纪录片", "", "not-an-email");
		assertEquals("您输入的邮箱格式存在非法字符，请重新输入", ShadowToast.getTextOfLatestToast());
		// An empty email is accepted, so this case fails on the five-digit phone number alone.
		fill(page, "希望多一些纪录片", "12345", "");
		assertEquals("您输入的手机号码不合法，请重新输入", ShadowToast.getTextOfLatestToast());

		// The list size before sending is the index the new opinion takes in the server's list.
		int before = server.appApi.opinions.size();
		fill(page, "希望多一些纪录片", "17712345678", "user_01@example.com");
		TestSupport.waitFor("sent", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		// Type 2 is expected from the improveopinion choice clicked at the start.
		assertEquals(2, server.appApi.opinions.get(before).getInt("complaintype"));
		assertEquals("17712345678", server.appApi.opinions.get(before).getString("usertele"));
	}
}
