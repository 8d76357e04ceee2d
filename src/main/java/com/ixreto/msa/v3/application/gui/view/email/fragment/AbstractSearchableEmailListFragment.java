/*
 * Adds a search action to the toolbar of an email list. Tapping it hands off to the presenter's
 * openSearch, and any other item falls through to the superclass. Each time the menu is prepared,
 * the search item is styled from the "Archive.Search.Quick" permission, which is skipped while the
 * fragment is detached or its activity is finishing.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.ui.menu.MenuItemStyler;

public abstract class AbstractSearchableEmailListFragment extends AbstractEmailPullListFragment {
    public void openSearch() {
        this.presenter.openSearch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main_toolbar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                this.openSearch();
                return true;
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity parent = this.getActivity();
        if (parent != null && !parent.isFinishing() && this.isAdded()) {
            MenuItemStyler.applyMenuItemState(this.getResources(),
                    menu.findItem(R.id.action_search),
                    AuthRegistry.getInstance().isAllowed("Archive.Search.Quick"));
        }
    }
}
