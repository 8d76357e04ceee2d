/*
 * Fills the detail fragment's bundle for a sent message. When a response exists,
 * BUNDLE_KEY_IS_CCM_ALLOWED is true if extend or recall is allowed, or if the user status reports
 * the message as recalled or expired. When there is no response, BUNDLE_KEY_CHECK_CCM is put as
 * true instead.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;

import com.ixreto.android.uem2.application.rest.response.AllowedActions;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

public class SentItemEmailDetailActivity extends EmailDetailActivity {
    @Override
    protected void populateArguments(Bundle bundle, MessageDetailResponse messageDetailReponse) {
        if (messageDetailReponse != null) {
            AllowedActions allowedActions = messageDetailReponse.getAllowedActions();
            bundle.putBoolean("BUNDLE_KEY_IS_CCM_ALLOWED",
                    (null != allowedActions && (allowedActions.isCanExtend() || allowedActions.isCanRecall())) ||
                            (messageDetailReponse.getUserStatus() != null && (messageDetailReponse.getUserStatus().isRecalled() || messageDetailReponse.getUserStatus().isExpired())));
        } else {
            bundle.putBoolean("BUNDLE_KEY_CHECK_CCM", true);
        }
    }
}
