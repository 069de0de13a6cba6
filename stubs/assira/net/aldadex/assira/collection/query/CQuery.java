/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.collection.query;

import java.util.stream.Stream;

/**
 * Query over a collection.
 */
public interface CQuery<T> {

    Stream<T> stream();
}
