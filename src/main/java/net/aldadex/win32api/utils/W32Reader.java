/*
 * Parses Windows binary structures from a ByteBuffer, reading them little-endian when the reader
 * builds the buffer itself. Each read advances the buffer's position, and seek moves it directly.
 * Length-prefixed blocks come back as new readers over a copy of their bytes, so nested structures
 * can be parsed without touching the parent's position. Strings come zero-terminated or
 * length-prefixed in ANSI or UTF-16, and there are readers for GUIDs, FILETIME dates, flag sets
 * and hotkeys.
 */
package net.aldadex.win32api.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import net.aldadex.win32api.W32HotKey;
import net.aldadex.win32api.consts.W32KeyModifier;

public class W32Reader {

    private static final int STR_BUFFER = 4096;

    /**
     * Milliseconds from the FILETIME epoch to the Java epoch.
     */
    private static final long FILETIME_BASE = 11644473600000L;

    private final ByteBuffer buffer;

    /**
     * Uses the buffer as it is given, with its own byte order and position. Unlike the other
     * constructors, this one does not switch it to little-endian.
     */
    public W32Reader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public W32Reader(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public W32Reader(InputStream istream) throws IOException {
        // Reads the stream to its end, however many reads the bytes take to arrive.
        this.buffer = ByteBuffer.wrap(istream.readAllBytes());
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public W32Reader seek(int newPosition) {
        this.buffer.position(newPosition);
        return this;
    }

    public ByteBuffer buffer() {
        return this.buffer;
    }

    /**
     * The int size counts its own 4 bytes, so the reader steps back and copies size bytes starting
     * at the prefix. The returned reader therefore begins at the size field; for example, size 12
     * covers the prefix plus 8 body bytes. A size of 0 returns null, with the position left after
     * the prefix.
     */
    public W32Reader readBlockInt() {
        int size = this.buffer.getInt();
        if (0 == size) {
            return null;
        }
        // Once the prefix is read, the block still needs size - 4 bytes from what remains.
        if (size < 0 || size - 4 > this.buffer.remaining()) {
            throw new BufferUnderflowException();
        }

        byte[] data = new byte[size];
        this.buffer.position(this.buffer.position() - 4);
        this.buffer.get(data);
        return new W32Reader(data);
    }

    public W32Reader readBlockShort() {
        // Works like readBlockInt but with a 2-byte prefix. getShort is signed, so sizes above
        // 32767 come out negative and are rejected.
        int size = this.buffer.getShort();
        if (0 == size) {
            return null;
        }
        if (size < 0 || size - 2 > this.buffer.remaining()) {
            throw new BufferUnderflowException();
        }

        byte[] data = new byte[size];
        this.buffer.position(this.buffer.position() - 2);
        this.buffer.get(data);
        return new W32Reader(data);
    }

    public byte[] readBytes(int n) {
        byte[] array = new byte[n];
        this.buffer.get(array);
        return array;
    }

    /**
     * Collects bytes up to a zero byte, which is consumed but not kept, and decodes them with the
     * platform's default charset. Without a terminator, get throws BufferUnderflowException at the
     * end of the buffer.
     */
    public String readStringA() {
        byte[] array = new byte[STR_BUFFER];
        int i = 0;
        byte b;

        while (0 != (b = this.buffer.get())) {
            if (i == array.length) {
                array = Arrays.copyOf(array, array.length * 2);
            }
            array[i++] = b;
        }

        return new String(array, 0, i, Charset.defaultCharset());
    }

    public String readStringW() {
        byte[] array = new byte[STR_BUFFER];
        int i = 0;

        while (true) {
            byte lo = this.buffer.get();
            byte hi = this.buffer.get();
            // the two terminating zero bytes are not part of the string
            if (0 == lo && 0 == hi) {
                break;
            }
            // Two bytes are stored per pass, so the check needs room for both.
            if (i + 2 > array.length) {
                array = Arrays.copyOf(array, array.length * 2);
            }
            array[i++] = lo;
            array[i++] = hi;
        }

        return new String(array, 0, i, StandardCharsets.UTF_16LE);
    }

    public String readPStringA() {
        // The short count is in bytes, and no terminator follows the data.
        int n = this.buffer.getShort();
        if (n < 0 || n > this.buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[n];
        this.buffer.get(data);
        return new String(data, Charset.defaultCharset());
    }

    public String readPStringW() {
        int n = this.buffer.getShort();
        // The count is in UTF-16 code units, so n * 2 bytes are read.
        if (n < 0 || n * 2 > this.buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[n * 2];
        this.buffer.get(data);
        return new String(data, StandardCharsets.UTF_16LE);
    }

    public String readCLSID() {
        // The first three GUID fields follow the buffer's byte order, while the last 8 bytes are
        // taken as they are. Because %X formats a negative Short by adding 2^16, data2 and data3
        // still print as exactly 4 digits.
        int data1 = this.buffer.getInt();
        short data2 = this.buffer.getShort();
        short data3 = this.buffer.getShort();
        byte[] data4 = this.readBytes(8);

        StringBuilder builder = new StringBuilder(36);
        builder.append(
                String.format("%08X-%04X-%04X-",
                        data1,
                        data2,
                        data3));

        for (int i = 0; i < 8; i++) {
            // A dash after the first two bytes of data4 gives the usual 8-4-4-4-12 grouping.
            if (i == 2) {
                builder.append('-');
            }

            builder.append(String.format("%02X", data4[i] & 0xff));
        }

        return builder.toString();
    }

    public Date readFILETIME() {
        // Divides the 100 ns tick count by 10000 to get milliseconds, then shifts it to the Java
        // epoch.
        return new Date(this.buffer.getLong() / 10000 - FILETIME_BASE);
    }

    public <E extends Enum<E>> W32EnumSet<E> readFlagsInt(Class<E> type) {
        return new W32EnumSet<>(type, this.buffer.getInt());
    }

    public <E extends Enum<E>> W32EnumSet<E> readFlagsByte(Class<E> type) {
        // The & 0xff stops the byte from being sign-extended. W32EnumSet then drops any bits that
        // no constant stands for.
        return new W32EnumSet<>(type, this.buffer.get() & 0xff);
    }

    public W32HotKey readHotKey() {
        // Reads the key code byte first and the modifier flag byte second.
        int scancode = this.buffer.get() & 0xff;
        W32EnumSet<W32KeyModifier> modifier = this.readFlagsByte(W32KeyModifier.class);

        return new W32HotKey(modifier, scancode);
    }

}
