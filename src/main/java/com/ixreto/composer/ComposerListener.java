/*
 * Callback contract a composer uses to report a user action with its data, policy section and
 * index, and to set button highlight and two enable states.
 */
package com.ixreto.composer;

import android.content.Context;

import com.ixreto.android.uem2.application.utils.PolicySection;

public interface ComposerListener {
    void onComposerAction(Context context, int action, String data, PolicySection section, int index);
    void setButtonHighlighted(int action, boolean set);
    void setSendSecureEnabled(boolean isEnabled);
    void setStripAndLinkEnabled(boolean isEnabled);
}
