/*
 * Carries a SAML sign-in through by hand under Robolectric. The account is registered with the
 * device id as its password, then the SAML paths are discovered. Next the identity-provider URL is
 * fetched without following redirects, to catch the redirect to the app's callback. The key from
 * that callback is then given to the login task, after a forged key is refused.
 */
package com.ixreto.auth.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.SignIn;
import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.keyboard.SamlUrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** SAML sign-in; the identity provider sends the browser back to the app's own callback. */
@RunWith(RobolectricTestRunner.class)
public class SAMLLoginUserAccountTaskTest {
    @Test
    public void samlUserSignsInThroughTheCallback() throws Exception {
        Activity host = SignIn.start();
        MailAccount carol = new MailAccount("carol@example.com");
        // The device id is placed in the password field, and the account is registered, before the
        // paths task runs.
        carol.setPassword(DeviceInfo.getInstance().getDeviceId(host));
        AuthRegistry.getInstance().setAccount(carol);
        SAMLPathsResponse paths = (SAMLPathsResponse) SignIn.run(
                new DiscoverSAMLAuthenticationPathsTask(host, carol), "saml paths")[1];

        // the browser: the identity provider redirects to the app's callback address
        HttpURLConnection idp = (HttpURLConnection) new URL(paths.getIdpUrl()).openConnection();
        // Redirects are not followed, so the response keeps the Location header that points at the
        // callback.
        idp.setInstanceFollowRedirects(false);
        String back = idp.getHeaderField("Location");
        // The message of the assertion is the redirect itself, so a failure shows where the
        // browser was sent.
        assertTrue(back, back.startsWith(SamlUrlHelper.callbackUrl));

        // AuthenticationActivity.onNewIntent
        Map<String, String> info = SamlUrlHelper.parseUrlParameters(back);
        assertEquals("true", info.get("status"));
        carol.setType(AuthType.SAML.ordinal());
        // A SAML account has no client id; it is cleared before either login attempt.
        carol.setClientId("");
        // A key that did not come from the callback gets 12, the same code as a refused password.
        assertEquals(12, SignIn.run(new SAMLLoginUserAccountTask(host, SignIn.service, carol, "forged"), null)[0]);
        Object[] login = SignIn.run(new SAMLLoginUserAccountTask(host, SignIn.service, carol, info.get("key")), "saml login");
        // A successful login returns a pair whose first element is the signed-in entity.
        assertEquals("carol@example.com", ((Pair<Entity, ?>) login[1]).first.getKey());
    }
}
