package com.allavel.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.ConvertUtil;
import com.allavel.common.KSException;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.VideoUrl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ThirdPartyVideoPlayerActivity extends Activity {
    
	private Context _context = null;
	/**
	 * Static, so it is shared by every instance: maps taskDownloadDir to the last section index
	 * launched, updated on each PLAY_NEXT and PLAY_JUMP.
	 */
	public static Map<String, Integer> playHis = new HashMap<String, Integer>();
	private int currPlayUrlIndex=0;
	private ArrayList<String> urls=null;
	/**
	 * When 1, URLs are passed to the player as they are, without the HTTP lookup in
	 * getRealPlayurl.
	 */
	private int isRealfilepath = 0;
	private String TAG = "ThirdPartyVideoPlayerActivity";
	private final int ERROR=0;
	private final int COUNTDOWN_UPDATE=1;
	private final int PLAY_NEXT=2;
	private final int PLAY_JUMP=3;
	private final int PLAY_COMPLETE=4;
	private final int ERROT_NOTFOUNDPLAYER = 5;
	/**
	 * Seconds shown before the next section starts, counted down as 3, 2, 1.
	 */
	private int COUNTDOWN_NUM=3;
	/**
	 * Once true, PLAY_NEXT and PLAY_JUMP messages no longer launch anything; it is set by Back, by
	 * onDestroy and after the last section.
	 */
	private boolean play_cancel=false;
	private GestureDetector mGestureDetector=null;
	private String taskDownloadDir=null;
	/**
	 * Lifetime of the URLs in seconds, counted from validStartTime; -1 turns off expiry and
	 * refetching.
	 */
	private int valid=-1;
	private long validStartTime=0;
	/**
	 * Passed with referer to ObtainVideoService when the URLs are fetched again.
	 */
	private int videoType=2;
	private String referer;
	/**
	 * Runs on the main thread, so the timer thread and async callbacks post messages here instead
	 * of touching views themselves.
	 */
	Handler myViewUpdateHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			TextView countdown_tv = (TextView)findViewById(R.id.countdown_label);
			TextView sectioninfo_tv = (TextView)findViewById(R.id.sectioninfo_label);
			switch(msg.what){
			case COUNTDOWN_UPDATE:
				int c = msg.arg1;
				countdown_tv.setText(String.valueOf(c));
				if(sectioninfo_tv != null && urls!= null && urls.size()>0){
					// Fills the label's {currentSection} and {totalSection} placeholders, using
					// the 1-based section number.
					String sectioninfo = StringUtil.replace(getString(R.string.sectioninfo_label),"{currentSection}",ConvertUtil.NVL(currPlayUrlIndex+1, "1"));
					sectioninfo = StringUtil.replace(sectioninfo,"{totalSection}", ConvertUtil.NVL(urls.size(), "1"));
					
					sectioninfo_tv.setText(sectioninfo);
				}
			break;
			case PLAY_NEXT:
				countdown_tv.setText("");
				// arg2 is the section from playNextMsg; -1 keeps the current index, and an
				// out-of-range value such as -1 from Prev at section 0 or urls.size() from Next at
				// the last one is ignored, so the current section plays again.
				int section = msg.arg2;
				try{
					if(play_cancel==false){
						if(section>-1 && section <urls.size()){
							currPlayUrlIndex = section;
						}
						if(currPlayUrlIndex<urls.size()){	
							// Recorded before launching, so the history holds the section that was
							// started even if the launch throws below.
							playHis.put(taskDownloadDir, currPlayUrlIndex);
							Intent extPlayerIntent = new Intent();
							// getRealPlayurl can return null, and Uri.parse then throws, which
							// ends in the network-problem toast and finish.
							extPlayerIntent.setDataAndType(Uri.parse(getRealPlayurl(urls.get(currPlayUrlIndex))),"video/*");
							extPlayerIntent.setAction(Intent.ACTION_VIEW);
							startActivityForResult(extPlayerIntent,0);
						}
					}
				}catch(Exception e){
					Toast.makeText(ThirdPartyVideoPlayerActivity.this, getString(R.string.network_problem), Toast.LENGTH_LONG).show();
					finish();
				}
			break;
			case PLAY_JUMP:
				countdown_tv.setText("");
				// Uses the same range rule as PLAY_NEXT, but instead of launching it restarts the
				// countdown so the user sees the chosen section first.
				int section2 = msg.arg2;
				if(play_cancel==false){
					if(section2>-1 && section2 <urls.size()){
						currPlayUrlIndex = section2;
					}
					if(currPlayUrlIndex<urls.size()){	
						playHis.put(taskDownloadDir, currPlayUrlIndex);
						if(sectioninfo_tv != null){
							String sectioninfo = StringUtil.replace(getString(R.string.sectioninfo_label),"{currentSection}",ConvertUtil.NVL(currPlayUrlIndex+1, "1"));
							sectioninfo = StringUtil.replace(sectioninfo,"{totalSection}", ConvertUtil.NVL(urls.size(), "1"));
							
							sectioninfo_tv.setText(sectioninfo);
						}
						if(currPlayUrlIndex<urls.size()){
							// ttFlag must be true before the timer starts, or its first tick would
							// cancel the task; countTime is reset so the countdown starts from the
							// full value.
							ttFlag = true;
							countTime = 0;
							CountDown(COUNTDOWN_NUM);
						}else{
							play_cancel = true;
							finish();
						}
					}
				}
			break;
			case ERROR:
				Toast.makeText(ThirdPartyVideoPlayerActivity.this, getString(R.string.network_problem), Toast.LENGTH_LONG).show();
				ThirdPartyVideoPlayerActivity.this.finish();
			break;
			case ERROT_NOTFOUNDPLAYER:
				Toast.makeText(ThirdPartyVideoPlayerActivity.this, getString(R.string.errot_notfoundplayer), Toast.LENGTH_LONG).show();
				ThirdPartyVideoPlayerActivity.this.finish();
			break;
			}
			super.handleMessage(msg);
		}
	};
	 
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All launch state is saved, including validStartTime, so URL expiry still counts from the
		// original fetch after the activity is recreated.
		outState.putStringArrayList("urls",urls);
		outState.putInt("isRealfilepath",isRealfilepath);
		outState.putInt("currPlayUrlIndex",currPlayUrlIndex);
		outState.putInt("valid",valid);
		outState.putInt("videoType",videoType);
		outState.putString("referer", referer);
		outState.putLong("validStartTime",validStartTime);
		outState.putString("taskDownloadDir", taskDownloadDir);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thirdparty_videoplayer_activity);
        _context = ThirdPartyVideoPlayerActivity.this;
        // A fresh launch reads the Intent extras and starts the validity clock now; a recreated
        // activity takes the saved values instead.
        if(savedInstanceState==null && getIntent()!=null){
        	urls = getIntent().getStringArrayListExtra("urls");
        	isRealfilepath = getIntent().getIntExtra("isRealfilepath",0);
        	currPlayUrlIndex = getIntent().getIntExtra("currPlayUrlIndex",0);
        	valid = getIntent().getIntExtra("valid",-1);
        	videoType = getIntent().getIntExtra("videoType", 2);
        	referer = getIntent().getStringExtra("referer");
        	validStartTime = System.currentTimeMillis();
        	taskDownloadDir = getIntent().getStringExtra("taskDownloadDir");
        }else if(savedInstanceState!=null){
        	urls = savedInstanceState.getStringArrayList("urls");
        	isRealfilepath = savedInstanceState.getInt("isRealfilepath",0);
        	currPlayUrlIndex = savedInstanceState.getInt("currPlayUrlIndex",0);
        	valid = savedInstanceState.getInt("valid",-1);
        	videoType = savedInstanceState.getInt("videoType", 2);
        	referer = savedInstanceState.getString("referer");
        	validStartTime = savedInstanceState.getLong("validStartTime");
        	taskDownloadDir = savedInstanceState.getString("taskDownloadDir");
        	// After recreation the saved index is treated as already played: with 3 URLs, a saved
        	// index of 1 moves on to 2, while a saved index of 2 finishes. finish() does not stop
        	// the rest of onCreate from running.
        	if(currPlayUrlIndex >= urls.size()-1){
        		finish();
        	}else{
        		currPlayUrlIndex++;
        	}
        }else{
        	finish();
        }
        Log.v(TAG,"urls: " + urls.size());
        Log.v(TAG,"currPlayUrlIndex: " + currPlayUrlIndex);
        
        ImageButton btnFirst = (ImageButton)findViewById(R.id.btnFirst);
        if(btnFirst!=null){
        	btnFirst.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View view) {
            		// Each button only chooses a section number; playNextMsg and the handler check
            		// it against the list.
            		playNextMsg(0);
            	}
            });
        }
        ImageButton btnLast = (ImageButton)findViewById(R.id.btnLast);
        if(btnLast!=null){
        	btnLast.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View view) {
            		playNextMsg(urls.size()-1);
            	}
            });
        }
        
        ImageButton btnPre = (ImageButton)findViewById(R.id.btnPre);
        if(btnPre!=null){
        	btnPre.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View view) {
            		playNextMsg(currPlayUrlIndex-1);
            	}
            });
        }
        ImageButton btnNext = (ImageButton)findViewById(R.id.btnNext);
        if(btnNext!=null){
        	btnNext.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View view) {
            		playNextMsg(currPlayUrlIndex+1);
            	}
            });
        }
        
        ImageButton btnPlay = (ImageButton)findViewById(R.id.btnPlay);
        if(btnPlay!=null){
        	btnPlay.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View view) {
            		playNextMsg(-1);
            	}
            });
        }
        btnPlay.requestFocus();
        
        // Double tap, single tap and long press all call playNextMsg(-1), which skips the rest of
        // the countdown and plays the current section.
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        	//点击两下的时候触发
        	@Override
        	public boolean onDoubleTap(MotionEvent e) {
        		playNextMsg(-1);
        		return true;
        	}
        	
        	@Override
        	public boolean onSingleTapConfirmed(MotionEvent e) {
        		playNextMsg(-1);
        		return true;
        	}
        	
        	@Override
        	//加长按
        	public void onLongPress(MotionEvent e) {
        		playNextMsg(-1);
        	}
        });
        // 全屏显示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Launches the current section at once; the countdown screen only comes into view when the
		// external player returns.
		Intent extPlayerIntent = new Intent();
		try{
			extPlayerIntent.setDataAndType(Uri.parse(getRealPlayurl(urls.get(currPlayUrlIndex))),"video/*");
		}catch(Exception e){
			Message message = Message.obtain(myViewUpdateHandler);
			message.what = ERROR;
	        message.sendToTarget();
		}
		try{
			extPlayerIntent.setAction(Intent.ACTION_VIEW);
			// Starting the activity throws when no app can take the Intent, which is reported as
			// ERROT_NOTFOUNDPLAYER.
			startActivityForResult(extPlayerIntent,0);
		}catch(Exception e){
			Message message = Message.obtain(myViewUpdateHandler);
			message.what = ERROT_NOTFOUNDPLAYER;
	        message.sendToTarget();
		}
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	TextView sectioninfo_tv = (TextView)findViewById(R.id.sectioninfo_label);
    	if(sectioninfo_tv != null && urls!= null && urls.size()>0){
    		String sectioninfo = StringUtil.replace(getString(R.string.sectioninfo_label),"{currentSection}",ConvertUtil.NVL(currPlayUrlIndex+1, "1"));
    		sectioninfo = StringUtil.replace(sectioninfo,"{totalSection}", ConvertUtil.NVL(urls.size(), "1"));
			
    		sectioninfo_tv.setText(sectioninfo);
    	}
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result = mGestureDetector.onTouchEvent(event);
    	Log.v(TAG,"gesture result is " + result);
    	if(!result){
    		result = super.onTouchEvent(event);
    	}
    	return result;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Result codes and data are ignored: any return from the external player counts as the
    	// section being finished.
    	TextView sectioninfo_tv = (TextView)findViewById(R.id.sectioninfo_label);
    	if(sectioninfo_tv != null){
    		sectioninfo_tv.setText("");
    	}
    	currPlayUrlIndex++;
    	// Index 0 of 3 becomes 1, so a countdown starts; after index 2 the index becomes 3 and the
    	// activity ends.
    	if(currPlayUrlIndex<urls.size()){
    		ttFlag = true;
			CountDown(COUNTDOWN_NUM);
		}else{
			play_cancel = true;
			finish();
		}
    }
    
    @Override
	protected void onDestroy() {
		play_cancel=true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks playback as cancelled so a message already queued cannot launch the player after
		// the user leaves.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			play_cancel = true;
		return super.onKeyDown(keyCode, event);
	}

	private Timer countTimer;
    private int countTime=0;
    private boolean ttFlag=false;    
    //开始计时器，定时执行用于刷新界面的代码
    private void CountDown(int ct){
		if(countTimer!=null){
			countTimer.cancel();
			countTimer = null;
		}  
     
        countTimer = new Timer(true);  
        countTime = ct;  
        TimerTask tt = new TimerTask() {  
              
            @Override  
            public void run() {  
            // playNextMsg clears ttFlag, so a countdown still running when a button is pressed
            // cancels itself on its next tick and does not start a second playback.
            if(ttFlag){
            	Message message = Message.obtain(myViewUpdateHandler);
            	if (countTime>0){  
                	message.what = COUNTDOWN_UPDATE;
                	message.arg1 = countTime;
	        		message.sendToTarget();
	                countTime--;  
	            }else{  
	            	countTime = 0;
	            	if(valid>-1){
	            		// Integer seconds since the last fetch: with valid = 600, 601 seconds is
	            		// expired but exactly 600 is not.
	            		if((System.currentTimeMillis()-validStartTime)/1000>valid){
	            			Log.v(TAG,"-----------------------this.valid = " + valid);
	            			try{
	            				// Runs on the timer thread, without the loading dialog used by
	            				// playNextMsg; a KSException skips playNextMsg, so the countdown
	            				// ends without posting any play message.
	            				VideoUrl videoUrl = ObtainVideoService.getVideoUrl(referer, getApplication(), videoType);
	            				if(videoUrl!=null && videoUrl.getMediaFileList()!=null && videoUrl.getMediaFileList().size()>0){
	            					validStartTime = System.currentTimeMillis();
	            		        	urls = videoUrl.getMediaFileList();
	            				}
	            				playNextMsg(-1);
	            			}catch(KSException kse){
	            			}
	            		}else{
	            			playNextMsg(-1);
	            		}
	            	}else{
	            		playNextMsg(-1);
	            	}
	            	// Cancels only this task; CountDown makes a new timer for the next countdown.
	            	cancel();
	            }  
            }else{
            	cancel();
            }
           }    
      };           
      countTimer.schedule(tt, 1000,1000);  
	}  
    private void playNextMsg(int section){
    	// 地址已过期时先重新获取再播放，否则直接播放
    	if(valid>-1 && (System.currentTimeMillis()-validStartTime)/1000>valid){
    			Log.v(TAG,"-----------------------this.valid = " + valid);
    			Asynchronous asynchronous = new Asynchronous(ThirdPartyVideoPlayerActivity.this);
    			asynchronous.setLoadingMsg(getString(R.string.get_video_ing));
    			asynchronous.asyncProcess(new AsyncProcess(){
    				@Override
    				public int process(Context _context,
    						Map<String, Object> inputparameter) throws Exception {
    					VideoUrl videoUrl = ObtainVideoService.getVideoUrl(referer, getApplication(),videoType);
            			if(videoUrl!=null && videoUrl.getMediaFileList()!=null && videoUrl.getMediaFileList().size()>0){
            				// The list is replaced only when the fetch returns at least one URL;
            				// otherwise the old list and clock stay in place.
            				validStartTime = System.currentTimeMillis();
            		       	urls = videoUrl.getMediaFileList();
            			}
						return 0;
					}
                });
    			asynchronous.asyncCallback(new AsyncCallback(){
    				@Override
    				public void callback(Context _context,
    						Map<String, Object> outputparameter, Message m) {
    					Message message = Message.obtain(myViewUpdateHandler);
    					ttFlag = false;
                    	// -1 means play the current section now (PLAY_NEXT); any other value asks
                    	// for a jump with a countdown (PLAY_JUMP).
                    	if(section==-1){
                    		message.what = PLAY_NEXT;
                    	}else{
                    		message.what = PLAY_JUMP;
                    	}
                    	message.arg2 = section;
        	    		message.sendToTarget();
					}
                });
    			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
    				@Override
    				public void handle(Context _context, Exception e,
    						Message m) {
    					// Shows the exception's message; nothing is posted to the handler in this
    					// case.
    					Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
    				}
                });
    			asynchronous.start();
        }else{
        	Message message = Message.obtain(myViewUpdateHandler);
        	ttFlag = false;
        	if(section==-1){
        		message.what = PLAY_NEXT;
        	}else{
        		message.what = PLAY_JUMP;
        	}
        	message.arg2 = section;
    		message.sendToTarget();
        }
    }
    private String getRealPlayurl(String showUrl){
    	if(isRealfilepath==1 || showUrl==null || !showUrl.startsWith("http://"))
    		return showUrl;
    	try{
    		URL playUrl = new URL(showUrl);
    		HttpURLConnection con = (HttpURLConnection)playUrl.openConnection();
			con.setReadTimeout(15000);
			con.setRequestProperty( "Connection", "close" );
			// Fetching the content makes the connection follow any redirects, so on a 200 response
			// getURL gives the final address and not the one shown.
			con.getContent();
			if(con.getResponseCode()== 200)
				return con.getURL().toString();
    	}catch (Exception e) {
			// A failed connection and any status other than 200 both return null.
			return null;
		}
    	return null;
    }
}
