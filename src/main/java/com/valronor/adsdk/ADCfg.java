/*
 * Holds process-wide settings and shared objects as static fields: the server address, the network
 * and phone-info helpers, colors, sizes, timings, preloaded bitmaps and state flags. httpnet and
 * the bitmaps start as null, so other code must assign them before ADFSView reads them.
 */
package com.valronor.adsdk;

import android.graphics.Bitmap;

import java.sql.Date;

public class ADCfg {
	public static final String version = "V1.01.01.01_U02";

	public enum AdType {banner, fullscreen};
	public enum ADtransition {random, leftPush, rightPush, topPush, bottomPush, fade, flipX};

	public static String serveradds = null;
	public static HttpNet httpnet = null;
	public static PhoneInfo phoneinfo = null;

	
	public static String resId = null;
	/**
	 * Android ARGB ints: opaque black here and opaque white below; ADFSView uses textColor for its
	 * centered ad text.
	 */
	public static int backgroundColor = 0xff000000;
	public static int textColor = 0xffffffff;
	public static int textSize = 50;
	public static short refreshInterval = 59;
	public static int fullscreenduration = 30;

	public static boolean testMode = false;
	public static boolean mflag_def = true;
	
	public static Bitmap def_img;
	public static Bitmap img_signed;
	public static Bitmap img_icon;
	public static Bitmap img_fsclose;
	
	public static int animation_time = 1500;

	/**
	 * java.sql.Date, a subclass of java.util.Date, so it holds a plain timestamp.
	 */
	public static Date lasttime = null;
	
	public static boolean flag_fullscreenshowed = false;
	public static boolean flag_adsyscfg = false;
	public static boolean flag_showlog = true;
	
	public static int n_adtype = 0;
	public static AdType adtype = AdType.banner;
	public static ADtransition adtransition = ADtransition.random;
	public static int n_adtransition = 0;
}
