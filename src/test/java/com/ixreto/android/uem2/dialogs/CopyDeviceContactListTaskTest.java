/*
 * Registers a contacts provider of its own under the system contacts authority. It then checks
 * that CopyDeviceContactListTask copies that provider's contact into PersonProfileDatabase, and
 * that ContactSyncTask removes it once "sync_with_local_contacts" is "0". Both tasks run through
 * SignIn.run after a sign-in, and the stored device contacts are read back as sender addresses.
 */
package com.ixreto.android.uem2.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixreto.SignIn;
import com.ixreto.account.MessageInfo;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.task.ContactSyncTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyDeviceContactListTaskTest {

    /** The host's contacts provider, holding one contact with an e-mail address. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and order and answers every query with the same row. addRow
         * needs exactly as many values as projection columns, so a caller asking for other than
         * two columns gets an exception.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"Zoe Device", "zoe@device.example"});
            return c;
        }

        /**
         * The provider only serves reads: type, insert, delete and update do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Loads the device contacts stored for the host and keeps each entry's sender, which the test
     * expects to hold the contact's address.
     */
    private static List<String> deviceContacts(Activity host) {
        List<MessageInfo> found = new ArrayList<>();
        PersonProfileDatabase.getInstance(host).loadDeviceContacts(found);
        List<String> addresses = new ArrayList<>();
        for (MessageInfo m : found) {
            addresses.add(m.getSender());
        }
        return addresses;
    }

    @Test
    public void contactsSyncImportsTheDeviceContactAndRemovesItWhenSwitchedOff() {
        SignIn.as("anna@example.com", "Anna#2026");
        // Binding the provider to ContactsContract.AUTHORITY makes Robolectric route the app's
        // contacts queries to it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(DeviceContacts.class).create(info);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The setting is on before the copy and off before the sync, which is expected to drop the
        // imported contacts.
        SignIn.allSettings().putString("sync_with_local_contacts", "1");
        SignIn.run(new CopyDeviceContactListTask(host), "import");
        assertEquals(List.of("zoe@device.example"), deviceContacts(host));

        SignIn.allSettings().putString("sync_with_local_contacts", "0");
        SignIn.run(new ContactSyncTask(host), "remove");
        assertEquals(List.of(), deviceContacts(host));
    }
}
