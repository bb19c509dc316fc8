/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

/** The devices known on the network, and who listens for changes. */
public class Registry {

	private final List<Device> devices = new ArrayList<Device>();
	private final List<RegistryListener> listeners = new ArrayList<RegistryListener>();

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	public synchronized void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	/** Adds a device that discovery found, and tells the listeners. */
	public void addDevice(RemoteDevice device) {
		List<RegistryListener> told;
		synchronized (this) {
			if (devices.contains(device)) {
				return;
			}
			devices.add(device);
			told = new ArrayList<RegistryListener>(listeners);
		}
		for (RegistryListener l : told) {
			l.remoteDeviceAdded(this, device);
		}
	}

	public void removeAllRemoteDevices() {
		List<Device> removed;
		List<RegistryListener> told;
		synchronized (this) {
			removed = new ArrayList<Device>(devices);
			devices.clear();
			told = new ArrayList<RegistryListener>(listeners);
		}
		for (Device d : removed) {
			for (RegistryListener l : told) {
				l.remoteDeviceRemoved(this, (RemoteDevice) d);
			}
		}
	}
}
