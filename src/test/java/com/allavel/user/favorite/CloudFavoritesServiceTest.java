/*
 * Exercises cloud playlists through CloudFavoritesService's static calls, for a logged-in user
 * with a non-ASCII name. As used here, the second argument of operateMusicForm picks the
 * operation. 1 creates a list and returns its id, 2 renames and 3 deletes, and these answer "ok"
 * or "failed". Songs are added directly on the server, then reordered, listed and copied into
 * local preferences.
 */
package com.allavel.user.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.allavel.R;
import com.allavel.TestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CloudFavoritesServiceTest {

	@Test
	public void playlistsAndTheirSongs() throws Exception {
		StubServer server = TestSupport.server();
		server.userApi.addUser("小雪", "pw1234");
		Activity host = TestSupport.loggedIn("小雪", "pw1234");

		// a deleted list's place gives no new list the id of a live one
		long gone = Long.parseLong(CloudFavoritesService.operateMusicForm("临时", 1, 0));
		long id = Long.parseLong(CloudFavoritesService.operateMusicForm("周末片单", 1, 0));
		assertEquals("ok", CloudFavoritesService.operateMusicForm("临时", 3, gone));
		assertNotEquals(id, Long.parseLong(CloudFavoritesService.operateMusicForm("新片单", 1, 0)));
		assertEquals("ok", CloudFavoritesService.operateMusicForm("周末必看", 2, id));
		JSONArray lists = new JSONArray(CloudFavoritesService.getMusicForm());
		// List names come back URL-encoded in GBK, so they are decoded with that charset.
		assertEquals("周末必看", java.net.URLDecoder.decode(lists.getJSONObject(0).getString("directoryname"), "GBK"));
		// Deleting an id with no list behind it answers "failed".
		assertEquals("failed", CloudFavoritesService.operateMusicForm("无", 3, 9999));

		server.userApi.addSong("小雪", id, 101);
		server.userApi.addSong("小雪", id, 102);
		// Asking to reorder with asset 102 and "1" must put 102 first in the returned array.
		JSONArray reordered = new JSONArray(CloudFavoritesService.getOrderList(id, "com.allavel", 102, "1"));
		assertEquals(102, reordered.getJSONObject(0).getLong("assetid"));
		assertEquals(2, new JSONArray(CloudFavoritesService.getMusic4Form(id, "com.allavel")).length());

		CloudFavoritesService.saveMusicForm2Share(host, "com.allavel");
		// Saving writes the songs into the MUSIC_KEY preferences, keyed by asset id.
		assertTrue(host.getSharedPreferences(host.getString(R.string.MUSIC_KEY), 0).contains("101"));
		assertEquals("ok", CloudFavoritesService.operateMusicForm("周末必看", 3, id));
	}
}
