/*
 * Searchable inbox list; its only change to the base searchable list is supplying an
 * InboxPresenter through createPresenter.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.email.listpresenter.InboxPresenter;

public class OnlineInboxEmailListFragment extends AbstractSearchableEmailListFragment
{

    @Override
    protected BaseEmailListPresenter createPresenter()
    {
        return new InboxPresenter(this);
    }
}
