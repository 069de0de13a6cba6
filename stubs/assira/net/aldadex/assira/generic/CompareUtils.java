/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.generic;

import java.util.Objects;

public final class CompareUtils {

    private CompareUtils() {
    }

    /**
     * Null-safe equality.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
