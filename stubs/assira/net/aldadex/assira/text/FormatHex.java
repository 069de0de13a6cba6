/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.text;

import java.util.HexFormat;

public final class FormatHex {

    private FormatHex() {
    }

    /**
     * The bytes as upper-case hex digits, two a byte, without separators.
     */
    public static String format(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }
}
