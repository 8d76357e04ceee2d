/*
 * Connects a SearchBar to a PinInputListener: once bind has attached this object, every text edit
 * passes the whole query to onCodeSubmitted and is kept in a field, and a click on the search
 * bar's action button reads that field to choose between opening and closing the search.
 */
package com.ixreto.presentation.managedsenders.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ixreto.pinlock.view.PinInputListener;
import com.ixreto.mailbox.search.SearchBar;

/**
 * An Android search view InputTextListener
 * This class binds text and calls the callback
 */
public class InputTextListener implements TextWatcher, View.OnClickListener {

	private SearchBar view;
	private PinInputListener callback;
	private String text;

	public InputTextListener(PinInputListener callback) {
		this.callback = callback;
	}

	/**
	 * Bind view
	 *
	 * @param view search bar
	 */
	public void bind(SearchBar view) {
		this.view = view;
		this.view.setActionClickListener(this);
		this.view.addTextWatcher(this);
		this.view.clearQuery();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s == null)
			return;
		text = s.toString();
		if (callback != null)
			callback.onCodeSubmitted(text);
	}

	@Override
	public void onClick(View v) {
		if (view != null) {
			// The text stays null until the first edit, so a click before any typing opens the
			// search.
			if (text != null && text.length() > 0) {
				view.closeSearch();
			} else {
				view.openSearch();
			}
		}
	}
}
