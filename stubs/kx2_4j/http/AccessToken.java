/* Stand-in for the KaiXin SDK (kx2_4j): an access token with its refresh token. */
package kx2_4j.http;

public class AccessToken {

	private final String token;
	private final String refreshToken;

	public AccessToken(String token, String refreshToken) {
		this.token = token;
		this.refreshToken = refreshToken;
	}

	public String getToken() {
		return token;
	}

	public String getRefresh_Token() {
		return refreshToken;
	}
}
