/*
 * Turns an ad's JSON click description into an Android Intent and draws the ad's banner bitmaps.
 * The protected constructor reads the JSON fields and picks a URI scheme and intent action by the
 * action type's enum ordinal. For app-launch URIs it hands off to resolveLaunchIntent, which may
 * clear the valid flag, and the results are read back through the final getters. The static
 * helpers size and paint banners: scaleToScreen stretches an image, drawIconWithText and
 * drawTextAd paint up to two wrapped text lines onto a new canvas, and drawLogo stamps a bundled
 * asset logo onto an existing bitmap, all sized from DeviceInfo values.
 */
package cn.obtevel.android.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

import cn.obtevel.android.ad.util.AdLog;

/**
 * Instances are built once and then only read; no method outside the constructor path changes a
 * field after construction.
 */
public class AdClickAction {
	// 点击行为
	private String actionType = null;

	// 点击事件对应的url
	private String clickUrl = null;

	// 下载方式
	private String downloadType = null;

	// email中的正文
	private String emailBody = null;

	// email的标题
	private String emailSubject = null;

	//app name
	private String appName = null;

	// 下载文件名
	private String fileName = null;
	
	// 是否在下载前弹对话框
	private boolean installConfirm = false;

	// 确认对话框类型
	private int confirmType = 0;

	// 是否自启
	private boolean autoRun = false;
	
	/**
	 * Intent built by the constructor, or null when the URL is missing, the action is not
	 * recognised, or no package launch intent was found.
	 */
	private Intent launchIntent = null;
	
	/**
	 * Set true by the JSON constructor and cleared only by resolveLaunchIntent; the no-arg
	 * constructor leaves it false.
	 */
	private boolean valid = false;
	
	// 宿主对象
	private AdInfo host = null;

	private boolean reportClick = false;
	
	/**
	 * Leaves every field at its default, so isValid returns false and getLaunchIntent returns
	 * null.
	 */
	public AdClickAction(){
	}
	
	protected AdClickAction(AdInfo info, JSONObject obj) {
		host = info;
		valid = true;
		
		// actionType is always the ACTION_URL value here, so the switch below always takes the
		// branch matching that constant's ordinal.
		actionType = ActionType.ACTION_URL.getValue();
		clickUrl = obj.optString("click_url", null);
		// ad_type 0, which is also the default when the key is absent, selects OUTAPP_UDB; any
		// other number, such as 1 or 2, selects DOWNLOAD.
		int type = obj.optInt("ad_type" , 0);
		if (type == 0){
			downloadType = DownloadType.OUTAPP_UDB.getValue();
		}else{
			downloadType = DownloadType.DOWNLOAD.getValue();
		}
		
		obj.optString("loadingtype" , "0");
		emailBody = obj.optString("email_body", null);
		emailSubject = obj.optString("email_subject", null );
		appName = obj.optString("app_name", "");
		
		// Only ad_type 1 resolves a file name, so ad_type 2 gets DOWNLOAD with fileName still
		// null.
		if (type == 1){
			fileName = AdInfo.resolveFileName(AdClickAction.this.host , clickUrl , appName);
		}
		AdLog.info(AdClickAction.this, "获取到下载文件名:" + fileName);
		
		// Confirmation before download is on when install_confirm is absent.
		installConfirm = obj.optBoolean("install_confirm", true);
		confirmType = obj.optInt("confirm_type" , 0);
		autoRun = obj.optBoolean("auto_run", false);
		reportClick = obj.optBoolean("report_click", false);
		
		Intent intent = null;
		
		// Labelled block: each break buildIntent skips the shared intent construction below,
		// leaving intent null except in case 9, where it already holds the resolved launch intent.
		buildIntent: {
			if (actionType == null) {
				AdLog.error(AdClickAction.this.host, "Invalid action type!");
			} else {
				String act = null;
				String uriStr = null;
				String bodyExtraKey = null;
				// 按点击动作类型的枚举序号处理
				switch (ActionType.fromValue(actionType).ordinal()) {
				case 0:
				case 5:
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "URL is null!");
						break buildIntent;
					}
					uriStr = clickUrl;
					act = Intent.ACTION_VIEW;
					break;
				case 2:
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "Map data is null!");
						break buildIntent;
					}
					uriStr = "geo:" + clickUrl;
					act = Intent.ACTION_VIEW;
					break;
				case 3:
					act = Intent.ACTION_SENDTO;
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "SMS destination is null!");
						break buildIntent;
					}
					uriStr = "smsto:" + clickUrl;
					// Only the SMS and mail branches set bodyExtraKey, so emailBody is attached
					// only to those intents, as sms_body or EXTRA_TEXT.
					bodyExtraKey = "sms_body";
					break;
				case 4:
					act = Intent.ACTION_SENDTO;
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "Mail destination is null!");
						break buildIntent;
					}
					uriStr = "mailto:" + clickUrl;
					bodyExtraKey = Intent.EXTRA_TEXT;
					break;
				case 6:
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "TEL number is null!");
						break buildIntent;
					}
					uriStr = "tel:" + clickUrl;
					act = Intent.ACTION_DIAL;
					break;
				case 7:
				case 8:
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "URL is null!");
						break buildIntent;
					}
					uriStr = clickUrl;
					act = Intent.ACTION_VIEW;
					break;
				case 9:
					// 启动应用
					if (clickUrl == null) {
						AdLog.error(AdClickAction.this.host, "URL is null!");
						break buildIntent;
					}

					uriStr = clickUrl;
					// A parsed URI leaves the block early, so the launch intent gets none of the
					// flags or extras added below.
					Uri launchAppUri = Uri.parse(uriStr);
					if (launchAppUri != null) {
						intent = resolveLaunchIntent(launchAppUri);
						break buildIntent;
					}

					break;
				default:
					AdLog.error(AdClickAction.this.host, "非法的点击动作类型");
					break buildIntent;
				}
				Uri uri = Uri.parse(uriStr);
				if (uri != null) {
					AdLog.info(AdClickAction.this.host, "Intent uri:" + uri.toString());
					intent = new Intent(act, uri);
					// NEW_TASK is needed for the intent to start an activity from a non-activity
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (emailBody != null && bodyExtraKey != null) {
						intent.putExtra(bodyExtraKey, emailBody);
					}

					if (emailSubject != null
							&& actionType.equals(ActionType.ACTION_MAIL.getValue())) {
						intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					}

				} else {
					AdLog.error(AdClickAction.this.host, "创建操作url失败...");
				}
				
			}
		}
		launchIntent = intent;
	}
	
	private Intent resolveLaunchIntent(Uri launchAppUri) {
		AdLog.info(host, "Launch App Uri = " + launchAppUri);

		// This local shadows the launchIntent field; the constructor stores the returned value
		// there.
		Intent launchIntent = null;

		if ("umoblaunchapp".equalsIgnoreCase(launchAppUri.getScheme())) {

			String pkgName = launchAppUri.getHost();
			String activityName = launchAppUri.getPath();
			String queryParams = launchAppUri.getQuery();

			AdLog.debug(AdClickAction.this, "pkgName: " + pkgName + "activityName: " + activityName + "queryParams: " + queryParams);

			if (pkgName == null || pkgName.equals("")) {
				AdLog.error(AdClickAction.this.host, "Package name is null or empty.");

				return null;
			}

			if (activityName == null || activityName.equals("")) {
				AdLog.debug(AdClickAction.this.host, "Activity is null");

				// With no activity path the package's launcher intent is used; it is null when the
				// package has no launcher entry, which then clears valid below.
				launchIntent = AdInfo.contextOf(host).getPackageManager().getLaunchIntentForPackage(pkgName);
				if (launchIntent != null) {
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else {
				AdLog.debug(AdClickAction.this.host, "Activity is not null");

				// Drops the leading slash that getPath keeps.
				String activity = activityName.substring(1);

				launchIntent = new Intent();
				launchIntent.setComponent(new ComponentName(pkgName, activity));
			}

			if (launchIntent != null && queryParams != null && !queryParams.equals("")) {
				AdLog.info(AdClickAction.this.host, "QueryParams : " + queryParams);

				String[] params = queryParams.split("&");
				for (String param : params) {
					String[] pair = param.split("=");

					// Each pair becomes a string extra; a pair with no '=' gets an empty value,
					// and for a=1=2 only "1" is kept.
					launchIntent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
				}
			}
		} else {
			launchIntent = new Intent(Intent.ACTION_VIEW, launchAppUri);
		}

		// valid is cleared when there is no intent or no activity matches it with
		// MATCH_DEFAULT_ONLY, but the intent is still returned.
		if (launchIntent == null
				|| AdInfo.contextOf(host).getPackageManager().resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			valid = false;
		}

		return launchIntent;
	}

	/**
	 * Stretches bp to the width from getAdSizeTier and the height from getFontSize, then copies it
	 * to a mutable ARGB_8888 bitmap so it can be drawn on; any failure returns null.
	 */
	protected static Bitmap scaleToScreen(Bitmap bp, Context context) {
		Bitmap bmp = null;
		try {
			bmp = Bitmap.createScaledBitmap(bp, DeviceInfo.getInstance()
					.getAdSizeTier(context), DeviceInfo.getInstance()
					.getFontSize(context), false).copy(Bitmap.Config.ARGB_8888,
					true);
		} catch (Exception e) {
		}

		return bmp;
	}

	protected static Bitmap drawIconWithText(Bitmap adBitmap, Bitmap iconBitmap,
		String adText, long color, Context context) throws Exception {

		if (adBitmap == null || iconBitmap == null || adText == null
				|| adText.length() <= 0) {
			throw new Exception("广告信息不完整");
		}
		int adNum = 0;
		float iconleft = 5f;
		int fontsize = 0;
		float constDistance = 5;

		int adSize = DeviceInfo.getInstance().getAdSizeTier(context);
		int fontSize = DeviceInfo.getInstance().getFontSize(context);

		// The canvas is adSize wide and fontSize tall, and the ad background is drawn at the
		// origin without scaling.
		Bitmap modifiedBitmap = Bitmap.createBitmap(adSize, fontSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(modifiedBitmap);
		canvas.drawBitmap(adBitmap, 0, 0, null);
		int textLength = adText.length();

		try {
			Paint textPaint = new Paint();
			// The long color is cast to int, keeping its low 32 bits as ARGB, and setAlpha then
			// forces it opaque.
			textPaint.setColor((int) color);
			textPaint.setAlpha(255);
			textPaint.setAntiAlias(true);

			Bitmap scaledIconBitmap = null;
			float fontTop = 0;
			// fontSize picks a tier of text size, icon size, left margin and gap. Example with
			// fontSize 38 and adSize 320: the icon is 32px, fontTop = (38-32)/2 = 3, and adNum =
			// floor((320-32-5-5-12)/12) = floor(22.17) = 22 full-width characters per line.
			if (fontSize == 38) {
				fontsize = 12;
				scaledIconBitmap = Bitmap
						.createScaledBitmap(iconBitmap, 32, 32, false);
				fontTop = (fontSize - scaledIconBitmap.getHeight()) / 2;
				iconleft = 5f;
				constDistance = 5f;
				adNum = (int) Math.floor((adSize - scaledIconBitmap.getWidth()
						- iconleft - constDistance - fontsize)
						/ fontsize);
			} else if (fontSize == 50) {
				fontsize = 18;
				scaledIconBitmap = Bitmap
						.createScaledBitmap(iconBitmap, 42, 42, false);
				fontTop = (fontSize - scaledIconBitmap.getHeight()) / 2;
				iconleft = 6f;
				constDistance = 8f;
				adNum = (int) Math.floor((adSize - scaledIconBitmap.getWidth()
						- iconleft - constDistance - fontsize)
						/ fontsize);
			} else if (fontSize == 75) {
				fontsize = 24;
				scaledIconBitmap = Bitmap
						.createScaledBitmap(iconBitmap, 63, 63, false);
				fontTop = (fontSize - scaledIconBitmap.getHeight()) / 2;
				iconleft = 8f;
				constDistance = 12f;
				adNum = (int) Math.floor((adSize - scaledIconBitmap.getWidth()
						- iconleft - constDistance - fontsize)
						/ fontsize);
			} else {
				// Any fontSize other than 38, 50 or 75 falls through to the largest tier.
				fontsize = 32;
				scaledIconBitmap = Bitmap
						.createScaledBitmap(iconBitmap, 84, 84, false);
				fontTop = (fontSize - scaledIconBitmap.getHeight()) / 2;
				iconleft = 8f;
				constDistance = 15f;
				adNum = (int) Math.floor((adSize - scaledIconBitmap.getWidth()
						- iconleft - constDistance - fontsize)
						/ fontsize);
			}

			canvas.drawBitmap(scaledIconBitmap, iconleft, fontTop, null);
			textPaint.setTextSize(fontsize);
			textPaint.setTypeface(android.graphics.Typeface.create("宋体",
					android.graphics.Typeface.NORMAL));
			Vector<String> textNeed = new Vector<String>();

			String text = "";
			char c;
			int len = 0;
			// Wraps by width units: ASCII counts 1 and any other char 2, against a line budget of
			// adNum<<1, and the char that overflows starts the next line. Example with adNum 2
			// (budget 4) and "abcdef": "abcd" is pushed when e makes len 5, len drops to 1, and
			// the last char closes "ef".
			for (int j = 0; j < textLength; j++) {
				c = adText.charAt(j);
				if ((c >= 0x0000) && (c <= 0x007f)) {
					len++;
				} else {
					len += 2;
				}

				if (len > (adNum << 1)) {
					textNeed.add(text);
					text = "";
					len = len - (adNum << 1);
				}

				if (len <= (adNum << 1) && j < textLength - 1) {
					text += c;
				}

				if (len <= (adNum << 1) && j == textLength - 1) {
					text += c;
					textNeed.add(text);
				}
			}

			// At most two lines are drawn: the first above the vertical middle, the second one
			// text height lower. With three or more lines the extras are dropped and the second
			// loses its last two chars to "..". A single line draws adText whole, lower by half
			// the text size.
			if (textNeed.size() > 1) {
				canvas.drawText(textNeed.get(0), iconleft
						+ scaledIconBitmap.getWidth() + constDistance,
						(fontSize / 2) - 5, textPaint);
				if (textNeed.size() > 2) {
					// A second line under two chars makes substring throw, which surfaces through
					// the catch below.
					String adStr = textNeed.get(1).substring(0,
							textNeed.get(1).length() - 2)
							+ "..";
					canvas.drawText(adStr, iconleft
							+ scaledIconBitmap.getWidth() + constDistance,
							(fontSize / 2) + fontsize + 1, textPaint);
				} else {
					canvas.drawText(textNeed.get(1), iconleft
							+ scaledIconBitmap.getWidth() + constDistance,
							(fontSize / 2) + fontsize + 1, textPaint);
				}
			} else {
				canvas.drawText(adText, iconleft + scaledIconBitmap.getWidth()
						+ constDistance, (fontSize / 2) + fontsize / 2,
						textPaint);
			}
		} catch (Exception e) {
			// Any drawing failure is replaced by a generic Exception, dropping the original cause.
			throw new Exception("icontext广告组装失败");
		}

		return modifiedBitmap;
	}

	/**
	 * Same wrapping and two-line layout as drawIconWithText but with no icon, on an RGB_565
	 * canvas, so the result has no alpha channel. adNum leaves room for the left margin plus one
	 * character, e.g. fontSize 38 and adSize 240 give floor((240-5-12)/12) = 18.
	 */
	protected static Bitmap drawTextAd(Bitmap adBitmap, String adText,
		long color, Context context) throws Exception {

		if (adBitmap == null || adText == null || adText.length() <= 0) {
			throw new Exception("广告信息不完整");
		}
		int adNum = 0;
		float textleft = 5;
		int fontsize = 0;
		// Unlike drawIconWithText, the allocation is inside the try, so its failures also become
		// the generic exception.
		try {
			int adSize = DeviceInfo.getInstance().getAdSizeTier(context);
			int fontSize = DeviceInfo.getInstance().getFontSize(context);

			Bitmap modifiedBitmap = Bitmap.createBitmap(adSize, fontSize,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(modifiedBitmap);
			canvas.drawBitmap(adBitmap, 0, 0, null);
			int textLength = adText.length();

			Paint textPaint = new Paint();
			textPaint.setColor((int) color);
			textPaint.setAlpha(255);
			textPaint.setAntiAlias(true);
			if (fontSize == 38) {
				fontsize = 12;
				adNum = (int) Math.floor((adSize - 5f - 12f) / 12f);
				textleft = 5f;
			} else if (fontSize == 50) {
				fontsize = 18;
				adNum = (int) Math.floor((adSize - 8f - 18f) / 18f);
				textleft = 8f;
			} else if (fontSize == 75) {
				fontsize = 24;
				adNum = (int) Math.floor((adSize - 12f - 24f) / 24f);
				textleft = 12f;
			} else {
				fontsize = 32;
				adNum = (int) Math.floor((adSize - 15f - 32f) / 32f);
				textleft = 15f;
			}
			textPaint.setTextSize(fontsize);
			textPaint.setTypeface(android.graphics.Typeface.create("宋体",
					android.graphics.Typeface.NORMAL));
			Vector<String> textNeed = new Vector<String>();
			String text = "";
			char c;
			int len = 0;
			for (int j = 0; j < textLength; j++) {
				c = adText.charAt(j);
				if ((c >= 0x0000) && (c <= 0x007f)) {
					len++;
				} else {
					len += 2;
				}

				if (len > (adNum << 1)) {
					textNeed.add(text);
					text = "";
					len = len - (adNum << 1);
				}

				if (len <= (adNum << 1) && j < textLength - 1) {
					text += c;
				}

				if (len <= (adNum << 1) && j == textLength - 1) {
					text += c;
					textNeed.add(text);
				}
			}
			if (textNeed.size() > 1) {
				canvas.drawText(textNeed.get(0), textleft, (fontSize / 2) - 5,
						textPaint);
				if (textNeed.size() > 2) {
					String adStr = textNeed.get(1).substring(0,
							textNeed.get(1).length() - 2)
							+ "..";
					canvas.drawText(adStr, textleft, (fontSize / 2) + fontsize
							+ 1, textPaint);
				} else {
					canvas.drawText(textNeed.get(1), textleft,
							(fontSize / 2) + fontsize + 1, textPaint);
				}
			} else {
				canvas.drawText(adText, textleft, (fontSize / 2) + fontsize / 2,
						textPaint);
			}

			return modifiedBitmap;
		} catch (Exception e) {
			throw new Exception("text广告组装失败");
		}
	}

	/**
	 * Decodes a bitmap from the app's assets; on any open or decode failure it logs and returns
	 * null.
	 */
	private static Bitmap loadAssetBitmap(String logoName, Context c) {
		InputStream isImg = null;
		Bitmap bitmap = null;
		AssetManager assets = c.getAssets();
		try {
			isImg = assets.open(logoName);
			bitmap = BitmapFactory.decodeStream(isImg);
		} catch (Exception e) {
			Log.d("UMOBSDK", "load " + logoName + " error");
			e.printStackTrace();
		} finally {
			try {
				isImg.close();
			} catch (Exception e) {
				Log.d("UMOBSDK", "asset stream close error");
			}
		}

		return bitmap;
	}

	/**
	 * Draws into adBitmap itself, which must be mutable for Canvas; nothing happens when it is
	 * null. The getAdSizeTier value picks the asset and its offset from the bottom-right corner,
	 * e.g. 300 falls in the 320 tier and places logo320.png at (adwidth-45, adheight-17).
	 */
	protected static void drawLogo(Bitmap adBitmap, int adwidth, int adheight,
		Context context) {
		int x = 0;
		int y = 0;
		String logoName = null;
		if (adBitmap != null) {
			Canvas modifiedCanvas = new Canvas(adBitmap);
			if (DeviceInfo.getInstance().getAdSizeTier(context) <= 240) {
				x = 40;
				y = 15;
				logoName = "logo240.png";
			} else if (DeviceInfo.getInstance().getAdSizeTier(context) <= 320) {
				x = 45;
				y = 17;
				logoName = "logo320.png";
			} else if (DeviceInfo.getInstance().getAdSizeTier(context) <= 480) {
				x = 60;
				y = 22;
				logoName = "logo480.png";
			} else {
				x = 70;
				y = 25;
				logoName = "logo640.png";
			}

			modifiedCanvas.drawBitmap(loadAssetBitmap(logoName, context), adwidth
					- x, adheight - y, null);
		}
	}

	protected final String getActionType() {
		return actionType;
	}

	protected final String getClickUrl() {
		return clickUrl;
	}

	protected final String getDownloadType() {
		return downloadType;
	}

	protected final String getAppName() {
		return appName;
	}

	protected final boolean isInstallConfirm() {
		return installConfirm;
	}

	protected final int getConfirmType() {
		return confirmType;
	}

	/**
	 * May be null even when isValid is true, since only resolveLaunchIntent clears valid.
	 */
	protected final Intent getLaunchIntent() {
		return launchIntent;
	}
	
	protected final boolean isValid() {
		return valid;
	}

	/**
	 * Null unless ad_type was 1.
	 */
	protected final String getFileName() {
		return fileName;
	}
}
