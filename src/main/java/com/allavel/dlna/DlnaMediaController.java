/*
 * Binds the inflated controls to a MediaPlayerControl: pause, stop and seek hand their player
 * calls to short-lived worker threads through background, which does nothing without a player,
 * while next and previous call the player directly on the main thread. show starts one polling
 * thread that reads position, duration and play state each second and posts the display update to
 * the main looper; hide clears the shared showing flag, which ends that loop at its next check.
 * setMediaPlayer therefore has to come before the controls are used.
 */
package com.allavel.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allavel.R;

/**
 * The TV's remote control (layout media_controller): play and pause, seek, stop, next, previous and share to TV,
 * over a MediaPlayerControl. While shown it polls the player off the main thread once a second.
 */
public class DlnaMediaController extends LinearLayout {

	public interface MediaPlayerControl {
		void start();

		void pause();

		void stop();

		void seekTo(int pos);

		int getDuration();

		int getCurrentPosition();

		int getBufferPercentage();

		boolean isPlaying();

		boolean isStopped();

		boolean isFinishing();

		void dlnaPlayNext();

		void dlnaPlayPrev();
	}

	private MediaPlayerControl player;
	private View.OnClickListener shareToTvListener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean showing;
	private final SeekBar progress;
	private final TextView current;
	private final TextView duration;
	private final Button pauseButton;

	public DlnaMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this);
		progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		current = (TextView) findViewById(R.id.time_current);
		duration = (TextView) findViewById(R.id.time);
		pauseButton = (Button) findViewById(R.id.pause);
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				background(new Runnable() {
					public void run() {
						// The state is read on the worker thread, so the toggle follows the
						// renderer rather than the label, which catches up at the next poll.
						if (player.isPlaying()) {
							player.pause();
						} else {
							player.start();
						}
					}
				});
			}
		});
		findViewById(R.id.stop).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				background(new Runnable() {
					public void run() {
						player.stop();
					}
				});
			}
		});
		findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				player.dlnaPlayNext();
			}
		});
		findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				player.dlnaPlayPrev();
			}
		});
		findViewById(R.id.share_to_tv).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickShareToTvButton();
			}
		});
		// The bar works in thousandths of the duration, so any length maps onto 0 to 1000.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, final int value, boolean fromUser) {
				// The poll's own setProgress calls arrive with fromUser false, so updating the bar
				// never triggers a seek.
				if (fromUser && player != null) {
					background(new Runnable() {
						public void run() {
							// Long arithmetic keeps the product from overflowing int: value 500 of
							// a 10,000,000 ms duration gives 5,000,000,000 / 1000 = 5,000,000 ms.
							player.seekTo((int) ((long) player.getDuration() * value / 1000));
						}
					});
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		// Starts hidden; show makes it visible.
		setVisibility(GONE);
	}

	/** The player's calls may block on the network: they run on a worker thread. */
	private void background(Runnable task) {
		// Without a player the task is dropped, so a tap before setMediaPlayer does nothing.
		if (player != null) {
			new Thread(task, "dlna-control").start();
		}
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
	}

	public void setShareToTvListeners(View.OnClickListener listener) {
		shareToTvListener = listener;
	}

	public void clickShareToTvButton() {
		if (shareToTvListener != null) {
			shareToTvListener.onClick(findViewById(R.id.share_to_tv));
		}
	}

	/**
	 * Formats milliseconds as h:mm:ss, truncating: 3,725,400 ms is 3725 s, shown as 1:02:05.
	 */
	private static String time(int ms) {
		int s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public void show() {
		setVisibility(VISIBLE);
		// Returns early while the flag is set, so repeated show calls do not each start a poll
		// thread.
		if (showing) {
			return;
		}
		showing = true;
		new Thread(new Runnable() {
			public void run() {
				while (showing) {
					// The field is read once per pass, so a player swapped mid-pass does not mix
					// its values with the old one's.
					final MediaPlayerControl p = player;
					if (p != null) {
						final int pos = p.getCurrentPosition();
						final int total = p.getDuration();
						final boolean playing = p.isPlaying();
						main.post(new Runnable() {
							public void run() {
								current.setText(time(pos));
								duration.setText(time(total));
								// Same thousandths scale, guarded against a zero duration:
								// position 1,800,000 of 7,200,000 gives 250.
								progress.setProgress(total == 0 ? 0 : (int) ((long) pos * 1000 / total));
								pauseButton.setText(playing ? "暂停" : "播放");
								pauseButton.setCompoundDrawablesWithIntrinsicBounds(0,
										playing ? R.drawable.dlna_pause : R.drawable.dlna_play, 0, 0);
							}
						});
					}
					// An interrupt ends the loop at once instead of waiting for hide.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "dlna-poll").start();
	}

	public void hide() {
		// The loop exits after its current sleep, so an update already posted may still arrive
		// after hiding.
		showing = false;
		setVisibility(GONE);
	}
}
