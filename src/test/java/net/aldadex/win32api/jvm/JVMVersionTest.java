/*
 * Pins down JVMVersion ordering and equality: versions compare part by part as numbers, and a
 * build suffix after a plus sign is ignored by equals and hashCode but kept by toString.
 */
package net.aldadex.win32api.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JVMVersionTest {

    @Test
    void ordersByNumericParts() {
        assertTrue(new JVMVersion("1.8.0_202").compareTo(new JVMVersion("11")) < 0);
        // 10 beats 9 as numbers, although "10" sorts before "9" as text.
        assertTrue(new JVMVersion("11.0.10").compareTo(new JVMVersion("11.0.9")) > 0);
        // A version that is a proper prefix of another sorts first.
        assertTrue(new JVMVersion("17").compareTo(new JVMVersion("17.0.1")) < 0);
    }

    @Test
    void equalityIgnoresBuildSuffixes() {
        assertEquals(new JVMVersion("11.0.2"), new JVMVersion("11.0.2+9"));
        assertEquals(new JVMVersion("11.0.2").hashCode(), new JVMVersion("11.0.2+9").hashCode());
        assertEquals("11.0.2+9", new JVMVersion("11.0.2+9").toString());
        assertNotEquals(new JVMVersion("11.0.2"), new JVMVersion("11.0.3"));
    }
}
