/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.support.model;

import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;

/** GetPositionInfo's outputs; times are "H:MM:SS". */
public class PositionInfo {

	private final Map<String, ActionArgumentValue> args;

	public PositionInfo(Map<String, ActionArgumentValue> args) {
		this.args = args;
	}

	private static long seconds(String time) {
		String[] p = time.split(":");
		return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
	}

	public String getTrackDuration() {
		return args.get("TrackDuration").toString();
	}

	public String getRelTime() {
		return args.get("RelTime").toString();
	}

	public String getAbsTime() {
		return args.get("AbsTime").toString();
	}

	public int getRelCount() {
		return Integer.parseInt(args.get("RelCount").toString());
	}

	public int getAbsCount() {
		return Integer.parseInt(args.get("AbsCount").toString());
	}

	public long getTrackDurationSeconds() {
		return seconds(getTrackDuration());
	}

	public long getTrackElapsedSeconds() {
		return seconds(getRelTime());
	}

	public int getElapsedPercent() {
		long duration = getTrackDurationSeconds();
		return duration == 0 ? 0 : (int) (getTrackElapsedSeconds() * 100 / duration);
	}
}
