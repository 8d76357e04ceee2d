/*
 * Exercises UserAccountDatabase as a shared instance over a file on disk. Each test closes that
 * instance so the next getInstance reopens the file, which shows that rows outlive the connection.
 * The second test first writes an old schema with plain SQLiteDatabase to check the upgrade path.
 */
package com.ixreto.account.database;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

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
        // The test expects this call alone to leave a row for the account, since nothing else
        // writes one before the instance is closed.
        database.getLastUpdatedMillis(new MailAccount("anna@example.com"));
        UserAccountDatabase.closeInstance();

        UserAccountDatabase reopened = UserAccountDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The upper-case address is expected to find the lower-case row, so lookups ignore case;
        // an address never stored gives null.
        assertTrue(reopened.getAccount(new MailAccount("ANNA@example.com")) instanceof MailAccount);
        assertNull(reopened.getAccount(new MailAccount("bob@example.com")));
    }

    /** An update from a version-5 file keeps its accounts. */
    @Test
    public void accountsOfAVersion5FileSurviveTheUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        // Closing the shared instance first makes getInstance below open the prepared file instead
        // of reusing a connection to an earlier one.
        UserAccountDatabase.closeInstance();
        app.deleteDatabase("ixretoUserAccount.db");
        File file = app.getDatabasePath("ixretoUserAccount.db");
        // openOrCreateDatabase needs the databases directory to exist, and a fresh Robolectric
        // application may not have it yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE UserAccountNew ( username TEXT PRIMARY KEY, password TEXT, accessKey TEXT, secretKey TEXT, grid TEXT, regionCode TEXT, deviceId TEXT, authenticationType INT, registrationTime TEXT, isTwoStepAuthentication INT, customerCode TEXT, parentUsername TEXT, creationTime TEXT NOT NULL)");
        // creationTime is NOT NULL, so it must be filled; every other column except username and
        // parentUsername stays null.
        old.execSQL("INSERT INTO UserAccountNew (username, parentUsername, creationTime) VALUES ('anna@example.com', '', '2026-01-01T00:00:00.000Z')");
        // Stamping the file with version 5 is what makes the next open treat it as an old file to
        // upgrade.
        old.setVersion(5);
        old.close();

        UserAccountDatabase database = UserAccountDatabase.getInstance(app);
        assertTrue(database.getAccount(new MailAccount("anna@example.com")) instanceof MailAccount);
    }
}
