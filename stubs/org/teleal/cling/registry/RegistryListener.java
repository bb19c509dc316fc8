/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;

public interface RegistryListener {

	void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device);

	void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex);

	void remoteDeviceAdded(Registry registry, RemoteDevice device);

	void remoteDeviceRemoved(Registry registry, RemoteDevice device);

	void localDeviceAdded(Registry registry, LocalDevice device);

	void localDeviceRemoved(Registry registry, LocalDevice device);
}
