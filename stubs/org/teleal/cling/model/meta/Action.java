/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

public class Action {

	private final String name;
	private final Service service;

	public Action(String name, Service service) {
		this.name = name;
		this.service = service;
	}

	public String getName() {
		return name;
	}

	public Service getService() {
		return service;
	}
}
