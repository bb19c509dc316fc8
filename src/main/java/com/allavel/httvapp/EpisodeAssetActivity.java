/*
 * Series and episode page, built on the film page, which swaps in its own layout and its own way
 * of loading sources. Play URLs are requested only for an asset that is not a parent. Every page
 * then fetches the asset's children under the key assetId + "_0" on a background thread and hands
 * the list back to the UI thread. There each child's name fills a row, and a tap opens this same
 * activity for that child by its key and type.
 */
package com.allavel.httvapp;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allavel.R;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The page of a series: its episodes, each opening its own page; on an episode's page also its sources.
 */
public class EpisodeAssetActivity extends MovieAssetActivity {

	@Override
	protected int layout() {
		return R.layout.episodeasset_activity;
	}

	@Override
	protected void loadSources() {
		if (!getAsset().isParentAsset()) {
			getPlayUrl();
		}
		// Key and type are read before the thread starts. For asset id 1234 the lookup key is
		// "1234_0".
		final String parentKey = getAsset().getAssetId() + "_0";
		final String type = getAsset().getAssetType();
		new Thread(new Runnable() {
			public void run() {
				final List<VideoAsset> items = VideoAssetMap.instance().getItems(parentKey, type, getApplication());
				runOnUiThread(new Runnable() {
					public void run() {
						// A null lookup result becomes an empty list, so the list shows no rows
						// instead of failing on the loop.
						showEpisodes(items == null ? new ArrayList<VideoAsset>() : items);
					}
				});
			}
		}).start();
	}

	private void showEpisodes(final List<VideoAsset> items) {
		List<String> names = new ArrayList<String>();
		for (VideoAsset item : items) {
			names.add(item.getAssetName());
		}
		ListView list = (ListView) findViewById(R.id.assetList);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.episodeassetrow, R.id.title, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(EpisodeAssetActivity.this, EpisodeAssetActivity.class);
				// Position indexes items directly, because names was built from items in the same
				// order.
				intent.putExtra("assetKey", items.get(position).getAssetKey());
				intent.putExtra("assetType", items.get(position).getAssetType());
				startActivity(intent);
			}
		});
	}
}
