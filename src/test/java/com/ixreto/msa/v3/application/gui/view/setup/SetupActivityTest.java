/*
 * Drives SetupActivity by setting its static current step before building it, then moving on with
 * goToState or the step's own controls; SignIn supplies the account, the keypad and the stored
 * settings. The tests cover accepting the root warning, a PIN set-up that requires the same PIN
 * twice, and a step reached while the activity is stopped. They also cover the not-set-up error on
 * a managed device, and the hand-off of invalid credentials to UpdateAccountActivity.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.security.RootDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** SetupActivity's steps around the login screen: the rooted-device warning, client settings without the scope (code 28), invalid credentials and the PIN set-up. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private static SetupActivity open(SetupActivity.SetupStep step) {
        // The step is static, so it is set before the activity is built, which then starts at that
        // step.
        SetupActivity.setCurrentState(step);
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static void managed(Context context, boolean managed) {
        // commit writes synchronously, so the next step reads the new managed flag.
        context.getSharedPreferences("PREFERENCE_APP_TYPE", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_IS_MANAGED_DEVICE", managed).commit();
    }

    @Test
    public void rootWarningOkIsRememberedAndGoesOn() {
        SignIn.start();
        SetupActivity setup = open(SetupActivity.SetupStep.NONE);
        boolean[] goesOn = new boolean[1];
        RootDetector detector = new RootDetector();
        // The listener records that OK let the flow go on; the setup activity serves as the
        // dialog's context.
        detector.showRootWarning((d, which) -> goesOn[0] = true, setup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the flag and the stored acceptance are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(goesOn[0]);
        // The acceptance is remembered, not only passed to the listener.
        assertTrue(detector.hasAcceptedRootWarning(setup));
    }

    @Test
    public void pinSetUpLeadsThroughWelcomeToMain() {
        SignIn.as("anna@example.com", "Anna#2026");
        SetupActivity setup = open(SetupActivity.SetupStep.PINLOCK);
        // Each SignIn.keys call enters a full PIN: first the new PIN, then its confirmation.
        SignIn.keys("123456");
        SignIn.keys("654321"); // not the same: nothing stored, asked anew
        assertTrue(TextUtils.isEmpty(SignIn.allSettings().getString("pin_lock_code")));
        SignIn.keys("123456");
        SignIn.keys("123456");
        // A matching pair stores the PIN.
        assertFalse(TextUtils.isEmpty(SignIn.allSettings().getString("pin_lock_code")));
        // Storing the PIN also sets the attempt count to 5, the value that PinlockFragmentTest
        // counts down from.
        assertEquals(5, SignIn.allSettings().getInt("pin_lock_attempts"));
        // Two seconds let the welcome step pass and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /** The PIN step reached while the screen is in the background shows once the user is back. */
    @Test
    public void pinStepReachedInTheBackgroundShowsOnReturn() {
        SignIn.as("anna@example.com", "Anna#2026");
        SetupActivity.setCurrentState(SetupActivity.SetupStep.NONE);
        ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class).setup();
        // Saving the state before stop, as the system does, puts the activity in the state where
        // the step change below is deferred.
        screen.pause().saveInstanceState(new Bundle()).stop();
        screen.get().goToState(SetupActivity.SetupStep.PINLOCK);
        // No keypad is shown while the activity is stopped.
        assertNull(SignIn.keypad());
        screen.restart().resume();
        // The PIN step appears only once the activity has resumed.
        SignIn.waitFor(() -> SignIn.keypad() != null);
    }

    @Test
    public void settingsWithoutTheScopeShowNotSetUpAndRetryGoesOn() {
        SignIn.as("anna@example.com", "Anna#2026");
        // a managed device asks for the Pro end-user scope, which the stub user lacks: code 28
        SetupActivity setup = open(SetupActivity.SetupStep.NONE);
        // Set after open but before CAPS, the step whose request uses it.
        managed(setup, true);
        setup.goToState(SetupActivity.SetupStep.CAPS);
        String notSetUp = setup.getString(R.string.error_not_setup_yet);
        // Waits until the not-set-up text appears anywhere in the window.
        SignIn.waitFor(() -> SignIn.find(setup.getWindow().getDecorView(), notSetUp) != null);

        // Cleared before the retry, so the retried request is made as an unmanaged device and goes
        // past the error.
        managed(setup, false);
        setup.findViewById(R.id.error_setup_retry_BT).performClick();
        SignIn.waitFor(() -> SignIn.keypad() != null); // on to the PIN
    }

    @Test
    public void invalidCredentialsOpenUpdateAccount() {
        SignIn.as("anna@example.com", "Anna#2026");
        SetupActivity setup = open(SetupActivity.SetupStep.NONE);
        setup.handleSpecialError("actionInValidCredential", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The special error ends in a start of UpdateAccountActivity, which Robolectric records.
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(UpdateAccountActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells UpdateAccountActivity that it was opened for invalid credentials.
        assertTrue(next.getBooleanExtra("BUNDLE_IS_INVALID_CREDENTIAL", false));
    }
}
