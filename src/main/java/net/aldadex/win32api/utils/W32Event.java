package net.aldadex.win32api.utils;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.io.Closeable;

/**
 * Creates or opens a named Windows event that resets only manually and starts out not signaled.
 * Callers can wait on it with a timeout and learn whether it already existed, and close releases
 * the handle.
 */
public class W32Event implements Closeable {

    private final WinNT.HANDLE handle;
    private final boolean created;

    public W32Event(String name) {
        handle = Kernel32.INSTANCE.CreateEvent(null, true, false, name);
        // GetLastError has to be read right after CreateEvent, before any other call can overwrite
        // it. ERROR_ALREADY_EXISTS means an existing event of this name was opened.
        created = WinError.ERROR_ALREADY_EXISTS != Kernel32.INSTANCE.GetLastError();
    }

    public boolean waitForSignal(int timeout) {
        // True only when the wait returns WAIT_OBJECT_0, not on a timeout or failure.
        return WinBase.WAIT_OBJECT_0 == Kernel32.INSTANCE.WaitForSingleObject(handle, timeout);
    }

    /**
     * Runs action after the wait whatever its outcome, even after a timeout or failure, and only
     * then reports whether the event was signaled.
     */
    public boolean waitForSignal(int timeout, Runnable action) {
        int rcode = Kernel32.INSTANCE.WaitForSingleObject(handle, timeout);
        action.run();
        return WinBase.WAIT_OBJECT_0 == rcode;
    }

    public boolean exists() {
        return !created;
    }

    @Override
    public void close() {
        Kernel32.INSTANCE.CloseHandle(handle);
    }
}
