/*
 * Checks that a time zone change broadcast resets a stored account's last-sync time to 0. The test
 * records a recent sync, touches UserAccountDatabase, sends the broadcast, then reopens the
 * database to read the stored value.
 */
package com.ixreto.msa.v3.broadcast.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.session.MailAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTimeBroadcastReceiverTest {

    /**
     * The database is a singleton, so it is closed after each test to keep one test's instance
     * from reaching the next.
     */
    @After
    public void close() {
        UserAccountDatabase.closeInstance();
    }

    @Test
    public void aClockChangeClearsTheRegistrationTimeSoTheNextSyncRegistersAgain() {
        Context app = RuntimeEnvironment.getApplication();
        MailAccount anna = new MailAccount("anna@example.com");
        anna.setLastSync(System.currentTimeMillis());
        UserAccountDatabase.getInstance(app).getLastUpdatedMillis(anna);

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The broadcast reaches receivers only once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();

        // Closing first makes the read at the next line go through a fresh instance, not the one
        // used before the broadcast.
        UserAccountDatabase.closeInstance();
        MailAccount stored = (MailAccount) UserAccountDatabase.getInstance(app).getAccount(new MailAccount("anna@example.com"));
        // 0 is expected even though last sync was set to the current time at the start.
        assertEquals(0, stored.getLastSync());
    }
}
