/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.types;

public class UnsignedIntegerFourBytes {

	private final long value;

	public UnsignedIntegerFourBytes(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
