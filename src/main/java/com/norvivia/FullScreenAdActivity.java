/*
 * Shows one fullscreen ad, looked up by the SPACE_ID extra in NorviViaAdView's static map, either
 * as a cached image placed into an HTML asset template inside an AdWebView or as a cached video
 * file in a VideoView. A close button sits over the content, and image ads can also get a share
 * button and a logo. Image ads finish on their own after the ad's show time, through the shared
 * scheduler and uiHandler, unless the screen was touched first. A touch counts as a click: it
 * calls the click handler and sends click logs, and when the window next regains focus the
 * activity finishes. Every call to finish() goes through the override, which sets the same result
 * code.
 */
package com.norvivia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FullScreenAdActivity extends Activity {

	NorviViaAdInfo adInfo;
	/**
	 * Set by the first ACTION_DOWN. It stops FinishRunnable from closing the ad and makes
	 * onWindowFocusChanged finish once focus comes back.
	 */
	boolean touched = false;
	/**
	 * Static, so all instances share it, and a pending timed finish can still fire after this
	 * instance is gone. Its threads only post to uiHandler and never touch views.
	 */
	protected final static ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(3);
	private ImageButton shareButton;
	private ImageView iconView;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from
	 * scheduler threads run on the UI thread.
	 */
	private Handler uiHandler = new Handler();
	private String filePath;
	private String spaceId;
	VideoView videoView;
	FrameLayout contentLayout;
	/**
	 * Starts at 0, so the first onResume seeks to 0 and starts the video. It is reset to -1 after
	 * each restore, so a second resume without a pause does not seek again.
	 */
	private int pausedPosition;
	private AdWebView webView;
	private RelativeLayout containerLayout;
	private RelativeLayout innerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Back pressed while this layout has focus ends the ad through the overridden finish().
		contentLayout = new FrameLayout(this) {
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}

				return super.onKeyDown(keyCode, event);
			}
		};
		// Stays INVISIBLE until the picture's page has loaded or the video is in place.
		contentLayout.setVisibility(View.INVISIBLE);

		containerLayout = new RelativeLayout(this);
		containerLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		innerLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams inLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		inLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		containerLayout.addView(innerLayout, inLp);

		spaceId = getIntent().getStringExtra("SPACE_ID");
		// The ad must already be in the static map filled by NorviViaAdView; if it is missing the
		// activity finishes at once.
		adInfo = NorviViaAdView.adInfos.get(spaceId);
		touched = false;

		if (null == adInfo) {
			finish();
		} else {
			// The same cache path feeds BitmapFactory, the [IMAGE] placeholder and VideoView, so
			// the file name must match what was downloaded.
			filePath = AdUtils.getInstance().getCachePath(this) + "/" + adInfo.getFileName();
		}

		if (null == adInfo) {
			finish();
			return;
		} else {
			// Only an exact "fullscreen" type is shown. Any other value, "banner" for example,
			// ends the activity.
			if (!adInfo.attributes.get("type").equals("fullscreen")) {
				finish();
			} else {
				// Image info means a picture ad, otherwise a video ad may be
				// present
				NorviViaAdInfo.ImageInfo imageAd = adInfo.getImageInfo();

				if (null != imageAd) {
					// The decoded bitmap is only a check that the file exists and can be decoded;
					// the page loads the file by URL. A null result ends the activity before any
					// page is built.
					Bitmap fullScreenImage = BitmapFactory
							.decodeFile(filePath);

					if (null == fullScreenImage) {
						finish();
						return;
					} else {
						webView = new AdWebView(this,
								adInfo) {
							protected void onDraw(Canvas canvas) {
								super.onDraw(canvas);
							}
						};

						// For image ads this callback is the only thing that makes contentLayout
						// visible, so the ad stays hidden until the page reports it has loaded.
						webView.loadListener = new AdWebView.LoadListener() {
							@Override
							public void onLoaded() {
								contentLayout.setVisibility(View.VISIBLE);
							}
						};

						webView.clearCache(true);
						webView.clearHistory();
						InputStream is = null;
						String html = null;
						boolean templateRead = false;

						// If the template asset can't be read, the activity finishes and
						// templateRead stays false, so no page is loaded.
						try {
							is = AdUtils.openAsset(this, "1.txt");
							html = AdUtils.readString(is);
							templateRead = true;
						} catch (Exception e) {
							finish();
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (templateRead) {
							html = html.replace("[IMAGE]", "file:///"
									+ filePath);
							webView.loadDataWithBaseURL("about:blank", html,
									"text/html", "utf-8", null);
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT);
							LayoutParams p = new RelativeLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.FILL_PARENT);
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							// Clearing innerLayout first leaves the web view as its only child.
							// The share button and logo are added after it, so they draw on top.
							innerLayout.removeAllViews();
							innerLayout.addView(webView, p);
						}

						// Get the ad display time
						String adShowTime = imageAd.showTime;
						// The show time is in seconds as decimal text and defaults to 5. For
						// example, "2.5" gives 2500 ms; text that is not a number makes
						// parseDouble throw.
						if (null == adShowTime) {
							adShowTime = "5.0";
						}
						double time = Double.parseDouble(adShowTime);

						// After the display time has passed, finish the
						// fullscreen ad view; a recreated instance schedules its own finish
						scheduler.schedule(new PostFinishRunnable(),
								(long) (time * 1000), TimeUnit.MILLISECONDS);
					}
				} else if (null != adInfo.videoInfo) { // Video ads
					// A video has no page load to wait for, so playback starts and contentLayout
					// is shown at once. When playback completes, stopVideoAndFinish runs.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT);
					FrameLayout parentView = contentLayout;
					videoView = new VideoView(this);

					videoView.setVideoPath("file:///" + filePath);
					videoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								public void onCompletion(MediaPlayer mp) {
									stopVideoAndFinish();
								}
							});

					videoView.start();

					RelativeLayout rw = new RelativeLayout(this);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					rw.addView(videoView, lp);

					// Add in parent
					parentView.addView(rw, layoutParams);
					contentLayout.setVisibility(View.VISIBLE);
				} else {
					// No ad details, finish the view
					finish();
				}
			}
		}

		ImageButton button = new ImageButton(this);
		String file = "close_50x50.png";

		int length = 50;
		// Close button size: deviceType 0 with a 240 px width uses the 20x20 asset at 20 px, 480
		// px uses the 25x25 asset at 30 px, and other widths use it at 25 px. Other device types
		// use 50x50. The button sits top right with 5 px margins.
		int deviceType = AdUtils.getInstance().getDeviceType(this);

		int screenWidth = AdUtils.getInstance().getScreenWidth(this);

		if (deviceType == 0) {
			if (screenWidth == 240) {
				file = "close_20x20.png";
				length = 20;
			} else if (screenWidth == 480) {
				file = "close_25x25.png";
				length = 30;
			} else {
				file = "close_25x25.png";
				length = 25;
			}

		} else {
			file = "close_50x50.png";
			length = 50;
		}
		button.setBackgroundDrawable(AdUtils.loadDrawable(this, file));
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Finish fullscreen activity
				finish();
			}
		});

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				length, length);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.setMargins(0, 5, 5, 0);

		containerLayout.addView(button, lp);

		// The share button appears only for image ads whose share mode is not "none". On
		// deviceType 0, a 240 px width gives 50 px, 320 gives 60, and other widths scale 75 by
		// width/480 (720 px gives 112.5, cast to 112). Other device types use 90.
		if (null != adInfo.shareInfo && !adInfo.shareInfo.mode.equals("none")
				&& null == adInfo.videoInfo) { // Show Share button

			// This local name hides the field, so the share button goes into innerLayout at the
			// bottom right over the web view.
			RelativeLayout containerLayout = innerLayout;
			shareButton = new ImageButton(FullScreenAdActivity.this);
			String shareFile = "share90x90.png";
			double width = 90;
			double height = 90;
			if (deviceType == 0) {
				if (screenWidth == 240) {
					shareFile = "share50x50.png";
					width = 50;
					height = 50;
				} else if (screenWidth == 320) {
					shareFile = "share50x50.png";
					width = 60;
					height = 60;
				} else {
					width = screenWidth / 480.0 * 75.0;
					height = width;
				}
			} else {
				width = 90;
				height = 90;
			}
			Drawable drawable = AdUtils.loadDrawable(this, shareFile);
			shareButton.setBackgroundDrawable(drawable);
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, adInfo.shareText);
					sendIntent.putExtra(Intent.EXTRA_TEXT, adInfo.shareText);
					if (null != sendIntent) {
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, ""));
					}
				}
			});

			lp = new RelativeLayout.LayoutParams((int) width, (int) height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			containerLayout.addView(shareButton, lp);
		}

		// Show the norviVia tag if all conditions have been fulfilled
		if (adInfo.showLogo && null == adInfo.videoInfo) {
			iconView = new ImageView(this) {
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
				}
			};
			String logoFile = "480x800_1.png";
			if (deviceType == 0) {
				if (screenWidth == 240) {
					logoFile = "240x320_1.png";
				} else if (screenWidth == 320) {
					logoFile = "320x480_1.png";
				}
			} else {
				logoFile = "480x800_1.png";
			}

			Drawable drawable = AdUtils.loadDrawable(FullScreenAdActivity.this,
					logoFile);
			iconView.setBackgroundDrawable(drawable);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			// The logo's own wrapper, also hiding the field, pins the logo to the bottom left
			// inside innerLayout.
			RelativeLayout containerLayout = new RelativeLayout(this);
			containerLayout.addView(iconView, lp1);
			innerLayout.addView(containerLayout);
		}
		// The field containerLayout holds both innerLayout and the close button and fills the
		// whole screen.
		contentLayout.addView(containerLayout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setContentView(contentLayout);

		// An impression is logged only on first creation, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			NorviViaAdView.sendImpressAdLog(adInfo);
		}
	}

	private void stopVideoAndFinish() {
		if (videoView != null) {
			videoView.stopPlayback();
			// With videoView cleared, onPause and onResume no longer touch the stopped player.
			videoView = null;
		}
		finish();
	}

	/**
	 * Runs on a scheduler thread and only hands the finish over to the UI thread.
	 */
	private final class PostFinishRunnable implements Runnable {
		@Override
		public void run() {
			uiHandler.post(new FinishRunnable());
		}
	};

	private final class FinishRunnable implements Runnable {
		@Override
		public void run() {
			// Once touched, the timer no longer closes the ad. Focus change, the close button or
			// back end it instead.
			if (!touched) {
				FullScreenAdActivity.this.finish();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_DOWN counts as a new click and sends click logs again, so three taps report
		// three clicks. All events are consumed.
		if (android.view.MotionEvent.ACTION_DOWN == event.getAction()) {
			touched = true;
			AdClickHandler adListener = adInfo.clickHandler;
			if (null != adListener) {
				adListener.onAdClick(this, adInfo);
			}
			if (null != videoView) {
				videoView.stopPlayback();
			}
			NorviViaAdView.sendClickAdLog(adInfo);
		} else {
			super.onTouchEvent(event);
		}

		return true;
	}

	@Override
	public void finish() {
		// The code is set before super.finish(), so the activity that called
		// startActivityForResult receives it on every way out.
		setResult(16711698);
		super.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// After a click, regaining focus (for example when returning from what the click handler
		// opened) closes the ad.
		if (touched && hasFocus) {
			finish();
		} else {
			super.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	protected void onPause() {
		if (videoView != null) {
			videoView.pause();
			// The position is read after pausing, so onResume continues from where playback
			// stopped.
			pausedPosition = videoView.getCurrentPosition();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (videoView != null && pausedPosition >= 0) {
			videoView.seekTo(pausedPosition);
			videoView.start();

			pausedPosition = -1;
		}
		super.onResume();
	}

}
