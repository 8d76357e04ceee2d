/*
 * Breaks one of the app's SQLite databases between two simulated process starts. It then checks
 * that LauncherActivity shows the database error dialog, deletes the user account database, and
 * moves on to SetupActivity once the dialog is confirmed.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database the app cannot read at start (AuthManager mode 2) is deleted with the others
 * (own class: the converter's flags of LegacyDatabaseTest would stay in this JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseCorruptionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A settings database the app cannot read (its table gone): the error dialog, all databases deleted, setup. */
    @Test
    public void anUnreadableDatabaseIsDeletedAndTheAppStartsAfresh() {
        SignIn.start();
        LegacyDatabaseTest.launch(app); // the first start sets the app's storage up
        SignIn.as("anna@example.com", "Anna#2026");
        SignIn.start(); // a new process: the singletons gone, the files kept
        // The file is opened read-write directly, outside the app's helpers, so dropping the table
        // leaves the file in place but unreadable for the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ixretoAccountSetting.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE AccountSetting");
        db.close();

        // On a device this initialisation happens at process start, and SignIn.start has just
        // simulated a new process, so the test repeats it by hand.
        FirebaseApp.initializeApp(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String message = app.getString(R.string.uem_applying_updates_error_database);
        SignIn.waitFor(() -> ServerNoticesTest.dialog(message) != null);
        // The deletion is checked before the dialog is confirmed, so it must already happen while
        // the dialog is showing and not as a result of the click.
        SignIn.waitFor(() -> !app.getDatabasePath("ixretoUserAccount.db").exists());
        ServerNoticesTest.dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The start of SetupActivity may come after the click returns, so it is polled for.
        SignIn.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(SetupActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
