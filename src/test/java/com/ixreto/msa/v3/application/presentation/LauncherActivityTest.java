/*
 * Starts LauncherActivity under Robolectric and reads which activity it starts next. On a fresh
 * install that is SetupActivity; once a user has signed in and set a PIN in an earlier simulated
 * process, it is MainActivity. launch() prepares the environment, drains older start requests,
 * checks that the loading text is shown, and waits for the next start. The second test then types
 * a wrong and then a right PIN on the main screen's keypad.
 */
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
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: LauncherActivity's loading screen, then setup for a new user; PIN then main later. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        // as on a device: Firebase started by its provider, contacts allowed, no managed settings
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        // Empties the queue of started activities, so the intent returned below is the launcher's
        // and not one left by a screen built earlier in the test.
        while (shadowOf(app).getNextStartedActivity() != null) { // earlier screens' starts
        }
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String loading = app.getString(R.string.launcher_loading);
        // This check runs straight after setup and before any wait, so the loading text must be
        // visible at once.
        assertTrue(SignIn.find(launcher.getWindow().getDecorView(), loading).isShown());
        SignIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesToSetup() {
        SignIn.start();
        Intent next = launch();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartAsksThePinThenOpensMain() {
        SignIn.start();
        launch(); // the first start sets the app's storage up
        SignIn.as("anna@example.com", "Anna#2026");
        // Jumping SetupActivity straight to its PIN step skips the earlier setup screens. The same
        // six digits are then typed twice before the flow moves on.
        SetupActivity.setCurrentState(SetupActivity.SetupStep.PINLOCK);
        Robolectric.buildActivity(SetupActivity.class).setup();
        SignIn.keys("123456");
        SignIn.keys("123456");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // WELCOME, then main

        SignIn.start(); // a new process: the app's singletons are gone, its databases kept
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher's own intent is passed in, so the screen built here is the one the launcher
        // asked for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        SignIn.keys("654321");
        // A keypad still present after the wrong digits shows that the lock stayed on.
        assertTrue(SignIn.keypad() != null); // a wrong PIN leaves it locked
        SignIn.keys("123456");
        assertTrue(SignIn.keypad() == null && !main.isFinishing());
    }
}
