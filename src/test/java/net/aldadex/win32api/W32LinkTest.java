/*
 * Tests W32Link.read on a sample file and on link files assembled byte by byte in a temporary
 * folder. The link helper writes the fixed header with only the flags and show command set,
 * appends an optional LinkInfo block that info builds from volume and network blocks, and then the
 * counted strings. Each test writes its bytes to the same test.lnk through read, so a relative
 * path in a link resolves against that folder.
 */
package net.aldadex.win32api;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;

import net.aldadex.win32api.consts.W32DriveType;
import net.aldadex.win32api.consts.W32FileAttribute;
import net.aldadex.win32api.consts.W32WindowState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class W32LinkTest {

    private static final int HAS_LINK_INFO = 0x02;
    private static final int HAS_NAME = 0x04;
    private static final int HAS_RELATIVE_PATH = 0x08;
    private static final int HAS_ARGUMENTS = 0x20;
    private static final int HAS_ICON_LOCATION = 0x40;
    private static final int IS_UNICODE = 0x80;

    @TempDir
    Path dir;

    @Test
    void readsTheSampleLink() throws Exception {
        W32Link link = new W32Link().read(Paths.get("src/test/resources/sample.lnk"));

        assertEquals(Paths.get("C:\\Windows\\notepad.exe"), link.getTargetPath());
        assertEquals("/A readme.txt", link.getArguments());
        assertEquals("C:\\Users\\Public", link.getWorkingDir());
        assertEquals("Text editor", link.getComment());
        assertEquals(Paths.get("%SystemRoot%\\system32\\shell32.dll"), link.getIconLocation());
        assertEquals(2, link.getIconIndex());
        assertEquals("Ctrl+Alt+N", link.getHotkey().toString());
        assertEquals(W32WindowState.SHOW_MAXIMIZED, link.getShowCommand());
        assertEquals(Date.from(Instant.parse("2021-03-04T05:06:07Z")), link.getTargetCTime());
        assertEquals(Date.from(Instant.parse("2024-01-02T03:04:05Z")), link.getTargetATime());
        assertEquals(Date.from(Instant.parse("2022-06-07T08:09:10Z")), link.getTargetWTime());
        assertEquals(201216, link.getTargetFileSize());
        assertEquals(EnumSet.of(W32FileAttribute.ARCHIVE), link.getTargetAttributes());
        assertEquals(W32DriveType.FIXED, link.getVolumeType());
        assertEquals(0x1234ABCD, link.getVolumeSerial());
        assertEquals("System", link.getVolumeLabel());
    }

    @Test
    void readsAnsiAndUnicodeStringsAndBothVolumeLabelForms() throws Exception {
        // Without IS_UNICODE the strings are single bytes in the default charset; they are read in
        // flag order, so the first string is the comment and the second the arguments, and the
        // absent working directory reads as an empty string.
        W32Link ansi = read(link(HAS_LINK_INFO | HAS_NAME | HAS_ARGUMENTS, 1,
                info(volume("Data", false), "D:\\x.txt", new byte[0], ""), "note", "-v"));
        assertEquals("note", ansi.getComment());
        assertEquals("-v", ansi.getArguments());
        assertEquals("", ansi.getWorkingDir());
        assertEquals("Data", ansi.getVolumeLabel());
        assertEquals(W32WindowState.SHOW_NORMAL, ansi.getShowCommand());

        W32Link wide = read(link(HAS_LINK_INFO | HAS_NAME | IS_UNICODE, 7,
                info(volume("Dätä", true), "D:\\x.txt", new byte[0], ""), "nöte"));
        assertEquals("nöte", wide.getComment());
        assertEquals("Dätä", wide.getVolumeLabel());
        assertEquals(W32WindowState.SHOW_MIN_NOACTIVE, wide.getShowCommand());
    }

    @Test
    void targetPathTakesExistingRelativePathThenLocalBasePathThenNetworkName() throws Exception {
        byte[] local = info(volume("", false), "C:\\app\\run.exe", new byte[0], "");
        // run.exe does not yet exist beside test.lnk, so the target falls back to the local base
        // path from the LinkInfo.
        W32Link missing = read(link(HAS_LINK_INFO | HAS_RELATIVE_PATH, 1, local, "run.exe"));
        assertEquals(Paths.get("C:\\app\\run.exe"), missing.getTargetPath());
        // without an icon location the icon is the target's
        assertEquals(missing.getTargetPath(), missing.getIconLocation());

        Files.createFile(dir.resolve("run.exe"));
        // Once the file exists next to the link, the relative path wins and is returned absolute.
        assertEquals(dir.resolve("run.exe").toAbsolutePath(), read(link(HAS_LINK_INFO | HAS_RELATIVE_PATH, 1,
                local, "run.exe")).getTargetPath());

        // The empty volume block leaves the volume bit clear and the network block sets the other,
        // so the target is the network name joined with the suffix.
        W32Link network = read(link(HAS_LINK_INFO, 1, info(new byte[0], "", network("\\\\server\\share"), "run.exe")));
        assertEquals(Paths.get("\\\\server\\share", "run.exe"), network.getTargetPath());
    }

    @Test
    void linkWithoutLinkInfoGivesVolumeDefaults() throws Exception {
        W32Link link = read(link(0, 1, null));
        assertEquals(W32DriveType.UNKNOWN, link.getVolumeType());
        assertEquals(0, link.getVolumeSerial());
        assertEquals("", link.getVolumeLabel());
        assertNull(link.getTargetPath());
        assertNull(link.getIconLocation());
    }

    @Test
    void rejectsAFileWithAnotherClsid() throws Exception {
        byte[] data = link(0, 1, null);
        // Byte 4 is the first byte of the CLSID, whose little-endian first field 0x00021401 starts
        // with 0x01; zeroing it is enough for read to reject the file.
        data[4] = 0;
        assertThrows(IOException.class, () -> read(data));
    }

    private W32Link read(byte[] data) throws IOException {
        Path file = Files.write(dir.resolve("test.lnk"), data);
        return new W32Link().read(file);
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ansi(String text) {
        return (text + "\0").getBytes(Charset.defaultCharset());
    }

    /**
     * A header holding flags and show command, the link info when given, then the strings.
     */
    private static byte[] link(int flags, int showCommand, byte[] info, String... strings) {
        // Header fields in order: size 0x4C, the 16-byte CLSID, flags, file attributes, three
        // FILETIMEs left at zero, file size, icon index, show command, hotkey and 10 reserved
        // bytes, 4+16+4+4+24+4+4+4+2+10 = 76 bytes in all.
        ByteBuffer out = buffer(1024).putInt(0x4C).putInt(0x00021401).putInt(0)
                .put(new byte[] {(byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46})
                .putInt(flags).putInt(0).putLong(0).putLong(0).putLong(0).putInt(0).putInt(0)
                .putInt(showCommand).putShort((short) 0).put(new byte[10]);
        if (null != info) {
            out.put(info);
        }
        for (String text : strings) {
            // Each string is prefixed by its length in characters, not bytes, and has no
            // terminator; in Unicode each character takes two bytes.
            out.putShort((short) text.length());
            out.put(0 != (flags & IS_UNICODE) ? text.getBytes(UTF_16LE) : text.getBytes(Charset.defaultCharset()));
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static byte[] info(byte[] volume, String basePath, byte[] network, String suffix) {
        byte[] base = ansi(basePath);
        // The 0x1C-byte LinkInfo header is seven ints: total size, header size, flags, then the
        // offsets of the volume block, local base path, network block and suffix, each counted
        // from the start of LinkInfo.
        int networkAt = 0x1C + volume.length + base.length;
        int suffixAt = networkAt + network.length;
        ByteBuffer out = buffer(suffixAt + ansi(suffix).length);
        // Flag bit 1 marks a volume block with base path and bit 2 a network block; an empty array
        // leaves its bit clear though its offset is still written.
        out.putInt(out.capacity()).putInt(0x1C).putInt((volume.length > 0 ? 1 : 0) | (network.length > 0 ? 2 : 0))
                .putInt(0x1C).putInt(0x1C + volume.length).putInt(networkAt).putInt(suffixAt)
                .put(volume).put(base).put(network).put(ansi(suffix));
        return out.array();
    }

    private static byte[] volume(String label, boolean unicode) {
        byte[] text = unicode ? (label + "\0").getBytes(UTF_16LE) : ansi(label);
        // The wide form adds a fifth int, making a 20-byte header; in both forms the label offset
        // holds the header size, so the label follows at once.
        int header = unicode ? 20 : 16;
        ByteBuffer out = buffer(header + text.length);
        out.putInt(out.capacity()).putInt(3).putInt(0x1234ABCD).putInt(header);
        if (unicode) {
            out.putInt(header);
        }
        return out.put(text).array();
    }

    /**
     * A network block that also holds the name in its wide form.
     */
    private static byte[] network(String name) {
        byte[] wide = (name + "\0").getBytes(UTF_16LE);
        // Seven ints make a 28-byte header: size, flags 0, name offset 28, device offset 0,
        // provider type 0, the offset of the wide name just past the ANSI one, and a zero wide
        // device offset.
        ByteBuffer out = buffer(28 + ansi(name).length + wide.length);
        out.putInt(out.capacity()).putInt(0).putInt(28).putInt(0).putInt(0)
                .putInt(28 + ansi(name).length).putInt(0).put(ansi(name)).put(wide);
        return out.array();
    }
}
