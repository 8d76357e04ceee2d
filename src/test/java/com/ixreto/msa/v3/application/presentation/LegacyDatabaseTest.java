/*
 * Writes an old-format database by hand and marks it version 7. It holds an Account table with one
 * user and a User_Preferences table that names that user as the default. The test then runs
 * LauncherActivity and checks that the account now loads from UserAccountDatabase and that the old
 * file is gone. The static launch helper is shared with DatabaseCorruptionTest, which uses it for
 * a device-like first start.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The first start after an update converts the old ixreto.db into the current databases. */
@RunWith(RobolectricTestRunner.class)
public class LegacyDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the next activity the application starts. Earlier starts are drained first so that
     * the result belongs to this launch, and polling means the method returns only once the
     * launcher has started something.
     */
    static Intent launch(Application app) {
        // as on a device (LauncherActivityTest): Firebase up, contacts allowed, no managed settings
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        while (shadowOf(app).getNextStartedActivity() != null) { // earlier screens' starts
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        SignIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theFirstStartMovesTheOldAccountsIntoTheCurrentDatabase() {
        SignIn.start();
        // ixreto.db (version 7) as the old AccountDatabaseHelper wrote it, one account in it
        File old = app.getDatabasePath("ixreto.db");
        // The databases directory may not exist yet in a fresh sandbox, and the file can only be
        // created once its parent directory exists.
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE Account (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL,"
                + "display_name TEXT, password TEXT, access_key TEXT, secret_key TEXT, grid TEXT, device_id TEXT,"
                + "auth_type INT, avatar TEXT, capabilities TEXT, last_register NUMERIC DEFAULT 0,"
                + "pinlock_timeout INT DEFAULT 15, is_two_step_auth INT DEFAULT 0, parent_username TEXT)");
        db.execSQL("CREATE TABLE User_Preferences (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " key_name TEXT UNIQUE NOT NULL, key_value TEXT NOT NULL)");
        // Empty strings go into the password, secret key, capabilities and parent username, and
        // auth_type is 1. The other columns take the bound values in order.
        db.execSQL("INSERT INTO Account (username, display_name, password, access_key, secret_key, grid, device_id,"
                + " auth_type, capabilities, parent_username) VALUES (?, ?, '', ?, '', ?, ?, 1, '', '')",
                new Object[] {"anna@example.com", "Anna Baker", "AK-OLD", "https://us-api.mailhost.example", "device-1"});
        db.execSQL("INSERT INTO User_Preferences (key_name, key_value) VALUES ('default_user', 'anna@example.com')");
        // setVersion stores SQLite's user_version in the file, the number an old helper would have
        // left behind.
        db.setVersion(7);
        db.close();

        // Control returns only after the launcher has started its next screen, so the converter
        // has run by the time the databases are read below.
        launch(app); // the converter runs before setup

        List<Entity> rows = new ArrayList<>();
        UserAccountDatabase.getInstance(app).loadAllAccounts(rows);
        // Exactly one row means the account was moved once and nothing else came along with it.
        assertEquals(1, rows.size());
        assertEquals("anna@example.com", rows.get(0).getKey());
        // The old file no longer exists after the launch, so the conversion consumed it instead of
        // leaving a copy behind.
        assertFalse(old.exists());
    }
}
