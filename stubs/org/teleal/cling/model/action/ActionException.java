/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.action;

public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionException(String message) {
		super(message);
	}
}
