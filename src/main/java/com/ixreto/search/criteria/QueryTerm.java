package com.ixreto.search.criteria;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates a query term and provides methods to normalize, clean up, and prefix values.
 * Also isolates the prefix (e.g., "from:" or "body:") if present.
 */
public class QueryTerm {

    /**
     * The default set of special chars that are replaced in query terms.
     */
    private static Set<Character> specialChars;
    static {
        // Characters replaced by a space in escaped text and in the value after a prefix. ':' is
        // included, so escaping "from:bob" gives "from bob".
        specialChars = new HashSet<Character>(Arrays.asList(
                new Character[]{'(', ')', '-', ':', '\\', '"'}));
    }

    /**
     * The set of delimiters.
     */
    private static Set<Character> delimiters;
    static {
        // Characters that split the spaced text. White space is also replaced, since every call
        // here passes replaceSpace as true.
        delimiters = new HashSet<Character>(Arrays.asList(new Character[]{'(', ')', ' '}));
    }

    /**
     * The set of prefixes that are recognized.
     */
    private static Set<String> prefixes;
    static {
        // Prefixes include the trailing colon and are matched after lower-casing, so "FROM:"
        // matches "from:".
        prefixes = new HashSet<String>(Arrays.asList(
                "text:", "from:", "to:", "with:", "subject:", "headers:", "body:",
                "doc:", "files:", "docname:"));
    }

    /**
     * The raw query.
     */
    private String rawQuery;

    /**
     * The query with all runs of white space replaced with a single space, trimmed.
     */
    private String normalized;

    /**
     * The normalized query with all runs of white space and delimiters replaced with a
     * single space.
     */
    private String spaced;

    /**
     * The spaced text following the prefix.
     */
    private String remainder;

    /**
     * The normalized query with all runs of white space and special characters replaced with
     * a single space.
     */
    private String escaped;

    /**
     * The prefix, if present.
     */
    private String prefix;

    /**
     * The value, following the prefix, with any runs of white space or special characters
     * replaced with a single space.
     */
    private String value;

    /**
     * If a prefix is found but there is no value we still want to know it was there in order
     * to properly format the overall query.
     */
    private String emptyPrefix;

    /**
     * Constructor.
     * @param query The query string.
     */
    public QueryTerm(String query) {
        // A null query throws NullPointerException once replaceRuns reads its length.
        this.rawQuery = query;

        // Replace runs of white space with a single space, then replace runs of
        // delimiters and of special characters.
        this.normalized = normalize(query);
        // spaced keeps ':' so a prefix can be found in it, while escaped drops it. Neither result
        // is trimmed, so a leading "(" becomes a leading space.
        this.spaced = replaceRuns(this.normalized, delimiters, ' ', true, true);
        this.escaped = replaceRuns(this.normalized, specialChars, ' ', true, true);

        // An empty or all white space query leaves prefix, value, remainder and emptyPrefix null.
        if (this.normalized.length() > 0) {
            // Check for a prefix and if found evaluate the remainder and ensure there's something
            // to process.
            int pos = this.spaced.indexOf(':');
            // pos > 0 rejects a colon in the first position, since no prefix name precedes it.
            // Only the first colon is considered.
            if (pos > 0) {
                // Trim removes the space left by a leading delimiter: "(from:bob)" has spaced form
                // " from:bob ", so the candidate " from:" becomes "from:". All text before the
                // first colon must be the prefix; "a from:b" gives "a from:", which is not
                // recognised.
                String pre = this.spaced.substring(0, pos + 1).toLowerCase().trim();
                if (prefixes.contains(pre)) {
                    // Everything after the colon, including any leading space, e.g. " bob " for
                    // "(from: bob)".
                    String value = this.spaced.substring(pos + 1);
                    String v = replaceRuns(value, specialChars, ' ', true, true);
                    // Length is tested without trimming. "from:" alone leaves an empty value, so
                    // only emptyPrefix is recorded and getPrefix stays null.
                    if (v.length() > 0) {
                        this.prefix = pre;
                        this.value = v;
                        this.remainder = value;
                    } else {
                        this.emptyPrefix = pre;
                    }
                }
            }
        }
    }

    /**
     * Replaces each run of characters in the replace set with the provided character.
     * @param input The input string.
     * @param replaceSet The set of characters to replace if found.
     * @param replacement The replacement value.
     * @param replaceSpace Treat white space as a replacement value?
     * @param squashWhiteSpace Not used; runs are always squashed.
     * @return The resulting string.
     */
    private static String replaceRuns(
            String input, Set<Character> replaceSet, char replacement, boolean replaceSpace,
            boolean squashWhiteSpace) {
        // Each maximal run becomes one replacement character and everything else is copied. With
        // delimiters, "a((  b)" becomes "a b "; the trailing run still yields a space. Empty input
        // gives an empty string.
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (isDelimiter(c, replaceSet, replaceSpace)) {
                // The inner loop leaves i on the first character after the run. That character is
                // appended directly, and the outer ++i then steps past it.
                while (i < input.length() &&
                        isDelimiter(input.charAt(i), replaceSet, replaceSpace)) {
                    ++i;
                }

                buf.append(replacement);

                if (i < input.length()) {
                    buf.append(input.charAt(i));
                }
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Predicate - is the provided character defined as a delimiter?
     * @param c The character to test.
     * @param set The delimiter set.
     * @param replaceSpace Evaluate against white space?
     * @return <code>true</code> if the character is a delimiter.
     */
    private static boolean isDelimiter(char c, Set<Character> set, boolean replaceSpace) {
        // A null set matches white space only, which normalize relies on.
        return (set != null && set.contains(c)) || (replaceSpace && Character.isWhitespace(c));
    }

    /**
     * Wraps the provided query string with the provided prefix.  If the prefix is empty or
     * <code>null</code>, the query is still wrapped in parentheses.
     * @param prefix The value for the prefix (e.g., "body:" or "from:") or <code>null</code>.
     * @param query The query to wrap.
     * @return The prefixed string surrounded with parentheses, or <code>null</code> if the
     *         query is <code>null</code>.
     */
    public static String wrapWithPrefix(String prefix, String query) {

        String result = null;
        // A null query yields null without looking at the prefix.
        if (query != null) {
            StringBuilder buf = new StringBuilder();
            // The prefix and one separating space are written only when this check on the prefix
            // is false. The query is written either way.
            if (!org.apache.commons.lang.StringUtils.isEmpty(prefix)) {
                buf.append(prefix);
                buf.append(' ');
                buf.append(query);
            } else {
                buf.append(query);
            }
            // Parentheses are added last so they enclose the prefix as well as the query; the
            // query "bob" alone gives "(bob)".
            buf.insert(0, '(').append(')');
            result = buf.toString();
        }
        return result;
    }

    /**
     * Normalizes the query string by replacing all runs of white space with a single space character.
     * @param query The query string.
     * @return The normalized (freed from repetitious white space) and trimmed string.
     */
    private String normalize(String query) {
        // Only white space is squashed before trimming: "  a \t b " becomes "a b".
        return replaceRuns(query, null, ' ', true, true).trim();
    }

    /**
     * Replaces any runs of white space and special characters in the provided query string
     * with a single space.
     * @param query The raw query string.
     * @return The string with any special characters replaced.
     */
    public static String escape(String query) {
        // Unlike normalize, the result is not trimmed: "(x)" becomes " x ".
        return replaceRuns(query, specialChars, ' ', true, true);
    }

    /**
     * @return The raw query string.
     */
    public String getRawQuery() {
        return this.rawQuery;
    }

    /**
     * Predicate indicating whether the instance represents an address prefix.
     * @return <code>true</code> if the instance is an address related term.
     */
    public boolean isAddress() {
        return isAddressPrefix(false);
    }

    /**
     * Predicate indicating whether the instance, or an empty prefix, represents an email address
     * prefix.
     * @param checkEmptyPrefix Should the check include the empty prefix if found?
     * @return <code>true</code> if the instance is an address related term.
     */
    public boolean isAddressPrefix(boolean checkEmptyPrefix) {
        String pre = (this.prefix != null)
                ? this.prefix
                : ((checkEmptyPrefix) ? this.emptyPrefix : null);

        return (pre != null &&
                ("from:".equalsIgnoreCase(pre) ||
                 "to:".equalsIgnoreCase(pre) ||
                 "with:".equalsIgnoreCase(pre)));
    }

    /**
     * Predicate indicating whether the instance contains a term with the provided prefix.
     * @param prefix The prefix to check for.
     * @return <code>true</code> if the instance contains the provided prefix.
     */
    public boolean isPrefix(String prefix) {
        return matchesPrefix(prefix, false);
    }

    /**
     * Predicate indicating whether the instance's prefix, or the empty prefix if there is no
     * prefix, matches the provided prefix.
     * @param prefix The prefix to check for.
     * @param checkEmptyPrefix Should the check include the empty prefix if found?
     * @return <code>true</code> if the instance or an empty prefix matches the provided prefix.
     */
    public boolean matchesPrefix(String prefix, boolean checkEmptyPrefix) {
        boolean result = false;

        if (prefix != null) {
            // The constructor sets either prefix or emptyPrefix, never both. A null argument, or a
            // term with neither set, gives false.
            String p = (this.prefix != null)
                    ? this.prefix
                    : ((checkEmptyPrefix) ? this.emptyPrefix : null);
            result = prefix.equalsIgnoreCase(p);
        }

        return result;
    }

    /**
     * @return The empty prefix (if found) or null.
     */
    public String getEmptyPrefix() {
        return this.emptyPrefix;
    }

    /**
     * Formats the provided query as a cleaned up, normalized, value with the optional prefix
     * applied.
     * @param prefix The prefix (empty if none required).
     * @return The formatted, ready-to-use query.
     */
    public String formatValue(String prefix) {
        String result = null;

        // prefix must not be null; pass "" for no prefix. A matching prefix is followed only by
        // the cleaned value. Otherwise the prefix is written before the whole escaped term, inside
        // the parentheses.
        if (prefix.length() > 0) {
            if (isPrefix(prefix)) {
                result = QueryTerm.wrapWithPrefix(prefix, this.value);
            } else {
                StringBuilder buf = new StringBuilder(prefix);
                // For the term "from:bob" formatted with "body:", the escaped text is "from bob",
                // because ':' is a special character.
                buf.append(' ').append(this.escaped);
                result = QueryTerm.wrapWithPrefix(null, buf.toString());
            }
        } else {
            result = QueryTerm.wrapWithPrefix(null, this.escaped);
        }

        return result;
    }

    /**
     * @return The prefix, if found, or <code>null</code>.  Includes the ':' character and is
     * lower-cased.
     */
    public String getPrefix() {
        return this.prefix;
    }

    /**
     * @return The value following the prefix with special characters replaced by spaces.
     * <code>null</code> if the instance does not contain a (usable) prefix.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @return The spaced text following the prefix, or <code>null</code> if there is no
     * (usable) prefix.
     */
     public String getRemainder() {
         return this.remainder;
    }

    /**
     * @return The normalized query string, with white space squashed.
     */
    public String getNormalized() {
        return this.normalized;
    }

    /**
     * @return The normalized query string, with runs of white space and delimiters squashed.
     */
    public String getSpaced() {
        return this.spaced;
    }

    /**
     * @param prefix The relevant prefix.
     * @return The text without the prefix if one was found, or the <code>spaced</code> text if not.
     */
    public String textFor(String prefix) {
        // remainder is the spaced text after the colon and may start with a space.
        return isPrefix(prefix) ? this.remainder : this.spaced;
    }

    /**
     * @return The normalized query string with runs of white space and special characters
     * replaced by a single space.
     */
    public String getEscaped() {
        return this.escaped;
    }
}
