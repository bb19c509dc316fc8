/*
 * Stores the app's account in the system AccountManager. Adding an account first asks to remove
 * all existing ones, and reading takes the first account of the type. The share type travels as a
 * string in the account's user data and reads back as "0" when absent. The nested authenticator,
 * returned as a binder for the system, answers an add-account request with an intent for the login
 * screen and returns null for every other request.
 */
package com.allavel.user.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.allavel.R;
import com.allavel.user.UserLoginActivity;

/**
 * The app's account in the system AccountManager (type R.string.account_type), with its share type as user data.
 */
public class UserAccountImpl implements UserAccountInterface {

	/**
	 * User-data key under which the share type is stored.
	 */
	private static final String SHARE_TYPE = "sharetype";

	/**
	 * All accounts of the type named by R.string.account_type; an empty array when there are none.
	 */
	private static Account[] accounts(Context context) {
		return AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
	}

	public UserInfo getAccount(Context context) {
		Account[] accounts = accounts(context);
		// Without an account the result is null, so callers must check before use.
		if (accounts.length == 0) {
			return null;
		}
		AccountManager am = AccountManager.get(context);
		UserInfo ui = new UserInfo();
		// Only the first account is read if several exist.
		ui.setUsername(accounts[0].name);
		ui.setPassword(am.getPassword(accounts[0]));
		String shareType = am.getUserData(accounts[0], SHARE_TYPE);
		// An account stored without a share type reads as "0", the same as the default in
		// UserInfo.
		ui.setShareType(shareType == null ? "0" : shareType);
		ui.setAuthAccount(true);
		return ui;
	}

	public boolean addAccount(String username, String password, int shareType, Context context) {
		// Removal of the existing accounts is requested before the new one is added.
		// addAccountExplicitly returns false when the account cannot be added, for example when
		// one with the same name and type already exists.
		removeAccount(context);
		Bundle data = new Bundle();
		// The int is stored as its decimal string, e.g. 2 becomes "2", which getAccount returns as
		// is.
		data.putString(SHARE_TYPE, String.valueOf(shareType));
		return AccountManager.get(context).addAccountExplicitly(
				new Account(username, context.getString(R.string.account_type)), password, data);
	}

	@SuppressWarnings("deprecation")
	public boolean removeAccount(Context context) {
		// Uses the deprecated removeAccount without a callback; the outcome is not awaited, and
		// true is returned whatever it is.
		for (Account a : accounts(context)) {
			AccountManager.get(context).removeAccount(a, null, null);
		}
		return true;
	}

	public IBinder getIBinder(Service service, Intent intent) {
		// A new Authenticator is built for each bind.
		return new Authenticator(service).getIBinder();
	}

	/** Adding an account from the system settings opens the login screen. */
	static class Authenticator extends AbstractAccountAuthenticator {

		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Bundle result = new Bundle();
			// KEY_INTENT makes the AccountManager launch UserLoginActivity rather than receive an
			// account directly.
			result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, UserLoginActivity.class));
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Null here and in each request below: none of them is served.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
