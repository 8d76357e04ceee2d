/*
 * Searchable sent-items list that supplies a SentItemsPresenter and adapter display mode 3;
 * retrySelected re-applies the adapter's single selected position.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.email.listpresenter.SentItemsPresenter;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;

public class SentItemsEmailListFragment extends AbstractSearchableEmailListFragment
{

    /**
     * {@inheritDoc}.
     */
    @Override
    protected BaseEmailListPresenter createPresenter()
    {
        return new SentItemsPresenter(this);
    }

    public void retrySelected()
    {
        // Acts only when a single position is selected, where -1 means none; setting the same
        // position again re-applies it.
        if ((listAdapter.getItemCount() >= 0) && (listAdapter.getSinglePosition() != -1))
        {
            int position = listAdapter.getSinglePosition();
            listAdapter.setSinglePosition(position);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void setupAdapter(EmailListAdapter adapter)
    {
        adapter.setDisplayMode(3);
    }

}
