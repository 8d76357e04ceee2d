package com.ixreto.msa.v3.application.gui.view.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.msa.v3.application.lifecycle.ActivityLifecycleTracker;
import com.ixreto.msa.v3.application.presentation.views.activities.SecureActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinlockFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AccountSettings all;
    private ActivityController<SettingsActivity> c;

    /** A new app process: its first return from the background has not been checked yet. */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field first = SecureActivity.class.getDeclaredField("resumeCheckEnabled");
        first.setAccessible(true);
        first.set(null, true);
        for (String name : new String[] {"instance", "startedActivities"}) {
            java.lang.reflect.Field tracker = ActivityLifecycleTracker.class.getDeclaredField(name);
            tracker.setAccessible(true);
            tracker.set(null, name.equals("instance") ? null : (Object) 0);
        }
    }

    @After
    public void close() {
        c.pause().stop().destroy();
        TaskManager.getInstance().cancelAll();
        AuthRegistry.getInstance().reset();
        AccountSettingDatabase.closeInstance();
    }

    /** Anna signed in with PIN 123456, the settings screen open, then the app left longer than the lock time. */
    private SettingsActivity comeBackAfterLockTime(int attempts) {
        MailAccount anna = new MailAccount("anna@example.com");
        AuthRegistry.getInstance().setAccount(anna);
        AuthRegistry.getInstance().setSession(anna);
        all = new AccountSettings(new HashMap<>());
        // As the launcher leaves a new install: PINs stored as typed.
        AppPreferences.getInstance(app).setEncryptionUsesKeystore();
        all.putString("pin_lock_code", "123456");
        all.putInt("pin_lock_attempts", attempts);
        all.putString("lastTimePinLockScreenWasShown", DateTimeHelper.formatDate(System.currentTimeMillis() - 16 * 60000L));
        AuthRegistry.getInstance().getAccountSettings().put("ALL", all);
        AuthRegistry.getInstance().getAccountSettings().put("anna@example.com", new AccountSettings(new HashMap<>()));
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(pinlock(c.get()));
        c.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static PinlockFragment pinlock(SettingsActivity a) {
        return (PinlockFragment) a.getSupportFragmentManager().findFragmentByTag("tag_pinlock_fragment");
    }

    private static void keys(PinlockFragment f, String digits) {
        int[] ids = {R.id.uem_pinlock_number_0, R.id.uem_pinlock_number_1, R.id.uem_pinlock_number_2,
                R.id.uem_pinlock_number_3, R.id.uem_pinlock_number_4, R.id.uem_pinlock_number_5,
                R.id.uem_pinlock_number_6, R.id.uem_pinlock_number_7, R.id.uem_pinlock_number_8,
                R.id.uem_pinlock_number_9};
        for (char d : digits.toCharArray()) {
            f.getView().findViewById(ids[d - '0']).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String message(PinlockFragment f) {
        return ((TextView) f.getView().findViewById(R.id.uem_pinlock_msg)).getText().toString();
    }

    /** The app goes to the background and comes back, the clock moved on by the given minutes. */
    private void backgroundFor(long minutes) {
        c.pause().stop();
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(minutes * 60000L);
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightPinOpensTheAppWhichRelocksOnlyAfterTheLockTime() {
        SettingsActivity a = comeBackAfterLockTime(5);
        PinlockFragment lock = pinlock(a);
        assertNotNull(lock);
        keys(lock, "111111");
        assertEquals("4 " + a.getString(R.string.uem_pinlock_attempt_left), message(lock));
        keys(lock, "123456");
        assertTrue(lock.getDialog() == null || !lock.getDialog().isShowing());
        assertEquals(5, all.getInt("pin_lock_attempts"));
        try {
            backgroundFor(14); // within the default lock time of 15 minutes
            assertNull(pinlock(a));
            backgroundFor(16);
            assertNotNull(pinlock(a));
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void wrongPinsCountDownWarnOnTheLastAndWipeAtZero() {
        SettingsActivity a = comeBackAfterLockTime(2);
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("localMessageUsingBroadcastReceiver"));
            }
        }, new IntentFilter("actionLocalMessage"));
        PinlockFragment lock = pinlock(a);
        keys(lock, "000000");
        assertEquals(a.getString(R.string.uem_pinlock_last_attempt), message(lock));
        keys(lock, "000000");
        assertEquals(0, all.getInt("pin_lock_attempts"));
        assertEquals(List.of("actionRemoteWipe"), sent);
    }
}
