package com.allavel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP helpers. Bodies are read as UTF-8 and trimmed.
 */
public class KSHttpClient {

	/**
	 * In milliseconds, used both for connecting and for each read: 15 s.
	 */
	private static final int TIMEOUT = 15000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// Any non-2xx code, including a redirect that was not followed, becomes an IOException
		// naming the code and URL.
		if (conn.getResponseCode() / 100 != 2) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8").trim();
		} finally {
			in.close();
		}
	}

	/** Copies the stream to its end. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}

	public static String getStringFromGet(String url) throws Exception {
		return read(open(url));
	}

	private static String post(String url, String contentType, String body) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			Log.e("KSHttpClient", url, e);
			return null;
		}
	}

	/** POSTs a raw body; the reply, or null on failure. */
	public static String getStringFromPost(String url, String body) {
		return post(url, "text/plain; charset=UTF-8", body);
	}

	/** POSTs form fields; the reply, or null on failure. */
	public static String getStringFromPost(String url, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				// Keys and values are URL-encoded. A null value is sent as the text "null".
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		return post(url, "application/x-www-form-urlencoded", sb.toString());
	}

	/** The body of a 2xx reply, or null when the server answers otherwise. */
	public static InputStream getStreamFromGet(String url) throws IOException {
		HttpURLConnection conn = open(url);
		// On a 2xx reply the caller owns the stream and must close it.
		return conn.getResponseCode() / 100 == 2 ? conn.getInputStream() : null;
	}

	/**
	 * A client for the app's plain-http servers. Its connection manager knows http only: the platform's own
	 * org.apache.http.conn.ssl classes do not fit httpclient 4.5's TLS factory.
	 */
	public static HttpClient getHttpClient() {
		// Each call builds a new client with its own connection pool.
		return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}
}
