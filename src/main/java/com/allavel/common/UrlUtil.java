/*
 * Fetches URLs over HTTP: getURLContent returns a response body or null, and getContent only opens
 * the connection.
 */
package com.allavel.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UrlUtil {
	
	/**
	 * Returns the body with its line breaks dropped, so "a\nb" gives "ab". Reads time out after 15
	 * seconds. A non-200 status or any other failure is logged and returns null instead of
	 * throwing.
	 */
	public static String getURLContent(String playUrl){
		String result = "";
		try {
			URL url = new URL(playUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			InputStream content = (InputStream) conn.getContent();
			// Logs both hosts when the connection ended on a different host, such as after a
			// redirect.
			if ((!url.getHost().equals(conn.getURL().getHost()))) {
				Log.v("UrlUtil", "playurl is " + url.getHost());
				Log.v("UrlUtil","conGetURL is " + conn.getURL().getHost());
			}
			if (conn.getResponseCode() == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(content));
				String body = "";
				String line = in.readLine();
				while (line != null) {
					body += line;
					line = in.readLine();
				}
				result = body;
				Log.v("UrlUtil", "result is " + result);
			}else {
				Log.v("UrlUtil", "StatusCode" + conn.getResponseCode());
				throw new RuntimeException("请求 " + playUrl + "失败"
						+ conn.getResponseCode() + ":"
						+ conn.getURL().toString());
			}
		} catch (Exception e) {
			Log.v("UrlUtil", "Exception");
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Sets Accept headers, opens the input stream and returns "" without reading it. Any error
	 * opening the stream, such as FileNotFoundException, is passed to the caller.
	 */
	public static String getContent(String urlToSave) throws Exception {
		URL url = new URL(urlToSave);
		URLConnection cn = url.openConnection();
		cn.setRequestProperty("Accept", "*/*");
		cn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		cn.setRequestProperty("Accept-Language", "zh-cn");
		try {
			cn.getInputStream();
		} catch (FileNotFoundException eFile) {
			throw eFile;
		}
		return "";
	}
}
