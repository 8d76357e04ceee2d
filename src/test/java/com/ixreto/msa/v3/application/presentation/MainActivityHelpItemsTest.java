/*
 * Checks the main screen's first-run behaviour after a sign-in: the tour activity is started for a
 * result and flagged as first time, then each of three drawer items starts its own screen. The
 * account service is bound to the sign-in helper's binder before the activity is built, so the
 * main screen's service binding resolves inside Robolectric. The drawer items and their expected
 * screens are parallel arrays walked by index.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.email.fragments.TourActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.AboutActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.HelpAndFeedbackActivity;
import com.ixreto.msa.v3.service.AccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** After the first sign-in the main screen shows the tour; its drawer opens help, about and the tour. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHelpItemsTest {

    @Test
    public void firstRunShowsTheTourAndTheDrawerOpensHelpAboutAndTour() {
        SignIn.as("anna@example.com", "Anna#2026");
        Application app = RuntimeEnvironment.getApplication();
        // Must come before buildActivity: Robolectric only answers bindService for this component
        // with this binder once it is registered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccountService.class),
                SignIn.service.getBinder());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the started intent queued, so getNextStartedActivityForResult below still
        // returns it.
        SignIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult tour = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TourActivity.class.getName(), tour.intent.getComponent().getClassName());
        assertEquals(1014, tour.requestCode);
        assertTrue(tour.intent.getBooleanExtra("isFirstTime", false));

        Menu menu = main.getNavigationView().getMenu();
        int[] items = {R.id.nav_feedback, R.id.nav_about, R.id.nav_tour};
        Class<?>[] screens = {HelpAndFeedbackActivity.class, AboutActivity.class, TourActivity.class};
        // items[i] and screens[i] must stay aligned; a new drawer item needs its expected screen
        // at the same index.
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            main.onNavigationItemSelected(menu.findItem(items[i]));
            // Advances the main looper so work posted by the selection handler runs before the
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
