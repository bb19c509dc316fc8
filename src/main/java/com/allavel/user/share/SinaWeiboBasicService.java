/*
 * Logs in to Sina Weibo with the user's name and password, building a new Weibo client on each
 * call, so no session is kept between calls. Failures are swallowed: login and createFriendship
 * return null, and update puts "failed" in its result map. The token-based ShareService methods
 * are not served and return null or 0.
 */
package com.allavel.user.share;

import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weibo4j.Comment;
import weibo4j.Status;
import weibo4j.Weibo;

/**
 * Sina Weibo with the account's name and password.
 */
public class SinaWeiboBasicService extends ShareService {

	private static final SinaWeiboBasicService ourInstance = new SinaWeiboBasicService();

	public static ShareService getInstance() {
		return ourInstance;
	}

	/** The user's id, or null when the credentials are refused. */
	public String login(String userName, String password) {
		try {
			return new Weibo(userName, password).verifyCredentials();
		} catch (Exception e) {
			// Any exception, from refused credentials or from the network, gives null.
			return null;
		}
	}

	public Map<String, Object> update(String userName, String password, ShareContent w) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Without a picture the content is posted alone. With one, its URL follows after a
			// space, e.g. content "Hi" and image "a.jpg" become "Hi a.jpg".
			new Weibo(userName, password).updateStatus(w.getImageurl() == null ? w.getContent()
					: w.getContent() + " " + w.getImageurl());
			result.put("result", "ok");
		} catch (Exception e) {
			result.put("result", "failed");
		}
		return result;
	}

	public String createFriendship(String targetUserid, String userName, String password) {
		try {
			new Weibo(userName, password).createFriendship(targetUserid);
			// Returns the id it was given, not one read from the service.
			return targetUserid;
		} catch (Exception e) {
			return null;
		}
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
