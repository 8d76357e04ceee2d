/*
 * Shows the about screen: sets up a toolbar with an up button and, on first creation only, adds
 * the about fragment to its container.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.email.fragments.AboutFragment;

public class AboutActivity extends SecureActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Get support toolbar.
        Toolbar toolbar = this.findViewById(R.id.about_toolbar);
        // Set support toolbar to main toolbar.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            // Set back button for child activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null)
        {
            AboutFragment about = new AboutFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.about_container, about).commit();
        }
        else
        {
            // When the activity is recreated with saved state, for example after a configuration
            // change, it closes instead of restoring the fragment.
            finish();
        }
    }

}
