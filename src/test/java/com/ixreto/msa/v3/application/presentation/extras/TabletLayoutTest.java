/*
 * Checks that the device-type choice made from the launcher layout picks the matching main layout.
 * detect builds a plain activity and inflates the launcher layout so DeviceInfo can inspect its
 * root container. It then inflates the main layout under the same configuration. The tests read
 * the type DeviceInfo recorded and look for the list, detail and toolbar views.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import com.ixreto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher layout decides phone or tablet once; the main screen must then have the matching
 * panes: a detail pane beside the list on a tablet, none on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabletLayoutTest {

    private Activity detect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before any inflation so the layouts' theme attributes resolve.
        activity.setTheme(R.style.MainTheme);
        activity.setContentView(R.layout.activity_launcher);
        // Must run while the launcher layout is the content, because it looks up the root
        // container by id.
        DeviceInfo.getInstance().detectTabletLayout(activity, R.id.launcher_root_container);
        activity.setContentView(R.layout.activity_main);
        return activity;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void largeScreenGetsMasterAndDetailPanes() {
        Activity activity = detect();
        assertEquals("Tablet", DeviceInfo.getInstance().getDeviceType());
        assertNotNull(activity.findViewById(R.id.main_master_fragment));
        assertNotNull(activity.findViewById(R.id.main_detail_fragment));
        assertNotNull(activity.findViewById(R.id.detail_toolbar));
    }

    @Test
    public void phoneGetsTheListAlone() {
        Activity activity = detect();
        assertEquals("Phone", DeviceInfo.getInstance().getDeviceType());
        assertNotNull(activity.findViewById(R.id.main_master_fragment));
        assertNull(activity.findViewById(R.id.main_detail_fragment));
    }
}
