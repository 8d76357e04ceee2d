/*
 * Pairs each character with its HTML entity through two arrays of equal length, matched by index;
 * the private constructor means the class is only a holder of the two arrays.
 */
package com.ixreto.base.lib.text;

/**
 * HTML escapes for TokenReplacer.replaceTokens: each character of from is written as the entity
 * at the same index of to.
 */
public final class EscapeTable {

    public static final String[] from = {"&", "<", ">", "\"", "'"};

    public static final String[] to = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"};

    private EscapeTable() {
    }
}
