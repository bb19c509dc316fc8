/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.types;

public class UDAServiceType extends ServiceType {

	public UDAServiceType(String type, int version) {
		super("schemas-upnp-org", type, version);
	}
}
