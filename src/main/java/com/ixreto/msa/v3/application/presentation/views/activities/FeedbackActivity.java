/*
 * Hosts the feedback fragment under a toolbar with Up enabled, and handles the credential-flow
 * result the same way as the other activities.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.email.fragments.FeedbackFragment;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;

/**
 * Feedback (Send Info) screen.
 */
public class FeedbackActivity extends ApiActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1003, result 1214 with a deleted account returns 1101 with the reload key
        // and skips super. Result 1214 without that flag only clears the error and stays open; any
        // other result code clears the error and finishes.
        if (1003 == requestCode) {
            if (1214 == resultCode) {
                if (data != null && data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false)) {
                    Intent intent = new Intent();
                    intent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                    setResult(1101, intent);
                    finish();
                    return;
                }

                clearCredentialError();
            } else {
                clearCredentialError();
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.feedback_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation, through the platform fragment manager
        // rather than the support one.
        if (savedInstanceState == null) {
            // Create the feedback fragment and add it to the activity
            // using a fragment transaction.
            FeedbackFragment fragment = new FeedbackFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.feedback_container, fragment).commit();
        }
    }
}
