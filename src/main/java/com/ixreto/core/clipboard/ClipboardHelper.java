/*
 * Wraps the system ClipboardManager, looked up once from a Context, so callers can place a
 * ClipData on the clipboard as its primary clip.
 */
package com.ixreto.core.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    private ClipboardManager clipboardManager;

    public ClipboardHelper(Context context) {
        clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void setClip(ClipData clip) {
        clipboardManager.setPrimaryClip(clip);
    }
}
