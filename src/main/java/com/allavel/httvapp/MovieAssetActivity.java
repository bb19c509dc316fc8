package com.allavel.httvapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.allavel.R;

/**
 * The asset page of a film, and the base of the series page: name, picture, vote, sources with watch and
 * download, favourite, check-in, share, and push to the user's TV.
 */
public class MovieAssetActivity extends AssetActivity {

	/** The page's layout; it holds the asset head and the navigation bar. */
	protected int layout() {
		return R.layout.movieasset_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the views of layout() already exist
		// when AssetActivity.onCreate runs.
		setContentView(layout());
		super.onCreate(savedInstanceState);
		initData();
		// Without an asset only initUI runs. Name, sources, vote and push are all skipped.
		if (getAsset() == null) {
			initUI();
			return;
		}
		((TextView) findViewById(R.id.assetName)).setText(displayName);
		initUI();
		loadSources();
		getVote("0", true);
		findViewById(R.id.cloudShare_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Push sends the first play URL. Before any source has loaded, the click does
				// nothing.
				if (!siteUrls.getPlayUrls().isEmpty()) {
					push(getAsset(), siteUrls.getPlayUrls().get(0), 1);
				}
			}
		});
	}

	/** Asks for the play sources; the series page does so only for an episode. */
	protected void loadSources() {
		getPlayUrl();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
