package com.allavel.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.teleal.cling.support.model.TransportState;

import upnpstub.StandInNetwork;
import upnpstub.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaControlActivityTest {

	/**
	 * A static renderer shared by every test in the class. The test reads its uri, state, metadata
	 * and position to see what it was told to do.
	 */
	private static final StandInRenderer TV = StandInNetwork.renderer();
	private KsUpnpService service;

	@Before
	public void setUp() {
		// Robolectric binds a service only to a registered binder, as the system would start it
		Application app = RuntimeEnvironment.getApplication();
		// setUp registers the service's binder so that the activity's bindService reaches this
		// instance, and later steps can call the service directly.
		service = Robolectric.setupService(KsUpnpService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KsUpnpService.class), service.onBind(null));
	}

	/**
	 * Builds the launch intent: the URLs as a string array list, plus the asset name used in the
	 * titles.
	 */
	private static Intent push(String... urls) {
		return new Intent(RuntimeEnvironment.getApplication(), DlnaControlActivity.class)
				.putStringArrayListExtra("urls", new ArrayList<String>(Arrays.asList(urls))).putExtra("assetName", "星际远航");
	}

	/**
	 * Waits until the renderer both has this URI and reports PLAYING, because the two are updated
	 * separately.
	 */
	private static void playing(String uri) {
		TestSupport.waitFor("playing " + uri, () -> uri.equals(TV.uri) && TV.state == TransportState.PLAYING);
	}

	@Test
	public void picksTheRendererPlaysAndIsControlled() throws Exception {
		Activity page = Robolectric.buildActivity(DlnaControlActivity.class, push("http://m/1.mp4", "http://m/2.mp4")).setup().get();
		// Two URLs make the title report two parts.
		assertEquals("星际远航[共2节]", ((TextView) page.findViewById(R.id.video_title)).getText().toString());
		// Setting up the page opens the device picker right away, so it is the latest dialog
		// without any waiting.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView devices = (ListView) shadowOf(picker).getView();
		assertEquals("客厅电视", devices.getAdapter().getItem(0).toString());
		shadowOf(devices).performItemClick(0);
		// After the pick, the renderer label shows the chosen name and the number of devices
		// found, here one.
		assertEquals("客厅电视[共1个设备]", ((TextView) page.findViewById(R.id.renderer_name)).getText().toString());
		playing("http://m/1.mp4");
		// the TV receives well-formed DIDL-Lite
		org.w3c.dom.Document didl = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(TV.metadata)));
		// The metadata is parsed as XML, so malformed DIDL fails the test. The dc:title has to be
		// the asset name plus part number 1.
		assertEquals("星际远航第1节", didl.getElementsByTagName("dc:title").item(0).getTextContent());

		// the control view; the player's state is read at most once a second
		Thread.sleep(1100);
		DlnaMediaController control = page.findViewById(R.id.video_control_view);
		TextView pause = control.findViewById(R.id.pause);
		// The pause button's label follows the renderer's state only after a state read, so each
		// label change is awaited.
		TestSupport.waitFor("pause shown", () -> "暂停".equals(pause.getText().toString()));
		pause.performClick();
		TestSupport.waitFor("paused", () -> TV.state == TransportState.PAUSED_PLAYBACK);
		TestSupport.waitFor("play shown", () -> "播放".equals(pause.getText().toString()));
		// The same button is looked up again and clicked; this time it resumes playback.
		control.findViewById(R.id.pause).performClick();
		TestSupport.waitFor("resumed", () -> TV.state == TransportState.PLAYING);
		SeekBar bar = control.findViewById(R.id.mediacontroller_progress);
		// The listener is called directly with fromUser true, since only a user change asks the
		// renderer to seek; the test then expects the renderer's position to reach at least 600.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		TestSupport.waitFor("seeked", () -> TV.position() >= 600);
		// next moves to the second URL, and prev returns to the first.
		control.findViewById(R.id.next).performClick();
		playing("http://m/2.mp4");
		control.findViewById(R.id.prev).performClick();
		playing("http://m/1.mp4");
		control.findViewById(R.id.stop).performClick();
		TestSupport.waitFor("stopped", () -> TV.state == TransportState.STOPPED);

		// Enqueuing one video on the service appends to the running list: the two pushed URLs plus
		// this one make 3.
		service.dlnaEnqueue(new LinkedList<VideoInfo>(Arrays.asList(new VideoInfo("雨夜来客", "http://m/3.mp4", null))));
		assertEquals(3, service.getCurrentVideoList().size());

		// started again without urls, it shows the running play list
		DlnaControlActivity again = Robolectric.buildActivity(DlnaControlActivity.class).setup().get();
		// playList and names are read from the activity's fields; index 2 is the enqueued title.
		assertEquals(3, again.playList.size());
		assertEquals("雨夜来客", again.names[2]);
	}

	@Test
	public void shareToTvBeforeTheServiceConnectsDoesNothing() {
		// Only create() runs, so the service is not connected yet; clicking share-to-TV must open
		// no dialog.
		DlnaControlActivity page = Robolectric.buildActivity(DlnaControlActivity.class, push("http://m/1.mp4")).create().get();
		((DlnaMediaController) page.findViewById(R.id.video_control_view)).clickShareToTvButton();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
