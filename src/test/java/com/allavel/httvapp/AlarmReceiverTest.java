package com.allavel.httvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allavel.TestSupport;
import com.allavel.common.PreferenceSetting;
import com.allavel.other.UserNotify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void newerNotificationIsPostedAndOpensTheLauncher() throws Exception {
		// An empty intent is enough to start the poll; the result arrives through the main looper,
		// so the test waits for it.
		new AlarmReceiver().onReceive(app, new Intent());
		TestSupport.waitFor("notification", () -> notifications.size() > 0);

		Notification n = notifications.getAllNotifications().get(0);
		// The notification's PendingIntent is unwrapped to the intent it would start, and the
		// intent carries the serialized UserNotify.
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MyKSActivity.class.getName(), opened.getComponent().getClassName());
		UserNotify notify = (UserNotify) opened.getSerializableExtra("userNotify");
		assertEquals("江湖往事更新到第3集", notify.getContent());
		assertEquals("江湖往事", notify.getUpdateAssets().get(0).getAssetName());
		// After posting, the receiver stores the notification id ("1"), and that stored id is what
		// newness is measured against.
		assertEquals("1", PreferenceSetting.getSharedPreferences(app, AlarmReceiver.LOCAL_NOTIFY_TAG, AlarmReceiver.LOCAL_NOTIFY_TAG));

		// the next notification opens with its own data
		TestSupport.server().addNotification(2, "追剧更新", "星河长歌更新到第13集");
		new AlarmReceiver().onReceive(app, new Intent());
		// A notification is already present, so the test waits for the stored id to become "2"
		// instead of for the count.
		TestSupport.waitFor("second notification", () -> "2".equals(
				PreferenceSetting.getSharedPreferences(app, AlarmReceiver.LOCAL_NOTIFY_TAG, AlarmReceiver.LOCAL_NOTIFY_TAG)));
		// The first notification in the manager now has to open with the second notification's
		// content.
		opened = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("星河长歌更新到第13集", ((UserNotify) opened.getSerializableExtra("userNotify")).getContent());
	}

	@Test
	public void notificationNotNewerThanTheStoredOneIsNotPosted() throws Exception {
		// Storing "2" first makes the server's notification not newer than the stored one.
		PreferenceSetting.setSharedPreferences(app, AlarmReceiver.LOCAL_NOTIFY_TAG, AlarmReceiver.LOCAL_NOTIFY_TAG, "2");
		new AlarmReceiver().onReceive(app, new Intent());
		// An absent notification cannot be awaited, so the test waits a fixed second, idles the
		// looper once, and then checks.
		Thread.sleep(1000);
		TestSupport.waitFor("poll", () -> true);
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
