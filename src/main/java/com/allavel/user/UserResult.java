package com.allavel.user;

/**
 * The outcome of an account call: the server's result code and the message for the user.
 */
public class UserResult {

	/**
	 * The login screen treats 1 as success and every other code as failure.
	 */
	private final int resultcode;
	private final String msg;

	public UserResult(int resultcode, String msg) {
		this.resultcode = resultcode;
		this.msg = msg;
	}

	public int getResultcode() {
		return resultcode;
	}

	public String getMsg() {
		return msg;
	}
}
