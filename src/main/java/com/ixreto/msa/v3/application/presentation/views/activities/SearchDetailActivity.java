/*
 * Fills the detail fragment's bundle for a searched message. With a response,
 * BUNDLE_KEY_IS_CCM_ALLOWED is true when the allowed actions permit extend or recall, or when the
 * user status shows the message as recalled or expired. Without a response, only
 * BUNDLE_KEY_CHECK_CCM is put, set to true.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;

import com.ixreto.android.uem2.application.rest.response.AllowedActions;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

public class SearchDetailActivity extends EmailDetailActivity {

    @Override
    protected void populateArguments(Bundle bundle, MessageDetailResponse messageDetailReponse) {
        if (null != messageDetailReponse) {
            AllowedActions allowedActions = messageDetailReponse.getAllowedActions();
            bundle.putBoolean("BUNDLE_KEY_IS_CCM_ALLOWED",
                    (null != allowedActions && (allowedActions.isCanExtend() || allowedActions.isCanRecall())) ||
                            (messageDetailReponse.getUserStatus() != null && (messageDetailReponse.getUserStatus().isRecalled() || messageDetailReponse.getUserStatus().isExpired())));
        } else {
            bundle.putBoolean("BUNDLE_KEY_CHECK_CCM", true);
        }
    }
}
