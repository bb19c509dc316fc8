/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.support.model;

public enum TransportStatus {
	OK, ERROR_OCCURRED;

	public String getValue() {
		return name();
	}
}
