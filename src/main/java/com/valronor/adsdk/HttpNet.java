/*
 * Fetches one ad from the ad server with a form-encoded POST and keeps its fields in static state
 * shared by every instance. readAD builds the request from ADCfg.phoneinfo, reads key=value lines
 * from the reply, and downloads the picture for show types 2 and 4. A load counts as good only if
 * the show type is 1 to 4 and any needed picture decoded. Then its values become the new last
 * copies; otherwise the current fields are refilled from the last good ad, or from defaults while
 * ADCfg.mflag_def is set. The getters expose whichever ad won.
 */
package com.valronor.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpNet {

	/**
	 * Replaced on each openConnection call; the constructor and readAD each open a new one.
	 */
	private HttpURLConnection connection = null;

	/**
	 * Fields of the ad being read, cleared by openConnection and filled line by line in readAD.
	 */
	private static String href = null;
	private static String imageUrl = null;
	private static String phoneNum = null;
	private static String content = null;
	private static int showType = 0; // 显示类型，1-4 有效，0 为空
	
	/**
	 * Last good ad, copied back into the current fields whenever a load fails.
	 */
	private static String lastHref = null;
	private static String lastImageUrl = null;
	private static String lastPhoneNum = null;
	private static String lastContent = null;
	private static int lastShowType = 0; // 上次成功加载的显示类型

	/**
	 * Becomes true only after the reply is read to its end, and stays true only if the result
	 * passes the checks in readAD.
	 */
	private static boolean httpLoadFlag = false;
	private static boolean imageLoaded = false;

	/**
	 * Kept from the last decoded picture or the defaults; a failed download leaves them as they
	 * were.
	 */
	private static Bitmap httpImage = null;
	private static int httpImageWidth = 0;
	private static int httpImageHeight = 0;

	public HttpNet() {
		openConnection();
	}

	/**
	 * Only configures the request; nothing is sent until the output stream is opened. Any
	 * exception is swallowed, leaving the previous connection in place.
	 */
	private void openConnection() {
		URL serverUrl;
		try {
			if(ADCfg.serveradds!=null){
				serverUrl = new URL(ADCfg.serveradds);
			}else{
				serverUrl = new URL("http://203.0.113.75:8888/mad_interface/SdkServlet");
			}

			connection = (HttpURLConnection) serverUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			// Current fields move to the last copies before being cleared, so each read starts
			// from empty values.
			lastHref = href;
			lastImageUrl = imageUrl;
			lastPhoneNum = phoneNum;
			lastContent = content;
			
			href = null;
			imageUrl = null;
			phoneNum = null;
			content = null;
			showType = 0;
			
		} catch (Exception e) {

		}
	}
	public int getN_showtype_last(){
		return lastShowType;
	}
	/**
	 * Needs ADCfg.def_img to be non-null; makes the fallback an image ad (type 2) with the default
	 * picture and link.
	 */
	private static void setDefaults() {
		// 广告加载失败时使用默认的显示
		lastShowType = 2;
		httpImage = ADCfg.def_img;
		httpImageHeight = ADCfg.def_img.getHeight();
		httpImageWidth = ADCfg.def_img.getWidth();
		lastHref = "http://appmarket.example";
	}

	public void readAD() {
		// Reset first so a failed or partial read is never reported as loaded.
		httpLoadFlag = false;
		imageLoaded = false;

		// Body looks like ua=...&i=...&s=...; appendParam leaves out any key whose value is null
		// or empty.
		StringBuilder sb = new StringBuilder();
		sb.append("ua=").append(URLEncoder.encode(String.valueOf(ADCfg.phoneinfo.getUserAgent())));
		appendParam(sb, "i", ADCfg.phoneinfo.getIpaddr());
		appendParam(sb, "s", ADCfg.resId);
		if (ADCfg.testMode) {
			appendParam(sb, "m", "true");
		} else {
			appendParam(sb, "m", "false");
		}

		appendParam(sb, "c", ADCfg.phoneinfo.getIMEI());
		appendParam(sb, "x", ADCfg.phoneinfo.getIMSI());
		appendParam(sb, "u", ADCfg.phoneinfo.getPhone_manufacturer());
		appendParam(sb, "y", ADCfg.phoneinfo.getPhone_mode());
		appendParam(sb, "vs", ADCfg.version);

		if (ADCfg.n_adtype == 1) {
			appendParam(sb, "q", "true");
		} else {
			appendParam(sb, "q", "false");
		}
		// Screen size as width*height, e.g. 480 by 800 gives r=480*800, since URLEncoder leaves
		// '*' unchanged.
		appendParam(sb, "r", ADCfg.phoneinfo.getWpix()+"*" + ADCfg.phoneinfo.getHpix());
		
		// Signature is the MD5 result of a fixed prefix joined with resId, IMEI and IMSI by '$',
		// then Base64 of that string's bytes.
		String signstr = Encrypt.md5encrypt(String.format("SIGN_KEY_PLACEHOLDER$%s$%s$%s",
				ADCfg.resId, ADCfg.phoneinfo.getIMEI(), ADCfg.phoneinfo.getIMSI())) ;
		signstr = Base64.encode(signstr.getBytes());
		appendParam(sb, "au",signstr);

		String postString = sb.toString();

		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			// Opening here also moves the previous fields into the last copies and clears them.
			openConnection();
			connection.setRequestProperty("Content-Length",
					Integer.toString(postString.length()));
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			OutputStream outputStream = connection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(outputStream));
			// Closing the writer flushes the body before the response is requested.
			writer.write(postString);
			writer.close();
			writer = null;

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String resultString;

			while (true) {
				resultString = reader.readLine();

				// End of stream is the only place httpLoadFlag becomes true; an exception before
				// it leaves the flag false.
				if (resultString == null) {
					httpLoadFlag = true;
					connection.disconnect();
					reader.close();
					break;
				}

				if (resultString == null || "".equals(resultString)) {
					continue;
				}

				// Every line is checked for every key, and the value runs from after the key to
				// the line end, e.g. "adtype=2" gives 2; a later line with the same key overwrites
				// the earlier value.
				int position = resultString.indexOf("adtype=", 0);
				if (position != -1) {
					try {
						position += 7;
						// A value that isn't a number gives 0, which the range check below then
						// rejects.
						showType = Integer.parseInt(resultString.substring(
								position, resultString.length()));
					} catch (Exception e) {
						showType = 0;
					}
				}

				position = resultString.indexOf("imgurl=", 0);
				if (position != -1) {
					try {
						position += 7;
						// imgurl and address are URL-decoded as UTF-8; content and phoneNumber are
						// only trimmed.
						imageUrl = URLDecoder.decode(
								resultString.substring(position,
										resultString.length()), "utf-8").trim();
					} catch (Exception e) {
						imageUrl = null;
					}
				}

				position = resultString.indexOf("content=", 0);
				if (position != -1) {
					try {
						position += 8;
						content = resultString.substring(position,
								resultString.length()).trim();
					} catch (Exception e) {
						content = null;
					}
				}

				position = resultString.indexOf("address=", 0);
				if (position != -1) {
					try {
						position += 8;
						href = URLDecoder.decode(
								resultString.substring(position,
										resultString.length()), "utf-8").trim();
					} catch (Exception e) {
						href = null;
					}
				}

				position = resultString.indexOf("phoneNumber=", 0);
				if (position != -1) {
					try {
						position += 12;
						phoneNum = resultString.substring(position,
								resultString.length()).trim();
					} catch (Exception e) {
						phoneNum = null;
					}
				}

			}

		} catch (Exception e) {
			// Network or read failures restore the fallback here; httpLoadFlag stays false, so the
			// failed-load branch below runs as well.
			if (ADCfg.mflag_def) {
				setDefaults();
			}
			showType = lastShowType;
			href = lastHref;
			imageUrl = lastImageUrl;
			phoneNum = lastPhoneNum;
			content = lastContent;
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			} catch (Exception ee) {
			}
		}

		// Only types 1 to 4 count; e.g. 0 or 5 marks the load as failed.
		if (showType <= 0 || showType > 4)
			httpLoadFlag = false;
		
		if (httpLoadFlag) {
			// Types 2 and 4 need a picture, and the load fails if none decoded.
			if (showType == 2 || showType == 4)
				loadHttpImage();
			if ((showType == 2 || showType == 4) && imageLoaded == false)
				httpLoadFlag = false;
		}

		// A good load becomes the new fallback and ends the use of defaults.
		if (httpLoadFlag) {
			lastShowType  = showType;
			lastHref = href;
			lastImageUrl = imageUrl;
			lastPhoneNum = phoneNum;
			lastContent = content;	
			ADCfg.mflag_def = false;
		} else {
			// Until the first good load, the defaults overwrite the last copies so the default ad
			// is shown.
			if (ADCfg.mflag_def) {
				setDefaults();
			}
			showType = lastShowType;
			href = lastHref;
			imageUrl = lastImageUrl;
			phoneNum = lastPhoneNum;
			content = lastContent;
		}
	}

	/**
	 * Reads the whole image into memory in 2 KB chunks and decodes it; imageLoaded is true only
	 * for a decoded picture.
	 */
	private static void loadHttpImage() {

		if (imageUrl == null) {
			imageLoaded = false;
			return;
		}

		InputStream inputStream = null;
		byte[] data = new byte[2048];

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		int length;
		try {

			URL url = new URL(imageUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			inputStream = connection.getInputStream();

			// read returns -1 at end of stream; a 0 also ends the loop.
			while ((length = inputStream.read(data)) > 0) {
				byteOutStream.write(data, 0, length);
			}
			
			inputStream.close();
			inputStream = null;

			// A picture that does not decode keeps the last one, which the fallback shows.
			Bitmap image = BitmapFactory.decodeByteArray(
					byteOutStream.toByteArray(), 0, byteOutStream.size());
			if (image != null) {
				httpImage = image;
				httpImageWidth = httpImage.getWidth();
				httpImageHeight = httpImage.getHeight();
				imageLoaded = true;
			} else {
				imageLoaded = false;
			}
		} catch (Exception e) {
			imageLoaded = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean getHttpLoadFlag() {
		return httpLoadFlag;
	}

	public int getShowType() {
		return showType;
	}

	public Bitmap getHttpImage() {
		return httpImage;
	}

	public int getHttpImageWidth() {
		return httpImageWidth;
	}

	public int getHttpImageHeight() {
		return httpImageHeight;
	}

	public String getHref() {
		return href;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * Appends &key=encoded value, or nothing at all for a null or empty value.
	 */
	private static void appendParam(StringBuilder sb, String key, String value) {
		if (value != null && value.length() > 0) {
			sb.append("&").append(key).append("=").append(URLEncoder.encode(value));
		}
	}
}
