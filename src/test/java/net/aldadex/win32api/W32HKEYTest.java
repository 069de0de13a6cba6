/*
 * Exercises W32HKEY against the live registry under HKEY_CURRENT_USER\Software\W32HKEYTest, each
 * test using its own subkey. The key helper first creates the path through a handle on the hive
 * root with an empty subpath, then returns a handle on that path, so each test starts from a key
 * that exists. The tests pin down the typed setters and getters, the untyped getValue and
 * getValues views, subkey listing, the order deletions need, and the exceptions for missing keys,
 * missing values and type mismatches.
 */
package net.aldadex.win32api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class W32HKEYTest {

    private static W32HKEY key(String path) {
        new W32HKEY(WinReg.HKEY_CURRENT_USER, "", 0).createKey(path);
        return new W32HKEY(WinReg.HKEY_CURRENT_USER, path, 0);
    }

    @Test
    void createKeyTellsWhetherTheKeyIsNew() {
        W32HKEY software = key("Software");
        assertTrue(software.createKey("W32HKEYTest\\Created"));
        // Registry key names compare case-insensitively, so the differently cased path finds the
        // key just made and createKey reports false.
        assertFalse(software.createKey("w32hkeytest\\CREATED"));
        assertTrue(new W32HKEY(software, "W32HKEYTest\\Created").exists());
    }

    @Test
    void writesAndReadsBackEveryValueType() {
        W32HKEY key = key("Software\\W32HKEYTest\\Values");
        key.setString("string", "text");
        key.setExpandableString("expand", "%TEMP%\\x");
        key.setStringArray("multi", List.of("a", "bc"));
        key.setBinaryValue("binary", new byte[] {1, 2, 3});
        key.setInt("int", 0x12345678);
        key.setLong("long", 1L << 40);

        assertEquals("text", key.getString("string"));
        // getString also accepts an expandable value and returns it unexpanded.
        assertEquals("%TEMP%\\x", key.getString("expand"));
        assertEquals("%TEMP%\\x", key.getExpandableString("expand"));
        assertEquals(List.of("a", "bc"), key.getStringArray("multi"));
        assertArrayEquals(new byte[] {1, 2, 3}, key.getBinary("binary"));
        assertEquals(0x12345678, key.getInt("int"));
        assertEquals(1L << 40, key.getLong("long"));

        assertEquals("text", key.getValue("string"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) key.getValue("binary"));
        // getValue yields an Integer for the 32-bit value and a Long for the 64-bit one, which
        // these boxed comparisons depend on.
        assertEquals(0x12345678, key.getValue("int"));
        assertEquals(1L << 40, key.getValue("long"));
        assertNull(key.getValue("missing"));
        // getValue has no form for multi-strings and throws, while getValues below returns them as
        // a List.
        assertThrows(UnsupportedOperationException.class, () -> key.getValue("multi"));

        Map<String, Object> values = key.getValues();
        // Names come back in alphabetical order, not in the order the setters ran.
        assertEquals(List.of("binary", "expand", "int", "long", "multi", "string"), List.copyOf(values.keySet()));
        assertEquals("%TEMP%\\x", values.get("expand"));
        assertEquals(List.of("a", "bc"), values.get("multi"));
        assertEquals(1L << 40, values.get("long"));
    }

    @Test
    void emptyValuesReadBackAsEmpty() {
        W32HKEY key = key("Software\\W32HKEYTest\\Empty");
        key.setString("string", "");
        key.setStringArray("multi", List.of());
        key.setBinaryValue("binary", new byte[0]);

        assertEquals("", key.getString("string"));
        assertEquals(List.of(), key.getStringArray("multi"));
        Map<String, Object> values = key.getValues();
        assertEquals("", values.get("string"));
        assertArrayEquals(new byte[0], (byte[]) values.get("binary"));
        assertArrayEquals(new byte[0], (byte[]) key.getValue("binary"));

        // another program may store a multi-string with no data at all
        HKEYByReference handle = new HKEYByReference();
        // Goes straight through Advapi32 to store a REG_MULTI_SZ with zero bytes of data, not even
        // a terminator.
        Advapi32.INSTANCE.RegOpenKeyEx(WinReg.HKEY_CURRENT_USER, "Software\\W32HKEYTest\\Empty", 0, WinNT.KEY_ALL_ACCESS, handle);
        Advapi32.INSTANCE.RegSetValueEx(handle.getValue(), "none", 0, WinNT.REG_MULTI_SZ, new byte[0], 0);
        Advapi32.INSTANCE.RegCloseKey(handle.getValue());
        assertEquals(List.of(), key.getStringArray("none"));
    }

    @Test
    void listsSubkeysByNameAndAsKeys() {
        W32HKEY parent = key("Software\\W32HKEYTest\\Parent");
        parent.createKey("Beta/Gamma");
        parent.createKey("Alpha");
        // Names are sorted, and a forward slash is part of a key name rather than a separator, so
        // Beta/Gamma is a single child.
        assertEquals(List.of("Alpha", "Beta/Gamma"), parent.getKeyNames());

        List<W32HKEY> keys = parent.getKeys();
        // getKeys keeps the order of getKeyNames, so index 1 is Beta/Gamma; finding the value
        // through the full path shows the returned handle opens the real key.
        keys.get(1).setInt("mark", 1);
        assertTrue(new W32HKEY(WinReg.HKEY_CURRENT_USER, "Software\\W32HKEYTest\\Parent\\Beta/Gamma", 0).exists("mark"));
        assertEquals(List.of(), keys.get(0).getKeyNames());
    }

    @Test
    void deletesValuesAndKeysWithoutSubkeys() {
        W32HKEY key = key("Software\\W32HKEYTest\\Delete");
        key.setInt("value", 1);
        key.createKey("Child\\Grandchild");
        assertTrue(key.exists("value"));
        key.deleteValue("value");
        assertFalse(key.exists("value"));

        // deleteKey refuses a key that still has subkeys with ERROR_ACCESS_DENIED, so the
        // grandchild has to go first.
        Win32Exception denied = assertThrows(Win32Exception.class, () -> key.deleteKey("Child"));
        assertEquals(WinError.ERROR_ACCESS_DENIED, denied.getErrorCode());
        key.deleteKey("Child\\Grandchild");
        key.deleteKey("Child");
        assertFalse(new W32HKEY(key, "Child").exists());
    }

    @Test
    void missingKeysAndValuesAndOtherTypesThrow() {
        W32HKEY missing = new W32HKEY(WinReg.HKEY_CURRENT_USER, "Software\\W32HKEYTest\\Missing", 0);
        assertFalse(missing.exists());
        assertEquals(WinError.ERROR_FILE_NOT_FOUND,
                assertThrows(Win32Exception.class, () -> missing.getString("x")).getErrorCode());
        // exists() on a missing key returns false, but exists(name) needs the key to open and
        // throws instead.
        assertThrows(Win32Exception.class, () -> missing.exists("x"));

        W32HKEY key = key("Software\\W32HKEYTest\\Types");
        key.setString("string", "text");
        assertEquals(WinError.ERROR_FILE_NOT_FOUND,
                assertThrows(Win32Exception.class, () -> key.getInt("missing")).getErrorCode());
        // A value of another type throws a plain RuntimeException, not a Win32Exception;
        // getExpandableString is strict about REG_SZ even though getString accepted an expandable
        // value.
        assertThrowsExactly(RuntimeException.class, () -> key.getInt("string"));
        assertThrowsExactly(RuntimeException.class, () -> key.getExpandableString("string"));
    }
}
