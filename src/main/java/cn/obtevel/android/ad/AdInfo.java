/*
 * Holds one parsed ad. fromJson builds an instance and runs parseAd on the server response,
 * returning null unless ret_code is 200 and ret_data.ad_list has a non-empty first entry. From
 * that entry it takes the plan and material IDs, joins them into the ad ID, and wraps the same
 * JSON object in one click action and one material list. resolveFileName finds the name for a
 * downloaded package: first from the URL path, then from a HEAD request's redirect or
 * Content-Disposition header, and last from the given file name.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obtevel.android.ad.util.AdLog;
import cn.obtevel.android.download.ProxyUtil;

public final class AdInfo {

    /*
     * 上下文对象
     */
    private Context context = null;
    /*
     * 本次展示的广告ID, 由 planId 和 matId 组成
     */
    private String adId = null;
    /**
     * 默认click action 从ad_list获取
     */
    private ArrayList actions = null;

    /**
     * 广告计划ID
     */
    private int planId = -1;

    /**
     * 广告素材ID
     */
    private int matId = -1;


    /**
     * 素材内容
     */
    private AdItemList material = null;

    private AdInfo(Context context) {
        this.context = context;
    }

    /**
     * Static accessor for the context passed to fromJson.
     */
    static Context contextOf(AdInfo adInfo) {
        return adInfo.context;
    }

    /**
     * 利用一个json来创建一个AdInfo对象
     *
     * @param context
     * @param json
     * @return AdInfo实例
     */
    public static AdInfo fromJson(Context context, JSONObject json) {
    	AdInfo adInfo = new AdInfo(context);
        if (adInfo.parseAd(json)) {
            return adInfo;
        } else {
            return null;
        }
    }

    /**
     * Static bridge to the private file-name resolution, for use by other classes in the package.
     */
    static String fileNameOf(AdInfo adInfo, String url, String filename) {
        return adInfo.resolveFileName(url, filename);
    }

    /**
     * 从url地址获取应用的文件名
     *
     * @param url 要下载的目标文件地址
     * @return String 文件名
     */
    private String resolveFileName(String url, String filename) {
        // For the path /dl/game.apk the first step yields game; a path without .apk makes
        // substring throw, the exception is swallowed, and name stays empty.
        String name = "";
        try {
            URL myurl = new URL(url);
            String path = myurl.getPath();
            name = path.substring(path.lastIndexOf("/") + 1,
                    path.lastIndexOf(".apk"));
        } catch (Exception e) {
        }
        if (name.length() <= 0) {
            HttpURLConnection conn = null;
            try {
                URL myurl = new URL(url);
                //判断是否需要代理
                Proxy proxy = ProxyUtil.getProxy(context);
                if (proxy != null) {
                    conn = (HttpURLConnection) myurl.openConnection(proxy);
                } else {
                    conn = (HttpURLConnection) myurl.openConnection();
                }
                // Redirects are not followed, so a 3xx Location header can be read directly.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                int state = conn.getResponseCode();
                // Codes 301 to 399 are treated as redirects; 300 itself goes to the
                // Content-Disposition branch.
                if (state > 300 && state < 400) {
                    //302/301
                    String newUrl = conn.getHeaderField("Location");
                    URL redirectURL = new URL(newUrl);
                    String path = redirectURL.getPath();
                    name = baseName(path.substring(path.lastIndexOf("/") + 1,
                            path.lastIndexOf(".apk")));
                } else {
                    String disposition = conn.getHeaderField("Content-Disposition");
                    if (disposition != null) {
                        // Takes the text after the last filename= up to the last .apk;
                        // filename=dir/app.apk gives dir/app, which baseName reduces to app.
                        name = baseName(disposition.substring(disposition.lastIndexOf("filename=") + 9,
                                disposition.lastIndexOf(".apk")));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (name.length() <= 0) {
            // Last resort: the caller's file name, URL-encoded with the platform default encoding.
            return URLEncoder.encode(filename);
        }
        return name;
    }

    /**
     * 去掉文件名中的目录部分
     */
    private static String baseName(String name) {
        // Cuts at the last forward or back slash, so a/b\c gives c; a result of . or .. becomes
        // empty, which sends resolveFileName on to its final fallback.
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(idx + 1);
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    private boolean parseAd(JSONObject adJson) {
        boolean flag = false;

        try {
            // 检测广告返回信息内容
            if (adJson.optInt("ret_code") == 200) {
            	JSONObject json_ret_data = adJson.optJSONObject("ret_data");
                // A missing ret_data makes this line throw, and the catch turns that into a false
                // result.
                JSONArray json_ad_list = json_ret_data.optJSONArray("ad_list");
                if (json_ad_list != null && json_ad_list.length() > 0) {
                    // 获取广告信息
                	JSONObject json =json_ad_list.getJSONObject(0);
                    if (json != null && json.length() > 0) {
                        planId = json.optInt("plan_id");
                        matId = json.optInt("mat_id");
                        // Plan 12 and material 7 give the ID 12,7.
                        adId = planId + "," + matId;
                        AdLog.debug(this, "广告ID:" + adId);

                        // 创建广告动作
                        actions = new ArrayList();
                        // If either constructor throws, flag stays false and fromJson returns
                        // null.
                        AdClickAction uClickAction = new AdClickAction(this, json);
                        actions.add(uClickAction);

                        material = new AdItemList(this, json);
                        flag = true;
                    }
                }
            }

        } catch (Exception e) {
            flag = false;
            AdLog.logException(e);
        }
        return flag;
    }

    public final Context getContext() {
        return context;
    }

    protected final String getAdId() {
        return adId;
    }

    protected final ArrayList getActions() {
        return actions;
    }

    protected final AdItemList getMaterial() {
        return material;
    }

    protected final int getPlanId() {
        return planId;
    }

    protected final int getMatId() {
        return matId;
    }

}
