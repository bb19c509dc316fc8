/*
 * Part of the backend stand-in (see StubServer): votes, statistics and history, push to TV, check-ins and their
 * comments, the service list, the update line with its APK and the announcement, the help probes and feedback,
 * all kept in memory.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppApi {

	/** The version the update check offers; a test or a run may raise it. */
	public int latestVersionCode = 1;
	public String latestVersionName = "1.0";
	public final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> history = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
	public final List<JSONObject> opinions = new ArrayList<JSONObject>();
	/** Check-ins by asset id and item id ("101_0"). */
	public final Map<String, List<JSONObject>> checkins = new HashMap<String, List<JSONObject>>();
	private final List<String> commented = new ArrayList<String>();
	private long nextCheckinId = 1;
	/** Machine codes of the TVs that accept pushes. */
	public final List<String> machines = new ArrayList<String>();

	StubServer.Reply route(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/stat/statistics.jsp":
			statistics.add(p);
			return StubServer.text("ok");
		case "/stat/count.jsp":
			return StubServer.text(String.valueOf(statistics.size()));
		case "/user/history.jsp":
			history.add(p);
			return StubServer.text("ok");
		case "/cloudshare/push.jsp":
			if (!machines.contains(p.getOrDefault("token", ""))) {
				return StubServer.json(new JSONObject().put("status", 1).put("message", "机器码不存在").toString());
			}
			pushes.add(p);
			return StubServer.json(new JSONObject().put("status", 0).put("message", "已推送到电视").toString());
		case "/checkin/list.jsp": {
			List<JSONObject> list = checkins.getOrDefault(p.get("assetid") + "_" + p.get("itemid"), new ArrayList<JSONObject>());
			int start = Integer.parseInt(p.getOrDefault("start", "0"));
			int rows = Integer.parseInt(p.getOrDefault("rows", "20"));
			JSONArray out = new JSONArray();
			for (int i = start; i < list.size() && i < start + rows; i++) {
				out.put(list.get(i));
			}
			return StubServer.json(new JSONObject().put("signList", out).toString());
		}
		case "/checkin/submit.jsp":
			return StubServer.text(String.valueOf(checkIn(p)));
		case "/checkin/comment.jsp":
			return StubServer.text(String.valueOf(comment(p)));
		case "/config/serviceconfig.jsp":
			return StubServer.json(new JSONArray().put(new JSONObject().put("name", "本机服务").put("entrance", StubServer.BASE))
					.put(new JSONObject().put("name", "备用服务").put("entrance", "http://127.0.0.1:" + StubServer.PORT)).toString());
		case "/ksapps/update.jsp":
			return StubServer.text("1|" + latestVersionCode + "|" + latestVersionName + "|Allavel Video|修复了一些问题|"
					+ StubServer.BASE + "/ksapps/app.apk");
		case "/ksapps/app.apk": {
			byte[] apk = new byte[32 * 1024];
			for (int i = 0; i < apk.length; i++) {
				apk[i] = (byte) i;
			}
			return new StubServer.Reply(200, "application/vnd.android.package-archive", apk);
		}
		case "/ksapps/announcement.jsp":
			return StubServer.json(new JSONObject().put("id", 3).put("title", "公告").put("content", "新剧每晚八点更新")
					.put("createtime", "2026-12-01").toString());
		case "/feedback/opinion.jsp":
			opinions.add(UserApi.decrypt(p.getOrDefault("@body", "")));
			return StubServer.text("ok");
		default:
			return null;
		}
	}

	/** 0 done, 2 the same user on the same asset within a minute, 4 not logged in. */
	private int checkIn(Map<String, String> p) throws Exception {
		String user = p.getOrDefault("username", "");
		if (user.isEmpty()) {
			return 4;
		}
		List<JSONObject> list = checkins.computeIfAbsent(p.get("assetid") + "_" + p.get("itemid"), k -> new ArrayList<JSONObject>());
		for (JSONObject c : list) {
			if (c.getString("username").equals(user) && System.currentTimeMillis() - c.getLong("time") < 60000) {
				return 2;
			}
		}
		list.add(0, new JSONObject().put("id", nextCheckinId++).put("username", user)
				.put("text_comments", p.getOrDefault("comment", "")).put("createtime", "刚刚").put("useful", 0)
				.put("time", System.currentTimeMillis()));
		return 0;
	}

	/** 9 done, 10 no such check-in, 11 this user commented on it already. */
	private int comment(Map<String, String> p) throws Exception {
		for (List<JSONObject> list : checkins.values()) {
			for (JSONObject c : list) {
				if (String.valueOf(c.getLong("id")).equals(p.get("uid"))) {
					String key = p.get("uid") + "/" + p.get("username");
					if (commented.contains(key)) {
						return 11;
					}
					commented.add(key);
					c.put("useful", c.getInt("useful") + 1);
					return 9;
				}
			}
		}
		return 10;
	}
}
