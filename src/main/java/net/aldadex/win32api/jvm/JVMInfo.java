/*
 * Finds Java installations on a Windows machine and describes each one. list() gathers candidates
 * from the JavaSoft keys under HKEY_LOCAL_MACHINE in both WOW64 registry views and from java.exe
 * under WINDIR, and it keeps one entry per executable path. The constructor classifies each
 * candidate by the files in its home folder. Version and platform come from running the executable
 * with -version, which happens through a supplier only when getVersion, getPlatform or toString
 * need them. detect() picks the first listed JVM whose platform matches the operating system's.
 */
package net.aldadex.win32api.jvm;

import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.aldadex.assira.collection.query.CQuery;
import net.aldadex.assira.collection.query.CQueryBuilder;
import net.aldadex.assira.generic.LazyReference;
import net.aldadex.assira.io.IOStreams;
import net.aldadex.assira.io.StringOutput;
import net.aldadex.assira.text.StrBuilder;
import net.aldadex.win32api.W32HKEY;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JVMInfo {
    
    private static final Logger log = LoggerFactory.getLogger(JVMInfo.class);
    
    private final File mHome;
    private final File mPath;
    private final File mRuntime;
    private final File mSecurity;
    private final JVMType mType;
    
    private final Supplier<JVMExecInfo> mExecInfo;
    
    /**
     * Checks run in order: if bin\javac.exe is present the JVM is a JDK, even when
     * lib\security\java.policy also exists. A JVM with neither file is SYSTEM, and its runtime and
     * security folders are null.
     */
    private JVMInfo(File home, File path) {
        if (new File(home, "bin\\javac.exe").exists()) {
            mType = JVMType.JDK;
            mRuntime = new File(home, "\\jre");
        } else if (new File(home, "lib\\security\\java.policy").exists()) {
            mType = JVMType.JRE;
            mRuntime = home;
        } else {
            mType = JVMType.SYSTEM;
            mRuntime = null;
        }
        mHome = home;
        mPath = path;
        mSecurity = null == mRuntime ? null : new File(mRuntime, "lib\\security");
        // getVersion and getPlatform both reach a JVMExecInfo through this supplier, and its
        // constructor runs the executable, so building a JVMInfo starts no process by itself.
        mExecInfo = LazyReference.shared(() -> new JVMExecInfo(mPath));
    }
    
    public File getPath() {
        return mPath;
    }
    
    public File getHome() {
        return mHome;
    }
    
    public JVMVersion getVersion() {
        return mExecInfo.get().mVersion;
    }
    
    public JVMType getType() {
        return mType;
    }
    
    public JVMPlatform getPlatform() {
        return mExecInfo.get().mPlatform;
    }

    @Override
    public String toString() {
        // Calls getVersion and getPlatform, so printing a JVMInfo can run its executable.
        return new StrBuilder()
                .append(mPath).endl()
                .append("   Version:  ").append(getVersion()).endl()
                .append("   Platform: ").append(getType()).append(" ").append(getPlatform()).endl()
                .append("   Runtime:  ").append(mRuntime).endl()
                .append("   Security: ").append(mSecurity).endl()
                .toString();
    }
    
    /**
     * Search order decides precedence: registry JRE keys in the 32-bit then 64-bit view, then JDK
     * keys, then system32 and SysWOW64. When one path is found twice, only the first hit is kept.
     */
    public static CQuery<JVMInfo> list() {
        List<JVMInfo> out = new ArrayList<>();
        
        search(out, "SOFTWARE\\JavaSoft\\Java Runtime Environment", WinNT.KEY_WOW64_32KEY);
        search(out, "SOFTWARE\\JavaSoft\\Java Runtime Environment", WinNT.KEY_WOW64_64KEY);
        search(out, "SOFTWARE\\JavaSoft\\Java Development Kit", WinNT.KEY_WOW64_32KEY);
        search(out, "SOFTWARE\\JavaSoft\\Java Development Kit", WinNT.KEY_WOW64_64KEY);
        append(out, System.getenv("WINDIR"), "system32\\java.exe");
        append(out, System.getenv("WINDIR"), "SysWOW64\\java.exe");
        
        return CQueryBuilder.fromCollection(out);
    }
    
    /**
     * getCurrentPlatform() is evaluated once, when the method reference is bound. Each candidate's
     * matches call runs that JVM's -version until one matches, and null is returned if none does.
     */
    public static JVMInfo detect() {
        return list().stream()
                .filter(getCurrentPlatform()::matches)
                .findFirst()
                .orElse(null);
    }
    
    private static void search(List<JVMInfo> out, String key, int wow64) {
        // The wow64 flag selects the 32-bit or 64-bit registry view, so the same key name is
        // searched in both views.
        W32HKEY hk = new W32HKEY(WinReg.HKEY_LOCAL_MACHINE, key, wow64);
        if (!hk.exists()) {
            return;
        }
        for (W32HKEY hsk : hk.getKeys()) {
            append(out, hsk.getString("JavaHome"), "bin\\java.exe");
        }
    }
    
    /**
     * Adds an entry only when home\path exists and no earlier entry has an equal path; for
     * example, a JDK registered in both registry views is added once.
     */
    private static void append(List<JVMInfo> list, String home, String path) {
        File iHome = new File(home);
        File iPath = new File(iHome, path);
        if (iPath.exists()) {
            boolean exists = list.stream().anyMatch(v -> iPath.equals(v.getPath()));
            if (!exists) {
                list.add(new JVMInfo(iHome, iPath));
            }
        }
    }
    
    private static String exec(String[] cmdArray) throws IOException, InterruptedException {
        final Process proc = Runtime.getRuntime().exec(cmdArray);
        final StringOutput sout = new StringOutput(Charset.defaultCharset());
        final StringOutput serr = new StringOutput(Charset.defaultCharset());
        IOStreams.pipe(proc.getInputStream(), sout);
        IOStreams.pipe(proc.getErrorStream(), serr);
        // The result is stdout followed by stderr; java -version writes its text to stderr, so the
        // parse in JVMExecInfo depends on that part being included.
        proc.waitFor();
        return sout.toString() + serr.toString();
    }
    
    private static JVMPlatform getCurrentPlatform() {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        // A 32-bit process on 64-bit Windows sees "x86" in PROCESSOR_ARCHITECTURE but "AMD64" in
        // PROCESSOR_ARCHITEW6432, so it still yields WIN64; "x86" with no second variable yields
        // WIN32.
        return arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"))
                ? JVMPlatform.WIN64
                : JVMPlatform.WIN32;
    }
    
    private static final class JVMExecInfo {
        final JVMPlatform mPlatform;
        final JVMVersion mVersion;

        public JVMExecInfo(File path) {
            JVMPlatform iPlatform = JVMPlatform.UNKNOWN;
            String iVersion = "UNKNOWN";
            try {
                var versionInfo = exec(new String[]{path.toString(), "-version"});
                // For output such as java version "1.8.0_202", splitting on quotes gives tokens[1]
                // = 1.8.0_202.
                var tokens = versionInfo.split("\"");
                // Any output that lacks "64-BIT" in any letter case is taken as WIN32; the
                // platform stays UNKNOWN only when running the executable fails.
                if (versionInfo.toUpperCase(Locale.ROOT).contains("64-BIT")) {
                    iPlatform = JVMPlatform.WIN64;
                } else {
                    iPlatform = JVMPlatform.WIN32;
                }
                if (tokens.length >= 2) {
                    iVersion = tokens[1];
                }
            } catch (IOException | InterruptedException cause) {
                log.warn("JVMInfo error", cause);
                // Sets the interrupt flag again, so code further up the call still sees the
                // interrupt after the warning is logged.
                if (cause instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            mPlatform = iPlatform;
            mVersion = new JVMVersion(iVersion);
        }
        
    }
    
}
