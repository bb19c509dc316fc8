/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

/** A UPnP device; two are the same device when their UDN is. */
public abstract class Device {

	private final String udn;
	private final DeviceDetails details;

	protected Device(String udn, DeviceDetails details) {
		this.udn = udn;
		this.details = details;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public String getDisplayString() {
		return details.getFriendlyName();
	}

	/**
	 * Always true here; Cling checks that each service has its actions.
	 */
	public boolean isFullyHydrated() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && ((Device) o).udn.equals(udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}
}
