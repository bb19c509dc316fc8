/*
 * Tests ADSdkView, its HttpNet loader and the ADFSView full-screen screen, against StubServer and
 * a small HttpServer of the test's own. Much of the SDK's state is static in ADCfg, ADSdkView and
 * HttpNet. So freshConfig resets it before each test, and results are read from static fields such
 * as marqueeView and tickCount. The cases cover publisher id checks, a destroyed screen, the
 * full-screen countdown, a numeric id from manifest metadata, and how readAD keeps its last ad
 * when a load fails.
 */
package com.valronor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.allavel.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ADSdkViewTest {

	/** Each view here configures the SDK anew, in banner mode, with no ad loaded. */
	@Before
	public void freshConfig() {
		// These fields are static, so without the reset a value set by an earlier test in the same
		// run would carry over.
		ADCfg.flag_adsyscfg = false;
		ADCfg.n_adtype = 0;
		ADCfg.adtype = ADCfg.AdType.banner;
		ADCfg.flag_fullscreenshowed = false;
		ADCfg.serveradds = null;
		// Set through reflection because the test has no setter for httpLoadFlag.
		ReflectionHelpers.setStaticField(HttpNet.class, "httpLoadFlag", false);
	}

	private static ADSdkView place(Activity activity) {
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		ADSdkView ad = new ADSdkView(activity);
		root.addView(ad, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		return ad;
	}

	@Test
	public void bannerShowsTheServersAdAndATapOpensIt() throws Exception {
		StubServer server = TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ADSdkView ad = place(activity);

		// a publisher id of the wrong length requests nothing
		ad.setPublisherID("vr47");
		// The sleep gives the view time to send a request if it were going to. The assert then
		// finds none for the 4-character id, unlike the 12-character id used next.
		Thread.sleep(2500);
		TestSupport.waitFor("idle", () -> true);
		assertNull(server.adRequests.get("vr47"));
		assertEquals(View.GONE, ADSdkView.marqueeView.getVisibility());

		// The tests share the server and its counts, so the id's count is read first and the
		// assert checks for exactly one more.
		int before = server.adRequests.getOrDefault("vr0000004711", 0);
		ad.setPublisherID("vr0000004711");
		TestSupport.waitFor("ad", () -> ADSdkView.marqueeView.getVisibility() == View.VISIBLE);
		assertTrue(ADSdkView.marqueeView.getText().toString().startsWith("看大片，就来追剧"));
		assertEquals(before + 1, (int) server.adRequests.get("vr0000004711"));

		ad.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(StubServer.BASE + "/ad/landing?s=vr0000004711", opened.getDataString());
	}

	@Test
	public void onceItsScreenIsGoneTheViewAsksForNoAd() throws Exception {
		StubServer server = TestSupport.server();
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		ADSdkView ad = place(screen.get());
		ad.setPublisherID("vr47");
		// The screen is destroyed before the valid id is set. The 3-second wait gives any request
		// time to show up in adRequests.
		screen.pause().stop().destroy();
		ad.setPublisherID("vr0000004712");
		Thread.sleep(3000);
		assertNull(server.adRequests.get("vr0000004712"));
	}

	@Test
	public void fullscreenAdOpensItsScreenWhichStopsCountingOnceLeft() throws Exception {
		TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ADSdkView ad = place(activity);
		ad.setADtype(ADCfg.AdType.fullscreen);
		assertSame(ADCfg.AdType.fullscreen, ad.getAdtype());

		TestSupport.waitFor("full-screen ad", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ADFSView.class.getName(), shown.getComponent().getClassName());

		ActivityController<ADFSView> fs = Robolectric.buildActivity(ADFSView.class, shown).setup();
		TestSupport.waitFor("countdown", () -> ADFSView.tickCount > 0);
		fs.get().onBackPressed();
		fs.pause().stop().destroy();
		// Read after destroy, so the compare after the wait shows the count has stopped moving.
		int ticks = ADFSView.tickCount;
		Thread.sleep(1500);
		assertEquals(ticks, ADFSView.tickCount);
	}

	@Test
	public void aNumericPublisherIdIsTakenAsTwelveDigits() {
		Application app = RuntimeEnvironment.getApplication();
		android.os.Bundle meta = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		// Float.toString gives exponent form for a value this large, but the assert expects the
		// twelve plain digits.
		meta.putFloat("PUBLISHER_ID", 137438953472f);
		try {
			place(Robolectric.buildActivity(Activity.class).setup().get());
			assertEquals("137438953472", ADCfg.resId);
		} finally {
			// Puts a string id back so the float does not stay in the application's metadata after
			// this test.
			meta.putString("PUBLISHER_ID", "vr0000004711");
		}
	}

	/** The ad server's replies, one a request, and the form bodies it was sent. */
	private final Deque<String> replies = new ArrayDeque<String>();
	private final Deque<String> forms = new ArrayDeque<String>();

	private HttpServer adServer() throws Exception {
		// A real 40 by 20 PNG, so the test can tell the decoded ad by its width.
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			byte[] body;
			if (ex.getRequestURI().getPath().equals("/ad.png")) {
				body = png.toByteArray();
			} else if (ex.getRequestURI().getPath().equals("/broken.png")) {
				body = "not a picture".getBytes(StandardCharsets.UTF_8);
			} else {
				forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// Each request for another path takes one queued reply. With none queued, remove()
				// throws and the handler fails.
				body = replies.remove().getBytes(StandardCharsets.UTF_8);
			}
			// A length of -1 tells HttpServer there is no body; a length of 0 would mean a chunked
			// body of any length. An empty reply is therefore sent with -1.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	@Test
	public void aFailedLoadKeepsTheLastAdAndTheFormIsEncoded() throws Exception {
		HttpServer server = adServer();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			// The model has a space, a plus and an ampersand. Sent unencoded, the ampersand would
			// cut the field and the decode below would not give the model back.
			ReflectionHelpers.setStaticField(Build.class, "MODEL", "Mi 2+ & co");
			ADSdkView.mcontext = Robolectric.buildActivity(Activity.class).setup().get();
			ADCfg.phoneinfo = new PhoneInfo();
			ADCfg.serveradds = base + "/ad";
			ADCfg.mflag_def = false;
			ADCfg.resId = "vr0000004711";
			HttpNet net = new HttpNet();

			replies.add("adtype=2\nimgurl=" + base + "/ad.png\n");
			net.readAD();
			assertTrue(net.getHttpLoadFlag());
			Bitmap shown = net.getHttpImage();
			assertEquals(40, shown.getWidth());
			// Takes the text after "&y=" up to the next "&", which holds the whole model only if
			// it was encoded.
			String model = forms.remove().split("&y=")[1].split("&")[0];
			assertEquals("Mi 2+ & co", URLDecoder.decode(model, "UTF-8"));

			// a picture that does not decode keeps the last one on show
			replies.add("adtype=2\nimgurl=" + base + "/broken.png\n");
			net.readAD();
			assertFalse(net.getHttpLoadFlag());
			assertEquals(2, net.getShowType());
			// Checks it is the same Bitmap object, not a new decode.
			assertSame(shown, net.getHttpImage());

			// a text ad, then a reply with no ad in it: the text ad stays
			replies.add("adtype=1\ncontent=追剧\n");
			net.readAD();
			replies.add("");
			// The empty reply is sent with no body, so readAD gets a response with no ad in it.
			net.readAD();
			assertFalse(net.getHttpLoadFlag());
			assertEquals(1, net.getShowType());
			assertEquals("追剧", net.getContent());
		} finally {
			// Runs even when an assert fails, so serveradds does not keep pointing at a stopped
			// server.
			server.stop(0);
			ADCfg.serveradds = null;
		}
	}
}
