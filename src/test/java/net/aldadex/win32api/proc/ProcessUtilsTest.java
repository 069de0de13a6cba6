/*
 * Checks that ProcessUtils reports the same current and parent process ids as the JDK's
 * ProcessHandle API.
 */
package net.aldadex.win32api.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest {

    @Test
    void givesTheCurrentAndParentProcessIds() {
        assertEquals(ProcessHandle.current().pid(), ProcessUtils.getCurrentPID());
        assertEquals(ProcessHandle.current().parent().orElseThrow().pid(), ProcessUtils.getParentPID());
    }
}
