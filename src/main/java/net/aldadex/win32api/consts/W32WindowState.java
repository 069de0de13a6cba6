package net.aldadex.win32api.consts;

import net.aldadex.assira.collection.maps.IntMap;
import net.aldadex.assira.generic.EnumUtils;

@SuppressWarnings("AbbreviationAsWordInName")
public enum W32WindowState {
    /**
     * Values are not contiguous (1, 3, 7), so ordinals cannot stand in for them. Lookup goes
     * through MAP.
     */
    SHOW_NORMAL(1),
    SHOW_MAXIMIZED(3),
    SHOW_MIN_NOACTIVE(7);

    private static final IntMap<W32WindowState> MAP
            = EnumUtils.intmap(W32WindowState.class, e -> e.value);

    private final int value;

    W32WindowState(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public static W32WindowState valueOf(int value) {
        return MAP.get(value);
    }
}
