/*
 * Implements ShareSinaOauth2Service as a single instance behind a private constructor, holding an
 * access token that callers set through setToken. update and createFriendship each build a fresh
 * WeiboOauth2 client for every call. They use the stored token, or the client's own token field
 * when none was set. update can download an image to a fixed temporary path first. login only
 * reports whether a token is present, and the comment, retweet and user id methods return null or
 * 0.
 */
package com.allavel.user.share;

import android.os.Environment;

import com.allavel.common.Log;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareSinaOauth2Service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weibo4j.Weibo;
import weibo4j.WeiboOauth2;
import weibo4j.model.Comment;
import weibo4j.model.Status;
import weibo4j.model.User;

public class SinaWeiboOauth2Service extends ShareSinaOauth2Service {
	private static String TAG = SinaWeiboOauth2Service.class.getSimpleName();
	private String token;

	public void setToken(String token) {
		this.token = token;
	}

	private static SinaWeiboOauth2Service ourInstance = new SinaWeiboOauth2Service();

	public static ShareSinaOauth2Service getInstance() {
		return ourInstance;
	}

	private SinaWeiboOauth2Service() {
		super();
	}


	private Weibo getWeibo(String accesstoken) {
		try {
			WeiboOauth2 weibo = new WeiboOauth2();
			weibo.setToken(accesstoken);
			Log.v(TAG, "getWeibo new !!");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String createFriendship(String targetUserid, String userId,
			String password) {
		try {
			Log.v(TAG, "login");
			WeiboOauth2 weibo = new WeiboOauth2();
			// Falls back to the new client's own token field when setToken was never called.
			weibo.setToken(token != null ? token : weibo.token);
			User user = weibo.createfriends(targetUserid);
			if (user != null) {
				Log.v(TAG, user.toString());
				return user.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Comment updateComment(String content, String id, String accesstoken,
			String pid, int shareType) {
		return null;
	}

	public String login(String userId, String password) {

		try {

			Log.v(TAG, "login");
			// A stored token makes login return "" at once; otherwise it returns null.
			if (this.token != null) {
				return "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns null for null content or when no Status comes back, and RecommendService then skips
	 * this account. Otherwise "result" holds the status source, so a non-empty source counts as
	 * success.
	 */
	public Map<String, Object> update(String userId, String password,
			ShareContent content) {
		Map<String, Object> resultMap = null;
		if (content != null) {
			Log.v(TAG, "begin update userId:" + userId
					+ " content:" + content);
			WeiboOauth2 weibo = new WeiboOauth2();
			weibo.setToken(token != null ? token : weibo.token);
			Status status = null;
			// A blank or whitespace-only image URL posts text only.
			if (content.getImageurl() != null
					&& content.getImageurl().trim().length() != 0) {
				status = weibo.publishMsg(content.getContent(),
						getImageFile(content.getImageurl()));
			} else {
				status = weibo.publishMsg(content.getContent(), null);
			}

			if (status != null) {
				resultMap = new HashMap<String, Object>();
				resultMap.put("result", status.getSource());
				// resultCode is read from a static field of WeiboOauth2, so it holds whatever the
				// last client call stored.
				resultMap.put("resultCode", WeiboOauth2.resultCode);
			}
		}
		return resultMap;
	}

	public String createFriend(String targetUserid, String userId,
			String password) {
		return null;
	}

	/**
	 * Every call downloads to the same file under external storage, overwriting the previous
	 * image. It returns that path rather than the File, or null when the download fails.
	 */
	private String getImageFile(String url) {
		if (null == url)
			return null;
		String downloadFile = Environment.getExternalStorageDirectory()
				+ "/kuaishou/kuaishoupostertemp.jpg";
		Log.v(TAG, "downloadFile path=" + downloadFile);
		File f = downloadFile(url, downloadFile);
		if (f != null) {
			return downloadFile;
		} else {
			return null;
		}
	}

	@Override
	public long transmitBlog(String content, String id, String accesstoken,
			String pid, int shareType) {
		return 0L;
	}

	public List<Comment> getComments(String accesstoken, String accessSecretoken) {
		return null;
	}

	public List<Status> getRetweet(String accesstoken, String accessSecretoken) {
		return null;
	}

	public String getUserId(String username, String password) {
		return null;
	}
}
