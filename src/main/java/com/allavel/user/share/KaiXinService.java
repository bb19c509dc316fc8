/*
 * Implements ShareService for the `KaiXin` client through one static client shared by every
 * caller. The client is built explicitly by init, or lazily by check and getRequestToken, which
 * choose a key pair from appName. newKaiXin clears it so that the next lazy call rebuilds it.
 * login, createFriendship and update each authenticate the shared client with userId and password
 * before acting. The comment, retweet and transmit operations return null or 0.
 */
package com.allavel.user.share;

import com.kaixin.KaiXin;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kx2_4j.User;
import kx2_4j.http.AccessToken;

import weibo4j.Comment;
import weibo4j.Status;

public class KaiXinService extends ShareService {
	
	/**
	 * Static, so a token requested by one call stays on the client that every later call uses.
	 */
	private static KaiXin kx;
	private static String TAG = KaiXinService.class.getSimpleName();
	private static KaiXinService ourInstance = new KaiXinService();
	
	private String access_token;
	
	private String refresh_token;
	
	public String getAccess_token() {
		return access_token;
	}

	/**
	 * The token is stored only once a client exists; before init or a lazy build, the value is
	 * dropped.
	 */
	public void setAccess_token(String access_token) {
		if(kx!=null)
			this.access_token=access_token;
	}
	
	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token=refresh_token;
	}
	
	public void init(String customkey, String customsecrect){
		kx = new KaiXin(customkey,customsecrect);
	}
	
	public static void newKaiXin(){
		kx=null;
	}
	
	/**
	 * Returns null when the request throws, after printing the stack trace.
	 */
	public AccessToken getRequestToken(String userId,String password){
		Log.v(TAG,"Kaixin -- >> getRequestToken");
		if(kx==null){
			if(appName!=null && appName.toLowerCase().trim().contains("weibo.shortgaoxiao")){
				kx = new KaiXin(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_KAIXINCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_KAIXINCUSTOMSECRECT);
			}else{
				kx = new KaiXin(BaseInterfaceConstants.KAIXINCUSTOMKEY,BaseInterfaceConstants.KAIXINCUSTOMSECRECT);			
			}
		}
		AccessToken token = null;
		try {
			token = kx.requestAccessToken(userId,password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
	
	public static ShareService getInstance(){
		return ourInstance;
	}

	@Override
	public Comment updateComment(String content, String id, String accesstoken,
			String pid, int shareType) {
		return null;
	}

	/**
	 * Fetches the user with retries, then follows a fixed account chosen by appName even when no
	 * user came back. Returns the user's toString, or null on any exception or missing user.
	 */
	public String login(String userId, String password){
		
		try{
			Log.v(TAG,"Kaixin -- >> login");
			if(check()==false)
				return null;
			AccessToken accessToken = kx.requestAccessToken(userId,password);
			User user = getUserInfo(accessToken);
	
			if(appName!=null && appName.toLowerCase().trim().contains("weibo.shortgaoxiao")){
				kx.addFan(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_KAIXINADDFANUID);
			}else{
				kx.addFan(BaseInterfaceConstants.KAIXINADDFANUID);
			}
			return user!=null?user.toString():null;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	private User getUserInfo(AccessToken accessToken){
		User user = null;
		if(this.check()==false)
			return null;
		if(accessToken==null){
			return null;
		}
		
		// Up to three tries, sleeping 300 ms after each null. If the third try succeeds, 600 ms
		// were spent sleeping; three failures cost 900 ms and return null.
		for(int i=0;i<3;i++){
			user=kx.showUser(accessToken);
			if(user==null){
				sleepForAwhile(300);
			}
			
			if(user!=null){
				break;
			}
		}
		
		return user;
	}

	/**
	 * An interrupt is caught and printed, so the thread's interrupt flag is not restored.
	 */
	protected void sleepForAwhile(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns false only if building the client throws; an existing client always passes.
	 */
	private boolean check(){
		try{
			if(kx == null){
				if(appName!=null && appName.toLowerCase().trim().contains("weibo.shortgaoxiao")){
					kx = new KaiXin(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_KAIXINCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_KAIXINCUSTOMSECRECT);
				}else{
					kx = new KaiXin(BaseInterfaceConstants.KAIXINCUSTOMKEY,BaseInterfaceConstants.KAIXINCUSTOMSECRECT);
				}
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
			
	/**
	 * Follows the user with the account's credentials; the official account when no target is given.
	 */
	public String createFriendship(String targetUserid, String userId, String password) {
		try {
			if (check() == false)
				return null;
			kx.requestAccessToken(userId, password);
			// The default target is KAIXINADDFANUID whatever appName holds, unlike login's
			// appName-based choice.
			String uid = targetUserid != null ? targetUserid : BaseInterfaceConstants.KAIXINADDFANUID;
			kx.addFan(uid);
			return uid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String createFriend(String targetUserid, String userId,
			String password) {
		return null;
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

	/**
	 * Returns null only when check fails. Otherwise the map's "result" is "ok" or "failed", and
	 * RecommendService counts only "ok" as a successful share. Any exception, including one from
	 * authentication, also gives "failed".
	 */
	public Map<String, Object> update(String userId, String password,ShareContent content){
		Map<String,Object> resultMap=new HashMap<String, Object>();
		String result="";
		try {
			if(check()==false)
				return null;
			kx.isAccessToken(userId,password);
			
			Log.v(TAG,content.getContent()+" "+content.getImageurl());
			
			boolean res=kx.sendRecord(content.getContent(),content.getImageurl());
			
			if(res==true)result="ok";
			if(res==false)result="failed";
		} catch (Exception e) {
			result="failed";
		}
		resultMap.put("result", result);
		return  resultMap;
	}
	
	public String getUserId(String username, String password) {
		try {
			KaiXin kx = KaiXinService.kx;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 方法功能说明：下载文件到指定路径
	 */
	public File downloadFile(String shareImage,
			String recommend2user) {
		// Delegates unchanged to ShareService's implementation.
		return super.downloadFile(shareImage, recommend2user);
	}
}
