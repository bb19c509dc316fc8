/*
 * Keeps one shared RecommendService that talks to the PERSONALITY_RECOMMEND endpoint and drives
 * sharing a recommendation to the user's linked accounts. The fetch methods build a parameter map
 * and return KSHttpClient's raw response string for the caller to parse. sync sends the content to
 * each selected account on a background Asynchronous task. Its callback then posts the
 * recommendation through sendRecommend only when at least one account accepted the share.
 * Usernames go out URL-encoded as GBK, except in noticeupdate, which sends the name unencoded.
 */
package com.allavel.user.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.ShareService;
import com.allavel.user.UserService;
import com.allavel.user.share.QQWeiboService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecommendService {
	private static String TAG = RecommendService.class.getSimpleName();
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static RecommendService recommendService = new RecommendService();
	
	public static RecommendService getInstance(){
		return recommendService;
	}
	
	/**
	 * Does nothing when no username is set or it is only whitespace. Any failure, network errors
	 * included, is only logged, so the caller never learns whether the post reached the server.
	 */
	public void sendRecommend(RecommendAsset4Wy obj){
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		if(username!=null && username.trim().length()!=0){
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("username", StringUtil.urlEncode(username,"gbk"));
				jsonObj.put("recommendcontent", StringUtil.urlEncode(obj.getRecommendContent(),"GBK"));
				jsonObj.put("assetid", obj.getAssetId());
				jsonObj.put("assettype", obj.getAsseType());
				jsonObj.put("assetitemid", obj.getAssetItemid());
				jsonObj.put("idx", obj.getAssetIdx());
				jsonObj.put("showtime", obj.getShowTime());
				// The JSON is serialised with a four-space indent and sent as the raw POST body,
				// unlike the other requests, which send a parameter map.
				String parameterstr = jsonObj.toString(4);
				String status = KSHttpClient.getStringFromPost(BaseInterfaceConstants.PERSONALITY_RECOMMEND+"?method=send",parameterstr);
				Log.v(TAG, "----> sendRecommend status:"+status);
			} catch (Exception e) {
				Log.v(TAG, "----> sendRecommend error" + e.getMessage());
			}
		}
	}
	
	/**
	 * Passes whatever getUsername returns straight to urlEncode, with no blank check as in
	 * sendRecommend.
	 */
	public String getPer_Recommend(){
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		Map map = new HashMap();
		map.put("method", "per_recommend");
		map.put("username", StringUtil.urlEncode(username,"gbk"));
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.PERSONALITY_RECOMMEND,map);
	}
	
	/**
	 * Builds exactly the same request as the three-argument overload, so callers get identical
	 * responses whatever type they pass.
	 */
	public String getWy_Recommend(int actiontype, long lastid, String userName,int type){
		//type 不发送给服务器
		Map map = new HashMap();
		map.put("method", "wy_recommend");
		map.put("lastid", lastid);
		// The server receives actiontype under the key "start", next to lastid.
		map.put("start", actiontype);
		map.put("username", StringUtil.urlEncode(userName,"gbk"));
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.PERSONALITY_RECOMMEND,map);
	}
	
	public String getWy_Recommend(int actiontype, long lastid, String userName){
		Map map = new HashMap();
		map.put("method", "wy_recommend");
		map.put("lastid", lastid);
		map.put("start", actiontype);
		map.put("username", StringUtil.urlEncode(userName,"gbk"));
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.PERSONALITY_RECOMMEND,map);
	}
		
	/**
	 * Same request with no username key at all.
	 */
	public String getWy_Recommend(int actiontype, long lastid){
		Map map = new HashMap();
		map.put("method", "wy_recommend");
		map.put("lastid", lastid);
		map.put("start", actiontype);
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.PERSONALITY_RECOMMEND,map);
	}
	
	public String noticeupdate(long lastid){
		UserService userService =UserService.getInstance();
		String userName =userService.getUsername();
		
		String url=BaseInterfaceConstants.PERSONALITY_RECOMMEND;
		Map map = new HashMap();
		map.put("method", "noticeupdate");
		// Unlike the other requests, the username is sent without GBK encoding, and lastid travels
		// under the key "assetid".
		map.put("username", userName);
		map.put("assetid", lastid);
		
		return KSHttpClient.getStringFromPost(url, map);
	}
	
	/**
	 * 
	 * @param content 微博内容
	 * @param syncaction 选中的微博类型 
	 * @param activity 
	 * @param imageUrl 图片地址
	 * @param recommendAsset4Wy 
	 * @param dialog 
	 */
	
	public void sync(final String content,final List syncaction,final Activity activity,final String imageUrl, final RecommendAsset4Wy recommendAsset4Wy,final Dialog dialog){
		UserService us = UserService.getInstance();
		if(us!=null){
			final ShareFactory shareFactory =ShareFactory.getInstance();
			final QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
			// A package name containing "weibo.shortgaoxiao" selects the alternate key pair. The
			// service is initialised here, before the background task is queued.
			if(activity.getApplication().getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
				qQWeiboService.init(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
			}else{
				qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY,BaseInterfaceConstants.QQCUSTOMSECRECT);
			}
			// The process body runs in the background and passes its list to the callback through
			// setCallbackParameter. Thrown exceptions go to the exception handler instead. start()
			// must come after all three registrations.
			Asynchronous asynchronous = new Asynchronous(activity);
			asynchronous.setLoadingMsg("发送中……");
			asynchronous.asyncProcess(new AsyncProcess(){
				public int process(Context context, Map inputparameter)
						throws Exception {
					UserService us = UserService.getInstance();
					ArrayList<ShareObject> result = new ArrayList<ShareObject>();
					List list = us.getShareList();
					ShareContent sc = new ShareContent(content, imageUrl);
					Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ list.size():"+list.size());
					if(list!=null && list.size()>0){
						Iterator iter = list.iterator();
						while(iter.hasNext()){
							ShareObject so = (ShareObject)iter.next();
							if(syncaction!=null && syncaction.size()>0){
								// Each linked account is checked against every selected type. For
								// example, accounts of types 1 and 2 with syncaction ["2"] send
								// only to the type 2 account. A non-numeric entry throws
								// NumberFormatException and ends in the failure toast. A type
								// listed twice sends twice and adds the account twice to the
								// result.
								for(int i=0; i<syncaction.size(); i++){
									int i1 = Integer.parseInt(syncaction.get(i).toString());
									if(so.getSharetype()==i1){
										Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ send Sharename"+so.getSharename()+" Sharetype="+so.getSharetype());
										// appName is filled once from the package name before the
										// first send; KaiXinService reads it to pick its key pair.
										if(ShareService.appName==null){
											ShareService.appName = activity.getPackageName();
										}
										Map resultMap = shareFactory.send(sc, so);//执行接口
										String res = null;
										
										// A send counts as successful only if its map holds a
										// non-empty "result" other than "failed". A null map leaves
										// res null, and that account is skipped.
										if(resultMap!=null){
											if (resultMap.containsKey("result") && !"failed".equals(resultMap.get("result"))){
												res = resultMap.get("result").toString();
											} else {
												res = "";
											}
										}
										Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ res"+res);
										if(res!=null && !"".equals(res)){
											result.add(so);
										}
									}
								}
							}
						}
					}
					
					setCallbackParameter("result", result);
					return 0;
				}});
			asynchronous.asyncCallback(new AsyncCallback(){
				public void callback(Context context, Map outputparameter,
						Message msg) {
					ArrayList<ShareObject> result =(ArrayList<ShareObject>)outputparameter.get("result");
					// Joins the account names with commas after the prefix: two successes give
					// prefix + nameA + "," + nameB.
					if(result!=null && result.size()!=0){
						UserService us = UserService.getInstance();
						String msg1 = "成功同步到";
						for(int i=0; i<result.size(); i++){
							ShareObject so = result.get(i);
							if(i==0){
								msg1 = msg1+us.getShareName(so.getSharetype());
							}else{
								msg1 = msg1+","+us.getShareName(so.getSharetype());
							}
						}
						// The recommendation is posted, and the dialog closed, only on success. On
						// failure the dialog stays open and only the failure toast shows.
						sendRecommend(recommendAsset4Wy);
						dialog.dismiss();
						Toast.makeText(activity, msg1, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, "推荐失败!!!", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				public void handle(Context context, Exception e, Message msg) {
					Toast.makeText(activity, "推荐失败!!!", Toast.LENGTH_SHORT).show();
				}
			});
			
			asynchronous.start();
		}
	}
}
