/*
 * Builds the JSON bodies for ad fetches, the init detector call and stat reports, encodes each
 * with TextDecoder.encode under a service name and the app key, posts it over HTTP and parses the
 * decoded reply. requestAd and requestDetector share one path: build, encode, sendRequest (which
 * keeps the response in lastResponse for callers such as AdLoaderThread), then decode and hand the
 * JSONObject to AdInfo.fromJson or DetectorResponse.fromJson. buildClickRequest merges stored stat
 * rows from UmobDbHelper with the current event, and reportClick starts a thread running
 * AdController2 with this request. totalResponseTime is static and shared by all instances.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import cn.obtevel.android.ad.util.AdLog;
import cn.obtevel.android.ad.util.HttpRequest;
import cn.obtevel.android.ad.util.HttpResponse2;
import cn.obtevel.android.ad.util.TextDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 广告请求封装类
 * 
 */
public class AdRequest {

	// ~ Instance fields
	// ------------------------------------------------------------------------------------------

	/**
	 * 会话请求的次数
	 */
	private static int sessionCount = 0;
	/**
	 * 总响应时间
	 */
	private static long totalResponseTime = 0;
	/**
	 * 主服务名
	 */
	private static String masterServiceName = "ucad_master_service";
	/**
	 * 广告位服务名
	 */
	private static String slotServiceName = "ucad_slot_service";
	/**
	 * 统计服务名
	 */
	static String statServiceName = "ucad_stat_service";
	/**
	 * 拉广告得到的响应
	 */
	private HttpResponse2 lastResponse = null;
	/**
	 * 广告请求连接上的广告控制器
	 */
	private AdController controller = null;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	/**
	 * 构造一个广告请求
	 * 
	 * @param controller
	 *            广告控制器
	 */
	public AdRequest(AdController controller) {
		lastResponse = null;
		this.controller = controller;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------
	/**
	 * 获得统计数
	 * 
	 * @param statType
	 *            统计类型
	 * @return 统计键名
	 */
	private static String toStatKey(int statType) {
		// Gives the JSON field name that buildClickRequest stores a counter under; a type other
		// than 0, 1 or 2 yields an empty name.
		switch (statType) {
		case 0:
			return "pv";
		case 1:
			return "spv";
		case 2:
			return "dv";
		}
		return "";
	}

	/**
	 * 构建键JSON
	 * 
	 * @param key
	 * @return
	 */
	private static String buildKeyJson(String key) {
		// Wraps the app key as an object, e.g. "abc" gives {"key":"abc"}; a null key leaves the
		// field out and yields {}, and put errors are ignored.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
		} catch (Exception exp) {
		}
		return jsonObject.toString();
	}

	/**
	 * 构造SDK参数
	 * 
	 * @param ctx
	 *            context
	 * @param detect
	 *            是否探知
	 * @return
	 */
	private static JSONObject buildSdkParam(Context ctx, boolean detect) {
		// Any exception discards the whole object and returns null, and both callers then leave
		// sdk_param out. mode is added only when detect is true, which buildClickRequest passes
		// and buildAdRequest does not.
		JSONObject sdkParam = new JSONObject();
		try {
			sdkParam.put("ver", UMOBAdView.getVersion());
			String aid = AdConfig.getInstance().getAppId(ctx);
			// put with a null value would drop the ai field, so a missing app id is sent as an
			// empty string instead.
			sdkParam.put("ai", aid == null ? "" : aid);
			sdkParam.put("ch", AdConfig.getInstance().getChannel(ctx));
			sdkParam.put("la", AdConfig.getInstance().getLanguage(ctx));
			// 如果为探知的时候带上检测标识
			if (detect) {
				sdkParam.put("mode", AdConfig.getInstance().getMode());
			}
		} catch (Exception exception) {
			return null;
		}
		return sdkParam;
	}

	/**
	 * 发送请求
	 * 
	 * @param ctx
	 *            context
	 * @param url
	 *            发送请求URL
	 * @param content
	 *            发送内容
	 * @return 响应内容
	 */
	private byte[] sendRequest(Context ctx, String url, byte[] content) {
		try {
			// lastResponse is replaced before execute, so getLastResponse returns this call's
			// response object even when execute fails or the status is not successful.
			lastResponse = HttpRequest.create(url, null, DeviceInfo.getInstance().getUserAgent(ctx), null, 30000, content);
			lastResponse.execute(ctx);
			// 请求成功时取响应内容
			if (lastResponse.isSuccessful()) {
				byte[] buffer = lastResponse.getBody();
				if (buffer != null) {
					return buffer;
				}
			}
		} catch (Exception exception) {
			AdLog.logException(exception);
		}
		AdLog.error(this, "收到响应为空....");
		return null;
	}

	/**
	 * 构造客户端参数
	 * 
	 * @param context
	 *            context
	 * @param detect
	 *            是否为探知
	 * @return JSON对象
	 */
	private static JSONObject buildClientParam(Context context, boolean detect) {

		JSONObject clientParam = new JSONObject();
		String mtype = "";

		try {
			clientParam.put("fr", "android");

			// 获取机型
			mtype = android.os.Build.MODEL;
			// Commas become underscores, e.g. model "A,B" is sent as "A_B"; an empty model stays
			// empty.
			mtype = (mtype.length() == 0) ? "" : mtype.replaceAll(",", "_");

			clientParam.put("mtype", mtype);
			// 获取品牌
			clientParam.put("brand", android.os.Build.BRAND);
			// 获取网络类型
			clientParam.put("net_type", DeviceInfo.getInstance().getNetworkType(context));
			// 获取IMEI
			clientParam.put("imei", DeviceInfo.getInstance().getDeviceId(context));
			// 获取IMSI
			clientParam.put("imsi", DeviceInfo.getInstance().getSubscriberId(context));
			// 获取高跟宽
			clientParam.put("height", DeviceInfo.getInstance().getScaledLongSide(context));
			clientParam.put("width", DeviceInfo.getInstance().getScaledShortSide(context));
			// 获取Android操作系统信息
			clientParam.put("os_ver", android.os.Build.VERSION.RELEASE);
			// 基站号定位和GPS信息仅当探测类请求时才有输出
			if (detect) {
				// requestAd and buildInitRequest call this with detect true, so their bodies may
				// carry cell and GPS data; buildClickRequest passes false and gets neither.
				JSONArray cells = DeviceInfo.getInstance().getCellInfo(context);
				if (cells != null) {
					// 获取小区信息，输出标准为Json数组
					clientParam.put("cid_info", cells);
				}

				// 获取GPS信息，输出标准为Json对象
				JSONObject gpsObj = buildGpsInfo(context);
				// A null from buildGpsInfo, for no last location or an error, just leaves gps_info
				// out.
				if (gpsObj != null) {
					clientParam.put("gps_info", gpsObj);
				}
			}
		} catch (Exception e) {
			AdLog.logException(e);
			AdLog.info(AdRequest.class, "读取手机基础信息失败....");
			// One failed field drops the whole client object, and callers then omit client_param.
			return null;
		}

		return clientParam;
	}

	/**
	 * 构造GPS信息
	 * 
	 * @param ctx
	 *            context
	 * @return JSON对象
	 */
	private static JSONObject buildGpsInfo(Context ctx) {
		JSONObject locObj = new JSONObject();

		try {
			// 通过最后位置信息获取当前坐标
			Location location = DeviceInfo.getInstance().getLastLocation(ctx);

			if (location != null) {
				// 转换成广告提交的数据格式
				locObj.put("lat", String.format(java.util.Locale.US, "%f", location.getLatitude() * 360000));
				locObj.put("lon", String.format(java.util.Locale.US, "%f", location.getLongitude() * 360000));
			} else {
				// Null rather than an empty object, so the caller omits gps_info instead of
				// sending {}.
				locObj = null;
			}

		} catch (Exception exception) {
			AdLog.error(AdRequest.class.getSimpleName(), "组装GPS Json信息时出现异常");
			locObj = null;
		}

		return locObj;
	}

	// --统计请求--

	/**
	 * 重置统计时间
	 */
	public static void resetStats() {
		sessionCount = 0;
		totalResponseTime = 0;
	}

	/**
	 * 获得无值
	 * 
	 * @return -1
	 */
	public static long getNoValue() {
		return -1L;
	}

	/**
	 * 构造初始化请求
	 * 
	 * @param ctx
	 *            context
	 * @return 请求串
	 */
	private String buildInitRequest(Context ctx) {
		// Fills the sdk fields itself rather than through buildSdkParam, so mode is never added,
		// and a failing sdk field ends in the catch with a null body rather than a request without
		// sdk_param.
		JSONObject root = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject sdkParam = new JSONObject();
		JSONObject clientParam = new JSONObject();
		try {
			// sdk参数
			sdkParam.put("ver", UMOBAdView.getVersion());
			String aid = AdConfig.getInstance().getAppId(ctx);
			sdkParam.put("ai", aid == null ? "" : aid);
			sdkParam.put("ch", AdConfig.getInstance().getChannel(ctx));
			sdkParam.put("la", AdConfig.getInstance().getLanguage(ctx));
			data.put("sdk_param", sdkParam);

			// 客户端参数
			clientParam = buildClientParam(ctx, true);
			if (clientParam != null) {
				data.put("client_param", clientParam);
			}

			root.put("data", data);
			// The indented form is only logged; the body that is sent is the compact toString
			// below.
			AdLog.debug(this, "初始化请求内容" + root.toString(2));

			return root.toString();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * 构造广告请求
	 * 
	 * @param ctx
	 *            context
	 * @return 请求串
	 */
	private String buildAdRequest(Context ctx) {
		JSONObject root = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject sdkParam = new JSONObject();
		JSONObject clientParam = new JSONObject();

		try {

			// sdk参数
			sdkParam = buildSdkParam(ctx, false);
			// detect was false for buildSdkParam, so the ad request never carries mode.
			if (sdkParam != null) {
				data.put("sdk_param", sdkParam);
			}

			// 客户端参数
			clientParam = buildClientParam(ctx, true);
			if (clientParam != null) {
				data.put("client_param", clientParam);
			}

			// 上次广告返回数据
			JSONArray last_ad_list = new JSONArray();
			// The controller's previous plan materials go out as last_ad_list; a null controller
			// throws here and the catch turns the whole request into null.
			last_ad_list = controller.getPlanMaterials();
			if (last_ad_list != null) {
				data.put("last_ad_list", last_ad_list);
			}

			// Cp信息
			JSONObject cp_obj = buildCpInfo();
			if (cp_obj != null) {
				data.put("cp", cp_obj);
			}

			// 组装整个请求信息
			root.put("data", data);

			AdLog.debug(this, "AD req:" + root.toString(2));

			return root.toString();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * 构造广告请求CP信息
	 * 
	 * @return 返回的JSON对象
	 */
	private static JSONObject buildCpInfo() {
		JSONObject cpObj = new JSONObject();
		try {
			cpObj.put("prov", AdConfig.getInstance().getProvince());
			cpObj.put("city", AdConfig.getInstance().getCity());
			cpObj.put("isp", AdConfig.getInstance().getIsp());
			cpObj.put("ac", AdConfig.getInstance().getAc());
			cpObj.put("ic", AdConfig.getInstance().getIc());
			cpObj.put("tm", AdConfig.getInstance().getTm());
		} catch (Exception e) {
			AdLog.error(AdRequest.class.getSimpleName(), "组装cp信息时出现错误:" + e.getMessage());
			cpObj = null;
		}
		return cpObj;
	}

	/**
	 * 返回广告控制器
	 * 
	 * @return 广告控制器
	 */
	protected final AdController getController() {
		return controller;
	}

	/**
	 * 请求广告
	 * 
	 * @param ctx
	 *            context
	 * @return 广告信息
	 */
	public final AdInfo requestAd(Context ctx) {

		AdLog.debug(this, "Start to request AD");
		AdLog.debug(this, "Timestamp[Start ad request]:" + System.currentTimeMillis());

		AdInfo adResponse = null;
		String adRequest = null;
		long startTime;
		byte[] data;

		try {
			adRequest = buildAdRequest(ctx);
			// The body is encoded for the slot service with the key as {"key":...};
			// requestDetector uses the master service instead.
			data = TextDecoder.encode(ctx, adRequest, buildKeyJson(AdConfig.getInstance().getAppKey(ctx)), slotServiceName);

			// Timing starts after encoding, so the span added below covers the send, the decode
			// and the parse.
			startTime = System.currentTimeMillis();

			byte[] bytes = sendRequest(ctx, AdConfig.getInstance().getAdUrl(), data);

			// Without a body adResponse stays null, but the elapsed time is still added to
			// totalResponseTime.
			if (bytes != null) {
				String resultStr = TextDecoder.decode(bytes);

				JSONTokener jsonParser = null;
				JSONObject jsonObject = null;
				try {
					jsonParser = new JSONTokener(resultStr);
					jsonObject = new JSONObject(jsonParser);
					AdLog.debug(this, "请求广告响应内容" + jsonObject.toString(2));
					adResponse = AdInfo.fromJson(ctx, jsonObject);
				} catch (Exception e) {
					AdLog.error(this, "Failed to init adResponse!");

					AdLog.logException(e);
					adResponse = null;
				}

			}

			try {
				long f = System.currentTimeMillis() - startTime;
				totalResponseTime += f;
				AdLog.info(this, "ad response time is:" + f);
			} catch (Exception exception) {
				AdLog.logException(exception);
			}

		} catch (Exception e) {
			AdLog.logException(e);
		}

		return adResponse;

	}

	/**
	 * 组装click请求
	 * 
	 * @param ctx
	 *            context
	 * @param planId
	 *            计划ID
	 * @param matId
	 *            物料ID
	 * @param addStatType
	 *            添加统计类型
	 * @param earlyReport
	 *            是否带上已记录的统计
	 * @return 串
	 */
	protected final String buildClickRequest(Context ctx, int planId, int matId, int addStatType, boolean earlyReport) {
		// Collects stored stat rows as stat_data and folds the current event into them. With a
		// stored row plan 5, mat 7, type 1, value 3, a call for (5, 7, 1) with earlyReport sends
		// {plan_id 5, mat_id 7, spv 4} and adds nothing else; a call for (5, 8, 1) sends that row
		// at 3 plus {plan_id 5, mat_id 8, spv 1}. Without earlyReport only the current event is
		// sent.
		JSONObject root = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject sdkParam = new JSONObject();
		JSONObject clientParam = new JSONObject();

		// 判定这个统计有没有自增
		boolean addStat = false;

		Cursor cursor = null;

		try {
			// sdk参数

			sdkParam = buildSdkParam(ctx, true);
			if (sdkParam != null)
				data.put("sdk_param", sdkParam);

			// 客户端参数
			clientParam = buildClientParam(ctx, false);
			if (clientParam != null) {
				data.put("client_param", clientParam);
			}

			// Cp信息
			JSONObject cp_obj = buildCpInfo();
			if (cp_obj != null) {
				data.put("cp", cp_obj);
			}

			JSONArray array = new JSONArray();
			if (earlyReport) {

				UmobDbHelper db = UmobDbHelper.getInstance(ctx);
				cursor = db.queryStatRecords(-1);
				if (cursor.moveToFirst()) {
					do {
						JSONObject statObject = new JSONObject();
						// Rows are read by column position: 0 plan, 1 material, 2 value, 3 type.
						int currPlanId = cursor.getInt(0);
						int currMatId = cursor.getInt(1);
						int statType = cursor.getInt(3);
						int statValue = cursor.getInt(2);

						// Only the row matching plan, material and type gets the current event
						// added, and addStat stops a second entry for it below.
						if (planId == currPlanId && matId == currMatId && addStatType == statType) {
							statValue = statValue + 1;
							addStat = true;
						}

						statObject.put("plan_id", cursor.getInt(0));
						statObject.put("mat_id", cursor.getInt(1));
						statObject.put(toStatKey(cursor.getInt(3)), statValue);

						array.put(statObject);
					} while (cursor.moveToNext());
				}

				// 释放Cursor对象
				if (cursor != null) {
					cursor.close();
				}

			}
			// 不是系统级别的事件
			if (planId != -1 && matId != -1) {
				// 如果点击的物料之前没有被记录过报数，自己加上当前报数
				if (!addStat) {
					// Passing -1 for plan or material skips this block, so only the stored rows
					// are sent.
					JSONObject addStatJson = new JSONObject();

					addStatJson.put("plan_id", planId);
					addStatJson.put("mat_id", matId);
					addStatJson.put(toStatKey(addStatType), 1);
					array.put(addStatJson);
				}
			}

			data.put("stat_data", array);

			// 组装整个请求信息

			root.put("data", data);

			AdLog.debug(this, "click req：" + root.toString(4));

			return root.toString();
		} catch (Exception exception) {
			// On failure the cursor is closed here as well and null is returned, even if the array
			// was partly built.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 报告点击和统计数
	 * 
	 * @param ctx
	 *            context
	 * @param planId
	 *            计划ID
	 * @param matId
	 *            物料ID
	 * @param statType
	 *            统计类型
	 */
	protected final void reportClick(Context ctx, int planId, int matId, int statType) {
		AdLog.debug((Object) AdRequest.class.getSimpleName(), "发送点击报告...");
		// The report runs on its own thread, so the caller returns at once and never sees whether
		// sending succeeded.
		new Thread(new AdController2(this, ctx, planId, matId, statType)).start();

	}

	/**
	 * 请求探知
	 * 
	 * @param ctx
	 *            context
	 * @return 探测器
	 */
	public final DetectorResponse requestDetector(final Context ctx) {
		// The init body is encoded for the master service and sent to the init URL; unlike
		// requestAd, this path adds nothing to totalResponseTime and returns null on no body or a
		// parse failure.
		byte[] data = TextDecoder.encode(ctx, buildInitRequest(ctx), buildKeyJson(AdConfig.getInstance().getAppKey(ctx)), masterServiceName);

		DetectorResponse sdkDetectorResponse = null;
		byte[] bytes = sendRequest(ctx, AdConfig.getInstance().getInitUrl(), data);
		if (bytes != null) {

			String resultStr = TextDecoder.decode(bytes);

			JSONTokener jsonParser = null;
			JSONObject jsonObject = null;
			try {
				jsonParser = new JSONTokener(resultStr);
				jsonObject = new JSONObject(jsonParser);
				AdLog.debug(this, "广告初始化响应内容" + jsonObject.toString(2));
				sdkDetectorResponse = DetectorResponse.fromJson(ctx, jsonObject);
			} catch (Exception e) {
				AdLog.logException(e);
				AdLog.info(this, "Failed to init detector!");
			}
		}
		return sdkDetectorResponse;
	}

	/**
	 * 获得最后响应
	 * 
	 * @return the lastResponse
	 */
	public final HttpResponse2 getLastResponse() {
		// Null until sendRequest has run, or when HttpRequest.create threw.
		return lastResponse;
	}

}
