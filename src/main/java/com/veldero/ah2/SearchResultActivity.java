/*
 * Shows the keyword of a search request in a bare TextView and records it as a recent query.
 * onCreate and onNewIntent both route their intent to handleSearchIntent, and onDestroy erases the
 * recorded history.
 */
package com.veldero.ah2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.widget.TextView;

public class SearchResultActivity extends Activity {

	private TextView resultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resultView = new TextView(this);
		setContentView(resultView);
		setTitle("搜索结果");
		handleSearchIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Clears every stored recent query, so saved queries are wiped each time this activity is
		// destroyed.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE);
		suggestions.clearHistory();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent keeps getIntent() consistent with the query just shown.
		setIntent(intent);
		handleSearchIntent(intent);
	}

	private void handleSearchIntent(Intent intent) {
		// Any other action leaves the view empty, or still showing the previous keyword.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, SearchSuggestionSampleProvider.AUTHORITY,
					SearchSuggestionSampleProvider.MODE);
			suggestions.saveRecentQuery(query, null);
			resultView.setText("Your search keyword is : " + query);
		}
	}
}
