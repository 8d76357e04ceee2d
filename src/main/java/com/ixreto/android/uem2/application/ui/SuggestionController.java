package com.ixreto.android.uem2.application.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixreto.account.async.TaskCallback;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.search.criteria.QueryTerm;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Controls the updates of suggestion list views.
 */
public class SuggestionController implements SuggestibleEditText.SelectionListener, AdapterView.OnItemClickListener {
	private Activity activity = null;
	
	/**
	 * A provider that determines range which should be replaced by a suggestion.
	 */
	public static interface RangeProvider {
		/**
		 * Determines the range of the query text which is replaced by a suggestion.
		 * @param text the edit text field
		 * @param currentRange the current range in the query text
		 * @return the range which should be replaced by an accepted suggestion
		 */
        Range resolveRange(SuggestibleEditText text, Range currentRange);
	}
	
	/**
	 * The listener for suggestions.
	 */
    public static interface SuggestionListener {
        /**
         * Updates the listview with suggestions.
         * @param textField the edit text field
         * @param term the query term of the current token
         * @param properties the full text and the selected ranges
         */
        void showSuggestions(SuggestibleEditText textField, QueryTerm term, Dictionary properties);
		
		/**
		 * Starts loading the suggestions.
		 * The implementation shall call {@link TaskCallback#onTaskFinished(int, Object)} with the
		 * loaded suggestion items.
		 * @param callback the callback receiving the suggestion items
		 */
		void startLoading(TaskCallback<Void, List<SuggestionItem>> callback);
	}
	
	/** The edit text. */
	public SuggestibleEditText editText;
	/** The listview. */
	public ListView listView;
	/** The callback. */
	public SuggestionListener callback;
	/** The range provider. */
	public RangeProvider provider;
	
	private SuggestionAdapter adapter = null;
	
	/**
	 * Creates an instance of SuggestionController.
	 * @param context the context
	 * @param text the text field
	 * @param list the listview for suggestions
	 * @param adapter the adapter to be used with the listview
	 * @param provider the range provider
	 * @param suggestions the suggestions callback
	 */
	public SuggestionController(Activity context, SuggestibleEditText text, ListView list, SuggestionAdapter adapter, RangeProvider provider, SuggestionListener suggestions) {
		this.activity = context;
		this.editText = text;
		this.editText.selectionListener = this;
		this.callback = suggestions;
		this.provider = provider;
		this.listView = list;
		this.listView.setDivider(null);
		// The adapter is set before startLoading, since the callback may deliver items at once and
		// uses it.
		this.adapter = adapter;
		callback.startLoading(new TaskCallback<Void, List<SuggestionItem>>() {
			@Override
			public void onTaskFinished(int arg0, List<SuggestionItem> suggestions) {
				SuggestionController.this.adapter.setItems(suggestions);
			}

			@Override
			public void onTaskInProgress(Void arg0) {
				
			}
		});
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		
		/* Show suggestions on startup */
		refresh(this.editText);
	}

	private Range getCurrentToken(){
		Range token = new Range(editText.getSelectionStart(), editText.getSelectionEnd() - editText.getSelectionStart());
		// Walks the start back to the previous span end or to index 0, growing length so the end
		// stays fixed; e.g. start 6, length 0 moved back to 3 gives length 3.
		while (token.start >= 0 && !editText.isAtSpanEnd(token.start) && token.start != 0)
		{
			// Get start of current token !
			token.start = token.start - 1;
			token.length = token.length + 1;
		}

		int i = editText.getSelectionEnd();
		// Extends the end forward until a span begins or the text ends; at the last index one more
		// is added so the token reaches the end, e.g. text length 5, selection end 3 gives two
		// increments.
		while (i < editText.length() && !editText.isInsideSpan(i))
		{
			if (i == editText.length()-1)
			{
				token.length++;
				break;
			}
			// Extend token to its end
			i++;
			token.length++;
		}
		return token;
	}
	
	private void refresh(SuggestibleEditText text) {
		onSelectionChanged2(text);
	}
	
	@Override
	public void onSelectionChanged2(SuggestibleEditText text) {
		Range range = getCurrentToken();

		if (provider == null || callback == null || listView == null) {
			return;
		}

		Range replacementRange = provider.resolveRange(editText, range);

		Range selectedRange = new Range(text.getSelectionStart(), text.getSelectionEnd() - text.getSelectionStart());
		// Selection start relative to the replacement range, e.g. selection at 7 and range start 4
		// give 3.
		Range selectedRangeInTokenText = new Range(text.getSelectionStart() - replacementRange.start, selectedRange.length);

		String query = "";
		if (replacementRange.length > 0 ){
			// Clamps the query to the text end when the range runs past it.
			if (text.getText().toString().length() >= replacementRange.start + replacementRange.length){
				query = text.getText().toString().substring(replacementRange.start, replacementRange.start + replacementRange.length);
			}
			else{
				query = text.getText().toString().substring(replacementRange.start);
			}
		}
		QueryTerm queryTerm = new QueryTerm(query);

		Dictionary properties = new Hashtable();
		// The listener reads these entries by key, so the names must stay unchanged.
		properties.put("SuggestionsFullText", editText.getText());
		properties.put("SuggestionsSelectedRangeInFullText", selectedRange);
		properties.put("SuggestionsSelectedRangeInText", selectedRangeInTokenText);

		callback.showSuggestions(text, queryTerm, properties);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SuggestionItem suggestionItem = adapter.getItem(position);
		if (suggestionItem instanceof TwoLineItem) {
			TwoLineItem item = (TwoLineItem) suggestionItem;
			String suggestion = item.secondaryText;
			Range query = provider.resolveRange(editText, getCurrentToken());
			if (editText != null && query != null && query.start >= 0 && suggestion != null) {
                // Replaces the token with the suggestion, adds a trailing space and puts the caret
                // after it.
                editText.getText().replace(query.start, query.start + query.length, suggestion);
                editText.getText().insert(query.start + suggestion.length(), " ");
                editText.setSelection(query.start + suggestion.length() + 1);
                if (!item.selected){
                    editText.highlightRange(query.start, query.start + suggestion.length());
                    editText.setSelection(query.start + suggestion.length() + 1);
                }
				// Runs last: a space inserted before the suggestion shifts every later offset,
				// which the earlier steps compute from query.start.
				if (query.start > 0 && !Character.isWhitespace(editText.getText().charAt(query.start - 1))){
					editText.getText().insert(query.start, " ");
				}
			}
		}
        if (editText != null) {
			AuthRegistry.getInstance().setSuggestionListener(this.editText.getState());
		}
		// Scrolls the suggestion list back to the top after each click.
		listView.setSelection(0);
	}
}
