/* Stand-in for the Sina Weibo SDK (weibo4j, OAuth2 API): an access token with its user id. */
package weibo4j.http;

public class AccessToken2 {

	private final String accessToken;
	private final String expireIn;
	public String uid;

	public AccessToken2(String accessToken, String uid, String expireIn) {
		this.accessToken = accessToken;
		this.uid = uid;
		this.expireIn = expireIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getExpireIn() {
		return expireIn;
	}
}
