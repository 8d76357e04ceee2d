/*
 * Computes the edit distance, where each insertion, deletion or substitution costs one, keeping
 * only two rows of the table; a null argument throws.
 */
package com.ixreto.util.text;

public class LevenshteinDistance {

    public static int distance(String a, String b) {

        if (a.equals(b))
            return 0;

        if (a.length() == 0)
            return b.length();

        if (b.length() == 0)
            return a.length();
        int[] v0 = new int[b.length() + 1];
        int[] v1 = new int[b.length() + 1];

        for (int i = 0; i < v0.length; i++) {
            v0[i] = i;
        }

        for (int i = 0; i < a.length(); i++) {
            v1[0] = i + 1;

            for (int j = 0; j < b.length(); j++) {

                int cost = (a.charAt(i) == b.charAt(j)) ? 0 : 1;
                // Takes the cheapest of insertion, deletion and substitution-or-match; for
                // example, "cat" against "cut" yields 1.
                v1[j + 1] = Math.min(v1[j] + 1, v0[j + 1] + 1);
                v1[j + 1] = Math.min(v1[j + 1], v0[j] + cost);

            }

            for (int j = 0; j < v0.length; j++) {
                v0[j] = v1[j];
            }
        }

        return v1[b.length()];
    }


}
