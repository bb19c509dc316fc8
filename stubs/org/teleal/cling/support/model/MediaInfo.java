/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.support.model;

import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;

public class MediaInfo {

	private final Map<String, ActionArgumentValue> args;

	public MediaInfo(Map<String, ActionArgumentValue> args) {
		this.args = args;
	}

	public String getCurrentURI() {
		return args.get("CurrentURI").toString();
	}
}
