/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.generic;

import java.util.Arrays;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.aldadex.assira.collection.maps.IntMap;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Maps every constant of type under its key; two constants with one key throw
     * IllegalStateException.
     */
    public static <E extends Enum<E>> IntMap<E> intmap(Class<E> type, ToIntFunction<E> key) {
        return new IntMap<>(Arrays.stream(type.getEnumConstants())
                .collect(Collectors.toMap(key::applyAsInt, e -> e)));
    }
}
