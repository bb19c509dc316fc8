/*
 * Part of the backend stand-in (see StubServer): the account service, favourites, messages and friends, with
 * real accounts, passwords, bound social accounts and per-user favourites kept in memory; and the QQ Weibo open
 * API over the social stand-in (socialstub). Request and reply bodies marked ENC are ciphered as the client's
 * UserInfoCrypto does, with the same key.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import socialstub.SocialNetwork;

public class UserApi {

	private static final SecretKeySpec KEY = new SecretKeySpec("allavel-user-key".getBytes(StandardCharsets.UTF_8), "AES");

	/** An account of the service. */
	public static final class User {
		public final String name;
		final String password;
		public String nickname = "";
		public String phone = "0";
		public String autoShareAction = "1,2";
		long lastLogin;
		/** Bound social accounts: shareType, shareName, sharePassword, access_token, access_token_secret, expireIn. */
		public final List<JSONObject> binds = new ArrayList<JSONObject>();
		/** Favourites by asset id, each with its isUpdate mark. */
		public final Map<Long, JSONObject> favorites = new LinkedHashMap<Long, JSONObject>();
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		public final List<String> friends = new ArrayList<String>();
		/** Playlists: id, directoryname, createtime, songs (each a catalogue asset as the client reads songs). */
		public final List<JSONObject> playlists = new ArrayList<JSONObject>();
		/** Recommendations the user sent. */
		public final List<JSONObject> recommendations = new ArrayList<JSONObject>();
		/** The captcha sent to a phone that is being bound. */
		String captcha;
		String captchaPhone;

		User(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	private final StubServer server;
	private long nextPlaylistId = 500;

	UserApi(StubServer server) {
		this.server = server;
	}

	// ---- cipher and encodings

	static String encrypt(String plain) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject decrypt(String body) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, KEY);
		return new JSONObject(new String(c.doFinal(Base64.getDecoder().decode(body.trim())), StandardCharsets.UTF_8));
	}

	static String gbk(String s) {
		try {
			return URLEncoder.encode(s, "GBK");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String ungbk(String s) {
		try {
			return URLDecoder.decode(s, "GBK");
		} catch (Exception e) {
			return s;
		}
	}

	private static StubServer.Reply enc(JSONObject o) {
		return StubServer.text(encrypt(o.toString()));
	}

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("resultCode", code).put("message", message);
	}

	/** Creates an account; the server's own call for tests and seed data. */
	public synchronized User addUser(String name, String password) {
		return users.computeIfAbsent(name, n -> {
			User u = new User(n, password);
			try {
				u.messages.add(new JSONObject().put("from", "系统消息").put("count", 1));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return u;
		});
	}

	// ---- /user/service

	StubServer.Reply service(Map<String, String> p) throws Exception {
		String method = p.get("method");
		if ("upnickname".equals(method)) {
			User u = users.get(ungbk(p.get("username")));
			if (u == null) {
				return enc(result(2, gbk("用户不存在")));
			}
			u.nickname = ungbk(p.get("nickname"));
			return enc(result(1, gbk("昵称修改成功")));
		}
		if ("attention".equals(method)) {
			return StubServer.json(attention(Integer.parseInt(p.getOrDefault("rows", "15"))).toString());
		}
		if ("inbox".equals(method) || "messages".equals(method) || "friends".equals(method)) {
			return messages(method, users.get(p.get("username")));
		}
		JSONObject req = decrypt(p.getOrDefault("@body", ""));
		switch (String.valueOf(method)) {
		case "login":
			return login(req);
		case "register":
			return register(req);
		case "bind":
			return "2".equals(req.optString("action")) ? unbind(req) : bind(req);
		case "autocreatebind":
			return autocreatebind(req);
		case "autobind": {
			User u = users.get(req.optString("usercode"));
			if (u == null || !u.password.equals(req.optString("password"))) {
				return enc(new JSONObject().put("resultCode", "2"));
			}
			if (holder(req.optInt("sharetype"), req.optString("shareusername")) == null) {
				u.binds.add(bindOf(req));
			}
			return enc(loginReply(u));
		}
		case "autoShare": {
			User u = users.get(req.optString("username"));
			if (u == null) {
				return enc(result(2, "no such user"));
			}
			u.autoShareAction = req.optString("autoshareaction");
			return enc(result(1, "ok"));
		}
		case "authorize": {
			// the token must be one the social network issued to the account being authorised
			String[] networks = {"", "sina", "qq", "kaixin"};
			int type = req.optInt("sharetype");
			SocialNetwork.Account a = type < 1 || type >= networks.length ? null
					: SocialNetwork.get(networks[type]).byToken(req.optString("access_token"));
			if (a == null || !a.uid.equals(req.optString("shareusername"))) {
				return enc(result(0, gbk("授权无效")));
			}
			return enc(result(1, "ok"));
		}
		default:
			return StubServer.notFound();
		}
	}

	private JSONObject loginReply(User u) throws JSONException {
		JSONArray binds = new JSONArray();
		for (JSONObject b : u.binds) {
			binds.put(b);
		}
		u.lastLogin = System.currentTimeMillis();
		return new JSONObject().put("resultCode", "1").put("autoShareAction", u.autoShareAction)
				.put("login_name", u.name).put("password", u.password).put("lastlogin_time", String.valueOf(u.lastLogin))
				.put("userPhoto", StubServer.BASE + "/img/user-" + u.name + ".png").put("userPhone", u.phone)
				.put("nickname", gbk(u.nickname)).put("loginBindList", binds);
	}

	private StubServer.Reply login(JSONObject req) throws JSONException {
		User u = users.get(req.optString("username"));
		if (u == null) {
			return enc(new JSONObject().put("resultCode", "3"));
		}
		if (!u.password.equals(req.optString("password"))) {
			return enc(new JSONObject().put("resultCode", "2"));
		}
		return enc(loginReply(u));
	}

	private StubServer.Reply register(JSONObject req) throws JSONException {
		String name = req.optString("username");
		if (users.containsKey(name)) {
			return enc(result(0, gbk("用户名已经存在")));
		}
		addUser(name, req.optString("password"));
		return enc(result(1, ""));
	}

	/** The user who holds this social account, or null. */
	private User holder(int shareType, String shareName) {
		for (User u : users.values()) {
			for (JSONObject b : u.binds) {
				if (b.optInt("shareType") == shareType && b.optString("shareName").equals(shareName)) {
					return u;
				}
			}
		}
		return null;
	}

	private static JSONObject bound(User u, int shareType) {
		for (JSONObject b : u.binds) {
			if (b.optInt("shareType") == shareType) {
				return b;
			}
		}
		return null;
	}

	private static JSONObject bindOf(JSONObject req) throws JSONException {
		return new JSONObject().put("shareType", req.optString("sharetype"))
				.put("shareName", req.optString("shareusername")).put("sharePassword", req.optString("sharepassword"))
				.put("access_token", req.optString("access_token")).put("access_token_secret", req.optString("access_token_secret"))
				.put("expireIn", req.optString("expireIn", "0").isEmpty() ? "0" : req.optString("expireIn", "0"));
	}

	private StubServer.Reply bind(JSONObject req) throws JSONException {
		User u = users.get(req.optString("usercode"));
		int type = req.optInt("sharetype");
		if (u == null) {
			return enc(result(2, "no such user"));
		}
		User holder = holder(type, req.optString("shareusername"));
		if (holder != null && holder != u) {
			return enc(result(4, "该账号已经被其他用户绑定"));
		}
		if (bound(u, type) != null) {
			return enc(result(2, "您已经绑定过该分享"));
		}
		u.binds.add(bindOf(req));
		return enc(result(1, "ok"));
	}

	private StubServer.Reply unbind(JSONObject req) throws JSONException {
		User u = users.get(req.optString("usercode"));
		JSONObject b = u == null ? null : bound(u, req.optInt("sharetype"));
		if (b == null) {
			return enc(result(2, "没有绑定"));
		}
		u.binds.remove(b);
		return enc(result(1, "ok"));
	}

	/** Log-in with a social account: its holder, or a new account bound to it. */
	private StubServer.Reply autocreatebind(JSONObject req) throws JSONException {
		int type = req.optInt("sharetype");
		String shareName = req.optString("shareusername");
		if (shareName.isEmpty()) {
			return enc(result(2, "no account"));
		}
		User u = holder(type, shareName);
		if (u == null) {
			u = addUser("weibo" + type + "_" + shareName, req.optString("sharepassword"));
			u.binds.add(bindOf(req));
		}
		return enc(loginReply(u));
	}

	// ---- favourites: GET /user/favorite?action=...

	private JSONObject favorite(long assetId) throws JSONException {
		JSONObject a = server.asset(assetId);
		if (a == null) {
			return null;
		}
		return new JSONObject().put("assetId", assetId).put("assetName", gbk(a.getString("name")))
				.put("asseType", a.getString("assetType")).put("assetKey", assetId + "_0")
				.put("imageUrl", StubServer.BASE + "/img/" + assetId + ".png")
				.put("bigImageUrl", StubServer.BASE + "/img/" + assetId + ".png").put("vote", server.goodrate(assetId))
				.put("origin", gbk("甲站")).put("status", 0).put("optAction", 0).put("isUpdate", 0)
				.put("sort", System.currentTimeMillis()).put("category", gbk(a.getString("assetType")))
				.put("total", a.getInt("total")).put("finished", a.has("episodes") ? 0 : 1)
				.put("showTime", a.getString("showTime"));
	}

	private static JSONArray all(User u) {
		JSONArray out = new JSONArray();
		for (JSONObject f : u.favorites.values()) {
			out.put(f);
		}
		return out;
	}

	StubServer.Reply favorites(Map<String, String> p) throws JSONException {
		User u = users.get(p.getOrDefault("username", ""));
		String action = p.getOrDefault("action", "");
		if (u == null) {
			return StubServer.notFound();
		}
		switch (action) {
		case "add": {
			long id = Long.parseLong(p.get("assetid"));
			JSONObject f = favorite(id);
			if (f == null) {
				return enc(result(0, "no such asset"));
			}
			u.favorites.putIfAbsent(id, f);
			return enc(result(1, "ok"));
		}
		case "del":
		case "synfavorite":
			for (String item : p.getOrDefault("assetstrs", "").split(",")) {
				String[] f = item.split("\\$");
				if (f.length < 2) {
					continue;
				}
				long id = Long.parseLong(f[0]);
				if ("del".equals(action) || (f.length > 2 && "2".equals(f[2]))) {
					u.favorites.remove(id);
				} else if (favorite(id) != null) {
					u.favorites.putIfAbsent(id, favorite(id));
				}
			}
			return StubServer.text(encrypt(all(u).toString()));
		case "update": {
			JSONObject f = u.favorites.get(Long.parseLong(p.get("assetid")));
			if (f != null) {
				f.put("isUpdate", 0);
			}
			return StubServer.text("ok");
		}
		case "synupdate": {
			int n = 0;
			for (JSONObject f : u.favorites.values()) {
				n += f.optInt("isUpdate");
			}
			return StubServer.text(String.valueOf(n));
		}
		default:
			return StubServer.notFound();
		}
	}

	/** A series got new episodes: every user's favourite of it is marked updated. */
	public synchronized void markUpdated(long assetId) throws JSONException {
		for (User u : users.values()) {
			JSONObject f = u.favorites.get(assetId);
			if (f != null) {
				f.put("isUpdate", 1);
			}
		}
	}

	/** The popular list: assets by how many users follow them. */
	private JSONObject attention(int rows) throws JSONException {
		JSONArray info = new JSONArray();
		JSONArray assets = server.catalogue.getJSONArray("assets");
		for (int i = 0; i < assets.length() && i < rows; i++) {
			long id = assets.getJSONObject(i).getLong("assetId");
			int count = 0;
			for (User u : users.values()) {
				count += u.favorites.containsKey(id) ? 1 : 0;
			}
			JSONObject f = favorite(id);
			f.put("assetName", assets.getJSONObject(i).getString("name")).put("attentionCount", count);
			info.put(f);
		}
		return new JSONObject().put("ret", 0).put("msg", "").put("data", new JSONObject().put("info", info));
	}

	// ---- messages and friends

	private StubServer.Reply messages(String method, User u) throws JSONException {
		if (u == null) {
			return StubServer.notFound();
		}
		if ("inbox".equals(method)) {
			int n = 0;
			for (JSONObject m : u.messages) {
				n += m.optInt("count");
			}
			return StubServer.json(new JSONObject().put("count", n).toString());
		}
		JSONArray out = new JSONArray();
		if ("messages".equals(method)) {
			for (JSONObject m : u.messages) {
				out.put(m);
			}
		} else {
			for (String f : u.friends) {
				out.put(new JSONObject().put("name", f));
			}
		}
		return StubServer.json(out.toString());
	}

	// ---- phone binding: a captcha by SMS (from 10690195593355550), then checked

	/** The SMS texts sent to phones, in order: "phone:text". */
	public final List<String> smsSent = new ArrayList<String>();

	private static StubServer.Reply ret(int ret, String msg) throws JSONException {
		return StubServer.json(new JSONObject().put("ret", ret).put("msg", gbk(msg)).toString());
	}

	StubServer.Reply bindSms(Map<String, String> p) throws Exception {
		String method = p.get("method");
		JSONObject req = "send".equals(method) ? new JSONObject(p.getOrDefault("@body", "{}")) : null;
		User u = users.get(ungbk(req != null ? req.optString("username") : p.getOrDefault("username", "")));
		if (u == null) {
			return ret(1, "用户不存在");
		}
		switch (String.valueOf(method)) {
		case "send":
			u.captchaPhone = req.optString("phone");
			u.captcha = String.format("%06d", new java.util.Random().nextInt(1000000));
			smsSent.add(u.captchaPhone + ":您的验证码是" + u.captcha + "，请勿告诉他人");
			return ret(0, "验证码已发送");
		case "examine":
			if (u.captcha == null || !u.captcha.equals(p.get("captcha")) || !p.getOrDefault("phone", "").equals(u.captchaPhone)) {
				return ret(1, "验证码错误");
			}
			u.phone = u.captchaPhone;
			u.captcha = null;
			return ret(0, "绑定成功");
		case "unbind":
			u.phone = "0";
			return ret(0, "解绑成功");
		default:
			return StubServer.notFound();
		}
	}

	// ---- playlists and their songs

	private static JSONObject song(JSONObject a) throws JSONException {
		long id = a.getLong("assetId");
		return new JSONObject().put("assetid", id).put("addtimestamp", System.currentTimeMillis()).put("topsort", 0)
				.put("assettype", Integer.parseInt(a.getString("assetType"))).put("acount", 0)
				.put("assetname", gbk(a.getString("name"))).put("singer", gbk(a.getString("actor")))
				.put("reservedstr1", gbk("")).put("createtime", "2026-12-01 20:00:00").put("idx", 0).put("alanguage", 0)
				.put("lastmodify", 0).put("reservedint1", 0).put("playurl", StubServer.BASE + "/site/siteA/play/" + id + "_0.html")
				.put("resourcescode", "siteA").put("oplusphoto", StubServer.BASE + "/img/" + id + ".png");
	}

	private JSONObject playlist(User u, String id) {
		for (JSONObject l : u.playlists) {
			if (String.valueOf(l.optLong("id")).equals(id)) {
				return l;
			}
		}
		return null;
	}

	/** Puts a catalogue asset into a user's playlist; the server's own call. */
	public synchronized void addSong(String user, long playlistId, long assetId) throws JSONException {
		playlist(users.get(user), String.valueOf(playlistId)).getJSONArray("songs").put(song(server.asset(assetId)));
	}

	StubServer.Reply musicForm(Map<String, String> p) throws Exception {
		User u = users.get(ungbk(p.getOrDefault("username", "")));
		if (u == null) {
			return StubServer.notFound();
		}
		String name = ungbk(p.getOrDefault("directoryname", ""));
		JSONObject l = playlist(u, p.get("directoryid"));
		switch (p.getOrDefault("action", "")) {
		case "select": {
			JSONArray out = new JSONArray();
			for (JSONObject f : u.playlists) {
				out.put(new JSONObject().put("id", f.getLong("id")).put("directoryname", gbk(f.getString("directoryname")))
						.put("usercode", gbk(u.name)).put("createtime", f.getString("createtime")).put("sharetime", "")
						.put("hotcount", 0).put("isshare", 0).put("count", f.getJSONArray("songs").length()));
			}
			return StubServer.json(out.toString());
		}
		case "add": {
			long id = ++nextPlaylistId;
			u.playlists.add(new JSONObject().put("id", id).put("directoryname", name)
					.put("createtime", "2026-12-12 18:00:00").put("songs", new JSONArray()));
			return StubServer.text(String.valueOf(id));
		}
		case "update":
			if (l == null) {
				return StubServer.text("failed");
			}
			l.put("directoryname", name);
			return StubServer.text("ok");
		case "del":
			return StubServer.text(l != null && u.playlists.remove(l) ? "ok" : "failed");
		default:
			return StubServer.notFound();
		}
	}

	/** The songs of a playlist; "dosort" moves one up (actiontype 1) or down (2). */
	StubServer.Reply musicOfForm(Map<String, String> p) throws Exception {
		User u = users.get(ungbk(p.getOrDefault("username", "")));
		JSONObject l = u == null ? null : playlist(u, p.get("directoryid"));
		if (l == null) {
			return StubServer.json("[]");
		}
		JSONArray songs = l.getJSONArray("songs");
		if ("dosort".equals(p.get("action"))) {
			for (int i = 0; i < songs.length(); i++) {
				if (String.valueOf(songs.getJSONObject(i).getLong("assetid")).equals(p.get("assetid"))) {
					int j = "1".equals(p.get("actiontype")) ? i - 1 : i + 1;
					if (j >= 0 && j < songs.length()) {
						JSONObject a = songs.getJSONObject(i);
						songs.put(i, songs.getJSONObject(j));
						songs.put(j, a);
					}
					break;
				}
			}
		}
		return StubServer.json(songs.toString());
	}

	// ---- recommendations

	StubServer.Reply recommend(Map<String, String> p) throws Exception {
		String method = p.get("method");
		if ("send".equals(method)) {
			JSONObject r = new JSONObject(p.getOrDefault("@body", "{}"));
			User u = users.get(ungbk(r.optString("username")));
			if (u == null) {
				return StubServer.text("failed");
			}
			r.put("recommendcontent", ungbk(r.optString("recommendcontent")));
			u.recommendations.add(r);
			return StubServer.text("ok");
		}
		JSONArray out = new JSONArray();
		for (User u : users.values()) {
			boolean mine = ungbk(p.getOrDefault("username", "")).equals(u.name);
			if ("per_recommend".equals(method) ? mine : !mine) {
				for (JSONObject r : u.recommendations) {
					out.put(new JSONObject(r.toString()).put("username", u.name));
				}
			}
		}
		return StubServer.json(out.toString());
	}

	// ---- QQ Weibo open API over socialstub's "qq" network

	StubServer.Reply qqWeibo(String path, Map<String, String> p) throws Exception {
		SocialNetwork qq = SocialNetwork.get("qq");
		switch (path) {
		case "/qqweibo/oauth/authorize":
			// Authorises straight from a posted name and password, with no request token
			// beforehand, unlike OAuth 1.0a, where authorisation works on a request token and the
			// callback receives oauth_token with oauth_verifier; this callback receives only
			// oauth_verifier and openid.
			if (p.containsKey("name")) {
				String code = qq.authorize(p.get("name"), p.getOrDefault("password", ""));
				String callback = p.getOrDefault("oauth_callback", "");
				SocialNetwork.Account a = code == null ? null : qq.peek(code);
				return StubServer.redirect(callback + (code == null ? "?error=access_denied"
						: "?oauth_verifier=" + code + "&openid=" + a.uid));
			}
			return new StubServer.Reply(200, "text/html; charset=utf-8", "<html><body><form method=\"post\">"
					+ "<input name=\"name\"/><input name=\"password\" type=\"password\"/>"
					+ "<input type=\"hidden\" name=\"oauth_callback\" value=\"" + p.getOrDefault("oauth_callback", "")
					+ "\"/><input type=\"submit\" value=\"授权\"/></form></body></html>");
		case "/qqweibo/oauth/access_token": {
			SocialNetwork.Account a = qq.redeem(p.getOrDefault("oauth_verifier", ""));
			return a == null ? StubServer.text("error=invalid_verifier")
					: StubServer.text("oauth_token=" + a.token + "&oauth_token_secret=" + a.secret + "&openid=" + a.uid
							+ "&name=" + a.name);
		}
		default:
			// Compares the token secret sent as a plain request parameter and checks no signature,
			// unlike OAuth 1.0a, where the secret is never sent and only signs each request; here
			// any call carrying a matching token and secret passes.
			SocialNetwork.Account a = qq.byToken(p.getOrDefault("oauth_token", ""));
			if (a == null || !a.secret.equals(p.get("oauth_token_secret"))) {
				return StubServer.json("{\"ret\":3,\"msg\":\"invalid token\"}");
			}
			if (path.equals("/qqweibo/t/add")) {
				a.posts.add(p.getOrDefault("pic_url", "").isEmpty() ? p.get("content")
						: p.get("content") + " [" + p.get("pic_url") + "]");
			} else if (path.equals("/qqweibo/friends/add")) {
				a.follows.add(p.get("name"));
			} else if (!path.equals("/qqweibo/user/info")) {
				return StubServer.notFound();
			}
			return StubServer.json(new JSONObject().put("ret", 0)
					.put("data", new JSONObject().put("name", a.name).put("openid", a.uid)).toString());
		}
	}

	/** A small solid PNG, for asset pictures and avatars. */
	static byte[] png(String name) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = 0x305080 + Math.abs(name.hashCode() % 0x60) * 0x10101;
		for (int y = 0; y < 36; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
