/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {

	public LocalDevice(String udn, DeviceDetails details) {
		super(udn, details);
	}
}
