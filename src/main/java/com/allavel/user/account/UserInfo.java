/*
 * Plain holder with getters and setters, filled by UserAccountImpl.getAccount.
 */
package com.allavel.user.account;

/**
 * A stored account: name, password, share type, and whether it comes from the AccountManager.
 */
public class UserInfo {

	private String username;
	private String password;
	/**
	 * Defaults to "0" until set, the same value getAccount uses for a missing share type.
	 */
	private String shareType = "0";
	/**
	 * False until set to true, as getAccount does.
	 */
	private boolean authAccount = false;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public boolean isAuthAccount() {
		return authAccount;
	}

	public void setAuthAccount(boolean authAccount) {
		this.authAccount = authAccount;
	}
}
