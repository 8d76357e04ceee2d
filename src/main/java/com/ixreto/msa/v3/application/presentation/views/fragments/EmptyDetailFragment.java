/*
 * Inflates a fixed layout and nothing else. It reads no arguments and keeps no state, so the pane
 * can be recreated at any time.
 */
package com.ixreto.msa.v3.application.presentation.views.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixreto.R;

/**
 * Blank detail pane of the tablet layout, shown while no message is selected. It is a framework
 * fragment: MainActivity removes it from the detail container with the framework manager.
 */
public class EmptyDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager places the view into the container
        // itself.
        return inflater.inflate(R.layout.fragment_empty_detail, container, false);
    }
}
