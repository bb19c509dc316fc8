/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

import upnpstub.StandInNetwork;

/** The UPnP stack: a registry of the network's devices and a control point that searches and invokes. */
public class UpnpServiceImpl {

	private final Registry registry = new Registry();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "upnp-control");
		t.setDaemon(true);
		return t;
	});

	private final ControlPoint controlPoint = new ControlPoint() {
		// Registers devices at once; in Cling, search only multicasts and replies arrive later.
		public void search() {
			for (RemoteDevice device : StandInNetwork.devices()) {
				registry.addDevice(device);
			}
		}

		public Future<?> execute(ActionCallback callback) {
			return executor.submit(callback);
		}
	};

	public UpnpServiceImpl() {
		controlPoint.search();
	}

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
