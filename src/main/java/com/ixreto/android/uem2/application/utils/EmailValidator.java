/*
 * Checks email address syntax, extracts the domain part, and builds the display string for a
 * sender or recipient from a name and an address. formatAddress decides whether the raw address
 * appears next to the name. When the name is not itself an address, that decision compares domains
 * against the signed-in account's key from AuthRegistry.
 */
package com.ixreto.android.uem2.application.utils;

import com.ixreto.android.uem2.session.AuthRegistry;

import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern emailPattern = Pattern.compile("\\S+@\\S+\\.\\S+");

    /**
     * A null or empty address gives "", and an empty name falls back to the address. A plain name
     * is shown alone when the address's domain matches the account key's domain, and as name
     * <address> otherwise.
     */
    private static String formatAddressWithName(String name, String address) {

        if (address == null || address.isEmpty())
            return "";
        if (name == null || name.isEmpty())
            name = address;
        else {
            // A name that is itself an address is shown alone when it equals address ignoring
            // case; otherwise <address> is added after it.
            if (isValidEmail(name)) {
                if (!name.equalsIgnoreCase(address))
                    name = name + " <" + address + ">";
            } else {
                String newAddressDomain = extractDomain(address);
                String currentUserDomain = extractDomain(AuthRegistry.getInstance().getAccount().getKey());
                if (!newAddressDomain.equalsIgnoreCase(currentUserDomain)) {
                    name = name + " <" + address + ">";
                }
            }
        }

        return name;
    }

    public static String formatAddress(String name, String address) {
        return formatAddressWithName(name,address);
    }




    /**
     * Returns the text between the first and second '@'. Input without '@' gives "", and "a@b@c"
     * gives "b".
     */
    public static String extractDomain(String email) {
        if(email == null || email.isEmpty())
            return "";

        String[] params = email.split("@");
        return params.length > 1 ? params[1] : "";
    }

    /**
     * Valid only when the text is 1 to 254 characters long, starts with no space, and contains
     * exactly one '@'. The whole text must match non-space text, '@', non-space text, a dot and
     * more non-space text.
     */
    public static boolean isValidEmail(String target) {
        boolean matches = false;
        if (target != null && target.length() > 0 && 254 >= target.length()) {
            matches = emailPattern.matcher(target).matches();
            if (matches && target.indexOf("@") != target.lastIndexOf("@")) {
                matches = false;
            }
            if (target.charAt(0) == ' ') {
                matches = false;
            }
        }
        return matches;
    }

    /**
     * Returns encodedEmail unchanged; displayableName is not used.
     */
    public static String passThrough(String encodedEmail, String displayableName) {

        return encodedEmail;
    }

}
