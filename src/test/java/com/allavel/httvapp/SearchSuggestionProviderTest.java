/*
 * Queries both search suggestion providers through the ContentResolver with the framework's
 * suggestion URI. A typed term must yield rows built from the StubServer's search results, and an
 * empty term must yield the recent queries saved through SearchRecentSuggestions.
 */
package com.allavel.httvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.allavel.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		TestSupport.server();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Cursor suggest(String authority, String[] args) {
		Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		return resolver.query(uri, null, " ?", args, null);
	}

	@Test
	public void bothProvidersSuggestTheServersSearchResults() {
		for (String authority : new String[] {SearchSuggestionProvider.AUTHORITY,
				com.allavel.httvappoversea.SearchSuggestionProvider.AUTHORITY}) {
			Cursor c = suggest(authority, new String[] {"张远"});
			// The server has two results for the term; the first row shows the title as line one
			// and the term as line two, and it sends the title as the query when picked.
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("星际远航", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals("张远", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			assertEquals("星际远航", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		}
	}

	@Test
	public void anEmptySearchFallsBackToTheRecentQueries() {
		new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), SearchSuggestionProvider.AUTHORITY,
				SearchSuggestionProvider.MODE).saveRecentQuery("江湖", "上次搜索");
		// SearchRecentSuggestions saves on a background thread, so the test queries with an empty
		// term until a row appears, and only then queries again to read it.
		TestSupport.waitFor("recent query", () -> suggest(SearchSuggestionProvider.AUTHORITY, new String[] {""}).getCount() > 0);
		Cursor c = suggest(SearchSuggestionProvider.AUTHORITY, new String[] {""});
		assertTrue(c.moveToFirst());
		assertEquals("江湖", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}
}
