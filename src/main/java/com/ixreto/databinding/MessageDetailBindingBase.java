/*
 * Abstract data-binding base for a held-message detail screen. It exposes every view of the layout
 * as a public final field: value views that the generated subclass fills from a
 * MessageDetailResponse, labels, and content, attachment and loading views that only callers
 * change. The subclass passes the views in constructor order and stores the response through
 * setMessageDetail.
 */
package com.ixreto.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

public abstract class MessageDetailBindingBase extends ViewDataBinding {
  /**
   * loadingProgress and loadingLayout come from slots 38 and 37; the binding never writes them, so
   * showing or hiding the loading state is up to the caller.
   */
  public final ProgressBar loadingProgress;

  public final RelativeLayout loadingLayout;

  /**
   * Label views are found by id only; executeBindings never sets their text.
   */
  public final TextView contentDefaultMessageLabel;

  public final TextView fromEnvelopeLabel;

  /**
   * Receives getFromString of the bound response.
   */
  public final TextView fromEnvelopeValue;

  public final TextView fromHeaderLabel;

  /**
   * Receives getHeaderFromAddressString.
   */
  public final TextView headerFromValue;

  public final TextView heldByLabel;

  /**
   * Receives getPolicyInfo.
   */
  public final TextView policyInfoValue;

  public final TextView heldSinceLabel;

  /**
   * Receives the received date after getFormattedDate has formatted it.
   */
  public final TextView dateValue;

  public final TextView messageBodyLabel;

  public final TextView messagePropertiesLabel;

  /**
   * Receives getReason; reasonSecondaryValue receives the same string.
   */
  public final TextView reasonValue;

  public final TextView reasonLabel;

  public final TextView reasonSecondaryValue;

  public final TextView routeLabel;

  /**
   * Receives getRoute.
   */
  public final TextView routeValue;

  public final NestedScrollView detailScrollView;

  public final TextView readableAddressLabel;

  /**
   * Receives getReadableAddress.
   */
  public final TextView readableAddressValue;

  public final TextView subjectLabel;

  /**
   * Receives getSubject.
   */
  public final TextView subjectValue;

  public final TextView toLabel;

  /**
   * Receives getToListString.
   */
  public final TextView toListValue;

  /**
   * From here to attachmentSeparator no view has a binding expression; callers drive loading,
   * content, warning and attachment state themselves.
   */
  public final ProgressBar contentLoadingProgressBar;

  public final LinearLayout defaultContentView;

  public final TextView displayEmbedImageView;

  public final FrameLayout loadView;

  public final LinearLayout contentTitleLayout;

  public final TextView noContentPermissionView;

  public final LinearLayout parentWebView;

  public final TextView showContentView;

  public final ProgressBar titleProgressBar;

  public final ImageView warningImage;

  public final LinearLayout attachRow;

  public final LinearLayout attachmentLayout;

  public final View attachmentSeparator;

  /**
   * The bound response, set only through the subclass's setMessageDetail; it may be null, which
   * clears the value views.
   */
  protected MessageDetailResponse mMessageDetail;

  /**
   * The parameter order must match the subclass's super call, which passes views by slot index;
   * reordering the parameters without changing that call would put views into the wrong fields or
   * fail a cast.
   */
  protected MessageDetailBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar loadingProgress, RelativeLayout loadingLayout, TextView contentDefaultMessageLabel,
      TextView fromEnvelopeLabel, TextView fromEnvelopeValue, TextView fromHeaderLabel,
      TextView headerFromValue, TextView heldByLabel, TextView policyInfoValue,
      TextView heldSinceLabel, TextView dateValue, TextView messageBodyLabel,
      TextView messagePropertiesLabel, TextView reasonValue, TextView reasonLabel,
      TextView reasonSecondaryValue, TextView routeLabel, TextView routeValue,
      NestedScrollView detailScrollView, TextView readableAddressLabel, TextView readableAddressValue,
      TextView subjectLabel, TextView subjectValue, TextView toLabel, TextView toListValue,
      ProgressBar contentLoadingProgressBar, LinearLayout defaultContentView,
      TextView displayEmbedImageView, FrameLayout loadView, LinearLayout contentTitleLayout,
      TextView noContentPermissionView, LinearLayout parentWebView, TextView showContentView,
      ProgressBar titleProgressBar, ImageView warningImage, LinearLayout attachRow,
      LinearLayout attachmentLayout, View attachmentSeparator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingProgress = loadingProgress;
    this.loadingLayout = loadingLayout;
    this.contentDefaultMessageLabel = contentDefaultMessageLabel;
    this.fromEnvelopeLabel = fromEnvelopeLabel;
    this.fromEnvelopeValue = fromEnvelopeValue;
    this.fromHeaderLabel = fromHeaderLabel;
    this.headerFromValue = headerFromValue;
    this.heldByLabel = heldByLabel;
    this.policyInfoValue = policyInfoValue;
    this.heldSinceLabel = heldSinceLabel;
    this.dateValue = dateValue;
    this.messageBodyLabel = messageBodyLabel;
    this.messagePropertiesLabel = messagePropertiesLabel;
    this.reasonValue = reasonValue;
    this.reasonLabel = reasonLabel;
    this.reasonSecondaryValue = reasonSecondaryValue;
    this.routeLabel = routeLabel;
    this.routeValue = routeValue;
    this.detailScrollView = detailScrollView;
    this.readableAddressLabel = readableAddressLabel;
    this.readableAddressValue = readableAddressValue;
    this.subjectLabel = subjectLabel;
    this.subjectValue = subjectValue;
    this.toLabel = toLabel;
    this.toListValue = toListValue;
    this.contentLoadingProgressBar = contentLoadingProgressBar;
    this.defaultContentView = defaultContentView;
    this.displayEmbedImageView = displayEmbedImageView;
    this.loadView = loadView;
    this.contentTitleLayout = contentTitleLayout;
    this.noContentPermissionView = noContentPermissionView;
    this.parentWebView = parentWebView;
    this.showContentView = showContentView;
    this.titleProgressBar = titleProgressBar;
    this.warningImage = warningImage;
    this.attachRow = attachRow;
    this.attachmentLayout = attachmentLayout;
    this.attachmentSeparator = attachmentSeparator;
  }

  public abstract void setMessageDetail(MessageDetailResponse messageDetail);
}
