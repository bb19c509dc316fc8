package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// the check runs at most once a day per process: let the day pass
		java.lang.reflect.Field last = UpdateUtil.class.getDeclaredField("lastCheckedTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	/**
	 * Starts the check and waits until the resulting dialog exists; it fails after waitFor's 15
	 * seconds if no dialog appears.
	 */
	private static AlertDialog checked(Activity activity) {
		UpdateUtil.checkUpdate(activity);
		TestSupport.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() {
		// Version code 1 counts as the same version in the other test, so code 2 is the newer
		// case.
		server.appApi.latestVersionCode = 2;
		server.appApi.latestVersionName = "1.1";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog offer = checked(activity);
		View view = shadowOf(offer).getView();
		assertEquals("Allavel Video 1.1\n修复了一些问题", ((TextView) view.findViewById(R.id.updatecontent)).getText().toString());
		assertEquals("新剧每晚八点更新", ((TextView) view.findViewById(R.id.advicecontent)).getText().toString());

		// The positive button starts the download. The test then waits for the installer intent,
		// which carries the APK MIME type and points at the downloaded file.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must be 32 × 1024 = 32768 bytes.
		assertEquals(32 * 1024, new File(install.getData().getPath()).length());
	}

	@Test
	public void theSameVersionShowsOnlyTheAnnouncement() {
		server.appApi.latestVersionCode = 1;
		AlertDialog announcement = checked(Robolectric.buildActivity(Activity.class).setup().get());
		// With no newer version, the dialog's title is the announcement heading, and updatecontent
		// holds the announcement text instead of release notes.
		assertEquals("公告", shadowOf(announcement).getTitle().toString());
		assertEquals("新剧每晚八点更新",
				((TextView) shadowOf(announcement).getView().findViewById(R.id.updatecontent)).getText().toString());
	}
}
