/*
 * Static helpers build and show a styled AlertDialog with an optional title, a message, a positive
 * button and an optional Cancel button, and return the dialog or null. Every helper ends in
 * showDialog, which shows nothing while another instance is visible or when the context is not a
 * live Activity. A single static flag enforces this one-at-a-time rule: show sets it, and the
 * button handlers, the dismiss listener and window detachment clear it. The caller's listeners are
 * kept in instance fields and read back from the DialogInterface passed to each handler.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixreto.R;

public class MessageAlertDialog extends AlertDialog {

    // Keeps more than one of these dialogs from being shown at the same time
    private static boolean showing = false;

    /**
     * The constructor is protected, so instances come from the static helpers, which apply the
     * one-at-a-time check before showing.
     */
    protected MessageAlertDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * The listeners are stored per instance rather than captured, and each handler fetches them
     * from its dialog argument. A null positive listener makes OK simply dismiss the dialog.
     */
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private OnDismissListener dismissListener;

    private static boolean isShown() {
        return showing;
    }

    /**
     * Shows the message with no title, an OK button and no Cancel button, and returns null when
     * nothing could be shown.
     */
    public static MessageAlertDialog showMessage(Context context, CharSequence message) {
        return showMessageWithListeners(context, message, null, null, null);
    }

    /**
     * The button text is always the uem_ok string and no Cancel button is added here. Returns null
     * when the context is null or when showDialog declines.
     */
    public static MessageAlertDialog showMessageWithListeners(
        Context context,
        CharSequence message,
        String title,
        OnClickListener positiveListener,
        OnClickListener negativeListener) {
        MessageAlertDialog dialog = null;
        if (context != null) {
            dialog = MessageAlertDialog.showDialog(context, message, title, context.getString(R.string.uem_ok), positiveListener, negativeListener, false, null);
        }
        return dialog;
    }

    /**
     * Returns null without showing anything if another MessageAlertDialog is on screen, the
     * context is null or not an Activity, or the Activity is finishing or destroyed. Callers must
     * therefore handle a null result.
     */
    public static MessageAlertDialog showDialog(
        Context context,
        CharSequence message,
        String title,
        String okText,
        OnClickListener positiveListener,
        OnClickListener negativeListener,
        boolean showCancel,
        DialogInterface.OnDismissListener dismissListener) {

        MessageAlertDialog dialog = null;
        if (!isShown() && context != null && context instanceof Activity && !((Activity)context).isFinishing() && !((Activity)context).isDestroyed()) {

            MessageAlertDialog messageDialog = new MessageAlertDialog(context);
            messageDialog.dismissListener = dismissListener;
            messageDialog.positiveListener = positiveListener;
            messageDialog.negativeListener = negativeListener;
            // The flag is cleared before the caller's listener runs, so a listener that opens
            // another MessageAlertDialog is not blocked by this one. A supplied positive listener
            // replaces the default dismiss entirely.
            messageDialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MessageAlertDialog.showing = false;
                    if (dialog instanceof MessageAlertDialog) {
                        OnClickListener listener = ((MessageAlertDialog) dialog).positiveListener;
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
            });

            // Cancel appears only when showCancel is true. A negativeListener passed with
            // showCancel false is stored, but no button ever calls it.
            if (showCancel) {
                // Without a listener, Cancel only dismisses, and the dismiss listener below then
                // clears the flag.
                if (negativeListener == null) {
                    messageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.uem_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    messageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.uem_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MessageAlertDialog.showing = false;
                            if (dialog instanceof MessageAlertDialog) {
                                OnClickListener listener = ((MessageAlertDialog) dialog).negativeListener;
                                if (listener != null) {
                                    listener.onClick(dialog, which);
                                }
                            }
                        }
                    });
                }
            }

            // Installed on every dialog, so a dismissal by any route clears the flag before the
            // caller's own dismiss listener is called.
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    MessageAlertDialog.showing = false;

                    if (dialog instanceof MessageAlertDialog) {
                        OnDismissListener listener = ((MessageAlertDialog) dialog).dismissListener;
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                    }
                }
            });

            // A null title or message leaves that part out instead of setting empty text.
            if (title != null) {
                messageDialog.setTitle(title);
            }
            if (message != null) {
                messageDialog.setMessage(message);
            }
            messageDialog.show();
            dialog = messageDialog;
        }

        return dialog;
    }

    /**
     * Each resource helper checks the context for null first, because resolving the message
     * through it needs a non-null context.
     */
    public static void showResMessage(Context context, int messageRes) {
        if (context != null) {
            MessageAlertDialog.showMessageWithListeners(context, context.getText(messageRes), null, null, null);
        }
    }

    public static void showResMessageWithTitle(Context context, int messageRes, int titleRes) {
        if (context != null) {
            MessageAlertDialog.showDialog(context, context.getText(messageRes), context.getString(titleRes), context.getString(R.string.uem_ok), null, null, false, null);
        }
    }

    public static void showResMessageWithButton(Context context, int messageRes, int titleRes, int buttonRes) {
        if (context != null) {
            // A titleRes of zero or below means no title. Zero is never a valid resource id, so
            // callers pass 0 to omit the title.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), titleRes > 0 ? context.getString(titleRes) : null, context.getString(buttonRes), null, null, false, null);
        }
    }

    public static void showResMessageWithListener(Context context, int messageRes, int titleRes, int buttonRes, OnClickListener onClick) {
        if (context != null) {
            // The given listener takes over the single button, and no Cancel button is shown.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), titleRes > 0 ? context.getString(titleRes) : null, context.getString(buttonRes), onClick, null, false, null);
        }
    }

    public static void showResMessageWithButtonListeners(Context context, int messageRes, int titleRes, int buttonRes, OnClickListener onPositive, OnClickListener onNegative) {
        if (context != null) {
            // The Cancel button is shown exactly when a negative listener is given. For example,
            // with onNegative null the dialog has only the positive button.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), titleRes > 0 ? context.getString(titleRes) : null, context.getString(buttonRes), onPositive, onNegative, onNegative != null, null);
        }
    }

    public static void showResMessageWithDismiss(Context context, int messageRes, int titleRes, int buttonRes, OnClickListener listener, boolean showCancel, OnDismissListener dismissListener) {
        if (context != null) {
            // The listener goes to the positive button. No negative listener is passed, so Cancel,
            // when showCancel adds it, only dismisses.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), titleRes > 0 ? context.getString(titleRes) : null, context.getString(buttonRes), listener, null, showCancel, dismissListener);
        }
    }

    public static void showResMessageWithOk(Context context, int messageRes, int okRes, OnClickListener listener) {
        if (context != null) {
            // No title is shown; okRes supplies the button text.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), null,  context.getString(okRes), listener, null, false, null);
        }
    }

    public static void showResMessageWithDismissListener(Context context, int messageRes, int titleRes, DialogInterface.OnDismissListener listener) {
        if (context != null) {
            // Only the caller's dismiss listener is attached; OK keeps its default dismiss.
            MessageAlertDialog.showDialog(context, context.getText(messageRes), titleRes > 0 ? context.getString(titleRes) : null, context.getString(R.string.uem_ok), null, null, false, listener);
        }
    }

    public static void showTitledMessage(Context context, String title, CharSequence message) {
        // This helper has no null check of its own because showMessageWithListeners returns null
        // for a null context.
        MessageAlertDialog.showMessageWithListeners(context, message, title, null, null);
    }

    @Override
    public void show() {
        // The flag is set only after super.show returns, so if showing throws, later dialogs are
        // not blocked.
        super.show();
        showing = true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Together with the dismiss listener, this keeps the flag from staying set and blocking
        // every later dialog.
        super.onDetachedFromWindow();
        // The window can be removed without a dismiss, e.g. when the activity is destroyed.
        showing = false;
    }
}
