/*
 * Shows the detail screen for one video asset. It resolves the asset from intent extras or saved
 * keys, then turns its play and download sources into buttons that remember the source last used.
 * initData must run before initUI, because initUI reads asset and parentAsset. getPlayUrl fills
 * the shared siteUrls on a worker thread and posts MSG_PLAYURLS to myViewUpdateHandler, which
 * enables those buttons. Vote, favorite, check-in, share and push actions call remote endpoints
 * and report back through two Handlers or Asynchronous callbacks, and a DownloadService is started
 * and bound in onCreate and unbound in onDestroy.
 */
package com.allavel.httvapp;

import com.allavel.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.CloudShare.PushContent;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.MemoryStatus;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PlayUrl;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.SiteUrls.SiteUrl;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.common.entity.VideoDetailInfo;
import com.allavel.common.entity.VideoUrl;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.ShareFactory;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.history.UserHistoryService;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;
import com.allavel.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetActivity extends Activity {
	private String TAG = "AssetActivity";
	private AssetActivity _context;
	private Bundle savedInstanceStateBundle;
	
	/**
	 * MSG_PLAYURLS, MSG_STORAGE_STATUS_ERROR and MSG_TOAST are the what codes for
	 * myViewUpdateHandler, and the next four belong to myVoteUpdateHandler. The two sets reuse the
	 * values 0 to 2, which works only because every message is obtained for one specific handler.
	 */
	private final int MSG_PLAYURLS = 0;
	private final int MSG_STORAGE_STATUS_ERROR = 1;
	private final int MSG_TOAST = 2;
	/**
	 * In myVoteUpdateHandler, MSG_SHOW and MSG_VOTE both reach the switch's default branch and
	 * redraw the rating. Only MSG_VOTE also records that this device has voted on the asset.
	 */
	private final int MSG_SHOW = 0;
	private final int MSG_VOTE = 1;
	private final int MSG_ALVOTE = 2;
	private final int MSG_NETWORK_PROBLEM = 3;
    
    /**
     * asset is the entry being shown. parentAsset is the "_0" entry with the same key prefix,
     * found by initData. Favorites, vote shares and history use parentAsset when it is set and
     * otherwise assign asset to it.
     */
    private VideoAsset asset = null;
    private VideoAsset parentAsset = null;
    private LocalActivityManager localActivityManager = null;
    private ImageView imageView = null;
	public String displayName = "";
	/**
	 * assetKey and assetType identify the asset in VideoAssetMap. onSaveInstanceState writes them
	 * to the bundle, and initData reads them back from it when there is no intent.
	 */
	private String assetKey = "";
	private String assetType = "";
	
	protected final int CONTINUAL_PLAY_REQUEST = 1;
	/**
	 * Autoplay is a three-state value. It stays INIT until initData reads the intent extra
	 * "immediatePlay", is TRUE when the caller asked for playback as soon as the sources load, and
	 * is FALSE once myViewUpdateHandler has handled a message.
	 */
	protected static int IMMEDIATE_PLAY_INIT = 0;
	protected static int IMMEDIATE_PLAY_TRUE = 1;
	protected static int IMMEDIATE_PLAY_FALSE = 2;
    protected int immediatePlay = IMMEDIATE_PLAY_INIT;
    
    /**
     * downloadService is non-null only between onServiceConnected and onServiceDisconnected, so
     * download() has to check it. mIsBound keeps doUnbindService from unbinding when binding
     * threw.
     */
    private DownloadService downloadService = null;
    private ServiceConnection mConnection = null;
    private boolean mIsBound = false;
    
    /**
     * Holds the play and download source lists. The getPlayUrl thread writes it, and the view
     * handler and button listeners read it on the UI thread.
     */
    SiteUrls siteUrls = new SiteUrls();
    
	public VideoAsset getAsset() {
		return asset;
	}

	public void setAsset(VideoAsset asset) {
		this.asset = asset;
	}
	
	/**
	 * Lets worker code show a toast: the text is posted as a MSG_TOAST message to
	 * myViewUpdateHandler, which shows it on the thread that handler belongs to. Like any message
	 * to that handler, it also runs the immediate-play check at the end of handleMessage. A toast
	 * that arrives before the sources load therefore uses up a pending autoplay request while the
	 * watch button is still disabled.
	 */
	private void sendToastMessage(String content){
		Message message = Message.obtain(myViewUpdateHandler);
		message.what = MSG_TOAST; 
		message.obj = content;
		message.sendToTarget();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        _context = this;
        savedInstanceStateBundle = savedInstanceState;
        NavigationBar.setup(this);
        // The manager receives the same saved state as this activity through dispatchCreate, right
        // after it is created.
        setLocalActivityManager(new LocalActivityManager(this, false));
        getLocalActivityManager().dispatchCreate(savedInstanceState);
        //修改进度条样式
        ProgressBar pgb = (ProgressBar) findViewById(R.id.pgbrating);
        Drawable drb = this.getResources().getDrawable(R.drawable.voteprogress);   
        pgb.setProgressDrawable(drb); 
        // A loading placeholder stays in place until initUI sets the real bitmap.
        imageView = (ImageView)findViewById(R.id.assetImage);
        if (imageView != null) {
        	imageView.setImageResource(R.drawable.loading144_80);
        }
        Button shareBtn = (Button) this.findViewById(R.id.share_button);
    	if(shareBtn != null){
    		shareBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The shared text is the asset's display name, its web view URL, and the app
					// name followed by the app URL resource. The chooser takes this activity's
					// title. It reads asset at click time, so initData must already have resolved
					// one.
					Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			        String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),asset.getAssetKey(),_context);
			        String text = getAsset().getDisplayName((Application)_context.getApplicationContext()) + " " + viewurl + " From " + getString(R.string.app_name) + getString(R.string.app_url);
			        intent.putExtra(Intent.EXTRA_TEXT, text);
			        startActivity(Intent.createChooser(intent, getTitle()));
				}
			});
    	}
        // The connection object is built once per activity instance, and its two callbacks are the
        // only code that writes downloadService.
        if (mConnection == null) {
			mConnection = new ServiceConnection() {
				
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					downloadService = ((DownloadService.DownloadBinder) service).getService();
		    		Log.v(TAG, "downloadService is connected");
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className) {
					downloadService = null;
		    		Log.v(TAG, "downloadService is disconnected");
				}
				
			};
		}
        doBindService();
    }
    
    /**
     * startService runs before bindService, so the service stays running as a started service
     * after this activity unbinds in onDestroy. BIND_AUTO_CREATE creates the service for the
     * binding if it is not already running.
     */
    void doBindService() {
		try{
	    	startService(new Intent(this, DownloadService.class));
			if (bindService(new Intent(this, 
		    		DownloadService.class), mConnection, Context.BIND_AUTO_CREATE)) {
		    	Log.v(TAG, "succeeding in binding service");
		    } else {
		    	Log.v(TAG, "failed in binding service");
		    }
	    	mIsBound = true;
		}catch(Exception e){
			mIsBound = false;
		}
	}

	/**
	 * Unbinds only when doBindService finished without an exception, so onDestroy can call this
	 * unconditionally.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
    
	/**
	 * The detail lookup runs on a new thread, which then posts two messages. MSG_PLAYURLS goes to
	 * myViewUpdateHandler once siteUrls is filled. A vote message built from the same detail
	 * record goes to myVoteUpdateHandler.
	 */
	public void getPlayUrl() {
		new Thread() {
			@Override
			public void run() {
				VideoDetailInfo videoDetailInfo = ObtainVideoService.getNewPlayUrls(asset, getApplication());
				ArrayList<PlayUrl> urls = null;
				if(videoDetailInfo != null){
					urls = videoDetailInfo.getUrls();
				}
				SiteConfigs siteConfigs = SystemConfigs.instance(getApplication()).getSiteConfigs();
				// newInitialize is called even when urls is null, so siteUrls is reset on every
				// call before the handler reads it.
				siteUrls.newInitialize(urls, siteConfigs, getApplication());
				Message message = Message.obtain(myViewUpdateHandler);
				message.what = MSG_PLAYURLS; 
				// arg1 records whether any URLs came back (1) or none did (0). The MSG_PLAYURLS
				// branch of myViewUpdateHandler does not read it.
				if(urls != null){
					message.arg1 = 1;
				}else{
					message.arg1 = 0;		
				}
				message.sendToTarget();
				
				//更新投票
				Message m = Message.obtain(myVoteUpdateHandler);
				// All three vote fields must be present. If the detail lookup failed or any field
				// is missing, MSG_NETWORK_PROBLEM makes the rating text show the no-vote label.
				// Otherwise the raw values travel in a map as MSG_SHOW, which displays them
				// without recording a vote.
				if(videoDetailInfo == null || videoDetailInfo.getBadvoter() == null || videoDetailInfo.getGoodvoter() == null || videoDetailInfo.getGoodrate() == null){
					m.what = MSG_NETWORK_PROBLEM;
				}else{
					Map votemes = new HashMap();
					votemes.put("goodrate", videoDetailInfo.getGoodrate());
					votemes.put("badvoter", videoDetailInfo.getBadvoter());
					votemes.put("goodvoter", videoDetailInfo.getGoodvoter());
					m.obj = votemes;
					m.what = MSG_SHOW;
				}
				m.sendToTarget();
			}
		}.start();
	}
	
	//更新投票显示
	Handler myVoteUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {					
			ProgressBar pgb = (ProgressBar) findViewById(R.id.pgbrating);
			TextView txtrating = (TextView) findViewById(R.id.txtratingNum);
			final String PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
	        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			switch(msg.what){
			default: 
				Map vote = (Map) msg.obj;
				if(vote != null){	
					// goodrate is a fraction that truncation turns into a whole percent: 0.756
					// gives progress 75. With badvoter 1 and goodvoter 3, the text reads "75%/4"
					// plus the voter suffix, the bar is set to 75 and the secondary layer to 100.
					// When both counts are zero, the no-vote label replaces the numbers and the
					// bar is left untouched.
					double goodrate = Double.parseDouble(vote.get("goodrate").toString());
					int progress = (int) (goodrate * 100);
					int badvoter = Integer.parseInt(vote.get("badvoter").toString().trim());
					int goodvoter = Integer.parseInt(vote.get("goodvoter").toString().trim());
					if(badvoter == 0 && goodvoter == 0 ){
						txtrating.setText(R.string.novote);
					}else{								
						txtrating.setText(progress+"%"+"/" +(badvoter + goodvoter) +"人投票");				
						pgb.setProgress(progress);
						pgb.setSecondaryProgress(100);
					}
					// After a successful vote, the asset id is stored as a key with value "vote"
					// in the NEW_PREFS_NAME preferences. getVote checks that key to refuse a
					// second vote from this device.
					SharedPreferences.Editor editor = settings.edit();
					if(msg.what == MSG_VOTE){
						//投票成功后更新cookie
						editor.putString(getAsset().getAssetId()+"", "vote");		
						editor.commit();			
					}
				}
				break;
			case MSG_NETWORK_PROBLEM:
				// Only this branch checks txtrating for null; the other branches assume the layout
				// contains it.
				if(txtrating != null){
					txtrating.setText(R.string.novote);
				}
				break;
			case MSG_ALVOTE:
				txtrating.setText(getString(R.string.alreadyvote));
				break;				
			}
		
			super.handleMessage(msg);					
		}
	};
	
	//更新视图 MSG_PLAYURLS
	Handler myViewUpdateHandler = new Handler() {
		// Every message re-finds the four buttons, whatever its what code, because the
		// immediate-play check after the switch needs watchNowButton.
		public void handleMessage(Message msg) {
			Button watchNowButton;
			Button moreWatchNowButton;
			String watchNowLabel;
	        Button downloadNowButton;
	        Button moreDownloadNowButton;
	        String downloadNowLabel;
			
			watchNowButton = (Button)findViewById(R.id.watchnowbutton);
			moreWatchNowButton = (Button)findViewById(R.id.morewatchnowbutton);
			watchNowLabel = _context.getString(R.string.watchNowLabel);
	        downloadNowButton = (Button)findViewById(R.id.downloadnowbutton);
	        moreDownloadNowButton = (Button)findViewById(R.id.moredownloadnowbutton);
	        downloadNowLabel = _context.getString(R.string.downloadNowLabel);
	        
			switch (msg.what) {
			case MSG_PLAYURLS:
				if(siteUrls != null){
					// Picks the source named on the main watch button. The LASTPLAYASSET value for
					// this asset id is "resourceCode,urlType", for example "abc,3". The loop walks
					// from the end and stops at the first match. With no match it runs down to
					// index 0, so siteUrl ends as the first source. With no stored value, temp
					// holds two nulls, equals(null) is false and parseInt is never reached.
					ArrayList<SiteUrl> playUrls = siteUrls.getPlayUrls();
					String lastPlayResource = PreferenceSetting.getSharedPreferences((Context)_context, InterfaceConstants.LASTPLAYASSET, asset.getAssetId()+"");
					String[] temp = new String[2];
					if(lastPlayResource != null){
						temp = lastPlayResource.split(",");
					}
					SiteUrl siteUrl = null;
					for(int i = playUrls.size() - 1; i >= 0; i--){
						siteUrl = playUrls.get(i);
						if(siteUrl.getResouceCode().equals(temp[0]) && siteUrl.getUrlType() == Integer.parseInt(temp[1])){
						    break;
						}
					}
					// Zero sources disables both buttons. One source labels and enables only the
					// main button. Two or more also enable the "more" button, which opens the full
					// chooser.
					switch(playUrls.size()){
					case 0 :
						watchNowButton.setEnabled(false);
						moreWatchNowButton.setEnabled(false);
						break;
					case 1 :
						watchNowLabel += "[" + siteUrl.getDisplayName() + "]";
						watchNowButton.setText(watchNowLabel);
						Log.v(TAG, "watchNowLabel is: " + watchNowLabel);
						watchNowButton.setEnabled(true);
						moreWatchNowButton.setEnabled(false);
						break;
					default :
						watchNowLabel += "[" + siteUrl.getDisplayName() + "]";
						watchNowButton.setText(watchNowLabel);
						Log.v(TAG, "watchNowLabel is: " + watchNowLabel);
						watchNowButton.setEnabled(true);
				        moreWatchNowButton.setText(_context.getString(R.string.moreWatchNowLabel));
				        moreWatchNowButton.setEnabled(true);
						break;
					}
					// The download list goes through the same last-source matching. Watching and
					// downloading store the same preference key, so both main buttons name
					// whichever source was used last for either action.
					ArrayList<SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
					temp = new String[2];
					if(lastPlayResource != null){
						temp = lastPlayResource.split(",");
					}
					siteUrl = null;
					for(int i = downloadUrls.size() - 1; i >= 0; i--){
						siteUrl = downloadUrls.get(i);
						if(siteUrl.getResouceCode().equals(temp[0]) && siteUrl.getUrlType() == Integer.parseInt(temp[1])){
						    break;
						}
					}
					switch(downloadUrls.size()){
					case 0 :
						downloadNowButton.setEnabled(false);
						moreDownloadNowButton.setEnabled(false);
						break;
					case 1 :
						downloadNowLabel += "[" + siteUrl.getDisplayName() + "]";
				        downloadNowButton.setText(downloadNowLabel);
						downloadNowButton.setEnabled(true);
						moreDownloadNowButton.setEnabled(false);
						break;
					default :
						downloadNowLabel += "[" + siteUrl.getDisplayName() + "]";
				        downloadNowButton.setText(downloadNowLabel);
						downloadNowButton.setEnabled(true);
				        moreDownloadNowButton.setText(_context.getString(R.string.moreDownloadNowLabel));
				        moreDownloadNowButton.setEnabled(true);
						break;
					}
				}
				//更新片源数量
				TextView numOfSources = (TextView) findViewById(R.id.numberOfSources);
				// Every "0" character in the label resource is replaced by the number of download
				// sources. With 3 sources, a label holding a single "0" shows 3.
				numOfSources.setText(_context.getString(R.string.number_of_sources_label).replace("0", ""+siteUrls.getDownloadUrls().size()));				
				break;
			case MSG_STORAGE_STATUS_ERROR :
				Toast.makeText(_context, getString(R.string.msg_storage_state_error), Toast.LENGTH_LONG).show();
				break;
			case MSG_TOAST :
				String toastString = (String)msg.obj;
  			    Toast.makeText(_context, toastString, Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
			// Autoplay runs at most once. The first message handled while immediatePlay is TRUE
			// sets it to FALSE and clicks the watch button only if the sources have enabled it.
			// Every later message keeps it at FALSE.
			if(immediatePlay == IMMEDIATE_PLAY_TRUE){
	        	immediatePlay = IMMEDIATE_PLAY_FALSE;
	        	if(watchNowButton.isEnabled()){
	        		watchNowButton.performClick();
	        	}
	        }else{
	        	immediatePlay = IMMEDIATE_PLAY_FALSE;
	        }
		}
	    };
    
    /**
     * type is sent to the vote endpoint: the like and dislike buttons pass "1" and "2", and "0"
     * skips the share post. When isshow is true, the current tally is fetched and shown even if
     * this device already voted, ending as MSG_SHOW. When it is false, the call is a real vote: it
     * is refused with MSG_ALVOTE if the asset id is already stored, and otherwise ends as
     * MSG_VOTE, which stores the id.
     */
    public void getVote(final String type, boolean isshow){
    	TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// When the telephony service gives no device id, the current time in milliseconds is sent
		// instead, so such requests carry a different id each time.
		String deviceId = tm.getDeviceId();
		if(deviceId == null || deviceId.trim().length() == 0){
			deviceId = String.valueOf(System.currentTimeMillis());
		}
		String mac = "";
		// Any failure while reading the Wi-Fi MAC address leaves mac as an empty string.
		try {
			WifiManager wifi = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo info = wifi.getConnectionInfo(); 
			mac = info.getMacAddress(); 
		} catch (Exception e1) {}
    	
		final String OLD_PREFS_NAME = InterfaceConstants.PREFS_NAME;
		final String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
        // Migrates votes kept in the older preferences file. When that file exists, its keys are
        // joined with commas in key-set order (keys 12 and 34 give "12,34"), the trailing comma is
        // cut, and the list is posted by commitHistoryVote. The file is deleted only after the
        // server accepts the list, so until then the upload repeats on every getVote call.
        File file = new File("/data/data/" + getPackageName().toString() + "/shared_prefs", OLD_PREFS_NAME+".xml");
        if(file.exists()){
        	SharedPreferences settings = getSharedPreferences(OLD_PREFS_NAME, 0);
            String assetids = "";
            String temp[] = settings.getAll().keySet().toArray(new String[settings.getAll().size()]);
            for(int i = 0; i < temp.length; i++){
            	assetids += String.valueOf(temp[i]) + "," ;
            }
            if(assetids.length() > 0){
            	assetids = assetids.substring(0, assetids.length() - 1);
            }
        	String usercode = UserService.getInstance().getUsername();
			commitHistoryVote(file, assetids, usercode, deviceId, mac);
        }
		final SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, 0);
		String assetid = getAsset().getAssetId()+"";
		String cookValue = settings.getString(assetid, "");
		Log.v("message", "type:"+type + "assetid="+assetid+"cookValue="+cookValue);
		if(!isshow &&  !"".equals(cookValue)){
			Message m = Message.obtain(myVoteUpdateHandler);
			m.what = MSG_ALVOTE;
			m.sendToTarget();
		}else{
			final String temptext = type;
			// Each parameter starts with "&", so VOTEURL is expected to already carry a query
			// string. The values are appended as they are, without encoding.
			final String voteUrl = InterfaceConstants.VOTEURL + "&assetid="+assetid+"&assettype="+ getAsset().getAssetType()+"&type="+type+
					"&usercode="+UserService.getInstance().getUsername()+"&deviceid="+deviceId+"&mac="+mac;				
			Log.v("sentvoteUrl=", voteUrl);
			final String usercode = UserService.getInstance().getUsername();
			final String aDeviceId = deviceId;
			final String aMac = mac;
			
			new Thread() {
				@Override
				public void run() {
					// The request and the JSON parse run on their own thread. Any failure,
					// including a missing goodrate, badvoter or goodvoter field, posts
					// MSG_NETWORK_PROBLEM and returns. The map also carries type, usercode,
					// deviceid and mac, which the handler does not read.
					Map votemes= new HashMap();
					Message m = Message.obtain(myVoteUpdateHandler);
					try {
						JSONObject json = new JSONObject(KSHttpClient.getStringFromGet(voteUrl));
						votemes.put("goodrate", json.get("goodrate").toString());
						votemes.put("badvoter", json.get("badvoter").toString());
						votemes.put("goodvoter", json.get("goodvoter").toString());
						votemes.put("type", type);
						votemes.put("usercode", usercode);
						votemes.put("deviceid", aDeviceId);
						votemes.put("mac", aMac);
					} catch (Exception ex) {
						ex.printStackTrace();
						m.what = MSG_NETWORK_PROBLEM;
						m.sendToTarget();
						return;
					}
					int msgtemp = MSG_VOTE;
					if(isshow){ msgtemp = MSG_SHOW;}
					m.what = msgtemp;
					m.obj = votemes;
					m.sendToTarget();
				}
			}.start();
			// A real like or dislike also posts a share through ShareFactory with sync type 1.
			// Type "1" adds one verdict suffix, and any other non-"0" type adds the other. The
			// post is sent right after the thread starts, without waiting for the server, and
			// names parentAsset, falling back to asset.
			if(!temptext.equals("0")){
				String v;
				if(temptext.equals("1")){
					v = ",好片";
				}else{v = ",烂片";}
				if(parentAsset == null) parentAsset = asset;
				String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(),parentAsset.getAssetKey(),_context);
				String mytext = "评价了  "+parentAsset.getAssetName()+ v +"! #视频快手分享# "+viewurl;
				ShareFactory sf = ShareFactory.getInstance();
				sf.sync(mytext, 1, _context,parentAsset.getSmallPhotoImageUrl());
			}
		}
    }
    
    /**
     * Posts the joined asset ids, user code, device id and mac as form fields on a new thread. The
     * old preferences file is deleted only after a 200 reply whose body is exactly "ok" once CRLF
     * pairs are removed. Any other status, body or exception leaves the file in place, and the
     * connection is released in every case.
     */
    private void commitHistoryVote(final File file,final String assetids,final String usercode, final String deviceid, final String mac){
    	String url = InterfaceConstants.HISTORYVOTEURL;
    	final NameValuePair[] data = {
			new NameValuePair("assetids", assetids),
			new NameValuePair("usercode", usercode),
			new NameValuePair("deviceid", deviceid),
			new NameValuePair("mac", mac)
		};
    	new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new HttpClient();
				PostMethod postMethod = new PostMethod(url);
				postMethod.setRequestBody(data);
				try {
					int statusCode = httpClient.executeMethod(postMethod);
					if(statusCode == HttpStatus.SC_OK){
						String str = StringUtil.replace(postMethod.getResponseBodyAsString(), "\r\n", "");
						if("ok".equals(str)){
							file.delete();
						}
					}
				} catch (Exception ex) {
				} finally {
					postMethod.releaseConnection();
				}
			}
		}.start();
    }
	
	/**
	 * The first download asks where media files should go. The "firstsetting_mediafiledir" flag
	 * records that this was answered; until then a dialog shows the media root directory with its
	 * free and total space. Once the flag is set, calls only check storage and then download.
	 */
	public void startDownload(final SiteUrl siteUrl){
    	if(PreferenceSetting.preferenceManagerContains(getApplication(), "firstsetting_mediafiledir") == false){
    		String ksMediaFileRootDir = com.allavel.common.ConvertUtil.NVL(PreferenceSetting.getMediaFileDir(),"");
    		// When the stored path ends with the app's download-folder string D, that suffix is
    		// cut to show the parent directory: "/sdcard/" + D becomes "/sdcard/". A trailing
    		// slash is added if the cut leaves none.
    		if(ksMediaFileRootDir.endsWith(getString(R.string.kuaishou_downloadDir))){
    			ksMediaFileRootDir = ksMediaFileRootDir.substring(0,ksMediaFileRootDir.lastIndexOf(getString(R.string.kuaishou_downloadDir)));
    			if(!ksMediaFileRootDir.endsWith("/")){
    				ksMediaFileRootDir += "/";
    			}
    		}
    		Log.v(TAG, "ksMediaFileRootDir = " + ksMediaFileRootDir);
    		String message = StringUtil.replace(getString(R.string.quicksetting_download_mediafilepath_message),"{mediafiledir}",ksMediaFileRootDir);

    		String freesize = MemoryStatus.getAvailableExternalMemorySizeText(ksMediaFileRootDir);
    		String totalsize = MemoryStatus.getTotalExternalMemorySizeText(ksMediaFileRootDir);
			String mediafiledirinfo= "";
			// When both sizes read "0B", the space text becomes a warning that downloading may
			// fail instead of showing free and total space.
			if("0B".equals(freesize) && "0B".equals(totalsize)){
				mediafiledirinfo = "空间0B 可能无法下载";
			}else{
				mediafiledirinfo = "可用" + freesize + "/共" + totalsize;
			}
			message = StringUtil.replace(message, "{mediafiledirinfo}", mediafiledirinfo);
    		
	    	AlertDialog dlg = new AlertDialog.Builder(AssetActivity.this)
			.setIcon(R.drawable.ksicon)
			.setTitle(R.string.quicksetting_download_mediafilepath_title)
			.setMessage(message)
			.setNegativeButton(R.string.quicksetting_download_mediafilepath_yes,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if(!PreferenceSetting.checkStorage()){
								Message message = Message.obtain(myViewUpdateHandler);
								message.what = MSG_STORAGE_STATUS_ERROR; 
				    			message.sendToTarget();
							}else{
								PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, "firstsetting_mediafiledir", "1");
				    			download(siteUrl);
							}
						}
			})
			.setPositiveButton(R.string.quicksetting_download_mediafilepath_no,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, "firstsetting_mediafiledir", "1");
							Intent intent = new Intent();            
							intent.setClass(AssetActivity.this, PreferenceSettingActivity.class);
							startActivity(intent);
						}
			})
			.create();
			dlg.show();
    	}else{
    		if(!PreferenceSetting.checkStorage()){
				Message message = Message.obtain(myViewUpdateHandler);
				message.what = MSG_STORAGE_STATUS_ERROR; 
    			message.sendToTarget();
			}else{
				download(siteUrl);
			}
    	}
	}
	
	/**
	 * Records a history entry for parentAsset (or asset), then resolves the real media URLs for
	 * the chosen source inside an Asynchronous job that shows a loading message. If the resolve
	 * yields no media files, the job ends with the parse-failure toast. Otherwise a
	 * DownloadTaskEntity built from asset's fields goes to the bound service after
	 * initializeDownloadTasks. A tap made before the binding connects gets the "downloadService is
	 * null." toast instead.
	 */
	private void download(final SiteUrl siteUrl) {
		VideoAsset aVideoAsset = parentAsset == null ? asset : parentAsset;
		long assetIdx = 0;
		String showtime = "";
		if(asset!=null){
			assetIdx = asset.getAssetIdX();
			showtime = asset.getShowTime();
		}
		UserHistoryService userHistoryService = UserHistoryService.getInstance();
		userHistoryService.recordHistory(aVideoAsset,
		    	"android", getString(R.string.appcode), 
		    	"2",
		    	this,
		    	assetIdx,showtime);
		
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg("下载视频文件获取中...");
		
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url, getApplication(), siteUrl.urlType);
				if (videoUrl == null || (videoUrl.getMediaFileList() == null || videoUrl.getMediaFileList().size() <= 0)) {
					sendToastMessage(getString(R.string.flvcat_exception_parsefail));
					return 0;
				}
				String videoName = asset.getDisplayName(getApplication());
				if(videoName == null) videoName = "";
				int videoType = siteUrl.urlType;
				String refererPage = siteUrl.url;
				String fileType = videoUrl.getFiletype();
				long assetId = asset.getAssetId();
				int assetType = com.allavel.common.ConvertUtil.NVL(asset.getAssetType(), 0);
				long itemId = asset.getItemId();
				long idx = asset.getAssetIdX();
				String showtime = asset.getShowTime();
				if (downloadService != null && refererPage != null) {
					downloadService.initializeDownloadTasks();
					DownloadTaskEntity taskEntity = new DownloadTaskEntity();
					taskEntity.setVideoName(videoName);
					taskEntity.setVideoType(videoType);
					taskEntity.setRefererPage(refererPage);
					taskEntity.setFileType(fileType);
					taskEntity.setAssetId(assetId);
					taskEntity.setAssetType(assetType);
					taskEntity.setItemId(itemId);
					taskEntity.setIdx(idx);
					taskEntity.setShowtime(showtime);
					
					downloadService.startDownload(taskEntity);
					sendToastMessage("空间:新建下载任务-" + videoName);
				} else if (downloadService == null) {
					Log.v(TAG, "cannot handle intent: downloadService is null.");
					sendToastMessage("downloadService is null.");
				} else {
					Log.v(TAG, "cannot handle intent: refererPage is null.");
					sendToastMessage("refererPage is null.");
				}				
				return 0;
			}
		});	
		
		asynchronous.asyncCallback(new AsyncCallback() {
			// Sends a statistics record, passing "2" where watch passes "1". For asset types other
			// than "10", it stores "resourceCode,urlType" (for example "abc,3") as this asset's
			// last source and reposts MSG_PLAYURLS, so the main buttons are relabelled with the
			// source just used.
			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				//视频统计
				HtmlUtil.statistics(asset.getAssetType(), asset.getAssetId(),
								asset.getItemId(), "android",getString(R.string.appcode),"2", _context);
				
				if(!"10".equals(asset.getAssetType())){
					//更新切换按钮
					PreferenceSetting.setSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, asset.getAssetId() + "", siteUrl.getResouceCode() + "," + siteUrl.getUrlType());
					Message message = Message.obtain(myViewUpdateHandler);
					message.what = MSG_PLAYURLS; 
					message.sendToTarget();
				}
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context _context, Exception e, Message m) {
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
	}
	
	/**
	 * The first watch asks whether to use a third-party player. Both answers store the choice
	 * under the setting key and continue to watch, so the dialog appears only while that key is
	 * absent. watch later reads the stored value through
	 * PreferenceSetting.getThirdpartyVideoplayer.
	 */
	public void startWatch(final SiteUrl siteUrl) {
    	if(PreferenceSetting.preferenceManagerContains(getApplication(), getString(R.string.setting_thirdparty_videoplayer_key)) == false){
	    	AlertDialog dlg = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ksicon)
			.setTitle(R.string.quicksetting_thirdparty_videoplayer_title)
			.setMessage(R.string.quicksetting_thirdparty_videoplayer_message)
			.setPositiveButton(R.string.quicksetting_thirdparty_videoplayer_yes,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, getString(R.string.setting_thirdparty_videoplayer_key), true);
							watch(siteUrl);
						}
			})
			.setNegativeButton(R.string.quicksetting_thirdparty_videoplayer_no,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							PreferenceSetting.setPreferenceManagerValue(AssetActivity.this, getString(R.string.setting_thirdparty_videoplayer_key), false);
							watch(siteUrl);
						}
			})
			.create();
			dlg.show();
    	}else{
    		watch(siteUrl);
    	}
	}
	
	/**
	 * Follows the same history, loading and resolve steps as download. It then starts
	 * VideoPlayerActivity or ThirdPartyVideoPlayerActivity with the same extras. The built-in
	 * player is started for a result with CONTINUAL_PLAY_REQUEST, and onActivityResult only passes
	 * that result to super.
	 */
	private void watch(final SiteUrl siteUrl) {
		VideoAsset aVideoAsset = parentAsset == null ? asset : parentAsset;
		long assetIdx = 0;
		String showtime = "";
		if(asset!=null){
			assetIdx = asset.getAssetIdX();
			showtime = asset.getShowTime();
		}
		UserHistoryService userHistoryService = UserHistoryService.getInstance();
		userHistoryService.recordHistory(aVideoAsset,
		    	"android", getString(R.string.appcode), 
		    	"2",
		    	this,
		    	assetIdx,showtime);
		
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg(getString(R.string.get_video_ing));

		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,Map<String, Object> inputparameter) throws Exception {
				VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url, getApplication(), siteUrl.urlType);
				if (videoUrl == null || (videoUrl.getMediaFileList() == null || videoUrl.getMediaFileList().size() <= 0)) {
					sendToastMessage(getString(R.string.flvcat_exception_parsefail));
					return 0;
				}

				// The resolved VideoUrl is stored under "videoUrl" for the callback, which does
				// not read it.
				setCallbackParameter("videoUrl", videoUrl);
				long assetId = asset.getAssetId();
				int assetType = com.allavel.common.ConvertUtil.NVL(asset.getAssetType(), 0);
				long itemId = asset.getItemId();
				long idx = asset.getAssetIdX();
				String assetName = asset.getDisplayName(getApplication());
				String showtime = asset.getShowTime();
				final boolean useThirdpartyVideoplayer = PreferenceSetting.getThirdpartyVideoplayer(getApplication());
				if(!useThirdpartyVideoplayer){
					Intent intent = new Intent();            
					intent.setClass(_context, VideoPlayerActivity.class);
					
					intent.putStringArrayListExtra("urls", videoUrl.getMediaFileList());
					intent.putExtra("valid", videoUrl.getValid());
					intent.putExtra("videoType", siteUrl.urlType);
					intent.putExtra("isRealfilepath", videoUrl.getIsRealfilepath());
					intent.putExtra("assetName", assetName);
					intent.putExtra("assetId", assetId);
					intent.putExtra("assetType", assetType);
					intent.putExtra("itemId", itemId);					
					intent.putExtra("idx", idx);
					intent.putExtra("showtime", showtime);
					// "referer" is added only when the source has a URL, so the player must allow
					// it to be absent.
					if(siteUrl.url != null){
						intent.putExtra("referer", siteUrl.url);
					}
					startActivityForResult(intent, CONTINUAL_PLAY_REQUEST);
				}else{
					Intent intent = new Intent();            
					intent.setClass(AssetActivity.this, ThirdPartyVideoPlayerActivity.class);
					
					intent.putStringArrayListExtra("urls", videoUrl.getMediaFileList());
					intent.putExtra("valid", videoUrl.getValid());
					intent.putExtra("videoType", siteUrl.urlType);
					intent.putExtra("isRealfilepath", videoUrl.getIsRealfilepath());
					intent.putExtra("assetName", assetName);
					intent.putExtra("assetId", assetId);
					intent.putExtra("assetType", assetType);
					intent.putExtra("itemId", itemId);					
					intent.putExtra("idx", idx);
					intent.putExtra("showtime", showtime);
					if(siteUrl.url != null){
						intent.putExtra("referer", siteUrl.url);
					}
					startActivity(intent);
				}	
				return 0;
			}
		});	
		
		asynchronous.asyncCallback(new AsyncCallback() {
			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				//视频统计
				HtmlUtil.statistics(asset.getAssetType(), asset.getAssetId(),
								asset.getItemId(), "android",getString(R.string.appcode),"1", _context);
				
				if(!"10".equals(asset.getAssetType())){
					//更新切换按钮
					PreferenceSetting.setSharedPreferences(_context, InterfaceConstants.LASTPLAYASSET, asset.getAssetId() + "", siteUrl.getResouceCode() + "," + siteUrl.getUrlType());
					Message message = Message.obtain(myViewUpdateHandler);
					message.what = MSG_PLAYURLS; 
					message.sendToTarget();
				}
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context _context, Exception e, Message m) {
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
	}
	        
    public void setLocalActivityManager(LocalActivityManager localActivityManager) {
		this.localActivityManager = localActivityManager;
	}

	public LocalActivityManager getLocalActivityManager() {
		return localActivityManager;
	}

	public void setTabStyle(final TextView tab) {
		TabUtil.setTabStyle(this, tab);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    } 
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
    	super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.assetmenu, menu);
        return true; 
    } 
    
    @Override 
    public void onResume() {
    	super.onResume();
    }
    
    @Override 
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// These are the keys initData reads from the saved bundle when there is no intent.
    	outState.putString("assetKey", this.assetKey);
    	outState.putString("assetType", this.assetType);
    }
    
    @Override
	protected void onDestroy() {
    	doUnbindService();
		super.onDestroy();
	}

	public void initData() {
    	// Intent extras take precedence over saved state. Only when both are missing is the
    	// activity finished.
    	if(getIntent() != null){
    		assetKey = getIntent().getStringExtra("assetKey");
    		assetType = getIntent().getStringExtra("assetType");
    	}else if (savedInstanceStateBundle != null) {
    		assetKey = savedInstanceStateBundle.getString("assetKey");
    		assetType = savedInstanceStateBundle.getString("assetType");
    	}else{
    		this.finish();
    	}
    	if(this.immediatePlay == IMMEDIATE_PLAY_INIT){
    		// The extra is read only while immediatePlay is INIT, so calling initData again cannot
    		// re-arm autoplay after the view handler has set it to FALSE. A missing extra counts
    		// as FALSE.
    		this.immediatePlay = getIntent().getIntExtra("immediatePlay", IMMEDIATE_PLAY_FALSE);
    		Log.v("immediatePlay in initData: ", ""+ this.immediatePlay);
    	}
    	asset = VideoAssetMap.instance().getAsset(assetKey, assetType, getApplication());
    	if(getAsset() != null){
    		displayName = getAsset().getDisplayName(getApplication());
    		// For types other than "10", the parent key is the part before the first "_" followed
    		// by "_0": "123_5" gives "123_0". If the lookup returns null, later code uses asset in
    		// place of parentAsset.
    		if (!getAsset().getAssetType().equals("10")) {
    			String[] keys = getAsset().getAssetKey().split("_");
    			String parentAssetKey = keys[0] + "_0";
    			parentAsset = VideoAssetMap.instance().getAsset(parentAssetKey, getAsset().getAssetType(), getApplication());
    			Log.v("assetKey",parentAssetKey);
    		}
    	}
    }
    
    /**
     * Needs initData to have set asset. It loads the large image and wires the favorite, vote and
     * check-in buttons. For assets with play links, it also inflates and wires the watch and
     * download buttons. With no asset it shows a toast and returns before any button is wired.
     */
    public void initUI() {
        if(getAsset() != null) {
        	Log.v("MovieAssetActivity", "Asset is " + getAsset().getAssetName());
        	imageView = (ImageView)findViewById(R.id.assetImage);
			if (imageView != null) {
				// The image URL is stored as the view tag before loading. The loader either
				// returns a cached bitmap at once or delivers it later through the callback, and
				// both paths set it on the same view.
				imageView.setTag(getAsset().getBigImageUrl());
				Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(getAsset().getBigImageUrl(), new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						if (imageView != null) {
							imageView.setImageBitmap(imageDrawable);
						}
					}
				});
				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}
			}
			else {
				Log.v(TAG, "imageView is null!");
			}
			Button favoritBtn = (Button)findViewById(R.id.favorit_button);
			if(parentAsset == null) {
				parentAsset = asset;
			}
			// A favorite is recorded as a preferences key equal to parentAsset's id. A missing or
			// empty value labels the button as not yet followed.
			String favoriteValue = PreferenceSetting.getSharedPreferences((Context)getApplication(), 
														UserFavoriteService.UserFavoriteSharedPreferencesName, 
														String.valueOf(parentAsset.getAssetId()));			
			if(favoritBtn != null){
				if(favoriteValue == null || "".equals(favoriteValue)) {
					favoritBtn.setText(getString(R.string.attention));
				}
				else {
					favoritBtn.setText(getString(R.string.alAttention));
				}
				favoritBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TextView favview = (TextView)LayoutInflater.from(AssetActivity.this).inflate(R.layout.text_entry_dialog, null).findViewById(R.id.name_view);
						if(parentAsset == null) parentAsset = asset;
						favview.setText(parentAsset.getAssetName());
						UserService userService = UserService.getInstance();
						String userName = userService.getUsername();
						// Favorites need a logged-in user. Without one, a dialog offers to log in,
						// and this click ends there.
						if(userName == null || userName.trim().length() == 0) {
							AlertDialog dlg = new AlertDialog.Builder(AssetActivity.this)
							.setTitle(getString(R.string.not_login_str))
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											UserService userService = UserService.getInstance();
											userService.login(_context);
										}
									}
								)
							.setNegativeButton(R.string.alert_dialog_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											;
										}
									}
								)
							.create();
							dlg.show();
							return;
						}
						final FavoriteAsset favoritesAsset = new FavoriteAsset(parentAsset);
						final Asynchronous asynchronous = new Asynchronous(_context);
						asynchronous.setLoadingMsg("同步服务器……");
						// The button's current text decides the action: the followed label removes
						// the favorite, and any other text adds it. Each branch runs the server
						// call in an Asynchronous job. The label and
						// UserFavoriteService.isNeedSync change only in the success callback.
						if(favoritBtn.getText().equals(getString(R.string.alAttention))) {
							final FavoriteAsset[] fas= {favoritesAsset};
							asynchronous.asyncProcess(new AsyncProcess() {
								@Override
								public int process(Context context, Map<String, Object> inputparameter)
										throws Exception {
									UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
									userFavoriteService.delFavorite(getString(R.string.appcode),context, fas);
									return 0;
								}
							});
							asynchronous.asyncCallback(new AsyncCallback() {
								@Override
								public void callback(Context context,
										Map<String, Object> outputparameter, Message m) {
									// 删除SharedPream里面录制的收藏信息
									PreferenceSetting.removeSharedPreferences(getApplication(), 
											UserFavoriteService.UserFavoriteSharedPreferencesName, 
											String.valueOf(parentAsset.getAssetId()));
									
									favoritBtn.setText(getString(R.string.attention));
									Toast.makeText(_context, "取消追剧", Toast.LENGTH_SHORT).show();
									UserFavoriteService.isNeedSync = true;//需要与刷新收藏列表
								}
							});
							asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
								@Override
								public void handle(Context context, Exception e, Message m) {
									Toast.makeText(_context, "取消追剧失败,请重试!", Toast.LENGTH_SHORT).show();
								}
							});
							asynchronous.start();
						}
						else {
							asynchronous.asyncProcess(new AsyncProcess() {
								@Override
								public int process(Context context, Map<String, Object> inputparameter)
										throws Exception {
									UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
									userFavoriteService.addFavorite(getString(R.string.appcode), _context, favoritesAsset);
									return 0;
								}
							});
							asynchronous.asyncCallback(new AsyncCallback() {
								@Override
								public void callback(Context context,
										Map<String, Object> outputparameter, Message m) {
									Toast.makeText(_context, "追剧成功!", Toast.LENGTH_SHORT).show();
									favoritBtn.setText(getString(R.string.alAttention));
									UserFavoriteService.isNeedSync = true;//需要与刷新收藏列表
								}
							});
							asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
								@Override
								public void handle(Context context, Exception e, Message m) {
									Toast.makeText(_context, "追剧失败,请重试!", Toast.LENGTH_SHORT).show();
								}
							});
							asynchronous.start();
							// The share post for a new favorite is sent right after the job
							// starts, before the server confirms, using sync type 2.
							if(parentAsset == null) parentAsset = asset;
							String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(),parentAsset.getAssetKey(),_context);
							String mytext = "收藏了"+parentAsset.getAssetName()+" #视频快手分享# "+viewurl; 
							Log.v(TAG, "favorites text:" + mytext);
							ShareFactory sf = ShareFactory.getInstance();
							sf.sync(mytext, 2, _context,parentAsset.getSmallPhotoImageUrl());
							
						}
					}
				});
			}
        }
        else{
        	Log.v(TAG, "asset is null!");
        	sendToastMessage(getString(R.string.asset_is_null));
        	return;
        }  
        // Like and dislike both call getVote with isshow false, passing type "1" or "2".
        Button btnlike = (Button)this.findViewById(R.id.btnlike);
        btnlike.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				getVote("1",false);				
			}			
		});
        Button btnnolike = (Button)this.findViewById(R.id.btnnolike);
        btnnolike.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				getVote("2",false);				
			}			
		});
        Button btncheckin = (Button)this.findViewById(R.id.btncheckin);
        btncheckin.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				CheckInMethods checkInMethods = new CheckInMethods();
				// Any exception while building the check-in intent, including a non-numeric item
				// id from findAssetItemid, is shown as a network-problem toast.
				try{
					Intent intent = new Intent();            
		            intent.setClass(_context, CheckInActivity.class);
		            intent.putExtra("itemid",Long.parseLong(checkInMethods.findAssetItemid(asset)));
		            intent.putExtra("assetid", asset.getAssetId());
		            String assetname = checkInMethods.findAssetName(asset,parentAsset,getApplication());
		            intent.putExtra("assetname",assetname);
		            intent.putExtra("assetcode", asset.getAssetCode().trim());            
		            intent.putExtra("assettype", asset.getAssetType().trim());
		            intent.putExtra("assetKey", asset.getAssetKey().trim());
		            intent.putExtra("bigimageurl", asset.getBigImageUrl());
		    		startActivity(intent);
				}catch(Exception e){
					sendToastMessage(getString(R.string.network_problem));
				}				
			}
		});
        
        // Play buttons
        if (asset != null && (!asset.getType().equals("0") || asset.getAssetType().equals("10"))) {
        	// The play and download buttons are inflated into the root layout only for assets
        	// whose getType is not "0" or whose asset type is "10". They start disabled until
        	// MSG_PLAYURLS enables them according to the source counts.
        	LinearLayout root = (LinearLayout) findViewById(R.id.root);
        	View buttonRoot = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        			R.layout.asset_activity_link_buttons, root);
        	Button watchNowButton = (Button)buttonRoot.findViewById(R.id.watchnowbutton);
			watchNowButton.setEnabled(false);
			watchNowButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Uses the same selection as the view handler: the stored last source if one
					// matches, otherwise the source at index 0.
					if(asset != null){
						ArrayList<SiteUrl> playUrls = siteUrls.getPlayUrls();
						if(playUrls == null || playUrls.size() <= 0){
							return ;
						}
						String lastPlayResource = PreferenceSetting.getSharedPreferences((Context)_context, InterfaceConstants.LASTPLAYASSET, asset.getAssetId()+"");
						String[] temp = new String[2];
						if(lastPlayResource != null){
							temp = lastPlayResource.split(",");
						}
						SiteUrl siteUrl = null;
						for(int i = playUrls.size() - 1; i >= 0; i--){
							siteUrl = playUrls.get(i);
							if(siteUrl.getResouceCode().equals(temp[0]) && siteUrl.getUrlType() == Integer.parseInt(temp[1])){
							    break;
							}
						}					
						startWatch(siteUrl);
					}
				}
			});
            
			Button moreWatchNowButton = (Button)buttonRoot.findViewById(R.id.morewatchnowbutton);
			moreWatchNowButton.setEnabled(false);
			moreWatchNowButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(asset != null){
						ArrayList<SiteUrl> playUrls = siteUrls.getPlayUrls();
						if(playUrls == null || playUrls.size() <= 0){
							return ;
						}						
						// The chooser lists every play source by display name. The chosen index is
						// looked up in siteUrls again when tapped, so it picks from whatever list
						// siteUrls holds at that moment.
						CharSequence[] names = new CharSequence[playUrls.size()];
						for(int i = 0; i < playUrls.size(); i++) {
							Log.v(TAG, "URL " + i + " " + playUrls.get(i).url);
							names[i] = playUrls.get(i).getDisplayName();
						}
						AlertDialog sourceDialog = new AlertDialog.Builder(_context)
			            .setTitle(R.string.select_source_dialog_title)
			            .setItems(names, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	startWatch(siteUrls.getPlayUrls().get(which));
			                }
			            }).create();
						sourceDialog.show();
					}
				}
			});
			
	        Button downloadNowButton = (Button)buttonRoot.findViewById(R.id.downloadnowbutton);
	        downloadNowButton.setEnabled(false);
	        downloadNowButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Chooses the source exactly as the watch button does, reading the same
					// LASTPLAYASSET value, then goes through startDownload's first-run storage
					// question.
					if(asset != null){
						ArrayList<SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
						if(downloadUrls == null || downloadUrls.size() <= 0){
							Log.v(TAG,"downloadUrls is null.");
							return ;
						}
						String lastPlayResource = PreferenceSetting.getSharedPreferences((Context)_context, InterfaceConstants.LASTPLAYASSET, asset.getAssetId()+"");
						String[] temp = new String[2];
						if(lastPlayResource != null){
							temp = lastPlayResource.split(",");
						}
						SiteUrl siteUrl = null;
						for(int i = downloadUrls.size() - 1; i >= 0; i--){
							siteUrl = downloadUrls.get(i);
							if(siteUrl.getResouceCode().equals(temp[0]) && siteUrl.getUrlType() == Integer.parseInt(temp[1])){
							    break;
							}
						}	
						startDownload(siteUrl);	
					}
				}
			});
	        
	        Button moreDownloadNowButton = (Button)buttonRoot.findViewById(R.id.moredownloadnowbutton);
	        moreDownloadNowButton.setEnabled(false);
	        moreDownloadNowButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(asset != null){
						ArrayList<SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
						if(downloadUrls == null || downloadUrls.size() <= 0){
							return ;
						}							
						CharSequence[] names = new CharSequence[downloadUrls.size()];
						for(int i = 0; i < downloadUrls.size(); i++) {
							names[i] = downloadUrls.get(i).getDisplayName();
						}
						AlertDialog sourceDialog = new AlertDialog.Builder(_context)
			            .setTitle(R.string.select_source_down_dialog_title)
			            .setItems(names, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	startDownload(siteUrls.getDownloadUrls().get(which));
			                }
			            }).create();
						sourceDialog.show();
					}
				}
			});
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends one source to a paired device through the push endpoint. The machine code stored in
	 * preferences is the token, the video name is URL-encoded as UTF-8, and each post carries a
	 * random "t" value. The callback shows the server's "message". A reply that is not JSON, or
	 * lacks "status" or "message", shows the push error label instead.
	 */
	public void push(final VideoAsset asset, final SiteUrl siteUrl, final int shareType) {
    	final PushContent pushContent = new PushContent();
    	pushContent.setVideoName(asset.getDisplayName((Application)_context.getApplicationContext()));
    	pushContent.setPlayUrl(siteUrl.url);
    	pushContent.setVideoType(siteUrl.urlType);
    	pushContent.setType(shareType);
    	final String machineCode = PreferenceSetting.getCloudshareMachinecode(getApplication());
		final Asynchronous asynchronous = new Asynchronous(_context);
		String loadInfo = getString(R.string.wait4push_label);
		loadInfo = StringUtil.replace(loadInfo, "{videoname}", pushContent.getVideoName());
		asynchronous.setLoadingMsg(loadInfo);
		
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				// Without a stored machine code nothing is posted, and the callback receives an
				// empty result. Parsing that fails with JSONException and shows the push error.
				if(machineCode == null || machineCode.trim().length() <= 0){
					setCallbackParameter("result", "");
					return 0;
				}
				String push_url = InterfaceConstants.PUSH_URL;
				Log.v(TAG, "push_url = " + push_url);
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("playurl", pushContent.getPlayUrl());
				parms.put("videoname", StringUtil.urlEncode(pushContent.getVideoName(), "UTF-8"));
				parms.put("videotype", String.valueOf(pushContent.getVideoType()));
				parms.put("type", String.valueOf(pushContent.getType()));
				parms.put("token", machineCode);
				parms.put("t", new Random().nextDouble());
				String result = KSHttpClient.getStringFromPost(push_url,parms);
				Log.v(TAG, result);
				setCallbackParameter("result", result);
				return 0;
			}
		});	
		
		asynchronous.asyncCallback(new AsyncCallback() {
			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				String result = (String) outputparameter.get("result");
				try{
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.getInt("status");
					String message = jsonObject.getString("message");
					Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
				}catch(JSONException e){
					Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context _context, Exception e, Message m) {
				Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
	}
}
