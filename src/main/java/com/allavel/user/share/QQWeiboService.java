/*
 * Sends each request as a POST to the QQ Weibo API with the consumer key, the stored access token
 * and its secret added. init and both setters must be called first, since call reads the fields as
 * they stand. A reply counts as success only when its ret is 0 and it carries a data object.
 * login, update and createFriendship turn that into a name, an "ok"/"failed" result or the target
 * name. The other ShareService methods are not served and return null or 0.
 */
package com.allavel.user.share;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import weibo4j.Comment;
import weibo4j.Status;

/**
 * QQ Weibo over its open API, with the OAuth token and secret of the bound account.
 */
public class QQWeiboService extends ShareService {

	private static final QQWeiboService ourInstance = new QQWeiboService();

	private String consumerKey;
	private String consumerSecret;
	private String access_token;
	private String access_token_secret;

	public static ShareService getInstance() {
		return ourInstance;
	}

	public void init(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setAccess_token_secret(String access_token_secret) {
		this.access_token_secret = access_token_secret;
	}

	/** Calls the API with the account's token; the reply's data, or null when it refuses. */
	private JSONObject call(String api, Map<String, Object> params) {
		try {
			// The credentials are written into the caller's map, so it must be mutable and is
			// changed by the call.
			params.put("oauth_consumer_key", consumerKey);
			params.put("oauth_token", access_token);
			params.put("oauth_token_secret", access_token_secret);
			JSONObject reply = new JSONObject(KSHttpClient.getStringFromPost(BaseInterfaceConstants.QQWEIBO_API + api, params));
			// An exception and a refusal both end as null, and so does ret 0 without a data
			// object; callers treat every null as failure.
			return reply.getInt("ret") == 0 ? reply.optJSONObject("data") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The name of the account the stored token belongs to, or null. */
	public String login(String openid, String password) {
		// The openid and password arguments are unused; the identity comes from the stored token.
		// A fresh map is passed because call adds the credentials to it.
		JSONObject data = call("/user/info", new HashMap<String, Object>());
		// optString gives "" when the data has no name.
		return data == null ? null : data.optString("name");
	}

	public Map<String, Object> update(String userName, String password, ShareContent w) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", w.getContent());
		// Without an image the post is sent with an empty pic_url.
		params.put("pic_url", w.getImageurl() == null ? "" : w.getImageurl());
		Map<String, Object> result = new HashMap<String, Object>();
		// E.g. ret 0 with data gives "ok"; any other ret, an exception or no data gives "failed".
		result.put("result", call("/t/add", params) != null ? "ok" : "failed");
		return result;
	}

	public String createFriendship(String targetName, String userName, String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", targetName);
		// userName and password are unused; the target is followed by name, and that name is
		// returned on success.
		return call("/friends/add", params) != null ? targetName : null;
	}

	public String getUserId(String token, String userName) {
		// Not served by this service: null.
		return null;
	}

	public List<Status> getRetweet(String token, String id) {
		return null;
	}

	public long transmitBlog(String token, String content, String class_id, String video_id, int type) {
		return 0;
	}

	public Comment updateComment(String token, String content, String cid, String id, int bool) {
		return null;
	}

	public List<Comment> getComments(String token, String blog_id) {
		return null;
	}

	public String createFriend(String token, String screen_name, String uid) {
		return null;
	}
}
