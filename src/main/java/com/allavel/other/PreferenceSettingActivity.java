/*
 * Runs the app's settings screen on top of the framework preference system. At creation it loads
 * the XML preference tree, fills list choices and summaries from PreferenceSetting and other
 * preference stores, and hides any entry whose display flag string resource equals "false". It
 * then starts an asynchronous load of the service entrance list. Row clicks go through the
 * tree-click hook, which either opens the cloud-share manager for a result, clears the stored
 * third-party player, or shows a folder browser dialog. The activity listens for shared preference
 * changes only after the service list callback has run; those changes refresh list summaries and
 * copy two checkbox values into separate preference files.
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.CloudShare.CloudShareManagerActivity;
import com.allavel.R;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.ConvertUtil;
import com.allavel.common.FileUtil;
import com.allavel.common.Log;
import com.allavel.common.MemoryStatus;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.ServiceConfig;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Request code used to start the cloud-share manager; the result hook checks it so that only
	 * that launch refreshes the cloud-share machine code summary.
	 */
	public static final int REQUEST_CODE = 1; 
	/**
	 * Set to this activity during creation; the login dialog's button passes it on to start login.
	 */
	private Context _context = null;
	private String TAG = "PreferenceSettingActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before the content view exists. PreferenceActivity
		// sets its content view in its own creation step, so this call has to come before
		// super.onCreate, with the custom title layout applied right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_back);
		// The back button and title text live in the custom title layout, so each lookup is
		// checked for null before use.
		Button back_button = (Button) findViewById(R.id.logout_back_button);
		if (back_button != null) {
			back_button.setOnClickListener( new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		TextView title_msg = (TextView) findViewById(R.id.title_msg);
		if (title_msg != null) {
			title_msg.setText(R.string.setting);
		}
		_context = this;
		// Every findPreference call below depends on this tree being loaded first and on its keys
		// existing; a key missing from the XML would give null, and the call made on it would
		// throw.
		addPreferencesFromResource(R.xml.preferencesetting_activity);
		Preference downloadDir_Preference = findPreference(getString(R.string.setting_download_dir_key));
		String currDownloadDir = PreferenceSetting.getMediaFileDir();
		Log.v(TAG,"currDownloadDir = "+currDownloadDir);
		// A null or blank stored dir is reset through PreferenceSetting with null and then read
		// again, so the suffix check below works on the re-read value.
		if(currDownloadDir == null || "".equals(currDownloadDir.trim())){
			PreferenceSetting.setMediaFileDir(this, null);
			currDownloadDir = PreferenceSetting.getMediaFileDir();
		}
		// The stored dir ends in the app's download folder name, and the summary shows only its
		// parent. Writing that name as S, "/sdcard/S" is cut at the last S to "/sdcard/". A
		// trailing slash is added if the cut leaves none.
		if(currDownloadDir.endsWith(getString(R.string.kuaishou_downloadDir))){
			currDownloadDir = currDownloadDir.substring(0,currDownloadDir.lastIndexOf(getString(R.string.kuaishou_downloadDir)));
			if(!currDownloadDir.endsWith("/")){
				currDownloadDir = currDownloadDir + "/";
			}
		}
		Log.v(TAG,"currDownloadDir = "+currDownloadDir);
		downloadDir_Preference.setSummary(currDownloadDir);

		ListPreference activetask_LP = (ListPreference) findPreference(getString(R.string.setting_download_activetask_key));
		// The active-task choices are built in code: three entries whose labels and values are
		// both "1", "2" and "3". When no entry is selected yet, the third one, "3", is stored as
		// the default and shown as the summary.
		CharSequence[] a_entries = new CharSequence[3];
		CharSequence[] a_entryValues = new CharSequence[3];

		for (int i = 0; i < a_entries.length; i++) {
			a_entries[i] = String.valueOf(i + 1);
			a_entryValues[i] = String.valueOf(i + 1);
		}
		activetask_LP.setEntries(a_entries);
		activetask_LP.setEntryValues(a_entryValues);
		if (activetask_LP.getEntry() == null
				|| "".equals(activetask_LP.getEntry())) {
			activetask_LP.setSummary(a_entries[2]);
			activetask_LP.setValue((String) a_entryValues[2]);
		} else {
			activetask_LP.setSummary(activetask_LP.getEntry());
		}

		ListPreference systemconfigPriority_LP = (ListPreference) findPreference(getString(R.string.setting_systemconfig_priority_key));
		// Labels come from a string array, and each value is the label's index as text, so three
		// labels get the values "0", "1" and "2". With nothing chosen yet, index 0 becomes the
		// stored default and the summary.
		CharSequence[] sp_entries = getResources().getStringArray(
				R.array.setting_systemconfig_priority_entries);
		CharSequence[] sp_entryValues = new CharSequence[sp_entries.length];
		for (int i = 0; i < sp_entries.length; i++) {
			sp_entryValues[i] = String.valueOf(i);
		}
		systemconfigPriority_LP.setEntries(sp_entries);
		systemconfigPriority_LP.setEntryValues(sp_entryValues);
		if (systemconfigPriority_LP.getEntry() == null
				|| "".equals(systemconfigPriority_LP.getEntry())) {
			systemconfigPriority_LP.setSummary(sp_entries[0]);
			systemconfigPriority_LP
					.setValue((String) sp_entryValues[0]);
		} else {
			systemconfigPriority_LP
					.setSummary(systemconfigPriority_LP.getEntry());
		}

		// Each checkbox state is set from a PreferenceSetting getter, so the shown ticks match
		// what those getters report rather than only the tree's own stored state.
		CheckBoxPreference lowbitrateModel = (CheckBoxPreference) findPreference(getString(R.string.setting_lowbitrate_model_key));
		lowbitrateModel
				.setChecked(PreferenceSetting.getLowbitrateModel(getApplication()));

		CheckBoxPreference wifiOnly = (CheckBoxPreference) findPreference(getString(R.string.setting_download_wifi_key));
		wifiOnly.setChecked(PreferenceSetting.getDownloadByWifi(getApplication()));

		CheckBoxPreference autoResume = (CheckBoxPreference) findPreference(getString(R.string.setting_download_autoResume_key));
		autoResume.setChecked(PreferenceSetting
				.getDownloadAutoResume(getApplication()));

		CheckBoxPreference fullscreen = (CheckBoxPreference) findPreference(getString(R.string.setting_videoplayer_fullscreen_key));
		fullscreen.setChecked(PreferenceSetting
				.getVideoplayerFullscreen(getApplication()));
		
		CheckBoxPreference thirdparty_videoplayer = (CheckBoxPreference) findPreference(getString(R.string.setting_thirdparty_videoplayer_key));
		thirdparty_videoplayer.setChecked(PreferenceSetting
				.getThirdpartyVideoplayer(getApplication()));
		
		CheckBoxPreference favorite_notice = (CheckBoxPreference) findPreference(getString(R.string.setting_favorite_notice_key));
		favorite_notice.setChecked(PreferenceSetting
				.getFavoriteNotice(getApplication()));
		// The summary is the cloud-share machine code passed through StringUtil.genMachineCode;
		// the result hook recomputes it the same way after the manager returns OK.
		Preference cloudshareMachinecode_EP = findPreference(getString(R.string.setting_cloudshare_machinecode_key));
		cloudshareMachinecode_EP
				.setSummary(StringUtil.genMachineCode(PreferenceSetting
						.getCloudshareMachinecode(getApplication())));
		Preference preference = findPreference(getString(R.string.setting_shortvideo_thirdparty_player_key));
		SharedPreferences shares=getSharedPreferences(getString(R.string.video_preference), 0);
		// The player store is read as if it holds a single entry: whichever value the map's
		// iterator yields first is parsed as JSON, and its "lable" field becomes the summary. An
		// empty store leaves the summary untouched. An unparseable value or a missing field throws
		// JSONException, which is ignored, so the summary also stays as it was.
		Map<String, ?> map=shares.getAll();
		Collection collect=map.values();
			if(collect.iterator().hasNext()){
				String nxt=collect.iterator().next().toString();
				try {
					JSONObject json = new JSONObject(nxt);
					String lable=json.getString("lable");
					preference.setSummary(lable);
				} catch (JSONException e) {
				}
				
			}
		// The token starts as "0" and keeps that value when there is no activation info or reading
		// its "token" field fails, so the machine code summary is always built from some string.
		String token = "0";
		JSONObject activeInfo = AppActiveUtil.getActiveInfo(_context);
    	if(activeInfo != null) {
    		try {
	    		token = activeInfo.getString("token");
	    	} catch(Exception ex) {
	    		Log.v(TAG, "JSONException = "+ex.getMessage());
	    	}
    	}
		Preference machinecode_EP = findPreference(getString(R.string.setting_machinecode_key));
		machinecode_EP
				.setSummary(StringUtil.genMachineCode(token));
		
		// Each optional entry is hidden only when its display flag resource is exactly "false";
		// any other value keeps it. Single entries are removed from their group, while the
		// cloud-share and cloud-accept flags remove whole groups from the screen.
		PreferenceScreen ps = (PreferenceScreen) findPreference("settingScreen");
		PreferenceGroup pg_system = (PreferenceGroup) findPreference("settingGroup_system");		
		PreferenceGroup pg_download = (PreferenceGroup) findPreference("settingGroup_download");
		PreferenceGroup pg_play = (PreferenceGroup) findPreference("settingGroup_play");
		PreferenceGroup pg_cloudshare = (PreferenceGroup) findPreference("settingGroup_cloudshare");	
		PreferenceGroup pg_cloudaccept = (PreferenceGroup) findPreference("settingGroup_cloudaccept");
		PreferenceGroup pg_favorite_notice = (PreferenceGroup) findPreference("settingGroup_favorite_notice");
		if("false".equals(getString(R.string.setting_download_autoResume_display))){
			pg_download.removePreference(autoResume);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_download_wifi_display))){
			pg_download.removePreference(wifiOnly);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_download_dir_display))){
			pg_download.removePreference(downloadDir_Preference);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_download_activetask_display))){
			pg_download.removePreference(activetask_LP);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_service_entrance_display))){
			ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
			pg_system.removePreference(serviceEntrance_LP);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_videoplayer_fullscreen_display))){
			pg_play.removePreference(fullscreen);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_thirdparty_videoplayer_display))){
			pg_play.removePreference(thirdparty_videoplayer);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_lowbitrate_model_display))){
			pg_system.removePreference(lowbitrateModel);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_systemconfig_priority_display))){
			pg_system.removePreference(systemconfigPriority_LP);//添加具体选项控制
		}
		if("false".equals(getString(R.string.setting_cloudshare_machinecode_display))){
			ps.removePreference(pg_cloudshare);
		}
		if("false".equals(getString(R.string.setting_cloudaccept_switch_display))){
			ps.removePreference(pg_cloudaccept);
		}
		if("false".equals(getString(R.string.thirdparty_player_switch))){
			pg_play.removePreference(preference);
		}
		// Turning downloads off hides both the download and cloud-accept groups. The null checks
		// skip a group that is absent from the tree, and removing cloud-accept again after the
		// check above just finds nothing to remove.
		if("false".equals(getString(R.string.download_switch))){
			if (pg_download != null) {
				ps.removePreference(pg_download);
			}
			if (pg_cloudaccept != null){
				ps.removePreference(pg_cloudaccept);
			}
		}
		if("false".equals(getString(R.string.setting_favorite_notice_display))){
			pg_favorite_notice.removePreference(favorite_notice);//添加具体选项控制
		}
		// 初始化系统配置服务列表
		init(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Clears every entry of the third-party player store and blanks the summary, which forgets the
	 * chosen player. Returning false leaves the click to the default handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.v(TAG, "preference.key====="+preference.getKey());
		if(preference.getKey().equals(getString(R.string.setting_shortvideo_thirdparty_player_key))){
			Preference pre = findPreference(getString(R.string.setting_shortvideo_thirdparty_player_key));
			SharedPreferences share=getSharedPreferences(getString(R.string.video_preference), 0);
	        SharedPreferences.Editor edit=share.edit();
	        edit.clear();
	        edit.commit();
			pre.setSummary("");
		} 
		return false;
	}

	/**
	 * Routes row clicks by key. Every branch ends in the superclass call, so default handling,
	 * such as opening a nested screen, still runs after the custom action.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		Log.v(TAG, "key====="+key);
		if (key == null) {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		} else if (key.equals(getString(R.string.setting_cloudshare_machinecode_key))) {
			UserService userService = UserService.getInstance();
			String userName = userService.getUsername();
			// A null or blank user name counts as logged out. A dialog then offers login instead
			// of opening the manager, and Cancel only closes the dialog.
			if(userName == null || userName.trim().length() == 0){
				AlertDialog dlg = new AlertDialog.Builder(this).setIcon(
	        			R.drawable.ksicon).setTitle(getString(R.string.cloud_machinecode_nologin))
	        			.setPositiveButton(R.string.str_login,
	            				new android.content.DialogInterface.OnClickListener() {
	            		    		@Override
	            		    		public void onClick(DialogInterface dialog, int whichButton) {
	            		    			UserService userService = UserService.getInstance();
	            		    			userService.login(_context);
	            		    		}
	            			}
	                    ).setNegativeButton(R.string.str_cancel,
	                    		new android.content.DialogInterface.OnClickListener() {
	                    		    public void onClick(DialogInterface dialog, int whichButton) {
	                    		    }
	                    		}
	                    	).create();
	        		dlg.show();
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			}
			
			// Started for a result so the result hook can refresh the machine code summary when
			// the manager returns RESULT_OK.
			Intent i = new Intent();
			i.setClass(this, CloudShareManagerActivity.class);
			startActivityForResult(i, REQUEST_CODE); 
			return super.onPreferenceTreeClick(preferenceScreen, preference); 
		} else if(preference.getKey().equals(getString(R.string.setting_shortvideo_thirdparty_player_key))){
			Preference pre = findPreference(getString(R.string.setting_shortvideo_thirdparty_player_key));
			SharedPreferences share=getSharedPreferences(getString(R.string.video_preference), 0);
	        SharedPreferences.Editor edit=share.edit();
	        edit.clear();
	        edit.commit();
			pre.setSummary(getString(R.string.not_have_thirdparty_player));
		} else if(preference.getKey().equals(getString(R.string.setting_download_dir_key))){
			// The dialog reads and saves the download dir on its own; this method does not wait
			// for it to close.
			CustomDirListDialog dialog = new CustomDirListDialog(this);
			dialog.show();
			return super.onPreferenceTreeClick(preferenceScreen, preference); 
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Returns true to accept the change for the auto-resume, Wi-Fi, download-dir and fullscreen
	 * keys. For any other key it returns false, which tells the framework to reject the new value.
	 * In the fullscreen branch, false is written into the video progress store whatever newValue
	 * holds.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.v(TAG, "preference is changed");
		Log.v(TAG, "preference.key----------->>" + preference.getKey());
		if (preference.getKey().equals(getString(R.string.setting_download_autoResume_key))) {
			Log.v(TAG, "setting_download_autoResume_key preference is changed");
		} else if (preference.getKey().equals(getString(R.string.setting_download_wifi_key))) {
			Log.v(TAG, "setting_download_wifi_key preference is changed");
		} else if (preference.getKey().equals(getString(R.string.setting_download_dir_key))) {
		} else if (preference.getKey().equals(getString(R.string.setting_videoplayer_fullscreen_key))) {
			Log.v(TAG, "--------------newValue = " + newValue);
			SharedPreferences settings = this.getSharedPreferences(
					getString(R.string.video_progress_settings),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.video_fullscreen_attr), false);
			editor.commit();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Receives changes to the shared preferences once init's callback has registered this
	 * activity. List entries refresh their summary from the selected entry. The fullscreen and
	 * favorite-notice booleans are copied into their own preference files under separate attribute
	 * keys, defaulting to false when absent. The low-bitrate switch only shows a tip toast.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.v(TAG, "key------------------" + key);
		if (key.equals(getString(R.string.setting_service_entrance_key))) {
			ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
			serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
		} else if (key.equals(getString(R.string.setting_videoplayer_fullscreen_key))){
			boolean fullscreen = sharedPreferences.getBoolean(getString(R.string.setting_videoplayer_fullscreen_key), false);
			Log.v(TAG, "---newValue = " + fullscreen);
			SharedPreferences settings = this.getSharedPreferences(getString(R.string.video_progress_settings), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.video_fullscreen_attr), fullscreen);
			editor.commit();
		} else if (key.equals(getString(R.string.setting_download_activetask_key))){
			ListPreference activetask_LP = (ListPreference) findPreference(getString(R.string.setting_download_activetask_key));
			activetask_LP.setSummary(activetask_LP.getEntry());
		} else if (key.equals(getString(R.string.setting_lowbitrate_model_key))){
			Toast.makeText(getApplication(), R.string.setting_change_tip, Toast.LENGTH_SHORT).show();
		} else if (key.equals(getString(R.string.setting_systemconfig_priority_key))) {
			ListPreference systemconfigPriority_LP = (ListPreference) findPreference(getString(R.string.setting_systemconfig_priority_key));
			systemconfigPriority_LP.setSummary(systemconfigPriority_LP.getEntry());
		} else if(key.equals(getString(R.string.setting_favorite_notice_key))) {
			boolean fullscreen = sharedPreferences.getBoolean(getString(R.string.setting_favorite_notice_key), false);
			Log.v(TAG, "---newValue = " + fullscreen);
			SharedPreferences settings = this.getSharedPreferences(getString(R.string.favorite_notice_settings), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.favorite_notice_attr), fullscreen);
			editor.commit();
		}
		
	}

	/**
	 * Modal folder browser for the download dir. currDirPath is its one piece of shared state:
	 * navigation, folder creation and the select button all read or change it, and the handler
	 * displays it together with its free space. Listings are built on the calling thread by
	 * getDirList and handed to the handler, which swaps in a new adapter.
	 */
	public class CustomDirListDialog extends Dialog {
		private Context _context;
		/**
		 * Message kinds for the handler: MSG_LIST carries a List of folder names, and MSG_TOAST
		 * carries a String.
		 */
		private final int MSG_LIST = 0;
		private final int MSG_TOAST = 1;
		private String currDirPath = "";// 当前路径
		/**
		 * Header row showing "..", which takes list position 0, so real folders start at position
		 * 1.
		 */
		private View upview = null;// 上一级视图

		public CustomDirListDialog(Context context) {
			super(context,R.style.dialogNoTitle);
			_context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			   super.onCreate(savedInstanceState);
		       setContentView(R.layout.download_dirlist_dialog);
		       if(PreferenceSetting.getMediaFileDir()!=null){
		    	   // Browsing starts from the stored media dir cut before the first occurrence of
		    	   // the download folder name, that is, at its parent. If no dir is stored, the
		    	   // path stays empty.
		    	   currDirPath = PreferenceSetting.getMediaFileDir().substring(0,PreferenceSetting.getMediaFileDir().indexOf(getString(R.string.kuaishou_downloadDir)));			  
		       }
		       
		       // The start dir is checked, and possibly replaced, only when the partner string
		       // resource is "tcltv".
		       if("tcltv".equals(getString(R.string.partner))) {
		    	   File f = new File(currDirPath);
		    	   
		    	   // A folder that is gone falls back below, so its volume is not measured.
		    	   StatFs sf = new StatFs(f.exists() ? f.getAbsolutePath() : "/mnt/"); 
		    	   Log.v(TAG," sf.getBlockCount() = "+sf.getBlockCount());
		    	   
		    	   // For this partner, the start dir falls back to "/mnt/" unless it exists, can
		    	   // be written, is a directory and has at least 1 GiB in total blocks
		    	   // (1*1024*1024*1024 bytes), counted as a long.
		    	   if(!f.exists() || ((long)sf.getBlockCount()*sf.getBlockSize()<(1*1024*1024*1024)) || !f.canWrite() || !f.isDirectory()) {
		    		   currDirPath = "/mnt/";
		    	   }
		       }
		       
			   // The label first shows the bare path; the handler later rewrites it with the free
			   // space appended.
			   TextView downloadDir_dialog_tv = (TextView)findViewById(R.id.downloadDir_dialog_tv);
			   if (downloadDir_dialog_tv!=null) {
				   downloadDir_dialog_tv.setText(currDirPath);
			   }
		       Button buttonYes = (Button)findViewById(R.id.downloadDir_dialog_selectfolder);
		       buttonYes.setOnClickListener(new Button.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Saves the browsed path only when it is a directory. Packages whose
							// lowercased name contains "vodapp4tv" skip the read and write check.
							// Others must be able to read and write the folder, or a toast is
							// shown and the dialog stays open. Saving writes both
							// PreferenceSetting's media dir and the preference under the
							// download-dir key, updates the screen's summary, then closes the
							// dialog.
							File f = new File(currDirPath);
							if(f.isDirectory()) {
								if(!getApplication().getPackageName().toLowerCase().contains("vodapp4tv")) {
								    if(f.canWrite() && f.canRead()) {
								    	PreferenceSetting.setMediaFileDir(_context, currDirPath);
									    PreferenceSetting.setPreferenceManagerValue(_context,
													getString(R.string.setting_download_dir_key),
													currDirPath);
										Preference downloadDir_Preference = findPreference(getString(R.string.setting_download_dir_key));
										downloadDir_Preference.setSummary(currDirPath);
							            CustomDirListDialog.this.dismiss();
								    } else {
								    	sendMessageToast("目录不可读写，无法设置为下载路径");
								    }
								} else{
									PreferenceSetting.setMediaFileDir(_context, currDirPath);
									PreferenceSetting.setPreferenceManagerValue(_context,
											getString(R.string.setting_download_dir_key),
											currDirPath);
									Preference downloadDir_Preference = findPreference(getString(R.string.setting_download_dir_key));
									downloadDir_Preference.setSummary(currDirPath);
										            
									CustomDirListDialog.this.dismiss();
								}
							}else{
								sendMessageToast("非法目录无法设置为下载路径");
							}
							
						}
		    	   
		       });
		       Button buttonNo = (Button)findViewById(R.id.downloadDir_dialog_cancel);
		       buttonNo.setOnClickListener(new Button.OnClickListener(){
						@Override
						public void onClick(View v) {
							CustomDirListDialog.this.dismiss();
						}
		    	   
		       });
		       Button buttonnewfolder = (Button)findViewById(R.id.downloadDir_dialog_newfolder);
		       buttonnewfolder.setOnClickListener(new Button.OnClickListener(){
						@Override
						public void onClick(final View oView) {
			              	// The typed name is trimmed and joined to currDirPath with "/". A
			              	// blank or whitespace-only name makes OK close the prompt without
			              	// doing anything.
			              	final EditText newfoldername_ET = new EditText(getApplication());
			              	Dialog dialog = new AlertDialog.Builder(_context).setIcon(
							        			R.drawable.ksicon).setTitle(getString(R.string.app_name))
							        			.setView(newfoldername_ET)
							        			.setPositiveButton(R.string.str_ok,
									            				new android.content.DialogInterface.OnClickListener() {
										            		          	public void onClick(DialogInterface dialog, int whichButton) {
										            		          		if(newfoldername_ET.getText().toString()!=null && newfoldername_ET.getText().toString().trim().length()!=0){
										            		          			// Folder creation runs through Asynchronous behind a
										            		          			// loading message. The process step returns its
										            		          			// outcome as callback parameters, and the callback
										            		          			// turns the result code into a toast.
										            		          			Asynchronous asynchronous = new Asynchronous(_context);
										            		      	      		asynchronous.setLoadingMsg("正在新建...");
										            		      	      		asynchronous.asyncProcess(new AsyncProcess() {
										        	                      					@Override
										        	                      					public int process(Context context, Map<String, Object> inputparameter)
										        	                      							throws Exception {										    		              		
										        	                      						String newPath = currDirPath + "/"+ newfoldername_ET.getText().toString().trim();
										        	                      						File nf = new File(newPath);
										        	                      						int result = -1;// 未知错误,1--创建失败2--目录已存在0--创建成功
										        	                      						if(nf.exists())result = 2;
										        	                      						else {
										        	                      							// A true return from mkdirs is followed by a second
										        	                      							// existence check before the folder counts as
										        	                      							// created.
										        	                      							if(nf.mkdirs()) {
										        	                      								if(nf.exists())result = 0;
										        	                      								else result = 1;
										        	                      							} else result = 1;
										        	                      						}
										        	                      						setCallbackParameter("result",result);
										        	                      						setCallbackParameter("newPath",newPath);
										        	                      			    		return 0;
										        	                      					}
										        	                      				});
										        	                      		
										        	                      				// 回调处理
										        	                      				asynchronous.asyncCallback(new AsyncCallback() {
										        	                      				    @Override
										        													public void callback(Context context, Map<String, Object> outputparameter, Message m) {
										        	                      				    		String newPath = ConvertUtil.NVL(outputparameter.get("newPath"),"");
										        		                      						int result = ConvertUtil.NVL(outputparameter.get("result"),0);
										        	                      				    		switch(result){
										        	                      				    		case 0:
										        	                      				    			sendMessageToast("创建成功");
										        	                      				    			// On success the browser moves into the new folder:
										        	                      				    			// its listing is built and sent now, and currDirPath
										        	                      				    			// becomes the new path. For example, "/mnt/sdcard"
										        	                      				    			// plus "Movies" gives "/mnt/sdcard/Movies".
										        	                      				    			Message msg = Message.obtain(myViewUpdateHandler);//更新当前dirView
										        	              											msg.obj = getDirList(newPath);  
										        	              											msg.what = MSG_LIST;  
										        	              											msg.sendToTarget(); 
										        	              											currDirPath = newPath;
										        	                      				    			break;
										        	                      				    		case 1:
										        	                      				    			sendMessageToast("创建失败");
										        	                      				    			break;
										        	                      				    		case 2:
										        	                      				    			sendMessageToast("文件夹已存在");
										        	                      				    			break;
										        	                      				    		case -1:
										        	                      				    			sendMessageToast("未知错误");
										        	                      				    			break;
										        	                      				    		}
										        	                      				    }
										        	                      				});
										        	                      				// 异常出错处理
										        	                      				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
										        	                      				        @Override
										        												public void handle(Context context, Exception e, Message m) {
										        	                      				        	sendMessageToast("创建失败");
										        	                      		              	}
										        	                      				});
										        	                      				asynchronous.start();
										            		          		} 
									            		          	}
									            		          	
									            		    		
									            			}).setNegativeButton(R.string.str_cancel,
									                    		new android.content.DialogInterface.OnClickListener() {
									                    		    public void onClick(DialogInterface dialog, int whichButton) {
									                    		    }
									                    		}
									                    	).create();
							        		dialog.show();

						}
				       
		       });
		       
		       // The header is added here, before the handler sets any adapter on this list view.
		       ListView dListView = (ListView)findViewById(R.id.downloadDir_dialog_listview);
		       upview = View.inflate(_context, R.layout.download_dirlist_dialog_row, null);//目录列表第一行
			   TextView tv = (TextView)upview.findViewById(R.id.downloadDir_dialog_dirname);
			   if (tv != null){
				   tv.setText("..");
			   }
			   dListView.addHeaderView(upview);
			   
		       dListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
							try{
								// A path that is empty or "/" stays put. Otherwise the browser
								// moves to the parent: from "/mnt/sdcard" to "/mnt", and from
								// "/mnt/" to "/".
								if(i==0){//选择了第一项--上一级目录
									if (currDirPath != null && currDirPath.trim().length()>0 && !"/".equals(currDirPath.trim())){
										File cf = new File(currDirPath);
										// The parent's listing is built before currDirPath
										// changes. The handler runs only after this click returns,
										// so the label it writes already shows the new path.
										Message m = Message.obtain(myViewUpdateHandler);
										m.obj = getDirList(cf.getParent());  
										m.what = MSG_LIST;  
										m.sendToTarget(); 
										currDirPath = cf.getParent();
									}
								}
								else{
									// The list view's adapter wraps the folder adapter together
									// with the header, so getItem(i) yields the folder at index
									// i-1. A trailing slash decides how names are joined: "/mnt/"
									// plus "sdcard" gives "/mnt/sdcard", and "/mnt/sdcard" plus
									// "DCIM" gives "/mnt/sdcard/DCIM".
									String dirname = (String)adapterView.getAdapter().getItem(i);
									if (currDirPath != null){
										if(currDirPath.trim().endsWith("/")) {
											currDirPath = currDirPath+dirname;
										} else {
											currDirPath=currDirPath+"/"+dirname;
										}

										Message m = Message.obtain(myViewUpdateHandler);
										m.obj = getDirList(currDirPath);  
										m.what = MSG_LIST;  
										m.sendToTarget(); 
									}
								}
							}catch(Exception e){
								// Any error while navigating is only logged; currDirPath may
								// already have been changed by then.
								Log.v(TAG,"folder select error");
							}
						}
				       
		       });
		       
		       //界面完成后主动更新一次当前目录
		       Message m = Message.obtain(myViewUpdateHandler);
		       // Sends the first listing of the start dir so the list and the free-space label are
		       // filled as soon as the dialog is built.
		       m.obj = getDirList(currDirPath);  
		       m.what = MSG_LIST;  
		       m.sendToTarget();   
		}
		
		/**
		 * Created without a looper argument, so it is bound to the thread that builds the dialog,
		 * which is the main thread in the tree-click hook. The label shows currDirPath as it is
		 * when the message is handled, not as it was when the message was sent.
		 */
		Handler myViewUpdateHandler = new Handler(){  
		    public void handleMessage(Message msg){  
		        switch (msg.what){  
		            case MSG_LIST :
		            	List<String> dList = (List<String>)msg.obj;
		            	// Each listing gets a fresh adapter set on the list view. The available
		            	// size text is computed for currDirPath at that moment.
		            	ArrayAdapter dAdapter = new DirNameAdaptor(_context, R.layout.download_dirlist_dialog_row, dList);
		            	ListView dListView = (ListView)findViewById(R.id.downloadDir_dialog_listview);
		            	dListView.setAdapter(dAdapter);
		            	dAdapter.notifyDataSetChanged();
		            	TextView downloadDir_dialog_tv = (TextView)findViewById(R.id.downloadDir_dialog_tv);
		            	if(downloadDir_dialog_tv != null) {
		            		downloadDir_dialog_tv.setText(currDirPath+"(可用:"+MemoryStatus.getAvailableExternalMemorySizeText(currDirPath)+")");
		            	}
			            break;
		            case MSG_TOAST :
		            	String message = (String)msg.obj;
		            	Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
			            break;
		        }  
		        super.handleMessage(msg);  
		    }  
		}; 
		 
		/**
		 * Returns the names of the direct subfolders of path, in the order
		 * FileUtil.listSortedFiles gives, leaving out names that start with ".". A null path, a
		 * non-directory, an empty folder or any exception gives an empty list, never null.
		 */
		private List<String> getDirList(String path){
		   	List<String> dirList = new ArrayList<String>(); 
		   	try{
				if(path!=null){
			    	 File pf= new File(path);
				     if(pf.isDirectory()){
				    	 File[] fs = FileUtil.listSortedFiles(pf);
				    	 if(fs!=null&&fs.length>0){
					    	 for(int i=0;i<fs.length;i++){
					    		 File f = fs[i];
					    		 if(f.isDirectory() && !f.getName().startsWith(".")){
					    			 dirList.add(f.getName());								    			
					    		 }
					    	 }
				    	 }
					 }
				}
		   	}catch(Exception e){	
		   	}
			return dirList;
		}
		 
		 /**
		  * Toasts go through the handler, so they are shown on the handler's thread whichever
		  * thread calls this.
		  */
		 private void  sendMessageToast(String content){
			 Message m = Message.obtain(myViewUpdateHandler);
	    	 m.obj = content;   
	    	 m.what = MSG_TOAST;  
	    	 m.sendToTarget(); 
		 }
		 
	     @Override  
	     protected void onStop() {  
	     	Log.d("TAG", "+++++++++++++++++++++++++++");
	     }
	     
	     /**
	      * Draws each folder name into the row layout, reusing a recycled row when one is passed
	      * in. It keeps its own reference to the list it was given and looks names up by position.
	      */
	     private class DirNameAdaptor extends ArrayAdapter<String>
	     {
	       private List<String> items;

	       public DirNameAdaptor(Context context, int textViewResourceId,
	           List<String> objects)
	       {
	           super(context, textViewResourceId, objects);
	           items = objects;
	       }

	       @Override
	       public View getView(int position, View convertView, ViewGroup parent)
	       {

	           View v = convertView;
	           if (v == null)
	           {
	               LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	               v = vi.inflate(R.layout.download_dirlist_dialog_row, null);
	           }
	           // If the lookup fails, the error is ignored and a reused row keeps whatever text it
	           // already had.
	           try {
	               String dirname = items.get(position);
	               if (dirname != null) {
	                   TextView tt = (TextView) v.findViewById(R.id.downloadDir_dialog_dirname);
	                   if (tt != null) {
	                       tt.setText(dirname);
	                   }
	               }
	           }catch (Exception e) {
	           }
	           return v;
	       }

	   }

	}
	
	/**
	 * 存储位置信息:名称、取值和大小
	 */ 

	public class StorageInfo {
		private String entry;

		private String entryValue;

		private long size;

		public String getEntry() {
			return entry;
		}

		public void setEntry(String entry) {
			this.entry = entry;
		}

		public String getEntryValue() {
			return entryValue;
		}

		public void setEntryValue(String entryValue) {
			this.entryValue = entryValue;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	/**
	 * Orders StorageInfo by size, largest first. compare returns 1 when the second size is larger,
	 * so for sizes 5 and 8 the 8 sorts first; equal sizes give 0. Because it is a raw Comparator
	 * with casts, passing any other type throws ClassCastException.
	 */
	class StorageInfoComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			StorageInfo c1 = (StorageInfo) o1;
			StorageInfo c2 = (StorageInfo) o2;
			return c2.getSize() > c1.getSize() ? 1
					: (c2.getSize() == c1.getSize() ? 0 : -1);
		}
	}
	
	/**
	 * Looks up objDir in the map by its canonical path, which resolves "." and ".." and symbolic
	 * links. Without links, "/mnt/sdcard/../sdcard" matches the key "/mnt/sdcard", so keys must be
	 * canonical paths themselves. An IOException from canonicalization gives false.
	 */
	private boolean checkTmpdir(Map tmpDirMap, String objDir) {   
	   boolean isExists = false;
       try {
    	   File obj = new File(objDir);
    	   if (tmpDirMap.containsKey(obj.getCanonicalPath())){  
    		   isExists = true; 
    	   }
       } catch (IOException e) {
       }

       return isExists;
    }
	
	/**
	 * The background step fetches the service list and the SystemConfigs instance and passes both
	 * to the callback. The callback fills the service entrance choices from that list, and the
	 * exception handler only shows a toast.
	 */
	private void init(final Context _context) {
	  	Asynchronous asynchronous = new Asynchronous(_context);
        asynchronous.setLoadingMsg("正在载入系统配置信息...");
        // 异步调用后台处理
        asynchronous.asyncProcess(new AsyncProcess() {
                      @Override
                      public int process(Context context, Map<String, Object> inputparameter)
                             throws Exception {	
                    	  	List<ServiceConfig.ServiceEntrance> servicelist = ServiceConfig.instance(getApplication()).getServiceList();
                    	  	SystemConfigs systemConfigs = SystemConfigs.instance(getApplication());
                        		setCallbackParameter("servicelist",servicelist);
                        		setCallbackParameter("systemConfigs",systemConfigs);
                    		return 0;
                      }
         });

      // 回调处理
      asynchronous.asyncCallback(new AsyncCallback() {
		@Override
		public void callback(Context context,Map<String, Object> outputparameter, Message m) {
				List<ServiceConfig.ServiceEntrance> servicelist = (List<ServiceConfig.ServiceEntrance>)outputparameter.get("servicelist");
				try {
				  if(servicelist!=null){
					  ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
			          // The entries and values come from the service list in the same order. An
			          // empty list would make s_entries[0] throw, and that exception is swallowed
			          // by the catch below; the listener is registered either way.
			          CharSequence[] s_entries = new CharSequence[servicelist.size()];
			          CharSequence[] s_entryValues = new CharSequence[servicelist.size()];
			          for (int i = 0; i < servicelist.size(); i++) {
			          	s_entries[i] = servicelist.get(i).getName();
			          	s_entryValues[i] = servicelist.get(i).getEntrance();
			          }
			          serviceEntrance_LP.setEntries(s_entries);
			          serviceEntrance_LP.setEntryValues(s_entryValues);
			          // With nothing selected yet, the first service becomes the stored value and
			          // the summary; otherwise the summary shows the selected entry's name.
			          if(serviceEntrance_LP.getEntry()==null||"".equals(serviceEntrance_LP.getEntry())){
				           serviceEntrance_LP.setSummary(s_entries[0]);
				           serviceEntrance_LP.setValue((String)s_entryValues[0]);
				           
			          		} else {
			          			serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
			          		}
				  }
				}catch(Exception ex) {
					
				}finally {
					// 服务列表出错时设置变化仍需监听
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(PreferenceSettingActivity.this);
					// This is the only place in the class that registers the listener, so summary
					// refreshes and value copies start only after this callback has run.
					prefs.registerOnSharedPreferenceChangeListener(PreferenceSettingActivity.this);
				}
				
			  }
		});

		// 异常出错处理
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
                      @Override
						public void handle(Context context, Exception e, Message m) {
                    	  	Toast.makeText(_context, "载入系统配置信息异常,请检查网络或磁盘状态!", Toast.LENGTH_SHORT).show();
                      }
         	});
		asynchronous.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the cloud-share request with RESULT_OK recomputes the machine code summary; every
		// other result is ignored after the superclass call.
		Log.d("CheckStartActivity",
				"onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Preference cloudshareMachinecode_EP = findPreference(getString(R.string.setting_cloudshare_machinecode_key));
					cloudshareMachinecode_EP
							.setSummary(StringUtil.genMachineCode(PreferenceSetting
									.getCloudshareMachinecode(getApplication())));
				}
				break;
			default:
					break;
		}
	}
}
