/*
 * Shows the signed-in user's favorites, read from a shared-preferences file after an optional
 * server sync, and falls back to a server list of followed assets when nothing is stored. onResume
 * either runs autoLogin (no username) or loadFavorites, and both end in buildFavorites or
 * loadAttentions, which install a fresh MyviewsAdaptor. A delete mode, entered from the options
 * menu, shows per-row checkboxes; the row checkboxes, the select-all box and list clicks all write
 * to allCheckData, keyed by asset id, which the delete button sends to
 * UserFavoriteService.delFavorite before reloading. The back key must be pressed twice to leave.
 */
package com.allavel.httvapp;

import com.allavel.R;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AsyncImageLoader;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyViewsActivity extends ListActivity {
	private static String TAG = "MyViewsActivity";
	/**
	 * Back-press counter for onKeyDown: 0 means the next back only shows a toast, 1 means it is
	 * passed on. onResume resets it, and being static it is shared by every instance.
	 */
	private static int eventRepeatCount = 0;
	/**
	 * Raw map of every entry in the favorites preferences file; buildFavorites treats each value
	 * as a JSON string.
	 */
	private Map myFavorites = null; 
	private AsyncImageLoader asyncImageLoader = null;
	private Activity context = null;
	/**
	 * Only "list" or "del" are used; changModel acts only when this value agrees with the
	 * visibility it is given, so callers must set it first.
	 */
	private String modelType="list";//list=正常  del=删除
	/**
	 * Each getView call appends the row's checkbox, so a recycled checkbox can appear several
	 * times and the loops over this list then act on it more than once.
	 */
	private ArrayList<CheckBox> allCheck=new ArrayList<CheckBox>();
	/**
	 * One entry per asset id (String.valueOf of getAssetId), so selecting an item twice keeps one
	 * entry; the delete button is enabled exactly when this is non-empty.
	 */
	private Map<String,FavoriteAsset> allCheckData =new HashMap<String,FavoriteAsset>();
	/**
	 * Null until the first buildFavorites; onResume and autoLogin reload whenever it is null,
	 * empty or a sync is pending.
	 */
	private ArrayList<FavoriteAsset> favorites = null ;
	/**
	 * Passed as the count argument of getAttentionAssets.
	 */
	private int attentioncount =15;//获取关注电影的条数
	/**
	 * Empty body, so the menu_back item only returns true from onOptionsItemSelected.
	 */
	View.OnClickListener backListener = new View.OnClickListener(){
			public void onClick(View view){
		}
	};
	/**
	 * Ignores its view argument, which lets onOptionsItemSelected pass whatever findViewById
	 * returns for a menu id.
	 */
	View.OnClickListener deleteListener = new View.OnClickListener(){
		public void onClick(View view){
			// Must precede changModel, whose guard accepts VISIBLE only in "del" mode.
			modelType="del";
			changModel(View.VISIBLE);
    }
};
    /**
     * Syncs with the server first when UserFavoriteService.isNeedSync is set, then rebuilds the
     * list from preferences; with no pending sync it rebuilds at once.
     */
    private void loadFavorites(){
    	Log.v(TAG, "isNeedSync=" + UserFavoriteService.isNeedSync);
    	if (UserFavoriteService.isNeedSync){
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.asyncProcess(new AsyncProcess(){
	
				public int process(Context context,
						Map<String, Object> inputparameter) throws Exception {
					// Re-checked inside process, so a sync already completed by the time this runs
					// is skipped.
					if (UserFavoriteService.isNeedSync){
	    				UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
	    				userFavoriteService.syncFavorite(getString(R.string.appcode), context);
	    				
	    				// Reached only when syncFavorite returns without throwing; an exception
	    				// leaves the flag set and goes to the handler below.
	    				UserFavoriteService.isNeedSync = false;
	    			}
					return 0;
				}				
			});
			asynchronous.asyncCallback(new AsyncCallback(){
				
				public void callback(Context context,
						Map<String, Object> outputparameter, Message m) {
					buildFavorites();
				}
			});
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				
				public void handle(Context context, Exception e, Message m) {
					// Still shows the local copy, and restoring the flag makes the next onResume
					// try the sync again.
					buildFavorites();
	    			UserFavoriteService.isNeedSync = true;
	    			Toast.makeText(context, "载失败,请重试!", Toast.LENGTH_SHORT).show();
				}
			});
			asynchronous.start();	    	
    	}else{
   			buildFavorites();
    	}
    }

    /**
     * Parses each stored value with FavoriteAsset.getObject4JsonString, drops nulls and entries
     * whose optaction is 2, sorts, and installs a new adapter. Every value in the file must be a
     * String or the cast in the loop throws.
     */
    private void buildFavorites(){
		// The empty view shows the retrieving text while the list is rebuilt.
		TextView emptyStatusView = (TextView)findViewById(android.R.id.empty);
		if (emptyStatusView!=null){
			emptyStatusView.setText(context.getString(R.string.retrieving));
		}
		SharedPreferences settings = getSharedPreferences(UserFavoriteService.UserFavoriteSharedPreferencesName,
		                MODE_PRIVATE);
		myFavorites = settings.getAll();
		
		favorites = new ArrayList<FavoriteAsset>();
		
    	Collection<String> collection = myFavorites.values();
    	Iterator<String> iter = collection.iterator(); 
    	while (iter.hasNext()) {  
    		String element = iter.next();
    		FavoriteAsset favoriteAsset = FavoriteAsset.getObject4JsonString(element);
    		if (favoriteAsset != null)
    			if (favoriteAsset.getOptaction()!=2){
    				favorites.add(favoriteAsset);
    			}
    	}
    	
    	FavoriteAsset.sort(favorites);
    	MyviewsAdaptor adaptor = new MyviewsAdaptor(context, R.layout.asset_favoriterow, favorites);
    	setListAdapter(adaptor);
    	
    	Log.v(TAG, "favorites size=" + favorites.size());
    	
    	// With no stored favorites left, the adapter is replaced by the followed-assets list from
    	// loadAttentions.
    	if (favorites.size() == 0){
    		if (emptyStatusView!=null){
    			loadAttentions();
    		}
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before any listener or Asynchronous below uses it.
        context = this;
        
        setContentView(R.layout.myviews_activity);
        
        Log.v(TAG, "onCreate");
        
        asyncImageLoader = AsyncImageLoader.instance();

    
        Button login_button = (Button) findViewById(R.id.need_login_button);
        login_button.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, UserLoginActivity.class);
    			startActivity(intent);
			}
        	
        });
        //全选事件
        final CheckBox ckball=(CheckBox) findViewById(R.id.cbxall);
        // Calling setChecked does not fire the row checkboxes' click listeners, so this handler
        // fills or clears allCheckData itself to match.
        ckball.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
 
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	final Button btndelete = (Button) findViewById(R.id.btnDelete);;
            	for(int i=0;i<allCheck.size();i++){
            		CheckBox ckb=allCheck.get(i);
            		ckb.setChecked(isChecked);
            	}
            	//选中状态 
				if(isChecked){
					//获取所有的数据集Favorites
					MyviewsAdaptor myviewsAdaptor = (MyviewsAdaptor) getListAdapter();
					for(int i=0;i<myviewsAdaptor.getCount();i++){
						FavoriteAsset favoriteAsset = myviewsAdaptor.getItem(i);
						//放入map中,为全选删除做准备
						allCheckData.put(String.valueOf(favoriteAsset.getAssetId()), favoriteAsset);
					}
					btndelete.setEnabled(true);
				}else{
					//清空所有的数据集
					allCheckData.clear();
					//取消删除按钮的功能
	            	btndelete.setEnabled(false);
				}
            }
        });

        final Button btndelete = (Button) findViewById(R.id.btnDelete);
        //没有选中删除功能不可用
        btndelete.setEnabled(false);
        //删除事件
        btndelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Copies the queued assets into an array in key-set order; every key comes from
				// the map's own key set, so containsKey is always true and each slot is filled,
				// e.g. 3 selected ids fill slots 0, 1 and 2.
				FavoriteAsset[] favoriteAssets = new FavoriteAsset[allCheckData.size()];
				//遍历删除队列
				Set keyset=allCheckData.keySet();
				int i=0;
				// Final alias so the anonymous process can capture the array.
				final FavoriteAsset[] fas=favoriteAssets;
				for(Iterator iter=keyset.iterator();iter.hasNext();)
				{
					String key=(String)iter.next();
					if(allCheckData.containsKey(key)){
						favoriteAssets[i]=allCheckData.get(key);
					}
					i++;
				}
				
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.setLoadingMsg("收藏删除中...");
				asynchronous.asyncProcess(new AsyncProcess(){

					public int process(Context context,
							Map<String, Object> inputparameter) throws Exception {
		    			UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
		    			userFavoriteService.delFavorite(getString(R.string.appcode), context,fas);
						return 0;
					}
					
				});
				asynchronous.asyncCallback(new AsyncCallback(){
					public void callback(Context context,
							Map<String, Object> outputparameter, Message m) {
						Toast.makeText(context, "收藏删除成功!", Toast.LENGTH_SHORT).show();
						// 已删除的不再留在删除队列中
						allCheckData.clear();
						// Reloads through loadFavorites, so a pending sync runs before the list is
						// rebuilt.
						loadFavorites();
						//删除完成后不可用
						btndelete.setEnabled(false);
						// modelType is still "del", so this keeps the delete panels and checkboxes
						// shown.
						changModel(View.VISIBLE);
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
					
					// On failure the queue is left as it was and MyKSActivity is opened.
					public void handle(Context context, Exception e, Message m) {
		    			Intent intent = new Intent();
		    			intent.setClass(context, MyKSActivity.class);
		    			context.startActivity(intent);
		    			Toast.makeText(context, "收藏删除失败,请重试!", Toast.LENGTH_SHORT).show();
					}
				});
				asynchronous.start();
			}
        });
        Button btnCancel=(Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Set before changModel, whose guard accepts GONE only in "list" mode.
				modelType="list";
				changModel(View.GONE);
			}
        });
    }
    /**
     * An item flagged as updated is first reported through updateFavorite (called directly, not
     * through Asynchronous), rewritten to preferences with the flag cleared, counted off
     * NavigationBar.favCount, and has its bottom text cut at the first space. Then the click
     * toggles selection in delete mode or opens the detail screen in list mode.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v(TAG, "Starting AssetActivity at position" + position);
		
		FavoriteAsset favoriteAsset = ((MyviewsAdaptor)getListAdapter()).getItem(position);
		if (favoriteAsset.getIsUpdate() == 1){
			UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
			userFavoriteService.updateFavorite(getString(R.string.appcode), context, favoriteAsset);
			
			favoriteAsset.setIsUpdate(0);
			String favoriteValue = FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset);
			PreferenceSetting.setSharedPreferences(getApplication(), UserFavoriteService.UserFavoriteSharedPreferencesName, String.valueOf(favoriteAsset.getAssetId()), favoriteValue);
			
			NavigationBar.favCount--;

			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			String str =  bt.getText().toString();
			// getView always builds this text as vote, space, note, so cutting at the space
			// removes the note: "85% (连载更新)" becomes "85%".
			bt.setText(str.substring(0,str.indexOf(" ")));
		}
		
		//判断是否进入删除模式
		if(modelType.equals("del")){
			CheckBox ckb = (CheckBox) v.findViewById(R.id.cbxasset);
			if(ckb.isChecked()){
				ckb.setChecked(false);
				//删除数据集
				allCheckData.remove(String.valueOf(favoriteAsset.getAssetId()));
			}else{
				ckb.setChecked(true);
				//放入数据集
				allCheckData.put(String.valueOf(favoriteAsset.getAssetId()), favoriteAsset);
				
			}
			// Enabled exactly when at least one asset is queued, matching the row checkbox and
			// select-all handlers.
			final Button btndelete = (Button) findViewById(R.id.btnDelete);
			//判断删除按钮是否开启
			if(allCheckData.size()==0){
				//没有选中删除功能不可用
		        btndelete.setEnabled(false);
			}else{
				btndelete.setEnabled(true);
			}
		}else if(modelType.equals("list")){
			Intent intent = new Intent();
			// Type "10" (a film) opens the movie screen; every other type opens the episode screen.
			if (favoriteAsset.getAsseType().equals("10"))
				intent.setClass(this, MovieAssetActivity.class);
			else
				intent.setClass(this, EpisodeAssetActivity.class);
			intent.putExtra("assetKey",	favoriteAsset.getAssetKey());
			intent.putExtra("assetType",favoriteAsset.getAsseType());
			
			startActivity(intent);
		}
	}
    
    /**
     * Returning true lets the inflated menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.myviewsmenu, menu);
		return true;
	}
	
	/**
	 * Handled items return true; anything else defers to the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean result= true;
		switch (item.getItemId()) {
			case R.id.menu_back:
				backListener.onClick(findViewById(R.id.menu_back));
				break;
			case R.id.menu_delete:
				deleteListener.onClick(findViewById(R.id.menu_delete));
				break;
			default:
				result=super.onOptionsItemSelected(item);
		}
		return result;
	}
    /**
     * 改变模式
     * @param model VISIBLE为删除模式,GONE为正常模式
     * 
     */
    public void changModel(int model){
    	// Other combinations, such as VISIBLE while in "list" mode, change nothing. Each view is
    	// switched only when its visibility is the opposite one, so a view that is INVISIBLE is
    	// left alone.
    	if((modelType.equals("del")&&model==View.VISIBLE)||(modelType.equals("list")&&View.GONE==model)){
    		if(findViewById(R.id.LinearLayout02).getVisibility() == View.VISIBLE && View.GONE==model){
				findViewById(R.id.LinearLayout02).setVisibility(model);
    		}else if(findViewById(R.id.LinearLayout02).getVisibility() == View.GONE&& model==View.VISIBLE){
    			findViewById(R.id.LinearLayout02).setVisibility(model);
    		}
    		if(findViewById(R.id.LinearLayout01).getVisibility() == View.VISIBLE && View.GONE==model){
				findViewById(R.id.LinearLayout01).setVisibility(model);
			}else if(findViewById(R.id.LinearLayout01).getVisibility() == View.GONE && model==View.VISIBLE){
    			findViewById(R.id.LinearLayout01).setVisibility(model);
    		}
			//checkbox显示或隐藏
			for(int i=0;i<allCheck.size();i++){
        		CheckBox ckb=allCheck.get(i);
        		if(ckb.getVisibility()==View.VISIBLE&& View.GONE==model){
        			ckb.setVisibility(model);
        		}else if(ckb.getVisibility()==View.GONE && model==View.VISIBLE){
        			ckb.setVisibility(model);
        		}
        	}
    	}
    }
    /**
     * Work is done before super.onResume. With no stored username it logs in automatically;
     * otherwise it reloads only when the list is null, empty or a sync is pending, and hides the
     * login button and no-favorites label.
     */
    @Override
	protected void onResume() {
    	UserService userService = UserService.getInstance();
		String userName = userService.getUsername();
		
		eventRepeatCount = 0;

		if (userName == null || userName.trim().length() == 0){
			autoLogin();
		}else{
	    	if (favorites == null || favorites.size() == 0
	    			|| UserFavoriteService.isNeedSync){
	
		    	loadFavorites();    
		    	Button login_button = (Button) findViewById(R.id.need_login_button);
		    	login_button.setVisibility(View.GONE);
		    	TextView emptyStatusView = (TextView)findViewById(R.id.no_favorites);
		    	emptyStatusView.setVisibility(View.GONE);
	    	}
		} 	
	    super.onResume();
	    MobclickAgentWrapper.onResume(this);
	}

	/**
	 * Runs UserService.userlogin and passes its result to the callback under "result"; the
	 * exception handler is empty, so a thrown login leaves the screen unchanged.
	 */
	private void autoLogin() {
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.asyncProcess(new AsyncProcess(){

			public int process(Context context,
					Map<String, Object> inputparameter) throws Exception {
				UserService userService = UserService.getInstance();
				setCallbackParameter("result", userService.userlogin(context));
				return 0;
			}			
		});
		asynchronous.asyncCallback(new AsyncCallback(){
			
			public void callback(Context context,
					Map<String, Object> outputparameter, Message m) {
				String result = "";
				if (outputparameter.get("result") == null)
					result = "";
				else
					result = outputparameter.get("result").toString(); 
				
				// Only a value whose text is "true" (any case) counts as success: null becomes ""
				// and parses to false, which shows the login prompt and the followed list.
				if (Boolean.parseBoolean(result)){
			    	if (favorites == null || favorites.size() == 0
			    			|| UserFavoriteService.isNeedSync){
					
				    	loadFavorites();    
				    	Button login_button = (Button) findViewById(R.id.need_login_button);
				    	login_button.setVisibility(View.GONE);
				    	TextView emptyStatusView = (TextView)findViewById(R.id.no_favorites);
				    	emptyStatusView.setVisibility(View.GONE);
			    	}
				}else{
												
			    	Button login_button = (Button) findViewById(R.id.need_login_button);
			    	login_button.setVisibility(View.VISIBLE);
			    	
			    	TextView emptyStatusView = (TextView)findViewById(R.id.no_favorites);
			    	emptyStatusView.setVisibility(View.VISIBLE);
			    	
			    	loadAttentions();
				}
				
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			
			public void handle(Context context, Exception e, Message m) {
			}
		});
		asynchronous.start();	
	}
    /**
     * Fetches up to attentioncount followed assets as JSON with "ret", "msg" and data.info, and
     * shows them in the list.
     */
    public void loadAttentions(){
    	final TextView empty = (TextView)findViewById(android.R.id.empty);
		if (empty!=null){
			empty.setText(getString(R.string.getdata));
		}
		Asynchronous asynchronous = new Asynchronous(context);
    	asynchronous.asyncProcess(new AsyncProcess(){
					
    		public int process(Context context,
    				Map<String, Object> inputparameter) throws Exception {
    			// Exceptions are caught here, so the result stays unset and the callback sees
    			// null, taking the network-problem path instead of the exception handler.
    			try {
    				UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
    				String result = userFavoriteService.getAttentionAssets(getString(R.string.appcode),attentioncount);
    				setCallbackParameter("result", result);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}		
    			return 0;
    		}				
    	});
    	asynchronous.asyncCallback(new AsyncCallback(){
    		
    		public void callback(Context context,
    				Map<String, Object> outputparameter, Message m) {
    			String result = "";
    			if (outputparameter.get("result") == null)
    				result = "";
    			else
    				result = outputparameter.get("result").toString();
    			try {
    				// The network-problem text goes into the empty view only when the list has no
    				// rows; the toast always appears.
    				if (result == null||"".equals(result)) {
    					if(empty!=null&&getListView().getCount()==0){
        					empty.setVisibility(View.VISIBLE);
        					empty.setText(getString(R.string.network_problem));
        				}
    					Toast.makeText(context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
    				} else {
    					JSONObject reply = new JSONObject(result);
    					// Only ret == 1 is failure; its msg is URL-decoded before display, and any
    					// other ret value is read as data.
    					if (reply.getInt("ret") == 1) {// fail
    						String msg = reply.getString("msg");
    						msg = StringUtil.urlDecode(msg);
    						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    						if(empty!=null){
    							empty.setText(context.getString(R.string.nodata));
    						}
    				    } else {
    				    	// This local list shadows the field, so the field keeps what
    				    	// buildFavorites left and an empty stored list keeps onResume
    				    	// reloading.
    				    	ArrayList<FavoriteAsset> favorites = new ArrayList<FavoriteAsset>();
    				    	JSONArray data = reply.getJSONObject("data").getJSONArray("info");
    				    	// A non-empty info array replaces the adapter. An empty one shows
    				    	// noAttention when the list has no rows, and a network-problem toast
    				    	// when it does.
    				    	if(data.length()!=0){
		   				    	for (int i = 0; i < data.length(); i++) {
		   				    		JSONObject obj = data.getJSONObject(i);
		   				    		FavoriteAsset favoriteAsset = FavoriteAsset.getObject4JsonString(obj);
		   				    		if (favoriteAsset != null)
		   				    			favorites.add(favoriteAsset);
		   				    	}
		   			        	setListAdapter(new MyviewsAdaptor(context, R.layout.asset_favoriterow, favorites));
		   			        	return;
			        		}else if(empty!=null&&getListView().getCount()==0){
        						empty.setVisibility(View.VISIBLE);
        						empty.setText(getString(R.string.noAttention));
        					}else{
	        					Toast.makeText(context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
	        				}
    				    }
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	});
    	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
    		
    		public void handle(Context context, Exception e, Message m) {
    			
    		}
    	});
    	asynchronous.start();
    	
    }
    /**
     * Keeps its own reference to the same list passed to ArrayAdapter, which getView reads by
     * position.
     */
    private class MyviewsAdaptor extends ArrayAdapter<FavoriteAsset> {

        private ArrayList items = null;

        public MyviewsAdaptor(Context context, int textViewResourceId, ArrayList<FavoriteAsset> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.asset_favoriterow, null);
                }
                final FavoriteAsset favoriteAsset = (FavoriteAsset) items.get(position);
                if (favoriteAsset != null) {
                	//添加checkbox
			        final CheckBox ckb = (CheckBox) v.findViewById(R.id.cbxasset);
			        //判断是否在队列中
			        if(allCheckData.containsKey(String.valueOf(favoriteAsset.getAssetId()))){
			        	ckb.setChecked(true);
			        }else{
			        	ckb.setChecked(false);
			        }
		    		ckb.setTag(((FavoriteAsset)items.get(position)).getAssetId());
		    		allCheck.add(ckb);
		    		// A new listener is set on each bind, so a recycled checkbox acts on the item
		    		// now shown; Android toggles the box before onClick, so isChecked is already
		    		// the new state.
		    		ckb.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							CheckBox ckb = (CheckBox)v;
							// checkBox选中状态
							if(ckb.isChecked()){
								//向全选队列中前并的元素
								allCheckData.put(String.valueOf(favoriteAsset.getAssetId()), favoriteAsset);
							}else{
								//向全选队列中删除元素
								allCheckData.remove(String.valueOf(favoriteAsset.getAssetId()));
							}
							final Button btndelete = (Button) findViewById(R.id.btnDelete);
							//判断删除按钮是否开启
							if(allCheckData.size()==0){
								//没有选中删除功能不可用
								btndelete.setEnabled(false);
							}else{
								btndelete.setEnabled(true);
							}
						}
		    		});
		    		
                        ImageView imageView = (ImageView)v.findViewById(R.id.assetImage);
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
		               
                        if (imageView != null) {
                        	// The placeholder is set first so a recycled row never shows the
                        	// previous item's picture while this one loads.
                        	imageView.setImageResource(R.drawable.loading90_50);
                        	
                            if (favoriteAsset.getBigImageUrl() == null || "".equals(favoriteAsset.getBigImageUrl())) {
                            	imageView.setImageResource(R.drawable.oplusphoto);
                            } else {
                            	// Tagging by URL lets the callback find the view in the list; if
                            	// the row was rebound to another URL, findViewWithTag misses it
                            	// and the bitmap is not placed on the wrong row.
                            	imageView.setTag(favoriteAsset.getBigImageUrl());
		
		                        Bitmap cachedImage = asyncImageLoader.loadBitmap(favoriteAsset.getBigImageUrl(), new AsyncImageLoader.ImageCallback() {
		                             public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
		                                ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
		                                if (imageViewByTag != null) {
		                                	imageViewByTag.setImageBitmap(imageDrawable);
		                                }
		                             }
		                        });
		                        
		                        // A non-null return is shown at once; otherwise the placeholder
		                        // stays until the callback.
		                        if (cachedImage != null) {
		                        	imageView.setImageBitmap(cachedImage);
		                        } 
                            }
                            // Makes the image clickable, so a tap on it is consumed here instead
                            // of reaching onListItemClick.
                            imageView.setOnClickListener(new View.OnClickListener(){
    							public void onClick(View v) {
    							}});
		            if (tt != null) {
		            	String type = "";
		            	 if (favoriteAsset.getAsseType().equals("10")){
		                 	type = MyViewsActivity.this.getString(R.string.type_movie);
		                 	
		                 } else if (favoriteAsset.getAsseType().equals("11")){
		                 	type = MyViewsActivity.this.getString(R.string.type_series);
		                 	
		                 } else if (favoriteAsset.getAsseType().equals("12")){
		                 	type = MyViewsActivity.this.getString(R.string.type_variety);
		                 	
		                 }
		                 type += favoriteAsset.getAssetName();
		            	
		            	tt.setText(favoriteAsset.getAssetName());
		            }
		            
		            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		            if (bt != null) {
		            	 // vote is a fraction: 0.6 or more uses the good color and 0 up to 0.6 the
		            	 // bad one, both shown as a truncated percent (0.734 gives 73, so "73%").
		            	 // A negative vote shows "-".
		            	 double vote = favoriteAsset.getVote() ;
		            	 String voteString = "-";
		            	 if (vote >= 0.6){
		            		 voteString = (int) (100 * vote) + "%";
		            		 bt.setTextColor(MyViewsActivity.this.getResources().getColor(R.color.good_vote_color));
		            	 }else if (vote >= 0){
		            		 voteString = (int) (100 * vote) + "%";
		            		 bt.setTextColor(MyViewsActivity.this.getResources().getColor(R.color.bad_vote_color));
		            	 }else{
		            		 bt.setTextColor(MyViewsActivity.this.getResources().getColor(R.drawable.white));
		            	 }
		            	 
		            	 String updateMsg = "";
		            	 // Type "12" gets the per-issue note and every other updated type the
		            	 // serial note.
		            	 if (favoriteAsset.getIsUpdate() == 1){
		            		 if ("12".equals(favoriteAsset.getAsseType())){
		            			 updateMsg = "(分期更新)";
		            		 }else{
		            			 updateMsg = "(连载更新)";
		            		 }
		            	 }
		            	 
		            	 bt.setText(voteString + " " + updateMsg);
		            }
		            
		            TextView assetStatus = (TextView) v.findViewById(R.id.assetStatus);
		            if (assetStatus != null) {
		            	 String statusMsg = "";
		            	 // Only status 1 sets the text; other values clear it so a recycled row
		            	 // does not keep it.
		            	 if (favoriteAsset.getStatus() == 1){
		            		 statusMsg = "(资源已失效)";
		            	 }

		            	 assetStatus.setText(statusMsg);
		            }
                    
                }
                //关注数不为0时显示
                TextView txtAttentionCount=(TextView)v.findViewById(R.id.txtAttentionCount);
                // A non-zero attention count replaces layout01 with "N 人在追"; a reused row is
                // switched back for a zero count.
                if(txtAttentionCount!=null&&favoriteAsset.getAttentionCount()!=0){
                	txtAttentionCount.setVisibility(View.VISIBLE);
                	v.findViewById(R.id.layout01).setVisibility(View.GONE);
                	txtAttentionCount.setText(favoriteAsset.getAttentionCount()+" 人在追");
                }else if(txtAttentionCount!=null){
                	txtAttentionCount.setVisibility(View.GONE);
                	v.findViewById(R.id.layout01).setVisibility(View.VISIBLE);
                }
                TextView total = (TextView) v.findViewById(R.id.assetTotal);
                String totalStr = "";
				// Types "11" and "13" pick a template by finished (0 unfinished, 2 lacked,
				// anything else finished) and replace "{total}", e.g. total 24 gives "24" in place
				// of "{total}". Type "12" shows showTime, and other non-"10" types get empty text.
				if (total != null && !"10".equals(favoriteAsset.getAsseType())) {
						total.setVisibility(View.VISIBLE);
						if ("11".equals(favoriteAsset.getAsseType())
                        || "13".equals(favoriteAsset.getAsseType())) {
                        String msg;
                        if(favoriteAsset.getFinished() == 0){
                        	msg = getString(R.string.no_finished);
                        }else if(favoriteAsset.getFinished() == 2){
                        	msg = getString(R.string.lacked);
                        }else{
                        	msg = getString(R.string.finished);
                        }
                        totalStr = StringUtil.replace(
                                msg,
                                "{total}", String.valueOf(favoriteAsset.getTotal()));
					} else if ("12".equals(favoriteAsset.getAsseType())) {
							getString(R.string.last_term);
							totalStr = String.valueOf(favoriteAsset.getShowTime());
					}
					total.setText(totalStr);
				}
			}
			// In delete mode this makes each newly bound row show its checkbox. In list mode the
			// guard in changModel makes it do nothing.
			changModel(View.VISIBLE);
			return v;
		}   
	}
	@Override
	public void onPause() {
		// MobclickAgentWrapper is called after super here, matching onResume, which calls it after
		// super.onResume.
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The first back press only sets the counter and shows a toast; a second press before
		// onResume resets it goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (eventRepeatCount == 0) {
				eventRepeatCount = 1;
				Toast.makeText(this, "再按一次返回程序退出。", Toast.LENGTH_SHORT).show();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
