/*
 * Drives the check-in page for one asset, which the StubServer stores under its key "202_1". A
 * logged-out submit must bring up a login dialog. A logged-in user then checks in three times and
 * rates the newest entry twice, and each result arrives as a toast.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.user.UserService;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {

	@Test
	public void checksInAndCommentsOnce() throws Exception {
		StubServer server = TestSupport.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class).putExtra("assetid", 202L)
				.putExtra("itemid", 1L).putExtra("assetname", "星河长歌").putExtra("assettype", "11")
				.putExtra("assetKey", "202_1").putExtra("assetcode", "ks202");
		// Logging out first makes the first submit reach the login prompt instead of posting.
		UserService.getInstance().setUsername(null);
		Activity page = Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();

		// logged out: it asks to log in
		page.findViewById(R.id.checkin_submitbtn).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		server.userApi.addUser("iris001", "pw1234");
		TestSupport.loggedIn("iris001", "pw1234");
		// an empty comment says how often this user has checked in on the asset
		String[][] comments = {{"", "iris001第1次看<<星河长歌>>"}, {"太好看了", "太好看了"}, {"", "iris001第3次看<<星河长歌>>"}};
		for (int i = 0; i < comments.length; i++) {
			int n = i + 1;
			((EditText) page.findViewById(R.id.checkin_content)).setText(comments[i][0]);
			page.findViewById(R.id.checkin_submitbtn).performClick();
			// n is copied from i because the lambda needs an effectively final value; the
			// condition holds once the asset has n check-ins.
			TestSupport.waitFor("check-in " + n, () -> server.appApi.checkins.getOrDefault("202_1", List.of()).size() == n);
			// Index 0 is read on each round, so the newest check-in is expected first in the
			// server's list.
			JSONObject made = server.appApi.checkins.get("202_1").get(0);
			assertEquals(comments[i][1], made.optString("text_comments"));
			// Zeroing the stored time lets the next submit count as a later check-in by the same
			// user.
			made.put("time", 0L); // the server takes the same user's next check-in a minute later
		}
		TestSupport.waitFor("checked in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		// The page is a ListActivity, and its list is expected to show all three check-ins.
		ListView list = ((android.app.ListActivity) page).getListView();
		TestSupport.waitFor("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// The same first row is rated twice with the same text: the first rating is accepted and
		// the second is refused as already made.
		for (String expected : new String[] {"点评成功", "您已经点评过此评论!"}) {
			shadowOf(list).performItemClick(0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("同感");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
