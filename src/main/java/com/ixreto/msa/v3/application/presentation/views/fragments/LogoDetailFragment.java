/*
 * Inflates a fixed layout only. It reads no arguments and keeps no state, like the empty detail
 * pane.
 */
package com.ixreto.msa.v3.application.presentation.views.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixreto.R;

/**
 * Detail pane of the tablet layout that shows the product logo, a framework fragment like
 * EmptyDetailFragment.
 */
public class LogoDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_logo_detail, container, false);
    }
}
