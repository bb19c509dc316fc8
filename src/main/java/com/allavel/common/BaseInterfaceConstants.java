/*
 * Holds the server endpoints, the client keys of two social services and the ids of the official
 * accounts, all as mutable statics. Each endpoint is concatenated from SERVER once, when the class
 * initialises, so assigning SERVER later leaves the endpoints unchanged.
 */
package com.allavel.common;

/**
 * The server addresses, all built from one base.
 */
public class BaseInterfaceConstants {

	/** The app's backend; here the stand-in in stubs/ on this machine. */
	public static String SERVER = "http://localhost:18089";

	/**
	 * This one ends in an open url= parameter, and PLAYURLSERVICEPREFIX and
	 * SINGLEASSETSERVICEPREFIX end in ?, so each takes its query appended to the end.
	 */
	public static String OBTAINVIDEOSERVICEPREFIX = SERVER + "/flvcat/flvcatServlet?url=";
	public static String PLAYURLSERVICEPREFIX = SERVER + "/vod/playdetail_new.jsp?";
	/**
	 * Every query value here is a braced placeholder name, e.g. {deviceId}, to be replaced before
	 * the URL is requested. APPUSEURL differs from this one by adding appversion and leaving out
	 * token.
	 */
	public static String APPACTIVEURL = SERVER + "/ksapps/active.jsp?packagename={packageName}&partner={partner}"
			+ "&deviceid={deviceId}&model={model}&manufacturer={manufacturer}&version={version}&token={token}"
			+ "&uuid={uuid}&mac={mac}";
	public static String APPUSEURL = SERVER + "/ksapps/use.jsp?packagename={packageName}&partner={partner}"
			+ "&deviceid={deviceId}&model={model}&manufacturer={manufacturer}&version={version}"
			+ "&uuid={uuid}&mac={mac}&appversion={appversion}";

	public static String APPUPDATEURL = SERVER + "/ksapps/update.jsp?packagename={packageName}&partner={partner}&status={status}";
	public static String SYSTEMUPDATEURL = SERVER + "/ksapps/announcement.jsp";
	public static String SERVICECONFIGURL = SERVER + "/config/serviceconfig.jsp";
	public static String COUNTURL = SERVER + "/stat/count.jsp?packagename={packageName}";
	public static String SINGLEASSETSERVICEPREFIX = SERVER + "/vod/asset.jsp?";
	public static String USER_OPINION_URL = SERVER + "/feedback/opinion.jsp";

	/** The account service; the callers append ?method=... */
	public static String USERSERVICE_BASEURL = SERVER + "/user/service";
	/**
	 * This one already carries ?v=1, so any further parameter must start with &.
	 */
	public static String USERSERVICE_FAVORITEURL = SERVER + "/user/favorite?v=1";
	public static String ADD_MUSICFORM_URL = SERVER + "/user/musicform";
	public static String ADD_MUSIC2FORM_URL = SERVER + "/user/music2form";
	public static String PERSONALITY_RECOMMEND = SERVER + "/user/recommend";
	public static String USER_BIND_SMS = SERVER + "/user/bindsms";
	public static String SINA_REG_URL = SERVER + "/sina/reg.html";

	/** The QQ Weibo open API; here the stand-in on this machine. */
	public static String QQWEIBO_API = SERVER + "/qqweibo";
	/**
	 * Client key and secret pairs; the WEIBOSHORTGAOXIAO_ entries form a second pair for each of
	 * the two services.
	 */
	public static String QQCUSTOMKEY = "801000001";
	public static String QQCUSTOMSECRECT = "qqsecret-allavel";
	public static String WEIBOSHORTGAOXIAO_QQCUSTOMKEY = "801000002";
	public static String WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT = "qqsecret-shortgaoxiao";
	public static String KAIXINCUSTOMKEY = "kx-allavel";
	public static String KAIXINCUSTOMSECRECT = "kxsecret-allavel";
	public static String WEIBOSHORTGAOXIAO_KAIXINCUSTOMKEY = "kx-shortgaoxiao";
	public static String WEIBOSHORTGAOXIAO_KAIXINCUSTOMSECRECT = "kxsecret-shortgaoxiao";

	/** The official accounts that a bound user follows. */
	public static String QQWEIBO = "allavel";
	public static String WEIBOSHORTGAOXIAO_QQWEIBO = "shortgaoxiao";
	/**
	 * These ids are kept as strings.
	 */
	public static String KAIXINADDFANUID = "2000001";
	public static String WEIBOSHORTGAOXIAO_KAIXINADDFANUID = "2000002";
	public static String ADDFANSINAWEIBOID = "3000002";
}
