/*
 * Tests renewal of an expired binding. The first test calls RefreshBindingClient directly and
 * waits for its callback. The second signs in with a short-lived binding, waits past expiry, and
 * runs RetrieveSingleAccountProfileTask, which must still return a profile while the stored access
 * key changes.
 */
package com.ixreto.msa.v3.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.ixreto.SignIn;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.dialogs.RetrieveSingleAccountProfileTask;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** An expired binding is renewed through AccountService (reset-binding, register-device), also when a task meets it. */
@RunWith(RobolectricTestRunner.class)
public class RefreshBindingClientTest {
    @Test
    public void expiredBindingIsRenewed() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        // A two-slot array holds what the callback reports, because a lambda cannot assign
        // captured locals. Slot 0 is the status and slot 1 is the account.
        Object[] result = new Object[2];
        RefreshBindingClient client = new RefreshBindingClient(SignIn.service);
        client.addCallback((status, account) -> {
            result[0] = status;
            result[1] = account;
        });
        client.refreshBinding(AuthRegistry.getInstance().getAccount(), true);
        // The callback is awaited by polling until a status arrives, since it may come after
        // refreshBinding returns.
        SignIn.waitFor(() -> result[0] != null);
        // Status 0 and an account with the same key as the signed-in entity mean the binding was
        // renewed for the same user.
        assertEquals(0, result[0]);
        assertEquals(anna.getKey(), ((Entity) result[1]).getKey());
    }

    @Test
    public void aTaskMeetingAnExpiredBindingRenewsItAndRunsAgain() throws InterruptedException {
        SignIn.as("erin@example.com", "Erin#2026"); // the stub gives erin 5 s bindings
        // The account's address holds the access key, so it is saved now and compared after the
        // renewal.
        String accessKey = ((MailAccount) AuthRegistry.getInstance().getAccount()).getAddress();
        // 5.5 s is longer than the binding's life, so the task below meets an expired binding.
        Thread.sleep(5500);
        AuthRegistry.getInstance().getServers().clear(); // the profile comes from the server again
        // A plain Activity is enough to give the task a screen to run against.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] profile = SignIn.run(new RetrieveSingleAccountProfileTask(screen,
                AuthRegistry.getInstance().getSession()), "profile after expiry");
        // A non-empty profile map in slot 1 shows the task ran again after renewal and got data.
        assertFalse(((Map<?, ?>) profile[1]).isEmpty());
        // A different address means a new access key replaced the expired one.
        assertNotEquals(accessKey, ((MailAccount) AuthRegistry.getInstance().getAccount()).getAddress());
    }
}
