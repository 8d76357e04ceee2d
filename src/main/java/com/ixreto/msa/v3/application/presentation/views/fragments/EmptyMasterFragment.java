/*
 * Inflates the placeholder and, if a title was passed, puts it into empty_master_title. It keeps
 * no other state.
 */
package com.ixreto.msa.v3.application.presentation.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreto.R;

/**
 * Placeholder for the master pane when no list is open, for example before a search has run or
 * when the account may see none of the mailboxes. The title comes from the
 * BUNDLE_KEY_TITLE_EMPTY_FRAGMENT argument.
 */
public class EmptyMasterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_master, container, false);
        Bundle arguments = getArguments();
        // Missing arguments or a missing key give null.
        String title = arguments != null ? arguments.getString("BUNDLE_KEY_TITLE_EMPTY_FRAGMENT") : null;
        // With no title, the layout's own text stays as it is.
        if (title != null) {
            ((TextView) view.findViewById(R.id.empty_master_title)).setText(title);
        }
        return view;
    }
}
