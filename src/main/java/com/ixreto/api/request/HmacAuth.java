/*
 * Signs a request with HMAC and puts the result in the Authorization header. The signing string
 * joins the config's date, uid and uri with colons. The key is the account label passed through
 * IdentityCodec.encode and then Base64-decoded into bytes, and the access key is the account
 * address. Missing values throw IllegalArgumentException, which authorize does not catch.
 * Subclasses can override getSigningString to extend the signed text.
 */
package com.ixreto.api.request;

import android.util.Base64;

import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.net.request.ApiReader;
import com.ixreto.util.codec.IdentityCodec;
import com.ixreto.crypto.hmac.HmacSigner;

public class HmacAuth extends BaseRequest {

    private ApiReader headers;

    public HmacAuth(RequestConfig config)
    {
       super(config);
    }

    /**
     * Only a MailAccount supplies an address, so any other account type, like an empty address, is
     * rejected with IllegalArgumentException.
     */
    private String getAccessKey() {
        CredentialSession account = this.config.getAccount();
        String accessKey = null;
        if (account == null) {
            throw new IllegalArgumentException("account is required");
        } else {
            if(account instanceof MailAccount)
                accessKey = ((MailAccount)account).getAddress();
            if (accessKey == null || accessKey.length() <= 0) {
                throw new IllegalArgumentException("accessKey is required");
            }
        }
        return accessKey;
    }

    /**
     * The label must be non-null and its encoded form non-empty; authorize then Base64-decodes the
     * returned text into the HMAC key bytes.
     */
    private String getSecretKey() {
        String secretKey;
        CredentialSession account = this.config.getAccount();
        String encryptedSecret = null;
        if (account != null) {
            if(account instanceof MailAccount)
                encryptedSecret = ((MailAccount)account).getLabel();

            if (encryptedSecret == null) {
                throw new IllegalArgumentException("encrypted secretKey is required");
            } else {
                secretKey = IdentityCodec.encode(encryptedSecret);
                if (secretKey == null || secretKey.length() <= 0) {
                    throw new IllegalArgumentException("decrypted secretKey is required");
                }
            }
        } else {
            throw new IllegalArgumentException("account is required");
        }

        return secretKey;
    }

    @Override
    public boolean authorize(ApiReader headers) {
        this.headers = headers;
        boolean ret = true;
        // Java evaluates the arguments left to right, so a missing date, uri or uid is reported
        // before a missing secret; the access key is read only after a non-empty signature exists.
        byte[] signature = HmacSigner.sign(this.getSigningString(), Base64.decode(this.getSecretKey(), Base64.NO_WRAP));
        if(signature != null && signature.length > 0) {
            // For access key a and signature bytes s, the value is MC a: followed by s in Base64
            // without wrapping.
            String authValue = String.format("%s %s:%s", "MC", this.getAccessKey(), Base64.encodeToString(signature, Base64.NO_WRAP));
            this.headers.setHeader(config.getAuthHeaderName(), authValue);
            this.addCommonHeaders(this.headers, this.config);
        } else {
            // When the signer returns null or no bytes, no header is set at all and the caller
            // gets false.
            ret = false;
        }
        return ret;
    }

    protected String getSigningString() {
        String requestDate = this.config.getDate();
        String requestUrl = this.config.getUri();
        String requestUid = this.config.getUid();
        if(requestDate != null && requestDate.length() > 0) {
            if(requestUrl != null && requestUrl.length() > 0) {
                if(requestUid != null && requestUid.length() > 0) {
                    // The order is date, uid, then uri, so date D, uid U and uri /x give D:U:/x;
                    // addCommonHeaders then sends the same date and uid as x-mc-date and
                    // x-mc-req-id.
                    return String.format("%s:%s:%s", requestDate, requestUid, requestUrl);
                } else {
                    throw new IllegalArgumentException("Request uid is required");
                }
            } else {
                throw new IllegalArgumentException("Uri is required");
            }
        } else {
            throw new IllegalArgumentException("Formatted request date is required");
        }
    }
}
