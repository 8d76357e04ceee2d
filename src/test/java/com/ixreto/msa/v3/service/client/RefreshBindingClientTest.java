package com.ixreto.msa.v3.service.client;

import static org.junit.Assert.assertEquals;

import com.ixreto.SignIn;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: an expired binding is renewed through AccountService (reset-binding, register-device). */
@RunWith(RobolectricTestRunner.class)
public class RefreshBindingClientTest {
    @Test
    public void expiredBindingIsRenewed() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        Object[] result = new Object[2];
        RefreshBindingClient client = new RefreshBindingClient(SignIn.service);
        client.addCallback((status, account) -> {
            result[0] = status;
            result[1] = account;
        });
        client.refreshBinding(AuthRegistry.getInstance().getAccount(), true);
        SignIn.waitFor(() -> result[0] != null);
        assertEquals(0, result[0]);
        assertEquals(anna.getKey(), ((Entity) result[1]).getKey());
    }
}
