/*
 * Keeps the app's signed-in account in a process-wide singleton and calls the user web service to
 * log in, register, bind and unbind share platforms, create accounts from platform credentials and
 * change share-sync settings. Each server call builds a JSON string by hand, encrypts it with
 * UserInfoCrypto, posts it with KSHttpClient, decrypts the reply and reads "resultCode", where 1
 * means success. On success the credentials go into in-memory fields and the PROKEY preferences
 * file. Bound platforms go into shareList and into one "share_<type>" entry each in PROKEY_SHARE.
 * The login entry points read a stored account through UserAccountHelper and then either open the
 * login screen or verify it through an Asynchronous task before picking the next Activity. Static
 * fields such as syncaction and isneedlogined are shared by every caller in the process.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;
import com.allavel.user.favorite.CloudFavoritesService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.share.KaiXinService;
import com.allavel.user.share.QQWeiboService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kx2_4j.http.AccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4j.WeiboOauth2;
import weibo4j.model.User;

public class UserService {
	/**
	 * Preferences file holding the keys username, password, syncaction and usersharetype.
	 * verification, register, autobind, autocreatebind and syncAction write it, logout clears it,
	 * and islogin, userlogin and getUserCode read it.
	 */
	public static final String PROKEY = "KuaiShouUserService";
	/**
	 * Preferences file that saveHistoryUserInfo writes with his_username and his_password; each
	 * save overwrites the same two keys, so it only ever holds the latest login.
	 */
	public static final String PROKEY_HISTORY = "KuaiShouUserServiceHistory";
	/**
	 * Preferences file with one entry per bound platform, keyed "share_" plus the share type,
	 * whose value is the ShareObject's serializationJSON text.
	 */
	public static final String PROKEY_SHARE = "KuaiShouUserService_share";
	private String TAG = "UserService";
	/**
	 * Every server call appends a "?method=..." query to this base, for example "?method=login" or
	 * "?method=bind".
	 */
	private String baseurl = BaseInterfaceConstants.USERSERVICE_BASEURL;

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way in and all callers share the fields below.
	 */
	private static UserService ourInstance = new UserService();

	/**
	 * Set only by login(Context, String) and loginForVideo. Nothing here clears it, so a later
	 * plain login(Context) or back() still routes by the last value stored.
	 */
	private String callbackActivityClassName;

	/**
	 * Assigned only by loginForVideo, so it stays null until that method has run once.
	 */
	private String videoHomeActivityClassName;

	String access_token;
	String access_token_secret;

	public String getVideoHomeActivityClassName() {
		return videoHomeActivityClassName;
	}

	public static UserService getInstance() {
		return ourInstance;
	}
	
	/**
	 * In-memory credentials that check() tests before binding, unbinding and syncAction.
	 * verification and autocreatebind fill them from the server reply, register fills them from
	 * its arguments, and logout and failed logins set them to null.
	 */
	private String username;
	private String nickname;
	private String password;

	private String userphone;
	
	/**
	 * Copied from the server's "lastlogin_time" field by verification and autocreatebind; it is
	 * never persisted.
	 */
	private String lastlogin_time;

	/**
	 * Numeric share type of the current login; 0 is the plain-account value that verification and
	 * autocreatebind write to preferences.
	 */
	private int usersharetype;
	
	/**
	 * Set to an empty string rather than null when the login reply has no photo.
	 */
	private String userphoto;
	
	/**
	 * Values for the action argument of autobind, which sends them to the server unchanged in the
	 * "action" field.
	 */
	public static final int AUTO_BIND_EXIST = 0;
	public static final int AUTO_BIND_CREATE = 1;

	public String getUserphoto() {
		return userphoto;
	}

	public void setUserphoto(String userphoto) {
		this.userphoto = userphoto;
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserphone() {
		return userphone;
	}

	public void setUserphone(String userphone) {
		this.userphone = userphone;
	}

	public String getLastlogin_time() {
		return lastlogin_time;
	}

	public void setLastlogin_time(String lastlogin_time) {
		this.lastlogin_time = lastlogin_time;
	}

	/**
	 * Static, so it is shared by every caller. verification, autobind and autocreatebind set it
	 * from the server's "autoShareAction", and syncAction sets it after the server accepts a
	 * change.
	 */
	private static String syncaction;

	/**
	 * Stored by share() so that ShareListActivity can fetch it later through getShareContent.
	 */
	private String shareContent;// 分享内容

	/**
	 * Bound platforms of the current login. verification, removeShareType and logout replace it
	 * with a new list rather than clearing it in place, so a list obtained earlier from
	 * getShareList can go out of date.
	 */
	private ArrayList<ShareObject> shareList = new ArrayList<ShareObject>(); // 已绑定平台

	/**
	 * Lookup table for getShareName covering types 0 to 4, where type 0 is the SMS sending option.
	 */
	public static ArrayList<ShareObject> shareListAll = new ArrayList<ShareObject>(); // 所有平台

	/**
	 * Same entries as shareListAll without type 0; getNextShareObject walks it.
	 */
	public static ArrayList<ShareObject> allshares = new ArrayList<ShareObject>(); // 所有绑定平台

	/**
	 * Key of a JSON string inside the "<package>.activeinfo" preferences file, read by
	 * getActiveInfo when getUUID looks for a stored "uuid".
	 */
	private static String ACTIVEINFO_KEY = "ACTIVEINFO";

	static {
		// Share type numbers fixed here (0 to 4) are the same numbers used in the "share_<type>"
		// preference keys, in the server's "shareType" field and in the type checks in binding and
		// createFriendship.
		shareListAll.add(new ShareObject("短消息发送分享", 0));
		shareListAll.add(new ShareObject("新浪微博", 1));
		shareListAll.add(new ShareObject("腾讯微博", 2));
		shareListAll.add(new ShareObject("开心网", 3));
		shareListAll.add(new ShareObject("人人网", 4));
		
		allshares.add(new ShareObject("新浪微博", 1));
		allshares.add(new ShareObject("腾讯微博", 2));
		allshares.add(new ShareObject("开心网", 3));
		allshares.add(new ShareObject("人人网", 4));
	}

	/**
	 * 立即登录操作 true代表立即登录 false 代表忽略
	 */
	private static boolean isneedlogined = true;

	public static final int SYNC_ACTION_VOTE = 1;
	public static final int SYNC_ACTION_FAVORITES = 2;

	private static final int MVSYNC = 1;

	private int syncType;

	/**
	 * Match the "action" values that binding ("1") and unbinding ("2") write as literals into
	 * their requests to the bind endpoint.
	 */
	public static final int ACTION_BINDING = 1;
	public static final int ACTION_UNBINDING = 2;

	private UserService() {

	}

	/**
	 * Sets only the three in-memory fields; preferences and the system account are not touched.
	 */
	public void setUserInfo(String username, String password, int usersharetype) {
		this.username = username;
		this.password = password;
		this.usersharetype = usersharetype;
	}

	public String getSyncaction() {
		return syncaction;
	}

	/**
	 * An instance method that writes the static field, so the new value is seen by every reader in
	 * the process.
	 */
	public void setSyncaction(String syncaction) {
		UserService.syncaction = syncaction;
	}

	public int getUsersharetype() {
		return usersharetype;
	}

	public void setUsersharetype(int usersharetype) {
		this.usersharetype = usersharetype;
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * 检测是否存在下一个平台可以登录
	 * 
	 * @param sharetype
	 * @return
	 */
	public ShareObject getNextShareObject(int sharetype){
		sharetype = sharetype + 1;
		Iterator<ShareObject> i = allshares.iterator();
		ShareObject so = null;
		while (i.hasNext()) {
			so = i.next();
			if(so.getSharetype()==sharetype){
				break;
			}	
			so = null;
		}
		return so;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ArrayList<ShareObject> getShareList() {
		return shareList;
	}

	/**
	 * 将已经注册的平台记录下来
	 * 
	 * @param so
	 */
	private void addShareObject(ShareObject so, Context context) {
		if (so != null && shareList != null) {
			if (isHasThisShare(so.getSharetype())) {
				return;
			}

			shareList.add(so);

			// 腾讯微博：初始化并设置access_token
			if (so.getSharetype() == 2) {
				QQWeiboService qqWeiboService = (QQWeiboService) QQWeiboService
						.getInstance();
				// A package name containing "weibo.shortgaoxiao" selects the second key pair from
				// BaseInterfaceConstants; every other package uses the default pair. The tokens
				// are set only after init has run.
				if (context.getPackageName().toLowerCase().contains(
						"weibo.shortgaoxiao")) {
					qqWeiboService.init(
							BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY,
							BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
				} else {
					qqWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY,
							BaseInterfaceConstants.QQCUSTOMSECRECT);
				}
				qqWeiboService.setAccess_token(so.getAccess_token());
				qqWeiboService.setAccess_token_secret(so
						.getAccess_token_secret());
			}
			// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the entry is on disk
			// before the method returns.
			SharedPreferences settings = context.getSharedPreferences(
					PROKEY_SHARE, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("share_" + so.getSharetype(),
					so.serializationJSON());
			editor.commit();
		}
	}

	/**
	 * 解绑定，将绑定的平台从列表中去除
	 * 
	 * @param sharetype
	 * @param context
	 */
	private void removeShareType(int sharetype, Context context) {
		ArrayList<ShareObject> newList = new ArrayList<ShareObject>();
		if (shareList == null || shareList.size() == 0) {
			return;
		}
		for (ShareObject so : shareList) {
			if (so.getSharetype() != sharetype) {
				newList.add(so);
			} else {
				SharedPreferences settings = context.getSharedPreferences(
						PROKEY_SHARE, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("share_" + so.getSharetype());
				editor.commit();
			}
		}
		shareList = newList;
	}

	/**
	 * 判断是否已经绑定了
	 * 
	 * @param sharetype
	 * @return
	 */
	public boolean isHasThisShare(int sharetype) {
		boolean ishas = false;
		if (shareList == null || shareList.size() == 0) {
			return ishas;
		}
		Iterator<ShareObject> i = shareList.iterator();
		ShareObject so = null;
		while (i.hasNext()) {
			so = i.next();
			if (so.getSharetype() == sharetype) {
				ishas = true;
				break;
			}
		}
		return ishas;
	}

	/**
	 * 判断是否已经绑定了
	 * 
	 * @param sharetype
	 * @return
	 */
	public boolean isHasThisShare(int sharetype, Context c) {
		boolean ishas = false;
		SharedPreferences settings = c.getSharedPreferences(PROKEY_SHARE, 0);
		String tmpSo = settings.getString("share_" + sharetype, "");
		if (tmpSo != null && tmpSo.trim().length() != 0)
			ishas = true;
		return ishas;
	}

	/**
	 * 获取需要分享的ShareObject
	 * 
	 * @param sharetype
	 * @return
	 */
	public ShareObject getShareObject(int sharetype) {
		ShareObject so = null;
		if (shareList == null || shareList.size() == 0) {
			return so;
		}
		Iterator<ShareObject> i = shareList.iterator();
		while (i.hasNext()) {
			so = i.next();
			if (so.getSharetype() == sharetype) {
				break;
			}
			so = null;
		}
		return so;
	}

	/**
	 * 获取平台所在的名称
	 * 
	 * @param sharetype
	 * @return
	 */
	public String getShareName(int sharetype) {
		ShareObject so = null;
		String sharename = null;
		if (shareListAll == null || shareListAll.size() == 0) {
			return sharename;
		}
		Iterator<ShareObject> i = shareListAll.iterator();
		while (i.hasNext()) {
			so = i.next();
			if (so.getSharetype() == sharetype) {
				sharename = so.getSharename();
				break;
			}
		}
		return sharename;
	}

	/**
	 * Reads the stored account. With blank credentials it opens UserLoginActivity. With a
	 * non-empty shareList it routes at once without contacting the server. Otherwise it runs
	 * verification through an Asynchronous task and routes in the callback.
	 */
	public void login(final Context context) {
		UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
		userAccountHelper.init(context);
		UserInfo userInfo = userAccountHelper.getAccount(context);
		String username = null;
		String password = null;
		int usersharetype = 0;

		if (userInfo != null) {
			if (!userInfo.isAuthAccount())
				sendMessage(context);
			username = userInfo.getUsername();
			password = userInfo.getPassword();
			// Integer.parseInt throws NumberFormatException for a non-numeric share type, and
			// nothing in this method catches it.
			usersharetype = Integer.parseInt(userInfo.getShareType());
		}
		Log.v(">>>>>>login", "username:[" + username + "]");
		Log.v(">>>>>>login", "usersharetype:[" + usersharetype + "]");

		if (username == null || username.trim().length() <= 0 || password == null
				|| password.trim().length() <= 0) {
			Intent intent = new Intent();
			intent.setClass(context, UserLoginActivity.class);
			context.startActivity(intent);
		} else {
			this.username = username;
			this.password = password;

			// 如果已经绑定则直接进入个人中心
			if (shareList != null && shareList.size() != 0) {
				// 对ssmapp应用的返回处理
				if (callbackActivityClassName != null
						&& callbackActivityClassName.indexOf("com.allavel.ssmapp") != -1) {
					Intent intent = new Intent();
					intent.setClassName(context, callbackActivityClassName);
					context.startActivity(intent);
				} else if (callbackActivityClassName != null
						&& callbackActivityClassName
								.indexOf("com.allavel.shortvideo.mv") != -1) {
					String packagename = callbackActivityClassName.substring(
							0, callbackActivityClassName.lastIndexOf("."));
					CloudFavoritesService.saveMusicForm2Share(context,
							packagename);
					Intent intent = new Intent();
					intent.setClass(context, UserActivity.class);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(context, UserActivity.class);
					context.startActivity(intent);
				}
				return;
			}

			// Credentials travel through the input map as strings; the share type is turned to
			// text here and parsed back inside process.
			final int tmpusersharetype = usersharetype;
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("跳转中,请稍等...");
			asynchronous.setInputParameter("username",
					username);
			asynchronous.setInputParameter("password",
					password);
			asynchronous.setInputParameter("usersharetype", tmpusersharetype
					+ "");
			// verification does the network call here and returns its UserResult to the callback
			// through setCallbackParameter under the key "UserResult".
			asynchronous.asyncProcess(new AsyncProcess() {
				@Override
				public int process(Context c, Map<String, Object> inputparameter) {
					String username = (String) inputparameter.get("username");
					String password = (String) inputparameter.get("password");
					String usersharetype = (String) inputparameter
							.get("usersharetype");
					UserService userService = UserService.getInstance();
					UserResult userResult = userService.verification(username,
							password, Integer.parseInt(usersharetype), c);
					this.setCallbackParameter("UserResult", userResult);
					this.setCallbackParameter("username", username);
					this.setCallbackParameter("password", password);
					this.setCallbackParameter("usersharetype", usersharetype);
					return 0;
				}
			});
			asynchronous.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(Context c,
						java.util.Map<String, Object> outputparameter,
						Message m) {
					UserResult userResult = (UserResult) outputparameter
							.get("UserResult");
					String usersharetype = (String) outputparameter
							.get("usersharetype");
					UserService userService = UserService.getInstance();
					int retcode = userResult.getResultcode();
					// Code 1 keeps the fields that verification already filled from the reply and
					// only sets the share type. Passing UserService.syncaction into setSyncaction
					// writes the static back to itself.
					if (retcode == 1) {
						userService.setUsersharetype(Integer
								.parseInt(usersharetype));
						userService.setSyncaction(UserService.syncaction);
						Log.v("UserService", "login success " + userResult.getResultcode());

						// 对ssmapp应用的返回处理
						if (callbackActivityClassName != null
								&& callbackActivityClassName
								.indexOf("com.allavel.ssmapp") != -1) {
							Intent intent = new Intent();
							intent.setClassName(c, callbackActivityClassName);
							c.startActivity(intent);
						} else if (callbackActivityClassName != null
								&& callbackActivityClassName
										.indexOf("com.allavel.shortvideo.mv") != -1) {
							String packagename = callbackActivityClassName
									.substring(0, callbackActivityClassName
											.lastIndexOf("."));
							CloudFavoritesService.saveMusicForm2Share(c,
									packagename);
							Intent intent = new Intent();
							intent.setClass(c, UserActivity.class);
							c.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(c, UserActivity.class);
							c.startActivity(intent);
						}

					} else {
						// Any other code clears the in-memory login and the shared syncaction
						// before sending the user to the login screen; preferences are left as
						// they are.
						userService.setUsername(null);
						userService.setPassword(null);
						userService.setUsersharetype(0);
						userService.setSyncaction(null);
						Log.v("UserService", "login failed " + userResult.getResultcode());

						Intent intent = new Intent();
						intent.setClass(c, UserLoginActivity.class);
						c.startActivity(intent);
					}
				}
			});
			// An exception in the task sends the user to the login screen without clearing any
			// fields.
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				@Override
				public void handle(Context c, Exception e, Message m) {
					Intent intent = new Intent();
					intent.setClass(c, UserLoginActivity.class);
					c.startActivity(intent);
				}
			});
			asynchronous.start();
		}
	}
	/**
	 * Like login(Context), but it stores the callback and the video home class first. It casts the
	 * context to Activity, so it needs an Activity. It always verifies against the server, even
	 * when shareList is non-empty, and on success it always opens UserForVideoActivity.
	 */
	public void loginForVideo(final Context context, final String callbackActivityClassName) {
		// 设置返回的Activity
		this.callbackActivityClassName = callbackActivityClassName;
		this.videoHomeActivityClassName = "com.allavel.user.UserForVideoActivity";
		
		UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
		userAccountHelper.init(context);
		UserInfo userInfo = userAccountHelper.getAccount((Activity) context);
		String username = null;
		String password = null;
		int usersharetype = 0;

		if (userInfo != null) {
			username = userInfo.getUsername();
			password = userInfo.getPassword();
			usersharetype = Integer.parseInt(userInfo.getShareType());
		}

		if (username == null || username.trim().length() <= 0 || password == null
				|| password.trim().length() <= 0) {
			Intent intent = new Intent();
			intent.setClass(context, UserLoginActivity.class);
			// The callback class travels to UserLoginActivity as the "callBackActivity" extra so
			// the login screen can return there.
			intent.putExtra("callBackActivity", callbackActivityClassName);
			context.startActivity(intent);
		} else {
			this.username = username;
			this.password = password;

			final String classname = callbackActivityClassName; 
			final int tmpusersharetype = usersharetype;
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("跳转中,请稍等...");
			asynchronous.setInputParameter("username",
					username);
			asynchronous.setInputParameter("password",
					password);
			asynchronous.setInputParameter("usersharetype", tmpusersharetype
					+ "");
			asynchronous.asyncProcess(new AsyncProcess() {
				@Override
				public int process(Context c, Map<String, Object> inputparameter) {
					String username = (String) inputparameter.get("username");
					String password = (String) inputparameter.get("password");
					String usersharetype = (String) inputparameter
							.get("usersharetype");
					UserService userService = UserService.getInstance();
					UserResult userResult = userService.verification(username,
							password, Integer.parseInt(usersharetype), c);
					this.setCallbackParameter("UserResult", userResult);
					this.setCallbackParameter("username", username);
					this.setCallbackParameter("password", password);
					this.setCallbackParameter("usersharetype", usersharetype);

					return 0;
				}
			});
			asynchronous.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(Context c,
						java.util.Map<String, Object> outputparameter,
						Message m) {
					UserResult userResult = (UserResult) outputparameter
							.get("UserResult");
					String usersharetype = (String) outputparameter
							.get("usersharetype");
					UserService userService = UserService.getInstance();
					int retcode = userResult.getResultcode();
					if (retcode == 1) {
						userService.setUsersharetype(Integer
								.parseInt(usersharetype));
						userService.setSyncaction(UserService.syncaction);
						// 如果从MV精选的用户中心添加了用户，需要自动保存用户到分享
						if (classname.indexOf("mv") != -1) {
							String packagename = classname.substring(0, classname.lastIndexOf("."));
							CloudFavoritesService.saveMusicForm2Share(c, packagename);
						}
						Log.v("UserService", "login success " + userResult.getResultcode());
						Intent intent = new Intent();
						intent.setClass(c, UserForVideoActivity.class);
						c.startActivity(intent);

					} else {
						userService.setUsername(null);
						userService.setPassword(null);
						userService.setUsersharetype(0);
						userService.setSyncaction(null);
						Log.v("UserService", "login failed " + userResult.getResultcode());

						Intent intent = new Intent();
						intent.setClass(c, UserLoginActivity.class);
						c.startActivity(intent);
					}
				}
			});
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				@Override
				public void handle(Context c, Exception e, Message m) {
					Intent intent = new Intent();
					intent.setClass(c, UserLoginActivity.class);
					c.startActivity(intent);
				}
			});
			asynchronous.start();
		}
	}

	/**
	 * Stores the callback before delegating, so the routing in login(Context) sees it.
	 */
	public void login(Context context,String callbackActivityClassName) {
		this.callbackActivityClassName = callbackActivityClassName;
		login(context);
	}

	/**
	 * Removes the four login keys, the five share keys share_0 to share_4 (the types in
	 * shareListAll), the in-memory list and credentials, local favorites and the system account,
	 * and then calls back(). The context is cast to Activity for removeAccount, so it must be an
	 * Activity.
	 */
	public void logout(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("username");
		editor.remove("password");
		editor.remove("usersharetype");
		editor.remove("syncaction");
		editor.commit();

		shareList = new ArrayList<ShareObject>();

		// 清除分享的参数
		settings = context.getSharedPreferences(PROKEY_SHARE, 0);
		editor = settings.edit();
		editor.remove("share_0");
		editor.remove("share_1");
		editor.remove("share_2");
		editor.remove("share_3");
		editor.remove("share_4");
		editor.commit();
		
		this.username = null;
		this.password = null;
		
		// 清除缓存
		UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
		userFavoriteService.clearLocal(context);			

		UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
		userAccountHelper.init(context);
		userAccountHelper.removeAccount((Activity) context);
				
		Log.v(">>>>>>logout", "logout!");
		back(context);
	}

	/**
	 * Decides from the PROKEY file alone, not from the in-memory fields; both the stored username
	 * and password must be non-blank.
	 */
	public boolean islogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		if (username == null || username.trim().length() <= 0 || password == null
				|| password.trim().length() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Posts the credentials and device details to the login method and maps the reply to a
	 * UserResult: 1 on success, 3 when the server answers "3", and 2 otherwise, including blank
	 * input, failed encryption, an empty reply or an exception while parsing.
	 */
	public UserResult verification(final String username, String password,
			int sharetypeInt, final Context c) {
		String authAccountFail = "";
		UserResult result = null;
		if (username == null || username.trim().length() == 0 || password == null
				|| password.trim().length() == 0) {
			result = new UserResult(2, "登录失败,用户名密码没有填全");
			return result;
		}

		String manufacturer = android.os.Build.MANUFACTURER;
		manufacturer = manufacturer == null ? "" : manufacturer;
		String deviceid = getdeviceid(c);
		deviceid = deviceid == null ? "" : deviceid;
		String model = Build.MODEL;
		model = model == null ? "" : model;

		String packagename = null;
		try {
			// If the lookup fails, packagename stays null, and string concatenation writes the
			// text "null" into both the key input and the request.
			packagename = c.getPackageManager().getPackageInfo(c.getPackageName(),0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String uuid = getUUID(c);
		String mac = getmac(c);
		long currenttime = System.currentTimeMillis();
		// The key input is the millisecond time followed directly by the package name, for example
		// 12345 and "com.x" give "12345com.x". The same currenttime is sent so the two can be
		// matched.
		String key = StringUtil.genKey(c, currenttime + packagename);
		
		// Only username and password go through JSONObject.quote; the other values are pasted
		// between quote marks as they are.
		String jsonStr = "{\"username\":"
			+ JSONObject.quote(username)
			+",\"password\":"
			+ JSONObject.quote(password)
			+ ",\"sharetype\":\""
			+ sharetypeInt
			+ "\",\"manufacturer\":\""
			+ manufacturer
			+ "\",\"currenttime\":\""
			+ currenttime
			+ "\",\"key\":\""+key+"\",\"deviceid\":\""
			+ deviceid
			+ "\",\"model\":\"" + model +"\",\"mac\":\"" + mac + "\",\"uuid\":\"" + uuid + "\"" + ",\"packagename\":\"" + packagename + "\"}";

		jsonStr = UserInfoCrypto.encrypt(jsonStr);
		if (jsonStr == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "登录失败");
			return result;
		}
		Log.v(TAG, "json encrypt:" + jsonStr);
		String address = baseurl + "?method=login";
		long starttime = System.currentTimeMillis();
		String res = KSHttpClient.getStringFromPost(address, jsonStr);
		long endtime = System.currentTimeMillis();
		Log.v(TAG, "request address:" + address + " used " + (endtime - starttime)
				+ "ms");
		if (res != null && res.trim().length() != 0) {
			Log.v(TAG, "res:" + res);
			res = UserInfoCrypto.decrypt(res);
			JSONObject jo = getJSONObject(res);
			String resultcode = null;
			boolean succuss = false;

			String tmpusername = null;
			String tmppassword = null;
			String tmplogindate = null;
			String tmpuserphoto = null;
			String tmpuserphone = null;
			String tmpnickname = null;
			try {
				resultcode = jo.getString("resultCode");
				if (resultcode != null && resultcode.trim().length() > 0
						&& resultcode.trim().equals("1")) {
					UserAccountHelper userAccountHelper = UserAccountHelper
							.getInstance();
					userAccountHelper.init(c);
					Log.v(TAG, "addAccount");
					userAccountHelper.addAccount(username, password,
							sharetypeInt, c);
					succuss = true;
					syncaction = jo.getString("autoShareAction");
					tmpusername = jo.getString("login_name");
					tmppassword = jo.getString("password");
					tmplogindate = jo.getString("lastlogin_time");
					tmpuserphoto = jo.getString("userPhoto");
					tmpuserphone = jo.getString("userPhone");
					tmpnickname = StringUtil.urlDecode(jo.getString("nickname"));
					Log.v(TAG, "get syncaction:" + syncaction);

					// the bound platforms are the server's list for this account
					shareList = new ArrayList<ShareObject>();
					// clear() removes every key in PROKEY_SHARE, including entries stored by an
					// earlier account, so after the loop the file holds only the types in
					// loginBindList.
					c.getSharedPreferences(PROKEY_SHARE, 0).edit().clear().commit();
					String loginBindList = jo.getString("loginBindList");
					// A list that is exactly "[]" skips parsing. Any other text is parsed as a
					// JSONArray, and a parse error falls into the catch below as a failed login.
					if (loginBindList != null
							&& !loginBindList.trim().equals("[]")) {
						JSONArray array = new JSONArray(loginBindList);
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject arrayobj = array.getJSONObject(i);

								String shareusername = arrayobj.getString("shareName");
								String sharepassword = arrayobj.getString("sharePassword");
								String sharetype = arrayobj.getString("shareType");
								String access_token = arrayobj.getString("access_token");
                                String access_token_secret = arrayobj.getString("access_token_secret");
								
								ShareObject so = new ShareObject();
								so.setSharepassword(sharepassword);
								so.setShareusername(shareusername);
								so.setSharetype(Integer.parseInt(sharetype));
								so.setSharename(getShareName(Integer.parseInt(sharetype)));
								so.setAccess_token(access_token);
								so.setAccess_token_secret(access_token_secret);

								// addShareObject skips a type that is already listed, so if
								// loginBindList has two entries of one type, only the first is
								// kept.
								this.addShareObject(so, c);
								
								if(ConvertUtil.NVL(sharetype, 2) == 1){
									//更新本地存放的新浪授权信息
									String token = ConvertUtil.NVL(arrayobj.getString("access_token"), "");
									String sina_access_expireIn = ConvertUtil.NVL(arrayobj.getString("expireIn"), "");
									// saveSharePreAccess resolves its key through getUserCode,
									// which reads PROKEY. At this point that file still holds what
									// an earlier login wrote, because the new credentials are
									// stored only further down.
									this.saveSharePreAccess(username, c, token, sina_access_expireIn);
								}
							}
						}
					}

				} else {
					succuss = false;
				}

			} catch (Exception e) {
				succuss = false;
				e.printStackTrace();
			}

			// A reply whose code could not be read becomes "0", so it ends in the code 2 branch
			// rather than in a null dereference.
			if (resultcode == null || resultcode.trim().length() == 0) {
				resultcode = "0";
			}

			// Code "3" is checked before succuss, so it is reported as 3 even though succuss is
			// false for it.
			if (resultcode.trim().equals("3")) {
				result = new UserResult(3, "用户不存在");
			} else if (succuss) {
				// The in-memory credentials come from the server's login_name and password fields,
				// not from this method's arguments.
				this.username = tmpusername;
				this.password = tmppassword;
				this.lastlogin_time = tmplogindate;
				if (tmpuserphoto != null && !"".equals(tmpuserphoto)) {
					this.userphoto = tmpuserphoto;
				} else {
					this.userphoto = "";
				}
				// A phone value of "0" is stored as null; an empty photo or nickname is stored as
				// an empty string.
				if (tmpuserphone != null && !"0".equals(tmpuserphone)) {
					this.userphone = tmpuserphone;
				} else {
					this.userphone = null;
				}
				if (tmpnickname != null && !"".equals(tmpnickname)) {
					this.nickname = tmpnickname;
				} else {
					this.nickname = "";
				}
				
				// Removes and then re-puts the keys through the same editor, committing after each
				// step. usersharetype is always written as "0", whatever sharetypeInt was.
				SharedPreferences settings = c.getSharedPreferences(PROKEY, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("username");
				editor.remove("password");
				editor.remove("syncaction");
				editor.remove("usersharetype");
				editor.commit();

				editor.putString("username", tmpusername);
				editor.putString("password", tmppassword);
				editor.putString("syncaction", syncaction);
				editor.putString("usersharetype", "0");
				editor.commit();

				// 保存历史登陆记录
				saveHistoryUserInfo(c, tmpusername, tmppassword);

				result = new UserResult(1, "登录成功 " + authAccountFail);
			} else {
				result = new UserResult(2, "登录失败,请检查用户名密码是否填写正确! "
						+ authAccountFail);
			}

		} else {
			Log.v(TAG, "failed response is null! res:" + res);
			result = new UserResult(2, "登录失败");
		}

		return result;
	}

	/**
	 * 获取唯一标识码
	 * 
	 * @return
	 */
	private String getUUID(Context context) {
		// 首先从配置文件中读取
		JSONObject jsonObject = getActiveInfo(context);
		String uuid = null;
		if (jsonObject != null) {
			try {
				Log.v(TAG, "local jsonObject = " + jsonObject.toString(4));
				uuid = jsonObject.getString("uuid");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (uuid == null || uuid.trim().length() == 0) { // 如果配置文件中没有，则尝试从文件中读取
			uuid = readUUID(context);
			if (uuid == null || uuid.trim().length() == 0) { // 如果文件中没有，则生成一个
				uuid = UUID.randomUUID().toString();
				saveUUID(uuid);
			}
		}
		return uuid;
	}

	/**
	 * The file sits next to the download directory: a download dir "/sdcard/app/download" gives
	 * "/sdcard/app/.system/Runtime.dat". The download dir is set first when it is null, and the
	 * method returns null if the file is missing or cannot be read.
	 */
	private String readUUID(Context context) {
		Log.v(TAG, "PreferenceSetting.getDownloadDir() = " + PreferenceSetting.getDownloadDir());
		if (PreferenceSetting.getDownloadDir() == null)
			PreferenceSetting.setDownloadDir(context);
		String uuidPath = (new File(PreferenceSetting.getDownloadDir()))
				.getParent();
		uuidPath += "/.system";
		String appActiveInfoFilePath = uuidPath + "/Runtime.dat";
		File file = new File(appActiveInfoFilePath);
		String uuid = null;
		if (file.exists()) {
			Properties pro = new Properties();
			FileInputStream in;
			try {
				in = new FileInputStream(file);
				pro.load(in);
				in.close();
				uuid = (String) pro.get("uuid");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uuid;
	}

	/**
	 * Relies on the download directory already being set; getUUID only reaches this after
	 * readUUID, which sets it. mkdirs creates ".system" when it is missing.
	 */
	private void saveUUID(String uuid) {
		try {
			String uuidPath = (new File(PreferenceSetting.getDownloadDir()))
					.getParent();
			uuidPath += "/.system";
			File uuidF = new File(uuidPath);
			uuidF.mkdirs();
			Log.v(TAG, "uuidPath = " + uuidF.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(new File(uuidPath,
					"Runtime.dat"));
			String comment = "";
			generateProperties(uuid).store(out, comment);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Properties with the single key "uuid", the same key readUUID reads back.
	 */
	protected static Properties generateProperties(String uuid) {
		Properties pro = new Properties();
		pro.setProperty("uuid", uuid);
		return pro;
	}

	/**
	 * Returns null when the package lookup fails, when the stored string is missing or blank, or
	 * when it is not valid JSON.
	 */
	private JSONObject getActiveInfo(Context context) {
		JSONObject object = null;
		String packageName;
		try {
			packageName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			return object;
		}
		String PREFS_NAME = packageName + ".activeinfo";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String jsonResult = settings.getString(ACTIVEINFO_KEY, "");
		if (jsonResult != null && jsonResult.trim().length() > 0) {
			try {
				object = new JSONObject(jsonResult);
			} catch (JSONException e) {
				return object;
			}
		}
		return object;
	}

	/**
	 * Without a callback class it finishes the context when that is an Activity and does nothing
	 * otherwise. With one it starts that class with FLAG_ACTIVITY_CLEAR_TOP, which brings an
	 * existing instance forward and closes the activities above it.
	 */
	public void back(Context context) {
		if (this.callbackActivityClassName == null) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.finish();
			}
		} else {
			Intent intent = new Intent();
			intent.setClassName(context, callbackActivityClassName);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}

	}

	/**
	 * Needs a current login (check) and refuses type 0, the SMS option. It signs in to the
	 * platform, posts the binding to the bind method with action "1", and on code 1 stores the
	 * tokens, records the platform through addShareObject and calls createFriendship. Non-1 codes
	 * come back with the server's message.
	 */
	public UserResult binding(int shareType, String sharename,
			String shareusername, String sharepassword, Context context,
			String access_token, String access_token_secret,String expireIn) {

		Log.v(TAG, "share binding " + "shareType:" + shareType + " sharename:"
				+ sharename + " shareusername:" + shareusername
				+ " username:" + username);

		UserResult result = null;
		if (!check()) {
			result = new UserResult(2, "绑定失败");
			return result;
		}

		if (shareType == 0) {
			result = new UserResult(2, "无法绑定");
			return result;
		}
		ShareObject so = new ShareObject();
		so.setSharetype(shareType);
		so.setShareusername(shareusername);
		so.setSharepassword(sharepassword);
		so.setSharename(sharename);
		ShareFactory sf = ShareFactory.getInstance();
		ShareService ss = sf.getShareService(so);
		
		// Type 3 replaces any tokens passed in with a token pair requested from KaiXinService with
		// the platform credentials; the refresh token is used as the secret.
		if (shareType == 3) {
			KaiXinService kx = new KaiXinService();
			ShareService.appName = context.getPackageName();
			AccessToken accessToken = kx.getRequestToken(shareusername,sharepassword);
			access_token = accessToken.getToken();
			access_token_secret = accessToken.getRefresh_Token();
		}
		
		// ShareService.appName is static, so once set, for type 3 or here, it keeps that value for
		// later calls.
		if(ShareService.appName==null){
			ShareService.appName = context.getPackageName();
		}

		String res = null;
        String Weibo_Uid = "";

        // Type 1 with a non-empty token in a package containing "weibo.shortgaoxiao" resolves the
        // platform user through WeiboOauth2 and uses the user id as shareusername and weibo_uid.
        // Every other case signs in through the factory's ShareService.
        if(shareType == 1 &&
                access_token != null &&
                access_token.trim().length() > 0 &&
                context.getPackageName().toLowerCase().trim().
                		contains("weibo.shortgaoxiao")){
            try{
            	WeiboOauth2 weibo = new WeiboOauth2();
				weibo.setToken(access_token);
				User user = weibo.showUser(WeiboOauth2.userId);
            	ShareSinaOauth2Factory sinaOauth2Factory = ShareSinaOauth2Factory.getInstance();
                ShareSinaOauth2Service ss2 = sinaOauth2Factory.getShareSinaOauth2Service(so);
                // res is first the OAuth2 login reply and is replaced by the user's text when
                // showUser returned a user. If an exception comes before res is set, res stays
                // null and the call fails with the "cannot connect" result.
                res = ss2.login(shareusername, sharepassword);
                if(user != null){
                    res = user.toString();
                    shareusername = user.getId();
                    Weibo_Uid = user.getId();
                    expireIn = expireIn == null?"" : expireIn;
                }
            }catch(Exception exp){
                shareusername = "";
            }
        }else{
        	res = ss.login(shareusername, sharepassword);
        }

		if (res != null) {
			access_token = (access_token == null ? "" : access_token);
			access_token_secret = (access_token_secret == null ? ""
					: access_token_secret);
			// Blank or null platform credentials are sent as the text "null", so "" becomes "null"
			// in the request.
			shareusername = (shareusername == null
					|| shareusername.trim().length() == 0 ? "null"
					: shareusername);
			sharepassword = (sharepassword == null
					|| sharepassword.trim().length() == 0 ? "null"
					: sharepassword);

			String packagename = null;
			try {
				packagename = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.v(TAG, "share response:" + res);

			// usercode is the in-memory username of the current login, which check() has already
			// required to be non-blank.
			String json = "{\"action\":\"1\",\"usercode\":\""
					+ username
					+ "\",\"shareusername\":\""
					+ shareusername
					+ "\",\"sharepassword\":\""
					+ sharepassword
					+ "\",\"sharetype\":\""
					+ shareType
					+ "\",\"access_token\":\""
					+ access_token
                    + "\",\"weibo_uid\":\""+Weibo_Uid+"\",\"expireIn\":\""+expireIn+"\",\"packagename\":\""+packagename+"\",\"access_token_secret\":\""
                    + access_token_secret
					+"\"}";

			json = UserInfoCrypto.encrypt(json);
			if (json == null) {
				Log.v(TAG, "encrypt failed response is null!");
				result = new UserResult(2, "绑定失败");
			} else {
				Log.v(TAG, "json encrypt:" + json);
				String address = baseurl + "?method=bind";

				long starttime = System.currentTimeMillis();
				String response = KSHttpClient
						.getStringFromPost(address, json);
				long endtime = System.currentTimeMillis();
				Log.v(TAG, "request address:" + address + " used "
						+ (endtime - starttime) + "ms");
				if (response != null && response.trim().length() != 0) {
					Log.v(TAG, "response:" + response);
					response = UserInfoCrypto.decrypt(response);
					Log.v(TAG, "response decrypt:" + response);

					JSONObject jo = getJSONObject(response);
					int resultCode;
					String message = "";
					try {
						resultCode = jo.getInt("resultCode");

						if (resultCode != 1) {
							message = jo.getString("message");
						} else {
							message = "绑定成功";
							so.setAccess_token(access_token);
							so.setAccess_token_secret(access_token_secret);
							this.addShareObject(so, context);
							createFriendship(shareusername, sharepassword, shareType, context);
						}

						result = new UserResult(resultCode, message);
					} catch (Exception e) {
						// 答复无法解析（jo为空）时同样按绑定失败处理
						e.printStackTrace();
						result = new UserResult(2, "绑定失败 ");
					}

				} else {
					Log.v(TAG, "failed response is null! res:" + response);
					result = new UserResult(2, "绑定失败");
				}
			}
		} else {
			result = new UserResult(2, "绑定失败 无法连接分享");
		}

		return result;
	}

	/**
	 * Follows a fixed target account on the platform. Type 1 in a "weibo.shortgaoxiao" package
	 * uses the OAuth2 service with the stored token and returns early. Other type 1 cases take the
	 * target from a string resource. Type 2 initialises QQWeiboService with the package's key
	 * pair. Exceptions are printed and swallowed, so binding is never failed by this call.
	 */
	public void createFriendship(String userId, String password, int sharetype, Context context) {
		ShareFactory sf;
		try {
			sf = ShareFactory.getInstance();
			ShareService ss = sf.getShareService(sharetype);
			String tartgetUserId = null;
			if(sharetype == 1){
				if(context.getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
					com.allavel.user.UserService userService = UserService.getInstance();
					String token = "";
					if(userService.islogin(context)){
						String userCode = userService.getUsername();
						token = userService.getShareInfo(userCode, context, "sina_access_token");
					}
					// getShareInfo yields an empty string rather than null when nothing is stored,
					// so this assignment happens on every pass through this branch.
					if(token != null){
						WeiboOauth2.token = token;
					}
					
					tartgetUserId = BaseInterfaceConstants.ADDFANSINAWEIBOID;
					
					ShareSinaOauth2Factory sinaOauth2Factory = ShareSinaOauth2Factory.getInstance();
				    ShareSinaOauth2Service ss2 = sinaOauth2Factory.getShareSinaOauth2Service(sharetype);
				    ss2.createFriendship(tartgetUserId, userId, password);
				    return;
				}else{
					tartgetUserId = context.getString(R.string.sinaWeibo);
				}		
			}else if(sharetype == 2){
				QQWeiboService qQWeiboService = (QQWeiboService) QQWeiboService.getInstance();
				if(context.getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
					tartgetUserId = BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQWEIBO;
					qQWeiboService.init(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY, BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
				}else{
					tartgetUserId = BaseInterfaceConstants.QQWEIBO;
					qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY, BaseInterfaceConstants.QQCUSTOMSECRECT);
				}
			}
			Log.v(TAG, "response createFriendship begin! tartgetUserId:"+tartgetUserId+" userId:"+userId);
			ss.createFriendship(tartgetUserId, userId, password);
			Log.v(TAG, "response createFriendship end!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers through the register method. On code 1 it stores the credentials in the fields,
	 * PROKEY, the system account and the history, and when shareType is not 0 it binds that
	 * platform using the new account's own username and password. The context is cast to Activity
	 * for addAccount, so it must be an Activity.
	 */
	public UserResult register(String username, String password,
			int shareType, Context context, String access_token,
			String access_token_secret) {
		UserResult result = null;
		if (username == null || username.trim().length() == 0 || password == null
				|| password.trim().length() == 0) {
			result = new UserResult(2, "注册失败,用户名密码没有填全");
			return result;
		}

		String packagename = null;
		try {
			packagename = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String partner = context.getString(R.string.partner);

		long currenttime = System.currentTimeMillis();
		String key = StringUtil.genKey(context, currenttime + packagename);
		
		String json = "{\"username\":" + JSONObject.quote(username) + ",\"password\":"
				+ JSONObject.quote(password) + ",\"resourcecode\":\"1\",\"partnercode\":\""+partner+"\""
				+ ",\"packagename\":\"" + packagename
				+ "\",\"currenttime\":\"" + currenttime + "\",\"key\":\"" + key
				+ "\"}";

		json = UserInfoCrypto.encrypt(json);
		if (json == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "注册失败");
		} else {
			Log.v(TAG, "json encrypt:" + json);
			String address = baseurl + "?method=register";

			long starttime = System.currentTimeMillis();
			String res = null;
			res = KSHttpClient.getStringFromPost(address, json);
			long endtime = System.currentTimeMillis();

			Log.v(TAG, "request address:" + address + " used "
					+ (endtime - starttime) + "ms");
			if (res != null && res.trim().length() != 0) {
				Log.v(TAG, "res:" + res);
				res = UserInfoCrypto.decrypt(res);
				Log.v(TAG, "res decrypt:" + res);

				JSONObject jo = getJSONObject(res);
				int resultCode;
				String message = "";

				try {
					resultCode = jo.getInt("resultCode");

					if (resultCode != 1) {
						// Failure messages arrive URL-encoded in GBK and are decoded here; the
						// success message is a fixed local text.
						message = URLDecoder.decode(jo.getString("message"),
								"GBK");
						Log.v(TAG, "register failed result=" + resultCode);
					} else {
						Log.v(TAG, "register success result=" + resultCode);

						message = "注册成功";
						this.username = username;
						this.password = password;

						SharedPreferences settings = context
								.getSharedPreferences(PROKEY, 0);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("username", username);
						editor.putString("password", password);
						// Writes the field's current value, which is still the value from before
						// this call, because the field only changes to shareType further down.
						editor.putString("usersharetype",
								String.valueOf(usersharetype));
						editor.commit();
						
						UserAccountHelper userAccountHelper = UserAccountHelper
								.getInstance();
						userAccountHelper.init(context);
						if(userAccountHelper.addAccount(username, password,
								shareType, (Activity)context)){
							Log.v(TAG, "account result=" + resultCode);
						}
								
						// 保存历史登陆记录
						saveHistoryUserInfo(context, username, password);

						if (shareType != 0) {
							this.usersharetype = shareType;
							// binding needs check() to pass, which it does because the fields were
							// just set above.
							UserResult r = binding(shareType, null, username,
									password, context, access_token,
									access_token_secret,null);
							if (r.getResultcode() == 1) {
								ShareObject so = new ShareObject();
								so.setSharetype(shareType);
								so.setShareusername(username);
								so.setSharepassword(password);
								this.addShareObject(so, context);
							}
						}
					}

					result = new UserResult(resultCode, message);

				} catch (Exception e) {
					e.printStackTrace();
					result = new UserResult(2, "注册失败");
				}
			} else {
				Log.v(TAG, "failed response is null! res:" + res);
				result = new UserResult(2, "注册失败");
			}
		}
		return result;
	}

	/**
	 * Posts action "2" to the same bind method used by binding. On code 1 it drops the type from
	 * shareList and its preference through removeShareType; non-1 codes return the server's
	 * message.
	 */
	public UserResult unbinding(String shareusername, String sharepassword,
			int shareType, Context context) {
		UserResult result = null;
		if (!check()) {
			result = new UserResult(2, "解绑定失败");
			return result;
		}

		if (shareType == 0) {
			result = new UserResult(2, "解绑定失败");
			return result;
		}

		if (!check()) {
			result = new UserResult(2, "解绑定失败");
			return result;
		}

		String packagename = null;
		try {
			packagename = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String json = "{\"action\":\"2\",\"usercode\":\"" + username
				+ "\",\"shareusername\":\"" + shareusername
				+ "\",\"sharepassword\":\"" + sharepassword
				+ "\",\"packagename\":\"" + packagename + "\""
				+ ",\"sharetype\":\"" + shareType + "\"}";

		json = UserInfoCrypto.encrypt(json);
		if (json == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "解绑定失败");
		} else {
			Log.v(TAG, "json encrypt:" + json);
			String address = baseurl + "?method=bind";

			long starttime = System.currentTimeMillis();
			String response = KSHttpClient.getStringFromPost(address, json);
			long endtime = System.currentTimeMillis();
			Log.v(TAG, "request address:" + address + " used "
					+ (endtime - starttime) + "ms");
			if (response != null && response.trim().length() != 0) {
				Log.v(TAG, "response:" + response);
				response = UserInfoCrypto.decrypt(response);
				Log.v(TAG, "response decrypt:" + response);

				JSONObject jo = getJSONObject(response);
				int resultCode;
				String message = "";
				try {
					resultCode = jo.getInt("resultCode");

					if (resultCode != 1) {
						message = jo.getString("message");
					} else {
						message = "解绑定成功";
						removeShareType(shareType, context);
					}

					result = new UserResult(resultCode, message);

				} catch (Exception e) {
					// 答复无法解析（jo为空）时同样按解绑定失败处理
					e.printStackTrace();
					result = new UserResult(2, "解绑定失败");
				}
			} else {
				Log.v(TAG, "failed response is null! res:" + response);
				result = new UserResult(2, "解绑定失败");
			}
		}
		return result;
	}

	/**
	 * Tests only the in-memory fields, so it is false after logout or a failed login even if
	 * preferences or the system account still hold credentials.
	 */
	private boolean check() {
		return !(username == null || username.trim().length() <= 0
				|| password == null || password.trim().length() <= 0);
	}

	/**
	 * Opens the system messaging screen through an implicit intent with the text prefilled in the
	 * "sms_body" extra; nothing is sent without the user.
	 */
	public void sendSMS(String content, Context c) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("sms_body", content);
		it.setType("vnd.android-dir/mms-sms");
		c.startActivity(it);
	}

	public String getShareContent() {
		return shareContent;
	}

	/**
	 * Stores the content before starting ShareListActivity so the screen can read it through
	 * getShareContent.
	 */
	public void share(Context c, String shareContent) {
		this.shareContent = shareContent;
		Intent intent = new Intent();
		intent.setClass(c, ShareListActivity.class);
		c.startActivity(intent);
	}

	/**
	 * Returns null for a null or malformed reply. The callers read from the result inside try
	 * blocks that catch Exception, which is how a null turns into a failure result there.
	 */
	private JSONObject getJSONObject(String res) {
		JSONObject jsonObject = null;
		try {
			// 解密失败时res为null，同样按无法解析处理
			if (res != null) {
				jsonObject = new JSONObject(res);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	
	/**
	 * 自动绑定
	 * @param ksusername
	 * @param kspassword
	 * @param shareusername
	 * @param sharepassword
	 * @param sharetype
	 * @param context
	 * @param action		0为绑定已存在用户，1为自动方式创建用户并自动绑定
	 * @return
	 */
	public UserResult autobind(String ksusername,
			String kspassword, String shareusername, String sharepassword,
			int sharetype, Context context, final int action) {
		UserResult result = null;

		String packagename = null;
		try {
			packagename = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		long currenttime = System.currentTimeMillis();
		String key = StringUtil.genKey(context, currenttime + packagename);
		
		String json = "{\"usercode\":\"" + ksusername + "\",\"password\":\""
				+ kspassword
				+ "\",\"shareusername\":\"" + shareusername 
				+ "\",\"sharepassword\":\""
				+ sharepassword
				+ "\",\"packagename\":\"" + packagename
				+ "\",\"currenttime\":\"" + currenttime + "\",\"key\":\"" + key
				+ "\",\"sharetype\":\""+ sharetype+"\",\"action\":\""+action+"\"}";

		json = UserInfoCrypto.encrypt(json);
		if (json == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "同步设置失败");
		} else {
			Log.v(TAG, "json encrypt:" + json);
			String address = baseurl + "?method=autobind";

			long starttime = System.currentTimeMillis();
			String res = KSHttpClient.getStringFromPost(address, json);
			long endtime = System.currentTimeMillis();
			Log.v(TAG, "request address:" + address + " used "
					+ (endtime - starttime) + "ms");
			if (res != null && res.trim().length() != 0) {
				Log.v(TAG, "res:" + res);
				res = UserInfoCrypto.decrypt(res);
				JSONObject jo = getJSONObject(res);
				String resultcode = null;
				boolean succuss = false;

				String tmpusername = null;
				String tmppassword = null;
				try {
					resultcode = jo.getString("resultCode");

					if (resultcode != null && resultcode.trim().length() > 0
							&& resultcode.trim().equals("1")) {
						succuss = true;
						syncaction = jo.getString("autoShareAction");
						tmpusername = jo.getString("login_name");
						tmppassword = jo.getString("password");
						
						Log.v(TAG, "get syncaction:" + syncaction);

						String loginBindList = jo.getString("loginBindList");
						if (loginBindList != null
								&& !loginBindList.trim().equals("[]")) {
							JSONArray array = new JSONArray(loginBindList);
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject arrayobj = array
											.getJSONObject(i);
									String myShareusername = arrayobj
											.getString("shareName");
									String mySharepassword = arrayobj
											.getString("sharePassword");
									String mySharetype = arrayobj
											.getString("shareType");
                                    String access_token = arrayobj
                                            .getString("access_token");
                                    String access_token_secret = arrayobj
                                            .getString("access_token_secret");


                                    ShareObject so = new ShareObject();
									so.setSharepassword(mySharepassword);
									so.setShareusername(myShareusername);
									so.setSharetype(Integer
											.parseInt(mySharetype));
									so.setSharename(getShareName(Integer
											.parseInt(mySharetype)));
									so.setAccess_token(access_token);
									so.setAccess_token_secret(access_token_secret);
									this.addShareObject(so, context);
								}
							}
						}

					} else {
						succuss = false;
					}

				} catch (Exception e) {
					succuss = false;
					e.printStackTrace();
				}

				if (resultcode == null || resultcode.trim().length() == 0) {
					resultcode = "0";
				}

				if (resultcode.trim().equals("3")) {
					result = new UserResult(3, "用户不存在");
				} else {
					Log.v(TAG, "succuss:" + succuss);
					if (succuss) {
						this.username = tmpusername;
						this.password = tmppassword;
						
						// No local variables are named username or password in this method, so
						// these names refer to the fields, which already hold the server's
						// login_name and password. The preferences and setUserInfo therefore
						// receive those server values.
						this.username = username;
						this.password = password;
						

						SharedPreferences settings = context
								.getSharedPreferences(PROKEY, 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.remove("username");
						editor.remove("password");
						editor.remove("syncaction");
						editor.remove("usersharetype");
						editor.commit();

						editor.putString("username", username);
						editor.putString("password", password);
						editor.putString("syncaction", syncaction);
						// Stores the sharetype argument here, while setUserInfo below sets the
						// in-memory share type to 0.
						editor.putString("usersharetype",
								String.valueOf(sharetype));
						editor.commit();
						setUserInfo(username,password,0);
						result = new UserResult(1, "登录成功");
					} else {
						result = new UserResult(2, "登录失败,请检查用户名密码是否填写正确!");
					}
				}
			} else {
				Log.v(TAG, "failed response is null! res:" + res);
				result = new UserResult(2, "autobind失败");
			}
		}

		return result;
	}
	
	
	
	
	/**
	 * Asks the server to create or find an account from platform credentials. On success it
	 * registers that account with UserAccountHelper, records the bound platforms, saves type 1
	 * tokens, stores the session in fields, PROKEY and history, and returns 1.
	 */
	public UserResult autocreatebind(String shareusername, String sharepassword, String access_token, String access_token_secret,
			int sharetype, String expireIn, Context context) {
		UserResult result = null;

		String manufacturer = android.os.Build.MANUFACTURER;
		manufacturer = manufacturer == null ? "" : manufacturer;
		String deviceid = getdeviceid(context);
		deviceid = deviceid == null ? "" : deviceid;
		String model = Build.MODEL;
		model = model == null ? "" : model;
		
		
		String uuid = getUUID(context);
		String mac = getmac(context);
		
		String packagename = null;
		try {
			packagename = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String Weibo_Uid = "";

        // In a "weibo.shortgaoxiao" package, type 1 swaps shareusername for the platform user id.
        // Any exception, including a null user, is ignored and leaves shareusername and weibo_uid
        // as they were.
        if(sharetype == 1 &&
                context.getPackageName().trim().toLowerCase().
                		contains("weibo.shortgaoxiao")){
            try{
            	WeiboOauth2 weibo = new WeiboOauth2();
				weibo.setToken(access_token);
				User user = weibo.showUser(WeiboOauth2.userId);
                shareusername = user.getId();
                Weibo_Uid = user.getId();
                expireIn = expireIn == null || expireIn.trim().length()==0 ? "" :  expireIn;
            }catch(Exception e){
            }
        }

		
		long currenttime = System.currentTimeMillis();
		String key = StringUtil.genKey(context, currenttime + packagename);

		
		String json = "{\"shareusername\":\"" + shareusername + "\",\"sharepassword\":\""
				+ sharepassword + "\",\"access_token\":\"" + access_token + "\",\"access_token_secret\":\"" 
				+ access_token_secret + "\",\"sharetype\":\"" + sharetype
				+ "\",\"manufacturer\":\"" + manufacturer
				+ "\",\"deviceid\":\"" + deviceid
				+ "\",\"model\":\"" + model + "\",\"mac\":\"" + mac
				+ "\",\"weibo_uid\":\""+Weibo_Uid+"\""
				+ ",\"expireIn\":\""+expireIn+"\",\"packagename\":\""+packagename+"\""
				+ ",\"currenttime\":\""+currenttime+"\",\"key\":\""+key+"\"" + ",\"uuid\":\"" + uuid + "\"}";

		json = UserInfoCrypto.encrypt(json);
		if (json == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "autocreatebind失败");
		} else {
			Log.v(TAG, "json encrypt:" + json);
			String address = baseurl + "?method=autocreatebind";

			long starttime = System.currentTimeMillis();
			String res = KSHttpClient.getStringFromPost(address, json);
			long endtime = System.currentTimeMillis();
			Log.v(TAG, "request address:" + address + " used "
					+ (endtime - starttime) + "ms");
			if (res != null && res.trim().length() != 0) {
				Log.v(TAG, "res:" + res);
				res = UserInfoCrypto.decrypt(res);
				JSONObject jo = getJSONObject(res);
				String resultcode = null;
				boolean succuss = false;

				String tmpusername = null;
				String tmppassword = null;
				String tmplogindate = null;
				try {
					resultcode = jo.getString("resultCode");

					if (resultcode != null && resultcode.trim().length() > 0
							&& resultcode.trim().equals("1")) {
						syncaction = jo.getString("autoShareAction");
						tmpusername = jo.getString("login_name");
						tmppassword = jo.getString("password");
						tmplogindate = jo.getString("lastlogin_time");
						
						// The inner try keeps a failure to add the system account from failing the
						// login.
						try {
							UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
							userAccountHelper.init(context);
							Log.v(TAG, "addAccount");
							userAccountHelper.addAccount(tmpusername, tmppassword, 0, context);
						
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.v(TAG, "get syncaction:" + syncaction);

						String loginBindList = jo.getString("loginBindList");
						if (loginBindList != null
								&& !loginBindList.trim().equals("[]")) {
							JSONArray array = new JSONArray(loginBindList);
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject arrayobj = array
											.getJSONObject(i);
									String myShareusername = arrayobj
											.getString("shareName");
									String mySharepassword = arrayobj
											.getString("sharePassword");
									String mySharetype = arrayobj
											.getString("shareType");
									ShareObject so = new ShareObject();
									so.setSharepassword(mySharepassword);
									so.setShareusername(myShareusername);
									so.setSharetype(Integer
											.parseInt(mySharetype));
                                    so.setSharename(getShareName(Integer
                                            .parseInt(mySharetype)));
                                    so.setAccess_token(arrayobj.getString("access_token"));
                                    so.setAccess_token_secret(arrayobj.getString("access_token_secret"));

                                    this.addShareObject(so, context);

                                    if(ConvertUtil.NVL(mySharetype, 0) == 1){
                                        // Unlike verification, the token is saved under the
                                        // entry's own "userCode" field, which saveSharePreAccess
                                        // still passes through getUserCode.
                                        saveSharePreAccess(arrayobj.getString("userCode"), context, so.getAccess_token(),arrayobj.getString("expireIn"));
                                    }
								}
							}
						}
						// Set only after every list entry is parsed, so an exception in any entry
						// sends the call to the failure branch.
						succuss = true;

					} else {
						succuss = false;
					}

				} catch (Exception e) {
					succuss = false;
					e.printStackTrace();
				}

				if (resultcode == null || resultcode.trim().length() == 0) {
					resultcode = "0";
				}

				if (resultcode.trim().equals("3")) {
					result = new UserResult(3, "用户不存在");
				} else if (succuss) {
					this.username = tmpusername;
					this.password = tmppassword;
					this.lastlogin_time = tmplogindate;
					SharedPreferences settings = context
							.getSharedPreferences(PROKEY, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.remove("username");
					editor.remove("password");
					editor.remove("syncaction");
					editor.remove("usersharetype");
					editor.commit();

					editor.putString("username", tmpusername);
					editor.putString("password", tmppassword);
					editor.putString("syncaction", syncaction);
					editor.putString("usersharetype","0");
					editor.commit();
					setUserInfo(tmpusername, tmppassword, 0);
					
					// 保存历史登陆记录
					saveHistoryUserInfo(context, tmpusername, tmppassword);

					result = new UserResult(1, "登录成功");
				} else {
					result = new UserResult(2, "登录失败,请检查用户名密码是否填写正确!");
				}
			} else {
				Log.v(TAG, "failed response is null! res:" + res);
				result = new UserResult(2, "autocreatebind失败");
			}
		}

		return result;
	}

	/**
	 * Needs a current login (check), but sends the username argument rather than the field. On
	 * code 1 it updates the shared static and the "syncaction" preference. Every non-1 server code
	 * is reported as 2.
	 */
	public UserResult syncAction(String username, String syncaction,
			Context context) {
		UserResult result = null;
		if (!check()) {
			result = new UserResult(2, "同步设置失败");
			return result;
		}

		String json = "{\"username\":\""+username+"\",\"autoshareaction\":\""+syncaction+"\"}";

		Log.v(TAG, "json:" + json);

		json = UserInfoCrypto.encrypt(json);
		if (json == null) {
			Log.v(TAG, "encrypt failed response is null!");
			result = new UserResult(2, "同步设置失败");
		} else {
			Log.v(TAG, "json encrypt:" + json);
			String address = baseurl + "?method=autoShare";

			long starttime = System.currentTimeMillis();
			String response = KSHttpClient.getStringFromPost(address, json);
			long endtime = System.currentTimeMillis();
			Log.v(TAG, "request address:" + address + " used "
					+ (endtime - starttime) + "ms");
			if (response != null && response.trim().length() != 0) {
				Log.v(TAG, "response:" + response);
				response = UserInfoCrypto.decrypt(response);
				Log.v(TAG, "response decrypt:" + response);

				JSONObject jo = getJSONObject(response);
				int resultCode;
				String message = "";
				try {
					resultCode = jo.getInt("resultCode");

					if (resultCode != 1) {
						message = jo.getString("message");
						Log.v(TAG, "syancaction failed "+resultCode);
						result = new UserResult(2, "同步设置失败");
					} else {
						Log.v(TAG, "syancaction success "+resultCode);
						message = "同步设置成功";
						UserService.syncaction = syncaction;
						result = new UserResult(resultCode, message);
						
						SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("syncaction", syncaction);
						editor.commit();
					}

				} catch (Exception e) {
					// 答复无法解析（jo为空）时同样按同步设置失败处理
					e.printStackTrace();
					result = new UserResult(2, "同步设置失败");
				}
			} else {
				Log.v(TAG, "failed response is null! res:" + response);
				result = new UserResult(2, "同步设置失败");
			}
		}
		return result;
	}

	/**
	 * <p>登录</p>
	 * @param context
	 * @return
	 */
	public boolean userlogin(Context context) {
		try {
			Log.v("UserService", "begin login");
			boolean succuss = false;
			UserService userService = UserService.getInstance();
			SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
			
			String username = null;
			String password = null;
			int usersharetype = 0;

			UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
			userAccountHelper.init(context);
			UserInfo userInfo = userAccountHelper.getAccount(context);
			if (userInfo == null) {
				username = settings.getString("username", "");
				password = settings.getString("password", "");
				usersharetype = Integer.parseInt(settings.getString("usersharetype","0"));
			} else {
				if (!userInfo.isAuthAccount())
					sendMessage(context);
				username = userInfo.getUsername();
				password = userInfo.getPassword();
				// ConvertUtil.NVL with default 0 is used for the system account's share type,
				// while the preference path above uses Integer.parseInt, whose exception is caught
				// by the outer try.
				usersharetype = ConvertUtil.NVL(userInfo.getShareType(), 0);
			}

			if (username == null
					|| username.trim().length() == 0
					|| password == null
					|| password.trim().length() == 0) {
				Log.v("UserService", "username and password is null");
			} else {
				UserResult ur = userService.verification(username,
						password, usersharetype, context);
				int retcode = ur.getResultcode();
				if (retcode == 1) {
					userService.setUsersharetype(usersharetype);
					// Writes the static back to itself; verification has already stored the
					// server's value in it.
					userService.setSyncaction(syncaction);
					Log.v("UserService", "login success " + ur.getResultcode());
					succuss = true;
				} else {
					userService.setUsername(null);
					userService.setPassword(null);
					userService.setUsersharetype(0);
					userService.setSyncaction(null);
					Log.v("UserService", "login failed " + ur.getResultcode());
				}
			}
			return succuss;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/** The silent login's thread, or null when none was started. */
	public static Thread autologin(final Context context) {
		if (isneedlogined) {
			isneedlogined = false;
			if (context instanceof Activity) {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							Log.v("UserService", "begin auto login");
							com.allavel.user.UserService userService = UserService
									.getInstance();
							userService.userlogin(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
				return t;
			}
		}else{
			Log.v("UserService", "islogined");
		}
		return null;
	}
	
	/**
	 * 保存历史登陆的用户ID和密码
	 * @param context
	 * @param username
	 * @param password
	 */
	private void saveHistoryUserInfo(Context context, String username, String password) {
		SharedPreferences his_settings = context.getSharedPreferences(PROKEY_HISTORY, 0);
		SharedPreferences.Editor his_editor = his_settings.edit();
		his_editor.putString("his_username", username);
		his_editor.putString("his_password", password);
		his_editor.commit();
	}
	
	/**
	 * 获取IMEI
	 * 
	 * @param c
	 * @return
	 */
	public String getdeviceid(Context c) {
		String deviceid = null;
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceid = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		deviceid = deviceid == null ? "" : deviceid;
		return deviceid;
	}

	/**
	 * Returns an empty string when an exception occurs, otherwise whatever getMacAddress returned,
	 * which can be null.
	 */
	public String getmac(Context c) {
		String ret = "";
		try {
			WifiManager wifi = (WifiManager) c
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			Log.v(TAG, "getMacAddress = " + info.getMacAddress());
			ret = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private void sendMessage(final Context context) {
	}


    /**
     * Unlike the other calls, this one posts form parameters with GBK URL-encoded values and no
     * encryption. It returns the raw reply without decrypting it, or null on any exception.
     */
    public String updateNickName(String nickName, String userName){
        String str = null;
        try{
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("username",StringUtil.urlEncode(userName, "gbk"));
            params.put("nickname",StringUtil.urlEncode(nickName, "gbk"));
            str = KSHttpClient.getStringFromPost(baseurl + "?method=upnickname",params);
        }catch(Exception e){
            str = null;
        }
        return str;
    }


    /**
     * 获取新浪授权的有效期是否有效
     * @param UserCode 用户ID
     * @return 是否有效
     */
    public String AccessTokenExpireIn(String UserCode,Context context){
        String result = null;
        try {
            result = "";
            String sp_content = PreferenceSetting.getSharedPreferences(context, context.getPackageName()+ "Sina_SharedPreferences", "sina_pre_expirein_"+UserCode);
            if(sp_content != null&& sp_content.trim().length()!=0){
                long tokenExpirein = ConvertUtil.NVL(sp_content, 0);
                if(tokenExpirein >= 0 && tokenExpirein !=0){
                    result = "OK";
                }
            }
        }catch(Exception exp){
        }
        return result;
    }


    /**
     * 获取新浪授权的一些数据
     * @param UserCode
     * @param context
     */
    public Map<String,String> getSharePreAccess(String UserCode,Context context){
        try {
            Map<String,String> PreMap = null;
            String result = AccessTokenExpireIn(UserCode,context);
            if(result == null || result.trim().length()==0){
                return null;
            }
            String expireIn = ConvertUtil.NVL(PreferenceSetting.getSharedPreferences(context, context.getPackageName()+ "Sina_SharedPreferences", "sina_pre_expirein_" +UserCode),"");;
            String token = ConvertUtil.NVL(PreferenceSetting.getSharedPreferences(context, context.getPackageName()+ "Sina_SharedPreferences", "sina_access_token_" +UserCode),"");
            if(expireIn !=null && token != null && expireIn.trim().length() > 0 && token.trim().length() >0){
                PreMap = new HashMap<String,String>();
                PreMap.put("sina_access_token", token);
                PreMap.put("expireIn", expireIn);
                return PreMap;
            }
            return PreMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one key of that map; a missing map, a missing key or a blank key name gives an empty
     * string, never null.
     */
    public String getShareInfo(String UserCode,Context context,String key) {
        Map<String,String> param =  this.getSharePreAccess(UserCode, context);
        String result = "";
        try{
            if(param != null && key !=null && key.trim().length()> 0){
                result = ConvertUtil.NVL(param.get(key),"");
            }
        }catch (Exception exp){
            result = "";
        }
        return result;
    }

    /**
     * 保存新浪授权的token和有效期
     * @param UserCode
     * @param context
     * @param token
     * @param sina_access_expireIn
     */
    public void saveSharePreAccess(String UserCode,Context context,String token,String sina_access_expireIn){
        try {
            UserCode = this.getUserCode(UserCode, context);
            if(token !=null && token.trim().length() > 0 && sina_access_expireIn != null && sina_access_expireIn.trim().length()>0) {
                PreferenceSetting.setSharedPreferences(context, context.getPackageName()+ "Sina_SharedPreferences", "sina_access_token_"+UserCode, token);
                PreferenceSetting.setSharedPreferences(context, context.getPackageName()+ "Sina_SharedPreferences", "sina_pre_expirein_"+UserCode, sina_access_expireIn);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除保存的新浪授权信息
     * @param UserCode 用户ID
     * @param app Application 对象
     */
    public void removeSharePreAccess(String UserCode,Application app){
        try {
            if(UserCode !=null && UserCode.trim().length()>0) {
                PreferenceSetting.removeSharedPreferences(app, app.getPackageName()+ "Sina_SharedPreferences", "sina_access_token_"+UserCode);
                PreferenceSetting.removeSharedPreferences(app, app.getPackageName()+ "Sina_SharedPreferences", "sina_pre_expirein_"+UserCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * <p>提交授权结果</p>
     * @param context 操作Activity
     * @param accessToken accessToken value
     * @param shareusername 用户名称
     * @param sharetypeInt 授权类型
     * @param packagename 包的名称
     * @param sharepassword
     * @param access_token_secret
     * @param weibo_uid 微博用户ID
     * @param expireIn 授权到期时间
     * @return
     */
    public String Authorize(Context context,String accessToken, String shareusername,
                            int sharetypeInt, String packagename, String sharepassword,
                            String access_token_secret ,String weibo_uid ,String expireIn){
        String result = null;
        if(context == null || accessToken == null ||shareusername == null
                || accessToken.trim().length()==0||shareusername.trim().length()==0
                ||expireIn == null || expireIn.trim().length()== 0 ){
            result = "";
            return result;
        }
        access_token_secret = access_token_secret == null ? "" : access_token_secret;
        String usercode = this.getUserCode(shareusername, context);

        String json = "{\"shareusername\":\"" + shareusername +
                "\",\"access_token\":\"" + accessToken +
                "\",\"sharetype\":\"" + sharetypeInt +
                "\",\"sharepassword\":\"" + sharepassword +
                "\",\"expireIn\":\"" + expireIn +
                "\",\"usercode\":\"" + usercode +
                "\",\"access_token_secret\":\"" + access_token_secret +
                "\",\"weibo_uid\":\""+weibo_uid+"\"" +
                ",\"packagename\":\""+packagename+"\"}";
        json = UserInfoCrypto.encrypt(json);
        Log.v(TAG, json);
        String address = baseurl + "?method=authorize";
        String response = KSHttpClient.getStringFromPost(address, json);
        response = UserInfoCrypto.decrypt(response);
        Log.v(TAG, "response decrypt:" + response);
        result = this.getResultStr(shareusername, context, accessToken, expireIn, response);
        return result;
    }

    /**
     * 获取用户ID
     * @param shareusername
     * @param context
     * @return
     */
    private String getUserCode(String shareusername,Context context){
        String usercode = "";
        try{
            if(this.islogin(context)){
                usercode = this.getUsername();
            }else{
                usercode = shareusername;
            }
        }catch (Exception exp){
        }
        return usercode;
    }

    /**
     * 在提交授权后,并且相应值为OK后保存事件和token值 只存最新的一个
     * @param shareusername
     * @param context
     * @param accessToken
     * @param expireIn
     * @param response
     * @return
     */
    private String getResultStr(String shareusername,Context context,String accessToken,String expireIn,String response){
        String result = "";
        JSONObject jo = getJSONObject(response);
        if(jo != null){
            try{
                int resultCode = jo.getInt("resultCode");
                try {
                    result = URLDecoder.decode(jo.getString("message"),
                            "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(resultCode == 1 && result != null && result.trim().toLowerCase().equals("ok")){
                    this.saveSharePreAccess(shareusername, context,accessToken,expireIn);
                    Log.v(TAG, "Authorize response  result :"+result);
                }
                if(result != null && resultCode == 0){
                    Log.v(TAG, "Authorize response error result :"+result);
                }
            }catch (JSONException jsonExp){
                result = "";
            }
        }
        result = ConvertUtil.NVL(result, "");
        if(result.trim().length() == 0){
            result = "网络问题,授权失败";
        }
        return result;
    }

    /**
     * 获取已绑定的指定类型微博的信息，map的key为
     * id, weibo_uid, createTime, access_token_secret, status, sharePassword,
     * userCode, expireIn, shareType, access_token, shareName
     */
    public Map getWeiboInfo(String res,int ShareType){
        Map param = null;
        try {
            JSONObject jo = getJSONObject(UserInfoCrypto.decrypt(res));
            String loginBindList = jo.getString("loginBindList");
            if(loginBindList == null || loginBindList.trim().equals("[]")){
                return param;
            }
            param = new HashMap();
            JSONArray array = new JSONArray(loginBindList);
            if(array != null && array.length() > 0){
                for(int i=0;i<array.length();i++){
                    JSONObject arrayobj = array.getJSONObject(i);
                    String myShareusername = arrayobj.getString("shareName");
                    String mySharepassword = arrayobj.getString("sharePassword");
                    String mySharetype = arrayobj.getString("shareType");
                    if(mySharetype !=null && mySharetype.trim().length()>0){
                        int cuotype = ConvertUtil.NVL(mySharetype.trim(), 0);
                        if(cuotype == ShareType){
                            param.put("id",arrayobj.getString("id"));
                            param.put("weibo_uid",arrayobj.getString("weibo_uid"));
                            param.put("createTime",arrayobj.getString("createTime"));
                            param.put("access_token_secret",arrayobj.getString("access_token_secret"));
                            param.put("status",arrayobj.getString("status"));
                            param.put("sharePassword",mySharepassword);
                            param.put("userCode",arrayobj.getString("userCode"));
                            param.put("expireIn",arrayobj.getString("expireIn"));
                            param.put("shareType",mySharetype);
                            param.put("access_token",arrayobj.getString("access_token"));
                            param.put("shareName",myShareusername);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 答复无法解析（jo为空）时同样返回null
            return null;
        }
        return param;
    }
}
