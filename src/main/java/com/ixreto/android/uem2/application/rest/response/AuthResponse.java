/*
 * Carries the access key, secret key and verification-code delivery details from an authentication
 * response. It has no setters, so the fields are filled by whatever builds the response.
 */
package com.ixreto.android.uem2.application.rest.response;

public class AuthResponse extends RestResponse
{
    private String accessKey;
    private String secretKey;
    private String verificationCodeDeliveryAddress;
    private int verificationCodeDeliveryMethod;

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    /**
     * Returns "" rather than null when no delivery address was supplied.
     */
    public String getVerificationCodeDetails()
    {
        if (verificationCodeDeliveryAddress == null)
            return "";
        return verificationCodeDeliveryAddress;
    }

    public int getVerificationCodeType()
    {
        return verificationCodeDeliveryMethod;
    }
}
