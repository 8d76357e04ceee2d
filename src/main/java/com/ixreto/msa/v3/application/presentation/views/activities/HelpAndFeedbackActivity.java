/*
 * Shows a list of help entries with a toolbar and Up enabled. Three entries open fixed web pages
 * through an ACTION_VIEW intent, and one starts FeedbackActivity. The credential-flow result is
 * handled as in the other activities.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;

public class HelpAndFeedbackActivity extends ApiActivity {

    /**
     * Builds an ACTION_VIEW intent from the parsed URL and starts it, so the system picks the app
     * that opens the page.
     */
    private void openUrl(String url) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browseIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1003 with result 1214 and a deleted account returns 1101 with the reload key and
        // ends without calling super; 1214 without that flag clears the error and keeps the screen
        // open; other result codes clear it and finish.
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
        setContentView(R.layout.activity_help_and_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.feedback_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Help item click event.
     *
     * @param v view with the click
     */
    public void onHelpAndFeedbackItemClick(View v) {
        // Dispatches on the clicked view's id: ask-question, contact-support and share-idea open
        // their pages, send-info starts the feedback screen, and unknown ids do nothing.
        switch (v.getId()) {
            case R.id.help_and_feedback_item_ask_question:
                openUrl("https://community.vendor.example/community/community-forums");
                break;
            case R.id.help_and_feedback_item_contact_support:
                openUrl("https://www.vendor.example/customer-success/technical-support/");
                break;
            case R.id.help_and_feedback_item_send_info:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.help_and_feedback_item_share_idea:
                openUrl("https://community.vendor.example/community/share-ideas");
                break;
            default:
                break;
        }
    }
}
