/*
 * Admin variant of the on-hold mail list that builds an OnHoldEmailListPresenter with an
 * OnHoldActionCallback and fixes the adapter at display mode 5. After the base class clears a
 * query or leaves selection mode, it turns pull-to-refresh back on. It resets the presenter's list
 * in openSearch and replaces the filter input's editor action, so a non-blank search reloads the
 * list. Every swipe action button is enabled or disabled by the single "HELD_EDIT" permission.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.email.listpresenter.OnHoldEmailListPresenter;
import com.ixreto.presenter.emaillist.action.OnHoldActionCallback;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;

public class OnHoldAdminEmailListFragment extends OnHoldEmailListFragment {

    @Override
    public void clearQuery() {
        super.clearQuery();
        // Pull-to-refresh is re-enabled after the base class runs, and the presenter is marked as
        // refreshing when one exists.
        swipeRefreshLayout.setEnabled(true);
        if (presenter != null) {
            presenter.setRefreshing(true);
        }
    }

    @Override
    public void exitSelectionMode() {
        super.exitSelectionMode();
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onSwipeStarted(View v, int position, int direction) {
        // All five buttons use the same "HELD_EDIT" check, so they are always enabled or disabled
        // together; the position ties each action to the swiped row.
        ToolbarButtons.configure(getActivity(), (ImageButton) v.findViewById(R.id.emailAdminAdapterSwipeRejectIB), AuthRegistry.getInstance().isAllowed("HELD_EDIT"), presenter, position,
                R.string.uem_on_hold_reject);

        ToolbarButtons.configure(getActivity(), (ImageButton) v.findViewById(R.id.emailAdminAdapterSwipeReleaseIB), AuthRegistry.getInstance().isAllowed("HELD_EDIT"), presenter, position,
                R.string.uem_on_hold_release);

        boolean enableSpam = AuthRegistry.getInstance().isAllowed("HELD_EDIT");
        boolean enablePhish = AuthRegistry.getInstance().isAllowed("HELD_EDIT");
        boolean enableMalware = AuthRegistry.getInstance().isAllowed("HELD_EDIT");

        ToolbarButtons.configure(getActivity(), (ImageButton) v.findViewById(R.id.emailAdminAdapterReportSpamIBOnHold), enableSpam, presenter, position,
                R.string.uem_email_details_more_block);

        ToolbarButtons.configure(getActivity(), (ImageButton) v.findViewById(R.id.emailAdminAdapterReportPhishingIBOnHold), enablePhish, presenter, position,
                R.string.uem_email_details_more_report_phishing);

        ToolbarButtons.configure(getActivity(), (ImageButton) v.findViewById(R.id.emailAdminAdapterReportMalwareIBOnHold), enableMalware, presenter, position,
                R.string.uem_email_details_more_report_malware);
    }

    @Override
    protected BaseEmailListPresenter createPresenter() {
        // As a side effect, this assigns both the presenter field and the action-mode callback;
        // the callback is created second because it takes the new presenter.
        presenter = new OnHoldEmailListPresenter(this);
        actionModeCallback = new OnHoldActionCallback(this, presenter);
        return presenter;
    }

    @Override
    public void openSearch() {
        super.openSearch();
        // The type check is needed because the presenter field has a broader type than
        // OnHoldEmailListPresenter.
        if (presenter instanceof OnHoldEmailListPresenter) {
            ((OnHoldEmailListPresenter) presenter).resetList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Override the search type action
        if (filterText != null) {
            // setOnEditorActionListener replaces whatever listener the base class set, and the IME
            // action is switched to Search.
            filterText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // A blank or whitespace-only query consumes the event with no reload, and
                        // the keyboard stays open.
                        if (filterText.getText().toString().trim().isEmpty()) {
                            return true;
                        }
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        if (presenter instanceof OnHoldEmailListPresenter) {
                            ((OnHoldEmailListPresenter) presenter).reloadList();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        return v;
    }

    @Override
    protected void setupAdapter(EmailListAdapter adapter) {
        // Every adapter here gets display mode 5, and nothing else is configured.
        adapter.setDisplayMode(5);
    }

}
