/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.controlpoint;

import java.util.concurrent.Future;

public interface ControlPoint {

	/** Looks for devices on the network; found ones enter the registry. */
	void search();

	/** Runs the action in the background; its callback reports the outcome. */
	Future<?> execute(ActionCallback callback);
}
