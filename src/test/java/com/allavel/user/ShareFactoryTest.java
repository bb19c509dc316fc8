/*
 * Exercises ShareFactory and the OAuth2 Sina service against socialstub accounts. sync posts to
 * each bound account that accepts the post and that the user's sync-action setting allows. send
 * posts directly through a share object. The OAuth2 service posts and follows with the token set
 * on it.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.allavel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import socialstub.SocialNetwork;

@RunWith(RobolectricTestRunner.class)
public class ShareFactoryTest {

	@Test
	public void syncPostsToTheBoundAccountsTheSettingAllows() throws Exception {
		TestSupport.server().userApi.addUser("paul001", "pw1234");
		SocialNetwork.Account sina = SocialNetwork.get("sina").addAccount("paul_sina", "s1");
		SocialNetwork.Account kaixin = SocialNetwork.get("kaixin").addAccount("paul_kx", "k1");
		Activity host = TestSupport.loggedIn("paul001", "pw1234");
		UserService us = UserService.getInstance();
		// Type 1 binds the "sina" account and type 3 the "kaixin" one; getShareObject later
		// fetches them by the same numbers.
		us.binding(1, "新浪微博", "paul_sina", "s1", host, null, null, null);
		us.binding(3, "开心网", "paul_kx", "k1", host, null, null, null);
		// the KaiXin password has changed since: posting there fails and is not reported as synced
		us.getShareObject(3).setSharepassword("stale");

		// Action 2 is synced, and the toast names only the account the post reached, since the
		// KaiXin post fails on the stale password.
		ShareFactory.getInstance().sync("收藏了星际远航", 2, host, null);
		TestSupport.waitFor("synced", () -> ShadowToast.getLatestToast() != null);
		assertEquals("成功同步到新浪微博", ShadowToast.getTextOfLatestToast());
		assertTrue(sina.posts.contains("收藏了星际远航"));
		assertTrue(kaixin.posts.isEmpty());

		// votes are not synced when the setting leaves them out
		us.setSyncaction("2,");
		// With the setting "2," action 1 is not listed, so this post must not reach the account.
		ShareFactory.getInstance().sync("评价了星际远航", 1, host, null);
		TestSupport.waitFor("idle", () -> true);
		assertFalse(sina.posts.contains("评价了星际远航"));

		// send posts even though "2," is still set, and returns a map whose "result" is "ok".
		assertEquals("ok", ShareFactory.getInstance().send(new ShareContent("签到了"), us.getShareObject(1)).get("result"));
		assertTrue(sina.posts.contains("签到了"));
	}

	@Test
	public void theOauth2ServicePostsAndFollowsWithTheTokenItWasGiven() {
		SocialNetwork.Account mine = SocialNetwork.get("sina").addAccount("quinn_sina", "q1");
		SocialNetwork.Account other = SocialNetwork.get("sina").addAccount("tess_sina", "t1");
		// The static token holds another account's token, so the post landing on the first account
		// shows that setToken's value is the one used.
		weibo4j.WeiboOauth2.token = other.token;
		com.allavel.user.share.SinaWeiboOauth2Service service =
				(com.allavel.user.share.SinaWeiboOauth2Service) com.allavel.user.share.SinaWeiboOauth2Service.getInstance();
		service.setToken(mine.token);
		service.update(mine.uid, "", new ShareContent("看了星河长歌"));
		service.createFriendship(other.uid, mine.uid, "");
		assertTrue(mine.posts.contains("看了星河长歌"));
		assertTrue(mine.follows.contains(other.uid));
		assertTrue(other.posts.isEmpty());
		// Clears the token on the instance from getInstance, which later callers may receive
		// again.
		service.setToken(null);
	}
}
