/*
 * Tests W32Reader, which holds bytes from an array or a stream and reads little-endian fields from
 * them: size-prefixed blocks, NUL-terminated and count-prefixed strings in single-byte and
 * UTF-16LE form, CLSIDs, FILETIMEs and hotkeys. Reads past the end surface as
 * BufferUnderflowException.
 */
package net.aldadex.win32api.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.BufferUnderflowException;
import java.util.Date;
import java.util.EnumSet;

import net.aldadex.win32api.W32HotKey;
import net.aldadex.win32api.consts.W32KeyModifier;

import org.junit.jupiter.api.Test;

class W32ReaderTest {

    /**
     * Takes ints so that values such as 0xFF can be written without casts; each is narrowed to its
     * low byte.
     */
    private static W32Reader reader(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new W32Reader(data);
    }

    @Test
    void readsLittleEndianFieldsFromAStream() throws Exception {
        W32Reader reader = new W32Reader(new ByteArrayInputStream(new byte[] {0x78, 0x56, 0x34, 0x12}));
        assertEquals(0x12345678, reader.buffer().getInt());
        // available() and one read() give only the first stream's two bytes
        reader = new W32Reader(new SequenceInputStream(new ByteArrayInputStream(new byte[] {0x78, 0x56}),
                new ByteArrayInputStream(new byte[] {0x34, 0x12})));
        // The reader has to keep reading to the end of the stream, or getInt would underflow on
        // two bytes.
        assertEquals(0x12345678, reader.buffer().getInt());
    }

    @Test
    void readsBlocksWithTheirSizePrefix() {
        W32Reader blocks = reader(6, 0, 0, 0, 1, 2, 4, 0, 9, 9, 0, 0);
        // The 4-byte size 6 counts the prefix too, so the block is 6,0,0,0,1,2 and its buffer
        // starts back at the prefix.
        W32Reader block = blocks.readBlockInt();
        assertArrayEquals(new byte[] {6, 0, 0, 0, 1, 2}, block.buffer().array());
        assertEquals(6, block.buffer().getInt());
        // Next, the 2-byte size 4 takes 4,0,9,9; the remaining 0,0 is a size of zero, which gives
        // null.
        assertEquals(4, blocks.readBlockShort().buffer().array().length);
        assertNull(blocks.readBlockShort());

        assertNull(reader(0, 0, 0, 0).readBlockInt());
        assertThrows(BufferUnderflowException.class, () -> reader(9, 0, 0, 0, 1).readBlockInt());
        assertThrows(BufferUnderflowException.class, () -> reader(9, 0, 1).readBlockShort());
    }

    @Test
    void readsTerminatedAndCountedStrings() {
        W32Reader strings = reader('A', 'B', 0, 'C', 0, 0, 0, 2, 0, 'x', 'y', 1, 0, 'z', 0);
        // "AB" ends at the first 0; "C" is the UTF-16 unit C,0 ended by 0,0; "xy" has a 2-byte
        // count of 2 bytes; "z" has a count of 1 character, so it spans two bytes.
        assertEquals("AB", strings.readStringA());
        assertEquals("C", strings.readStringW());
        assertEquals("xy", strings.readPStringA());
        assertEquals("z", strings.readPStringW());

        assertThrows(BufferUnderflowException.class, () -> reader('A').readStringA());
        assertThrows(BufferUnderflowException.class, () -> reader(3, 0, 'a').readPStringA());
        assertThrows(BufferUnderflowException.class, () -> reader(2, 0, 'a', 0).readPStringW());
    }

    @Test
    void readsClsidFiletimeAndHotkey() {
        W32Reader reader = reader(0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0xFF, 0xC0,
                0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46,
                0x00, 0x80, 0x3E, 0xD5, 0xDE, 0xB1, 0x9D, 0x01,
                0x41, 0x03);
        // The first three groups are stored little-endian, so 01 14 02 00 prints as 00021401 and
        // FF C0 as C0FF, while the last eight bytes print in stored order.
        assertEquals("00021401-0000-C0FF-C000-000000000046", reader.readCLSID());
        // 0x019DB1DED53E8000 is the number of 100 ns ticks from 1601 to 1970, so it maps to the
        // Unix epoch.
        assertEquals(new Date(0), reader.readFILETIME());
        W32HotKey hotkey = reader.readHotKey();
        assertEquals('A', hotkey.getScanCode());
        // The first hotkey byte 0x41 is the key, and the second, 0x03, sets modifier bits 0 and 1,
        // SHIFT and CONTROL.
        assertEquals(EnumSet.of(W32KeyModifier.SHIFT, W32KeyModifier.CONTROL), hotkey.getModifiers());
    }
}
