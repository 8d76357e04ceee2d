/*
 * Passes one message detail response from a producer to a consumer through a process-wide enum
 * singleton. takeMessageDetail returns the stored value and clears it, so a second take returns
 * null until setMessageDetail runs again. Setting again overwrites any value that was not taken.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

public enum PendingMessageDetail {
    INSTANCE;

    private MessageDetailResponse messageDetail;

    public static MessageDetailResponse takeMessageDetail() {
        MessageDetailResponse tmp = INSTANCE.messageDetail;
        INSTANCE.messageDetail = null;
        return tmp;
    }

    public static boolean hasMessageDetail() {
        return INSTANCE.messageDetail != null;
    }

    public static void setMessageDetail(MessageDetailResponse messageDetail) {
        INSTANCE.messageDetail = messageDetail;
    }
}
