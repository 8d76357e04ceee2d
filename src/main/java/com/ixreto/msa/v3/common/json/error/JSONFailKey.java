/*
 * Read-only key details carried inside a failure reply. These are access and secret keys,
 * identity-provider, SAML-post and registration URLs, a duration with an extend-on-validate flag,
 * a binding type, verification-code delivery address and method, a username and a token type.
 * Values come only from reflective deserialization. Absent strings read as null, numbers as 0 and
 * booleans as false.
 */
package com.ixreto.msa.v3.common.json.error;

public class JSONFailKey {
    private String accessKey;
    private String secretKey;
    private String idpUrl;
    private String samlPostTarget;
    private String registrationUrl;
    private long duration;
    private boolean extendOnValidate;
    /**
     * bindingType and verificationCodeDeliveryMethod are raw integers; no mapping to meanings
     * exists in this class.
     */
    private int bindingType;
    private String verificationCodeDeliveryAddress;
    private int verificationCodeDeliveryMethod;
    private String username;
    private String tokenType;

    public String getAccessKey() {
        return accessKey;
    }

    public int getBindingType() {
        return bindingType;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * This uses a get-prefix for a boolean; reflective deserialization reads the field itself, so
     * the name of this accessor doesn't affect parsing.
     */
    public boolean getExtendOnValidate() {
        return extendOnValidate;
    }

    public String getIdpUrl() {
        return idpUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getSamlPostTarget() {
        return samlPostTarget;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUsername() {
        return username;
    }

    public String getVerificationCodeDeliveryAddress() {
        return verificationCodeDeliveryAddress;
    }

    public int getVerificationCodeDeliveryMethod() {
        return verificationCodeDeliveryMethod;
    }
}
