/*
 * Drives ThirdPartyVideoPlayerActivity under Robolectric. The activity hands each URL from its
 * "urls" extra to an outside video player through an implicit ACTION_VIEW intent started for
 * result. Each test builds the activity from extras(), then takes the started intents off its
 * ShadowActivity with played(). played() also keeps the last intent in started, so a player result
 * can be fed back to it. The tests cover stepping, jumping, recreation, an expired URL and a
 * device with no player.
 */
package com.allavel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyVideoPlayerActivityTest {

	/**
	 * valid is the only extra the tests vary. Most tests pass -1 and expect the URLs to be handed
	 * out as given. The expired-URL test passes 0 and expects a URL found again under
	 * StubServer.BASE, where the referer points.
	 */
	private static Intent extras(int valid, String... urls) {
		return new Intent(RuntimeEnvironment.getApplication(), ThirdPartyVideoPlayerActivity.class)
				.putStringArrayListExtra("urls", new ArrayList<String>(Arrays.asList(urls)))
				.putExtra("isRealfilepath", 1).putExtra("valid", valid).putExtra("videoType", 2)
				.putExtra("referer", StubServer.BASE + "/site/siteA/play/201_1.html");
	}

	/**
	 * Static so that played() can keep the intent receiveResult needs; each test sets it before
	 * reading it.
	 */
	private static Intent started;

	private static String played(ShadowActivity shadow) {
		// getNextStartedActivityForResult removes the intent from the shadow's queue, so the next
		// call sees the next start. If nothing was started it gives null and this line throws.
		started = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/*", started.getType());
		return started.getDataString();
	}

	@Test
	public void handsEachSegmentInTurnToThePlayerAndJumps() {
		Activity activity = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class,
				extras(-1, "http://m/1.mp4", "http://m/2.mp4", "http://m/3.mp4")).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals("http://m/1.mp4", played(shadow));
		assertEquals("第1段/共3段", ((TextView) activity.findViewById(R.id.sectioninfo_label)).getText().toString());

		// the player returns: a countdown, then the next segment
		shadow.receiveResult(started, Activity.RESULT_OK, null);
		TextView countdown = activity.findViewById(R.id.countdown_label);
		TestSupport.waitFor("countdown", () -> "3".equals(countdown.getText().toString()));
		assertEquals("第2段/共3段", ((TextView) activity.findViewById(R.id.sectioninfo_label)).getText().toString());
		// peek leaves the intent queued, so played() below can still take it and check it.
		TestSupport.waitFor("next segment", () -> shadow.peekNextStartedActivityForResult() != null);
		assertEquals("http://m/2.mp4", played(shadow));

		// last jumps to the last segment, with its number shown, then plays it
		activity.findViewById(R.id.btnLast).performClick();
		TestSupport.waitFor("jump", () -> "第3段/共3段".equals(
				((TextView) activity.findViewById(R.id.sectioninfo_label)).getText().toString()));
		TestSupport.waitFor("last segment", () -> shadow.peekNextStartedActivityForResult() != null);
		assertEquals("http://m/3.mp4", played(shadow));

		// play now, at once, after moving between the buttons
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		activity.findViewById(R.id.btnFirst).performClick();
		activity.findViewById(R.id.btnPlay).performClick();
		TestSupport.waitFor("play now", () -> shadow.peekNextStartedActivityForResult() != null);
		assertEquals("http://m/1.mp4", played(shadow));
	}

	@Test
	public void aRecreatedPlayerGoesOnFromItsSavedSegment() {
		ActivityController<ThirdPartyVideoPlayerActivity> player = Robolectric.buildActivity(
				ThirdPartyVideoPlayerActivity.class, extras(-1, "http://m/1.mp4", "http://m/2.mp4")).setup();
		assertEquals("http://m/1.mp4", played(shadowOf(player.get())));
		// recreate() makes a new activity instance, so the shadow is taken again from
		// player.get(). That instance starts segment 2 with no player result in between, so the
		// saved state carries the next segment.
		player.recreate();
		assertEquals("http://m/2.mp4", played(shadowOf(player.get())));
	}

	@Test
	public void expiredUrlsAreResolvedAgainBeforePlaying() throws Exception {
		TestSupport.server();
		Activity activity = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class,
				extras(0, "http://expired/1.mp4")).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		played(shadow);
		// The test waits just over a second before pressing play. The URL then handed out is one
		// under StubServer.BASE, not the one passed in.
		Thread.sleep(1100);
		activity.findViewById(R.id.btnPlay).performClick();
		TestSupport.waitFor("resolved", () -> shadow.peekNextStartedActivityForResult() != null);
		assertEquals(StubServer.BASE + "/media/201-1-a1.mp4", played(shadow));
	}

	@Test
	public void withoutAPlayerItSaysSoAndCloses() {
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
		// installed activity can handle, as on a device without a video player.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class,
				extras(-1, "http://m/1.mp4")).setup().get();
		TestSupport.waitFor("toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.errot_notfoundplayer), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
