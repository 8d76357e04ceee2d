package com.ixreto.cleanup.task;

import android.net.Uri;

public class EmailEncoder {
    public static String encodeAddress(String email) {
        String e[] = email.split("@");
        // Input that does not split into exactly two parts, such as "a@b@c" or "abc@", is returned
        // unchanged.
        if (e!=null && 2 == e.length) {
            StringBuilder sb = new StringBuilder();
            sb.append(Uri.encode(e[0]));
            sb.append("@");
            sb.append(e[1]);
            return sb.toString();
        } else {
            return email;
        }
    }
}
