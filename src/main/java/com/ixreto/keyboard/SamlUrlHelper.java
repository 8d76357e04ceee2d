package com.ixreto.keyboard;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for managing URLs used in SAML authetication.
 */
public class SamlUrlHelper {

    public static String scheme = "com.ixreto.mobile.saml";
    public static String callbackUrl = scheme + "://auth";

    /**
     * Parse the URL received as a custom scheme as a browser redirection in the SAML authentication.
     * The URL is split on the '&', ',' and '?' characters and each key=value part is collected.
     *
     * @param url String url to be parsed
     * @return a Map with the parameters and your values
     */
    public static Map<String, String> parseUrlParameters(String url) {
        Map<String, String> urlParameters = new HashMap<>();

        // The URL only needs to contain the scheme somewhere. Anything else gives an empty map.
        if (url != null && url.contains(scheme)) {
            String[] keyValueParameters = url.split("[&,?]");

            for (String keyValueParameter : keyValueParameters) {
                try {
                    // Pieces without "=", such as the leading scheme part, throw and are logged
                    // and skipped. The value is only the text up to a second "=", and it is not
                    // URL-decoded.
                    urlParameters.put(keyValueParameter.split("=")[0],
                            keyValueParameter.split("=")[1]);
                } catch (Exception e) {
                    Log.e("SAMLUrlHelper", "getParametersFromUrl: ", e);
                }
            }
        }

        return urlParameters;
    }
}
