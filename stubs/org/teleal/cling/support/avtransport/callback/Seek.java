/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

public abstract class Seek extends ActionCallback {

	public Seek(Service service, String relativeTimeTarget) {
		super(new ActionInvocation(service.getAction("Seek")));
		actionInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
		actionInvocation.setInput("Unit", "REL_TIME");
		actionInvocation.setInput("Target", relativeTimeTarget);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
