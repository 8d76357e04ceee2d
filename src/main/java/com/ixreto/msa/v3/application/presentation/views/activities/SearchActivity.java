/*
 * Runs a quick-search screen where typed text gets suggestions and the search action turns that
 * text into a query. The suggestions come from a SearchSuggester fed with pending message batches,
 * accounts, the current user and recent searches. performSearch builds an XmlQuery over the last
 * year with archive set to false, adds it to RecentSearches and hands it over through
 * PendingPayloadHolder. It then returns RESULT_OK and finishes. On a search the edit text's state
 * is parked in AuthRegistry's suggestion listener, on cancel or close it is cleared, and a fresh
 * onCreate restores it.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.ui.SuggestibleEditText;
import com.ixreto.android.uem2.application.ui.SuggestionAdapter;
import com.ixreto.android.uem2.application.ui.SuggestionController;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.extras.PendingBatchHolder;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.search.criteria.DateRange;
import com.ixreto.search.criteria.MuseQuery;
import com.ixreto.search.criteria.SearchSuggester;
import com.ixreto.search.criteria.TextQuery;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.uem.search.recent.RecentSearches;

import java.util.List;

/**
 * Activity launching for search action.
 */
public class SearchActivity extends SecureActivity {

    private SuggestibleEditText searchEditText;

    private ImageView cancelButton;

    private ImageView commandButton;

    // Pending message batches offered to the suggester.
    private List<FetchMessageBatchResponse> searchResults;

    // Controller for managing suggestions
    private SuggestionController searchSuggestionsManager;

    /**
     * Clearing the saved listener state stops the next SearchActivity from restoring this text.
     */
    private void clearSearchText() {
        AuthRegistry.getInstance().setSuggestionListener(null);
        searchEditText.setText("");
    }

    /**
     * Shared by the back press and the command button, and fades instead of using the default
     * transition.
     */
    private void closeSearch() {
        clearSearchText();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void performSearch() {
        // Trimmed, so input made only of spaces runs no search.
        String searchText = searchEditText.getText().toString().trim();
        if (null != searchText && !searchText.isEmpty()) {
            //Produce intent that contains us as recent search
            Intent intent = new Intent();

            XmlQuery xmlQuery = new XmlQuery();
            xmlQuery.setMuse(new MuseQuery());
            xmlQuery.getMuse().setText(new TextQuery(searchText));
            //search the last year by default
            xmlQuery.getMuse().setDate(new DateRange("last_year", null, null));
            xmlQuery.getMetadata().setArchive(false);

            RecentSearches.add(xmlQuery);
            // The result intent carries only a pointer, RecentSearches at position 0, while the
            // query itself travels through PendingPayloadHolder.
            intent.putExtra("param", "RecentSearches");
            intent.putExtra("RecentSearchPosition", 0);
            PendingPayloadHolder.setPendingPayload(xmlQuery);
            setResult(Activity.RESULT_OK, intent);
            // Saves the typed state so that a new SearchActivity restores it in onCreate.
            // closeSearch clears it instead.
            AuthRegistry.getInstance().setSuggestionListener(searchEditText.getState());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then closeSearch clears the saved state and
        // applies the fade.
        super.onBackPressed();
        closeSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_search);
        getIntent();
        Window window = getWindow();
        // Drawing the system bar background itself lets setStatusBarColor take effect once the
        // translucent flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_light));
        //Initial setup.
        {
            ListView suggestionsList = findViewById(R.id.processedText);
            //Setup view items
            searchEditText = findViewById(R.id.uem_search_quick_text);
            // Restores the text only on a fresh launch, not on recreation from saved state.
            if (null == savedInstanceState && AuthRegistry.getInstance().getSuggestionListener() != null) {
                searchEditText.setState(AuthRegistry.getInstance().getSuggestionListener());
            }

            // The command button closes the screen without searching.
            commandButton = findViewById(R.id.uem_search_quick_command_main);
            commandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSearch();
                }
            });

            //Setup cancel button
            cancelButton = findViewById(R.id.uem_search_quick_cancel);
            // Clears the text and the saved state but keeps the screen open, unlike closeSearch.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthRegistry.getInstance().setSuggestionListener(null);
                    searchEditText.setText("");
                }
            });

            // Search on the keyboard's search action
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int textState, KeyEvent event) {
                    // True only for the search action, so other IME actions keep their default
                    // handling.
                    boolean isLaunched = true;
                    if (EditorInfo.IME_ACTION_SEARCH == textState) {
                        performSearch();
                    } else {
                        isLaunched = false;
                    }
                    return isLaunched;
                }
            });

            // Answers the suggester on demand, so each call reads the current searchResults and
            // AuthRegistry values rather than a snapshot.
            SearchSuggester.SearchDataSource datasource = new SearchSuggester.SearchDataSource() {
                @Override
                public List<FetchMessageBatchResponse> getMessageBatch(SearchSuggester suggester) {
                    return searchResults;
                }

                @Override
                public List<MessageInfo> getContacts(SearchSuggester suggester) {
                    return AuthRegistry.getInstance().getAccounts();
                }

                @Override
                public String getCurrentUser(SearchSuggester suggester) {
                    // Null when no account is signed in.
                    return AuthRegistry.getInstance().getAccount() != null ? AuthRegistry.getInstance().getAccount().getKey() : null;
                }

                @Override
                public List<XmlQuery> getSavedSearches(SearchSuggester suggester) {
                    return RecentSearches.forCurrentUser();
                }
            };
            SearchSuggester searchSuggester = new SearchSuggester(this, datasource);
            searchSuggester.resetFlags();
            SuggestionAdapter suggestionAdapter = new SuggestionAdapter(this);
            searchSuggestionsManager = new SuggestionController(this, searchEditText, suggestionsList,
                    suggestionAdapter, searchSuggester, searchSuggester);

            if (PendingBatchHolder.hasPendingBatches()) {
                // Taken after the controller is built. Because the data source reads the field on
                // each call, later suggestions still see these batches.
                searchResults = PendingBatchHolder.takePendingBatches();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyConsumed = false;
        //If it is the search key then complete the search
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            performSearch();
            isKeyConsumed = true;
        }
        // Keys other than search go to the default handling.
        if (!isKeyConsumed) {
            isKeyConsumed = super.onKeyDown(keyCode, event);
        }
        return isKeyConsumed;
    }
}
