/*
 * Each screen gets its own copy of the launching intent's account bundle, so adding the password
 * rules for the change-password step leaves the intent extra unchanged. The first fragment is
 * added only on a fresh start, because after recreation the framework fragment manager restores
 * it. The change-password fragment replaces it and goes on the back stack, so Back and the toolbar
 * Up arrow both return to it. Callers set the two flags from outside, and those flags only gate
 * onBackPressed.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.android.uem2.authentication.fragments.UpdateAccountFragment;
import com.ixreto.msa.v3.application.gui.view.account.ChangePasswordFragment;

/**
 * Hosts UpdateAccountFragment (re-enter the password, test the connection, delete the account)
 * for the account in the "emailDetailBundleData" extra, and the change-password step after it.
 * Back is ignored while an account delete or a password change is in progress.
 */
public class UpdateAccountActivity extends ConnectableActivity {

    /**
     * Set through setDeletingAccount; while true, onBackPressed returns at once. The activity
     * itself never clears it.
     */
    private boolean deletingAccount;
    /**
     * Works like deletingAccount but is kept separately, so ending one operation cannot unblock
     * Back while the other still holds it.
     */
    private boolean backNavigationBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_account);
        Toolbar toolbar = findViewById(R.id.update_account_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-null state means the fragment manager has already restored the fragment; adding it
        // again would put a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new UpdateAccountFragment();
            fragment.setArguments(getAccountBundle());
            getFragmentManager().beginTransaction().add(R.id.update_account_container, fragment).commit();
        }
    }

    /**
     * Replaces the current fragment rather than adding over it. addToBackStack(null) makes the
     * first Back, which onBackPressed turns into popBackStack, bring the update-account screen
     * back.
     */
    public void showChangePassword(PasswordRulesResponse passwordRules) {
        Bundle arguments = getAccountBundle();
        // Written into the fresh copy from getAccountBundle, so the intent's bundle never holds
        // the rules.
        arguments.putParcelable("pdRules", passwordRules);
        Fragment fragment = new ChangePasswordFragment();
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.update_account_container, fragment)
                .addToBackStack(null).commit();
    }

    public void setDeletingAccount(boolean deletingAccount) {
        this.deletingAccount = deletingAccount;
    }

    public void setBackNavigationBlocked(boolean backNavigationBlocked) {
        this.backNavigationBlocked = backNavigationBlocked;
    }

    @Override
    public void onBackPressed() {
        // Checked before the back stack, so a blocked Back neither pops the change-password step
        // nor finishes the activity.
        if (deletingAccount || backNavigationBlocked) {
            return;
        }
        // One back-stack entry exists only after showChangePassword; with zero entries the
        // activity finishes through the default handling.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up runs the same path as Back, so the block flags and the back-stack pop apply to it
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Bundle getAccountBundle() {
        // Null when the intent carries no such extra; callers then get an empty bundle, never
        // null.
        Bundle bundle = getIntent().getBundleExtra("emailDetailBundleData");
        // The copy constructor keeps each fragment's arguments separate from the intent and from
        // each other.
        return bundle != null ? new Bundle(bundle) : new Bundle();
    }
}
