package com.ixreto.keyboard;

import android.util.Patterns;

/**
 * Helper class for validating an email or a domain.
 */
public class EmailValidator {

    /**
     * The email or domain must be valid, not empty and not null.
     *
     * @param action Code of the action to do.
     * @param input  Address or domain to check.
     * @return True if the input is valid for the given action.
     */
    public static boolean isValidAddress(int action, String input) {

        switch (action) {
            case 10001:
                // Action 10001 requires a complete address.
                return Patterns.EMAIL_ADDRESS.matcher(input).matches();

            case 10002:
                // Action 10002 accepts a bare domain, checked by prefixing "a@". Input that is
                // already an address or contains "@" falls through and is rejected.
                if (!Patterns.EMAIL_ADDRESS.matcher(input).matches() && !input.contains("@"))
                    return Patterns.EMAIL_ADDRESS.matcher("a@" + input).matches();

            default:
                return false;
        }
    }

}
