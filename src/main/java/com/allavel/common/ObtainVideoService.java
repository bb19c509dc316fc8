/*
 * Builds signed request URLs for remote video services, fetches them over HTTP, and parses the XML
 * replies with android.sax element listeners. The results are lists of segment or play URLs, or
 * VideoUrl and VideoDetailInfo objects. Each public method assembles its query from stored
 * preferences, an access credential, the app's package name and a key from StringUtil.genKey, then
 * passes the URL to a fetch-and-parse routine. In every parsing method the listeners are
 * registered on a RootElement before parse runs, because they are called only while parse walks
 * the stream. The static playUrl field is shared by every call and holds the playurl entry that
 * getNewPlayUrls is currently filling.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.allavel.R;
import com.allavel.common.entity.VideoDetailInfo;
import com.allavel.common.entity.VideoUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ObtainVideoService {
	/**
	 * Log tag used by every Log.v call below.
	 */
	static String TAG = "ObtainVideoService";
	
	/**
	 * The switch statements below turn these request types into hd query values: UNKNOWN -1, FLV
	 * 0, MP4 1, M3U8 2, FLV_SD 3, MP4_SD 4. Any other int adds no hd parameter.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_FLV = 1;
	public static final int TYPE_MP4 = 2;
	public static final int TYPE_M3U8 = 3;
	public static final int TYPE_FLV_SD = 4;
	public static final int TYPE_MP4_SD = 5;
	
	/**
	 * 
	 * @param playAddressServiceUrl 此URL用于分析真正的视频FLV地址，是真正得到flv片段的地址将以此地址为输入参数进行分析，得到视频的FLV片段列表。
	 * @param app 
	 * @param filetype 视频文件类型，取值为TYPE_*常量。
	 * @return 视频片段地址列表
	 * @throws KSException 请求或解析失败时抛出
	 */
	public static ArrayList<String> getVideos(String playAddressServiceUrl, final Application app, int filetype) throws KSException{
		// For TYPE_UNKNOWN the answer is the media file list that getVideoUrl parses, so a
		// KSException from getVideoUrl reaches the caller directly.
		if(filetype == TYPE_UNKNOWN){
            final VideoUrl videoUrl = ObtainVideoService.getVideoUrl(playAddressServiceUrl, app, filetype);
            if(videoUrl != null){
                return videoUrl.getMediaFileList();
            }
        }
		// android.sax calls listeners only for elements at these exact paths:
		// DOCUMENT/flvinfolist/flvurl and DOCUMENT/resultcode. Elements that are nested elsewhere
		// are ignored.
		RootElement root = new RootElement("DOCUMENT");
		// The list is final so the anonymous listener can add to it, and it is the return value,
		// filled during parse.
		final ArrayList<String> urls = new ArrayList<String>();
		Element flvinfolistElement = root.getChild("flvinfolist");
		Element flvurlElement = flvinfolistElement.getChild("flvurl");
		HttpGet requestGet = null;
		HttpEntity resEntity = null;
		
		//分析resultcode
		Element resultcodeElement = root.getChild("resultcode");
		flvurlElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		// Each non-blank flvurl body is appended in document order, untrimmed, so surrounding
		// whitespace in the reply is kept.
		flvurlElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					urls.add(body);
				}
			}
		});
		resultcodeElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		resultcodeElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					if(!"0".endsWith(body)){
						try {
							throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
						} catch (KSException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		try {
			// The prefix constant is rewritten so that its built-in default service entrance is
			// replaced by the entrance stored in preferences.
			String serviceEntrance = PreferenceSetting.getServiceEntrance(app);
			serviceEntrance = StringUtil.replace(BaseInterfaceConstants.OBTAINVIDEOSERVICEPREFIX, ServiceConfig.defaultServiceEntrance, serviceEntrance);
			
			Log.v(TAG, " serviceEntrance = " + serviceEntrance);
			//添加访问凭证
        	String mAccessST = PreferenceSetting.getSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
        	// The credential, partner, package name and a millisecond timestamp become the first
        	// query parameters. The trailing & lets the encoded play address follow as the next
        	// part of the query.
        	serviceEntrance = StringUtil.replace(serviceEntrance, "flvcatServlet?", "flvcatServlet?s=" + mAccessST + "&partner=" + app.getString(R.string.partner)+"&packagename="+app.getPackageName()+"&t="+System.currentTimeMillis()+"&");
			
			// The play address is URL-encoded so that its own ?, & and = characters stay inside a
			// single query value instead of splitting the outer query.
			serviceEntrance += URLEncoder.encode(playAddressServiceUrl);
			
			switch(filetype){
				case TYPE_UNKNOWN:
					serviceEntrance += "&hd=-1";
				break;
				case TYPE_FLV:
					serviceEntrance += "&hd=0";
				break;
				case TYPE_MP4:
					serviceEntrance += "&hd=1";
				break;
				case TYPE_M3U8:
					serviceEntrance += "&hd=2";
				break;
				case TYPE_FLV_SD:
					serviceEntrance += "&hd=3";
				break;
				case TYPE_MP4_SD:
					serviceEntrance += "&hd=4";
				break;
			}
			
            // The token is the md5 of the Wi-Fi MAC address plus a timestamp. Any exception here,
            // for example a null WifiManager or WifiInfo, falls back to hashing the timestamp
            // alone, so a token is always sent.
            String token = "";
            try{
            	WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
            	WifiInfo wi = wm.getConnectionInfo();  
            	Log.v(TAG, "MacAddress = " + wi.getMacAddress());
            	token = StringUtil.md5(wi.getMacAddress()+DateUtil.getTimestamp());
            }catch(Exception e){
            	token = StringUtil.md5(DateUtil.getTimestamp());
            }
            serviceEntrance += "&token=" + token;
            
            // The key is derived from the raw, unencoded play address, not from the encoded form
            // placed in the URL.
            serviceEntrance += "&key=" + StringUtil.genKey(app, playAddressServiceUrl);
            
			Log.v(TAG, "get flvs from " + serviceEntrance);
			
			// A caret is not a legal URI character, and the URI parsing inside HttpGet would throw
			// on it. Carets from the prefix, credential or key are percent-encoded here. Carets
			// inside the play address were already encoded by URLEncoder.
			serviceEntrance = serviceEntrance.replaceAll("\\^", "%5e");
			
			requestGet = new HttpGet(serviceEntrance);
    		requestGet.addHeader("Connection", "Keep-Alive");
    		requestGet.addHeader("referer", "w.mediasite.example");
    		
            HttpClient httpclient = KSHttpClient.getHttpClient();
            HttpResponse response = httpclient.execute(requestGet);
    		// The status code is classified by its first digit. For example, 404 and 503 raise the
    		// not-found message, 302 raises the parse-failure message, and only 2xx codes go on to
    		// parsing.
    		if(String.valueOf(response.getStatusLine().getStatusCode()).startsWith("5")||
    				String.valueOf(response.getStatusLine().getStatusCode()).startsWith("4")){
    			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
    		}else if(!(String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2"))){
    			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
    		}
    		
    		resEntity = response.getEntity();
    		// A response with no entity passes a null stream to parse. The resulting exception
    		// is turned into a parse-failure KSException by the catch-all below.
    		InputStream is = resEntity == null ? null : resEntity.getContent();
			// The urls list is filled by the flvurl listener while this call runs.
			parse(is, root.getContentHandler());
	    	
		} catch (MalformedURLException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (IOException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (SAXException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		} catch (KSException e) {
			throw e;
		} catch (Exception e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		} 
		// The list is empty, not null, when the reply contains no non-blank flvurl elements.
		return urls;
	}
	
	
	/**
	 * Sends the same request that getVideos builds, but also records resultcode, filetype,
	 * videotype, isRealfilepath, referer and valid in one VideoUrl. Fields missing from the reply
	 * keep whatever VideoUrl starts with.
	 */
	public static VideoUrl getVideoUrl(String playAddressServiceUrl, final Application app, int filetype) throws KSException{
		RootElement root = new RootElement("DOCUMENT");
		final VideoUrl videoUrl = new VideoUrl();
		Element flvinfolistElement = root.getChild("flvinfolist");
		Element flvurlElement = flvinfolistElement.getChild("flvurl");
		HttpGet requestGet = null;
		HttpEntity resEntity = null;
		
		Element resultcodeElement = root.getChild("resultcode");//分析resultcode
		
		Element filetypeElement = root.getChild("filetype");//分析filetype
		Element videotypeElement = root.getChild("videotype");//分析videotype
		Element isRealfilepathElement = root.getChild("isRealfilepath");//分析isRealfilepath
		Element refererElement = root.getChild("referer");//分析referer
		Element validElement = root.getChild("valid");//分析valid
		
		flvurlElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		flvurlElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					videoUrl.getMediaFileList().add(body);
				}
			}
		});
		resultcodeElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		resultcodeElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					videoUrl.setResultcode(body);
					if(!"0".endsWith(body)){
						try {
							throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
						} catch (KSException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		filetypeElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		filetypeElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					videoUrl.setFiletype(body);
				}
			}
		});
		refererElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		// For referer, videotype and isRealfilepath, a blank body leaves the field untouched, and
		// a non-numeric body stores 0. For example, "abc" gives 0, while " 2" also fails
		// Integer.parseInt because it is not trimmed, and gives 0.
		refererElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					try{
						videoUrl.setReferer(Integer.parseInt(body));
					}catch(NumberFormatException e){
						videoUrl.setReferer(0);
					}
				}
			}
		});
		videotypeElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		videotypeElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					try{
						videoUrl.setVideotype(Integer.parseInt(body));
					}catch(NumberFormatException e){
						videoUrl.setVideotype(0);
					}
				}
			}
		});
		isRealfilepathElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		isRealfilepathElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					try{
						videoUrl.setIsRealfilepath(Integer.parseInt(body));
					}catch(NumberFormatException e){
						videoUrl.setIsRealfilepath(0);
					}
				}
			}
		});
		validElement.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		validElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					videoUrl.setValid(ConvertUtil.NVL(body, -1));
				}
			}
		});
		// The URL is built exactly as in getVideos, so the two requests differ only in how the
		// reply is read.
		try {
			
			String serviceEntrance = PreferenceSetting.getServiceEntrance(app);
			serviceEntrance = StringUtil.replace(BaseInterfaceConstants.OBTAINVIDEOSERVICEPREFIX, ServiceConfig.defaultServiceEntrance, serviceEntrance);
			
			Log.v(TAG, " serviceEntrance = " + serviceEntrance);
			//添加访问凭证
        	String mAccessST = PreferenceSetting.getSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
        	serviceEntrance = StringUtil.replace(serviceEntrance, "flvcatServlet?", "flvcatServlet?s=" + mAccessST + "&partner=" + app.getString(R.string.partner)+"&packagename="+app.getPackageName()+"&t="+System.currentTimeMillis()+"&");
			
			serviceEntrance += URLEncoder.encode(playAddressServiceUrl);
			
			switch(filetype){
				case TYPE_UNKNOWN:
					serviceEntrance += "&hd=-1";
				break;
				case TYPE_FLV:
					serviceEntrance += "&hd=0";
				break;
				case TYPE_MP4:
					serviceEntrance += "&hd=1";
				break;
				case TYPE_M3U8:
					serviceEntrance += "&hd=2";
				break;
				case TYPE_FLV_SD:
					serviceEntrance += "&hd=3";
				break;
				case TYPE_MP4_SD:
					serviceEntrance += "&hd=4";
				break;
			}
			
            String token = "";
            try{
            	WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
            	WifiInfo wi = wm.getConnectionInfo();  
            	Log.v(TAG, "MacAddress = " + wi.getMacAddress());
            	token = StringUtil.md5(wi.getMacAddress()+DateUtil.getTimestamp());
            }catch(Exception e){
            	token = StringUtil.md5(DateUtil.getTimestamp());
            }
            serviceEntrance += "&token=" + token;
            
            serviceEntrance += "&key=" + StringUtil.genKey(app, playAddressServiceUrl);
            
			Log.v(TAG, "get flvs from " + serviceEntrance);
			
			serviceEntrance = serviceEntrance.replaceAll("\\^", "%5e");
			
			requestGet = new HttpGet(serviceEntrance);
    		requestGet.addHeader("Connection", "Keep-Alive");
    		requestGet.addHeader("referer", "w.mediasite.example");
    		
    		HttpClient httpclient = KSHttpClient.getHttpClient();
            HttpResponse response = httpclient.execute(requestGet);
    		if(String.valueOf(response.getStatusLine().getStatusCode()).startsWith("5")||
    				String.valueOf(response.getStatusLine().getStatusCode()).startsWith("4")){
    			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
    		}else if(!(String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2"))){
    			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
    		}
    		
    		resEntity = response.getEntity();
    		InputStream is = resEntity == null ? null : resEntity.getContent();
			parse(is, root.getContentHandler());
	    	
		} catch (MalformedURLException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (IOException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (SAXException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		} catch (KSException e) {
			throw e;
		} catch (Exception e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		} 
		// The result is never null. Every failure leaves this method as a KSException.
		return videoUrl;
	}
	
	/**
	 * Returns null for a null asset. The iid parameter is sent only for a non-parent asset, yet
	 * the key always covers type, id and item id. For example, type "tv", id 12 and item 3 are
	 * signed as "tv_12_3".
	 */
	public static ArrayList<String> getPlayUrls(VideoAsset videoAsset, Application app){
		ArrayList<String> playUrls = null;
		
		if(videoAsset != null){
			//添加访问凭证
            String mAccessST = PreferenceSetting.getSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
            String playUrlServicePrefix = StringUtil.replace(BaseInterfaceConstants.PLAYURLSERVICEPREFIX, "playdetail_new.jsp?", 
            		"playdetail_new.jsp?s=" + mAccessST + "&partner=" + app.getString(R.string.partner) + "&");
            String playUrlService = playUrlServicePrefix+"type=" + videoAsset.getAssetType() + "&id=" + videoAsset.getAssetId();
            if(!videoAsset.isParentAsset()){
            	playUrlService += "&iid=" + videoAsset.getItemId();
            }
            playUrlService += "&key=" + StringUtil.genKey(app, videoAsset.getAssetType()+"_"+videoAsset.getAssetId()+"_"+videoAsset.getItemId());
            
            playUrls = getPlayUrls(playUrlService, app);
		}
		return playUrls;
	}
	
	/**
	 * Collects the text of each DOCUMENT/asset/playurls/url element. A null stream gives an empty
	 * list, while any exception, including one midway through parsing, gives null and drops
	 * partial results.
	 */
	private static ArrayList<String> getPlayUrls(String playUrlService, Application app){
		Log.v(TAG, "Getting playUrls at " + playUrlService);
		InputStream inputStream;
		ArrayList<String> playUrls = null;
		RootElement root = new RootElement("DOCUMENT");
		playUrls = new ArrayList<String>();
		// An alias for the listener, because playUrls itself is reassigned in the catch block and
		// so cannot be captured.
		final ArrayList<String> list = playUrls;
		Element asset = root.getChild("asset");
		Element playurls = asset.getChild("playurls");
		Element url = playurls.getChild("url");
		url.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		url.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					// The split uses the regex \\| because a bare | means alternation. The body is
					// trimmed as a whole, but segments are added untrimmed. For example, " a | |b
					// " yields "a " and "b", and the blank middle segment is dropped.
					if(body.contains("|")){
						Log.v(TAG, "body contains |");
						String[] segments = body.trim().split("\\|");
						for(int i=0;i<segments.length;i++){
							if(segments[i] != null && !segments[i].trim().equals("")){
								Log.v(TAG, "Segment "+i+":"+segments[i]);
								list.add(segments[i]);
							}
						}
					}else{
						list.add(body.trim());
					}
				}
			}
		});
		
		try {
			inputStream = KSHttpClient.getStreamFromGet(playUrlService);
			if(inputStream != null){
				parse(inputStream, root.getContentHandler());
			}else{
				Log.v(TAG, "inputStream is null: " + playUrlService);
			}
		} catch (Exception e) {
			playUrls = null;
		} 
		
		return playUrls;
	}
	
	/**
	 * The key is computed from type, id and item id. The iid parameter is added only when itemId
	 * is greater than 0, so 0 or a negative id is signed but not sent. Unlike getPlayUrls, no
	 * partner is added, and priority and package name are.
	 */
	public static VideoDetailInfo getNewPlayUrls(long assetId, String assetType, long itemId, final Application app){
		//添加访问凭证
        String mAccessST = PreferenceSetting.getSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
        String playUrlServicePrefix = StringUtil.replace(BaseInterfaceConstants.PLAYURLSERVICEPREFIX, "playdetail_new.jsp?", "playdetail_new.jsp?s=" + mAccessST + "&");
        String playUrlService = playUrlServicePrefix+"type=" + assetType + "&id=" + assetId;
        playUrlService += "&priority=" + PreferenceSetting.getSystemconfigPriority(app);
        playUrlService += "&key=" + StringUtil.genKey(app, assetType+"_"+assetId+"_"+itemId);
        if(itemId > 0){
        	playUrlService += "&iid=" + itemId;
        }
        playUrlService += "&packagename="+app.getPackageName();
        
        return getNewPlayUrls(playUrlService, app);
	}
	
	/**
	 * Same query as the id-based overload, except that iid depends on isParentAsset rather than on
	 * itemId being positive. Returns null for a null asset.
	 */
	public static VideoDetailInfo getNewPlayUrls(VideoAsset videoAsset, final Application app){
		VideoDetailInfo videoDetailInfo = null;
		
		if(videoAsset != null){
			//添加访问凭证
            String mAccessST = PreferenceSetting.getSharedPreferences(app, AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
            String playUrlServicePrefix = StringUtil.replace(BaseInterfaceConstants.PLAYURLSERVICEPREFIX, "playdetail_new.jsp?", "playdetail_new.jsp?s=" + mAccessST + "&");
            String playUrlService = playUrlServicePrefix+"type=" + videoAsset.getAssetType() + "&id=" + videoAsset.getAssetId();
            playUrlService += "&priority=" + PreferenceSetting.getSystemconfigPriority(app);
            playUrlService += "&key=" + StringUtil.genKey(app, videoAsset.getAssetType()+"_"+videoAsset.getAssetId()+"_"+videoAsset.getItemId());
            if(!videoAsset.isParentAsset()){
            	playUrlService += "&iid=" + videoAsset.getItemId();
            }
            playUrlService += "&packagename="+app.getPackageName();
            
            videoDetailInfo = getNewPlayUrls(playUrlService, app);
		}
		return videoDetailInfo;
	}
	
	/**
	 * Parses UTF-8 XML into the android.sax handler with the platform's namespace-aware SAX parser.
	 */
	private static void parse(InputStream in, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// android.sax matches elements by namespace URI and local name, which the namespace-aware
		// parser supplies. The elements here are created without a namespace.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		// The byte stream is decoded as UTF-8.
		source.setEncoding("UTF-8");
		reader.parse(source);
	}

	/**
	 * The PlayUrl being filled for the playurl element currently open. It is replaced at each
	 * playurl start and read by the child listeners in getNewPlayUrls.
	 */
	private static PlayUrl playUrl = null;
	
	/**
	 * Fills one VideoDetailInfo with the asset's rating fields and a PlayUrl list. A null stream
	 * yields an empty list, and any exception, such as a non-numeric hd value, yields null.
	 */
	private static VideoDetailInfo getNewPlayUrls(String playUrlService, final Application app){
		Log.v(TAG, "Getting playUrls at " + playUrlService);
		InputStream inputStream;
		RootElement root = new RootElement("DOCUMENT");
		final VideoDetailInfo videoDetailInfo = new VideoDetailInfo();
		final ArrayList<PlayUrl> urls = new ArrayList<PlayUrl>();
		Element asset = root.getChild("asset");
		Element playurls = asset.getChild("playurls");
		Element playurl = playurls.getChild("playurl");
		// A fresh PlayUrl at each playurl start makes resourcecode, hd, ipad and url write to that
		// entry only, so values never carry over between entries.
		playurl.setStartElementListener(new StartElementListener(){ 
			@Override 
			public void start(Attributes attrs) { 
				playUrl = new PlayUrl();
			} 
		});
		playurl.setEndElementListener(new EndElementListener(){ 
			@Override 
			public void end() { 
				
			} 
		});
		
		// The goodrate, badvoter and goodvoter values are direct children of asset. They are
		// stored trimmed, and an empty body is stored as an empty string.
		Element goodrate = asset.getChild("goodrate");
		goodrate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					videoDetailInfo.setGoodrate(body.trim());
				}
			}
		});
		
		Element badvoter = asset.getChild("badvoter");
		badvoter.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					videoDetailInfo.setBadvoter(body.trim());
				}
			}
		});
		
		Element goodvoter = asset.getChild("goodvoter");
		goodvoter.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					videoDetailInfo.setGoodvoter(body.trim());
				}
			}
		});
		
		Element resourcecode = playurl.getChild("resourcecode");
		resourcecode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					playUrl.setResourcecode(body.trim());
				}
			}
		});
		
		Element hd = playurl.getChild("hd");
		hd.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					// hd and ipad bodies are parsed with Integer.parseInt. A non-numeric body
					// throws out of parse, and the method then returns null.
					playUrl.setHd(Integer.parseInt(body.trim()));
				}
			}
		});
		
		Element ipad = playurl.getChild("ipad");
		ipad.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null) {
					playUrl.setIpad(Integer.parseInt(body.trim()));
				}
			}
		});
		
		// The url listener decides what is added. A playurl with no non-blank url adds nothing,
		// even when its other fields are set.
		Element url = playurl.getChild("url");
		url.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		url.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					if(body.contains("|")){
						Log.v(TAG, "body contains |");
						// Each non-blank segment becomes its own entry, a copy of the current
						// playUrl with that segment as its url.
						String[] segments = body.trim().split("\\|");
						for(int i=0;i<segments.length;i++){
							if(segments[i] != null && !segments[i].trim().equals("")){
								Log.v(TAG, "Segment "+i+":"+segments[i]);
								PlayUrl segment = new PlayUrl();
								segment.setResourcecode(playUrl.getResourcecode());
								segment.setHd(playUrl.getHd());
								segment.setIpad(playUrl.getIpad());
								segment.setUrl(segments[i]);
								urls.add(segment);
							}
						}
					}else{
						// Here the live object itself is added, so fields that follow url still
						// change it. Two url elements in one playurl add the same object twice,
						// both holding the last url.
						playUrl.setUrl(body.trim());
						urls.add(playUrl);
					}
				}
			}
		});
		
		// VideoDetailInfo is filled during parse, and the url list is attached afterwards.
		try {
			inputStream = KSHttpClient.getStreamFromGet(playUrlService);
			if(inputStream != null){
				parse(inputStream, root.getContentHandler());
			}else{
				Log.v(TAG, "inputStream is null: " + playUrlService);
			}
		} catch (Exception e) {
			return null;
		} 
		// The list is attached even when empty, so callers get a non-null list whenever the method
		// returns an object.
		videoDetailInfo.setUrls(urls);
		return videoDetailInfo;
	}
	
}
