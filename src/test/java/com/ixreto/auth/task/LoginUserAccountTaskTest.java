/*
 * Runs the sign-in tasks through the shared SignIn helper against the local server. SignIn.run
 * returns an array whose element 0 is the task's result code and element 1 its result. The tests
 * cover method discovery, a password login that stores the account, a refused password, and a
 * login that needs a second code before anything is stored.
 */
package com.ixreto.auth.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ixreto.SignIn;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Discover the sign-in method, log in with a password, answer the code challenge. */
@RunWith(RobolectricTestRunner.class)
public class LoginUserAccountTaskTest {
    /**
     * Looks up the account database by address and returns null when nothing was saved, which is
     * how the refusal tests prove that nothing was stored.
     */
    private static Entity stored(String email) {
        return UserAccountDatabase.getInstance(RuntimeEnvironment.getApplication()).getAccount(new MailAccount(email));
    }

    @Test
    public void discoverTellsPasswordFromSaml() {
        Activity host = SignIn.start();
        // Element 1 of the run result is the list of sign-in methods the server offers for that
        // address.
        List<?> anna = (List<?>) SignIn.run(new DiscoverServerGridTask(host, new MailAccount("anna@example.com")), "discover")[1];
        List<?> carol = (List<?>) SignIn.run(new DiscoverServerGridTask(host, new MailAccount("carol@example.com")), "discover")[1];
        assertEquals(AuthType.ELOCAL_PASSWORD, anna.get(0));
        // The other address has exactly one method, SAML, with no password option.
        assertEquals(List.of(AuthType.SAML), carol);
    }

    @Test
    public void passwordLoginStoresTheAccount() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        // A successful login also makes the address the default user, saves it in the database and
        // registers its settings.
        assertEquals("anna@example.com", SignIn.allSettings().getString("default_user"));
        assertNotNull(stored("anna@example.com"));
        assertNotNull(AuthRegistry.getInstance().getAccountSettings().get("anna@example.com"));
        assertEquals("anna@example.com", anna.getKey());
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() {
        Object[] login = SignIn.login(SignIn.start(), "anna@example.com", "wrong");
        // 12 is the code for the refused password, and the database then has no entry.
        assertEquals(12, login[0]);
        assertNull(stored("anna@example.com"));
    }

    @Test
    public void codeChallengeTakesTheRightCodeOnly() {
        Activity host = SignIn.start();
        // This account's correct password returns 17 instead of completing, because it still needs
        // a code.
        assertEquals(17, SignIn.login(host, "ben@example.com", "Ben#2026")[0]);
        // The challenge task answers for the account the previous login left in AuthRegistry, so
        // it only works right after that login.
        Object[] wrong = SignIn.run(new AuthenticationChallengeTask(host, SignIn.service,
                AuthRegistry.getInstance().getAccount(), "000000"), null);
        // A wrong code returns 18, and the account still is not stored.
        assertEquals(18, wrong[0]);
        assertNull(stored("ben@example.com"));

        // Signing in again with the right code completes the login and stores the account.
        assertEquals("ben@example.com", SignIn.as("ben@example.com", "Ben#2026", "123456").getKey());
        assertNotNull(stored("ben@example.com"));
    }
}
