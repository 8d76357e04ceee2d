/*
 * Maps an authentication type to a string resource id for display, in a long and a short form.
 * Only the two password types get different long and short labels; SAML and GOOD_SSO use the same
 * resource in both forms. Any other type gets the unknown label, and a null type makes the switch
 * throw a NullPointerException.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import com.ixreto.R;
import com.ixreto.android.uem2.model.account.AuthType;

public class LoginTypeLabels {
    /**
     * Long form; the two password types get their long cloud and domain labels.
     */
    public static int getLoginTypeLongLabel(AuthType loginType) {
        switch (loginType) {
            case ELOCAL_PASSWORD: {
                return R.string.uem_login_type_cloud_long;
            }
            case EACTIVE_DIRECTORY_PASSWORD: {
                return R.string.uem_login_type_domain_long;
            }
            case SAML: {
                return R.string.uem_login_type_saml;
            }
            case GOOD_SSO: {
                return R.string.uem_login_type_good_sso;
            }
            default:
                return R.string.uem_unknown;
        }
    }

    /**
     * Short form; the two password types get the short cloud and domain labels.
     */
    public static int getLoginTypeShortLabel(AuthType loginType) {
        switch (loginType) {
            case ELOCAL_PASSWORD: {
                return R.string.uem_login_type_cloud;
            }
            case EACTIVE_DIRECTORY_PASSWORD: {
                return R.string.uem_login_type_domain;
            }
            case SAML: {
                return R.string.uem_login_type_saml;
            }
            case GOOD_SSO: {
                return R.string.uem_login_type_good_sso;
            }
            default:
                return R.string.uem_unknown;
        }
    }
}
