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
	public void checksInAndCommentsOnce() {
		StubServer server = TestSupport.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class).putExtra("assetid", 202L)
				.putExtra("itemid", 1L).putExtra("assetname", "星河长歌").putExtra("assettype", "11")
				.putExtra("assetKey", "202_1").putExtra("assetcode", "ks202");
		UserService.getInstance().setUsername(null);
		Activity page = Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();

		// logged out: it asks to log in
		page.findViewById(R.id.checkin_submitbtn).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		server.userApi.addUser("iris001", "pw1234");
		TestSupport.loggedIn("iris001", "pw1234");
		((EditText) page.findViewById(R.id.checkin_content)).setText("太好看了");
		page.findViewById(R.id.checkin_submitbtn).performClick();
		TestSupport.waitFor("checked in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("太好看了", server.appApi.checkins.get("202_1").get(0).optString("text_comments"));
		ListView list = ((android.app.ListActivity) page).getListView();
		TestSupport.waitFor("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		for (String expected : new String[] {"点评成功", "您已经点评过此评论!"}) {
			shadowOf(list).performItemClick(0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("同感");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
