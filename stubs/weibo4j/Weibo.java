/*
 * Stand-in for the Sina Weibo SDK client (weibo4j, v1 API, basic authentication) over the Sina network of
 * socialstub: verify the credentials, post a status, follow a user.
 */
package weibo4j;

import socialstub.SocialNetwork;

public class Weibo {

	private final SocialNetwork.Account account;

	public Weibo() {
		account = null;
	}

	public Weibo(String user, String password) {
		account = SocialNetwork.get("sina").login(user, password);
	}

	private SocialNetwork.Account me() {
		if (account == null) {
			// Unchecked here, whereas the SDK throws WeiboException.
			throw new IllegalStateException("40302 auth failed");
		}
		return account;
	}

	/** The signed-in user's id. */
	public String verifyCredentials() {
		return me().uid;
	}

	public Status updateStatus(String text) {
		me().posts.add(text);
		return new Status();
	}

	public void createFriendship(String id) {
		me().follows.add(id);
	}
}
