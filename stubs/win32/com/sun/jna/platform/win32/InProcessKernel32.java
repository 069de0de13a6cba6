/*
 * Stand-in for Windows' kernel32.dll on other systems: a plain in-process Java implementation of
 * the Kernel32 members this project calls, with Windows' documented results. Named events and file
 * mappings are objects of this process only; the process list comes from ProcessHandle.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class InProcessKernel32 implements Kernel32 {

    private final ThreadLocal<Integer> mLastError = ThreadLocal.withInitial(() -> 0);
    private final Map<Long, Object> mHandles = new HashMap<>();
    private final Map<String, NamedObject> mNames = new HashMap<>();
    private final List<View> mViews = new ArrayList<>();
    private final Map<Long, Memory> mLocalMemory = new HashMap<>();
    private long mLastHandle;

    @Override
    public int GetCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    @Override
    public int GetLastError() {
        return mLastError.get();
    }

    /**
     * Answers as FORMAT_MESSAGE_ALLOCATE_BUFFER asks: the text goes to a new buffer that LocalFree
     * releases.
     */
    @Override
    public int FormatMessage(int dwFlags, Pointer lpSource, int dwMessageId, int dwLanguageId,
            PointerByReference lpBuffer, int nSize, Pointer va_list) {
        // Every id gives the text Error 0x and eight hex digits, for id 2 Error 0x00000002, where
        // Windows looks up the system's message text; the flags, lpSource, language and va_list
        // are not read.
        String text = String.format("Error 0x%08X", dwMessageId);
        Memory buffer = new Memory((text.length() + 1L) * Native.WCHAR_SIZE);
        buffer.setWideString(0, text);
        synchronized (this) {
            mLocalMemory.put(Pointer.nativeValue(buffer), buffer);
        }
        lpBuffer.setValue(buffer);
        return text.length();
    }

    @Override
    public synchronized Pointer LocalFree(Pointer hMem) {
        return null == mLocalMemory.remove(Pointer.nativeValue(hMem)) ? fail(ERROR_INVALID_HANDLE, hMem) : null;
    }

    @Override
    public boolean CloseHandle(HANDLE hObject) {
        Object object;
        synchronized (this) {
            object = mHandles.remove(Pointer.nativeValue(hObject.getPointer()));
        }
        if (null == object) {
            return fail(ERROR_INVALID_HANDLE, false);
        }
        if (object instanceof NamedObject) {
            release((NamedObject) object);
        }
        return true;
    }

    /**
     * Takes every running process, whatever the flags ask for.
     */
    @Override
    public HANDLE CreateToolhelp32Snapshot(DWORD dwFlags, DWORD th32ProcessID) {
        return open(new Snapshot(ProcessHandle.allProcesses().map(ProcessEntry::of).collect(Collectors.toList())));
    }

    @Override
    public boolean Process32First(HANDLE hSnapshot, Tlhelp32.PROCESSENTRY32 lppe) {
        return walk(hSnapshot, lppe, true);
    }

    @Override
    public boolean Process32Next(HANDLE hSnapshot, Tlhelp32.PROCESSENTRY32 lppe) {
        return walk(hSnapshot, lppe, false);
    }

    private boolean walk(HANDLE hSnapshot, Tlhelp32.PROCESSENTRY32 lppe, boolean first) {
        Object object = lookup(hSnapshot);
        if (!(object instanceof Snapshot)) {
            return fail(ERROR_INVALID_HANDLE, false);
        }
        Snapshot snapshot = (Snapshot) object;
        snapshot.mIndex = first ? 0 : snapshot.mIndex + 1;
        if (snapshot.mIndex >= snapshot.mEntries.size()) {
            return fail(ERROR_NO_MORE_FILES, false);
        }
        ProcessEntry entry = snapshot.mEntries.get(snapshot.mIndex);
        // Only the process id, the parent id and szExeFile are filled, and dwSize is not checked,
        // where Windows fills every field; a process whose command cannot be read gets an empty
        // name.
        lppe.th32ProcessID = new DWORD(entry.pid());
        lppe.th32ParentProcessID = new DWORD(entry.parentPid());
        Arrays.fill(lppe.szExeFile, '\0');
        String name = entry.exeFile();
        name.getChars(0, Math.min(name.length(), lppe.szExeFile.length - 1), lppe.szExeFile, 0);
        return true;
    }

    @Override
    public HANDLE CreateEvent(SECURITY_ATTRIBUTES lpEventAttributes, boolean bManualReset, boolean bInitialState,
            String lpName) {
        return create(lpName, Event.class, () -> new Event(bManualReset, bInitialState));
    }

    @Override
    public boolean SetEvent(HANDLE hEvent) {
        Object object = lookup(hEvent);
        if (!(object instanceof Event)) {
            return fail(ERROR_INVALID_HANDLE, false);
        }
        ((Event) object).set();
        return true;
    }

    @Override
    public int WaitForSingleObject(HANDLE hHandle, int dwMilliseconds) {
        Object object = lookup(hHandle);
        // Only events can be waited on here; a process, thread or mutex handle, which Windows
        // accepts, fails with WAIT_FAILED and ERROR_INVALID_HANDLE.
        if (!(object instanceof Event)) {
            return fail(ERROR_INVALID_HANDLE, WAIT_FAILED);
        }
        try {
            return ((Event) object).await(dwMilliseconds) ? WAIT_OBJECT_0 : WAIT_TIMEOUT;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return fail(ERROR_OPERATION_ABORTED, WAIT_FAILED);
        }
    }

    /**
     * Only mappings backed by the paging file are made: zeroed memory of the requested size.
     */
    @Override
    public HANDLE CreateFileMapping(HANDLE hFile, SECURITY_ATTRIBUTES lpAttributes, int flProtect,
            int dwMaximumSizeHigh, int dwMaximumSizeLow, String lpName) {
        // hFile and flProtect are not read, so a file handle or a read-only protection still gives
        // writable zeroed memory.
        long size = ((long) dwMaximumSizeHigh << 32) | Integer.toUnsignedLong(dwMaximumSizeLow);
        return create(lpName, Mapping.class, () -> new Mapping(size));
    }

    @Override
    public Pointer MapViewOfFile(HANDLE hFileMappingObject, int dwDesiredAccess, int dwFileOffsetHigh,
            int dwFileOffsetLow, int dwNumberOfBytesToMap) {
        Object object = lookup(hFileMappingObject);
        if (!(object instanceof Mapping)) {
            return fail(ERROR_INVALID_HANDLE, null);
        }
        Mapping mapping = (Mapping) object;
        // dwDesiredAccess and dwNumberOfBytesToMap are ignored, and the offset need not be a
        // multiple of the allocation granularity as Windows requires; two views at one offset also
        // share one address here, not one each.
        Pointer view = mapping.mMemory.share(((long) dwFileOffsetHigh << 32) | Integer.toUnsignedLong(dwFileOffsetLow));
        synchronized (this) {
            // A view keeps its mapping alive, as an open handle does.
            mapping.mReferences++;
            mViews.add(new View(Pointer.nativeValue(view), mapping));
        }
        return view;
    }

    @Override
    public boolean UnmapViewOfFile(Pointer lpBaseAddress) {
        synchronized (this) {
            for (Iterator<View> views = mViews.iterator(); views.hasNext();) {
                View view = views.next();
                if (view.address() == Pointer.nativeValue(lpBaseAddress)) {
                    views.remove();
                    release(view.mapping());
                    return true;
                }
            }
        }
        return fail(ERROR_INVALID_ADDRESS, false);
    }

    /**
     * Opens the object of that name, or makes it when there is none. A second create of a name
     * sets last error ERROR_ALREADY_EXISTS, a name held by another kind of object ERROR_INVALID_HANDLE.
     */
    private synchronized HANDLE create(String name, Class<? extends NamedObject> type, Supplier<NamedObject> factory) {
        NamedObject object = null == name ? null : mNames.get(name);
        if (null == object) {
            object = factory.get();
            object.mName = name;
            if (null != name) {
                mNames.put(name, object);
            }
            mLastError.set(ERROR_SUCCESS);
        } else if (type.isInstance(object)) {
            mLastError.set(ERROR_ALREADY_EXISTS);
        } else {
            return fail(ERROR_INVALID_HANDLE, null);
        }
        object.mReferences++;
        return open(object);
    }

    /**
     * A named object goes, name and all, when its last handle or view goes.
     */
    private synchronized void release(NamedObject object) {
        if (0 == --object.mReferences && null != object.mName) {
            mNames.remove(object.mName, object);
        }
    }

    private synchronized HANDLE open(Object object) {
        mLastHandle += 4;
        mHandles.put(mLastHandle, object);
        return new HANDLE(new Pointer(mLastHandle));
    }

    private synchronized Object lookup(HANDLE handle) {
        return mHandles.get(Pointer.nativeValue(handle.getPointer()));
    }

    private <T> T fail(int error, T result) {
        mLastError.set(error);
        return result;
    }

    private record ProcessEntry(long pid, long parentPid, String exeFile) {

        static ProcessEntry of(ProcessHandle process) {
            return new ProcessEntry(process.pid(),
                    process.parent().map(ProcessHandle::pid).orElse(0L),
                    process.info().command().map(c -> Paths.get(c).getFileName().toString()).orElse(""));
        }
    }

    private record View(long address, Mapping mapping) {
    }

    private static final class Snapshot {
        private final List<ProcessEntry> mEntries;
        private int mIndex;

        Snapshot(List<ProcessEntry> entries) {
            mEntries = entries;
        }
    }

    private static class NamedObject {
        String mName;
        int mReferences;
    }

    private static final class Mapping extends NamedObject {
        private final Memory mMemory;

        Mapping(long size) {
            mMemory = new Memory(size);
            mMemory.clear();
        }
    }

    private static final class Event extends NamedObject {
        private final boolean mManualReset;
        private boolean mSignalled;

        Event(boolean manualReset, boolean signalled) {
            mManualReset = manualReset;
            mSignalled = signalled;
        }

        synchronized void set() {
            mSignalled = true;
            notifyAll();
        }

        /**
         * Waits until the event is signalled or the time runs out; an auto-reset event is reset by
         * the wait that it releases.
         */
        synchronized boolean await(int timeout) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Integer.toUnsignedLong(timeout));
            while (!mSignalled) {
                long left = end - System.nanoTime();
                if (INFINITE == timeout) {
                    wait();
                } else if (left > 0) {
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } else {
                    return false;
                }
            }
            mSignalled = mManualReset;
            return true;
        }
    }
}
