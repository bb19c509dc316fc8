/*
 * Collects device facts for ad requests and layout: network type, APN cursor, cell tower, device
 * and subscriber IDs, installed packages, screen size, a comma-separated user agent and last known
 * location. Static methods query the system services on each call, while the singleton from
 * getInstance caches the user agent, display density and last location. getLastLocation prefers a
 * GPS fix no older than ten minutes, then a network fix of the same age, and otherwise registers a
 * SingleLocationListener and returns null. Screen sides are scaled by cached density over current
 * density and mapped to one of four ad size tiers, which also pick the font size.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obtevel.android.ad.util.AdLog;

public class DeviceInfo {

    private static DeviceInfo instance = null;

    private String userAgent = null;

    // -1 means the density has not been read yet
    private float density = -1.0F;

    /**
     * Last location returned or set through setLocation; getLastLocation checks its age to decide
     * whether to request a new fix.
     */
    private Location location = null;

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Returns unknown without the permission or without an active network, wifi for Wi-Fi, and
     * unknown for any other type; for mobile it returns the extra info string, or gprs when that
     * is null.
     */
    public static String getNetworkType(Context context) {
        String netType = "unknown";
        // 检查读取网络状态的权限
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_DENIED) {
            Log.e("UMOBSDK", "不允许获取网络状态，未得到许可...");
            return netType;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            int nType = info.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                netType = info.getExtraInfo();
                if (netType == null) {
                    netType = "gprs";
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = "wifi";
            }
        }
        return netType;
    }

    /**
     * Reads the density fresh from the context's resources on each call, unlike getCachedDensity.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 获取cell信息
     *
     * @param context the context
     * @return the cell info
     */
    @SuppressWarnings("deprecation")
    protected static JSONArray getCellInfo(Context context) {
        AdLog.debug(DeviceInfo.class.getSimpleName(), "正在获取CID信息");
        JSONArray jsons = null;
        try {
            final TelephonyManager teleManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (teleManager != null) {
                AdLog.debug(DeviceInfo.class.getSimpleName(), "Network Operator: " + teleManager.getNetworkOperator());
                // The operator code needs at least five characters, because the first three are
                // parsed as MCC and the next two as MNC; 46000 gives mcc 460 and mnc 0, stored as
                // strings.
                if (null == teleManager.getNetworkOperator() || teleManager.getNetworkOperator().length() < 5) {
                    return null;
                }
            } else {
                return null;
            }
            int mcc, mnc;
            AdLog.debug(DeviceInfo.class.getSimpleName(), "获取基站信息");
            // Only GSM phones yield an entry; other phone types, or a null cell location, leave
            // the result null.
            switch (teleManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM: {
                    final GsmCellLocation gcl = (GsmCellLocation) teleManager
                            .getCellLocation();
                    if (gcl != null) {
                        final int cid = gcl.getCid();
                        final int lac = gcl.getLac();
                        mcc = Integer
                                .parseInt(teleManager.getNetworkOperator()
                                        .substring(0, 3));
                        mnc = Integer
                                .parseInt(teleManager.getNetworkOperator()
                                        .substring(3, 5));
                        jsons = new JSONArray();
                        JSONObject json = new JSONObject();
                        json.put("mcc", mcc + "");
                        json.put("mnc", mnc + "");
                        json.put("lac", lac + "");
                        json.put("cid", cid + "");
                        jsons.put(json);
                    }
                }
                break;
            }
        } catch (Exception e) {
            // Exceptions are logged rather than thrown, and whatever jsons holds at that point is
            // returned.
            AdLog.logException(e);
            AdLog.error("UMOBLocation", "基站定位出现错误");
        }
        return jsons;
    }

    /**
     * 设置最新的 Location
     *
     * @param location the location
     */
    protected final void setLocation(Location location, int timeout) {

        // Overwrites the cached location whose age getLastLocation checks.
        this.location = location;
    }

    /**
     * Parses the SDK string only when the pattern matches digits, and returns true just for API
     * level 3.
     */
    protected static boolean isSdkVersionThree() {
        String str = android.os.Build.VERSION.SDK;
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            if (Integer.parseInt(android.os.Build.VERSION.SDK) == 3) {
                return true;
            }
        }
        return false;
    }

    protected static String getDeviceId(Context context) {

        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getDeviceId();
        // A null device ID becomes an empty string, so this method does not return null.
        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    protected static String getSubscriberId(Context context) {

        String subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSubscriberId();
        // A null subscriber ID becomes an empty string, as with the device ID.
        if (subscriberId == null) {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * 检测程序是否已经安装
     *
     * @param context 上下文
     * @param pkgName 应用程序的包名
     * @return true 已经安装；false 未安装
     */
    protected final boolean isPackageInstalled(final Context context, final String pkgName) {
        // A null or empty name counts as not installed without asking the package manager;
        // otherwise any non-null package info counts as installed.
        if (pkgName == null || pkgName.equals("")) {
            return false;
        }
        try {
            // get application info
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                AdLog.info(this, "Already insalled pkgName=" + pkgName);
                return true;
            }
        } catch (NameNotFoundException e) {
            return false;
        }

        return false;
    }

    /**
     * 获取屏幕的短边的像素宽度
     */
    public final int getScaledShortSide(Context context) {
        // Takes the smaller of display width and height, multiplies it by cached density over
        // current density, and rounds; 720 x 1280 with both densities 2.0 gives 720.
        final Display dm = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int shortSide = 0;

        if (dm != null) {
            shortSide = dm.getHeight() > dm.getWidth() ? dm.getWidth() : dm
                    .getHeight();
        }
        float scaleFactor = getCachedDensity(context) / getDensity(context);
        return Math.round(shortSide * scaleFactor);
    }

    private float getCachedDensity(Context cxt) {
        // -1 marks the density as unread; if reading fails it stays -1, and the next call tries
        // again.
        if (density == -1) {
            try {
                final Display dm = ((WindowManager) cxt
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                dm.getMetrics(metrics);
                density = metrics.density;
            } catch (Exception e) {
                AdLog.logException(e);
            }
        }
        return density;
    }

    /**
     * 获取屏幕的长边的像素宽度
     */
    public final int getScaledLongSide(Context context) {
        // Same as the short side but with the larger dimension; 720 x 1280 at equal densities
        // gives 1280.
        final Display dm = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int longSide = 0;

        if (dm != null) {
            longSide = dm.getHeight() > dm.getWidth() ? dm.getHeight() : dm
                    .getWidth();
        }
        float scaleFactor = getCachedDensity(context) / getDensity(context);
        return Math.round(longSide * scaleFactor);
    }

    public final Location getLastLocation(Context context) {
        try {
            String deviceId = getDeviceId(context);
            // A device ID made only of zeros, or empty, together with model sdk counts as an
            // emulator, and then no location is read; the same happens when AdConfig disables
            // location.
            boolean isEmulator = (((deviceId == null) ? true : deviceId.replaceAll("0", "").equals("")) && "sdk".equalsIgnoreCase(Build.MODEL));
            if (isEmulator || !AdConfig.getInstance().isLocationEnabled()) {
                Log.i("UMOBSDK", "禁止获取Location信息");
                return null;
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location gpsLocation = null;
                // GPS is read only with fine-location permission; otherwise gpsLocation stays null
                // and the network provider is tried.
                if (context
                        .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (gpsLocation == null) {
                    AdLog.info("UMOBLocation",
                            "从GPS获取lastKnownLocation失败，尝试从网络获取");
                    Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // A fix counts as fresh when younger than 10 * 60 * 1000 = 600000 ms; a fresh
                    // fix is cached in location and returned.
                    if ((networkLocation != null)
                            && ((System.currentTimeMillis() - networkLocation
                            .getTime()) < 10 * 60 * 1000L)) {
                        AdLog.info("UMOBLocation", "从wifi取到的LastKnownLocation为十分钟内数据，有效");
                        location = networkLocation;
                        return networkLocation;
                    }
                } else {
                    AdLog.info("UMOBLocation", "从GPS获取到lastKnownLocation，检验是否有效");
                    if (System.currentTimeMillis() - gpsLocation.getTime() < 10 * 60 * 1000) {
                        AdLog.info("UMOBLocation", "从GPS取到的LastKnownLocation为十分钟内数据，有效");
                        location = gpsLocation;
                        return gpsLocation;
                    }
                }
                // 缓存的位置不存在或已过期时，重新请求位置更新
                if ((context != null && location == null)
                        || System.currentTimeMillis() > location.getTime() + 10 * 60 * 1000L) {
                    // Serializes provider lookup and listener registration among callers that
                    // share the same context.
                    synchronized (context) {
                        String locationProvider = null;
                        if (context
                                .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            AdLog.info("UMOBLocation", "Trying to get locations from the network.");
                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            criteria.setCostAllowed(false);
                            // Picks an enabled, no-cost provider of coarse accuracy; without
                            // coarse-location permission no provider is chosen and null is
                            // returned.
                            locationProvider = locationManager.getBestProvider(criteria, true);
                        }
                        if (locationProvider == null) {
                            AdLog.info("UMOBLocation",
                                    "No location providers are available.  Ads will not be geotargeted.");
                            return null;
                        }

                        AdLog.info("UMOBLocation", "Location provider setup successfully.");
                        // Minimum time and distance of 0 ask for updates as often as the provider
                        // gives them, delivered on the main looper; this call still returns null,
                        // and the update arrives later through SingleLocationListener.
                        locationManager.requestLocationUpdates(locationProvider,
                                0, 0, new SingleLocationListener(this, locationManager),
                                context.getMainLooper());
                    }
                    return null;
                }
                return location;
            }
        } catch (Exception e) {
            // Any exception, such as a missing phone-state permission when reading the device ID,
            // ends in a null result.
            AdLog.error("UMOBLocation", "location 获取异常");
        }
        return null;
    }

    /**
     * 获取广告图的尺寸（为适配广告的像素尺寸）
     */
    protected final int getAdSizeTier(Context context) {
        // A short side below 320 gives 240, 320 to 479 gives 320, 480 to 639 gives 480, and 640 or
        // more gives 640; 720 maps to 640.
        int adSizeTier = 320;
        if (getScaledShortSide(context) < 320) {
            adSizeTier = 240;
        } else if (getScaledShortSide(context) >= 480) {
            adSizeTier = getScaledShortSide(context) < 640 ? 480 : 640;
        }
        return adSizeTier;
    }

    protected final int getFontSize(Context context) {
        // Tier 240 maps to 38, 320 to 50, 480 to 75 and 640 to 100; the tier is recomputed for
        // each comparison.
        if (getAdSizeTier(context) <= 240) {
            return 38;
        } else if (getAdSizeTier(context) <= 320) {
            return 50;
        } else if (getAdSizeTier(context) <= 480) {
            return 75;
        } else {
            return 100;
        }
    }

    public final Cursor getApnCursor(Context context) {
        Cursor mCursor = null;
        String network = getNetworkType(context);
        // The preferred APN is queried only when not on Wi-Fi; on Wi-Fi the cursor is null.
        if (network == null || !network.equals("wifi")) {
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");
            mCursor = context.getContentResolver().query(uri, null, null, null, null);
        }
        return mCursor;
    }

    /**
     * return the user-agent for this Android device
     */
    public final String getUserAgent(Context context) {
        // Built once and cached on the singleton, with comma-separated fields, commas inside
        // values replaced by underscores, and several fields left empty; release 4.4, model X and
        // operator Op give android,,4.4,,X,Op,,,.
        if (userAgent == null) {
            StringBuffer ua = new StringBuffer();
            ua.append("android");
            ua.append(",");
            ua.append(",");
            if (android.os.Build.VERSION.RELEASE.length() > 0) {
                ua.append(android.os.Build.VERSION.RELEASE.replaceAll(",", "_"));
            } else {
                // An empty release string is replaced by 1.5.
                ua.append("1.5");
            }
            ua.append(",");
            ua.append(",");
            // mobile model
            String mtype = android.os.Build.MODEL;
            if (mtype.length() > 0) {
                ua.append(mtype.replaceAll(",", "_"));
            }
            ua.append(",");
            // operator name
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = tm.getNetworkOperatorName();
            if (operatorName != null) {
                ua.append(operatorName.replaceAll(",", "_"));
            }
            ua.append(",");
            ua.append(",");
            ua.append(",");
            userAgent = ua.toString();
            AdLog.info(DeviceInfo.class.getSimpleName(), "getUserAgent:" + userAgent);
        }
        return userAgent;
    }

}
