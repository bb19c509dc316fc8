package com.allavel.common;

/**
 * The server addresses, all built from one base.
 */
public class BaseInterfaceConstants {

	/** The app's backend; here the stand-in in stubs/ on this machine. */
	public static String SERVER = "http://localhost:18089";

	public static String OBTAINVIDEOSERVICEPREFIX = SERVER + "/flvcat/flvcatServlet?url=";
	public static String PLAYURLSERVICEPREFIX = SERVER + "/vod/playdetail_new.jsp?";
	public static String APPACTIVEURL = SERVER + "/ksapps/active.jsp?packagename={packageName}&partner={partner}"
			+ "&deviceid={deviceId}&model={model}&manufacturer={manufacturer}&version={version}&token={token}"
			+ "&uuid={uuid}&mac={mac}";
	public static String APPUSEURL = SERVER + "/ksapps/use.jsp?packagename={packageName}&partner={partner}"
			+ "&deviceid={deviceId}&model={model}&manufacturer={manufacturer}&version={version}"
			+ "&uuid={uuid}&mac={mac}&appversion={appversion}";
}
