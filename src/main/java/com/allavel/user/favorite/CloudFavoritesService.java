/*
 * Keeps the user's playlists ("music forms") in step with a server and caches what it returns in
 * SharedPreferences. Each request is a POST whose username is the current user's name, URL-encoded
 * as GBK. saveMusicForm2Share fetches the form list through getMusicForm, then for each form calls
 * saveMusic2Form, which fetches that form's songs with getMusic4Form and stores them through
 * getJSONArray4Service. Before storing, server records are rebuilt into indented JSON strings by
 * getMFString4JSON and getJsonobj4Array. Network and parsing exceptions are caught here, so
 * callers see null, an empty string or an unchanged preference instead of an error.
 */
package com.allavel.user.favorite;

import android.content.Context;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFavoritesService {
	
	/**
	 * Log tag used by operateMusicForm for its verbose response logging.
	 */
	private static String TAG = "CloudFavoritesService";
	
	/**
	 * Operation codes for the type argument of operateMusicForm; any other value falls into the
	 * update/delete branch with an empty action string.
	 */
	private static int ADD = 1;
	private static int UPDATE = 2;
	private static int DELETE = 3;
	
	//获得当前用户的用户名字符串，GBK编码，并且进行urlencoder
	public static String getUserName() {
		// Returns "" for a missing or blank name and also when GBK is unsupported, so requests
		// then carry an empty username; otherwise a space, for example, is sent as "+".
		UserService us = UserService.getInstance();
		String username;
		try {
			username = us.getUsername();
			if(username == null || username.trim().length() == 0) {
				return "";
			} else {
				username = URLEncoder.encode(username,"GBK");
			}
		} catch (UnsupportedEncodingException e) {
			username = "";
		} 
		return username;
	}
	
	//根据用户id，创建歌单操作方法
	public static String getMusicForm() {
		// Sends action "select" to the form URL and returns the raw body, or null if the body is
		// blank or the request throws.
		String username = getUserName();
		String searchformUrl =  BaseInterfaceConstants.ADD_MUSICFORM_URL;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "select");
			params.put("username", username);
			String response = KSHttpClient.getStringFromPost(searchformUrl,
					params);
			if (response != null && response.trim().length() > 0) {
				return response;
			}
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Lists the songs of form formid for the current user; null on a blank body or any exception.
	 */
	public static String getMusic4Form(long formid, String packagename) {
		String username = getUserName();
		String result;
		try {
			String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "select");
			params.put("directoryid", formid);
			params.put("username", username);
			params.put("packagename", packagename);
			result = KSHttpClient.getStringFromPost(searchMusicUrl, params);
			if (result != null && result.trim().length() > 0) {
				return result;
			}
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Same request as the two-argument version, but the given username is sent exactly as passed,
	 * with no GBK encoding applied here.
	 */
	public static String getMusic4Form(long formid, String packagename, String username) {
		String result;
		try {
			String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "select");
			params.put("directoryid", formid);
			params.put("username", username);
			params.put("packagename", packagename);
			result = KSHttpClient.getStringFromPost(searchMusicUrl, params);
			if (result != null && result.trim().length() > 0) {
				return result;
			}
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Asks the server to re-sort one asset inside a form ("dosort") with the given actiontype and
	 * returns the raw body or null.
	 */
	public static String getOrderList(long formid, String packagename, long assetid, String actiontype) {
		String username = getUserName();
		String result;
		try {
			String searchMusicUrl = BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("action", "dosort");
			params.put("directoryid", formid);
			params.put("username", username);
			params.put("packagename", packagename);
			params.put("assetid", assetid);
			params.put("actiontype", actiontype);
			result = KSHttpClient.getStringFromPost(searchMusicUrl, params);
			if (result != null && result.trim().length() > 0) {
				return result;
			}
		} catch (Exception e) {
			
		}
		return null;
	}
	
	//存储云端已创建的歌单至SharedPreferences
	public static void saveMusicForm2Share(Context ctx, String packagename) {
		String result = CloudFavoritesService.getMusicForm();
		JSONArray jsona = null;
		boolean canfetch = false;
		try {
			if(result != null && result.trim().length() > 0) {
				jsona = new JSONArray(result);
				// The constructor never yields null, so this returns only on an empty array,
				// leaving the preferences untouched.
				if(jsona == null || jsona.length() <= 0) {
					return;
				} else {
					canfetch = true;
				}
			}
			if(canfetch && jsona != null) {
				for(int i=0; i<jsona.length(); i++) {
					JSONObject jo = (JSONObject) jsona.get(i);
					String directoryname = jo.get("directoryname").toString();
					directoryname = URLDecoder.decode(directoryname, "GBK");
					long id = Long.parseLong(jo.get("id").toString());
					String jl = getMFString4JSON(jo);
					// Each form's songs are fetched and cached before the form itself is written;
					// a JSON or decoding error on any record ends the loop, keeping the forms
					// already stored.
					saveMusic2Form(ctx, packagename, id);
					// The key is the decoded directory name, so two forms with the same name leave
					// only the later one stored.
					PreferenceSetting.setSharedPreferences(ctx, ctx.getString(R.string.MUSICFORM_KEY), directoryname, jl);
				}
			}
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Returns the form as indented JSON, or "" if directoryname, id, usercode or createtime is
	 * missing or decoding fails.
	 */
	private static String getMFString4JSON(JSONObject jo) {
		String jsonobj = "";
		try {
			String directoryname = jo.get("directoryname").toString();
			directoryname = URLDecoder.decode(directoryname, "GBK");
			long id = Long.parseLong(jo.get("id").toString());
			String usercode = jo.get("usercode").toString();
			usercode = URLDecoder.decode(usercode, "GBK");
			String strdate = jo.get("createtime").toString();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			long createtime = 0;
			try {
				// A createtime that does not fit the pattern leaves 0 rather than failing the
				// record.
				createtime = format.parse(strdate).getTime();
			} catch (ParseException ex) {
			}
			String sharetime = null;
			int hotcount = 0, isshare = 0, count = 0;
			// These fields are optional but read in order: if hotcount is missing or not numeric,
			// isshare and count stay 0 even when present, while sharetime keeps any value already
			// read.
			try {
				sharetime = jo.get("sharetime").toString();
				hotcount = Integer.parseInt(jo.get("hotcount").toString());
				isshare = Integer.parseInt(jo.get("isshare").toString());
				count = Integer.parseInt(jo.get("count").toString());
			} catch (JSONException e) {
				
			} catch (NumberFormatException e) {
				
			}
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("createtime", createtime);
			// A null sharetime puts no key into the result.
			json.put("sharetime", sharetime);
			json.put("hotcount", hotcount);
			json.put("isshare", isshare);
			json.put("count", count);
			json.put("directoryname", directoryname);
			json.put("usercode", usercode);
			jsonobj = json.toString(4);
		} catch (JSONException e1) {
		} catch (UnsupportedEncodingException e) {
		}
		return jsonobj;
	}
	
	/**
	 * 
	 * <p>保存服务端返回的属于指定歌单的歌曲列表至SharedPreferences</p>
	 * @param ctx
	 * @param packagename
	 * @param directoryid 歌单ID
	 */
	public static JSONArray saveMusic2Form(Context ctx, String packagename, long directoryid) {
		String result = CloudFavoritesService.getMusic4Form(directoryid, packagename);
		return getJSONArray4Service(result, directoryid, ctx);
	}
	
	/**
	 * Parses the song list for one form, caching each song under MUSIC_KEY by its asset id and the
	 * whole list under MUSIC4FORM_KEY by directory id; returns the parsed array, or null when the
	 * input is blank or not a JSON array.
	 */
	public static JSONArray getJSONArray4Service(String result, long directoryid, Context ctx) {
		JSONArray jsona = null;
		if(result != null && result.trim().length() > 0) {
			try {
				jsona = new JSONArray(result);
				if(jsona == null || jsona.length() <= 0) {
					// An empty array is returned as is and nothing is stored.
					return jsona;
				}
				StringBuffer svjson = null;
				String sbf = "";
				svjson = new StringBuffer();
				String jsons = "";
				for(int i=0; i<jsona.length(); i++) {
					JSONObject jo = (JSONObject) jsona.get(i);
					// A record without assetid throws, which skips the remaining songs and the
					// per-form entry while keeping the song entries already written.
					long assetid = jo.getLong("assetid");
					sbf = getJsonobj4Array(jo);
					PreferenceSetting.setSharedPreferences(ctx, ctx.getString(R.string.MUSIC_KEY), assetid + "", sbf);
					// A record that fails conversion still adds an empty string, stored under its
					// asset id and followed by ";".
					svjson.append(sbf).append(";");
				}
				// Drops the trailing separator: two songs A and B give "A;B;" and then "A;B".
				jsons = svjson.substring(0, svjson.toString().lastIndexOf(";"));
				//按照歌单的id来存储所有属于该歌单的歌曲JSON，以";"分隔
				PreferenceSetting.setSharedPreferences(ctx, ctx.getString(R.string.MUSIC4FORM_KEY), directoryid + "", jsons);
			} catch (JSONException e) {
			}
		}
		return jsona;
	}
	
	/**
	 * Rebuilds one song record with id taken from assetid and assetcode always empty; every field
	 * read here is required, so one missing or mistyped field returns "".
	 */
	public static String getJsonobj4Array(JSONObject jo) {
		String jsonobj = "";
		try {
			long addtimestamp = jo.getLong("addtimestamp");
			int topsort = jo.getInt("topsort");
			String assetname = jo.getString("assetname");
			assetname = URLDecoder.decode(assetname, "GBK");
			int type = jo.getInt("assettype");
			long acount = jo.getLong("acount");
			String strdate;
			long create = 0;
			try {
				strdate = jo.get("createtime").toString();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				// Only a malformed createtime is tolerated and leaves 0; a missing one throws
				// JSONException and the method returns "".
				create = format.parse(strdate).getTime();
			} catch (ParseException ex) {
			}
			long assetid = jo.getLong("assetid");
			int idx =  jo.getInt("idx");
			int language = jo.getInt("alanguage");
			long lastmodify = jo.getLong("lastmodify");
			String playurl = jo.getString("playurl");
			int reservedint1 = jo.getInt("reservedint1");
			String reservedstr1 = jo.getString("reservedstr1");
			reservedstr1 = URLDecoder.decode(reservedstr1, "GBK");
			String singer = jo.getString("singer");
			singer = URLDecoder.decode(singer, "GBK");
			String resourcescode = jo.getString("resourcescode");
			String oplusphoto = jo.getString("oplusphoto");
			JSONObject json = new JSONObject();
			json.put("id", assetid);
			json.put("assetname", assetname);
			json.put("resourcescode", resourcescode);
			json.put("playurl", playurl);
			json.put("lastmodify", lastmodify);
			json.put("createtime", create);
			json.put("assettype", type);
			json.put("singer", singer);
			json.put("reservedstr1", reservedstr1);
			json.put("idx", idx);
			json.put("topsort", topsort);
			json.put("acount", acount);
			json.put("assetcode", "");
			json.put("addtimestamp", addtimestamp);
			json.put("oplusphoto", oplusphoto);
			json.put("reservedint1", reservedint1);
			json.put("alanguage", language);
			jsonobj = json.toString(4);
		} catch (JSONException e1) {
		} catch (UnsupportedEncodingException e) {
		}
		return jsonobj;
	}
	
	//发送歌单操作（增、删、改）请求至服务端
	public static String operateMusicForm(String musicFormName, int type, long directoryid) {
		String usercode = getUserName();
		String setMusicFormUrl = BaseInterfaceConstants.ADD_MUSICFORM_URL;
		try {
			// If encoding fails, the name is sent unencoded.
			musicFormName = URLEncoder.encode(musicFormName,"GBK");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", usercode);
			params.put("directoryname", musicFormName);
			// For ADD, whatever non-blank body the server sends is returned unchanged.
			if(type == ADD) {
				params.put("action", "add");
				String response = KSHttpClient.getStringFromPost(setMusicFormUrl, params);
				Log.v(TAG, "response:"+response);
				if(response != null && response.trim().length() > 0) {
					return response;
				}
			} else {
				// For update or delete the result is "ok" only when the trimmed body equals "ok",
				// otherwise "failed"; a blank body or an exception gives null.
				String actiontype = "";
				if(type == UPDATE) 
				   actiontype = "update";
				else if(type == DELETE)
					actiontype = "del";
				params.put("directoryid", directoryid);
				params.put("action", actiontype);
				String response = KSHttpClient.getStringFromPost(setMusicFormUrl, params);
				Log.v(TAG, "response:"+response);
				if(response != null && response.trim().length() > 0) {
					Log.v(TAG, "response:"+response);
					if("ok".equals(response.trim())) return "ok";
					else return "failed";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
