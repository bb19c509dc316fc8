/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;

/** An action invocation with its outcome callbacks; run() invokes it on the service's device. */
public abstract class ActionCallback implements Runnable {

	protected final ActionInvocation actionInvocation;
	protected ControlPoint controlPoint;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this(actionInvocation, null);
	}

	protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
		this.actionInvocation = actionInvocation;
		this.controlPoint = controlPoint;
	}

	public void run() {
		((RemoteService) actionInvocation.getAction().getService()).invoke(actionInvocation);
		if (actionInvocation.getFailure() == null) {
			success(actionInvocation);
		} else {
			// Status is fixed at 500 here, whereas Cling passes the response the device actually
			// sent.
			failure(actionInvocation, new UpnpResponse(500, "Internal Server Error"), actionInvocation.getFailure().getMessage());
		}
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	/** Runs where it is called and only records the outcome in the invocation. */
	public static class Default extends ActionCallback {

		public Default(ActionInvocation actionInvocation, ControlPoint controlPoint) {
			super(actionInvocation, controlPoint);
		}

		public void success(ActionInvocation invocation) {
		}

		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		}
	}
}
