/*
 * Checks LevenshteinDistance.distance on fixed pairs: kitten to sitting takes three edits (two
 * substitutions and an insertion), abcd to ab takes two deletions, and the empty string to pass
 * takes its full length of four.
 */
package com.ixreto.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The change-password rule needs more than 3 edits between the old and the new password. */
public class LevenshteinDistanceTest {

    @Test
    public void countsInsertionsDeletionsAndSubstitutions() {
        assertEquals(3, LevenshteinDistance.distance("kitten", "sitting"));
        assertEquals(1, LevenshteinDistance.distance("abc123", "abc124"));
        assertEquals(2, LevenshteinDistance.distance("abcd", "ab"));
        assertEquals(4, LevenshteinDistance.distance("", "pass"));
        assertEquals(0, LevenshteinDistance.distance("same", "same"));
    }
}
