/*
 * Helpers for a video app's check-in and comment feature. They turn numeric status codes into
 * toasts, build and page query URLs, fetch JSON lists, post check-ins and comments over HTTP, send
 * check-in text to the user's bound share accounts, and keep per-key counts, times and repeat
 * flags in SharedPreferences. The status constants below are the values that sendShareWeibo and
 * getFromUrltoPost return and that getCheckInToast reads back. checkBinding reads the share list
 * directly, while checkBindShare goes through isBindWeibo, which loads the list on a background
 * task and disables a checkbox in its callback. checkinCount and isNotRepeatCheckin read and
 * rewrite the same JSON record per key, holding "count" and "currtime".
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.ShareService;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInMethods {
	/**
	 * Shared instance returned by getInstance; the class keeps no per-instance state beyond
	 * constants, so any instance behaves the same.
	 */
	public static CheckInMethods Instance = new CheckInMethods();
	private final String TAG = "CheckInMethods";
	private final String Vtprefixurl = "http://w.videoapp.example/";
	/**
	 * 签到成功
	 */
	private final int CHECKIN_STATUS_SUCC = 0;
	/**
	 * 签到失败
	 */
	public final int CHECKIN_STATUS_FAIL = 1;
	/**
	 * 请勿重复签到
	 */
	public final int CHECKIN_STATUS_REPEAT = 2;
	/**
	 * 签到未知的用户名
	 */
	private final int CHECKIN_STATUS_UNKNOWNUSERNAME = 3;

	/**
	 * 未登录
	 */
	private final int CHECKIN_STATUS_NOLOGIN = 4;
	/**
	 * 未绑定新浪微博
	 */
	private final int CHECKIN_SINAWEIBO_NOBINDING = 5;
	/**
	 * 未绑定腾讯微博
	 */
	private final int CHECKIN_QQWEIBO_NOBINDING = 6;

	/**
	 * 签到发腾讯微博失败
	 */
	private final int CHECKIN_QQSENDWEIBO_FALL = 7;

	/**
	 * 签到发新浪微博失败
	 */
	private final int CHECKIN_SINASENDWEIBO_FALL = 8;
	
	/**
	 * 点评成功
	 */
    public final int CHECKIN_COMMENT_SUCC = 9;

    /**
	 * 点评失败
	 */
	public final int CHECKIN_COMMENT_FAIL = 10;
	/**
	 * 点评重复
	 */
	public final int CHECKIN_COMMENT_REPEAT = 11;

	/**
	 * 点评出错
	 */
	public final int CHENCKIN_STATUS_ERRORS =12;
	/**
	 * 添加好友
	 */
	public final int FRIEND_ADD = 0;
	/**
	 * 未绑定开心网
	 */
	public final int CHECKIN_KAIXIN_NOBINDING = 13;

    /* CheckIn(签到) static String array */
    private static String[] hintArray = null;

	public CheckInMethods() {
		
	}
	public static CheckInMethods getInstance() {
		return Instance;
	}
	
	/**
	 * Shows one toast per known status code and nothing for any other value. Any exception, for
	 * example from a context that cannot show toasts, is swallowed, so callers get no error back.
	 */
	public void getCheckInToast(int checkinStatus,final Context _context) {
		try {
			if (checkinStatus == CHECKIN_STATUS_SUCC) {
				Toast.makeText(_context, "签到成功",
						Toast.LENGTH_SHORT).show();
			} else if (checkinStatus == CHECKIN_STATUS_FAIL) {
				Toast.makeText(_context, "签到失败",
						Toast.LENGTH_SHORT).show();
			} else if (checkinStatus == CHECKIN_STATUS_REPEAT) {
				Toast.makeText(_context, "请勿短时间内重复签到", Toast.LENGTH_SHORT)
						.show();
			} else if (checkinStatus == CHECKIN_SINASENDWEIBO_FALL) {
				Toast.makeText(_context, "签到成功,但未同步到新浪微博", Toast.LENGTH_SHORT)
						.show();
			} else if (checkinStatus == CHECKIN_STATUS_UNKNOWNUSERNAME) {
				Toast.makeText(_context, "未知类型",
						Toast.LENGTH_SHORT).show();
			} else if (checkinStatus == CHECKIN_STATUS_NOLOGIN) {
				try {
					// ShowAlertDialog returns null when building fails, so show() then throws and
					// the inner catch falls back to a toast instead.
					ShowAlertDialog(_context).show();
				} catch (Exception e) {
					Toast.makeText(_context, "未知类型", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (checkinStatus == CHECKIN_SINAWEIBO_NOBINDING) {
				Toast.makeText(_context, "新浪微博分享失败,请先绑定新浪微博...",Toast.LENGTH_SHORT).show();	
				
		    } else if (checkinStatus == CHECKIN_QQWEIBO_NOBINDING) {
		    		Toast.makeText(_context, "腾讯微博分享失败,请先绑定腾讯微博...",Toast.LENGTH_SHORT).show();
		    		
		    } else if (checkinStatus == CHECKIN_QQSENDWEIBO_FALL) {
					Toast.makeText(_context, "签到成功,但未同步到腾讯微博",Toast.LENGTH_SHORT).show();		
					
	    	} else if (checkinStatus ==  CHECKIN_KAIXIN_NOBINDING) {
					Toast.makeText(_context, "签到成功,但未同步到开心网",Toast.LENGTH_SHORT).show();		
					
			 } else if (checkinStatus == CHECKIN_COMMENT_SUCC) {
					Toast.makeText(_context, "点评成功",Toast.LENGTH_SHORT).show();	
					
			} else if (checkinStatus == CHECKIN_COMMENT_FAIL) {
					Toast.makeText(_context, "点评失败",Toast.LENGTH_SHORT).show();	
					
			}else if (checkinStatus == CHECKIN_COMMENT_REPEAT) {
					Toast.makeText(_context, "您已经点评过此评论!",Toast.LENGTH_SHORT).show();
					
			}else if (checkinStatus == CHENCKIN_STATUS_ERRORS) {
					Toast.makeText(_context, "您已经点评过此评论!",Toast.LENGTH_SHORT).show();
					
			}
		} catch (Exception e) {
		}
	}


    /**
     * Builds, but does not show, a login prompt: "返回" cancels the dialog and "登录" starts
     * UserLoginActivity from the given context. It returns null if building throws, so callers
     * that call show() directly must expect that.
     */
    public AlertDialog ShowAlertDialog(final Context _context) {
		AlertDialog dialog = null;
		try {
			dialog = new AlertDialog.Builder(_context)
					.setMessage("您尚未登录,请先登录...")
					.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton("登录",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									final Intent intent = new Intent();
									intent.setClass(_context,
											UserLoginActivity.class);
									_context.startActivity(intent);
								}
							}).create();
		} catch (Exception e) {
		}
		return dialog;
	}
	 
	/**
	 * Replaces everything from the first "start=" to the end of the URL with "start=" plus
	 * currentCount, so "start" must be the last parameter or those after it are lost. Example:
	 * "…?rows=10&start=20" with 30 gives "…?rows=10&start=30". With no "start=", indexOf gives -1,
	 * substring throws and the result is "".
	 */
	public String ResultParseurl(String parseurl, final int currentCount) {
			try {
				final String url;
				url = parseurl.replace(
						parseurl.substring(parseurl.indexOf("start="), parseurl.length()),
						("start=" + currentCount));
				return url;
			} catch (Exception e) {
				return "";
			}
		}

	/**
	 * The parameter is reused to hold the GET response body, which must be a JSON object with a
	 * "signList" array. A network error, unparsable text or a missing key all end in the catch and
	 * give null.
	 */
	public JSONArray getJsonArray(String urls) {
			try {
				JSONObject jsonObject = null;
				JSONArray jsonArray = null;
				urls = KSHttpClient.getStringFromGet(urls);
				jsonObject = new JSONObject(urls);
				jsonArray = jsonObject.getJSONArray("signList");
				if (jsonArray != null) {
					return jsonArray;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

	 /**
	 * 获取AssetName(剧集名字)
	 */ 
	public String findAssetName(VideoAsset asset,VideoAsset parentAsset, Application app) {
			// A blank name on an asset whose type is not "10" is rebuilt from its series: the
			// key's first "_" segment plus "_0" is looked up, e.g. "123_5" looks up "123_0". The
			// suffix then depends on type: "12" adds 第{showTime}期, "15" adds 第{assetIdX}讲, and any
			// other type adds 第{assetIdX}集. A failed lookup or null field leaves "".
			String assetname = "";
			try {
				if (("".equals(asset.getAssetName().trim()) && !"10".equals(asset
						.getAssetType()))) {
					String assetKey = asset.getAssetKey().split("_")[0] + "_"
							+ "0";
					VideoAsset seriesAsset = VideoAssetMap.instance().getAsset(assetKey,
							asset.getAssetType(), app);
					if ("12".equals(asset.getAssetType().toString().trim())) {
						assetname = seriesAsset.getAssetName().trim() + " 第"
								+ asset.getShowTime() + "期";
					} else if ("15".equals(asset.getAssetType().toString()
							.trim())) { // 第几课
						assetname = seriesAsset.getAssetName().trim() + " 第"
								+ asset.getAssetIdX() + "讲";
					} else {
						assetname = seriesAsset.getAssetName().trim() + " 第"
								+ asset.getAssetIdX() + "集";
					}
				} else {
					assetname = asset.getAssetName().trim();
				}
			} catch (Exception e) {
				Log.v(TAG, "findAssetname is null");
			}
			return assetname;

	}

    
	/**
	 * 获取 AssetItemid(剧集的itemid)
	 */
	public String findAssetItemid(VideoAsset asset) {
		// Returns the second "_"-separated part of the asset key, e.g. "123_5" gives "5". It keeps
		// "0" when the asset or key is null, or when the key has no "_" and the index throws.
		String itemid = "0";
		String assetkey = "";
		String[] asArry = null;
		try {
			if (asset != null) {
			assetkey = asset.getAssetKey();
               if(assetkey!=null){
            	asArry = assetkey.split("_");
     		    itemid = asArry[1]; // 获取itemid
               }
			}
		} catch (Exception e) {
		}
		return itemid;
	}
	
	 /**
	 * 分享微博 合并了checkin和weibo分享
	 * 
	 * @param asset  VideoAsset
	 * @param sharetype
	 * @param appName 
	 * @param checkin
	 * @param context
	 */
	public int sendShareWeibo(VideoAsset asset,int sharetype, String appName,CheckIn checkin,Context context) {
		
		// Share types used here are 1, 2 and 3, matching the Sina, QQ and Kaixin messages in
		// getCheckInToast. The result stays CHECKIN_STATUS_FAIL when no share object has this
		// type, the list is empty, or anything in the try throws, for example a null appName,
		// asset name or comment passed to String.replace.
		int checkinStatus = CHECKIN_STATUS_FAIL;
		UserService us = UserService.getInstance();
		List<ShareObject> list = us.getShareList();
		ShareFactory shareFactory = ShareFactory.getInstance();
		
		try {
			String checkin_comment = context.getString(R.string.checkin_content);
	    	Log.v(TAG, "##########################");
			Log.v("checkin_comment = ", checkin_comment);
			if (checkin_comment != null) {
				// Fills the {appname}, {assetname} and {comment} placeholders in the
				// checkin_content string resource before the per-type mention is rewritten.
				checkin_comment = checkin_comment
						.replace("{appname}", appName)
						.replace("{assetname}", asset.getAssetName())
						.replace("{comment}", checkin.getText_comments());
				if (sharetype == 2) {
					checkin_comment = checkin_comment.replace("@视频快手官方微博","@视频快手");
				}else if(sharetype == 3){
					// The trailing space ends the @mention so it does not run into the text that
					// follows.
					String kaixinuid = BaseInterfaceConstants.KAIXINADDFANUID + " ";//kxuid 有空格 
					checkin_comment = checkin_comment.replace("@视频快手官方微博","@" + kaixinuid);
				}
			}else {
				checkin_comment = "";
			}	
			Log.v("checkin_comment = ", checkin_comment);
			ShareContent sc = new ShareContent(checkin_comment , asset.getBigImageUrl());
			if (list != null && list.size() > 0) {
				ShareObject so = null;
				for (int i = 0; i < list.size(); i++) {
					so = list.get(i);
					if (so.getSharetype() == sharetype) {	
						// Fills the static ShareService.appName with the package name the first
						// time it is unset, before any send.
						if (ShareService.appName == null) {
							ShareService.appName = context.getPackageName();
						}							
						Map resultMap = shareFactory.send(sc, so);							
						String res  = "";
						// containsKey runs before the null test, so a null map throws here and the
						// method returns CHECKIN_STATUS_FAIL through the outer catch.
						if (resultMap.containsKey("result") && resultMap != null)
							res = resultMap.get("result").toString();													
						
						// A null, blank or "failed" result maps to the per-type code: 1 gives 8, 2
						// gives 7, 3 gives 13. Any other text counts as success (0).
						if (res == null || res.trim().length() == 0
								|| res.equalsIgnoreCase("failed")) {
							if (sharetype == 1) {
								checkinStatus = CHECKIN_SINASENDWEIBO_FALL;
							} else if (sharetype == 2) {
								checkinStatus = CHECKIN_QQSENDWEIBO_FALL;								
							} else if (sharetype == 3) {
								checkinStatus = CHECKIN_KAIXIN_NOBINDING;								
							}
						} else {
							checkinStatus = CHECKIN_STATUS_SUCC;
						}						
						// Only the first share object of the requested type is sent to.
						break;
					}
				}
			}			
		} catch (Exception e) {
		}
		return checkinStatus;
	}
	
	/**
	 * Registers a background step that loads the share list, a callback that checks it, and an
	 * empty error handler, then starts the task. When the user has no share object of shareType
	 * (1, 2 or 3), the callback shows a toast and unchecks and disables the matching checkbox,
	 * which must exist in view under its id.
	 */
	public void isBindWeibo(final Context context,final View view,final int shareType) {
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.asyncProcess(new AsyncProcess() {
			@SuppressWarnings("unchecked")
			@Override
			public int process(Context context, Map<String, Object> inputparameter)
					throws Exception {
				UserService us = UserService.getInstance();
				List<ShareObject> list = us.getShareList();
				setCallbackParameter("result", list);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Context context, Map<String, Object> result,
					Message msg) {
				ArrayList<ShareObject> _result = (ArrayList<ShareObject>) result
						.get("result");
				ShareObject so = null;
				boolean isSinaShare = false;
				boolean isQQShare = false;
				boolean isKaiXinShare = false;
				CheckBox sinaWeiboCheckbox = null;
				CheckBox qqWeiboCheckbox = null;
				CheckBox kaixinCheckbox = null;
				if (_result == null) {
					return;
				} else {
					for (int i = 0; i < _result.size(); i++) {
						so = _result.get(i);
						// A flag is set only for a list entry whose type equals shareType, so at
						// most the flag for shareType can become true. Only the matching branch
						// below can then act.
						if (so.getSharetype() == shareType && shareType == 1) {
							isSinaShare = true;
						    
						} else if (so.getSharetype() == shareType
								&& shareType == 2) {
							isQQShare = true;
						} else if (so.getSharetype() == shareType
								&& shareType == 3) {
							isKaiXinShare = true;
						}
					}

					if (!isSinaShare && shareType == 1) {
						Toast.makeText(context, "请先绑定新浪微博", Toast.LENGTH_SHORT)
								.show();
						// findViewById returns null when view lacks this id, and setChecked would
						// then throw inside the callback.
						sinaWeiboCheckbox = (CheckBox) view
								.findViewById(R.id.checkin_sinaweibo_cbox1);
						sinaWeiboCheckbox.setChecked(false);
						sinaWeiboCheckbox.setEnabled(false);
						return;
					} else if (!isQQShare && shareType == 2) {
						Toast.makeText(context, "请先绑定腾讯微博", Toast.LENGTH_SHORT)
								.show();
						qqWeiboCheckbox = (CheckBox) view
								.findViewById(R.id.checkin_qqweibo_cbox1);
						qqWeiboCheckbox.setChecked(false);
						qqWeiboCheckbox.setEnabled(false);
						return;
					} else if (!isKaiXinShare && shareType == 3) {
						Toast.makeText(context, "请先绑定开心网", Toast.LENGTH_SHORT)
								.show();
						kaixinCheckbox = (CheckBox) view
								.findViewById(R.id.checkin_kaixin_cbox1);
						kaixinCheckbox.setChecked(false);
						kaixinCheckbox.setEnabled(false);
						return;
					}
				}
			}
		});
		// Errors from the background step are dropped, so the checkbox is left as the user set it.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context context, Exception e, Message msg) {
			}
		});
		asynchronous.start();
	}


	/**
	 * 判断绑定类型
	 * 
	 * @param shareType
	 * @return 0 已绑定, 1 未绑定新浪微博, 2 未绑定腾讯微博, 3 未绑定开心网或无分享列表, 4 出错
	 */
	public int checkBinding(int shareType) {
		// Starts at 3, which is also returned when the share list is null. Example: shareType 2
		// with a list holding only a type-1 object returns 2. A shareType outside 1..3 matches no
		// branch and returns 0. An exception in the loop, such as a null entry, returns 4.
		int bindStatus = 3;
		UserService us = UserService.getInstance();
		List<ShareObject> list = us.getShareList();
		ShareObject so = null;
		boolean isSinaShare = false;
		boolean isQQShare = false;
		boolean isKaixin = false;
		if (list != null) {
			try {
				for (int i = 0; i < list.size(); i++) {
					so = list.get(i);
					if (so.getSharetype() == shareType && shareType == 1) {
						isSinaShare = true;
					} else if (so.getSharetype() == shareType && shareType == 2) {
						isQQShare = true;
					} else if (so.getSharetype() == shareType && shareType == 3) {
						isKaixin = true;
					}
				}
				if (!isSinaShare && shareType == 1) {
					return 1;
				} else if (!isQQShare && shareType == 2) {
					return 2;
				} else if (!isKaixin && shareType == 3) {
					return bindStatus;
				}
				return 0;
			} catch (Exception e) {
				bindStatus = 4;
			}
		}

		return bindStatus;
	}

	/**
	 * 查询缓存中key是否相同
	 */
	public boolean isAssetSharedPreferences(Application app,String PrefeName,VideoAsset asset,String username) {

		SharedPreferences settings;
		boolean isRepeatAsset = false;
		String cacheusername = "";
		String cacheassetd = "";
		String cacheitemd = "";

		try {
		   // Mode 0 is Context.MODE_PRIVATE.
		   settings = app.getSharedPreferences(PrefeName,
				   0);
		   cacheusername  = settings.getString("username", "") ;
		   cacheassetd    = settings.getString("assetid", "");
		   cacheitemd     = settings.getString("itemid", "");
	       // True only when all three stored values are non-blank and equal the trimmed username
	       // and the asset's assetId and itemId as text. A null username or asset throws, and the
	       // method returns false.
	       if (!"".equals(cacheusername.trim()) && !"".equals(cacheassetd.trim()) && !"".equals(cacheitemd.trim())) {
		      if (cacheusername.trim().equals(username.trim())
				      && cacheassetd.trim().equals(asset.getAssetId()+"")
				      && cacheitemd.trim().equals(asset.getItemId()+"")) {
			       isRepeatAsset = true;
		     }
	       }
		} catch (Exception e) {
			return false;
		}

		return isRepeatAsset;
	}

	
	 /**
	 * 获取JSonobject str值
	 */
	public String getJsonStr(JSONObject jsonObject, String getStrName) {
		// On Android, JSONObject.getString turns non-string values into text, so a stored number 5
		// comes back as "5". A missing key throws JSONException and leaves "", and a null object
		// also gives "".
		if (jsonObject != null) {
			String str = "";
			try {
				str = jsonObject.getString(getStrName);
			} catch (JSONException e) {
			} catch (Exception e) {
				Log.v(TAG, "getJsonStr Exception");
			}
			return str;
		} else {
			return "";
		}
	}

	/**
	 * 通过checkbox判断是否有绑定
	 */
	public int[] checkBindShare(Context context,Map map, View v) {
		// The map must hold the three checkboxes under these keys. A missing one throws at
		// isChecked, and the catch logs it and skips the remaining boxes. Slot i of the result is
		// i+1 when that box was checked on entry, else 0; e.g. Sina and Kaixin checked gives
		// {1,0,3}.
		CheckBox sinaShareCb = (CheckBox) map.get("sinaShareCb"); /* 是否分享新浪微博 */
		CheckBox qqShareCb = (CheckBox) map.get("qqShareCb"); /* 是否分享腾讯微博 */
		CheckBox kaixinShareCb = (CheckBox) map.get("kaixinShareCb");
		String username ;
		
		// A missing or null "username" entry is treated as not logged in.
		if(map.get("username") != null && map.containsKey("username")){
			username = (String)map.get("username"); /* 用户名 */
		}else{
			username = "";
		}
		
		int[] checkboxStatusArry = new int[3];
		
		CheckInMethods cm = CheckInMethods.getInstance();

		try{
			if (sinaShareCb.isChecked()) {
				// Without a user, the box is cleared and disabled and the login prompt is shown.
				// This can happen once for each checked box, so up to three dialogs may appear.
				if (username == null || username.trim().equals("")) {
					sinaShareCb.setChecked(false);
					sinaShareCb.setEnabled(false);
					cm.ShowAlertDialog(context).show();
				} else {
					cm.isBindWeibo(context, v, 1);
				}
				// Set whether or not the user is logged in, and before the async binding check in
				// isBindWeibo has finished, so the array does not reflect binding.
				checkboxStatusArry[0] = 1;
			}
			if (qqShareCb.isChecked()) {
				if (username == null || username.trim().equals("")) {
					qqShareCb.setChecked(false);
					qqShareCb.setEnabled(false);
					cm.ShowAlertDialog(context).show();
				} else {
					cm.isBindWeibo(context, v, 2);
				}
				checkboxStatusArry[1] = 2;
			}
			if (kaixinShareCb.isChecked()) {
				if (username == null || username.trim().equals("")) {
					kaixinShareCb.setChecked(false);
					kaixinShareCb.setEnabled(false);
					cm.ShowAlertDialog(context).show();
				} else {
					cm.isBindWeibo(context, v, 3);
				}
				checkboxStatusArry[2] = 3;
			}
		}catch(Exception e){
			Log.v(TAG, "CheckinBinging Exception");
		}

		return checkboxStatusArry;
	}


	/**
	 * Posts a comment at most once per user and check-in id. The boolean preference
	 * "{username}_{id}", e.g. "name_42", marks one as done, so a second call returns "repeat". The
	 * method returns "ok" when the server status is accepted. It returns "error" on a blank
	 * username, an id of "0", a rejected status, or any exception such as a null username.
	 */
	public String addComment(Application app,String prefeName,Context context, String url, CheckIn c,String commentName) {		
		try {
			String userName = c.getUsername();
			String id = ConvertUtil.NVL(c.getId()+"", "0");
			boolean isshow = false;
			if(userName.trim().length() != 0 && !id.trim().equals("0")){							
				isshow = PreferenceSetting.getSharedPreferences(app,prefeName,
						userName + "_" + id, false);
				if(isshow){
					return "repeat";
				}else{
					// 执行添加
					url = StringUtil.replace(url, "{uid}", String.valueOf(id));
					// The username and comment are URL-encoded before they go into the template;
					// the id is inserted as it is.
					url = StringUtil.replace(url, "{username}", StringUtil.urlEncode(String
							.valueOf(userName)));
					url = StringUtil.replace(url, "{comment}", StringUtil.urlEncode(String
							.valueOf(commentName)));

					String result = KSHttpClient.getStringFromGet(url);
					System.out.println("adcommentUrl[" + url + "]");
					int status = ConvertUtil.NVL(result, 0);
					// A status of 0, which is also the fallback given to NVL, or
					// CHECKIN_COMMENT_FAIL (10) is an error. Any other number, e.g.
					// CHECKIN_COMMENT_SUCC (9), is accepted.
					if (status == 0 || status == CHECKIN_COMMENT_FAIL) {
						return "error";
					} else {
						// The done flag is written only after an accepted reply, so a failed
						// attempt can be retried.
						PreferenceSetting.setSharedPreferences(app,prefeName,
								userName + "_" + id, true);
						return "ok";
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
      return "error";
	}

	/**
	 * Posts parms and reads the reply as a status code, with CHECKIN_STATUS_REPEAT as the fallback
	 * given to NVL. Only NumberFormatException is caught, which leaves 3
	 * (CHECKIN_STATUS_UNKNOWNUSERNAME); any other unchecked exception from the post reaches the
	 * caller.
	 */
	public int getFromUrltoPost(String url,Map<String,Object> parms) {
		int checkinStatus = CHECKIN_STATUS_UNKNOWNUSERNAME;
		String result = "";
		try {
			result = KSHttpClient.getStringFromPost(url, parms);
			checkinStatus = ConvertUtil.NVL(result, CHECKIN_STATUS_REPEAT);
		} catch (NumberFormatException e) {
		}
		return checkinStatus;
	}


	/**
	 * 查询
	 * 
	 * @param queryUrl
	 * @param asset
	 * @param start
	 * @param rows
	 * @return
	 */
	public String QueryUrl(String queryUrl, VideoAsset asset,int start, int rows) {
		try {
			// Returns "" for a null asset, an assetId of 0 or below, a negative start or rows
			// below 1.
			if (asset == null
					|| asset.getAssetId() <= 0 || start < 0
					|| rows < 1) {
				return "";
			}
			// Example: "…?aid={assetid}&item={itemid}&rows={rows}&start={start}" with assetId 7,
			// itemId 2, rows 10, start 0 gives "…?aid=7&item=2&rows=10&start=0". Keeping start
			// last lets ResultParseurl page it.
			String url = StringUtil.replace(queryUrl, "{assetid}", String
					.valueOf(asset.getAssetId()));
			url = StringUtil.replace(url, "{rows}", String.valueOf(rows));
			url = StringUtil.replace(url, "{itemid}",
					String.valueOf(asset.getItemId()));

			url = StringUtil.replace(url, "{start}", String.valueOf(start));
			Log.v(TAG,"queryurl = " + url);

			return url;
		} catch (Exception e) {
			return "";
		}
	}


	/**
	 * 签到次数存入缓存
	 * 
	 * @param app
	 * @param prefeName
	 * @param key
	 * @param checkinCount
	 * @return
	 */
	public int checkinCount(Application app, String prefeName, String key,
			int checkinCount) {
		// Each check-in adds one to the stored count, or to the argument when nothing is stored or
		// the stored count does not parse; the new count is written back with a new time and returned.
		int count = checkinCount;
		long TimeMillis = System.currentTimeMillis();
		count++;
		try {
			SharedPreferences settings;
			String resultJsonStr;
			settings = app
					.getSharedPreferences(prefeName,
							0);

			resultJsonStr = settings.getString(key, "");

			if (resultJsonStr.trim().length() == 0) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("count", count);
				jsonObject.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app,
						prefeName, key, jsonObject.toString(4));
				checkinCount = count;
			} else {
				JSONObject jsonObject = new JSONObject(resultJsonStr);

				// Example: stored count 4 gives 5 whatever the argument is. A stored count that
				// does not parse falls back to the argument, so 2 gives 3.
				count = ConvertUtil.NVL(getJsonStr(jsonObject, "count"), checkinCount) + 1;

				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("count", count);
				jsonObject1.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app,prefeName,key, jsonObject1.toString(4));
				checkinCount = count;
			}
		} catch (Exception exception) {
			// Reached when the stored text is not JSON or a write throws. checkinCount is assigned
			// only after each write, so here it still holds the unincremented argument, and that
			// value is stored with the time, both as strings, and returned.
			String json = "{\"count\":\"{count}\",\"currtime\":\""
					+ TimeMillis + "\"}";
			PreferenceSetting.setSharedPreferences(app,prefeName,key,StringUtil.replace(json, "{count}", checkinCount + ""));

		}
		return checkinCount;

	}
	
	/**
	 * 判断用户是否重复签到存入缓存
	 * 
	 * @param CacheLimit
	 * @param app
	 * @param prefeName
	 * @param key
	 * @param checkinCount
	 * @return
	 */
	public boolean isNotRepeatCheckin(int CacheLimit,Application app, String prefeName, String key,
			int checkinCount) {
		
		// Returns true when the stored time is less than CacheLimit+1 whole minutes old and
		// differs from now; nothing is written then. Otherwise it stores checkinCount with the
		// current time and returns false. Example: CacheLimit 30, last time 10 minutes ago gives
		// true; 45 minutes ago gives false and a new record.
		boolean isCheckin = false;
		// 时间差
		long m = 0L;
		// 当前时间
		long currTime = 0L;
		// 上次签到时间
		long tableTime = 0L;
		// 获取当前系统时间
		currTime = System.currentTimeMillis();
		SharedPreferences settings;
		// getSharedPreferences runs outside the try, so a null app throws to the caller.
		settings = app
				.getSharedPreferences(prefeName,
						0);
		try {
			String resultJsonStr;

			resultJsonStr = settings.getString(key, "");
			
			// An empty stored string is not valid JSON and throws here, so a first call goes to
			// the catch, writes a record and returns false.
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			// A missing "currtime" falls back to now, so currTime equals tableTime and a fresh
			// record is written.
			tableTime = ConvertUtil.NVL(getJsonStr(jsonObject, "currtime"), currTime);
			if (resultJsonStr.trim().length() == 0) {
			}else{
				// Integer division rounds down, so 30.9 minutes counts as 30 and is not above a
				// CacheLimit of 30. A stored time in the future gives a negative m and counts as a
				// repeat.
				m = (currTime - tableTime) / 60000;//分钟
				// 判断时间
				if (m > CacheLimit || tableTime == 0 || currTime == tableTime) {
					isCheckin = false;
					JSONObject jsonObject1 = new JSONObject();
					jsonObject1.put("count", checkinCount);
					jsonObject1.put("currtime", currTime);
					PreferenceSetting.setSharedPreferences(app,
							prefeName, key, jsonObject1.toString(4));
				}else{
					isCheckin = true;
				}
				
			}
			
		} catch (Exception exception) {
			isCheckin = false;
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("count", checkinCount);
				jsonObject.put("currtime", currTime);
				PreferenceSetting.setSharedPreferences(app,
						prefeName, key, jsonObject.toString(4));
			} catch (JSONException e) {
				// Fallback record with count and time written as strings when building the JSON
				// fails.
				String json = "{\"count\":\"{count}\",\"currtime\":\""
						+ currTime + "\"}";
				PreferenceSetting.setSharedPreferences(app,prefeName,key,StringUtil.replace(json, "{count}", checkinCount + ""));

			}			
			
		}
		return isCheckin;
	}
	
	/**
	 * 判断评论是否为空
	 */
	public String isNullcomments(String username,int count,String comments,VideoAsset asset,String checkin_isnull_comments){
		// A null or blank comment is replaced by the template with {count} and {assetname} filled,
		// the name wrapped in << >>, and the username prepended. Example: "u", 3, " checked in
		// {count} times to {assetname}" gives "u checked in 3 times to <<Show>>". A null asset
		// gives "<<>>".
		if(comments == null || "".equals(comments.trim())){
			String text = StringUtil.replace(checkin_isnull_comments,"{count}", count+"");
			text = StringUtil.replace(text,"{assetname}","<<" + (asset == null ? "" : asset.getAssetName()) + ">>");
			String text_comment = username +  text;
			comments = text_comment;
		}
		return comments;
	}

	public String getYCFile(String path) {
		String dataStr = "";
		String ycString = "";
		try {
			// Reads the GET stream as GBK and joins the trimmed lines with no separator. Any error
			// returns "" and discards text already read.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					KSHttpClient.getStreamFromGet(path), "GBK"));		
			while ((ycString = in.readLine()) != null) {
				dataStr = dataStr + ycString.trim();				
			}

			in.close();
		} catch (IOException e) {
			dataStr = "";
		} catch (Exception e) {
			dataStr = "";
		}
		return dataStr;
	}
	
	/**
	 * 获取MAC地址
	 * 
	 * @return
	 */
	public String getLocalMacAddress(Context _context) {
		// Reads the MAC address from the current Wi-Fi connection info. Nothing here catches, so a
		// missing service or info object throws to the caller.
		WifiManager wifi = (WifiManager) _context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * 获取手机设备id号
	 * 
	 * @return
	 */
	public String getLocaldeviceId(Context _context) {
		TelephonyManager tm = (TelephonyManager) _context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission. A null or blank id is replaced by the
		// current time in milliseconds, so that fallback differs on each call.
		String deviceId = tm.getDeviceId();		
		if(deviceId == null || deviceId.trim().length() == 0){
		     deviceId = String.valueOf(System.currentTimeMillis());
		}
		return deviceId;
	}
	
	/**
	 * 账户是否登录
	 * 
	 * @return
	 */
	public String isLogin(Context _context) {
		// Returns the trimmed user name when UserService reports a login, and "" when not logged
		// in or when any call throws, e.g. on a null user name.
		String UserName = "";
		try {
			boolean flag = UserService.getInstance().islogin(
					_context);
			if (!flag) {
				UserName = "";
			} else {
				UserService us = UserService.getInstance();
				UserName = us.getUsername().trim(); // 存储登陆的用户名
			}
		} catch (Exception e) {
		}
		return UserName;
	}
	
	/*
	 * 将当前签到内容和上次签到内容进行比较，判断内容是否重复
	 */
	public boolean isRepeatCheckin(String checkin_text,String oldTextComment,Context context){
		// Returns false, with a toast, only when both texts are non-null, the new text is not
		// blank and the trimmed texts are equal, e.g. "hi " against "hi". Every other case returns
		// true.
		boolean isSend = true;
		if(checkin_text == null || oldTextComment == null || checkin_text.trim().length() == 0){
		}else{
			if(checkin_text.trim().equals(oldTextComment.trim())){//点击签到按钮前比较
				isSend = false;
			}
		   if(isSend == false){
			   Toast.makeText(context, context.getString(R.string.checkin_repeat_comments), Toast.LENGTH_SHORT).show();
		   }

		}
		return isSend;
	}
	

    /**
     * Returns a builder, not a dialog, with the given view, a title and two buttons whose
     * listeners do nothing, so a click just closes the dialog. The caller must create and show it
     * and may add further settings first.
     */
    public static AlertDialog.Builder buildShareDlg(final Context context,View v){     
       
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
       builder.setTitle(R.string.str_share_setting) 
    		.setView(v)
    		.setNegativeButton(R.string.get_videoinfo_goback, new DialogInterface.OnClickListener() {       		   		        
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			
		    })
		    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialogInterface, int i) {		        	   
			          
		           }
		     });
           
       return builder ;
       
   }
}
