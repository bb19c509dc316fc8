/*
 * Tests how UserFavoriteService splits favourites between local preferences and the server. Each
 * favourite is kept in preferences under its asset id as JSON with an optaction, and local() reads
 * it back. As the tests show, optaction is 1 for a pending add, 0 once synced and 2 for a pending
 * delete. The first test covers an offline add then a sync, an online add and delete, an unknown
 * asset, the updated-series count and the attention list. The second checks that a name with
 * spaces and an ampersand is sent whole, and that a failed delete stays pending through a sync.
 */
package com.allavel.user.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.allavel.TestSupport;
import com.allavel.common.FavoriteAsset;
import com.allavel.user.UserService;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.UserApi;

@RunWith(RobolectricTestRunner.class)
public class UserFavoriteServiceTest {

	/**
	 * Only the id and type are set; the asset name is filled in later from the server by sync.
	 */
	private static FavoriteAsset fav(long id, String type) {
		FavoriteAsset fa = new FavoriteAsset();
		fa.setAssetId(id);
		fa.setAsseType(type);
		return fa;
	}

	/**
	 * After a successful delete, the tests expect this to give null for the missing key.
	 */
	private static FavoriteAsset local(Context c, long id) {
		return FavoriteAsset.getObject4JsonString(c.getSharedPreferences(
				UserFavoriteService.UserFavoriteSharedPreferencesName, 0).getString(String.valueOf(id), null));
	}

	@Test
	public void favouritesAddDeleteSyncUpdateAndAttention() throws Exception {
		StubServer server = TestSupport.server();
		UserApi.User erin = server.userApi.addUser("erin001", "pw1234");
		UserFavoriteService favorites = UserFavoriteService.getInstance();
		// A plain Activity is enough here, since it is used only as a Context.
		Activity c = Robolectric.buildActivity(Activity.class).setup().get();

		// logged out: kept locally as a pending add, sent on the next sync
		UserService.getInstance().setUsername(null);
		assertTrue(favorites.addFavorite("httvapp", c, fav(201, "11")));
		assertEquals(1, local(c, 201).getOptaction());
		TestSupport.loggedIn("erin001", "pw1234");
		// The sync sends the pending add and brings back the server's details, including the asset
		// name.
		favorites.syncFavorite("httvapp", c);
		assertTrue(erin.favorites.containsKey(201L));
		assertEquals(0, local(c, 201).getOptaction());
		assertEquals("江湖往事", local(c, 201).getAssetName());

		// logged in: straight to the server; an unknown asset stays pending
		assertTrue(favorites.addFavorite("httvapp", c, fav(101, "10")));
		assertTrue(erin.favorites.containsKey(101L));
		// The server refuses an unknown asset, so the call returns false and the entry stays a
		// pending add.
		assertFalse(favorites.addFavorite("httvapp", c, fav(999, "10")));
		assertEquals(1, local(c, 999).getOptaction());

		assertTrue(favorites.delFavorite("httvapp", c, new FavoriteAsset[] {fav(101, "10")}));
		assertFalse(erin.favorites.containsKey(101L));
		// A delete that reaches the server removes the local entry outright instead of marking it.
		assertEquals(null, local(c, 101));

		// a series with new episodes counts as updated until it is opened
		server.userApi.markUpdated(201);
		// The count comes back by callback, so -1 marks that the callback has not run yet.
		AtomicInteger updated = new AtomicInteger(-1);
		TestSupport.aMinuteLater();
		favorites.checkFavorite("httvapp", c, updated::set);
		TestSupport.waitFor("count", () -> updated.get() >= 0);
		assertEquals(1, updated.get());
		// Opening the series must reset its isUpdate flag on the server to 0.
		favorites.updateFavorite("httvapp", c, fav(201, "11"));
		TestSupport.waitFor("update", () -> erin.favorites.get(201L).optInt("isUpdate") == 0);

		JSONObject attention = new JSONObject(favorites.getAttentionAssets("httvapp", 15));
		assertEquals(0, attention.getInt("ret"));
		JSONObject first = attention.getJSONObject("data").getJSONArray("info").getJSONObject(0);
		assertEquals(101, FavoriteAsset.getObject4JsonString(first).getAssetId());
	}

	@Test
	public void aNameWithSpacesIsSentWholeAndAReplyThatIsNoListFailsTheDelete() throws Exception {
		StubServer server = TestSupport.server();
		UserApi.User fay = server.userApi.addUser("fay & co", "pw1234");
		UserFavoriteService favorites = UserFavoriteService.getInstance();
		Activity c = TestSupport.loggedIn("fay & co", "pw1234");
		assertTrue(favorites.addFavorite("httvapp", c, fav(101, "10")));
		assertTrue(fay.favorites.containsKey(101L));

		// a name the server does not know gets no list back
		UserService.getInstance().setUsername("nobody01");
		assertFalse(favorites.delFavorite("httvapp", c, new FavoriteAsset[] {fav(101, "10")}));
		assertEquals(2, local(c, 101).getOptaction());
		favorites.syncFavorite("httvapp", c);
		assertEquals(2, local(c, 101).getOptaction());
	}
}
