/*
 * Drives MyKSActivity under Robolectric against the StubServer and checks the favourites screen it
 * hosts. The tests cover the logged-out view with its login button and popular list, and a
 * logged-in user's favourites with their update marks, badge, item clicks and delete mode. They
 * also cover a login from a stored account at start-up, and the dialog that a notification extra
 * opens. Each test calls TestSupport.server() first, then shapes the user and favourite state
 * through UserService and UserFavoriteService before building the activity, so the activity reads
 * that state as it starts. The asset helper at the end makes the VideoAsset values that the
 * favourites are built from.
 */
package com.allavel.httvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.VideoAsset;
import com.allavel.other.UserNotify;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class MyKSActivityTest {

	/**
	 * Reaches the favourites screen as the child registered under "favorites" in the launcher's
	 * LocalActivityManager; the casts fail if the launcher is not an ActivityGroup or that child
	 * is of another type.
	 */
	private static MyViewsActivity favorites(Activity launcher) {
		return (MyViewsActivity) ((ActivityGroup) launcher).getLocalActivityManager().getActivity("favorites");
	}

	/**
	 * Asks the adapter for a fresh view for row i (no convertView) and reads the TextView with the
	 * given id, so it sees what the adapter binds now rather than a recycled on-screen row.
	 */
	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutItShowsLoginAndThePopularList() {
		TestSupport.server();
		// A null username is the logged-out state the launcher must start in.
		UserService.getInstance().setUsername(null);
		MyViewsActivity views = favorites(Robolectric.buildActivity(MyKSActivity.class).setup().get());
		ListView list = views.getListView();
		// The adapter is checked for null before its count, because the list may not have one yet;
		// four rows are expected from the server's popular list.
		TestSupport.waitFor("popular list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, views.findViewById(R.id.need_login_button).getVisibility());
		assertEquals("星际远航", row(list, 0, R.id.toptext));

		views.findViewById(R.id.need_login_button).performClick();
		assertEquals("com.allavel.user.UserLoginActivity", shadowOf(views).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInItListsFavouritesOpensThemAndDeletes() throws Exception {
		StubServer server = TestSupport.server();
		UserApi.User gina = server.userApi.addUser("gina001", "pw1234");
		Activity host = TestSupport.loggedIn("gina001", "pw1234");
		// Two favourites: asset 101 of type "10" (key "101_0") and asset 201 of type "11"; only
		// 201 is then marked updated on the server.
		UserFavoriteService.getInstance().addFavorite("httvapp", host, new com.allavel.common.FavoriteAsset(asset(101, "10")));
		UserFavoriteService.getInstance().addFavorite("httvapp", host, new com.allavel.common.FavoriteAsset(asset(201, "11")));
		server.userApi.markUpdated(201);
		// The sync flag and the clock advanced by aMinuteLater are set before the launcher is
		// built, so its start-up reads them.
		UserFavoriteService.isNeedSync = true;
		TestSupport.aMinuteLater();

		Activity launcher = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		MyViewsActivity views = favorites(launcher);
		ListView list = views.getListView();
		TestSupport.waitFor("favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The updated asset 201 is expected in row 0 ahead of 101, and its bottom line ends with
		// the update suffix.
		assertEquals("江湖往事", row(list, 0, R.id.toptext));
		assertTrue(row(list, 0, R.id.bottomtext).endsWith("(连载更新)"));
		TextView badge = launcher.findViewById(R.id.v_update_favorite);
		// The badge counts updated favourites: one here, since only 201 was marked.
		TestSupport.waitFor("badge", () -> "1".equals(badge.getText().toString()));

		// a series opens the episode page and clears its mark; a film opens the movie page
		shadowOf(list).performItemClick(0);
		assertEquals(EpisodeAssetActivity.class.getName(), shadowOf(views).getNextStartedActivity().getComponent().getClassName());
		// Opening the type "11" asset is expected to reset isUpdate to 0 on the server's copy of
		// favourite 201.
		TestSupport.waitFor("update cleared", () -> gina.favorites.get(201L).optInt("isUpdate") == 0);
		shadowOf(list).performItemClick(1);
		Intent movie = shadowOf(views).getNextStartedActivity();
		assertEquals(MovieAssetActivity.class.getName(), movie.getComponent().getClassName());
		// The movie page receives the key made by asset(): id 101 becomes "101_0".
		assertEquals("101_0", movie.getStringExtra("assetKey"));

		// delete mode from the menu: the film alone, then all that is left
		assertTrue(shadowOf(views).clickMenuItem(R.id.menu_delete));
		// LinearLayout02 holds the delete controls; delete mode shows it, and Cancel at the end
		// hides it again.
		assertEquals(View.VISIBLE, views.findViewById(R.id.LinearLayout02).getVisibility());
		// In delete mode a click selects the row instead of opening it: row 1, asset 101, is
		// picked and deleted, which must also remove key 101 from the server's favourites.
		shadowOf(list).performItemClick(1);
		views.findViewById(R.id.btnDelete).performClick();
		TestSupport.waitFor("film deleted", () -> list.getAdapter().getCount() == 1 && !gina.favorites.containsKey(101L));
		// Clicking the one remaining row twice selects and then deselects it, so with nothing
		// selected the delete button is disabled; the select-all box then picks every row.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		assertFalse(views.findViewById(R.id.btnDelete).isEnabled());
		((CheckBox) views.findViewById(R.id.cbxall)).setChecked(true);
		views.findViewById(R.id.btnDelete).performClick();
		TestSupport.waitFor("deleted", () -> gina.favorites.isEmpty());
		TestSupport.waitFor("toast", () -> "收藏删除成功!".equals(ShadowToast.getTextOfLatestToast()));
		views.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.GONE, views.findViewById(R.id.LinearLayout02).getVisibility());
	}

	@Test
	public void aStoredAccountLogsInAtStartAndTheBadgeCountsItsUpdates() throws Exception {
		StubServer server = TestSupport.server();
		server.userApi.addUser("hana001", "pw1234");
		Activity host = TestSupport.loggedIn("hana001", "pw1234");
		UserFavoriteService.getInstance().addFavorite("httvapp", host, new com.allavel.common.FavoriteAsset(asset(201, "11")));
		server.userApi.markUpdated(201);
		// a new run of the app: the account is stored, nobody is logged in yet
		UserService.getInstance().setUsername(null);
		// isneedlogined is a static field of UserService (hence the null target), set by
		// reflection so the launcher starts as a new run that still has to log in the stored
		// account.
		java.lang.reflect.Field needLogin = UserService.class.getDeclaredField("isneedlogined");
		needLogin.setAccessible(true);
		needLogin.setBoolean(null, true);
		TestSupport.aMinuteLater();

		Activity launcher = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		TextView badge = launcher.findViewById(R.id.v_update_favorite);
		// Visibility is checked as well as the text, because the badge must be shown and not only
		// hold the count of the one updated favourite.
		TestSupport.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		ListView list = favorites(launcher).getListView();
		TestSupport.waitFor("favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Opening the one updated favourite is expected to bring NavigationBar.favCount back to
		// zero.
		assertEquals(0, NavigationBar.favCount);
	}

	@Test
	public void aNotificationOpensTheLauncherWithItsMessage() {
		TestSupport.server();
		UserNotify notify = new UserNotify();
		notify.setTitle("追剧更新");
		notify.setContent("江湖往事更新到第3集");
		notify.setUpdateAssets(Collections.singletonList(asset(201, "11")));
		// The UserNotify travels as an intent extra, so its type must be one that Intent can
		// carry.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyKSActivity.class).putExtra("userNotify", notify);
		Robolectric.buildActivity(MyKSActivity.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("追剧更新", shadowOf(dialog).getTitle().toString());
		// The message is the notify content, then a newline and the name of the updated asset 201.
		assertEquals("江湖往事更新到第3集\n江湖往事", shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Builds a minimal VideoAsset: the key is the id plus "_0", and the name depends only on
	 * whether the id is 101, so any other id gets the second title.
	 */
	static VideoAsset asset(long id, String type) {
		VideoAsset a = new VideoAsset();
		a.setAssetId(id);
		a.setAssetType(type);
		a.setAssetKey(id + "_0");
		a.setType("0");
		a.setAssetName(id == 101 ? "星际远航" : "江湖往事");
		return a;
	}
}
