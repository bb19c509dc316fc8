/*
 * Chooses an HTTP proxy for downloads from the preferred APN on non-WiFi connections. It reads the
 * active network type when ACCESS_NETWORK_STATE is granted, skips the APN lookup on WiFi, and
 * otherwise queries the preferred carrier row for proxy, port and apn. A Proxy is returned only
 * for a non-empty host, a non-zero port and an APN not named ctwap or cmwap; every other case,
 * errors included, returns null.
 */
package cn.obtevel.android.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import cn.obtevel.android.ad.util.AdLog;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * 代理解析器类
 */
public class ProxyResolver {
	/**
	 * 获得代理
	 * 
	 * @param context
	 *            上下文
	 * @return 代理，没有可用代理时为null
	 */
	public static Proxy getProxy(Context context) {
		Proxy proxy = null;
		Cursor c = null;
		try {
			String networkOperator = "";

			// Without the permission networkOperator stays empty, so the APN table is queried even
			// on WiFi.
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {

				Log.e("UMOBSDK", "Cannot access user's network type.  Permissions are not set.");
			} else {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null) {

					int i = networkInfo.getType();
					if (i == ConnectivityManager.TYPE_MOBILE) {
						networkOperator = networkInfo.getSubtypeName();
						// Mobile connections without a subtype name count as GPRS; only the value
						// "wifi" changes the flow below.
						if (networkOperator == null)
							networkOperator = "GPRS";
					} else if (i == ConnectivityManager.TYPE_WIFI) {
						networkOperator = "wifi";
					}

				}

			}

			if (networkOperator != null && networkOperator.equals("wifi")) {
				if (Log.isLoggable("UMOBSDK", Log.DEBUG))
					Log.d("UMOBSDK", "发现WIFI连接....");
			} else {
				Uri carrierUrl = Uri.parse("content://telephony/carriers/preferapn");
				c = context.getContentResolver().query(carrierUrl, null, null, null, null);

			}

			// 没有APN记录时直接返回
			if (c == null || c.getCount() <= 0) {
				if (c != null) {
					c.close();
				}
				return null;
			}

			c.moveToFirst();
			String proxyStr = c.getString(c.getColumnIndexOrThrow("proxy"));
			int port = c.getInt(c.getColumnIndexOrThrow("port"));
			String apn = c.getString(c.getColumnIndexOrThrow("apn"));
			AdLog.info(ProxyResolver.class.getSimpleName(), "Proxy: " + proxyStr + " port: " + port + " apnType: " + apn);
			// A null apn throws here, and the catch then returns null.
			if ((proxyStr != null) && (!proxyStr.equals("")) && (port != 0)
					&& (!apn.equalsIgnoreCase("ctwap") && !apn.equalsIgnoreCase("cmwap"))) {
				if (Log.isLoggable("UMOBSDK", Log.DEBUG))
					Log.d("UMOBSDK", "download use proxy " + proxyStr + " port:" + port);
				proxy = new java.net.Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, port));
			}
		} catch (Exception e) {
			AdLog.logException(e);
			proxy = null;
		}

		if (c != null) {
			c.close();
		}
		if (Log.isLoggable("UMOBSDK", Log.DEBUG))
			Log.d("UMOBSDK", "download use proxy " + (proxy != null));
		return proxy;
	}

}
