/*
 * Opens the help page for an app described by a KSApp and runs its connection check, which fills a
 * dialog with one status row per server. app() builds that KSApp, and the feedback page test
 * reuses it.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.ksfamily.KSApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KSHelpActivityTest {

	static KSApp app() {
		KSApp app = new KSApp();
		app.setAppname("Allavel Video");
		app.setAppicon(R.drawable.kshttv);
		app.setPackagename("com.allavel");
		app.setPartner("allavel");
		app.setVersionname("1.0");
		app.setVersioncode(1);
		return app;
	}

	@Test
	public void detectionProbesEachServer() {
		TestSupport.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KSHelpActivity.class).putExtra("ksAppInfo", app());
		Activity help = Robolectric.buildActivity(KSHelpActivity.class, intent).setup().get();
		assertEquals("Allavel Video", ((TextView) help.findViewById(R.id.ksapp_name)).getText().toString());

		help.findViewById(R.id.ksapp_detectione_btn).performClick();
		// The probe results appear in the view of the latest alert dialog, one TextView per
		// server.
		View rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		TextView last = rows.findViewById(R.id.state_service5);
		// state_service5 is the last row, and its becoming visible is taken as every probe having
		// reported.
		TestSupport.waitFor("probes", () -> last.getVisibility() == View.VISIBLE);
		// The next three rows, whose servers the StubServer answers, must show the success string.
		String ok = help.getString(R.string.connectsuccess);
		assertEquals(ok, ((TextView) rows.findViewById(R.id.state_serviceconfig)).getText().toString());
		assertEquals(ok, ((TextView) rows.findViewById(R.id.state_url)).getText().toString());
		assertEquals(ok, ((TextView) rows.findViewById(R.id.state_singleassetserviceprefix)).getText().toString());
		// the portal hosts the code names cannot be reached here
		assertEquals(help.getString(R.string.connectfailure), last.getText().toString());
	}
}
