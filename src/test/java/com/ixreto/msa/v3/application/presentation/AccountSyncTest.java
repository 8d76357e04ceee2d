/*
 * Drives the main screen's account sync against the local stub API server, then inspects the
 * databases and the AuthRegistry caches that the sync filled. Before sign-in, the server's admin
 * endpoint adds a delegate. The first sync stores that delegate together with contacts, saved
 * searches, smart folders, folders and policies. After the admin removes it, a second sync must
 * drop it from the stored accounts. start() backdates the last sync so that a sync is due at once,
 * and awaitSync() follows the registration-in-progress flag as it rises and falls.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.ixreto.SignIn;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.msa.v3.service.AccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The periodic sync of the main screen fills the caches; a delegate taken away goes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /** The stub server's administrator console. */
    static void admin(String call) throws Exception {
        // The stub server is started before the admin request, so the call has a server to reach
        // whatever the test did earlier.
        com.ixreto.stub.LocalApiServer.start();
        // The command travels in the path and query of an empty POST; the response is closed
        // without being read.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.mailservice.example/admin/" + call)
                .post(RequestBody.create(new byte[0])).build()).execute().close();
    }

    /** The signed-in app opened again a day after its last sync. */
    static MainActivity start() {
        // Together with the next line, which puts the account's last sync 25 × 3,600,000 ms = 25
        // hours back, this makes the sync more than a day old when the activity starts.
        MainActivity.setRegistrationInProgress(false); // a new app process: no registration running
        ((MailAccount) AuthRegistry.getInstance().getAccount()).setLastSync(System.currentTimeMillis() - 25 * 3600000L);
        // Robolectric starts no real services, so binding to AccountService is answered with the
        // binder of the service object that SignIn holds.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccountService.class),
                SignIn.service.getBinder());
        // setup() drives the activity through create, start, resume and visible, so its start-up
        // logic has already run when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * It waits first for the flag to turn on and only then for it to turn off. A call made before
     * the sync begins therefore cannot return at once on a flag that is still false.
     */
    private static void awaitSync() {
        SignIn.waitFor(MainActivity::isRegistrationInProgress);
        SignIn.waitFor(() -> !MainActivity.isRegistrationInProgress());
    }

    /**
     * Collects stored keys: a TokenSession row adds its own key, and a MailAccount row adds the
     * key of each entry. The assertions expect only the delegate keys in the result.
     */
    private static List<String> delegates(MainActivity main) {
        List<Entity> rows = new ArrayList<>();
        // loadAllAccounts fills the list it is given instead of returning one.
        UserAccountDatabase.getInstance(main).loadAllAccounts(rows);
        List<String> out = new ArrayList<>();
        for (Entity e : rows) {
            if (e instanceof TokenSession) out.add(e.getKey());
            if (e instanceof MailAccount) for (TokenSession t : ((MailAccount) e).getEntries()) out.add(t.getKey());
        }
        return out;
    }

    @Test
    public void syncFillsTheCachesAndADelegateTakenAwayGoesAtTheNextSync() throws Exception {
        // Adds a delegate on the server before sign-in, so the first sync sees it next to the
        // delegate the data file already has.
        admin("delegates?user=anna@example.com&add=support@example.com");
        // The finally block removes the delegate again even when an assertion fails, so later
        // tests find the stub server's default data.
        try {
            SignIn.as("anna@example.com", "Anna#2026");
            MainActivity main = start();
            awaitSync();
            // delegates, contacts, policies, folders, smart tags and saved searches of the data file
            AuthRegistry registry = AuthRegistry.getInstance();
            Entity anna = registry.getAccount();
            List<MessageInfo> contacts = new ArrayList<>();
            PersonProfileDatabase.getInstance(main).loadAccountContacts(anna, contacts);
            List<SavedSearchResponse> searches = new ArrayList<>();
            SavedSearchDatabase.getInstance(main).loadSearches(anna, searches);
            assertEquals(3, contacts.size());
            assertEquals("From Ben", searches.get(0).getName());
            assertEquals(1, registry.getSmartFolders().get("anna@example.com").size());
            assertTrue(registry.getExchangeFolders().containsKey("anna@example.com"));
            assertTrue(registry.getPolicyDataSources().get("anna@example.com").containsKey(PolicyType.ESecureMessagePolicyType));
            // The comparison depends on the order in which loadAllAccounts returns the rows.
            assertEquals(List.of("sales@example.com", "support@example.com"), delegates(main));

            admin("delegates?user=anna@example.com&remove=support@example.com");
            // awaitSync needs the registration flag to rise, so this call has to start a sync
            // instead of waiting for the periodic one.
            main.registerNow();
            awaitSync();
            // The flag can drop before the removal reaches the database, so the stored list is
            // polled until one delegate is left.
            SignIn.waitFor(() -> delegates(main).size() == 1);
            assertEquals(List.of("sales@example.com"), delegates(main));
        } finally {
            admin("delegates?user=anna@example.com&remove=support@example.com");
        }
    }

}
