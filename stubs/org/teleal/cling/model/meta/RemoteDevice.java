/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.types.ServiceType;

public class RemoteDevice extends Device {

	private final List<RemoteService> services = new ArrayList<RemoteService>();

	public RemoteDevice(String udn, DeviceDetails details) {
		super(udn, details);
	}

	public void addService(RemoteService service) {
		services.add(service);
	}

	/** The device's service of that type, or null. */
	public RemoteService findService(ServiceType type) {
		for (RemoteService s : services) {
			if (s.getServiceType().equals(type)) {
				return s;
			}
		}
		return null;
	}
}
