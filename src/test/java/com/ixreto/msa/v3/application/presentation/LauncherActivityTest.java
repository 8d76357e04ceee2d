package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: LauncherActivity's loading screen, then setup for a new user. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        // as on a device: Firebase started by its provider, contacts allowed, no managed settings
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String loading = app.getString(R.string.launcher_loading);
        assertTrue(shows(launcher.getWindow().getDecorView(), loading));
        SignIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartGoesToSetup() {
        SignIn.start();
        Intent next = launch();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }
}
