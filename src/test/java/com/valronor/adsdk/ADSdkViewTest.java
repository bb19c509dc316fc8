package com.valronor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ADSdkViewTest {

	@Test
	public void bannerShowsTheServersAdAndATapOpensIt() throws Exception {
		StubServer server = TestSupport.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		ADSdkView ad = new ADSdkView(activity);
		root.addView(ad, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// a publisher id of the wrong length requests nothing
		ad.setPublisherID("vr47");
		Thread.sleep(2500);
		TestSupport.waitFor("idle", () -> true);
		assertNull(server.adRequests.get("vr47"));
		assertEquals(View.GONE, ADSdkView.marqueeView.getVisibility());

		ad.setPublisherID("vr0000004711");
		TestSupport.waitFor("ad", () -> ADSdkView.marqueeView.getVisibility() == View.VISIBLE);
		assertTrue(ADSdkView.marqueeView.getText().toString().startsWith("看大片，就来追剧"));
		assertEquals(Integer.valueOf(1), server.adRequests.get("vr0000004711"));

		ad.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(StubServer.BASE + "/ad/landing?s=vr0000004711", opened.getDataString());
	}
}
