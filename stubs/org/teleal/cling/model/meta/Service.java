/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.types.ServiceType;

public abstract class Service {

	private final ServiceType serviceType;
	private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

	protected Service(ServiceType serviceType, String... actionNames) {
		this.serviceType = serviceType;
		for (String name : actionNames) {
			actions.put(name, new Action(name, this));
		}
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public boolean hasActions() {
		return !actions.isEmpty();
	}

	public Action getAction(String name) {
		return actions.get(name);
	}
}
