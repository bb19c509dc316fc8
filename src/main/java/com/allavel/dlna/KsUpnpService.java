/*
 * Owns a cling UpnpServiceImpl, created in onCreate and shut down in onDestroy, and lends bound
 * clients its registry and control point through the binder. A client first picks a renderer with
 * setRendererDevice, which hands the binder and the device's AVTransport service to the
 * DlnaMediaPlayerControl, then fills the play list with one of the dlna methods. Each of those
 * reaches playback through play, which moves currentItemIndex, asks the control to play the item's
 * URL and refreshes the ongoing notification.
 */
package com.allavel.dlna;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.allavel.R;

import java.util.LinkedList;

import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.Registry;

/**
 * The UPnP stack while the app pushes to a TV: the chosen renderer and its AVTransport service, the play list
 * and its position, the control over the renderer, and an ongoing notification while a push is on.
 */
public class KsUpnpService extends Service {

	/**
	 * One fixed id, so each new item replaces the same notification and stopNotification can
	 * cancel it.
	 */
	private static final int NOTIFICATION_ID = 0x5d1a;

	public class KsUpnpBinder extends Binder implements AndroidUpnpService {
		public KsUpnpService getService() {
			return KsUpnpService.this;
		}

		public Registry getRegistry() {
			return upnp.getRegistry();
		}

		public ControlPoint getControlPoint() {
			return upnp.getControlPoint();
		}
	}

	/**
	 * One binder for the service's life; setRendererDevice also passes it to the control.
	 */
	private final KsUpnpBinder binder = new KsUpnpBinder();
	private UpnpServiceImpl upnp;
	private DlnaMediaPlayerControl mediaControl;
	private RemoteDevice currentRemoteDevice;
	private RemoteService currentAVTransportService;
	private final LinkedList<VideoInfo> videoList = new LinkedList<VideoInfo>();
	/**
	 * -1 means nothing has been played; play sets it only to an index inside the list at that
	 * moment.
	 */
	private int currentItemIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		upnp = new UpnpServiceImpl();
		mediaControl = new DlnaMediaPlayerControl(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// The notification is cancelled before the UPnP stack is shut down.
		stopNotification();
		upnp.shutdown();
		super.onDestroy();
	}

	public DlnaMediaPlayerControl getMediaControl() {
		return mediaControl;
	}

	public RemoteDevice getCurrentRemoteDevice() {
		return currentRemoteDevice;
	}

	public RemoteService getCurrentAVTransportService() {
		return currentAVTransportService;
	}

	public int getCurrentItemIndex() {
		return currentItemIndex;
	}

	public LinkedList<VideoInfo> getCurrentVideoList() {
		return videoList;
	}

	public CharSequence[] getCurrentPlaylistNames() {
		CharSequence[] names = new CharSequence[videoList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = videoList.get(i).displayName;
		}
		return names;
	}

	/** The renderer that pushes go to; the control talks to its AVTransport service. */
	public void setRendererDevice(RemoteDevice device) {
		currentRemoteDevice = device;
		// Looks up AVTransport version 1 on the chosen device; the control sends its transport
		// commands to this service.
		currentAVTransportService = device.findService(new UDAServiceType("AVTransport", 1));
		mediaControl.setUpnpService(binder);
		mediaControl.setaVTransportservice(currentAVTransportService);
	}

	/** Replaces the play list and plays its first item. */
	public void dlnaPlay(LinkedList<VideoInfo> list) {
		// Clearing first makes index 0 the first item of the new list.
		videoList.clear();
		videoList.addAll(list);
		play(0);
	}

	/** Adds to the play list; plays only when nothing was playing. */
	public void dlnaEnqueue(LinkedList<VideoInfo> list) {
		videoList.addAll(list);
		// A negative index means nothing has been played, so the first queued item starts;
		// otherwise the current item keeps playing.
		if (currentItemIndex < 0) {
			play(0);
		}
	}

	/** Adds to the play list and plays the first added item. */
	public void dlnaEnqueueAndPlay(LinkedList<VideoInfo> list) {
		// The old size is the index of the first added item: with 3 queued and 2 added, play(3)
		// starts the first new one; an empty addition makes it equal the size, which play ignores.
		int first = videoList.size();
		videoList.addAll(list);
		play(first);
	}

	public void dlnaPlayNext() {
		// At the last item nothing happens; the list does not wrap round.
		if (currentItemIndex + 1 < videoList.size()) {
			play(currentItemIndex + 1);
		}
	}

	public void dlnaPlayPrev() {
		if (currentItemIndex > 0) {
			play(currentItemIndex - 1);
		}
	}

	private void play(int index) {
		// An index out of range, including any index on an empty list, leaves the index and the
		// notification unchanged.
		if (index < 0 || index >= videoList.size()) {
			return;
		}
		currentItemIndex = index;
		VideoInfo item = videoList.get(index);
		mediaControl.playUrl(item.url, item.displayName);
		// Refreshed after each play request, so the notification title follows the current item.
		showNotification(item.displayName);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String title) {
		// Tapping the notification opens DlnaControlActivity.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DlnaControlActivity.class), 0);
		Notification notification = new Notification(R.drawable.kshttv, title, System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.dlna_service_is_running), title, open);
		// Ongoing, so the user cannot swipe it away while a push runs; stopNotification or
		// onDestroy removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	public void stopNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
