package com.allavel.common;

/**
 * An error whose message is shown to the user.
 */
public class KSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * msg is shown to the user, so it must read well.
	 */
	public KSException(String msg) {
		super(msg);
	}
}
