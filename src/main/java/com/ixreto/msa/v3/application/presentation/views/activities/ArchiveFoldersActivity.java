/*
 * Hosts the exchange folders fragment under a toolbar titled for archive folders. On first
 * creation it reads the service messenger from the launching intent, registers it with the task
 * manager, and passes the lastOpenedToken extra on to the fragment. On recreation the fragment
 * manager restores the fragment instead.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.email.fragments.ExchangeFoldersFragment;
import com.ixreto.account.async.TaskManager;

public class ArchiveFoldersActivity extends ConnectableActivity {
    private ExchangeFoldersFragment foldersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smarttags);

        // Get support toolbar.
        Toolbar toolbar = this.findViewById(R.id.smarttags_toolbar);
        // Set support toolbar to main toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nav_archivefolders_item);

        // Add the folders fragment on first creation.
        if (savedInstanceState == null) {
            // Messenger for service communication
            this.getIntent().getExtras().setClassLoader(Messenger.class.getClassLoader());
            this.serviceMessenger =
                    (Messenger) this.getIntent().getExtras().getParcelable("service_messenger");
            TaskManager.getInstance().setMessenger(this.serviceMessenger);

            // When the extra is absent, getString returns null and null is passed on to the
            // fragment.
            String lastOpenedToken = this.getIntent().getExtras().getString("lastOpenedToken");

            foldersFragment = new ExchangeFoldersFragment();
            Bundle bundle = new Bundle();
            bundle.putString("lastOpenedToken", lastOpenedToken);
            foldersFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.smarttags_container, foldersFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_smarttags_toolbar, menu);

        // Returning true makes the inflated toolbar menu visible.
        return true;
    }
}
