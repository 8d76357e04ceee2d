/*
 * Lists the comparison and matching operators a criterion can use, each constant holding its
 * hyphenated text label, such as "is-exact" for EXACT.
 */
package com.ixreto.search.criteria;

/**
 * Lightweight enum for the operators.
 */
public enum Operator {
    LESS_THAN("less-than"),
    GREATER_THAN("greater-than"),
    BETWEEN("between"),
    CONTAINS_ANY("contains-any"),
    CONTAINS_ALL("contains-all"),
    CONTAINS_EXACT("contains-exact"),
    STARTS_WITH("starts-with"),
    EXACT("is-exact");

    private String label = null;

    Operator(String act) {
        this.label = act;
    }
}
