/*
 * Escapes backslash, both quote marks, CR, LF and the two Unicode line separators, each of which
 * would end or break a JavaScript string literal. Then it percent-encodes the result with
 * Uri.encode. A null text comes back as null.
 */
package com.ixreto.core.app.util.text;

import android.net.Uri;

/**
 * Encodes an HTML body for a JavaScript string literal carried in a javascript: URL: the text is
 * escaped for a double-quoted literal, then percent-encoded, since the URL is percent-decoded once
 * before the script runs.
 */
public final class HtmlBodyEncoder {

    private HtmlBodyEncoder() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder js = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': js.append("\\\\"); break;
                case '"': js.append("\\\""); break;
                case '\'': js.append("\\'"); break;
                case '\n': js.append("\\n"); break;
                case '\r': js.append("\\r"); break;
                // U+2028 and U+2029 count as line ends inside older JavaScript string literals, so
                // they are escaped like newlines.
                case '\u2028': js.append("\\u2028"); break;
                case '\u2029': js.append("\\u2029"); break;
                default: js.append(c);
            }
        }
        // Example: the text a"b becomes a\"b, then a%5C%22b.
        return Uri.encode(js.toString());
    }
}
