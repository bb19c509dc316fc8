/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.support.model;

import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;

public class TransportInfo {

	private final Map<String, ActionArgumentValue> args;

	public TransportInfo(Map<String, ActionArgumentValue> args) {
		this.args = args;
	}

	public TransportState getCurrentTransportState() {
		return TransportState.valueOf(args.get("CurrentTransportState").toString());
	}

	public TransportStatus getCurrentTransportStatus() {
		return TransportStatus.valueOf(args.get("CurrentTransportStatus").toString());
	}

	public String getCurrentSpeed() {
		return args.get("CurrentSpeed").toString();
	}
}
