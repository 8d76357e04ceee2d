/*
 * Sets up the toolbar with an up arrow and a title. On first creation it reads the launching
 * extras, hands the service messenger to TaskManager, and adds a new SmartTagsFragment with the
 * token as its argument. On recreation the fragment manager restores the existing fragment, so no
 * second one is added.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.email.fragments.SmartTagsFragment;

/**
 * Hosts SmartTagsFragment, the smart tag picker. The chosen tag comes back to the caller as the
 * activity result (request code 1001). The launching intent carries the service messenger and,
 * when a tag list is open, its token as "lastOpenedToken".
 */
public class SmartTagsActivity extends ConnectableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smarttags);

        Toolbar toolbar = this.findViewById(R.id.smarttags_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just set, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nav_smarttags_item);

        // Only on first creation; after a configuration change the restored fragment keeps its
        // original arguments.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Bundle arguments = new Bundle();
            // Without extras the fragment gets empty arguments and no messenger is set.
            if (extras != null) {
                // The class loader is set so the Messenger can be unmarshalled from the extras.
                extras.setClassLoader(Messenger.class.getClassLoader());
                this.serviceMessenger = (Messenger) extras.getParcelable("service_messenger");
                TaskManager.getInstance().setMessenger(this.serviceMessenger);
                // A missing token is stored in the arguments as null.
                arguments.putString("lastOpenedToken", extras.getString("lastOpenedToken"));
            }

            SmartTagsFragment tagsFragment = new SmartTagsFragment();
            tagsFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.smarttags_container, tagsFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_smarttags_toolbar, menu);
        // Returning true shows the inflated menu.
        return true;
    }
}
