/*
 * Reports activation and later use of the app to remote URLs and keeps the result as a JSON record
 * in shared preferences. appActive runs on a background thread at most once a day. It calls cs,
 * merges the stored record from getActiveInfo with device details, and then either requests
 * activation and stores the reply, or reports use once enough days have passed. A per-device
 * identifier lives in a properties file kept by readUUID and saveUUID. updatePartner rewrites the
 * stored partner and tells a Handler the outcome. cs compares a signature hash with a remote reply
 * and counts failures in shared static fields.
 */
package com.allavel.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.allavel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActiveUtil {

	public static String TAG = "AppActiveUtil";
	public static String ACTIVEINFO_KEY = "ACTIVEINFO";
	private static String LAST_OPEN_TIME_KEY = "LAST_OPEN_TIME";

	private final int MSG_LIST = 0x00;
	private static final int MSG_NETWORK_PROBLEM = 0x01;
    private static final int MSG_PARTNER_SUCC = 0x02;
    private static final int MSG_PARTNER_FAIL = 0x03;

	public static final int ACTIVE_STATUS_ACTIVATED = 1;
	public static final int ACTIVE_STATUS_NOTACTIVATED = 0;
	
	/**
	 * Extra bytes mixed into both hashes built in cs; the reply from the remote check matches only
	 * if it was built with the same bytes.
	 */
	private static byte[] signSalt = "SIGN_SALT_PLACEHOLDER".getBytes();
	/**
	 * Preference key, as the string of these bytes, under which cs caches the accepted hash; it is
	 * set to null whenever a check fails.
	 */
	public static byte[] S = new byte[] {0x79, 0x7a, 0x78, 0x30, 0x77, 0x63, 0x78, 0x30, 0x6a, 0x6c};
	/**
	 * Preference key under which cs stores the time t of the accepted hash, read back later as p
	 * to age the cache.
	 */
	private static byte[] signTimeKeyName = new byte[] {0x76, 0x70, 0x34, 0x37, 0x68, 0x35, 0x32, 0x64, 0x65};
	/**
	 * Failure counter for cs; once it passes 10, cs returns false without work until two hours
	 * after retryPeriod.
	 */
	private static int retry = 0;
	/**
	 * Time of the latest cs failure; 0 means none, which makes the two-hour reset condition true
	 * on the next call.
	 */
	private static long retryPeriod = 0;
		
	/**
	 * 应用激活
	 * 
	 * @param context
	 * @param parm_partner 
	 */
	public static void appActive(final Context context, final String parm_partner) {
		// 如果当前context是Activity则工作
		if (context instanceof Activity) {
	
			// All work, including network calls, runs on a new thread so the caller isn't blocked;
			// an exception escaping the body is only printed.
			Thread t = new Thread(new Runnable() {
	
				public void run() {
					try {
						
						// 验证签名信息
						AppActiveUtil.cs(context);
						
						String PREFS_NAME_lot = "";
						try {
							String packageName_lot = context.getPackageManager()
									.getPackageInfo(context.getPackageName(), 0).packageName;
							PREFS_NAME_lot = packageName_lot + "."
									+ LAST_OPEN_TIME_KEY;
						} catch (PackageManager.NameNotFoundException e) {
	
						}
	
						SharedPreferences settings_lot = context
								.getSharedPreferences(PREFS_NAME_lot, 0);
	
						long lastOpenTime = 0;
						lastOpenTime = settings_lot.getLong(LAST_OPEN_TIME_KEY, 0);
						Log.v(TAG, "lastOpenTime = " + lastOpenTime);

						// Integer division gives whole days since the last run: 23 hours gives 0
						// and returns, 25 hours gives 1 and continues; a stored 0 on the first run
						// always passes.
						if ((((System.currentTimeMillis() - lastOpenTime) / (1000 * 60 * 60 * 24)) < 1)) {
							Log.v(TAG, "Open less than a day!!!");
							return;
						}

						// The new time is saved before any network call, so a failed attempt still
						// waits a day before the next one.
						lastOpenTime = System.currentTimeMillis();
	
						SharedPreferences.Editor editor_lot = settings_lot.edit();
						editor_lot.putLong(LAST_OPEN_TIME_KEY, lastOpenTime);
						editor_lot.commit();
	
						String uuid = null;
	
						String model = android.os.Build.MODEL;// 手机型号
						String manufacturer = android.os.Build.MANUFACTURER;// 制造商
						String version = android.os.Build.VERSION.RELEASE;// android系统版本号
						
						Log.v(TAG, "uuid1 = " + uuid);

						String mac = "";
						
						try {
							// MAC lookup is best effort: a failure leaves mac empty, and a stored
							// record replaces the value below anyway.
							WifiManager wifi = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
							WifiInfo info = wifi.getConnectionInfo();
							Log.v(TAG, "MacAddress = " + info.getMacAddress());
							mac = info.getMacAddress();
						} catch (Exception e1) {

						}

						String packageName = "";	
						String token = "";
						String deviceId = "";
						String partner = "";
						long lastVisitTime = 0;
						int status = ACTIVE_STATUS_NOTACTIVATED;
						
						Log.v(TAG, "partner = " + partner);
						// The caller's partner is only a default; a stored record overrides it.
						if (parm_partner!=null) {
							partner = parm_partner;
						}
	
						// Every key read here must exist in the stored record; one missing key
						// throws JSONException and the run ends without contacting the server.
						JSONObject jsonObject = AppActiveUtil.getActiveInfo(context);
						if (jsonObject != null) {
							try {
								Log.v(TAG, "local jsonObject = "
										+ jsonObject.toString(4));
								packageName = jsonObject.getString("packageName");
								token = jsonObject.getString("token");
								deviceId = jsonObject.getString("deviceId");
								partner = jsonObject.getString("partner");
								status = jsonObject.getInt("status");
								lastVisitTime = jsonObject.getLong("lastVisitTime");
								uuid = jsonObject.getString("uuid");
								mac = jsonObject.getString("mac");
							} catch (JSONException e) {
									return;
							}
						}
	
						// uuid is set only if the stored record supplied it; otherwise the file
						// copy is used, and a random value is generated and written only when both
						// are empty, so the identifier survives a cleared preference record while
						// the file remains.
						if (uuid==null || uuid.trim().length()==0) {
	
								// readUUID also sets the download directory when it is unset,
								// which saveUUID needs in order to build its path.
								uuid = AppActiveUtil.readUUID(context);
								if (uuid == null || uuid.trim().length() == 0) {
										uuid = UUID.randomUUID().toString();
										AppActiveUtil.saveUUID(uuid);
								}
							
							
						}
	
						// No token or a status other than activated selects the activation
						// request; otherwise a use report is sent. With no stored record the token
						// is empty, so activation is chosen.
						if ((token == null || token.trim().length() == 0)
								|| status != ACTIVE_STATUS_ACTIVATED) {
	
							packageName = "";
							try {
								PackageInfo packageInfo = context
										.getPackageManager().getPackageInfo(
												context.getPackageName(), 0);
								packageName = packageInfo.packageName;
							} catch (PackageManager.NameNotFoundException e) {
								return;
							}
	
							TelephonyManager tm = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							// A missing device id falls back to the current time in milliseconds,
							// so a value is always sent and then stored.
							deviceId = tm.getDeviceId();
							if (deviceId == null
									|| deviceId.trim().length() == 0) {
								deviceId = String.valueOf(System
										.currentTimeMillis());
							}
	
							// Each {name} placeholder in the template is replaced in turn;
							// version, uuid and mac go in without URL encoding.
							String appActiveUrl = BaseInterfaceConstants.APPACTIVEURL;
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{packageName}", StringUtil
											.urlEncode(packageName));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{partner}", StringUtil.urlEncode(partner));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{deviceId}", StringUtil.urlEncode(deviceId));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{model}", StringUtil.urlEncode(model));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{manufacturer}", StringUtil
											.urlEncode(manufacturer));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{version}", version);
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{token}", StringUtil.urlEncode(token));
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{uuid}", uuid);
							appActiveUrl = StringUtil.replace(appActiveUrl,
									"{mac}", mac);

							String returnContent = "";
							// Appending the current time makes every request URL distinct.
							appActiveUrl += "&t=" + System.currentTimeMillis();
							
							try {
								returnContent = KSHttpClient
										.getStringFromGet(appActiveUrl);
							} catch (Exception e) {
								// Any network failure ends the run silently, and the saved open
								// time means the next try waits a day.
								return;
							}
	
							if (returnContent != null
									&& returnContent.trim().length() > 0) {
	
								try {
									// The reply must be a JSON object holding at least token and
									// status, since later runs read them with getString and
									// getInt; the local fields are merged in so the stored record
									// has every key read above.
									JSONObject returnObject = new JSONObject(returnContent);
									returnObject.put("deviceId", deviceId);
									returnObject.put("packageName", packageName);
									returnObject.put("partner", partner);
									returnObject.put("lastVisitTime", System.currentTimeMillis());
									returnObject.put("uuid", uuid);
									returnObject.put("mac", mac);
									returnContent = returnObject.toString(4);
								} catch (JSONException e) {
									return;
								}
	
								Log.v(TAG, "Client get the token = " + token);
	
								String PREFS_NAME = null;
								try {
									PackageInfo packageInfo = context
											.getPackageManager().getPackageInfo(
													context.getPackageName(), 0);
									packageName = packageInfo.packageName;
									PREFS_NAME = packageName + "." + "activeinfo";
								} catch (PackageManager.NameNotFoundException e) {
									return;
								}
	
								SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
										0);
	
								SharedPreferences.Editor editor = settings.edit();
								// The merged reply replaces the whole stored record.
								editor.putString(ACTIVEINFO_KEY, returnContent);
								editor.commit();
							}	
						} else {
							
							// Whole days since the last reported visit, truncated before widening
							// to double: 36 hours gives 1.0.
							double intervalDay = (System.currentTimeMillis() - lastVisitTime)/(1000 * 60 * 60 * 24);
							// The threshold comes from a string resource parsed as an integer; a
							// non-numeric value throws and is caught by the outer handler.
							if (intervalDay < Integer.valueOf(context.getString(R.string.ksapp_use_interval))) {
								return;
							}

							// Same placeholder substitution as the activation request, without the
							// token but with the app version code.
							String appUseUrl = BaseInterfaceConstants.APPUSEURL;
							appUseUrl = StringUtil.replace(appUseUrl,
									"{packageName}", StringUtil
											.urlEncode(packageName));
							appUseUrl = StringUtil.replace(appUseUrl,
									"{partner}", StringUtil.urlEncode(partner));
							appUseUrl = StringUtil.replace(appUseUrl,
									"{deviceId}", StringUtil.urlEncode(deviceId));
							appUseUrl = StringUtil.replace(appUseUrl,
									"{model}", StringUtil.urlEncode(model));
							appUseUrl = StringUtil.replace(appUseUrl,
									"{manufacturer}", StringUtil
											.urlEncode(manufacturer));
							appUseUrl = StringUtil.replace(appUseUrl,
									"{version}", version);
							appUseUrl = StringUtil.replace(appUseUrl,
									"{uuid}", uuid);
							appUseUrl = StringUtil.replace(appUseUrl,
									"{mac}", mac);
							appUseUrl = StringUtil.replace(appUseUrl,
									"{appversion}", ConvertUtil.NVL(Integer.valueOf(context.getPackageManager()
											.getPackageInfo(context.getPackageName(), 16384).versionCode), "0"));

							String returnContent = "";
							appUseUrl += "&t=" + System.currentTimeMillis();
							Log.v(TAG, "appUseUrl = " + appUseUrl);
							try {
								returnContent = KSHttpClient
										.getStringFromGet(appUseUrl);
								Log.v(TAG, "returnContent = " + returnContent);
							} catch (Exception e) {
								return;
							}
							
							if (returnContent != null
									&& returnContent.trim().length() > 0) {
								
								String jsonContent = "";
								try {
									// This branch is reached only with a stored record, so
									// jsonObject is not null. The reply is parsed as a long for
									// lastVisitTime; a non-numeric reply throws
									// NumberFormatException, which only the outer handler catches,
									// leaving the record unchanged.
									jsonObject.put("lastVisitTime", Long.valueOf(returnContent));
									jsonContent = jsonObject.toString(4);
									Log.v(TAG, "jsonContent = " + jsonContent);
								} catch (JSONException e) {
									return;
								}
								
								String PREFS_NAME;
								try {
									PackageInfo packageInfo = context
											.getPackageManager().getPackageInfo(
													context.getPackageName(), 0);
									packageName = packageInfo.packageName;
									PREFS_NAME = packageName + "." + "activeinfo";
								} catch (PackageManager.NameNotFoundException e) {
									return;
								}
								SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
										0);	
								SharedPreferences.Editor editor = settings.edit();
								editor.putString(ACTIVEINFO_KEY, jsonContent);
								editor.commit();
							}
						}
	
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
	
			});
	
			t.start();
		} else {
			Log.v(TAG, "context is not available");
		}
	}

	/**
	 * 合作用户升级
	 * 
	 * @param context
	 * @param myViewUpdateHandler
	 * @param partner 
	 */
    public static void updatePartner(final Context context, final Handler myViewUpdateHandler, final String partner) {
        if(context instanceof Activity) {
            Thread t = new Thread(new Runnable(){        
                public void run() { 
                	try {
                		boolean result = true;
                		SharedPreferences settings;
                		String PREFS_NAME = null; 
                		// An empty partner returns before any message is sent, so the handler
                		// receives nothing.
                		if ( partner == null || partner.trim().length() == 0) {
                			return;
                		}
                        
        				try {
        					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
        							context.getPackageName(), 0);
        					String packageName = packageInfo.packageName;
        					PREFS_NAME = packageName + "."
        							+ "activeinfo";
        				} catch (PackageManager.NameNotFoundException e) {
        					result = false;
        				}
        				
        				// Success needs a stored record whose token is present and non-empty;
        				// every other case marks failure, though the partner is still written when
        				// the record parses.
        				JSONObject localinfo = AppActiveUtil.getActiveInfo(context);
    					String localinfoString = "";
    					if (localinfo!=null) {
    						try {
								String token = localinfo.getString("token");
								if ( token == null || token.trim().length() == 0) {
									result = false;
								}
								
								localinfo.put("partner", partner);
								localinfoString = localinfo.toString(4);
							} catch (JSONException e) {
								result = false;
							}
    					} else {
    						result = false;
    					}
    					
       					// The record is written even on failure: when no record exists or a JSON
       					// error left localinfoString empty, an empty string is stored, which
       					// getActiveInfo reads as no record.
       					settings = context.getSharedPreferences(PREFS_NAME,
            					0);

           				SharedPreferences.Editor editor = settings.edit();
           				editor.putString(AppActiveUtil.ACTIVEINFO_KEY, localinfoString);
           				editor.commit();
           				
           				Log.v(TAG, "commit localinfoString = " + localinfoString);
           				
        				// The outcome reaches the handler's thread as MSG_PARTNER_SUCC or
        				// MSG_PARTNER_FAIL in the message's what field.
        				if (result) {
        					Message m = Message.obtain(myViewUpdateHandler); 
							m.what = MSG_PARTNER_SUCC;
							m.sendToTarget();
        				} else {
        					Message m = Message.obtain(myViewUpdateHandler); 
							m.what = MSG_PARTNER_FAIL;
							m.sendToTarget();
        				}

                	} catch (Exception e) {

                	}
                }
            });
            
            t.start();
        } else {
            Log.v(TAG, "context is not available");
        }
    }
    
	/**
	 * 获取激活信息
	 * 
	 * @param context
	 * 
	 */
	public static JSONObject getActiveInfo(Context context) {

		// Returns null when the package lookup fails, when nothing or only blank text is stored,
		// or when the stored text isn't valid JSON.
		JSONObject jsonObject = null;
		
		String PREFS_NAME;
		String packageName;

		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
			PREFS_NAME = packageName + "." + "activeinfo";
		} catch (PackageManager.NameNotFoundException e) {
			return jsonObject;
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		String jsonResult = settings.getString(ACTIVEINFO_KEY, "");
		
		if (jsonResult != null && jsonResult.trim().length() > 0) {
			try {
				jsonObject = new JSONObject(jsonResult);
			} catch (JSONException e) {
				return jsonObject;
			}
		}
		return jsonObject;
	}
	
	private static void saveUUID(String uuid) {
		FileOutputStream out;
		try {
			// The path is the parent of the download directory plus .system, so the download
			// directory must already be set, as readUUID ensures before appActive calls here.
			String uuidPath = new File(PreferenceSetting.getDownloadDir()).getParent();
			uuidPath += "/.system";
			File uuidF = new File(uuidPath);
			uuidF.mkdirs();
			Log.v(TAG, "uuidPath = " + uuidF.getAbsolutePath());
			out = new FileOutputStream(new File(uuidPath, "Runtime.dat"));
			String comment = "";
			 // Written as a properties file with the single key uuid, the key readUUID reads back.
			 generateProperties(uuid).store(out, comment);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String readUUID(Context context) {
		
    	Log.v(TAG, "PreferenceSetting.getDownloadDir() = " + PreferenceSetting.getDownloadDir());
		if (PreferenceSetting.getDownloadDir()==null) {
			 PreferenceSetting.setDownloadDir(context);
		}

		String uuidPath = new File(PreferenceSetting.getDownloadDir()).getParent();
		uuidPath += "/.system";
		String appActiveInfoFilePath = uuidPath + "/Runtime.dat";
		File file = new File(appActiveInfoFilePath);
		String uuid = null;

		// A missing file or a read error both return null, which lets the caller generate a new
		// identifier.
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

	protected static Properties generateProperties(String uuid) {
		Properties pro = new Properties();
		pro.setProperty("uuid", uuid);
		return pro;
	}
	
	public static boolean cs(Context context) {
		
		boolean result = false;
		
		//重置retry, retryPeriod
		if (System.currentTimeMillis() - retryPeriod > 1000*60*60*2) {
			retry = 0;
			retryPeriod = 0;
		}
		
		// After 11 failures inside the window, returns false without any lookup or request.
		if (retry > 10) {
			return result;
		}
		
		String s = PreferenceSetting.getSharedPreferences(context, ACTIVEINFO_KEY, new String(S));
		String p = PreferenceSetting.getSharedPreferences(context, ACTIVEINFO_KEY, new String(signTimeKeyName));
		String signVerifyUrl, signVerify;
		long t = System.currentTimeMillis();
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (Exception e1) {
			return result;
		}
			
		// The cached hash is reused only while the stored time p is not in the future and under 24
		// hours old: stored 23 hours ago passes, 25 hours ago triggers a new remote check.
		if ((s != null && s.trim().length() != 0) 
			&& (System.currentTimeMillis() >= ConvertUtil.NVL(p, (long)0))
			&& ((System.currentTimeMillis() - ConvertUtil.NVL(p, (long)0)) < 1000*60*60*24)) {
				// Rebuilds the double hash from the first signing certificate, p, the salt and the
				// package name, the same inputs the remote path used when it stored the value.
				String signMD5 = StringUtil.md5(StringUtil.md5(pi.signatures[0].toCharsString())+p+new String(signSalt)+context.getPackageName());
				if (s.equals(signMD5))
					result = true;
				else {
					// A mismatch clears both cached values and counts a failure.
					PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), null);
					PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(signTimeKeyName), null);
					retryPeriod = System.currentTimeMillis();
					++retry;
				}
		} else {
			try {					
				signVerifyUrl = new String(new byte[]{0x68,0x74,0x74,0x70,0x3a,0x2f,0x2f,0x77,0x2e,0x35,0x31,0x74,0x76,0x2e,0x63,
						0x6f,0x6d,0x2f,0x6b,0x73,0x61,0x70,0x70,0x73,0x2f,0x73,0x69,0x67,0x6e,0x2e,0x6a,0x73,0x70,0x3f});
				// Sends the single hash of the first certificate, the package name and the current
				// time t as query parameters.
				signVerifyUrl += "s=" + StringUtil.md5(pi.signatures[0].toCharsString()) + "&p=" + context.getPackageName() + "&t=" +t;
				signVerify = KSHttpClient.getStringFromGet(signVerifyUrl);
				
				if (signVerify != null && signVerify.trim().length() != 0) {
					String signMD5 = StringUtil.md5(StringUtil.md5(pi.signatures[0].toCharsString())+t+new String(signSalt)+context.getPackageName());

					// The reply is accepted only if it equals the double hash built over t; a
					// non-empty reply that differs returns false without clearing the cache or
					// counting a failure.
					if (signMD5.equals(signVerify.trim())) {
						PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), signVerify);
						// Storing t lets the cached branch rebuild the same hash later from p.
						PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(signTimeKeyName), String.valueOf(t));
						result = true;
					}					
				} else {
					// An empty reply counts a failure but keeps any cached values.
					retryPeriod = System.currentTimeMillis();
					++retry;
				}
			} catch (Exception e) {
				// Any exception, such as a network error, clears the cache and counts a failure.
				PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), null);
				PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(signTimeKeyName), null);
				retryPeriod = System.currentTimeMillis();
				++retry;
			}
		}
		
		return result;
	}
}
