/*
 * Stand-in for the Sina Weibo SDK (weibo4j, OAuth2 API) over the Sina network of socialstub: the authorize URL,
 * the code-for-token exchange, and the user, follow and publish calls the app makes with the token.
 */
package weibo4j;

import socialstub.SocialNetwork;

import weibo4j.http.AccessToken2;
import weibo4j.model.Status;
import weibo4j.model.User;

public class WeiboOauth2 {

	/** The authorize page of the stand-in; it redirects to the app's callback with ?code=... */
	public static String AUTHORIZE_URL = "http://localhost:18089/sina/oauth2/authorize";

	public static String token;
	public static String userId;
	public static int resultCode;

	private static SocialNetwork sina() {
		return SocialNetwork.get("sina");
	}

	public void setToken(String token) {
		WeiboOauth2.token = token;
	}

	public String getRequestToken() {
		return AUTHORIZE_URL + "?redirect_uri=http://www.oauth-callback.example/callback";
	}

	public AccessToken2 getAccessToken(String code) {
		SocialNetwork.Account a = sina().redeem(code);
		if (a == null) {
			throw new IllegalArgumentException("invalid code");
		}
		token = a.token;
		userId = a.uid;
		return new AccessToken2(a.token, a.uid, "86400");
	}

	private SocialNetwork.Account me() {
		SocialNetwork.Account a = sina().byToken(token);
		if (a == null) {
			resultCode = 21332;
			throw new IllegalStateException("invalid token");
		}
		resultCode = 0;
		return a;
	}

	public User showUser(String uid) {
		me();
		SocialNetwork.Account a = sina().byUid(uid);
		return a == null ? null : new User(a.uid, a.name);
	}

	public User createfriends(String uid) {
		me().follows.add(uid);
		return new User(uid, uid);
	}

	public Status publishMsg(String text, String imagePath) {
		me().posts.add(imagePath == null ? text : text + " [" + imagePath + "]");
		// Every status gets this fixed source, unlike the SDK, whose status carries the source the
		// server returns.
		return new Status("allavel");
	}
}
