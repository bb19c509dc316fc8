/*
 * A single shared controller that checks the host app's permissions and required activity, copies
 * cached settings from a local database into AdConfig, then drives ad requests for the attached
 * UMOBAdView. Construction starts an AdRequestThread; onInitResponse takes the init reply, where
 * null counts as failure. refreshAd starts an AdRequestExecutor, and onAdResponse either
 * reschedules or hands a non-null ad to an AdResponseExecutor on a new thread. The flags
 * requesting, initialized, initPending and initFailed are shared between these callbacks and
 * decide whether a refresh proceeds, waits a second, retries initialisation or is rescheduled on
 * the view.
 */
package cn.obtevel.android.ad;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obtevel.android.ad.util.AdLog;

public final class AdController {
    /**
     * Only written by setPaused and read by isPaused; the refresh logic in this class does not
     * consult it.
     */
    private boolean paused = false;
    /**
     * Static, so it is shared by every instance; set when the init reply is null or no app id is
     * known, and lets refreshAd retry the init request.
     */
    private static boolean initFailed = false;
    /**
     * True from the moment refreshAd starts an executor until a response handler, clearRequesting
     * or resetAndRefresh clears it; while set, refreshAd and forceRefresh return without
     * requesting.
     */
    private boolean requesting = false;
    private boolean initialized = false;    
    /**
     * Set in the constructor and not cleared anywhere in this class, so refreshIfVisible's flag
     * test passes for any instance that finished construction.
     */
    private boolean pendingRefresh = false;
    private UMOBAdView adView = null;
    private Context context = null;
    private TextStyle config = null;
    /**
     * Paired with the retryCount <= 0 test in refreshAd, this allows one init retry before a
     * request attempt resets it.
     */
    private int retryCount = 0;
    /**
     * Set by markInitPending and cleared by onInitResponse; while set, refreshAd polls up to ten
     * times, one second apart.
     */
    private boolean initPending = false;
    private int waitCount = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class; it is
     * used only for the one-second refreshAd retries.
     */
    private static Handler handler = new Handler();
    /**
     * Each entry is a "planId,matId" string that getPlanMaterials splits into JSON.
     */
    private Vector planMaterials = new Vector();
    private static AdController instance = null;
    
    /**
     * Any missing permission or an undeclared UMOBActivity makes this throw, so getInstance never
     * stores a half-built controller.
     */
    private AdController(final Context context, final TextStyle textStyle,
            final UMOBAdView adView) throws Exception{
    	pendingRefresh = true;
    	planMaterials.clear();
        AdLog.info(this, "AdController初始化...");
        this.adView = adView;
        this.context = context;
        this.config = textStyle;
        Log.i("UMOBSDK", String.format("UMOBSDK版本  %s", UMOBAdView.getVersion()));

        boolean permitted = true;
        //检测需要的问题是否具备 android.permission.WRITE_EXTERNAL_STORAGE
        AdLog.debug(this, "Start check permission.");
        StringBuilder sb = new StringBuilder("UMOBSDK 缺少权限：\n");
        if (PackageManager.PERMISSION_DENIED == context
                .checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // WRITE_EXTERNAL_STORAGE is required only when DeviceInfo's isSdkVersionThree check is
            // false; the other four permissions are required unconditionally.
            if(!DeviceInfo.getInstance().isSdkVersionThree()){
            	permitted = false;
            	Log.e("UMOBSDK", "必须配置android.permission.WRITE_EXTERNAL_STORAGE权限，否则广告无法正常获取!");
            	sb.append("android.permission.WRITE_EXTERNAL_STORAGE \n");
            }
        }

        if (PackageManager.PERMISSION_DENIED == context
                .checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            permitted = false;
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_COARSE_LOCATION权限，否则广告无法正常获取!");
            sb.append("android.permission.ACCESS_COARSE_LOCATION \n");
        }

        if (PackageManager.PERMISSION_DENIED == context
                .checkCallingOrSelfPermission("android.permission.INTERNET")) {
            permitted = false;
            Log.e("UMOBSDK", "必须配置android.permission.INTERNET权限，否则广告无法正常获取!");
            sb.append("android.permission.INTERNET \n");
        }

        if (PackageManager.PERMISSION_DENIED == context
                .checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) {
            permitted = false;
            Log.e("UMOBSDK", "必须配置android.permission.READ_PHONE_STATE权限，否则广告无法正常获取!");
            sb.append("android.permission.READ_PHONE_STATE \n");
        }

        if (PackageManager.PERMISSION_DENIED == context
                .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")) {
            permitted = false;
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_NETWORK_STATE权限，否则广告无法正常获取!");
            sb.append("android.permission.ACCESS_NETWORK_STATE \n");
        }

        // All missing permissions are gathered in sb first, so one alert lists every one of them
        // before the exception stops construction.
        if (!permitted) {
            AdLog.showAlert(this.context, "UMOBSDK 缺少必要权限", sb.toString());
        }
        
        if(!permitted){
        	throw new Exception("未通过权限检查，不进行广告请求和展现");
        }else{
            PackageManager pm = this.context.getPackageManager();
            
            Intent intent = new Intent();
            intent.setClass(this.context, UMOBActivity.class);
            // An explicit intent for UMOBActivity resolves to null when the activity is not
            // declared in the manifest.
            if(pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY)==null){
                AdLog.showAlert(this.context, "UMOBSDK缺少必要Activity", "请在manifest文件中配置UMOBActivity !");
                permitted = false;
            }else{
            	permitted = true; 
            }
            
            if(!permitted){
            	throw new Exception("未设置activity，不进行广告请求和展现！");
            }else{
            	// A refresh interval of 0 is treated as unset and replaced with 20.
            	if(AdConfig.getInstance().getRefreshInterval()==0){
            		AdConfig.getInstance().setRefreshInterval(20);
            	}
            	// When the config table is empty or reading it fails, ads are enabled and the
            	// request interval is set to 1, the value onInitResponse treats as the default.
            	if(!this.loadConfig(context)){
            		AdLog.debug(this, "配置数据库初始化失败, 设置刷新时间为1(使用默认时间)");            		
            		AdConfig.getInstance().setAdDisabled(false);
            		AdConfig.getInstance().setRequestInterval(1);
            	}
            	// With initialized true, refreshAd checks initPending and initFailed before
            	// requesting; a successful init reply with an app id sets it back to false.
            	requesting = false;
                initialized = true;
                connectAdMaster(0);
                AdLog.info(this, "ADControllor 初始化完成！！！" + System.currentTimeMillis());
            }
        }
    }

    /**
     * 获取广告控制器
     */
    protected static AdController getInstance(final Context context,
 		   final TextStyle textStyle, final UMOBAdView adView) throws Exception{
       	// A constructor exception propagates and leaves instance null, so the next call runs the
       	// full checks again; an existing instance keeps its flags and only takes the new view,
       	// style and context.
       	if(instance == null){
       		instance = new AdController(context,textStyle,adView);
       	}else{
       		instance.adView = adView;
       		instance.config = textStyle;
       		instance.context = context;
       	}
       	return instance;
    }
    
    //连接ADMaster
    private void connectAdMaster(int timePeriod){
    	AdLog.info(this, "连接ADMaster");
    	// The constructor passes 0 here and refreshAd passes 1000 when retrying a failed init.
    	AdRequestThread adRequestThread=new AdRequestThread(this, timePeriod);
    	adRequestThread.start();
    }

    /**
     * 从Db文件中读取url配置数据和信息
     */
    private boolean loadConfig(Context context) {
        // Returns false both when the table is empty, after seeding it with initConf, and when any
        // read throws; a column missing from the row throws through getColumnIndexOrThrow, leaving
        // the settings already copied in place.
        boolean result = true;
    	Cursor c = null;
        try {
            String appKey = null;
            UmobDbHelper helper = UmobDbHelper.getInstance(context);
            c = helper.queryConf();
            if (c == null || c.getCount() == 0) {
                //数据库无数据，初始化配置表
                AdLog.info(this, "初始化ConfigDB....");
                helper.initConf();
                result = false;
            } else {
                // Only the first row of the config cursor is used.
                c.moveToFirst();
                appKey = c.getString(c.getColumnIndexOrThrow("_aid"));
                AdConfig.getInstance().setAppId(appKey);

                int disFlag = c.getInt(c
                        .getColumnIndexOrThrow("_dis_flag"));
                // Any nonzero _dis_flag disables ads.
                if (disFlag == 0) {
                	AdConfig.getInstance().setAdDisabled(false);                                        
                } else {
                	AdConfig.getInstance().setAdDisabled(true);
                }
                
                int interval = c.getInt(c
                    .getColumnIndexOrThrow("_interval"));
                AdConfig.getInstance().setRequestInterval(interval);
                
                String slotUrl = c.getString(c
                        .getColumnIndexOrThrow("_slot_host"));
                AdConfig.getInstance().setSlotHost(slotUrl);
               

                String trackUrl = c.getString(c
                        .getColumnIndexOrThrow("_stat_host"));
                AdConfig.getInstance().setStatHost(trackUrl);
                
                String prov = c.getString(c.getColumnIndexOrThrow("_prov"));
                AdConfig.getInstance().setProvince(prov);
                
                String city = c.getString(c.getColumnIndexOrThrow("_city"));
                AdConfig.getInstance().setCity(city);
                
                String isp = c.getString(c.getColumnIndexOrThrow("_isp"));                
                AdConfig.getInstance().setIsp(isp);
                
                String ac = c.getString(c.getColumnIndexOrThrow("_ac"));
                AdConfig.getInstance().setAc(ac);
                
                String ic = c.getString(c.getColumnIndexOrThrow("_ic"));
                AdConfig.getInstance().setIc(ic);
                
                int mode = c.getInt(c.getColumnIndexOrThrow("_mode"));
                AdConfig.getInstance().setMode(mode);
                
                String bg_color = c.getString(c.getColumnIndexOrThrow("_bg_color"));
                // Null colour columns keep AdConfig's current colours; a transparency of -1 and a
                // non-positive image max age likewise leave those settings untouched.
                if(bg_color!=null){
                    AdConfig.getInstance().setBgColor(bg_color);                    
                }
                
                String text_color = c.getString(c.getColumnIndexOrThrow("_text_color"));
                if(text_color!=null){
                    AdConfig.getInstance().setTextColor(text_color);                    
                }                
                
                int transparent = c.getInt(c.getColumnIndexOrThrow("_transparent"));
                if(transparent!=-1){
                	AdConfig.getInstance().setTransparent(transparent);
                }
                
                int imageMaxAge = c.getInt(c.getColumnIndexOrThrow("_img_max_age"));
                if(imageMaxAge>0){
                	helper.addKvConf(UmobDbHelper.cacheResUri, imageMaxAge);
                }
             }

        } catch (Exception e) {
        	result = false;
            e.printStackTrace();
        } finally {
            // Runs on success, on the empty-table path and after an exception, so the cursor is
            // always released.
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Static and reports AdConfig's global disabled flag, not this instance's paused field.
     */
    protected static boolean isAdPaused() {
        return AdConfig.getInstance().isAdDisabled();
    }

    /** 获取广告数据 **/
    final void refreshAd() {
        // Checks run in order: disabled ads, a hidden non-refreshable view, a request in flight,
        // then the init wait or retry gate, and only then the request itself.
        if (AdConfig.getInstance().isAdDisabled()) {
            Log.w("UMOBSDK", "广告被暂停...");
            return;
        }
        
        boolean shown = adView.isVisibleInHierarchy();
                
        // Example: a refreshable view skips this test entirely; a non-refreshable view that is
        // VISIBLE and focused but not shown in its hierarchy returns here and has another attempt
        // scheduled.
        if (adView != null && !adView.isRefreshable()
                && (adView.getVisibility() != View.VISIBLE || !shown || !adView.hasWindowFocus())) {
            Log.w("UMOBSDK", "广告刷新停止....原因为广告view未被显示");
            if(!shown){
                scheduleRefresh(true);
            }
            return;
        }

        if (requesting) {
            AdLog.warn(this, "广告正在获取，本次刷新停止...");
            return;
        } else {
        	if(initialized){
                // Example: while initPending stays set, calls with waitCount 0 through 9 each post
                // a retry after 1000 ms; on the eleventh call waitCount is 10 and the request goes
                // ahead.
                if(initPending && waitCount<10){
                	
                    AdLog.info(this, "发现还未初始化完，等1秒重试...，此前已经等待了:"+waitCount+"s");
                    waitCount +=1;
                    handler.postDelayed( new Runnable(){
                        @Override
                        public void run() {
                            refreshAd();                        
                        }
                    }, 1000);
                    return;
                }else if(initFailed && retryCount<=0){
                    AdLog.info(this, "发现初始化失败，等1秒秒重试...，此为第:"+retryCount+"次重试");
                    retryCount += 1;
                    connectAdMaster(1000);
                    return;
                }
        	}
            waitCount = 0;
            retryCount = 0;
            // A null or empty app id marks init as failed with initialized true, so the scheduled
            // refresh enters the retry branch above.
            if (AdConfig.getInstance().getAppId(context) != null && AdConfig.getInstance().getAppId(context).length() > 0) {
              // Set before the executor starts, so overlapping refreshes stop at the requesting
              // check until a response handler clears it.
              requesting = true;
              if(adView!=null){
            	  Log.v("UMOBSDK", "GetAd in view:"+adView.viewId);
              }
              AdRequestExecutor executor = new AdRequestExecutor(this);
              executor.start();
            } else { //无APPKEY
                initFailed = true;
                initialized = true;
                UMOBAdView.scheduleRefresh(adView, true);
            }
            
        }
    }

    protected final TextStyle getConfig() {
        return this.config;
    }

    /**
     * A null reply marks init failed and refreshes at once. On success, an interval of 0 is stored
     * and only a scheduled refresh follows; an interval of 1 keeps the current value. Example: 30
     * is stored and refreshIfVisible runs immediately.
     */
    public final void onInitResponse(final InitResponse r) {
    	boolean refresh = false;
        if (r == null) {
            AdLog.info(this, "广告初始化请求失败...");
            initialized = true;//通知刷新广告,放开刷新
            initPending = false;//放开广告请求锁定
            initFailed = true;
            refresh = true;
        } else {
            initFailed = false;
            initPending = false;//放开广告请求锁定
            AdLog.info(this, "广告初始化请求成功..");
            int interval = r.getRefreshInterval();
            if(interval==0){
            	refresh = false;
            }else{
            	refresh = true;
            }
            if(interval == 1){
            	//默认刷新时间, 不处理
            }else{
            	//服务端返回了刷新时间
            	AdLog.info(this, "Set request interval: "+interval);
            	AdConfig.getInstance().setRequestInterval(interval);
            }
            
            boolean adDisabled = r.isAdDisabled();
            // A change in the disabled flag posts the view's bridge runnable, but only when
            // UMOBAdView.mainHandler exists.
            if (AdConfig.getInstance().isAdDisabled() != adDisabled && adView != null) {
            	if (UMOBAdView.mainHandler != null) {
                    UMOBAdView.mainHandler.post(adView.createAdBridge());
            	}
            }
                        
            // With an app id present, initialized becomes false, which makes refreshAd skip the
            // wait and retry gate.
            if (AdConfig.getInstance().getAppId(context) == null) {  
            	initFailed = true;
                initialized = true;
            } else {
                initialized = false;                
            }
            
        }
        // Cleared on both paths before refreshing, so the refresh is not stopped by the requesting
        // check.
        requesting = false;
        if(refresh){
        	this.refreshIfVisible();
        }else{
            this.scheduleRefresh(true);
        }
    }

    /** 主要用来处理用户的操作回调*/
    protected final void requestAd(final info action) {
        // This local variable hides the static retry handler.
        AdActionHandler handler = new AdActionHandler();
        handler.handle(this, action);
    }

    /**
    * 处理广告响应，为空时按响应码打印原因并重新安排刷新
    */
    public final void onAdResponse(final info info, final int code) {
        // For a null ad the listener is notified, the code is logged, requesting is cleared and a
        // refresh is scheduled; a non-null ad is parsed on a new thread and requesting is not
        // cleared on that path.
        if (info == null) {
        	UMOBAdView.notifyListener(adView);
            switch (code) {
            // 200 here means the server answered but no ad was returned.
            case 200:
                Log.w("UMOBSDK", "广告请求失败.....响应为空.....");
                break;
            case 403://没有找到对应的appid
                Log.w("UMOBSDK", "广告请求失败.....AppKey验证失败...");
                break;
            case 404:
                Log.w("UMOBSDK", "广告请求失败.....服务器不正确...");
                break;
            case 500:
                Log.w("UMOBSDK", "服务器错误.");
                break;
            case 502:
                Log.w("UMOBSDK", "服务器繁忙.");
                break;
            default:
                Log.w("UMOBSDK", "广告请求失败......原因未知...");
                break;
            }

            ///////////////////////////////////上面全部是打印错误的信息//////////////////////////////////////
            AdLog.error(this,"获取广告为空，重新获取广告");
            requesting = false;
            scheduleRefresh(true);
          } else {
            AdLog.info(this, "开始提取广告信息...");
            Thread exe = new Thread(new AdResponseExecutor(this, info));
            exe.start();
        }
    }

    /**
     * Does nothing when no view is attached.
     */
    protected final void scheduleRefresh(final boolean delay) {
        if (adView != null) {
            UMOBAdView.scheduleRefresh(adView , true);
        }
    }

    protected final void clearRequesting(final boolean suspend) {
        requesting = false;
    }

    protected final void setViewVisible(final boolean visible) {
        adView.setSuspended(visible);
    }

    /**
     * Example: the entry "12,34" becomes {"plan_id":"12","mat_id":"34"}. An entry without a comma
     * throws on index 1, and the catch turns the whole result into null.
     */
    protected final JSONArray getPlanMaterials() {
 
        if (planMaterials.size()<=0){
        	return null;
        }
        
    	JSONArray jsonPMs = null;
        try {
        	jsonPMs = new JSONArray();
        	
            for (int index=0;index<planMaterials.size();index++){
                JSONObject json = new JSONObject();
                json.put("plan_id", ((String)planMaterials.get(index)).split(",")[0]);
            	json.put("mat_id", ((String)planMaterials.get(index)).split(",")[1]);
            	jsonPMs.put(json);
            }
            

        } catch (Exception ignore) {
        	jsonPMs = null;
        }
        
        return jsonPMs;
    }

    protected final void markInitPending(final boolean pending) {
    	initPending = true;
    }

    public final void displayAd(final info ad) {
        adView.showAd(ad);
    }
    
    /**
     * Returns true whenever refreshAd was called, even if refreshAd then stopped early because ads
     * were disabled or the view was hidden.
     */
    protected final boolean forceRefresh() {
    	AdLog.log("强制刷新开始！！！！！！！");
    	boolean result = false;
        if (requesting) {
            AdLog.warn(this, "广告正在请求，本次强制刷新请求无效。");
        } else {
            refreshAd();
            result = true;
        }
        
        return result;
    }
    
    /**
     * Visibility is tested inside refreshAd; this only requires a view and one of the two flags.
     */
    protected final void refreshIfVisible() {
    	if(adView!=null){
    		if(initialized||pendingRefresh){
    			refreshAd();
    		}
    	}
    }
    
    protected final void setPaused(final boolean paused) {
        this.paused = paused;
    }
    
    protected final void saveAverageTime(){
    	if(context!=null){
        	long averageTime = AdRequest.getAverageTime();
        	// A value of -1 is skipped; any other value is written to the _avg_time column through
        	// updateConf.
        	if(averageTime != -1){
        		UmobDbHelper helper = UmobDbHelper.getInstance(context);
    			ContentValues values = new ContentValues();
    			values.put("_avg_time", averageTime);
    			helper.updateConf(values);
        	}	
        }
    }
    
    protected final Context getContext(){
        return this.context;
    }
    
    protected final boolean isPaused() {
        return this.paused;
    }
    
    protected final Button getAdButton() {
        return adView.getDownloadButton();
    }

    /**
     * Clears the download state, hides the download UI, passes false to the view's setSuspended,
     * then schedules a refresh.
     */
    protected final void resetAdView() {
        adView.downloadStarted = false;
        adView.downloadContainer.setVisibility(android.view.View.GONE);
        adView.downloadButton.setVisibility(android.view.View.GONE);
        setViewVisible(false);
        UMOBAdView.scheduleRefresh(adView, true);
    }
    
    /**
     * 返回尚未挂载到父视图的webview，都不可用时返回null
     */
    protected final AdWebView getAvailableWebView() {
        AdWebView available = null;
        // A holder with no parent is free. The primary is preferred, the secondary is used if only
        // the primary is attached, and null is returned when both are attached.
        if (adView.primaryHolder.getParent() == null) {
            available = adView.primaryHolder;
        } else {
            if (adView.secondaryHolder.getParent() == null) {
                available = adView.secondaryHolder;
            } else {
            	AdLog.error(this, "没有可用的webview!");
            }
        }
        return available;
    }
    
    protected final void reloadAdView() {       
        adView.confirmUserAction();
    }

    /***
     * 重置请求状态并重新安排刷新
     */
    public final void resetAndRefresh() {
    	// Same recovery as the null-ad path in onAdResponse, without logging a reason.
    	UMOBAdView.notifyListener(adView);
    	requesting = false;
        scheduleRefresh(true);
    }
}
