/*
 * Callback that receives a status with a sender type and its managed senders, or a bare status.
 */
package com.ixreto.i.c.a.a.a.a.callbacks;

import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;

import java.util.List;

public interface ManagedSenderCallback {
    void onSendersLoaded(int status, EManagedSenderType type, List<JSONManagedSenderResponse> senders);
    void onStatus(int status);
}
