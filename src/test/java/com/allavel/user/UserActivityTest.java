/*
 * Drives the user centre end to end against the stub server. A user is created on the server and
 * logged in through TestSupport, and then the activity is built. The test then works through the
 * name label, the avatar, the nickname dialog, the sync-settings dialog and the log-out button, in
 * that order. Each step checks both the screen and the live server record, so later steps rely on
 * the login and the user made at the start.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.user.favorite.UserFavoriteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	@Test
	public void userCentreShowsTheUserAndChangesNicknameSyncAndLogsOut() {
		StubServer server = TestSupport.server();
		// The returned User is the server's live record, so the nickname and autoShareAction
		// assertions below see what the activity changed through the server.
		UserApi.User dave = server.userApi.addUser("dave001", "pw1234");
		dave.nickname = "大卫";
		TestSupport.loggedIn("dave001", "pw1234");
		Activity centre = Robolectric.buildActivity(UserActivity.class).setup().get();

		TextView name = centre.findViewById(R.id.usernamedesc);
		assertEquals("大卫", name.getText().toString());
		ImageView avatar = centre.findViewById(R.id.userPic);
		// The avatar arrives after the activity is built, so the test waits for a BitmapDrawable
		// instead of asserting at once.
		TestSupport.waitFor("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);

		// nickname
		centre.findViewById(R.id.btnupdatenickname).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("小戴");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits on the label rather than the toast because the label changes only after
		// the server call returns; the toast and the record are checked after that.
		TestSupport.waitFor("nickname", () -> "小戴".equals(name.getText().toString()));
		assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小戴", dave.nickname);

		// sync actions: favourites off
		centre.findViewById(R.id.sync_button).performClick();
		AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is expected to start ticked from the stored setting, so the click below unticks
		// it; the server then holds "1,".
		TestSupport.waitFor("checked from the setting", () -> sync.getListView().isItemChecked(1));
		shadowOf(sync).clickOnItem(1);
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("sync", () -> "同步设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1,", dave.autoShareAction);

		// log out
		centre.getSharedPreferences(UserFavoriteService.UserFavoriteSharedPreferencesName, 0).edit().putString("101", "{}").commit();
		centre.findViewById(R.id.logout_button).performClick();
		assertEquals(centre.getString(R.string.str_logout_ok), ShadowToast.getTextOfLatestToast());
		// Log-out must clear four places: the stored username, the favourites file, the
		// AccountManager account of this app's type, and the name held in UserService.
		assertNull(centre.getSharedPreferences(UserService.PROKEY, 0).getString("username", null));
		assertTrue(centre.getSharedPreferences(UserFavoriteService.UserFavoriteSharedPreferencesName, 0).getAll().isEmpty());
		assertEquals(0, AccountManager.get(centre).getAccountsByType(centre.getString(R.string.account_type)).length);
		assertNull(UserService.getInstance().getUsername());
	}
}
