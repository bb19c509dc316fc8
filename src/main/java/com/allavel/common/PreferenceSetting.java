/*
 * Reads and writes string and boolean values in named preference files and in the app's default
 * preferences, whose keys come from string resources. It also keeps the download folder in one
 * static field. Every write uses commit, so the value reaches storage before the call returns. The
 * folder is null until setDownloadDir or setMediaFileDir runs in the process, and getDownloadDir
 * and getMediaFileDir both return it.
 */
package com.allavel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.allavel.R;

import java.io.File;

/**
 * Named preference files, the app's default preferences and the download folder.
 */
public class PreferenceSetting {

	/** The download folder: the chosen parent folder plus R.string.kuaishou_downloadDir. */
	private static String mediaFileDir = null;

	public static String getSharedPreferences(Context context, String file, String key) {
		// Mode 0 opens a private file; a missing key gives null.
		return context.getSharedPreferences(file, 0).getString(key, null);
	}

	/** Stores the value, or removes the key when the value is null. */
	public static void setSharedPreferences(Context context, String file, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, 0).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public static boolean getSharedPreferences(Context context, String file, String key, boolean def) {
		return context.getSharedPreferences(file, 0).getBoolean(key, def);
	}

	public static void setSharedPreferences(Context context, String file, String key, boolean value) {
		context.getSharedPreferences(file, 0).edit().putBoolean(key, value).commit();
	}

	public static void removeSharedPreferences(Context context, String file, String key) {
		// Passing null takes the remove branch of the string setter.
		setSharedPreferences(context, file, key, null);
	}

	private static SharedPreferences defaults(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getServiceEntrance(Context context) {
		// With no stored choice, this returns the entrance that ServiceConfig sets as its default.
		return defaults(context).getString(context.getString(R.string.setting_service_entrance_key),
				ServiceConfig.defaultServiceEntrance);
	}

	public static String getSystemconfigPriority(Context context) {
		// The value is stored as text, so the default is the string "0".
		return defaults(context).getString(context.getString(R.string.setting_systemconfig_priority_key), "0");
	}

	public static String getDownloadDir() {
		return mediaFileDir;
	}

	/** Sets the download folder from the stored choice, else below the external storage root. */
	public static void setDownloadDir(Context context) {
		String parent = defaults(context).getString(context.getString(R.string.setting_download_dir_key), null);
		// An empty or blank stored folder counts as none, e.g. "  " selects the external storage
		// root.
		setMediaFileDir(context, parent == null || parent.trim().length() == 0 ? null : parent);
	}

	public static boolean preferenceManagerContains(Context context, String key) {
		return defaults(context).contains(key);
	}

	public static void setPreferenceManagerValue(Context context, String key, String value) {
		defaults(context).edit().putString(key, value).commit();
	}

	public static void setPreferenceManagerValue(Context context, String key, boolean value) {
		defaults(context).edit().putBoolean(key, value).commit();
	}

	/** Whether the external storage can be written. */
	public static boolean checkStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean getThirdpartyVideoplayer(Context context) {
		return defaults(context).getBoolean(context.getString(R.string.setting_thirdparty_videoplayer_key), false);
	}

	public static String getCloudshareMachinecode(Context context) {
		// An empty string when unset, so CloudShareManagerActivity sees an untouched empty field
		// as unchanged.
		return defaults(context).getString(context.getString(R.string.setting_cloudshare_machinecode_key), "");
	}

	public static String getMediaFileDir() {
		return mediaFileDir;
	}

	/** Sets the download folder below the chosen parent folder; null picks the external storage root. */
	public static void setMediaFileDir(Context context, String parentDir) {
		String parent = parentDir == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : parentDir;
		// A separator is added only when missing: the parents /mnt/sd and /mnt/sd/ both give
		// /mnt/sd/ followed by the resource name.
		mediaFileDir = (parent.endsWith(File.separator) ? parent : parent + File.separator)
				+ context.getString(R.string.kuaishou_downloadDir);
		// mkdirs also makes any missing parent folders; an existing folder is left as it is.
		new File(mediaFileDir).mkdirs();
	}

	public static boolean getLowbitrateModel(Context context) {
		return defaults(context).getBoolean(context.getString(R.string.setting_lowbitrate_model_key), false);
	}

	public static boolean getDownloadByWifi(Context context) {
		return defaults(context).getBoolean(context.getString(R.string.setting_download_wifi_key), false);
	}

	public static boolean getDownloadAutoResume(Context context) {
		// Unlike most switches here, auto resume and favourite notices default to on.
		return defaults(context).getBoolean(context.getString(R.string.setting_download_autoResume_key), true);
	}

	public static boolean getVideoplayerFullscreen(Context context) {
		return defaults(context).getBoolean(context.getString(R.string.setting_videoplayer_fullscreen_key), false);
	}

	public static boolean getFavoriteNotice(Context context) {
		return defaults(context).getBoolean(context.getString(R.string.setting_favorite_notice_key), true);
	}
}
