/*
 * Tests that two W32SharedMemory instances of one name map the same 64 bytes: the first creates
 * the mapping and reports exists() false, the second finds it, a fresh mapping reads as zeros, a
 * write through one shows through the other, and the name is gone once both are closed.
 */
package net.aldadex.win32api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class W32SharedMemoryTest {

    @Test
    void instancesOfOneNameShareTheirBytesWhileOpen() {
        String name = "W32SharedMemoryTest";
        try (W32SharedMemory first = new W32SharedMemory(name, 64)) {
            assertFalse(first.exists());
            assertTrue(W32SharedMemory.exists(name, 64));
            try (W32SharedMemory second = new W32SharedMemory(name, 64)) {
                assertTrue(second.exists());
                assertEquals(0, second.buffer().getLong(56));
                first.buffer().putInt(8, 42);
                assertEquals(42, second.buffer().getInt(8));
            }
        }
        assertFalse(W32SharedMemory.exists(name, 64));
    }
}
