/*
 * Contract for one navigation drawer row: bind fills a view, with attach, detach and click
 * callbacks.
 */
package com.ixreto.navigation.account;

import android.view.View;
import android.view.ViewGroup;

import com.ixreto.android.uem2.application.ui.GifDecoder;

public interface AccountItemRenderer {
    void bind(View view, GifDecoder gifDecoder);
    void onAttach(ViewGroup parent);
    void onItemClick(View view);
    void onDetach(ViewGroup parent);
}
