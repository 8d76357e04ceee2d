/*
 * Builds an Authorization header from the account: the account key and encoded client id are
 * joined as key:value, UTF-8 encoded, Base64-encoded without line wrapping and prefixed by the
 * account's auth type value. A missing credential makes authorize return false instead of
 * throwing.
 */
package com.ixreto.api.request;

import android.util.Base64;

import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.net.request.ApiReader;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.util.codec.IdentityCodec;

import java.io.UnsupportedEncodingException;

/**
 * Authorizes a request with Basic credentials taken from the account.
 */
public class BasicAuth extends BaseRequest {

    public BasicAuth(RequestConfig config) {
        super(config);
    }

    /**
     * Requires a non-null account with a non-empty key and client id and throws
     * IllegalArgumentException otherwise; for key u and client id p it returns u: followed by
     * IdentityCodec.encode(p).
     */
    private String buildCredentials() {
        CredentialSession account = config.getAccount();
        String username;
        String encryptedPassword;

        if (account == null) {
            throw new IllegalArgumentException("account is required");
        } else {
            username = account.getKey();
            if (username != null && username.length() > 0) {}
            else
                throw new IllegalArgumentException("username required");

            encryptedPassword = account.getClientId();
            if (encryptedPassword != null && encryptedPassword.length() > 0) {}
            else
                throw new IllegalArgumentException("encrypted password is required");
        }
        return String.format("%s:%s", username, IdentityCodec.encode(encryptedPassword));
    }

    @Override
    public boolean authorize(ApiReader headers) {
        try {
            String encoded = Base64.encodeToString(buildCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
            // The scheme word comes from AuthType.values() indexed by the account's type, so the
            // account must be a MailAccount whose type is a valid index; common headers are added
            // only after the Authorization header is set.
            headers.setHeader("Authorization", String.format("%s %s", AuthType.values()[((MailAccount)config.getAccount()).getType()].getValue(), encoded));
            addCommonHeaders(headers, config);

            return true;
        } catch (UnsupportedEncodingException ex) {

            return false;
        } catch (IllegalArgumentException ileg){

            return false;
        }
    }
}
