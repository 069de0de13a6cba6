/*
 * Stand-in for Windows' advapi32.dll on other systems: the jna-platform interface of the same name,
 * cut down to the registry members this project calls, served by InProcessAdvapi32. It is added to
 * the test sources only where the OS is not Windows; the library itself ships against the real
 * jna-platform.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinBase.FILETIME;
import com.sun.jna.platform.win32.WinBase.SECURITY_ATTRIBUTES;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface Advapi32 extends StdCallLibrary {

    /**
     * INSTANCE is an in-process Java object here, not advapi32.dll loaded through JNA as in
     * jna-platform, so every call reaches InProcessAdvapi32 and no registry of the system is read
     * or written.
     */
    Advapi32 INSTANCE = new InProcessAdvapi32();

    int RegOpenKeyEx(HKEY hKey, String lpSubKey, int ulOptions, int samDesired, HKEYByReference phkResult);

    int RegCloseKey(HKEY hKey);

    int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, char[] lpData,
            IntByReference lpcbData);

    int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, byte[] lpData,
            IntByReference lpcbData);

    int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType,
            IntByReference lpData, IntByReference lpcbData);

    int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType,
            LongByReference lpData, IntByReference lpcbData);

    int RegQueryValueEx(HKEY hKey, String lpValueName, int lpReserved, IntByReference lpType, Pointer lpData,
            IntByReference lpcbData);

    int RegGetValue(HKEY hkey, String lpSubKey, String lpValue, int dwFlags, IntByReference pdwType,
            byte[] pvData, IntByReference pcbData);

    int RegSetValueEx(HKEY hKey, String lpValueName, int Reserved, int dwType, char[] lpData, int cbData);

    int RegSetValueEx(HKEY hKey, String lpValueName, int Reserved, int dwType, byte[] lpData, int cbData);

    int RegCreateKeyEx(HKEY hKey, String lpSubKey, int Reserved, String lpClass, int dwOptions, int samDesired,
            SECURITY_ATTRIBUTES lpSecurityAttributes, HKEYByReference phkResult, IntByReference lpdwDisposition);

    int RegDeleteKey(HKEY hKey, String name);

    int RegDeleteValue(HKEY hKey, String lpValueName);

    int RegQueryInfoKey(HKEY hKey, char[] lpClass, IntByReference lpcClass, IntByReference lpReserved,
            IntByReference lpcSubKeys, IntByReference lpcMaxSubKeyLen, IntByReference lpcMaxClassLen,
            IntByReference lpcValues, IntByReference lpcMaxValueNameLen, IntByReference lpcMaxValueLen,
            IntByReference lpcbSecurityDescriptor, FILETIME lpftLastWriteTime);

    int RegEnumKeyEx(HKEY hKey, int dwIndex, char[] lpName, IntByReference lpcName, IntByReference reserved,
            char[] lpClass, IntByReference lpcClass, FILETIME lpftLastWriteTime);

    int RegEnumValue(HKEY hKey, int dwIndex, char[] lpValueName, IntByReference lpcchValueName,
            IntByReference reserved, IntByReference lpType, byte[] lpData, IntByReference lpcbData);
}
