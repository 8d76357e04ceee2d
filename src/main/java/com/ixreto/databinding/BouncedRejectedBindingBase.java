/*
 * Abstract data-binding base for a bounced or rejected message screen. It exposes the scroll view
 * and holds the bound MessageBouncedRejectedResponse, which a subclass stores through
 * setMessageBounced and renders into its own views.
 */
package com.ixreto.databinding;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;

public abstract class BouncedRejectedBindingBase extends ViewDataBinding {
  public final NestedScrollView scrollView;

  /**
   * Written only by the subclass setter; the value may be null.
   */
  protected MessageBouncedRejectedResponse mMessageBounced;

  protected BouncedRejectedBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      NestedScrollView scrollView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollView = scrollView;
  }

  public abstract void setMessageBounced(MessageBouncedRejectedResponse messageBounced);
}
