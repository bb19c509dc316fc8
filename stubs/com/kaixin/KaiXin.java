/*
 * Stand-in for the KaiXin SDK client over the KaiXin network of socialstub: password-grant tokens, the user,
 * adding a fan, and posting a record, each through the client's current token.
 */
package com.kaixin;

import kx2_4j.User;
import kx2_4j.http.AccessToken;

import socialstub.SocialNetwork;

public class KaiXin {

	private SocialNetwork.Account account;

	public KaiXin(String key, String secret) {
	}

	private static SocialNetwork kaixin() {
		return SocialNetwork.get("kaixin");
	}

	public AccessToken requestAccessToken(String user, String password) throws Exception {
		account = kaixin().login(user, password);
		if (account == null) {
			throw new Exception("invalid_grant");
		}
		SocialNetwork.Account a = account;
		return new AccessToken(a.token, a.secret);
	}

	public User showUser(AccessToken token) {
		SocialNetwork.Account a = kaixin().byToken(token.getToken());
		return a == null ? null : new User(a.uid, a.name);
	}

	public boolean isAccessToken(String user, String password) {
		try {
			requestAccessToken(user, password);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void addFan(String uid) {
		if (account != null) {
			account.follows.add(uid.trim());
		}
	}

	public boolean sendRecord(String text, String imageUrl) {
		if (account == null) {
			return false;
		}
		account.posts.add(imageUrl == null ? text : text + " [" + imageUrl + "]");
		return true;
	}
}
