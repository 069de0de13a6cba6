/*
 * Checks that the valueOf(int) lookups on W32NetworkProviderType and W32WindowState return the
 * constant with that numeric value, and null for a value with no constant, as 0x00280000 and 2
 * show.
 */
package net.aldadex.win32api.consts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConstantsByValueTest {

    @Test
    void networkProviderTypeByValue() {
        assertEquals(W32NetworkProviderType.AVID, W32NetworkProviderType.valueOf(0x001A0000));
        assertEquals(W32NetworkProviderType.EXTENDNET, W32NetworkProviderType.valueOf(0x00290000));
        assertNull(W32NetworkProviderType.valueOf(0x00280000));
    }

    @Test
    void windowStateByValue() {
        assertEquals(W32WindowState.SHOW_NORMAL, W32WindowState.valueOf(1));
        assertEquals(W32WindowState.SHOW_MAXIMIZED, W32WindowState.valueOf(3));
        assertEquals(W32WindowState.SHOW_MIN_NOACTIVE, W32WindowState.valueOf(7));
        assertNull(W32WindowState.valueOf(2));
    }
}
