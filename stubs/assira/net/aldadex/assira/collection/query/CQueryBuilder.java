/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.collection.query;

import java.util.Collection;

public final class CQueryBuilder {

    private CQueryBuilder() {
    }

    /**
     * The query streams the given collection itself, not a copy.
     */
    public static <T> CQuery<T> fromCollection(Collection<T> values) {
        return values::stream;
    }
}
