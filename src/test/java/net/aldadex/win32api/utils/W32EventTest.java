/*
 * Tests W32Event, a named Windows event: whether an instance found one already open under its
 * name, timed waits that run a callback on timeout, and signalling through another handle to the
 * same name.
 */
package net.aldadex.win32api.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class W32EventTest {

    @Test
    void secondEventOfANameFindsTheFirst() {
        try (W32Event first = new W32Event("W32EventTest.exists"); W32Event second = new W32Event("W32EventTest.exists")) {
            assertFalse(first.exists());
            assertTrue(second.exists());
        }
    }

    @Test
    void waitTimesOutUntilAnotherProgramSignals() throws Exception {
        try (W32Event event = new W32Event("W32EventTest.signal")) {
            AtomicBoolean ran = new AtomicBoolean();
            // A 20 ms wait on the unsignalled event returns false, and the callback has run by
            // then.
            assertFalse(event.waitForSignal(20, () -> ran.set(true)));
            assertTrue(ran.get());

            // the other program opens the event by name and signals it
            WinNT.HANDLE other = Kernel32.INSTANCE.CreateEvent(null, true, false, "W32EventTest.signal");
            Thread signal = new Thread(() -> Kernel32.INSTANCE.SetEvent(other));
            signal.start();
            assertTrue(event.waitForSignal(10000));
            signal.join();
            // a manual-reset event stays signalled
            assertTrue(event.waitForSignal(0, () -> { }));
            Kernel32.INSTANCE.CloseHandle(other);
        }
    }
}
