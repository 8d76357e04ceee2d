/*
 * Holds one search condition: a field, a scope, a comparison from the nested Operator enum and a
 * text value, which the public constructor marks as TEXT.
 */
package com.ixreto.search.criteria;

public class SearchCriterion
{
    /**
     * Comparison applied to the field, each constant carrying a short hyphenated label.
     */
    public static enum Operator {
        IS( "is" ),
        IS_NOT( "is-not" );

        private String label;

        Operator(String label) {
            this.label = label;
        }
    }
    public static enum ValueType
    {
        TEXT( "text" ),
        DATE( "date" );

        private String label = null;

        ValueType( String label )
        {
            this.label = label;
        }
    }

    private Operator      operator     = null;
    private SearchField   field        = null;
    /**
     * Inside this class the simple name Operator means the nested enum, so the package-level
     * Operator type used for scope must be written with its full name.
     */
    private com.ixreto.search.criteria.Operator scope        = null;
    private ValueType     valueType    = null;
    private String        text         = null;

    private SearchCriterion(SearchField field, com.ixreto.search.criteria.Operator scope, Operator operator)
    {
        this.field = field;
        this.scope = scope;
        this.operator = operator;
    }

    public SearchCriterion( SearchField field, com.ixreto.search.criteria.Operator scope, Operator operator, String text)
    {
        this(field, scope, operator);
        valueType = ValueType.TEXT;
        this.text = text;
    }
}
