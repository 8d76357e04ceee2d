/*
 * Hosts a SettingsFragment under a toolbar with Up enabled, and routes activity results and back
 * presses to it. A back press leaves only while the fragment shows its main page and otherwise
 * returns to that page. A request-1003 result reporting a deleted account ends this activity with
 * result 1101 and a reload bundle, and skips the superclass. Requests 1008 and 1009 are forwarded
 * to the fragment, and every other path reaches the superclass.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.email.fragments.SettingsFragment;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;

public class SettingsActivity extends ApiActivity {

    private SettingsFragment settingsFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1003:
                if ((data != null) && data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                    setResult(1101, returnIntent);
                    finish();
                    return;
                }
                break;
            case 1008:
            case 1009:
                // Forwarded only while the fragment is attached. Otherwise the result reaches only
                // the superclass.
                if ((settingsFragment != null) && settingsFragment.isAdded()) {
                    settingsFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // only if it is showing the main list
        if ((settingsFragment == null) || settingsFragment.isMainPageShown()) {
            super.onBackPressed();
        } else {
            settingsFragment.showSettingsMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is created and added only on first creation. After recreation
        // the restored fragment is looked up in the container so back navigation and
        // 1008/1009 forwarding keep working.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            // Added through the platform fragment manager, so the lookup after recreation must use
            // that same manager to find it.
            getFragmentManager().beginTransaction().add(R.id.settings_container, settingsFragment).commit();
        } else {
            settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_container);
        }
    }
}
