/*
 * Collects device details once, at construction, for the ad request: telephony IDs, model and OS
 * release, screen pixels, a non-loopback IP address and the WebView user agent. The context comes
 * from ADSdkView.mcontext, so that must be set before construction. The getters only return the
 * stored values.
 */
package com.valronor.adsdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PhoneInfo {

	private String ipaddr = null;
	private String imei = null;
	private String imsi = null;
	private String phoneManufacturer = null;
	private String phoneMode = null;
	private String romVersion = null;
	private int wpix = 0;
	private int hpix = 0;
	private String userAgent = null;

	private TelephonyManager telephonyManager;

	public PhoneInfo() {
		Context mcontext = ADSdkView.mcontext;
		telephonyManager = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);

		// Always empty, so appendParam leaves the manufacturer out of the request.
		phoneManufacturer = "";
		romVersion = Build.VERSION.RELEASE;
		phoneMode = Build.MODEL;
		
		// Reading the IDs can throw, e.g. without the phone-state permission; imei and imsi then
		// stay null and are left out of the request.
		try {
			imei = telephonyManager.getDeviceId();
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
		}

		DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();
		wpix = dm.widthPixels;
		hpix = dm.heightPixels;
		
		loadIpAddress();
		// A WebView is built only to read its default user agent string.
		WebView webview = new WebView(ADSdkView.mcontext);
		userAgent = webview.getSettings().getUserAgentString();

	}

	public String getIpaddr() {
		return ipaddr;
	}

	public String getIMEI() {
		return imei;
	}

	public String getIMSI() {
		return imsi;
	}

	public String getPhone_manufacturer() {
		return phoneManufacturer;
	}

	public String getPhone_mode() {
		return phoneMode;
	}

	public String getRomVersion() {
		return romVersion;
	}

	public int getWpix() {
		return wpix;
	}

	public int getHpix() {
		return hpix;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Keeps the last non-loopback address across all interfaces, IPv4 or IPv6, so the result
	 * follows enumeration order; stays null if none is found or a SocketException occurs.
	 */
	private void loadIpAddress() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipaddr = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
	}

}
