/*
 * Receives a status and an account entity, as relayed by SenderActionHandler.
 */
package com.ixreto.pinlock.view.listener;

import com.ixreto.android.uem2.model.account.Entity;

public interface ActionResultListener {
    void onActionResult(int status, Entity session);
}
