/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.collection.maps;

import java.util.Map;

/**
 * Read-only map keyed by int.
 */
public final class IntMap<V> {

    private final Map<Integer, V> mValues;

    public IntMap(Map<Integer, V> values) {
        mValues = values;
    }

    /**
     * Returns null when the key is absent.
     */
    public V get(int key) {
        return mValues.get(key);
    }
}
