package com.ixreto.account.database;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The account store opens through DatabaseOpener and the net.sqlcipher stand-in, writes a row
 * and reads it back from the database file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAccountDatabaseTest {

    @Test
    public void storedAccountIsReadBack() {
        UserAccountDatabase database = UserAccountDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.getLastUpdatedMillis(new MailAccount("anna@example.com"));
        UserAccountDatabase.closeInstance();

        UserAccountDatabase reopened = UserAccountDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(reopened.getAccount(new MailAccount("ANNA@example.com")) instanceof MailAccount);
        assertNull(reopened.getAccount(new MailAccount("bob@example.com")));
    }
}
