/* Stand-in for the Cling 1.x UPnP library (org.teleal.cling), which no registry serves: only the members the app calls. */
package org.teleal.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Action;

public class ActionInvocation {

	private final Action action;
	private final Map<String, Object> input = new HashMap<String, Object>();
	private final Map<String, ActionArgumentValue> output = new HashMap<String, ActionArgumentValue>();
	private ActionException failure;

	public ActionInvocation(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * Stores any name as given, unlike Cling, whose setInput rejects a name the action does not
	 * declare.
	 */
	public void setInput(String name, Object value) {
		input.put(name, value);
	}

	public Object getInput(String name) {
		return input.get(name);
	}

	public void setOutput(String name, Object value) {
		output.put(name, new ActionArgumentValue(value));
	}

	public Map<String, ActionArgumentValue> getOutputMap() {
		return output;
	}

	public ActionException getFailure() {
		return failure;
	}

	public void setFailure(ActionException failure) {
		this.failure = failure;
	}
}
