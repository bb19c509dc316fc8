/*
 * Tests sending a recommendation. rita binds Sina through UserService.binding, and
 * RecommendService.sync is then called with a list of share types. The first call names a type
 * that is not bound and must fail; the second names the bound type 1. The success path posts to
 * the stub Sina account, dismisses the dialog passed in and stores the recommendation on the
 * server. The personal list and another user's view are then read back.
 */
package com.allavel.user.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.allavel.TestSupport;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.VideoAsset;
import com.allavel.user.UserService;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import socialstub.SocialNetwork;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendServiceTest {

	@Test
	public void recommendationsAreSyncedSentAndListed() throws Exception {
		StubServer server = TestSupport.server();
		server.userApi.addUser("rita001", "pw1234");
		server.userApi.addUser("sam0001", "pw1234");
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("rita_sina", "s1");
		Activity host = TestSupport.loggedIn("rita001", "pw1234");
		// Sina is bound as share type 1, which is the type the second sync call names.
		UserService.getInstance().binding(1, "新浪微博", "rita_sina", "s1", host, null, null, null);
		VideoAsset asset = new VideoAsset();
		asset.setAssetId(101);
		asset.setAssetType("10");
		RecommendAsset4Wy recommendation = new RecommendAsset4Wy(asset, "必看科幻片");
		// A shown dialog is passed in so the test can check that a successful sync dismisses it.
		AlertDialog dialog = new AlertDialog.Builder(host).create();
		dialog.show();

		// to a type that is not bound: nothing is sent
		RecommendService.getInstance().sync("推荐星际远航", Arrays.asList("2"), host, null, recommendation, dialog);
		TestSupport.waitFor("refused", () -> "推荐失败!!!".equals(ShadowToast.getTextOfLatestToast()));
		RecommendService.getInstance().sync("推荐星际远航", Arrays.asList("1"), host, null, recommendation, dialog);
		TestSupport.waitFor("synced", () -> "成功同步到新浪微博".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sina.posts.contains("推荐星际远航"));
		assertFalse(dialog.isShowing());
		assertEquals("必看科幻片", server.userApi.users.get("rita001").recommendations.get(0).getString("recommendcontent"));

		assertEquals(1, new JSONArray(RecommendService.getInstance().getPer_Recommend()).length());
		// After switching the login to sam, the recommendations from others must list rita's
		// first.
		TestSupport.loggedIn("sam0001", "pw1234");
		JSONArray others = new JSONArray(RecommendService.getInstance().getWy_Recommend(0, 0));
		assertEquals("rita001", others.getJSONObject(0).getString("username"));
	}
}
