/*
 * Reads and writes the values and subkeys of one Windows registry key, named by a root HKEY and a
 * backslash path, through JNA's Advapi32 bindings. Each public operation opens its own handle with
 * HKHandle in try-with-resources, passes it to a private overload that does the work, and closes
 * it on exit, so no handle outlives a call and the object holds only root, path and access flags.
 * The typed readers query twice: first with no buffer to learn the type and byte size, then, once
 * checkType has passed, with a buffer of that size. Native failures surface as Win32Exception and
 * type mismatches as RuntimeException.
 */
package net.aldadex.win32api;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static com.sun.jna.platform.win32.WinNT.KEY_READ;

/**
 * Allows access to Windows Registry Keys by specifying path from root (HKEY
 * object)
 */
public class W32HKEY
{
    /**
     * Base key the path is resolved against; every child built from this object shares it.
     */
    private final HKEY root;
    /**
     * Path below root with backslashes between levels; an empty path means root itself, a case the
     * child constructor checks for.
     */
    private final String path;
    /**
     * Extra access flags, ORed with KEY_READ on every RegOpenKeyEx and RegCreateKeyEx call;
     * children built by the second constructor inherit them.
     */
    private final int access;

    /**
     * Constructs W32HKEY pointing to specified key
     *
     * @param root    HKEY base object
     * @param path    subpath
     * @param options access options
     */
    public W32HKEY(HKEY root, String path, int options) {
        this.root = root;
        this.path = path;
        this.access = options;
    }

    /**
     * Constructs W32HKEY pointing to specified subkey of parent key
     *
     * @param parent parent key
     * @param path   subpath
     */
    public W32HKEY(W32HKEY parent, String path) {
        this.root = parent.root;
        // Joined with a backslash on every system; the child name is kept as it is, since registry
        // names may hold a slash or characters that a file path rejects.
        this.path = parent.path.isEmpty() ? path : parent.path + "\\" + path;
        this.access = parent.access;
    }

    /**
     * Opens a fresh handle on each call, and the caller owns and must close it, which every caller
     * here does with try-with-resources. It throws Win32Exception when the key cannot be opened,
     * so value methods fail outright when the key is missing.
     */
    protected HKHandle handle() {
        return new HKHandle(root, path, access);
    }

    /**
     * Checks whether referenced key exist
     *
     * @return true if key exists
     */
    public boolean exists() {
        HKEYByReference out = new HKEYByReference();
        // Opens the key directly rather than through HKHandle, so a missing key yields false
        // instead of an exception; any other code, such as ERROR_ACCESS_DENIED, still throws.
        int rc = Advapi32.INSTANCE.RegOpenKeyEx(root, path, 0, KEY_READ | access, out);
        switch(rc) {
            case WinError.ERROR_SUCCESS:
                // The handle is needed only to prove that the key opens, so it is closed at once.
                Advapi32.INSTANCE.RegCloseKey(out.getValue());
                return true;
            case WinError.ERROR_FILE_NOT_FOUND:
                return false;
            default:
                throw new Win32Exception(rc);
        }
    }

    /**
     * Checks whether referenced value exist
     *
     * @param value value key
     * @return true if value exists
     */
    public boolean exists(String value) {
        // A missing key throws from handle() before the value is looked at; only a missing value
        // gives false.
        try(HKHandle handle = handle()) {
            return exists(handle, value);
        }
    }

    private boolean exists(final HKHandle w, String value) throws Win32Exception {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        // With a null buffer the call only reports the type and size, so success and both
        // buffer-size codes all mean the value is present.
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        switch(rc) {
            case WinError.ERROR_SUCCESS:
            case WinError.ERROR_MORE_DATA:
            case WinError.ERROR_INSUFFICIENT_BUFFER:
                return true;
            case WinError.ERROR_FILE_NOT_FOUND:
                return false;
            default:
                throw new Win32Exception(rc);
        }
    }

    /**
     * Get value as String
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched
     */
    public String getString(String value) {
        try(HKHandle w = handle()) {
            return getString(w, value);
        }
    }

    private String getString(final HKHandle w, String value) throws Win32Exception, RuntimeException {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        // Size probe: with no buffer passed, lpcbData returns the data size in bytes and lpType
        // the type, which is checked before anything is allocated.
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        checkQueryError(rc);
        // Accepts both plain and expandable strings, whereas getExpandableString accepts only the
        // latter.
        checkType(lpType, WinNT.REG_SZ, WinNT.REG_EXPAND_SZ);
        // The array gets one char per reported byte, so it is always long enough for the string
        // and its terminator. Native.toString stops at the first NUL, so the unused chars at the
        // end are dropped.
        char[] data = new char[lpcbData.getValue()];
        rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
        checkQueryError(rc);
        return Native.toString(data);
    }

    /**
     * Get value as unexpanded String
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched
     */
    public String getExpandableString(String value) {
        try(HKHandle w = handle()) {
            return getExpandableString(w, value);
        }
    }

    private String getExpandableString(final HKHandle w, String value) throws Win32Exception, RuntimeException {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        checkQueryError(rc);
        // Only REG_EXPAND_SZ passes, and RegQueryValueEx does not expand environment references,
        // so text such as %SystemRoot% comes back exactly as stored.
        checkType(lpType, WinNT.REG_EXPAND_SZ);
        char[] data = new char[lpcbData.getValue()];
        rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
        checkQueryError(rc);
        return Native.toString(data);
    }

    /**
     * Get value as multi-string
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched
     */
    public List<String> getStringArray(String value) {
        try(HKHandle w = handle()) {
            return getStringArray(w, value);
        }
    }

    private List<String> getStringArray(final HKHandle w, String value) throws RuntimeException, Win32Exception {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        checkQueryError(rc);
        checkType(lpType, WinNT.REG_MULTI_SZ);
        // Sized in bytes from the first query, which must succeed before the second query fills
        // it. JNA allocates no empty Memory, so empty data gets one spare byte, which is not read.
        Memory data = new Memory(Math.max(1, lpcbData.getValue()));
        rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
        checkQueryError(rc);
        ArrayList<String> result = new ArrayList<>();
        int offset = 0;
        // Walks the NUL-terminated UTF-16 strings. For data a\0b\0\0 (10 bytes), "a" moves the
        // offset to 4, "b" to 8, then "" to 10, which equals the buffer size and is skipped, so
        // the result is [a, b]. An empty string in the middle is kept, because its offset stops
        // short of the end.
        while(offset < lpcbData.getValue()) {
            String s = data.getWideString(offset);
            offset += s.length() * Native.WCHAR_SIZE;
            offset += Native.WCHAR_SIZE; // for the null terminator
            // remove the trailing null
            if(s.length() == 0 && offset == data.size()) {
                continue;
            }
            result.add(s);
        }
        return result;
    }

    /**
     * Get value as binary
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched
     */
    public byte[] getBinary(String value) {
        try(HKHandle w = handle()) {
            return getBinary(w, value);
        }
    }

    private byte[] getBinary(final HKHandle w, String value) throws Win32Exception, RuntimeException {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        checkQueryError(rc);
        checkType(lpType, WinNT.REG_BINARY);
        // Exactly the reported byte count, so the array length equals the value's size, and empty
        // binary data gives an empty array.
        byte[] data = new byte[lpcbData.getValue()];
        rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
        checkQueryError(rc);
        return data;
    }

    /**
     * Get value as integer
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched or value doesn't exists
     */
    public int getInt(String value) {
        // The same two-step query, written inline; a missing value fails in checkQueryError with
        // ERROR_FILE_NOT_FOUND rather than returning a default.
        try(HKHandle w = handle()) {
            IntByReference lpcbData = new IntByReference();
            IntByReference lpType = new IntByReference();
            int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
            checkQueryError(rc);
            checkType(lpType, WinNT.REG_DWORD);
            // An IntByReference holds 4 bytes, the size of a REG_DWORD, so the second query fills
            // it directly.
            IntByReference data = new IntByReference();
            rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
            checkQueryError(rc);
            return data.getValue();
        }
    }

    /**
     * Get value as long
     *
     * @param value name of value
     * @return value
     * @throws RuntimeException type is mismatched
     */
    public long getLong(String value) {
        try(HKHandle w = handle()) {
            return getLong(w, value);
        }
    }

    private long getLong(final HKHandle w, String value) throws Win32Exception, RuntimeException {
        IntByReference lpcbData = new IntByReference();
        IntByReference lpType = new IntByReference();
        int rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, (char[]) null, lpcbData);
        checkQueryError(rc);
        checkType(lpType, WinNT.REG_QWORD);
        // A LongByReference holds the 8 bytes of a REG_QWORD.
        LongByReference data = new LongByReference();
        rc = Advapi32.INSTANCE.RegQueryValueEx(w.handle, value, 0, lpType, data, lpcbData);
        checkQueryError(rc);
        return data.getValue();
    }

    /**
     * Get type-checked value
     *
     * @param value name of value
     * @return value or null
     */
    public Object getValue(String value) {
        // Reads by root and path with RegGetValue instead of through an HKHandle, so no handle is
        // opened here and the access flags are not applied.
        IntByReference lpType = new IntByReference();
        // Values larger than 16383 bytes do not fit. RegGetValue then reports ERROR_MORE_DATA,
        // which checkQueryError turns into an exception.
        byte[] lpData = new byte[16383];
        IntByReference lpcbData = new IntByReference(16383);
        int rc = Advapi32.INSTANCE.RegGetValue(root, path, value, Advapi32.RRF_RT_ANY, lpType, lpData, lpcbData);
        // lpType starts at 0, which is REG_NONE. If it is still 0 after the call, null is returned
        // before rc is checked, so both a REG_NONE value and a call that wrote no type give null.
        if(lpType.getValue() == 0) {
            return null;
        }
        checkQueryError(rc);
        // JNA allocates no empty Memory, so an empty value gets one spare byte.
        Memory byteData = new Memory(Math.max(1, lpcbData.getValue()));
        // Copies only the reported bytes, so the typed reads below see just the value.
        byteData.write(0, lpData, 0, lpcbData.getValue());
        // REG_MULTI_SZ and any other type not listed throw UnsupportedOperationException;
        // getValues is the reader that decodes multi-strings.
        switch(lpType.getValue()) {
            case WinNT.REG_SZ:
            case WinNT.REG_EXPAND_SZ:
                return byteData.getWideString(0);
            case WinNT.REG_BINARY:
                return byteData.getByteArray(0, lpcbData.getValue());
            // DWORD and QWORD values are read in native byte order from offset 0.
            case WinNT.REG_DWORD:
                return byteData.getInt(0);
            case WinNT.REG_QWORD:
                return byteData.getLong(0);
            default:
                throw new UnsupportedOperationException("Unknown value type: " + lpType.getValue());
        }
    }

    public void setInt(String name, int value) {
        try(HKHandle w = handle()) {
            setInt(w, name, value);
        }
    }

    private void setInt(final HKHandle w, String name, int value) throws Win32Exception {
        // Lays the int out little-endian by hand, the layout REG_DWORD uses: 0x01020304 becomes
        // the bytes 04 03 02 01.
        byte[] data = new byte[4]; // fixed size
        data[0] = (byte) ((value) & 0xFF);
        data[1] = (byte) ((value >> 8) & 0xFF);
        data[2] = (byte) ((value >> 16) & 0xFF);
        data[3] = (byte) ((value >> 24) & 0xFF);
        int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_DWORD, data, data.length);
        checkError(rc);
    }

    public void setLong(String name, long value) {
        try(HKHandle w = handle()) {
            setLong(w, name, value);
        }
    }

    private void setLong(final HKHandle w, String name, long value) throws Win32Exception {
        // Same little-endian layout over eight bytes for REG_QWORD; for example, -1 gives eight
        // 0xFF bytes.
        byte[] data = new byte[8]; // fixed size
        data[0] = (byte) ((value) & 0xFF);
        data[1] = (byte) ((value >> 8) & 0xFF);
        data[2] = (byte) ((value >> 16) & 0xFF);
        data[3] = (byte) ((value >> 24) & 0xFF);
        data[4] = (byte) ((value >> 32) & 0xFF);
        data[5] = (byte) ((value >> 40) & 0xFF);
        data[6] = (byte) ((value >> 48) & 0xFF);
        data[7] = (byte) ((value >> 56) & 0xFF);
        int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_QWORD, data, data.length);
        checkError(rc);
    }

    public void setString(String name, String value) {
        try(HKHandle w = handle()) {
            setString(w, name, value);
        }
    }

    private void setString(final HKHandle w, String name, String value) throws Win32Exception {
        // The byte count includes the terminator: "ab" gives 3 chars, so 6 bytes are written.
        char[] data = Native.toCharArray(value); // null-terminated
        int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_SZ, data, data.length * Native.WCHAR_SIZE);
        checkError(rc);
    }

    public void setExpandableString(String name, String value) {
        try(HKHandle w = handle()) {
            setExpandableString(w, name, value);
        }
    }

    private void setExpandableString(final HKHandle w, String name, String value) throws Win32Exception {
        // Stored as REG_EXPAND_SZ with the text unchanged; expanding any references is left to
        // whoever reads it.
        char[] data = Native.toCharArray(value); // null-terminated
        int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_EXPAND_SZ, data, data.length * Native.WCHAR_SIZE);
        checkError(rc);
    }

    public void setStringArray(String name, List<String> values) {
        try(HKHandle w = handle()) {
            setStringArray(w, name, values);
        }
    }

    private void setStringArray(final HKHandle w, String name, List<String> values) throws Win32Exception {
        // Sizes the buffer before writing. For [a, bc] that is 4 plus 6 bytes for the strings with
        // their terminators, plus 2 for the final NUL, 12 bytes in all; an empty list gives just
        // the 2-byte final NUL.
        int size = 0;
        for(String s : values) {
            size += s.length() * Native.WCHAR_SIZE;
            size += Native.WCHAR_SIZE; // for the null terminator
        }
        size += Native.WCHAR_SIZE; // extra null terminator at the end
        int offset = 0;
        Memory data = new Memory(size);
        for(String s : values) {
            // setWideString also writes the string's own NUL, which the offset step below accounts
            // for.
            data.setWideString(offset, s);
            offset += s.length() * Native.WCHAR_SIZE;
            offset += Native.WCHAR_SIZE; // for the null terminator
        }
        for(int i = 0; i < Native.WCHAR_SIZE; i++) {
            data.setByte(offset++, (byte) 0); // extra null terminator at the end
        }
        // Copied out to a byte array of exactly size bytes for the call.
        int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_MULTI_SZ, data.getByteArray(0, size), size);
        checkError(rc);
    }

    public void setBinaryValue(String name, byte[] data) {
        try(HKHandle w = handle()) {
            // The length passed is data.length, so a null array throws NullPointerException before
            // any native call.
            int rc = Advapi32.INSTANCE.RegSetValueEx(w.handle, name, 0, WinNT.REG_BINARY, data, data.length);
            checkError(rc);
        }
    }

    public boolean createKey(String keyName) {
        try(HKHandle w = handle()) {
            return createKey(w, keyName);
        }
    }

    private boolean createKey(final HKHandle w, String keyName) throws Win32Exception {
        HKEYByReference phkResult = new HKEYByReference();
        IntByReference lpdwDisposition = new IntByReference();
        // Creates the subkey below this key, or opens it if it already exists. The returned handle
        // is used only to learn the disposition and is closed right away.
        int rc = Advapi32.INSTANCE.RegCreateKeyEx(w.handle, keyName, 0, null, WinNT.REG_OPTION_NON_VOLATILE, KEY_READ | access, null, phkResult, lpdwDisposition);
        checkError(rc);
        rc = Advapi32.INSTANCE.RegCloseKey(phkResult.getValue());
        checkError(rc);
        // True only when a new key was made; an existing key gives false without an error.
        return WinNT.REG_CREATED_NEW_KEY == lpdwDisposition.getValue();
    }

    public void deleteKey(String keyName) {
        // You cannot delete a key that has subkeys, though

        try(HKHandle w = handle()) {
            // Deletes a direct subkey named relative to this key; any non-success code, such as a
            // missing key, throws.
            int rc = Advapi32.INSTANCE.RegDeleteKey(w.handle, keyName);
            checkError(rc);
        }
    }

    public void deleteValue(String valueName) {
        try(HKHandle w = handle()) {
            // A missing value throws Win32Exception rather than being ignored.
            int rc = Advapi32.INSTANCE.RegDeleteValue(w.handle, valueName);
            checkError(rc);
        }
    }

    public List<String> getKeyNames() {
        try(HKHandle w = handle()) {
            return getKeyNames(w);
        }
    }

    private List<String> getKeyNames(HKHandle w) throws Win32Exception {
        IntByReference lpcSubKeys = new IntByReference();
        IntByReference lpcMaxSubKeyLen = new IntByReference();
        // Returns the subkey count and the length of the longest name in chars, not counting its
        // NUL, hence the +1 on the buffer below.
        int rc = Advapi32.INSTANCE.RegQueryInfoKey(w.handle, null, null, null, lpcSubKeys, lpcMaxSubKeyLen, null, null, null, null, null, null);
        checkError(rc);
        ArrayList<String> keys = new ArrayList<>(lpcSubKeys.getValue());
        // One buffer is reused for every name; Native.toString stops at the NUL, so characters
        // left over from a longer earlier name are ignored.
        char[] name = new char[lpcMaxSubKeyLen.getValue() + 1];
        for(int i = 0; i < lpcSubKeys.getValue(); i++) {
            // Reset on each pass, because RegEnumKeyEx overwrites it with the length it wrote.
            IntByReference lpcchName = new IntByReference(lpcMaxSubKeyLen.getValue() + 1);
            // Enumerates by index from 0 up to the count taken above; any non-success code throws.
            rc = Advapi32.INSTANCE.RegEnumKeyEx(w.handle, i, name, lpcchName, null, null, null, null);
            checkError(rc);
            keys.add(Native.toString(name));
        }
        return keys;
    }

    /**
     * Each child shares root and access, and its path is this path joined with the name by the
     * child constructor; no key is opened until a child is used.
     */
    public List<W32HKEY> getKeys() {
        return getKeyNames()
                .stream()
                .map(n -> new W32HKEY(this, n))
                .collect(Collectors.toList());
    }

    /**
     * Returns map of values
     *
     * @return key values or emtpy map
     */
    public TreeMap<String, Object> getValues() {
        try(HKHandle w = handle()) {
            return getValues(w);
        }
    }

    private TreeMap<String, Object> getValues(HKHandle w) throws Win32Exception {
        IntByReference lpcValues = new IntByReference();
        IntByReference lpcMaxValueNameLen = new IntByReference();
        IntByReference lpcMaxValueLen = new IntByReference();
        // The value count and the longest name length (in chars, no NUL) and data length (in
        // bytes) size the shared buffers, which are then reused for each index.
        int rc = Advapi32.INSTANCE.RegQueryInfoKey(w.handle, null, null, null, null, null, null, lpcValues, lpcMaxValueNameLen, lpcMaxValueLen, null, null);
        checkError(rc);
        // TreeMap keeps the names sorted by String natural order rather than by enumeration index.
        TreeMap<String, Object> keyValues = new TreeMap<>();
        char[] name = new char[lpcMaxValueNameLen.getValue() + 1];
        byte[] data = new byte[lpcMaxValueLen.getValue()];
        for(int i = 0; i < lpcValues.getValue(); i++) {
            IntByReference lpcchValueName = new IntByReference(lpcMaxValueNameLen.getValue() + 1);
            // Both lengths are reset on each pass, because RegEnumValue overwrites them with what
            // it wrote.
            IntByReference lpcbData = new IntByReference(lpcMaxValueLen.getValue());
            IntByReference lpType = new IntByReference();
            rc = Advapi32.INSTANCE.RegEnumValue(w.handle, i, name, lpcchValueName, null, lpType, data, lpcbData);
            checkError(rc);
            String nameString = Native.toString(name);
            // Zero-length data leaves nothing to copy, and JNA allocates no empty Memory, so an
            // empty placeholder is built from the type instead.
            if(lpcbData.getValue() == 0) {
                keyValues.put(nameString, newEmpty(lpType));
            } else {
                // Memory of exactly the data size, so newValue's binary and multi-string cases can
                // take byteData.size() as the value's length.
                Memory byteData = new Memory(lpcbData.getValue());
                byteData.write(0, data, 0, lpcbData.getValue());
                keyValues.put(nameString, newValue(lpType, byteData));
            }
        }
        return keyValues;
    }

    /**
     * Empty form for each type: null for REG_NONE, an empty string, an empty byte array, or an
     * empty String array. A zero-length DWORD, QWORD or any other type throws.
     */
    private Object newEmpty(IntByReference lpType) {
        switch(lpType.getValue()) {
            case WinNT.REG_NONE:
                return null;
            case WinNT.REG_SZ:
            case WinNT.REG_EXPAND_SZ:
                return "";
            case WinNT.REG_BINARY:
                return new byte[0];
            case WinNT.REG_MULTI_SZ:
                return new String[0];
            default:
                throw new RuntimeException("Unsupported empty type: " + lpType.getValue());
        }
    }

    /**
     * Decodes by type: strings are read up to their first NUL, and DWORD and QWORD values in
     * native byte order.
     */
    private Object newValue(IntByReference lpType, Memory byteData) {
        switch(lpType.getValue()) {
            case WinNT.REG_SZ:
            case WinNT.REG_EXPAND_SZ:
                return byteData.getWideString(0);
            case WinNT.REG_BINARY:
                return byteData.getByteArray(0, (int) byteData.size());
            case WinNT.REG_DWORD:
                return byteData.getInt(0);
            case WinNT.REG_MULTI_SZ: // array of null-terminated strings, ended by double null
                ArrayList<String> result = new ArrayList<>();
                int offset = 0;
                // Same walk as in getStringArray, bounded by the size of the copied data.
                while(offset < byteData.size()) {
                    String s = byteData.getWideString(offset);
                    offset += s.length() * Native.WCHAR_SIZE;
                    offset += Native.WCHAR_SIZE; // for the null terminator
                    if(s.length() == 0 && offset == byteData.size()) {
                        continue; // remove the trailing null
                    }
                    result.add(s);
                }
                return result;
            case WinNT.REG_QWORD:
                return byteData.getLong(0);
            default:
                throw new RuntimeException("Unsupported type: " + lpType.getValue());
        }
    }

    /**
     * Used for writes, creates, deletes and enumeration, where only ERROR_SUCCESS counts as
     * success.
     */
    private void checkError(int rc) throws Win32Exception {
        if(rc != WinError.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
    }

    private void checkQueryError(int rc) throws Win32Exception {
        // Also lets ERROR_INSUFFICIENT_BUFFER through, so a size probe that reports a too-small
        // buffer is not treated as a failure; ERROR_MORE_DATA and ERROR_FILE_NOT_FOUND still
        // throw.
        if(rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
            throw new Win32Exception(rc);
        }
    }

    private void checkType(IntByReference lpType, int expected) throws RuntimeException {
        // Exact match on the type code, so REG_EXPAND_SZ fails where only REG_SZ is expected, and
        // the other way round.
        if(lpType.getValue() != expected) {
            throw new RuntimeException("Unexpected registry type " + lpType.getValue() + ", expected " + expected);
        }
    }

    private void checkType(IntByReference lpType, int e1, int e2) throws RuntimeException {
        if(lpType.getValue() != e1 && lpType.getValue() != e2) {
            throw new RuntimeException("Unexpected registry type " + lpType.getValue() + ", expected " + e1 + "," + e2);
        }
    }

    /**
     * Owns one open registry handle for the length of a try-with-resources block.
     */
    protected static final class HKHandle implements AutoCloseable
    {
        public HKEY handle;

        public HKHandle(HKEY root, String path, int access) {
            HKEYByReference out = new HKEYByReference();
            // Opening in the constructor means an HKHandle exists only once the open has
            // succeeded; a failed open throws, so there is nothing to close.
            int rc = Advapi32.INSTANCE.RegOpenKeyEx(root, path, 0, KEY_READ | access, out);
            if(rc != WinError.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
            this.handle = out.getValue();
        }

        @Override
        public void close() {
            // The field is cleared before rc is checked, so a second close does nothing even if
            // the first one threw.
            if(null != handle) {
                int rc = Advapi32.INSTANCE.RegCloseKey(handle);
                this.handle = null;
                if(rc != WinError.ERROR_SUCCESS) {
                    throw new Win32Exception(rc);
                }
            }
        }
    }

}
