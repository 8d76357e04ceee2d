/*
 * Drives the onboarding tour activity under Robolectric in its two launch modes. A first-run
 * launch, flagged by an intent extra, is paged through station by station, checking each station's
 * title, image and the end button's label, then closed with OK. A plain launch, as from the menu,
 * shows Done at once, ignores Back and closes with a cancelled result.
 */
package com.ixreto.android.uem2.email.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.ixreto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tour: on the first run four stations, Skip until the last reads Done, ending with OK; from the menu, Done. */
@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    /**
     * Setting the "isFirstTime" extra is what gives four stations and the Skip label; the second
     * test, launched without it, starts on Done.
     */
    @Test
    public void firstRunWalksTheFourStationsAndEndsWithOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class)
                .putExtra("isFirstTime", true);
        TourActivity activity = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView end = activity.findViewById(R.id.endTourButton);
        int[] titles = {R.string.uem_tour_station1_title, R.string.uem_tour_station2_title,
                R.string.uem_tour_station3_title, R.string.uem_tour_station4_title};
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Jumps straight to the page without smooth scrolling, so the pager creates and
            // attaches that station's fragment at once.
            pager.setCurrentItem(i, false);
            // Runs the queued fragment transaction so the station's view exists before it is
            // looked up.
            shadowOf(activity.getMainLooper()).idle();
            // "android:switcher:<pager id>:<position>" is the tag the framework
            // FragmentPagerAdapter gives each page fragment, so station i is found by position.
            android.app.Fragment station = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertEquals(activity.getString(titles[i]),
                    ((TextView) station.getView().findViewById(R.id.tourStationTitle)).getText().toString());
            assertNotNull(((ImageView) station.getView().findViewById(R.id.tourStationImage)).getDrawable());
            // The label is checked on every page: Skip on stations 0 to 2 and Done only once the
            // fourth is showing.
            assertEquals(activity.getString(i < 3 ? R.string.uem_tour_skip_button : R.string.uem_tour_done_button),
                    end.getText().toString());
        }
        // Pressing the button on the last station ends the tour, and the activity reports
        // RESULT_OK.
        end.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void fromTheMenuItReadsDoneAndOnlyItsButtonEndsIt() {
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        TextView end = activity.findViewById(R.id.endTourButton);
        assertEquals(activity.getString(R.string.uem_tour_done_button), end.getText().toString());
        // Back must not end the tour, so the activity is still running afterwards.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        end.performClick();
        assertTrue(activity.isFinishing());
        // Ending the tour outside the first run reports RESULT_CANCELED instead of OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
