/*
 * Drives a remote DLNA renderer's AVTransport service through a Cling control point so that a
 * media controller can treat the renderer as a local player. The upnpService and
 * aVTransportservice setters must be called first: every query and command returns null, false,
 * zero or does nothing while either is unset. The three status getters send blocking queries and
 * keep each reply for up to one second, and the position, duration and state methods are built on
 * them. Playing a URL chains asynchronous actions: Stop, then SetAVTransportURI with DIDL-Lite
 * metadata, then Play.
 */
package com.allavel.dlna;

import android.content.Context;
import android.util.Log;

import com.allavel.R;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.MediaInfo;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.model.TransportStatus;

/**
 * Implements the controller's player interface; the Context passed in must also be a KsUpnpService
 * for the notification and next/previous calls to work.
 */
public class DlnaMediaPlayerControl implements DlnaMediaController.MediaPlayerControl {

	private Context mContext;
	private String TAG = "DlnaMediaPlayerControl";
	private AndroidUpnpService upnpService;
	private RemoteService aVTransportservice;

	/**
	 * Each cached reply is paired with the wall-clock millisecond time it was fetched, which the
	 * getters compare against to decide reuse.
	 */
	TransportInfo transportInfo = null;
	long transportInfoTimestamp = 0;

	PositionInfo positionInfo = null;
	long positionInfoTimestamp = 0;

	MediaInfo mediaInfo = null;
	long mediaInfoTimestamp = 0;

	int currentPosition = 0;

	public KsUpnpService getKsUpnpService() {
		// Casts the construction context, so it throws ClassCastException if that context is not a
		// KsUpnpService.
		return (KsUpnpService) mContext;
	}

	public DlnaMediaPlayerControl(Context context) {

		mContext = context;
	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	public void setUpnpService(AndroidUpnpService upnpService) {
		this.upnpService = upnpService;
	}

	public RemoteService getaVTransportservice() {
		return aVTransportservice;
	}

	public void setaVTransportservice(RemoteService aVTransportservice) {
		this.aVTransportservice = aVTransportservice;
	}

	public PositionInfo getPositionInfo() {

		// Reuse the last result for up to one second
		long currentTimeMillis = System.currentTimeMillis();
		// Reuse needs the clock to be strictly past the stored time and under one second beyond
		// it: fetched at 5000, a call at 5400 returns the cache, at 6000 or at exactly 5000 it
		// queries again.
		if (currentTimeMillis > this.positionInfoTimestamp
				&& currentTimeMillis < this.positionInfoTimestamp + 1000
				&& this.positionInfo != null) {
			return this.positionInfo;
		}

		if (aVTransportservice == null || upnpService == null)
			return null;
		Action getStatusAction = aVTransportservice.getAction("GetPositionInfo");

		ActionInvocation getStatusInvocation = new ActionInvocation(
				getStatusAction);
		// Instance 0 is the AVTransport instance addressed by every query and command here.
		getStatusInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));

		// run() executes the invocation on the calling thread, so the failure and output map can
		// be read on the next line; callers should not be on the UI thread.
		new ActionCallback.Default(getStatusInvocation, upnpService.getControlPoint()).run();

		// On failure the previous cached value and its timestamp stay untouched, but this call
		// still returns null.
		if (getStatusInvocation.getFailure() == null) {

			this.positionInfo = new PositionInfo(
					getStatusInvocation.getOutputMap());

			if (null != this.positionInfo) {
				this.positionInfoTimestamp = currentTimeMillis;
				return this.positionInfo;
			}

		}

		return null;
	}

	public TransportInfo getTransportInfo() {

		// Reuse the last result for up to one second
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis > this.transportInfoTimestamp
				&& currentTimeMillis < this.transportInfoTimestamp + 1000
				&& this.transportInfo != null) {
			return this.transportInfo;
		}

		if (aVTransportservice == null || upnpService == null)
			return null;
		// Same one-second caching and blocking query as getPositionInfo, for the GetTransportInfo
		// action.
		Action getStatusAction = aVTransportservice.getAction("GetTransportInfo");

		ActionInvocation getStatusInvocation = new ActionInvocation(
				getStatusAction);
		getStatusInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));

		new ActionCallback.Default(getStatusInvocation, upnpService.getControlPoint()).run();

		if (getStatusInvocation.getFailure() == null) {

			this.transportInfo = new TransportInfo(
					getStatusInvocation.getOutputMap());
			if (null != this.transportInfo) {
				this.transportInfoTimestamp = currentTimeMillis;
				return this.transportInfo;
			}

		}

		return null;
	}

	public MediaInfo getMediaInfo() {

		// Reuse the last result for up to one second
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis > this.mediaInfoTimestamp
				&& currentTimeMillis < this.mediaInfoTimestamp + 1000
				&& this.mediaInfo != null) {
			return this.mediaInfo;
		}

		if (aVTransportservice == null || upnpService == null)
			return null;

		// Same one-second caching and blocking query as getPositionInfo, for the GetMediaInfo
		// action.
		Action getStatusAction = aVTransportservice.getAction("GetMediaInfo");

		ActionInvocation getStatusInvocation = new ActionInvocation(
				getStatusAction);
		getStatusInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));

		new ActionCallback.Default(getStatusInvocation, upnpService.getControlPoint()).run();

		if (getStatusInvocation.getFailure() == null) {

			this.mediaInfo = new MediaInfo(getStatusInvocation.getOutputMap());
			
			if (null != this.mediaInfo) {
				this.mediaInfoTimestamp = currentTimeMillis;
				return this.mediaInfo;
			}

		}

		return null;
	}

	@Override
	public int getBufferPercentage() {

		PositionInfo positionInfo = getPositionInfo();
		if (positionInfo != null) {
			Log.v(TAG, "BufferPercentage: "
					+ positionInfo.getElapsedPercent() + ","
					+ positionInfo.getRelCount() + "/"
					+ positionInfo.getAbsCount() + ","
					+ positionInfo.getRelTime() + "/"
					+ positionInfo.getAbsTime() + ","
					+ positionInfo.getTrackDurationSeconds());

			// Reports the renderer's elapsed percentage as the buffer level, so a progress bar's
			// secondary fill tracks playback progress.
			return positionInfo.getElapsedPercent();
		}

		return 0;

	}

	public boolean isFinishing() {
		PositionInfo positionInfo = getPositionInfo();
		TransportInfo transportInfo = getTransportInfo();
		// True only when both queries succeed, at least 99 percent has elapsed, the duration check
		// holds and the renderer reports PLAYING; a null from either query makes it false.
		return positionInfo != null
				&& transportInfo != null
				&& positionInfo.getElapsedPercent() >= 99
				&& positionInfo.getTrackDurationSeconds() < positionInfo
						.getTrackElapsedSeconds() + 1000 && transportInfo.getCurrentTransportState() == TransportState.PLAYING;
	}

	@Override
	public int getCurrentPosition() {

		PositionInfo positionInfo = getPositionInfo();
		if (positionInfo != null) {
			Log.v(TAG, "currentPosition: " + positionInfo.getAbsTime() + ","
					+ positionInfo.getRelCount() + "/"
					+ positionInfo.getAbsCount() + ","
					+ positionInfo.getRelTime() + "/"
					+ positionInfo.getAbsTime() + ","
					+ positionInfo.getTrackDurationSeconds());

			// Converts elapsed seconds to milliseconds: 83 elapsed seconds gives 83000.
			return (int) (positionInfo.getTrackElapsedSeconds() * 1000);
		}

		return 0;

	}

	@Override
	public int getDuration() {

		PositionInfo positionInfo = getPositionInfo();
		if (positionInfo != null) {
			Log.v(TAG, "duration: " + positionInfo.getTrackDuration() + ","
					+ positionInfo.getRelCount() + "/"
					+ positionInfo.getAbsCount() + ","
					+ positionInfo.getRelTime() + "/"
					+ positionInfo.getAbsTime() + ","
					+ positionInfo.getTrackDurationSeconds());

			// Track duration in seconds scaled to milliseconds, as the controller interface
			// expects; 0 when the query fails.
			return (int) (positionInfo.getTrackDurationSeconds() * 1000);
		}

		return 0;
	}

	@Override
	public boolean isPlaying() {

		TransportInfo transportInfo = getTransportInfo();
		if (transportInfo != null) {

			Log.v(TAG, "state: "
					+ transportInfo.getCurrentTransportState().getValue()
					+ ",status: "
					+ transportInfo.getCurrentTransportStatus().getValue()
					+ ",speed: " + transportInfo.getCurrentSpeed());

			// Counts as playing only with an OK status and a PLAYING or TRANSITIONING state, so an
			// error status reads as not playing whatever the state.
			if (transportInfo.getCurrentTransportStatus() == TransportStatus.OK) {

				if (transportInfo.getCurrentTransportState() == TransportState.PLAYING
						|| transportInfo.getCurrentTransportState() == TransportState.TRANSITIONING) {
					return true;
				}

			}
		}

		return false;
	}

	public boolean isStopped() {

		TransportInfo transportInfo = getTransportInfo();
		if (transportInfo != null) {

			Log.v(TAG, "state: "
					+ transportInfo.getCurrentTransportState().getValue()
					+ ",status: "
					+ transportInfo.getCurrentTransportStatus().getValue()
					+ ",speed: " + transportInfo.getCurrentSpeed());

			// Only the STOPPED state counts; paused or transitioning renderers return false.
			if (transportInfo.getCurrentTransportState() == TransportState.STOPPED) {
				return true;
			}

		}

		return false;
	}

	@Override
	public void pause() {

		if (aVTransportservice != null && upnpService != null) {
			// Sent asynchronously with an empty failure handler, so a failed pause leaves no
			// trace.
			ActionCallback pauseAction = new Pause(aVTransportservice) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {

				}
			};

			upnpService.getControlPoint().execute(pauseAction);

		}
	}

	@Override
	public void seekTo(int pos) {

		if (aVTransportservice != null && upnpService != null) {

			// Splits the millisecond position into hours, minutes and seconds: 3725000 ms gives
			// 3725 s, then 1 h, 2 min, 5 s.
			int secPos = pos / 1000;

			int hour = secPos / 3600;
			int min = (secPos - hour * 3600) / 60;
			int sec = secPos - hour * 3600 - min * 60;

			// Build an HH:MM:SS target for the seek action
			String position = "";

			// Hours are written as two digits; 0 gives "00", 7 gives "07", and values of 100 or
			// more keep only their last two digits.
			if (hour <= 0) {
				position += "00";
			} else if (hour < 10) {
				position += "0" + hour;
			} else if (hour < 100) {
				position += hour;
			} else {
				position += hour % 100;
			}

			if (min <= 0 && min >= 60) {
				position += ":00";
			} else if (min < 10) {
				position += ":0" + min;
			} else if (min < 60) {
				position += ":" + min;
			}

			if (sec <= 0 && sec >= 60) {
				position += ":00";
			} else if (sec < 10) {
				position += ":0" + sec;
			} else if (sec < 60) {
				position += ":" + sec;
			}

			Log.v(TAG, "seeking to:  " + pos + "[ " + position + "][" + hour
					+ "," + min + "," + sec + "]");

			// The seek is queued asynchronously; the method returns before the renderer moves, and
			// failures are only logged.
			ActionCallback seekAction = new Seek(aVTransportservice,
					position) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.v(TAG, "seeking fails: " + defaultMsg);
				}
			};

			upnpService.getControlPoint().execute(seekAction);

		}

	}
	
	@Override
	public void start() {

		if (aVTransportservice == null || upnpService == null) return;
		
		// Play is issued without waiting; success and failure are only logged.
		ActionCallback playAction = new Play(aVTransportservice) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				Log.v(TAG, "start fails: " + defaultMsg);
			}

			@Override
			public void success(ActionInvocation invocation) {
				Log.v(TAG, "success at start playing ");
			}
		};

		upnpService.getControlPoint().execute(playAction);

	}

	public void stop() {
		if (aVTransportservice != null && upnpService != null) {

			ActionCallback stopAction = new Stop(
					aVTransportservice) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.v(TAG, "stopping fails: " + defaultMsg);
				}

				@Override
				public void success(ActionInvocation invocation) {
					Log.v(TAG, "stopping succeeds");
				}
			};

			upnpService.getControlPoint().execute(stopAction);
		}
		
		// The notification is stopped even when the Stop action could not be sent because the
		// service fields are unset.
		if (getKsUpnpService() != null) getKsUpnpService().stopNotification();
	}

	public void playUrl(final String url, final String title) {

		if (aVTransportservice == null || upnpService == null) return;
		
		// Stop the current playback first, then set the new URI either way
		ActionCallback stopAction = new Stop(aVTransportservice) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				
				try {
					// Waits one second on the callback's thread before sending the new URI, giving
					// the renderer time to settle after Stop.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.v(TAG, "stopping fails: " + defaultMsg);
				_playUrl(url, title);
			}
			@Override
			public void success(ActionInvocation invocation) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.v(TAG, "stopping succeeds");
				_playUrl(url, title);
			}
		};

		upnpService.getControlPoint().execute(stopAction);
	}

	private void _playUrl(final String url, final String title) {

		if (aVTransportservice == null || upnpService == null) return;
		
		// Fills the DIDL-Lite string resource by replacing its [res] and [title] placeholders with
		// CDATA-wrapped values, so characters such as & in the URL need no escaping.
		String template = mContext.getString(R.string.didl_lite_template);

		template = template.replace("[res]", "<![CDATA[" + url + "]]>");
		template = template.replace("[title]", "<![CDATA[" + title + "]]>");

		Log.v(TAG, "template:\"\"" + template);

		DIDLParser parser = new DIDLParser();
		// The parse result is not kept; a parse exception is printed and the URI is still sent
		// with the unchanged template.
		try {
			parser.parse(template);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sends both the plain URL and the filled template as the transport URI metadata.
		ActionCallback setAVTransportURIAction = new SetAVTransportURI(
				aVTransportservice, url, template) {

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {

				// Either argument can be null, so each is checked before logging; nothing is
				// retried on failure.
				if (operation != null) {

					Log.v(TAG, "setAVTransportURIAction fails. statuscode:"
							+ operation.getStatusCode() + ", statusmessage"
							+ operation.getStatusMessage()
							+ ", responsedetails"
							+ operation.getResponseDetails());

				}

				if (defaultMsg != null) {

					Log.v(TAG,
							"setAVTransportURIAction default failing message:"
									+ defaultMsg);

				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				
				try {
					// Pauses one second after the renderer accepts the URI and then calls start(),
					// completing the Stop, set URI, Play chain.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.v(TAG, "start playing " + url);

				start();
			}
		};

		upnpService.getControlPoint().execute(setAVTransportURIAction);

	}
	
	private DlnaMediaController mMediaController = null;
	/**
	 * Hides any previously attached controller before replacing it, so only the newest controller
	 * is visible and bound to this player.
	 */
	public void setDlnaMediaController(DlnaMediaController controller) {
		
		if (mMediaController != null) {
			mMediaController.hide();
		}
		
		mMediaController = controller;
		attachMediaController();
	}
	
	private void attachMediaController() {
		if (mMediaController != null) {
			// Registers this object as the controller's player so its buttons and progress bar
			// call back into these methods.
			mMediaController.setMediaPlayer(this);
		}
	}

	/**
	 * Delegates to the owning KsUpnpService, which must be the construction context or the cast
	 * fails.
	 */
	public void dlnaPlayNext() {
		
		((KsUpnpService)mContext).dlnaPlayNext();
	}

	public void dlnaPlayPrev() {

		((KsUpnpService)mContext).dlnaPlayPrev();
	}

}
