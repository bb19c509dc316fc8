package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import com.allavel.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppActiveUtilTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * commit() writes synchronously, so the backdated value is already in place when the next
	 * appActive call reads it.
	 */
	private static void backdate(Context c, String prefs, String key, long millis) {
		c.getSharedPreferences(prefs, 0).edit().putLong(key, millis).commit();
	}

	@Test
	public void activationThenTheUsagePingOnALaterDay() throws Exception {
		StubServer server = TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Counts are checked relative to their size at the start, so entries already in the
		// server's record do not affect the assertions.
		int activations = server.activations.size();

		AppActiveUtil.appActive(activity, "allavel");
		TestSupport.waitFor("activation", () -> AppActiveUtil.getActiveInfo(activity) != null);
		JSONObject info = AppActiveUtil.getActiveInfo(activity);
		assertEquals(activations + 1, server.activations.size());
		assertNotNull(server.activations.get(info.getString("token")));
		assertEquals(AppActiveUtil.ACTIVE_STATUS_ACTIVATED, info.getInt("status"));
		assertEquals("allavel", info.getString("partner"));
		assertEquals("com.allavel", info.getString("packageName"));
		assertEquals(info.getString("uuid"), server.activations.get(info.getString("token")).get("uuid"));
		assertEquals(info.getString("uuid"), AppActiveUtil.readUUID(activity));

		// the same day: nothing is sent
		int pings = server.usePings.size();
		AppActiveUtil.appActive(activity, "allavel");
		// A ping that should not happen cannot be awaited, so the test waits a fixed half second
		// and then checks that the count has not changed.
		Thread.sleep(500);
		assertEquals(pings, server.usePings.size());

		// two days later the usage ping goes out and its answer becomes the last visit
		backdate(activity, "com.allavel.LAST_OPEN_TIME", "LAST_OPEN_TIME", System.currentTimeMillis() - 2 * DAY);
		// Both the last-open preference and the lastVisitTime in the stored active info are moved
		// back two days. The JSON is written back under ACTIVEINFO_KEY so that appActive reads the
		// older visit.
		info.put("lastVisitTime", System.currentTimeMillis() - 2 * DAY);
		activity.getSharedPreferences("com.allavel.activeinfo", 0).edit()
				.putString(AppActiveUtil.ACTIVEINFO_KEY, info.toString()).commit();
		AppActiveUtil.appActive(activity, "allavel");
		TestSupport.waitFor("usage ping", () -> server.usePings.size() == pings + 1);
		// The ping is counted before its answer is stored, so the test waits separately until
		// lastVisitTime is less than a day old.
		TestSupport.waitFor("last visit", () -> System.currentTimeMillis()
				- AppActiveUtil.getActiveInfo(activity).optLong("lastVisitTime") < DAY);
		assertEquals(info.getString("token"), AppActiveUtil.getActiveInfo(activity).getString("token"));
		assertEquals(activations + 1, server.activations.size());
	}
}
