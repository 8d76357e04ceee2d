/*
 * Lists emails for one sender through a SenderSearchPager titled "Smart Tag". setSmartTag passes
 * the address to the pager, so it works only after createDataSource has built the pager.
 */
package com.ixreto.email.listpresenter;

import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.SenderSearchPager;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;

/**
 * A presenter for viewing smart tagged emails
 */
public class SmartTagPresenter extends EmailListPresenter {

    private SenderSearchPager presenter;

    public SmartTagPresenter(AbstractEmailPullListFragment listFragment) {
        super(listFragment);
    }

    public void setSmartTag(String email) {
        presenter.setupSenderSearch(email);
    }

    @Override
    protected ListLoader createDataSource() {
        // The pager reports pages and actions back to this presenter.
        presenter = new SenderSearchPager(this.listFragment.getActivity());
        presenter.setPageCallback(this);
        presenter.setActionListener(this);
        presenter.setSectionTitle("Smart Tag");
        return presenter;
    }
}
