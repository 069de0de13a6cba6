/*
 * Stand-in for Windows' kernel32.dll on other systems: the jna-platform interface of the same name,
 * cut down to the members this project calls, served by InProcessKernel32. It is added to the test
 * sources only where the OS is not Windows; the library itself ships against the real jna-platform.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary, WinNT {

    Kernel32 INSTANCE = new InProcessKernel32();

    int GetCurrentProcessId();

    int GetLastError();

    int FormatMessage(int dwFlags, Pointer lpSource, int dwMessageId, int dwLanguageId,
            PointerByReference lpBuffer, int nSize, Pointer va_list);

    Pointer LocalFree(Pointer hMem);

    boolean CloseHandle(HANDLE hObject);

    HANDLE CreateToolhelp32Snapshot(DWORD dwFlags, DWORD th32ProcessID);

    boolean Process32First(HANDLE hSnapshot, Tlhelp32.PROCESSENTRY32 lppe);

    boolean Process32Next(HANDLE hSnapshot, Tlhelp32.PROCESSENTRY32 lppe);

    HANDLE CreateEvent(SECURITY_ATTRIBUTES lpEventAttributes, boolean bManualReset, boolean bInitialState,
            String lpName);

    boolean SetEvent(HANDLE hEvent);

    int WaitForSingleObject(HANDLE hHandle, int dwMilliseconds);

    HANDLE CreateFileMapping(HANDLE hFile, SECURITY_ATTRIBUTES lpAttributes, int flProtect, int dwMaximumSizeHigh,
            int dwMaximumSizeLow, String lpName);

    Pointer MapViewOfFile(HANDLE hFileMappingObject, int dwDesiredAccess, int dwFileOffsetHigh,
            int dwFileOffsetLow, int dwNumberOfBytesToMap);

    boolean UnmapViewOfFile(Pointer lpBaseAddress);
}
