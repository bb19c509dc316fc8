/*
 * Checks the user centre's message and friend entries against a stub user with one message entry
 * and one friend. The button label is checked against the server data. The inbox and friend
 * screens are built from the intents the centre starts when clicked. Finally, the
 * first-registration notification must appear only once, however often it is asked for.
 */
package com.allavel.user.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.user.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

	@Test
	public void userCentreShowsTheInboxAndListsMessagesAndFriends() throws Exception {
		StubServer server = TestSupport.server();
		UserApi.User tom = server.userApi.addUser("tom0001", "pw1234");
		// One message entry with a count of 2; the inbox built from it must list 2 rows.
		tom.messages.add(new JSONObject().put("from", "rita001").put("count", 2));
		tom.friends.add("rita001");
		TestSupport.loggedIn("tom0001", "pw1234");
		Activity centre = Robolectric.buildActivity(UserActivity.class).setup().get();
		Button messages = centre.findViewById(R.id.mymessage_btn);
		assertEquals("3条新消息", messages.getText().toString());

		messages.performClick();
		Intent list = shadowOf(centre).getNextStartedActivity();
		// The inbox is built from the intent the centre started, so any extras the centre set
		// reach it.
		ListActivity inbox = Robolectric.buildActivity(UserMessageListActivity.class, list).setup().get();
		assertEquals(2, inbox.getListAdapter().getCount());

		centre.findViewById(R.id.myfriends_btn).performClick();
		ListActivity friends = Robolectric.buildActivity(UserFriendListActivity.class,
				shadowOf(centre).getNextStartedActivity()).setup().get();
		assertEquals("rita001", friends.getListAdapter().getItem(0));

		// the first registration on this device is told where messages are, once
		UserMessageService.getInstance().showNotificationFirstTime(centre);
		UserMessageService.getInstance().showNotificationFirstTime(centre);
		assertEquals(1, shadowOf((NotificationManager) centre.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
