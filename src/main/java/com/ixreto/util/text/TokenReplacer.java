package com.ixreto.util.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replaces occurrences of the oneline tokens in a text with the template entry at the same index,
 * working left to right.
 */
public class TokenReplacer {

    /**
     * Records every position in the passed text where one token of the oneline list matches.
     * The HashMap will eventually have a set of index positions with a list of tokens to replace.
     * Where several tokens match at one position, the alphabetically highest one is used
     * (see maxStringIndex) to replace the text at that position.
     * The TreeMap in buildReplacement orders the positions by key before the
     * replaced values are put into a StringBuilder.
     *
     * @param text           - passed text
     * @param tokens         - oneline list
     * @param tokenIndex     - index of the token to look for in the oneline list
     * @param indexInOneline - map from position in text to the indices of the tokens matching there
     */

    private static void recordMatches(String text, String[]/*oneline list*/ tokens, int tokenIndex/*index in oneline tokens list*/, HashMap<Integer/*position in text*/, ArrayList<Integer>/*index in oneline tokens list */> indexInOneline) {

        String token = tokens[tokenIndex];
        int lengthToken = token.length();
        int lengthText = text.length();
        // The scan tries every start position, so overlapping occurrences are all recorded. For
        // example, "aa" in "aaa" is recorded at 0 and 1, and buildReplacement drops the later one.
        for (int pos = 0; pos <= (lengthText - lengthToken); pos++) {
            int tokenIndexText = 0;
            for (; tokenIndexText < lengthToken
                    && text.charAt(pos + tokenIndexText) == token.charAt(tokenIndexText);
                 tokenIndexText++)
            /*continue...*/
            {
            }

            // Compare to see if the token and text was an exact match
            if (tokenIndexText == lengthToken) {
                ArrayList<Integer> al = indexInOneline.get(pos);
                if (null == al) {
                    al = new ArrayList<Integer>();
                }
                al.add(tokenIndex);
                indexInOneline.put(pos, al);
            }
        }
    }

    /**
     * Performs an alphabetic bubble sort of the tokens matching at one position.
     * The alphabetically highest token is accepted as the replacement candidate.
     * This means that "201" would be chosen over "2001".
     *
     * @param tokens       - oneline list
     * @param matchIndices - indices in the oneline list of the tokens matching at one position
     * @return the index of the alphabetically highest token
     */

    private static int maxStringIndex(String[] tokens/*oneline list*/, ArrayList<Integer/*oneline index*/> matchIndices) {
        // Every token matching at one position is a prefix of the text there, so of two such
        // tokens one is a prefix of the other, and compareTo ranks the longer one higher. The
        // highest is therefore the longest match. The list is sorted in place, and the caller
        // relies on that.
        int listCount = matchIndices.size();

        int i = 0;
        for (int j = 0; j < listCount; j++) {
            for (int k = j + 1; k < listCount; k++) {
                if (tokens[matchIndices.get(j)/*list index*/].compareTo(tokens[matchIndices.get(k)/*list index*/]) < 0)/*k is larger*/ {
                    i = matchIndices.get(j);
                    matchIndices.set(j, matchIndices.get(k));
                    matchIndices.set(k, i);
                }
            }
        }


        // matchIndices sorted into descent order alphabetically.
        return matchIndices.get(0);
    }

    /**
     * Replaces every "/" and "?" with "-" and keeps at most limit characters. For example, "a/b?c"
     * with limit 3 gives "a-b". A negative limit throws.
     */
    public static String sanitizeAndTruncate(String phValue,int limit) {
        int lengthph = phValue.length();
        String replacePh = phValue.replaceAll("/", "-");
        // The "?" is escaped because it is a regex quantifier. Each swap is one character for one,
        // so the length measured before it still holds.
        String sanitizedPh = replacePh.replaceAll("\\?", "-");
        if(lengthph<=limit)
            return sanitizedPh;
        return sanitizedPh.substring(0,limit);
    }
    /**
     * Null text or tokens gives null, and null replacements return the text unchanged. Lists of
     * different length are cut to the shorter one, except that a single template entry replaces
     * every token.
     */
    public static String replaceTokens(String text, String[]/*oneline list*/ tokens, String[]/*template list*/ replacements) {
        int lengthOneline = 0;
        if (null == text) {
            return null;
        }
        if (null == tokens) {
            return null;
        }
        if (null == replacements) {
            return text;
        }
        lengthOneline = tokens.length;
        int lengthTemplate = replacements.length;
        // Where the oneline and template lists differ in length, the longer one is truncated.
        if (lengthOneline != lengthTemplate) {
            // The oneline list is truncated to match the template tokens size
            if (lengthOneline > lengthTemplate) {
                // With an empty template list the tokens are cut to none, so nothing matches and
                // the text comes back unchanged.
                if (1 != lengthTemplate) { // If that size is 1 the template is a simple replacement
                    String[] trimmedTokens = new String[lengthTemplate];
                    for (int i = 0; i < lengthTemplate; i++) {
                        trimmedTokens[i] = tokens[i];
                    }
                    tokens = trimmedTokens; // reassign
                }
            } else if (lengthTemplate > lengthOneline) {
                String[] trimmedReplacements = new String[lengthOneline];
                for (int i = 0; i < lengthOneline; i++) {
                    trimmedReplacements[i] = replacements[i];
                }
                replacements = trimmedReplacements;
            } else
            {
                tokens = null;
                replacements = null;
            }
        }

        return buildReplacement(text, tokens, replacements);

    }

    /**
     * Collects every match position, then rebuilds the text left to right, using the longest token
     * matched at each position.
     */
    private static String buildReplacement(String text/*passed text*/, String[]/*oneline list*/ tokens, String[]/*template list*/ replacements) {

        // Position of the previous match in the text parameter
        int matchCount = 0;
        HashMap<Integer/*position in text*/, ArrayList<Integer>/*indices in oneline list*/> textIndices = new HashMap<Integer, ArrayList<Integer>>();
        for (int i = 0; i < tokens.length; i++) {
            recordMatches(text, tokens, i, textIndices);
        }

        // Stage and order the matches with respect to positions in the text parameter
        int offsetFromToken = 0; // position in text
        // This always equals sb.length(), so each insert below acts as an append.
        int offsetFromReplacement = 0; // position in builder
        StringBuilder sb = new StringBuilder();

        // The TreeMap iterates positions in ascending order, which the left-to-right copy below
        // requires.
        TreeMap<Integer, ArrayList<Integer>> stagedReplacementTokens = new TreeMap<Integer, ArrayList<Integer>>(textIndices);

        for (Map.Entry<Integer, ArrayList<Integer>> entry : stagedReplacementTokens.entrySet()) {
            // pos offset
            Integer key = entry.getKey();
            // A match that starts inside text already consumed by an earlier replacement is
            // dropped.
            if (key >= offsetFromToken) {
                if (key > offsetFromToken) {// copy the unmatched text before this position
                    int keyLength = (key - offsetFromToken);
                    for (int i = 0; i < keyLength; i++) {
                        sb.insert(offsetFromReplacement, text.charAt(offsetFromToken));
                        offsetFromToken++;
                        offsetFromReplacement++;
                    }
                }
                ArrayList<Integer> positions = entry.getValue();
                int positionsSize = positions.size();
                String replacementToken = "";
                int tokenLength = 0;
                if (1 == positionsSize) {
                    // Match for one replacement
                    if (replacements.length > 1) {
                        // The same index selects from both lists, so the lists must be aligned
                        // entry for entry.
                        replacementToken = replacements[positions.get(0)];
                    }
                    else if(1 == replacements.length){ // Check for single item list
                        replacementToken = replacements[0];
                    }

                    sb.insert(offsetFromReplacement,replacementToken);
                    String tokenSubstitution = tokens[positions.get(0)/*matching index*/];
                    // text offsets do not track the token replacements
                    offsetFromReplacement = (offsetFromReplacement+replacementToken.length());
                    tokenLength = tokenSubstitution.length();
                } else {
                    // several tokens match at this position
                    int maxIndex = TokenReplacer.maxStringIndex(tokens, positions);
                    // Build replacement String
                    if (replacements.length > 1) {

                        // maxStringIndex sorted positions in descending order, so get(0) is the
                        // same index as maxIndex.
                        replacementToken = replacements[positions.get(0)];
                    }
                    else if (1 == replacements.length) // Check for single item list
                    {
                        replacementToken = replacements[0];
                    }
                    String tokenSubstitution = tokens[maxIndex];
                    sb.insert(offsetFromReplacement,replacementToken);

                    offsetFromReplacement = (offsetFromReplacement + replacementToken.length());
                    tokenLength = tokenSubstitution.length();
                }
                // The source offset advances by the matched token's length, not the replacement's,
                // since the two can differ.
                offsetFromToken = (offsetFromToken+tokenLength);
            }
            matchCount = key;

        } // end for parse


        // Resolve the remainder of the positions of the array
        if (matchCount < text.length()) {
            // Copying starts at the first unconsumed source character; with no matches this copies
            // the whole text.
            int i = offsetFromToken;
            for (int j = offsetFromToken; j < text.length(); j++) {
                sb.insert(offsetFromReplacement, text.charAt(i));
                i++;
                offsetFromReplacement++;
            }
        }
        return sb.toString();
    }
}
