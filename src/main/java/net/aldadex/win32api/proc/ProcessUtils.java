/*
 * Looks up the current process id and, by walking a Toolhelp snapshot of all running processes,
 * the id of its parent process. getParentPID opens the snapshot, has find scan it into a reused
 * PROCESSENTRY32, and then closes it again.
 */
package net.aldadex.win32api.proc;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

public class ProcessUtils {

    public static int getCurrentPID() {
        return Kernel32.INSTANCE.GetCurrentProcessId();
    }

    /**
     * Scans for the entry whose process id equals this process's id and returns the parent id
     * stored in it. Each failing Win32 step throws Win32Exception with the last error code.
     */
    public static int getParentPID() {
        WinDef.DWORD cp = new WinDef.DWORD(Kernel32.INSTANCE.GetCurrentProcessId());

        //Create snapshot handle including all system processes
        final WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));

        if (WinBase.INVALID_HANDLE_VALUE.equals(snapshot)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }

        //Initialise process information struct
        final Tlhelp32.PROCESSENTRY32 ppe = new Tlhelp32.PROCESSENTRY32();
        // find fills ppe in place, so after a true result ppe holds the fields of the matching
        // entry.
        if (!find(snapshot, cp, ppe)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }

        if (!Kernel32.INSTANCE.CloseHandle(snapshot)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }

        return ppe.th32ParentProcessID.intValue();
    }

    /**
     * Starts at the first snapshot entry and reuses ppe for each one that follows. Returns true as
     * soon as the entry's id equals id, and false when the first read fails or the entries run
     * out.
     */
    private static boolean find(WinNT.HANDLE snap, WinDef.DWORD id, Tlhelp32.PROCESSENTRY32 ppe) {
        boolean res = Kernel32.INSTANCE.Process32First(snap, ppe);
        while (res) {
            if (ppe.th32ProcessID.equals(id)) {
                return true;
            }
            res = Kernel32.INSTANCE.Process32Next(snap, ppe);
        }

        return false;
    }
}
