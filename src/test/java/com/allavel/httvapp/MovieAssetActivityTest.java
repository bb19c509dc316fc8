package com.allavel.httvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.other.CheckInActivity;
import com.allavel.user.UserService;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;
import com.allavel.videoplayer.VideoPlayerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class MovieAssetActivityTest {

	/**
	 * Set by open, so each test holds the download service instance that its page binds to.
	 */
	private DownloadService downloads;

	private Activity open(String key, String type) {
		downloads = TestSupport.downloads();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieAssetActivity.class).putExtra("assetKey", key).putExtra("assetType", type);
		return Robolectric.buildActivity(MovieAssetActivity.class, intent).setup().get();
	}

	/**
	 * Waits for a started activity and then consumes it, so the next call to next sees only a
	 * later start.
	 */
	private static Intent next(Activity page) {
		TestSupport.waitFor("next screen", () -> shadowOf(page).peekNextStartedActivity() != null);
		return shadowOf(page).getNextStartedActivity();
	}

	/**
	 * Assumes the click before it opened a dialog synchronously; it presses the given button on
	 * the latest one.
	 */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
	}

	@Test
	public void watchChooseSourceAndDownload() {
		TestSupport.server();
		Activity page = open("101_0", "10");
		Button watch = page.findViewById(R.id.watchnowbutton);
		TestSupport.waitFor("sources", watch::isEnabled);
		assertEquals("立即观看[甲站]", watch.getText().toString());
		// The label counts one download source although two sources are offered for watching.
		assertEquals("共1个下载源", ((TextView) page.findViewById(R.id.numberOfSources)).getText().toString());

		// the first time asks which player: the built-in one
		watch.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent player = next(page);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		// Index 1 is the second media file of the first source.
		assertEquals(StubServer.BASE + "/media/101-0-a2.mp4", player.getStringArrayListExtra("urls").get(1));

		// another source, now with the third-party player
		PreferenceSetting.setPreferenceManagerValue(page, page.getString(R.string.setting_thirdparty_videoplayer_key), true);
		page.findViewById(R.id.morewatchnowbutton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent other = next(page);
		assertEquals(ThirdPartyVideoPlayerActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(StubServer.BASE + "/media/101-0-b1.flv", other.getStringArrayListExtra("urls").get(0));

		// download: the first time shows the folder (set at the launcher's start); without storage it says so
		PreferenceSetting.setDownloadDir(page);
		page.findViewById(R.id.downloadnowbutton).performClick();
		// The negative button on the folder dialog still goes on with the download. With storage
		// not mounted, the result is only the storage-error toast.
		answer(DialogInterface.BUTTON_NEGATIVE);
		TestSupport.waitFor("no storage", () -> page.getString(R.string.msg_storage_state_error).equals(ShadowToast.getTextOfLatestToast()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		page.findViewById(R.id.downloadnowbutton).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Waits until a task exists and the first one reports STATUS_DONE; the file is checked
		// only after that.
		TestSupport.waitFor("download", () -> !downloads.getTasks().isEmpty()
				&& downloads.getTasks().get(0).getStatus() == DownloadTaskEntity.STATUS_DONE);
		File folder = DownloadService.folder(downloads.getTasks().get(0));
		assertEquals(8192, new File(folder, "2.mp4").length());
	}

	@Test
	public void voteFavouriteCheckInSharePush() {
		StubServer server = TestSupport.server();
		// The user exists only on the server. Clearing the local username makes the page start
		// logged out.
		UserApi.User hugo = server.userApi.addUser("hugo001", "pw1234");
		UserService.getInstance().setUsername(null);
		Activity page = open("102_0", "10");
		TextView rating = page.findViewById(R.id.txtratingNum);
		TestSupport.waitFor("no votes yet", () -> page.getString(R.string.novote).equals(rating.getText().toString()));

		page.findViewById(R.id.btnlike).performClick();
		// The first vote gives 100% with one voter, and the second vote is refused with the
		// already-voted label.
		TestSupport.waitFor("voted", () -> "100%/1人投票".equals(rating.getText().toString()));
		page.findViewById(R.id.btnnolike).performClick();
		TestSupport.waitFor("once", () -> page.getString(R.string.alreadyvote).equals(rating.getText().toString()));

		// favourite: logged out it asks to log in; logged in it toggles
		Button favorite = page.findViewById(R.id.favorit_button);
		favorite.performClick();
		// Logged out, the favourite button shows a not-logged-in dialog and contacts no server.
		assertEquals(page.getString(R.string.not_login_str), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestSupport.loggedIn("hugo001", "pw1234");
		favorite.performClick();
		// After login, the click adds asset 102 to the user's favourites on the server, and the
		// button label then changes.
		TestSupport.waitFor("favourite", () -> hugo.favorites.containsKey(102L));
		TestSupport.waitFor("label", () -> page.getString(R.string.alAttention).equals(favorite.getText().toString()));
		// A second click removes the favourite and shows a toast.
		favorite.performClick();
		TestSupport.waitFor("unfavourite", () -> !hugo.favorites.containsKey(102L));
		assertEquals("取消追剧", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.btncheckin).performClick();
		Intent checkIn = next(page);
		assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
		// The check-in page gets the asset id as a long extra.
		assertEquals(102, checkIn.getLongExtra("assetid", 0));

		page.findViewById(R.id.share_button).performClick();
		Intent chooser = next(page);
		// Sharing starts a chooser; the real share intent is inside it as EXTRA_INTENT, and its
		// text begins with the asset name and a share URL.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("雨夜来客 " + StubServer.BASE + "/w/asset.jsp"));

		// without a machine code the push says it failed
		page.findViewById(R.id.cloudShare_button).performClick();
		// Without a machine code set, the push fails with the error toast.
		TestSupport.waitFor("push error", () -> page.getString(R.string.push_error_label).equals(ShadowToast.getTextOfLatestToast()));
		// push to the TV whose machine code is set
		server.appApi.machines.add("TV0001");
		PreferenceSetting.setPreferenceManagerValue(page, page.getString(R.string.setting_cloudshare_machinecode_key), "TV0001");
		page.findViewById(R.id.cloudShare_button).performClick();
		TestSupport.waitFor("pushed", () -> "已推送到电视".equals(ShadowToast.getTextOfLatestToast()));
		// The pushed play URL is the siteB page for 102_0.
		assertEquals(StubServer.BASE + "/site/siteB/play/102_0.html", server.appApi.pushes.get(0).get("playurl"));
	}

	@Test
	public void anUnknownAssetSaysSo() {
		TestSupport.server();
		Activity page = open("999_0", "10");
		// An unknown asset leads to a toast telling that the asset is missing.
		TestSupport.waitFor("toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(page.getString(R.string.asset_is_null), ShadowToast.getTextOfLatestToast());
		// a vote on the missing asset does nothing
		page.findViewById(R.id.btnlike).performClick();
		// The vote click on the missing asset must neither crash nor close the page.
		assertFalse(page.isFinishing());
	}
}
