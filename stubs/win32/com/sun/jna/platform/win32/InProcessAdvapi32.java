/*
 * Stand-in for Windows' advapi32.dll on other systems: a plain in-process Java registry, an
 * in-memory tree under the predefined roots, with Windows' documented results. String data are held
 * as JNA lays out wide strings on this platform, Native.WCHAR_SIZE bytes a char.
 */
package com.sun.jna.platform.win32;

import static com.sun.jna.platform.win32.WinError.ERROR_ACCESS_DENIED;
import static com.sun.jna.platform.win32.WinError.ERROR_FILE_NOT_FOUND;
import static com.sun.jna.platform.win32.WinError.ERROR_INVALID_HANDLE;
import static com.sun.jna.platform.win32.WinError.ERROR_MORE_DATA;
import static com.sun.jna.platform.win32.WinError.ERROR_NO_MORE_ITEMS;
import static com.sun.jna.platform.win32.WinError.ERROR_SUCCESS;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinBase.FILETIME;
import com.sun.jna.platform.win32.WinBase.SECURITY_ATTRIBUTES;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

final class InProcessAdvapi32 implements Advapi32 {

    private final Map<Long, RegKey> mHandles = new HashMap<>();
    private long mLastHandle;

    InProcessAdvapi32() {
        // HKEY_CLASSES_ROOT to HKEY_CURRENT_CONFIG, known by their handle values
        for (int root = 0x80000000; root <= 0x80000005; root++) {
            mHandles.put((long) root, new RegKey());
        }
    }

    @Override
    public synchronized int RegOpenKeyEx(HKEY hKey, String lpSubKey, int ulOptions, int samDesired,
            HKEYByReference phkResult) {
        // ulOptions and samDesired are not read, so no access is checked and KEY_WOW64_32KEY or
        // KEY_WOW64_64KEY select no other view, as they would on Windows.
        RegKey key = walk(key(hKey), lpSubKey, false);
        if (null == key) {
            return null == key(hKey) ? ERROR_INVALID_HANDLE : ERROR_FILE_NOT_FOUND;
        }
        phkResult.setValue(open(key));
        return ERROR_SUCCESS;
    }

    @Override
    public synchronized int RegCloseKey(HKEY hKey) {
        return null == mHandles.remove(Pointer.nativeValue(hKey.getPointer())) ? ERROR_INVALID_HANDLE : ERROR_SUCCESS;
    }

    @Override
    public int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, char[] lpData,
            IntByReference lpcbData) {
        return read(key(hKey), lpValueName, lpType, lpcbData, null == lpData ? null : data -> toChars(data, lpData));
    }

    @Override
    public int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, byte[] lpData,
            IntByReference lpcbData) {
        return read(key(hKey), lpValueName, lpType, lpcbData, into(lpData));
    }

    @Override
    public int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType,
            IntByReference lpData, IntByReference lpcbData) {
        return read(key(hKey), lpValueName, lpType, lpcbData, null == lpData ? null : into(lpData.getPointer()));
    }

    @Override
    public int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType,
            LongByReference lpData, IntByReference lpcbData) {
        return read(key(hKey), lpValueName, lpType, lpcbData, null == lpData ? null : into(lpData.getPointer()));
    }

    @Override
    public int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, Pointer lpData,
            IntByReference lpcbData) {
        return read(key(hKey), lpValueName, lpType, lpcbData, into(lpData));
    }

    /**
     * Only RRF_RT_ANY is asked for, so every type passes.
     */
    @Override
    public int RegGetValue(HKEY hkey, String lpSubKey, String lpValue, int dwFlags, IntByReference pdwType,
            byte[] pvData, IntByReference pcbData) {
        RegKey key;
        synchronized (this) {
            key = walk(key(hkey), lpSubKey, false);
        }
        // dwFlags is not read at all: unlike RegGetValue on Windows, REG_EXPAND_SZ data come back
        // unexpanded, and string data get no terminator added when the stored bytes lack one.
        return null == key ? ERROR_FILE_NOT_FOUND : read(key, lpValue, pdwType, pcbData, into(pvData));
    }

    @Override
    public int RegSetValueEx(HKEY hKey, String lpValueName, int Reserved, int dwType, char[] lpData, int cbData) {
        return write(hKey, lpValueName, dwType, toBytes(lpData, cbData));
    }

    @Override
    public int RegSetValueEx(HKEY hKey, String lpValueName, int Reserved, int dwType, byte[] lpData, int cbData) {
        return write(hKey, lpValueName, dwType, Arrays.copyOf(lpData, cbData));
    }

    @Override
    public synchronized int RegCreateKeyEx(HKEY hKey, String lpSubKey, int Reserved, String lpClass, int dwOptions,
            int samDesired, SECURITY_ATTRIBUTES lpSecurityAttributes, HKEYByReference phkResult,
            IntByReference lpdwDisposition) {
        RegKey parent = key(hKey);
        if (null == parent) {
            return ERROR_INVALID_HANDLE;
        }
        boolean created = null == walk(parent, lpSubKey, false);
        // dwOptions, samDesired and the security attributes are ignored, so a key asked for as
        // volatile is kept like any other and no access is checked.
        phkResult.setValue(open(walk(parent, lpSubKey, true)));
        if (null != lpdwDisposition) {
            lpdwDisposition.setValue(created ? WinNT.REG_CREATED_NEW_KEY : WinNT.REG_OPENED_EXISTING_KEY);
        }
        return ERROR_SUCCESS;
    }

    /**
     * A key that has subkeys is not deleted.
     */
    @Override
    public synchronized int RegDeleteKey(HKEY hKey, String name) {
        int split = name.lastIndexOf('\\');
        RegKey parent = walk(key(hKey), name.substring(0, Math.max(split, 0)), false);
        String leaf = name.substring(split + 1);
        RegKey key = null == parent ? null : parent.mKeys.get(leaf);
        if (null == key) {
            return null == key(hKey) ? ERROR_INVALID_HANDLE : ERROR_FILE_NOT_FOUND;
        }
        if (!key.mKeys.isEmpty()) {
            return ERROR_ACCESS_DENIED;
        }
        // Handles already open on the removed key still reach its RegKey here, where Windows fails
        // further calls on them with ERROR_KEY_DELETED.
        parent.mKeys.remove(leaf);
        return ERROR_SUCCESS;
    }

    @Override
    public synchronized int RegDeleteValue(HKEY hKey, String lpValueName) {
        RegKey key = key(hKey);
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        return null == key.mValues.remove(valueName(lpValueName)) ? ERROR_FILE_NOT_FOUND : ERROR_SUCCESS;
    }

    /**
     * Gives the counts and the longest names, in chars without the terminator, and the longest
     * data, in bytes.
     */
    @Override
    public synchronized int RegQueryInfoKey(HKEY hKey, char[] lpClass, IntByReference lpcClass,
            IntByReference lpReserved, IntByReference lpcSubKeys, IntByReference lpcMaxSubKeyLen,
            IntByReference lpcMaxClassLen, IntByReference lpcValues, IntByReference lpcMaxValueNameLen,
            IntByReference lpcMaxValueLen, IntByReference lpcbSecurityDescriptor, FILETIME lpftLastWriteTime) {
        // lpClass, lpcClass, lpcMaxClassLen, lpcbSecurityDescriptor and lpftLastWriteTime are left
        // as the caller gave them, where Windows fills them in.
        RegKey key = key(hKey);
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        set(lpcSubKeys, key.mKeys.size());
        set(lpcMaxSubKeyLen, key.mKeys.keySet().stream().mapToInt(String::length).max().orElse(0));
        set(lpcValues, key.mValues.size());
        set(lpcMaxValueNameLen, key.mValues.keySet().stream().mapToInt(String::length).max().orElse(0));
        set(lpcMaxValueLen, key.mValues.values().stream().mapToInt(v -> v.data().length).max().orElse(0));
        return ERROR_SUCCESS;
    }

    @Override
    public synchronized int RegEnumKeyEx(HKEY hKey, int dwIndex, char[] lpName, IntByReference lpcName,
            IntByReference reserved, char[] lpClass, IntByReference lpcClass, FILETIME lpftLastWriteTime) {
        RegKey key = key(hKey);
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        if (dwIndex >= key.mKeys.size()) {
            return ERROR_NO_MORE_ITEMS;
        }
        return name(new ArrayList<>(key.mKeys.keySet()).get(dwIndex), lpName, lpcName);
    }

    @Override
    public synchronized int RegEnumValue(HKEY hKey, int dwIndex, char[] lpValueName, IntByReference lpcchValueName,
            IntByReference reserved, IntByReference lpType, byte[] lpData, IntByReference lpcbData) {
        RegKey key = key(hKey);
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        if (dwIndex >= key.mValues.size()) {
            return ERROR_NO_MORE_ITEMS;
        }
        String name = new ArrayList<>(key.mValues.keySet()).get(dwIndex);
        int rc = name(name, lpValueName, lpcchValueName);
        return ERROR_SUCCESS != rc ? rc : read(key, name, lpType, lpcbData, into(lpData));
    }

    /**
     * Gives type and size, and copies the data when a buffer is given that holds it; a smaller
     * buffer gets ERROR_MORE_DATA. The type is left as it is when the value is missing.
     */
    private synchronized int read(RegKey key, String name, IntByReference lpType, IntByReference lpcbData,
            Consumer<byte[]> buffer) {
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        RegValue value = key.mValues.get(valueName(name));
        if (null == value) {
            return ERROR_FILE_NOT_FOUND;
        }
        set(lpType, value.type());
        int capacity = null == lpcbData ? 0 : lpcbData.getValue();
        set(lpcbData, value.data().length);
        if (null == buffer) {
            return ERROR_SUCCESS;
        }
        if (capacity < value.data().length) {
            return ERROR_MORE_DATA;
        }
        buffer.accept(value.data());
        return ERROR_SUCCESS;
    }

    private synchronized int write(HKEY hKey, String name, int type, byte[] data) {
        RegKey key = key(hKey);
        if (null == key) {
            return ERROR_INVALID_HANDLE;
        }
        key.mValues.put(valueName(name), new RegValue(type, data));
        return ERROR_SUCCESS;
    }

    /**
     * The key below key at path, split at \ alone (a / belongs to the name), or null when one is
     * missing; with create, missing keys are made.
     */
    private static RegKey walk(RegKey key, String path, boolean create) {
        for (String name : null == path ? new String[0] : path.split("\\\\")) {
            if (null == key || name.isEmpty()) {
                continue;
            }
            if (create) {
                key.mKeys.putIfAbsent(name, new RegKey());
            }
            key = key.mKeys.get(name);
        }
        return key;
    }

    private synchronized RegKey key(HKEY hKey) {
        return mHandles.get(Pointer.nativeValue(hKey.getPointer()));
    }

    private HKEY open(RegKey key) {
        mLastHandle += 4;
        mHandles.put(mLastHandle, key);
        return new HKEY(new Pointer(mLastHandle));
    }

    /**
     * Copies a name and its terminator, or gives ERROR_MORE_DATA when the buffer has no room for
     * both.
     */
    private static int name(String name, char[] buffer, IntByReference lpcName) {
        if (name.length() >= lpcName.getValue()) {
            return ERROR_MORE_DATA;
        }
        name.getChars(0, name.length(), buffer, 0);
        buffer[name.length()] = '\0';
        lpcName.setValue(name.length());
        return ERROR_SUCCESS;
    }

    /**
     * A null name is the key's default value, named "".
     */
    private static String valueName(String name) {
        return null == name ? "" : name;
    }

    private static void set(IntByReference reference, int value) {
        if (null != reference) {
            reference.setValue(value);
        }
    }

    private static Consumer<byte[]> into(byte[] buffer) {
        return null == buffer ? null : data -> System.arraycopy(data, 0, buffer, 0, data.length);
    }

    private static Consumer<byte[]> into(Pointer buffer) {
        return null == buffer ? null : data -> buffer.write(0, data, 0, data.length);
    }

    /**
     * The chars as JNA hands a char[] to native code here: Native.WCHAR_SIZE bytes each, in native
     * byte order, cut to size bytes.
     */
    private static byte[] toBytes(char[] chars, int size) {
        ByteBuffer bytes = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        // Windows stores two bytes a char; where Native.WCHAR_SIZE is 4, each char takes four
        // bytes here, so a string of 5 chars and terminator stored with cbData 24 holds all six
        // chars, and the size read back is 24, where Windows would report 12.
        for (int i = 0; i < chars.length && bytes.remaining() >= Native.WCHAR_SIZE; i++) {
            if (2 == Native.WCHAR_SIZE) {
                bytes.putChar(chars[i]);
            } else {
                bytes.putInt(chars[i]);
            }
        }
        return bytes.array();
    }

    private static void toChars(byte[] data, char[] chars) {
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        for (int i = 0; i < chars.length && bytes.remaining() >= Native.WCHAR_SIZE; i++) {
            chars[i] = 2 == Native.WCHAR_SIZE ? bytes.getChar() : (char) bytes.getInt();
        }
    }

    private record RegValue(int type, byte[] data) {
    }

    private static final class RegKey {
        private final TreeMap<String, RegKey> mKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final TreeMap<String, RegValue> mValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
}
