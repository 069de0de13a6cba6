/*
 * Builds two Java homes in a temporary folder, registers them under HKEY_LOCAL_MACHINE as a JDK
 * and a JRE, and checks what JVMInfo.list and detect report. Each home's java.exe is a shell
 * script that echoes a version line and a VM line to standard error; the assertions show the
 * 64-Bit VM line yielding WIN64 and the Client VM line WIN32. Besides their registry key, the
 * homes differ in their marker file: bin\javac.exe for the JDK, lib\security\java.policy for the
 * JRE.
 */
package net.aldadex.win32api.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.aldadex.win32api.W32HKEY;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JVMInfoTest {

    @TempDir
    Path dir;

    /**
     * A home holding the given marker file and a java.exe that reports the version and VM line.
     */
    private Path home(String name, String marker, String version, String vm) throws Exception {
        Path home = Files.createDirectory(dir.resolve(name));
        Files.createFile(home.resolve(marker));
        Path java = Files.writeString(home.resolve("bin\\java.exe"), "#!/bin/sh\n"
                + "echo 'java version \"" + version + "\"' >&2\necho '" + vm + "' >&2\n");
        java.toFile().setExecutable(true);
        return home;
    }

    private static void register(String key, String version, Path home) {
        // Creates the version subkey through a handle on the hive root, then stores the home
        // directory as the JavaHome string value.
        new W32HKEY(WinReg.HKEY_LOCAL_MACHINE, "", 0).createKey(key + "\\" + version);
        new W32HKEY(WinReg.HKEY_LOCAL_MACHINE, key + "\\" + version, 0).setString("JavaHome", home.toString());
    }

    @Test
    void listFindsRegisteredHomesOnceAndDetectPicksTheSystemPlatform() throws Exception {
        Path jdk = home("jdk", "bin\\javac.exe", "17.0.2", "Java HotSpot(TM) 64-Bit Server VM");
        Path jre = home("jre", "lib\\security\\java.policy", "1.8.0_202", "Java HotSpot(TM) Client VM");
        register("SOFTWARE\\JavaSoft\\Java Development Kit", "17.0.2", jdk);
        register("SOFTWARE\\JavaSoft\\Java Runtime Environment", "1.8", jre);

        List<JVMInfo> found = JVMInfo.list().stream().collect(Collectors.toList());
        // Two registrations give exactly two entries, the JRE first and the JDK second.
        assertEquals(2, found.size());
        JVMInfo runtime = found.get(0);
        assertEquals(jre.resolve("bin\\java.exe").toFile(), runtime.getPath());
        assertEquals(JVMType.JRE, runtime.getType());
        assertEquals(JVMPlatform.WIN32, runtime.getPlatform());
        JVMInfo kit = found.get(1);
        assertEquals(jdk.toFile(), kit.getHome());
        assertEquals(JVMType.JDK, kit.getType());
        assertEquals(new JVMVersion("17.0.2"), kit.getVersion());
        assertEquals(JVMPlatform.WIN64, kit.getPlatform());

        // detect picks the same java executable as the 64-bit JDK entry.
        assertEquals(kit.getPath(), JVMInfo.detect().getPath());
    }
}
