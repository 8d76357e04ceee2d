/*
 * Watches a SearchBar: each text change stores the full text and passes it to the listener's
 * onCodeSubmitted. The bar's action button closes the search when text is present or opens it when
 * the text is empty. attach must run before clicks have any effect, since it registers both
 * listeners and clears the query.
 */
package com.ixreto.presenter.emaillist.action;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ixreto.mailbox.search.SearchBar;
import com.ixreto.pinlock.view.PinInputListener;

public class SearchInputWatcher implements TextWatcher, View.OnClickListener {

    private SearchBar inputView;
    private PinInputListener listener;
    private String text;

    public SearchInputWatcher(PinInputListener listener) {
        this.listener = listener;
    }

    public void attach(SearchBar inputView) {
        this.inputView = inputView;
        this.inputView.setActionClickListener(this);
        this.inputView.addTextWatcher(this);
        this.inputView.clearQuery();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable sequence) {
        // Every edit is forwarded, including one that empties the field; a null Editable is
        // skipped and the previous text is kept.
        if (sequence != null) {
            String text = sequence.toString();
            this.text = text;
            if (listener != null) {
                listener.onCodeSubmitted(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (inputView != null) {
            if (this.text != null && this.text.length() > 0) {
                inputView.closeSearch();
            } else {
                inputView.openSearch();
            }
        }
    }
}
