/*
 * Mutable holder for a social platform's name and type, plus the bound account's name, password
 * and tokens. serializationJSON writes every field into one JSON string.
 */
package com.allavel.user;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social platform, and, once bound, the account on it.
 */
public class ShareObject {

	private String sharename;
	private int sharetype;
	private String shareusername;
	private String sharepassword;
	private String access_token;
	private String access_token_secret;

	/**
	 * No-argument form for filling every field through the setters.
	 */
	public ShareObject() {
	}

	/**
	 * Names the platform only; the account fields stay null until bound.
	 */
	public ShareObject(String sharename, int sharetype) {
		this.sharename = sharename;
		this.sharetype = sharetype;
	}

	public String getSharename() {
		return sharename;
	}

	public void setSharename(String sharename) {
		this.sharename = sharename;
	}

	public int getSharetype() {
		return sharetype;
	}

	public void setSharetype(int sharetype) {
		this.sharetype = sharetype;
	}

	public String getShareusername() {
		return shareusername;
	}

	public void setShareusername(String shareusername) {
		this.shareusername = shareusername;
	}

	public String getSharepassword() {
		return sharepassword;
	}

	public void setSharepassword(String sharepassword) {
		this.sharepassword = sharepassword;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token_secret() {
		return access_token_secret;
	}

	public void setAccess_token_secret(String access_token_secret) {
		this.access_token_secret = access_token_secret;
	}

	/**
	 * Keys match the field names. With org.json, putting a null value removes that key, so unset
	 * fields are simply absent.
	 */
	public String serializationJSON() {
		try {
			return new JSONObject().put("sharename", sharename).put("sharetype", sharetype)
					.put("shareusername", shareusername).put("sharepassword", sharepassword)
					.put("access_token", access_token).put("access_token_secret", access_token_secret).toString();
		} catch (JSONException e) {
			// A JSON failure yields an empty string rather than an exception.
			return "";
		}
	}
}
