/*
 * Recent-query suggestion provider. AUTHORITY and MODE must match what SearchResultActivity passes
 * to SearchRecentSuggestions, and this mode stores queries only.
 */
package com.veldero.ah2;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.veldero.ah2.SearchSuggestionSampleProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider() {
		super();
		setupSuggestions(AUTHORITY, MODE);
	}
}
