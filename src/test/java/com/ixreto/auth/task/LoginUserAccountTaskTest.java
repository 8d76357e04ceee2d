package com.ixreto.auth.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixreto.SignIn;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: log in with a password; the account is stored and becomes the default user. */
@RunWith(RobolectricTestRunner.class)
public class LoginUserAccountTaskTest {
    @Test
    public void passwordLoginStoresTheAccount() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        assertEquals("anna@example.com", SignIn.allSettings().getString("default_user"));
        assertNotNull(UserAccountDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getAccount(new MailAccount("anna@example.com")));
        assertNotNull(AuthRegistry.getInstance().getAccountSettings().get("anna@example.com"));
        assertEquals("anna@example.com", anna.getKey());
    }
}
