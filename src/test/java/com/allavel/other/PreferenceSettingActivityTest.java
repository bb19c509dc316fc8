/*
 * Checks that each preference shows its current value as its summary, and that changes made on the
 * screen are mirrored into the shared preferences that other code reads. Values are seeded through
 * PreferenceSetting or SharedPreferences before the activity is built, so the summaries must
 * reflect them right after setup. Clicking some entries clears a value, prompts for login or opens
 * another screen. The download folder dialog must create a folder, select it, and refuse a folder
 * that no longer exists.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.CloudShare.CloudShareManagerActivity;
import com.allavel.common.PreferenceSetting;
import com.allavel.user.UserService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingActivityTest {

	@SuppressWarnings("deprecation")
	private static Preference pref(PreferenceSettingActivity s, int key) {
		return s.findPreference(s.getString(key));
	}

	@SuppressWarnings("deprecation")
	private static void click(PreferenceSettingActivity s, int key) {
		// Calls onPreferenceTreeClick with the screen and the row, so the activity's own click
		// handling runs without going through the list view.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), pref(s, key));
	}

	@Test
	public void settingsShowChangeAndMirrorTheirValues() {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		// The machine code is stored as eight characters, and the summary shows it upper-cased in
		// two groups of four joined by a dash: "ab12cd34" becomes "AB12-CD34".
		PreferenceSetting.setPreferenceManagerValue(app, app.getString(R.string.setting_cloudshare_machinecode_key), "ab12cd34");
		// The third-party player is stored as JSON under key "p", and its "lable" field is what
		// the summary shows.
		app.getSharedPreferences(app.getString(R.string.video_preference), 0).edit().putString("p", "{\"lable\":\"某播放器\"}").commit();
		PreferenceSettingActivity s = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
		assertEquals("AB12-CD34", pref(s, R.string.setting_cloudshare_machinecode_key).getSummary().toString());
		assertEquals("某播放器", pref(s, R.string.setting_shortvideo_thirdparty_player_key).getSummary().toString());
		// String.valueOf turns a summary that is not set yet into "null" instead of throwing.
		TestSupport.waitFor("service list", () -> "本机服务".equals(String.valueOf(pref(s, R.string.setting_service_entrance_key).getSummary())));

		((ListPreference) pref(s, R.string.setting_service_entrance_key)).setValueIndex(1);
		assertEquals("备用服务", pref(s, R.string.setting_service_entrance_key).getSummary().toString());
		((ListPreference) pref(s, R.string.setting_download_activetask_key)).setValueIndex(0);
		assertEquals("1", pref(s, R.string.setting_download_activetask_key).getSummary().toString());
		((ListPreference) pref(s, R.string.setting_systemconfig_priority_key)).setValueIndex(1);
		assertEquals("流畅优先", pref(s, R.string.setting_systemconfig_priority_key).getSummary().toString());
		// Choosing index 1 both updates the summary and stores "1", which is read back through
		// PreferenceSetting.
		assertEquals("1", PreferenceSetting.getSystemconfigPriority(app));

		((CheckBoxPreference) pref(s, R.string.setting_videoplayer_fullscreen_key)).setChecked(true);
		// Ticking fullscreen is mirrored into the video_progress_settings file under the
		// fullscreen attribute.
		assertTrue(app.getSharedPreferences(app.getString(R.string.video_progress_settings), 0)
				.getBoolean(app.getString(R.string.video_fullscreen_attr), false));
		((CheckBoxPreference) pref(s, R.string.setting_favorite_notice_key)).setChecked(false);
		// Unticking the notice still writes its attribute, so the test checks that the key exists
		// rather than its value.
		assertTrue(app.getSharedPreferences(app.getString(R.string.favorite_notice_settings), 0)
				.contains(app.getString(R.string.favorite_notice_attr)));

		click(s, R.string.setting_shortvideo_thirdparty_player_key);
		// Clicking the player row empties the stored player and resets the summary to the
		// no-player text.
		assertTrue(app.getSharedPreferences(app.getString(R.string.video_preference), 0).getAll().isEmpty());
		assertEquals(s.getString(R.string.not_have_thirdparty_player), pref(s, R.string.setting_shortvideo_thirdparty_player_key).getSummary().toString());

		// the machine code needs a user
		UserService.getInstance().setUsername(null);
		click(s, R.string.setting_cloudshare_machinecode_key);
		// Without a username the click opens an alert titled with the not-logged-in message; with
		// one, it starts the cloud share screen for a result.
		assertEquals(s.getString(R.string.cloud_machinecode_nologin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		UserService.getInstance().setUsername("someone");
		click(s, R.string.setting_cloudshare_machinecode_key);
		assertEquals(CloudShareManagerActivity.class.getName(),
				shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void downloadFolderDialogMakesAndSelectsAFolder() {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceSetting.setDownloadDir(app);
		String parent = new File(PreferenceSetting.getMediaFileDir()).getParent();
		PreferenceSettingActivity s = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
		// The summary shows the parent of the media directory with a trailing slash, since the
		// media folder sits inside the chosen folder.
		assertEquals(parent + "/", pref(s, R.string.setting_download_dir_key).getSummary().toString());

		click(s, R.string.setting_download_dir_key);
		Dialog folders = ShadowDialog.getLatestDialog();
		// New folder opens a name prompt, and the folder is made in that parent directory.
		folders.findViewById(R.id.downloadDir_dialog_newfolder).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("movies");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("created", () -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		File movies = new File(parent, "movies");
		assertTrue(movies.isDirectory());

		folders.findViewById(R.id.downloadDir_dialog_selectfolder).performClick();
		// Selecting sets the media directory to the chosen folder plus the download subfolder
		// name; replace collapses a doubled slash in the stored path before the comparison.
		assertEquals(movies.getPath() + "/" + s.getString(R.string.kuaishou_downloadDir),
				PreferenceSetting.getMediaFileDir().replace("//", "/"));

		// a folder that is gone is refused
		click(s, R.string.setting_download_dir_key);
		Dialog again = ShadowDialog.getLatestDialog();
		// The subfolder is deleted before its parent because File.delete does not remove a
		// non-empty directory.
		new File(movies, s.getString(R.string.kuaishou_downloadDir)).delete();
		movies.delete();
		again.findViewById(R.id.downloadDir_dialog_selectfolder).performClick();
		TestSupport.waitFor("refused", () -> "非法目录无法设置为下载路径".equals(ShadowToast.getTextOfLatestToast()));
	}
}
