/*
 * Opens a series page, waits for its three episodes, and clicks the second one. That click has to
 * start the same activity with key 201_2. Built from that intent, the episode page then loads its
 * sources and enables the watch button with the first source's label.
 */
package com.allavel.httvapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.allavel.R;
import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeAssetActivityTest {

	/**
	 * The download service binder is registered before every page is built, because the page binds
	 * to that service.
	 */
	private static Activity open(String key) {
		TestSupport.downloads();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeAssetActivity.class)
				.putExtra("assetKey", key).putExtra("assetType", "11");
		return Robolectric.buildActivity(EpisodeAssetActivity.class, intent).setup().get();
	}

	@Test
	public void seriesPageListsEpisodesAndOpensOne() {
		TestSupport.server();
		Activity series = open("201_0");
		ListView list = series.findViewById(R.id.assetList);
		// The adapter is set and filled off the main thread, so the wait checks both that it
		// exists and that it holds 3 items.
		TestSupport.waitFor("episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("江湖往事 第2集", list.getAdapter().getItem(1));
		// Position 1 is episode 2, so the next key is 201_2.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(series).getNextStartedActivity();
		assertEquals("201_2", next.getStringExtra("assetKey"));

		// The binder is registered again before the episode page is built, as open does for the
		// series page.
		TestSupport.downloads();
		Activity episode = Robolectric.buildActivity(EpisodeAssetActivity.class, next).setup().get();
		Button watch = episode.findViewById(R.id.watchnowbutton);
		// The watch button stays disabled until the sources arrive.
		TestSupport.waitFor("sources", watch::isEnabled);
		assertEquals("立即观看[甲站]", watch.getText().toString());
	}
}
