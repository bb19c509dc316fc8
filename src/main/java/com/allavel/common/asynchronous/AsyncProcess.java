package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The work that Asynchronous runs on its worker thread; what it sets with setCallbackParameter reaches the callback.
 */
public abstract class AsyncProcess {

	/**
	 * Written on the worker thread and read on the main thread after the post.
	 */
	final Map<String, Object> callbackParameters = new HashMap<String, Object>();

	/**
	 * Asynchronous ignores the returned int. Throwing routes to the exception handler instead.
	 */
	public abstract int process(Context context, Map<String, Object> inputparameter) throws Exception;

	public void setCallbackParameter(String key, Object value) {
		callbackParameters.put(key, value);
	}

	/** The map the callback receives. */
	public Map<String, Object> getOutputparameter() {
		return callbackParameters;
	}
}
