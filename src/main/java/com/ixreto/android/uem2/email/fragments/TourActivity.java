/*
 * Runs a four-page tour in a ViewPager whose TourPagerAdapter creates a TourStationFragment per
 * page, with a row of four dots that marks the current page. The end button reads "skip" or "done"
 * depending on the isFirstTime intent extra. On a first run, pressing it returns RESULT_OK before
 * finishing; otherwise the activity just finishes. Views and listeners are set up only on a fresh
 * start. When recreated from saved state, the activity finishes, or restarts to the launcher when
 * no "ALL" account settings exist. Back presses are ignored, and phones are locked to portrait.
 */
package com.ixreto.android.uem2.email.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.SecureActivity;

/**
 * The App tour. It has various stations with information text
 */
public class TourActivity extends SecureActivity {

    /*These are the round dots representing each station, indicating the screen being shown in the viewPager*/
    private ImageView firstIcon;
    /**
     * Like firstIcon, these dots are assigned only on a fresh start and are swapped between
     * selected and unselected images in onPageSelected.
     */
    private ImageView secondIcon;
    private ImageView thirdIcon;
    private ImageView fourthIcon;

    /**
     * Its label and click result depend on the isFirstTime extra, read from the launching intent.
     */
    private TextView endTourButton;

    private androidx.legacy.app.FragmentPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tour);
        pager = (ViewPager) findViewById(R.id.pager);

        // isTablet both decides the orientation lock and is passed to the pager adapter to pick
        // tablet or phone images.
        DeviceInfo  deviceInfo = DeviceInfo.getInstance();
        boolean isTablet = deviceInfo.isTablet();

        // The settings are read only in the recreated-state branch below, to choose between
        // restarting and finishing.
        AccountSettings accountSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");

        // Pages, dots and listeners exist only when there is no saved state.
        if (savedInstanceState == null) {
            if (!isTablet) {
                // Tablets may rotate; phones stay in portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            pagerAdapter = new TourPagerAdapter(getFragmentManager(), DeviceInfo.getInstance().isTablet());
            pager.setAdapter(pagerAdapter);

            firstIcon = (ImageView) findViewById(R.id.icnFirst);
            secondIcon = (ImageView) findViewById(R.id.icnSecond);
            thirdIcon = (ImageView) findViewById(R.id.icnThird);
            fourthIcon = (ImageView) findViewById(R.id.icnFourth);

            endTourButton = (TextView) findViewById(R.id.endTourButton);

            // A missing extra counts as not first time, so the button reads "done".
            final boolean isFirstTime = this.getIntent().getBooleanExtra("isFirstTime", false);
            // The first label matches page 0, before any onPageSelected call.
            endTourButton.setText(getResources().getString(isFirstTime ? R.string.uem_tour_skip_button : R.string.uem_tour_done_button));

            endTourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a first run reports RESULT_OK; otherwise the activity finishes without
                    // setting a result, so a caller waiting for one receives RESULT_CANCELED.
                    if(isFirstTime) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    else {
                        finish();
                    }

                }
            });

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The extra is read again from the intent on each page change.
                    boolean isFirstTime = getIntent().getBooleanExtra("isFirstTime", false);

                    // Each position selects its own dot and unselects the rest; for example,
                    // position 2 selects thirdIcon. Positions above 3 change nothing.
                    if (position == 0) {
                        firstIcon.setImageResource(R.drawable.tour_location_indicator_dot_selected);
                        secondIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        thirdIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        fourthIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        endTourButton.setText(getResources().getString(isFirstTime ? R.string.uem_tour_skip_button : R.string.uem_tour_done_button));
                    }

                    if (position == 1) {
                        firstIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        secondIcon.setImageResource(R.drawable.tour_location_indicator_dot_selected);
                        thirdIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        fourthIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        endTourButton.setText(getResources().getString(isFirstTime ? R.string.uem_tour_skip_button : R.string.uem_tour_done_button));
                    }

                    if (position == 2) {
                        firstIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        secondIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        thirdIcon.setImageResource(R.drawable.tour_location_indicator_dot_selected);
                        fourthIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        endTourButton.setText(getResources().getString(isFirstTime ? R.string.uem_tour_skip_button : R.string.uem_tour_done_button));
                    }

                    if (position == 3) {
                        firstIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        secondIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        thirdIcon.setImageResource(R.drawable.tour_location_indicator_dot_unselected);
                        fourthIcon.setImageResource(R.drawable.tour_location_indicator_dot_selected);
                        // The last page always reads "done", whether or not this is a first run.
                        endTourButton.setText(getResources().getString(R.string.uem_tour_done_button));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {
            // Recreated from saved state, the tour is closed instead of rebuilt.
            if (accountSettings == null) {
                restartToLauncher();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the tour ends only through the end tour button
        // Do not call super.onBackPressed();
    }

    //region TourPagerAdapter
    private static class TourPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {
        /**
         * Chooses the tablet or phone image for each station.
         */
        public Boolean isTablet;

        public TourPagerAdapter(FragmentManager fm, Boolean isTablet) {
            super(fm);
            this.isTablet = isTablet;
        }

        /**
         * Positions 0 to 3 map to stations 1 to 4, each with its title, body and image. Any other
         * position returns null, and getCount returning 4 keeps that from being requested.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = TourStationFragment.newInstance(R.string.uem_tour_station1_title, R.string.uem_tour_station1_body, isTablet ? R.drawable.tour_welcome_table : R.drawable.tour_welcome_phone);
                    break;
                case 1:
                    fragment = TourStationFragment.newInstance(R.string.uem_tour_station2_title, R.string.uem_tour_station2_body, isTablet ? R.drawable.tour_search_tablet : R.drawable.tour_search_phone);
                    break;
                case 2:
                    fragment = TourStationFragment.newInstance(R.string.uem_tour_station3_title, R.string.uem_tour_station3_body, isTablet ? R.drawable.tour_alwayson_tablet : R.drawable.tour_alwayson_phone);
                    break;
                case 3:
                    fragment = TourStationFragment.newInstance(R.string.uem_tour_station4_title, R.string.uem_tour_station4_body, isTablet ? R.drawable.tour_gateway_tablet : R.drawable.tour_gateway_phone);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem(int) and the four indicator dots.
            return 4;
        }
    }
    //endregion
}
