/*
 * A WebView that, when constructed, builds a request to the exchange service and loads it with
 * JavaScript enabled. It reads an app key from the manifest meta-data, and the category and colour
 * values from custom layout attributes in the app's own resource namespace. It strips the # from
 * the colours, URL-encodes the values and puts them into the ExchangeConstants template, along
 * with a partner string resource and the package name. Any exception during this setup is caught
 * and printed, so a failed setup leaves the view without a page instead of breaking layout
 * inflation.
 */
package com.allavel.exchange;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.allavel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExchangeView extends WebView {
	private String TAG = "ExchangeView";
	
	/**
	 * 背景颜色
	 */
	private String backgroundColor = "";
    /**
     * 字体颜色
     */
	private String textColor = "";
	/**
	 * 分类
	 */
	private String categorys="";
	
	

	public String getBackgroundColor() {
		return backgroundColor;
	}



	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}



	public String getTextColor() {
		return textColor;
	}



	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}



	public String getCategorys() {
		return categorys;
	}



	public void setCategorys(String categorys) {
		this.categorys = categorys;
	}



	/**
	 * Used by layout inflation; it passes a zero default style, so all setup happens in the
	 * three-argument constructor.
	 */
	public ExchangeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExchangeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			ApplicationInfo info = null;
			
			PackageManager pm = context.getPackageManager();
			try {
				info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// If the lookup above failed, info is still null and this line throws; the outer catch
			// absorbs that before any URL is built or loaded.
			String appkey = info.metaData.getString("KS_EXCHANGE_APPKEY");
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();

			// 从属性里获取的配置参数
			String c = attrs.getAttributeValue(namespace, "categorys"); // 所属分类

			String backgroundColor = attrs.getAttributeValue(namespace, "bgColor");
			String textColor = attrs.getAttributeValue(namespace, "tColor");

			String url = ExchangeConstants.EXCHANGE_DATA_INTERFACE;
			url = replace(url, "{appkey}", urlEncode(appkey)); // 自己的APPKEY
			// Example: a bgColor of #000000 becomes 000000 before encoding, and an absent colour
			// becomes an empty parameter.
			url = replace(url, "{bc}", urlEncode(replace(backgroundColor, "#",
					""))); // 背景颜色
			url = replace(url, "{tc}", urlEncode(replace(textColor, "#", ""))); // 字体颜色
			url = replace(url, "{c}", urlEncode(c)); // 需要的分类
			url = replace(url, "{partner}", context.getString(R.string.partner));
			url = replace(url, "{packagename}", context.getPackageName());

			Log.v(TAG, "url = " + url);

			setBackgroundColor(android.R.color.background_dark);

			// Only textColor is kept in its field; the bgColor attribute ends up only in the URL.
			setTextColor(textColor);

			getSettings().setJavaScriptEnabled(true);
			getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			loadUrl(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the URL unchanged to WebView; the constructor's request goes through here.
	 */
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	/**
	 * Replaces every occurrence of key by cutting the source at the next match, appending the text
	 * before it plus value, and continuing after the match; key must be non-empty, because an
	 * empty key matches at index 0 and the loop never ends.
	 */
	private String replace(String source, String key, String value) {
		// 布局中未设置的颜色按空值处理
		if (source == null)
			source = "";
		StringBuffer sb = new StringBuffer();
		while (true) {
			int ix = source.indexOf(key);
			if (ix < 0) {
				sb.append(source);
				break;
			}
			sb.append(source.substring(0, ix));
			sb.append(value);
			source = source.substring(ix + key.length());
		}
		return sb.toString();
	}

	/**
	 * Encodes as UTF-8 form data, so a space becomes a plus sign; returns null for null input or
	 * when the charset is unsupported.
	 */
	public String urlEncode(String source) {
		String result = null;
		if (source != null) {
			try {
				result = URLEncoder.encode(source, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				result = null;
			}
		}
		return result;
	}
}
