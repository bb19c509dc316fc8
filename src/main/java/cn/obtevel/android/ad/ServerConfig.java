/*
 * Turns the server's configuration response into a ServerConfig. In the same call it copies each
 * field the response carried into the AdConfig singleton and into the single conf row of the local
 * database. fromJson is the only way to build an instance, and it returns null unless ret_code is
 * 200. A missing field keeps a -1 or null sentinel and is skipped when writing, so values stored
 * earlier survive a partial response.
 */
package cn.obtevel.android.ad;

import android.content.ContentValues;
import android.content.Context;

import cn.obtevel.android.ad.util.AdLog;

import org.json.JSONObject;

public final class ServerConfig {
    private Context context = null;
    private int adsStatus = -1;
    private String appId = null;
    private String slotHost = null;
    private String statHost = null;
    private int refreshInterval = 0;
    private int adNum = 0;
    private int imgMaxAge = 7;
    private String bgColor = null;
    private String textColor = null;
    private int transparent = 100;
    private String province = null;
    private String city = null;
    private String isp = null;
    private String areaCode = null;
    private String ipCode = null;
    private long timestamp = 0L;
    private boolean adDisabled = false;
    private int mode = 0;

    private ServerConfig(Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when the last successful response had no refresh_interval.
     */
    protected final int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * True only when the response carried ads_status 0.
	 */
	protected final boolean isAdDisabled() {
		return adDisabled;
	}

	public static ServerConfig fromJson(Context context, JSONObject jObject) {
        boolean result = false;
        ServerConfig config = new ServerConfig(context);
        // Any other code skips all parsing and storage, and the method returns null.
        if (jObject.optInt("ret_code") == 200) {
            result = true;
            // A 200 response is read as carrying a ret_data object, and every field below comes
            // from it.
            JSONObject retData = jObject.optJSONObject("ret_data");
            config.appId = retData.optString("ai", null);
            JSONObject hosts = retData.optJSONObject("host");
            if (hosts != null) {
                config.slotHost = hosts.optString("slot", null);
                config.statHost = hosts.optString("stat", null);
            }
            
            // 嵌入请求服务器状态
            config.adsStatus = retData.optInt("ads_status", -1);
            // Only 0 and 1 change the flag. Any other value leaves adDisabled false, and because
            // that value is not -1 the false flag is still stored below.
            switch (config.adsStatus) {
            case 0:
            	config.adDisabled = true;
            	break;
            case 1:
            	config.adDisabled = false;
            	break;
			default:
				break;
			}
            AdLog.debug(config, "AD disabled:" + config.adDisabled);
            
            // 请求广告间隔时间
            config.refreshInterval = retData.optInt("refresh_interval", -1);
            AdLog.debug(config, "Request interval:" + config.refreshInterval);
            
            // 广告展示模式
            config.mode = retData.optInt("mode", -1);
            // 广告缓存个数
            config.adNum = retData.optInt("ad_num", -1);
            // 缓存图片保存时间
            config.imgMaxAge = retData.optInt("img_max_age", -1);
            // 广告样式配置
            JSONObject adStyle = retData.optJSONObject("style");
            if (adStyle != null) {
                config.bgColor = adStyle.optString("bg_color", null);
                // A color string that fails validation becomes null, so it is neither stored nor
                // applied.
                if (!AdLog.isValidColor(config.bgColor))
                    config.bgColor = null;
                config.textColor = adStyle.optString("fg_color", null);
                if (!AdLog.isValidColor(config.textColor))
                    config.textColor = null;
                // When the style object exists but has no transparent key, the value becomes -1
                // and is skipped. When the style object is missing, the field keeps its default of
                // 100.
                config.transparent = adStyle.optInt("transparent", -1);
            }
            // 地域信息获取
            JSONObject adCp = retData.optJSONObject("cp");
            if (adCp != null) {
                config.province = adCp.optString("prov", null);
                config.city = adCp.optString("city", null);
                config.isp = adCp.optString("isp", null);
                config.areaCode = adCp.optString("ac", null);
                config.ipCode = adCp.optString("ic", null);
                // tm is read as a long. A missing key gives -1, which is skipped below.
                config.timestamp = adCp.optLong("tm", -1);
            }
            // 更新数据库
            AdLog.info(config, "Update config to DB");
            // The first call to getInstance binds the helper to this context. Later calls reuse
            // the same helper.
            UmobDbHelper dbHelper = UmobDbHelper.getInstance(config.context);
            ContentValues confValues = new ContentValues();
            // Each block writes one column and its AdConfig value only when the field differs from
            // its sentinel. For example, refresh_interval 30 stores _interval 30, while a missing
            // key (-1) changes neither.
            if (config.refreshInterval != -1) {
                confValues.put("_interval", config.refreshInterval);
                AdConfig.getInstance().setRefreshInterval(config.refreshInterval);
            }
            if((config.appId != null) && (config.appId.length()>0)){
                confValues.put("_aid", config.appId);
                AdConfig.getInstance().setAppId(config.appId);
            }
            if (config.mode != -1) {
                confValues.put("_mode", config.mode);
                AdConfig.getInstance().setMode(config.mode);
            }
            if (config.adsStatus != -1) {
                // The column receives the parsed boolean, not the raw status number.
                confValues.put("_dis_flag", config.adDisabled);
                AdConfig.getInstance().setAdDisabled(config.adDisabled);
            }
            if (config.slotHost != null) {
                confValues.put("_slot_host", config.slotHost);
                AdConfig.getInstance().setSlotHost(config.slotHost);
            }
            if (config.statHost != null) {
                confValues.put("_stat_host", config.statHost);
                AdConfig.getInstance().setStatHost(config.statHost);
            }
            if (config.adNum != -1) {
                confValues.put("_ad_cache_count", config.adNum);
                AdConfig.getInstance();
            }
            if (config.imgMaxAge != -1) {
                confValues.put("_img_max_age", config.imgMaxAge);
                AdConfig.getInstance();
            }
            if (config.bgColor != null) {
                confValues.put("_bg_color", config.bgColor);
                AdConfig.getInstance().setBgColor(config.bgColor);
            }
            if (config.textColor != null) {
                confValues.put("_text_color", config.textColor);
                AdConfig.getInstance().setTextColor(config.textColor);
            }
            // With no style object, transparent is still 100, which is not -1, so 100 is stored
            // and applied.
            if (config.transparent != -1) {
                confValues.put("_transparent", Long.valueOf(config.transparent));
                AdConfig.getInstance().setTransparent(config.transparent);
            }
            if (config.province != null) {
                confValues.put("_prov", config.province);
                AdConfig.getInstance().setProvince(config.province);
            }
            if (config.city != null) {
                confValues.put("_city", config.city);
                AdConfig.getInstance().setCity(config.city);
            }
            if (config.isp != null) {
                confValues.put("_isp", config.isp);
                AdConfig.getInstance().setIsp(config.isp);
            }
            if (config.areaCode != null) {
                confValues.put("_ac", config.areaCode);
                AdConfig.getInstance().setAreaCode(config.areaCode);
            }
            if (config.ipCode != null) {
                confValues.put("_ic", config.ipCode);
                AdConfig.getInstance().setIpCode(config.ipCode);
            }
            if (config.timestamp != -1) {
                confValues.put("_tm", config.timestamp);
                AdConfig.getInstance().setTimestamp(Long.valueOf(config.timestamp));
            }
            // updateConf writes only when a conf row already exists. On an empty table nothing is
            // stored, so initConf must run first for these values to persist. The AdConfig updates
            // above happen either way.
            dbHelper.updateConf(confValues);
        }
        // The config is returned even when the database write changed nothing.
        return result ? config : null;
    }
}
