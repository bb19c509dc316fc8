/*
 * Keeps a local cache of favorite assets in SharedPreferences, one JSON-serialized FavoriteAsset
 * per asset-id key, and mirrors changes to a remote favorites endpoint. Add and delete call the
 * server first when a user name is known. When no user is logged in, or the call fails, the entry
 * is stored with a pending optaction (1 for add, 2 for delete). syncFavorite later sends every
 * pending entry and rebuilds the cache from the server's list. A background poll, limited to once
 * a minute, counts server-side updates and reports them through NavBCallback.
 */
package com.allavel.user.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFavoriteService {
	private static String TAG = "UserFavoriteService";
	/**
	 * Eager singleton; the private constructor means every caller shares this instance and its
	 * poll state.
	 */
	private static UserFavoriteService ourInstance = new UserFavoriteService();
	private static final String favoriteUrl = BaseInterfaceConstants.USERSERVICE_FAVORITEURL;
	public static String UserFavoriteSharedPreferencesName = "com.allavel.user.favorite";
	/**
	 * Every add, delete and sync path, and a poll without a user, sets this to true; nothing in
	 * this class sets it to false.
	 */
	public static boolean isNeedSync = true;
	/**
	 * Time in milliseconds of the last poll that was let through; checkFavorite compares it
	 * against interval.
	 */
	private long lastPollTimeStamp;
	private long interval = 60*1000;
	/**
	 * Shared between checkFavorite and its worker thread; holds the latest update count.
	 */
	private int count = 0;
	private UserFavoriteService() {
	}

	public static UserFavoriteService getInstance() {
		return ourInstance;
	}
	
	/**
	 * Removes every cached entry, including ones still pending sync, so unsent offline changes are
	 * lost.
	 */
	public void clearLocal(Context context){
		 SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.clear();
		 editor.commit();
	}

	/**
	 * Returns true on server success or when no user is logged in. It returns false when the
	 * server reply is missing, unparseable or has any resultCode other than 1; the asset is then
	 * cached as pending add.
	 */
	public boolean addFavorite(String appcode,Context context, FavoriteAsset favoriteAsset) {
		boolean ret = true;
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName, 0);
		SharedPreferences.Editor editor = settings.edit();
        UserService userService = UserService.getInstance();
        String userName = userService.getUsername();
        // Without a user, the asset is only cached with optaction 1 so a later syncFavorite can
        // send it.
        if (userName == null || userName.trim().length() == 0){
        	favoriteAsset.setOptaction(1);
        	editor.remove(favoriteAsset.getAssetId()+"");
            editor.commit();
        	editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
            editor.commit();
        	isNeedSync = true;
        	ret = true;
        	return ret;
   	 	}
        String url = null;
        url = favoriteUrl+"&action=add"
				+"&packagename="+appcode+"&username="+StringUtil.urlEncode(userName)+"&assetid="+favoriteAsset.getAssetId()+"&assettype="+favoriteAsset.getAsseType();
        String response = getRemote(url);
        // Add replies are encrypted, so they are decrypted before logging or JSON parsing.
        response = UserInfoCrypto.decrypt(response);
        Log.v(TAG, response);
        UserFavoriteService.isNeedSync = true;
        if (response != null && response.trim().length() > 0){
        	JSONObject jsonObject = getJSONObject(response);
    		try {
				// resultCode 1 means the server stored it, so optaction 0 marks the cached entry
				// as already synced.
				if (jsonObject != null && jsonObject.getInt("resultCode") == 1){
					favoriteAsset.setOptaction(0);
					editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
		            editor.commit();
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        // Reached for a null or empty reply, bad JSON, a JSONException or a non-1 resultCode; the
        // asset is kept as pending add.
        favoriteAsset.setOptaction(1);
        editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
        editor.commit();
		return false;
	}

	/**
	 * An empty or null array returns true without touching the cache or the server.
	 */
	public boolean delFavorite(String appcode,Context context, FavoriteAsset[] favoriteAssets) {
		boolean ret = true;
		if (favoriteAssets == null || favoriteAssets.length == 0) 
			return ret;
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		String assetstrs = "";
        UserService userService = UserService.getInstance();
        String userName = userService.getUsername();
        if (userName == null || userName.trim().length() == 0){
        	setDelete(editor,favoriteAssets);
        	return ret;
   	 	}
		// Builds the list as assetId$assetType separated by commas; assets 5/"a" and 7/"b" give
		// "5$a,7$b,".
		for(int i=0;i<favoriteAssets.length;i++){
			favoriteAssets[i].setOptaction(2);
			assetstrs+=favoriteAssets[i].getAssetId()+"$"+favoriteAssets[i].getAsseType()+",";
		}
		String url = null;
		url = favoriteUrl+"&action=del"
				+"&packagename="+appcode+"&username="+StringUtil.urlEncode(userName)+"&assetstrs="+assetstrs;
		
		String response = getRemote(url);
		Log.v(TAG, response);
		UserFavoriteService.isNeedSync = true;
	    if (response != null && response.trim().length() > 0){
	    	Log.v(TAG, response);
	    	response = UserInfoCrypto.decrypt(response);
	    	Log.v(TAG, response);
	    	// An exact "[]" reply means the server holds no favorites now, so the whole cache is
	    	// emptied.
	    	if("[]".equals(response)){
	    		editor.clear();
 				editor.commit();
	    		return true;
	    	}
			JSONArray json = getJSONArray(response);
			if(json == null){
				// 无法解析的答复按删除失败处理，留待同步
				setDelete(editor,favoriteAssets);
				return false;
			}
			int length = json.length();
			// A non-empty array is the server's full favorite list and replaces the cache; a
			// parsed zero-length array leaves the cache as is and returns true.
			if(length>0){
				editor.clear();
				editor.commit();
				FavoriteAsset favoriteAsset;
				for(int i=0;i<length;i++){
					favoriteAsset = buildFavoriteAsset(json,i);
					if(favoriteAsset!=null)
						editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));	
				}
				editor.commit();
			}
	    }else{
	    	setDelete(editor,favoriteAssets);
	    	return false;
	    }
		return ret;
	}
	/**
	 * Rewrites each asset's cache entry with optaction 2 so syncFavorite reports it as deleted.
	 */
	private void setDelete(SharedPreferences.Editor editor,FavoriteAsset[] favoriteAssets){
		if(favoriteAssets == null || favoriteAssets.length == 0) return;
		for(int i=0;i<favoriteAssets.length;i++){
        	favoriteAssets[i].setOptaction(2);
        	editor.remove(favoriteAssets[i].getAssetId()+"");
        	editor.commit();
        	editor.putString(favoriteAssets[i].getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAssets[i]));
            editor.commit();
		}
    	UserFavoriteService.isNeedSync = true;
	}
	
	/**
	 * Without a user name, nothing is sent and the flag stays set for a later attempt.
	 */
	public void syncFavorite(String appcode,Context context){
		UserService userService = UserService.getInstance();
        String userName = userService.getUsername();
        if (userName == null || userName.trim().length() == 0){
        	UserFavoriteService.isNeedSync = true;
        	return;
   	 	}
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName, 0);
		SharedPreferences.Editor editor = settings.edit();
		Map<String, ?> map = settings.getAll();
		Collection<?> collection = map.values();
		FavoriteAsset favoriteAsset;
		String assetstrs = "";
		
		Iterator<?> iter = collection.iterator();
		while(iter.hasNext()){
			// The cast holds because this class only ever stores String values in this preferences
			// file.
			String element = (String)iter.next();
			favoriteAsset = FavoriteAsset.getObject4JsonString(element);
			// Only entries with a nonzero optaction are pending; synced ones (0) are left out of
			// the request.
			if(favoriteAsset != null && favoriteAsset.getOptaction() != 0){
				// Each pending entry becomes id$type$optaction; a pending add 5/"a" and a pending
				// delete 7/"b" give "5$a$1,7$b$2,".
				assetstrs+=favoriteAsset.getAssetId()+"$"+favoriteAsset.getAsseType()+"$"+favoriteAsset.getOptaction()+",";
			}
		}
        String url = null;
        url = favoriteUrl+"&action=synfavorite"
				+"&packagename="+appcode+"&username="+StringUtil.urlEncode(userName)+"&assetstrs="+assetstrs;
        Log.v(TAG, url);
        String response = getRemote(url);
        if (response != null && response.trim().length() > 0){
        	Log.v(TAG, response);
        	response = UserInfoCrypto.decrypt(response);
        	Log.v(TAG, response);
        	JSONArray json = getJSONArray(response);
    		// An unparseable or empty array counts as length 0, which leaves the cache unchanged.
    		int length = json == null ? 0 : json.length();
    		if(length>0){
				// The server list replaces the whole cache, storing each asset with the optAction
				// the server sent.
				editor.clear();
				editor.commit();
    			for(int i=0;i<length;i++){
    	        	favoriteAsset = buildFavoriteAsset(json,i);
    	        	if(favoriteAsset != null)
    	        		editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
    	        }
    			editor.commit();
    		}
        }
	}
	/**
	 * The object is created before any field is read, so on a missing key or decode error it comes
	 * back filled only up to the failing field. assetName, origin and category arrive URL-encoded
	 * in GBK.
	 */
	private FavoriteAsset buildFavoriteAsset(JSONArray json,int index){
		FavoriteAsset favorite = null;
		try{
			favorite = new FavoriteAsset();
			JSONObject jobj = (JSONObject)json.get(index);
			favorite.setAssetId(jobj.getLong("assetId"));
			favorite.setAssetName(URLDecoder.decode(jobj.getString("assetName"),"GBK"));
			favorite.setAsseType(jobj.getString("asseType"));
			favorite.setAssetKey(jobj.getString("assetKey"));
			favorite.setImageUrl(jobj.getString("imageUrl"));
			favorite.setBigImageUrl(jobj.getString("bigImageUrl"));
			favorite.setVote(jobj.getDouble("vote"));
			favorite.setOrigin(URLDecoder.decode(jobj.getString("origin"),"GBK"));
			favorite.setStatus(jobj.getInt("status"));
			favorite.setOptaction(jobj.getInt("optAction"));
			favorite.setIsUpdate(jobj.getInt("isUpdate"));
			favorite.setSort(jobj.getLong("sort"));
			favorite.setCategory(URLDecoder.decode(jobj.getString("category"),"GBK"));
			favorite.setTotal(jobj.getInt("total"));
			favorite.setFinished(jobj.getInt("finished"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return favorite;
	}

	// 通知服务器，更新属性
	public void updateFavorite(final String appcode,final Context context, final FavoriteAsset favoriteAsset) {
		// Runs on its own thread and ignores the reply, so the caller never waits or learns
		// whether it worked; with no user, an empty username is sent.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
			        UserService userService = UserService.getInstance();
			        String userName = userService.getUsername();
			        if (userName == null || userName.trim().length() == 0){
			        	userName = "";
			   	 	}
					String url = null;
					url = favoriteUrl
							+ "&action=update&packagename="+appcode+"&username="+StringUtil.urlEncode(userName)+"&assetid="+favoriteAsset.getAssetId()+"&assettype="+favoriteAsset.getAsseType();
					String response = getRemote(url);
					Log.v(TAG, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private JSONObject getJSONObject(String res) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	private JSONArray getJSONArray(String res) {
		JSONArray array = null;
		try {
			array = new JSONArray(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	@SuppressWarnings("deprecation")
	private String getRemote(String url){
		String s = null;
        try{ 
            Log.v(TAG,url);
            MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
        	HttpClient client = new HttpClient(mgr) ;
    		GetMethod method = new GetMethod(url);
            client.setTimeout(15000);
            method.setHttp11(true);
            method.addRequestHeader("Content-Type", "text/html; charset=UTF-8");
            method.addRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
            client.getParams().setContentCharset("UTF-8");
            client.executeMethod(method);
            s = method.getResponseBodyAsString();
        }catch(IOException e){
        }
        return s;
	}
	
	/**
	 * Returns -1 if called within interval of the last accepted poll. Otherwise it starts the
	 * check on a background thread and returns count at once; the real result arrives through
	 * navBCallback.
	 */
	public int checkFavorite(final String appcode,final Context context,final NavBCallback navBCallback) {
		long nowTimeStamp = System.currentTimeMillis();
		count = 0;
		Log.v(TAG, nowTimeStamp + "," + lastPollTimeStamp + "，"
				+ (nowTimeStamp - lastPollTimeStamp));
		// Example: last poll at 100000 ms and now 130000 ms gives 30000, below 60000, so -1 is
		// returned.
		if ((nowTimeStamp - lastPollTimeStamp) < interval) {
			return -1;
		}
		// The timestamp is set before the thread starts, so calls in the next minute are refused
		// even while this check is still running.
		lastPollTimeStamp = System.currentTimeMillis();
		Thread thread = new Thread() {
			public void run() {
				try {
					count = doCheckFavorite(appcode,context);
					// The callback runs on the worker thread, not on the caller's thread.
					navBCallback.taskFinished(count);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		return count;
	}
	
	/**
	 * The synupdate reply is read as a plain integer without decryption; a missing user, empty
	 * reply or non-numeric body yields 0.
	 */
	private int doCheckFavorite(String appcode,Context context){
		int i = 0;
		UserService userService = UserService.getInstance();
        String userName = userService.getUsername();
        if (userName == null || userName.trim().length() == 0){
        	UserFavoriteService.isNeedSync = true;
        	return i;
   	 	}
        String url = null;
        url = favoriteUrl+"&action=synupdate"
				+"&packagename="+appcode+"&username="+StringUtil.urlEncode(userName);
        Log.v(TAG, url);
        String response = getRemote(url);
        if (response != null && response.trim().length() > 0){
        	try{
        		Log.v(TAG, response);
            	i = Integer.parseInt(response.trim());	
            }catch(Exception e){
            	e.printStackTrace();		
            }
        }
		return i;
	}
	
	/**
	 * Receives the update count from the background poll.
	 */
	public interface NavBCallback {
		void taskFinished(int i);
	}
	
	/**
	 * Sends a POST with method=attention, the package name and a row count to the base
	 * user-service URL, and returns the reply string unparsed.
	 */
	public String getAttentionAssets(String packagename,int rows){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "attention");
		params.put("packagename", packagename);
		params.put("rows", rows);;
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.USERSERVICE_BASEURL, params);

	}
}
