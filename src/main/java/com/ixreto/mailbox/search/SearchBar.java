/*
 * Defines a search bar: register an action click listener and text watchers, open or close search,
 * and clear the query.
 */
package com.ixreto.mailbox.search;

import android.text.TextWatcher;
import android.view.View;

public interface SearchBar {

    public void setActionClickListener(View.OnClickListener listener);

    public void addTextWatcher(TextWatcher textWatcher);

    public void closeSearch();

    public void clearQuery();

    public void openSearch();
}
