/*
 * Creates or opens a named shared memory section backed by the paging file and maps a view of the
 * whole section. The view is exposed as a pointer, a ByteBuffer or the mapping handle until close
 * unmaps it and releases the handle. exists reports whether the section was already there, and the
 * static exists probes for a name without keeping anything mapped.
 */
package net.aldadex.win32api.utils;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.io.Closeable;
import java.nio.ByteBuffer;

public class W32SharedMemory implements Closeable {

    /**
     * Serves as both the mapping's low size word, with the high word 0, and the length of the view
     * and buffer.
     */
    private final int size;
    private final WinNT.HANDLE mapping;
    private final Pointer memory;
    private final boolean created;

    public W32SharedMemory(String name, int size) {
        this.size = size;
        this.mapping = Kernel32.INSTANCE.CreateFileMapping(
                WinNT.INVALID_HANDLE_VALUE,
                null,
                WinNT.PAGE_READWRITE,
                0,
                size,
                name
        );
        // Must be read right after CreateFileMapping, before MapViewOfFile can change the last
        // error.
        this.created = WinError.ERROR_ALREADY_EXISTS != Kernel32.INSTANCE.GetLastError();
        this.memory = Kernel32.INSTANCE.MapViewOfFile(
                this.mapping,
                0xF0003,
                0,
                0,
                size);
        if (this.memory == null) {
            // The error is captured before CloseHandle, which could otherwise overwrite it.
            int error = Kernel32.INSTANCE.GetLastError();
            Kernel32.INSTANCE.CloseHandle(this.mapping);
            throw new Win32Exception(error);
        }
    }

    /**
     * If no section with this name exists, this call creates one, and closing its only handle
     * removes it again; so it returns false without leaving anything behind.
     */
    public static boolean exists(String name, int size) {
        // Creates the mapping only to check for ERROR_ALREADY_EXISTS, then closes it at once.
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFileMapping(
                WinNT.INVALID_HANDLE_VALUE,
                null,
                WinNT.PAGE_READWRITE,
                0,
                size,
                name
        );
        boolean exists = WinError.ERROR_ALREADY_EXISTS == Kernel32.INSTANCE.GetLastError();
        Kernel32.INSTANCE.CloseHandle(handle);
        return exists;
    }

    public boolean exists() {
        return !this.created;
    }

    /**
     * Each call wraps the same native memory in a new buffer, so writes reach the shared section.
     * The buffer is usable only until close.
     */
    public ByteBuffer buffer() {
        return this.memory.getByteBuffer(0, this.size);
    }

    public Pointer pointer() {
        return this.memory;
    }

    public WinNT.HANDLE handle() {
        return this.mapping;
    }

    @Override
    public void close() {
        // The view is unmapped before the mapping handle is closed.
        Kernel32.INSTANCE.UnmapViewOfFile(this.memory);
        Kernel32.INSTANCE.CloseHandle(this.mapping);
    }
}
