package com.ixreto.base.lib.text;

/**
 * HTML escapes for TokenReplacer.replaceTokens: each entry of from is replaced by the entry of to
 * at the same index.
 */
public final class EscapeTable {
    public static final String[] from = {"&", "<", ">", "\"", "'"};
    public static final String[] to = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"};

    private EscapeTable() {
    }
}
