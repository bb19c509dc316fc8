/*
 * Exercises NorviViaAdView and FullScreenAdActivity against StubServer. place() lays out the view,
 * records every listener event and starts the download. webView() finds the AdWebView that loads
 * the ad page. The tests then finish the page load by hand and check the impression and click
 * pings the server counts, the refresh timer, the landing intent and the error event for an
 * unknown space.
 */
package com.norvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.allavel.TestSupport;
import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NorviViaAdViewTest {

	/**
	 * The polling conditions of waitFor read this list while the listener appends, possibly from
	 * another thread. A copy-on-write list allows that without ConcurrentModificationException.
	 * JUnit makes a new instance per test, so each test starts with it empty.
	 */
	private final List<NorviViaEventCode> events = new CopyOnWriteArrayList<NorviViaEventCode>();

	/** The few lines a caller writes: the view in its layout, a listener, downloadAd. */
	private NorviViaAdView place(Activity activity, AdView.NorviViaAdType type, String space) {
		NorviViaAdView ad = new NorviViaAdView(activity, type, space);
		FrameLayout root = new FrameLayout(activity);
		root.addView(ad);
		activity.setContentView(root);
		ad.setNorviViaAdListener((view, code) -> events.add(code));
		ad.downloadAd();
		return ad;
	}

	private static MotionEvent down() {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10), with down time and event time equal, is all the tests
		// send for a tap.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
	}

	private static AdWebView webView(ViewGroup group) {
		// Depth-first search that returns the first AdWebView in the tree. If there is none it
		// returns null, and the shadowOf calls in the tests then fail.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof AdWebView) {
				return (AdWebView) v;
			}
			if (v instanceof ViewGroup && webView((ViewGroup) v) != null) {
				return webView((ViewGroup) v);
			}
		}
		return null;
	}

	@Test
	public void bannerShowsPingsRefreshesAndOpensItsTarget() {
		StubServer server = TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NorviViaAdView ad = place(activity, AdView.NorviViaAdType.BANNER, "banner01");
		TestSupport.waitFor("ad", () -> events.contains(NorviViaEventCode.adDownloadFinish));
		// startDownloadAd has to come first, ahead of adDownloadFinish.
		assertEquals(NorviViaEventCode.startDownloadAd, events.get(0));
		AdWebView web = webView(ad);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/norvivia/banner01.html"));
		// Robolectric's WebView records loadUrl but never calls the WebViewClient, so
		// onPageFinished is called here to let the view show itself and send its impression.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, ad.getVisibility());
		TestSupport.waitFor("impression", () -> server.norviviaPings.getOrDefault("imp:banner01", 0) == 1);
		// getDelay rounds down to whole seconds. For example, a 30-second refresh scheduled 2.4 s
		// ago reads 27, and the range allows for the time the test has taken.
		long next = ad.refreshTask.getDelay(TimeUnit.SECONDS);
		assertTrue("refresh in " + next, next > 25 && next <= 30);

		web.onTouchEvent(down());
		Intent target = shadowOf(activity).getNextStartedActivity();
		assertEquals(StubServer.BASE + "/ad/landing?s=banner01", target.getDataString());
		TestSupport.waitFor("click ping", () -> server.norviviaPings.getOrDefault("click:banner01", 0) == 1);
	}

	@Test
	public void anUnknownSpaceGivesTheErrorEvent() {
		TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		place(activity, AdView.NorviViaAdType.BANNER, "nowhere");
		TestSupport.waitFor("error", () -> events.contains(NorviViaEventCode.downloadError3));
	}

	@Test
	public void fullScreenAdShowsClosesAndOpensItsTarget() {
		StubServer server = TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NorviViaAdView ad = place(activity, AdView.NorviViaAdType.FULLSCREEN, "fullscreen01");
		TestSupport.waitFor("ad", () -> events.contains(NorviViaEventCode.adDownloadFinish));
		ad.playFullscreenAd();
		// Robolectric only records the start, so the full-screen activity is built below from this
		// same intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("fullscreen01", intent.getStringExtra("SPACE_ID"));

		FullScreenAdActivity screen = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup().get();
		AdWebView web = webView(screen.contentLayout);
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		assertEquals(View.VISIBLE, screen.contentLayout.getVisibility());
		TestSupport.waitFor("impression", () -> server.norviviaPings.getOrDefault("imp:fullscreen01", 0) == 1);

		screen.onTouchEvent(down());
		assertEquals(StubServer.BASE + "/ad/landing?s=fullscreen01", shadowOf(screen).getNextStartedActivity().getDataString());
		TestSupport.waitFor("click ping", () -> server.norviviaPings.getOrDefault("click:fullscreen01", 0) == 1);

		ImageButton close = null;
		// The close button is looked for among the children of contentLayout's first child. The
		// last ImageButton found wins, and if there is none, close stays null.
		for (int i = 0; i < ((ViewGroup) screen.contentLayout.getChildAt(0)).getChildCount(); i++) {
			View v = ((ViewGroup) screen.contentLayout.getChildAt(0)).getChildAt(i);
			if (v instanceof ImageButton) {
				close = (ImageButton) v;
			}
		}
		close.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(16711698, shadowOf(screen).getResultCode());
	}
}
