/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.types.ServiceType;

/** A service on a device of the network: invoking an action sends it there and fills in the outcome. */
public abstract class RemoteService extends Service {

	protected RemoteService(ServiceType serviceType, String... actionNames) {
		super(serviceType, actionNames);
	}

	/** Performs the invocation on the device: its outputs, or its failure. */
	public abstract void invoke(ActionInvocation invocation);
}
