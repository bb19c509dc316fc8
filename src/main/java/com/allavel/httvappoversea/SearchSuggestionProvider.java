/*
 * Reuses the parent search-suggestion provider, re-registering it after the parent constructor
 * under its own content authority.
 */
package com.allavel.httvappoversea;

public class SearchSuggestionProvider extends com.allavel.httvapp.SearchSuggestionProvider {

    public static String AUTHORITY = "com.allavel.httvappoversea.SearchSuggestionProvider";
	
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
