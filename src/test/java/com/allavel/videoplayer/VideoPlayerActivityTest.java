/*
 * Checks that VideoPlayerActivity plays its "urls" list in its own VideoView, one URL after
 * another, and finishes with RESULT_OK after the last.
 */
package com.allavel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.allavel.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Test
	public void playsTheSegmentsOneAfterAnother() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
				.putStringArrayListExtra("urls", new ArrayList<String>(Arrays.asList("http://m/1.mp4", "http://m/2.mp4")));
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.VideoView01));
		assertEquals("http://m/1.mp4", video.getVideoURIString());
		// Robolectric's VideoView plays nothing, so the completion listener is called by hand to
		// end each segment. RESULT_OK at the end is the same result the third-party player test
		// feeds back to move on.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("http://m/2.mp4", video.getVideoURIString());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}
}
