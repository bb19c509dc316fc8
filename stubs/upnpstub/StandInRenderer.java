/*
 * Stand-in for a DLNA media renderer (a TV), a device that cannot be had here: its AVTransport service keeps the
 * transport state (URI and metadata, playing, paused, stopped, position and duration, seek) so a run can read it.
 */
package upnpstub;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.TransportState;

public class StandInRenderer extends RemoteDevice {

	/** Every media item lasts this long. */
	public static final int DURATION_SECONDS = 1200;

	public volatile String uri;
	public volatile String metadata;
	public volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
	/** The actions received, in order. */
	public final List<String> actions = new ArrayList<String>();
	private long positionSeconds;
	private long playingSince;

	StandInRenderer(String udn, String name) {
		super(udn, new DeviceDetails(name));
		addService(new RemoteService(new UDAServiceType("AVTransport", 1), "SetAVTransportURI", "Play", "Pause",
				"Stop", "Seek", "GetPositionInfo", "GetTransportInfo", "GetMediaInfo") {
			@Override
			public void invoke(ActionInvocation invocation) {
				perform(invocation);
			}
		});
	}

	/** Seconds into the current item. */
	public synchronized long position() {
		long p = positionSeconds;
		if (state == TransportState.PLAYING) {
			p += (System.currentTimeMillis() - playingSince) / 1000;
		}
		return Math.min(p, DURATION_SECONDS);
	}

	private static String time(long s) {
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private synchronized void perform(ActionInvocation inv) {
		String name = inv.getAction().getName();
		if (!name.startsWith("Get")) {
			actions.add(name);
		}
		switch (name) {
		case "SetAVTransportURI":
			uri = String.valueOf(inv.getInput("CurrentURI"));
			metadata = String.valueOf(inv.getInput("CurrentURIMetaData"));
			positionSeconds = 0;
			state = TransportState.STOPPED;
			break;
		case "Play":
			if (uri == null) {
				inv.setFailure(new ActionException("701 Transition not available"));
			} else if (state != TransportState.PLAYING) {
				playingSince = System.currentTimeMillis();
				state = TransportState.PLAYING;
			}
			break;
		case "Pause":
			positionSeconds = position();
			state = TransportState.PAUSED_PLAYBACK;
			break;
		case "Stop":
			positionSeconds = 0;
			state = uri == null ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
			break;
		case "Seek": {
			// Reads Target only as H:MM:SS and ignores the Unit argument, unlike the UPnP
			// AVTransport Seek action, which names the kind of target (for example REL_TIME) in
			// Unit.
			String[] t = String.valueOf(inv.getInput("Target")).split(":");
			positionSeconds = Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
			playingSince = System.currentTimeMillis();
			break;
		}
		case "GetPositionInfo":
			inv.setOutput("Track", 1);
			inv.setOutput("TrackDuration", time(uri == null ? 0 : DURATION_SECONDS));
			inv.setOutput("TrackURI", uri);
			inv.setOutput("RelTime", time(position()));
			inv.setOutput("AbsTime", time(position()));
			inv.setOutput("RelCount", position());
			inv.setOutput("AbsCount", position());
			break;
		case "GetTransportInfo":
			inv.setOutput("CurrentTransportState", state.getValue());
			inv.setOutput("CurrentTransportStatus", "OK");
			inv.setOutput("CurrentSpeed", "1");
			break;
		case "GetMediaInfo":
			// Sets only CurrentURI, whereas the UPnP AVTransport GetMediaInfo action also returns
			// values such as NrTracks, MediaDuration and CurrentURIMetaData.
			inv.setOutput("CurrentURI", uri);
			break;
		default:
			inv.setFailure(new ActionException("401 Invalid Action"));
		}
	}
}
