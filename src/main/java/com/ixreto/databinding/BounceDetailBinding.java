/*
 * Abstract data-binding base for the bounce detail layout: it holds the layout's scroll view and
 * the nullable response that a subclass shows, which is set through setResponse.
 */
package com.ixreto.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;

public abstract class BounceDetailBinding extends ViewDataBinding {

    protected BounceDetailBinding(Object bindingComponent, View root, int localFieldCount,
                               NestedScrollView scrollView) {
        super(bindingComponent, root, localFieldCount);
        this.scrollView = scrollView;
    }


    public final NestedScrollView scrollView;

    public abstract void setResponse(@Nullable MessageBouncedRejectedResponse response);

    /**
     * Null means that no response is bound.
     */
    @Nullable
    protected MessageBouncedRejectedResponse response;
}
