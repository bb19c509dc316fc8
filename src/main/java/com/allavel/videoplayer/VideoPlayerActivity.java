/*
 * Plays the URLs of the "urls" extra in order in one VideoView, with the "assetName" extra as the
 * title. Each completion advances current and plays the next segment; after the last, the screen
 * ends with RESULT_OK. Without urls the screen closes at once and sets no result.
 */
package com.allavel.videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.allavel.R;

import java.util.ArrayList;

/**
 * The built-in player: the segments in the "urls" extra, one after another; the last one ends the screen.
 */
public class VideoPlayerActivity extends Activity {

	private ArrayList<String> urls;
	/**
	 * Index into urls of the segment now playing.
	 */
	private int current = 0;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer_activity);
		setTitle(getIntent().getStringExtra("assetName"));
		urls = getIntent().getStringArrayListExtra("urls");
		videoView = (VideoView) findViewById(R.id.VideoView01);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				current++;
				// E.g. with 3 segments, completions move current to 1, then 2, then 3; 3 equals
				// the size, so the screen finishes.
				if (current < urls.size()) {
					play();
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		// Finishing before play() keeps urls.get(0) from being reached on a null or empty list;
		// the listener above only fires after a play.
		if (urls == null || urls.isEmpty()) {
			finish();
			return;
		}
		play();
	}

	private void play() {
		// Setting a new URI on the same view replaces the previous segment.
		videoView.setVideoURI(Uri.parse(urls.get(current)));
		videoView.start();
	}
}
