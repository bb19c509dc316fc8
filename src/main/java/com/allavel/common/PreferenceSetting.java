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

	public static void removeSharedPreferences(Context context, String file, String key) {
		setSharedPreferences(context, file, key, null);
	}

	private static SharedPreferences defaults(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getServiceEntrance(Context context) {
		return defaults(context).getString(context.getString(R.string.setting_service_entrance_key),
				ServiceConfig.defaultServiceEntrance);
	}

	public static String getSystemconfigPriority(Context context) {
		return defaults(context).getString(context.getString(R.string.setting_systemconfig_priority_key), "0");
	}

	public static String getDownloadDir() {
		return mediaFileDir;
	}

	/** Sets the download folder from the stored choice, else below the external storage root. */
	public static void setDownloadDir(Context context) {
		String parent = defaults(context).getString(context.getString(R.string.setting_download_dir_key), null);
		if (parent == null || parent.trim().length() == 0) {
			parent = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		}
		mediaFileDir = parent + context.getString(R.string.kuaishou_downloadDir);
		new File(mediaFileDir).mkdirs();
	}
}
