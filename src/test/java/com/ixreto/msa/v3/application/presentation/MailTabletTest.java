package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a tablet-sized screen the main screen opens a message beside the list, not in a new screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
public class MailTabletTest {

    @Test
    public void messageOpensInTheDetailPane() {
        SignIn.as("anna@example.com", "Anna#2026");
        SignIn.allSettings().putString("wasTourShown", "wasTourShown");
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(LauncherActivity.class).create(); // decides phone or tablet once
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView rows = main.findViewById(R.id.inboxSwipeRV);
        SignIn.waitFor(() -> rows.getChildCount() >= 2);

        ((AbstractEmailPullListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_master_fragment))
                .onItemClicked(rows.getChildAt(1), 1);
        SignIn.waitFor(() -> {
            Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.main_detail_fragment);
            TextView subject = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.uem_email_details_subject);
            return subject != null && subject.getText().toString().equals("Team meeting");
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_detail_fragment) instanceof EmailFullViewFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
