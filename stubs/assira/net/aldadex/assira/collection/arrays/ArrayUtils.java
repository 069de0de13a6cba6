/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.collection.arrays;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Lexicographic order; a proper prefix comes first.
     */
    public static int compare(int[] a, int[] b) {
        return Arrays.compare(a, b);
    }
}
