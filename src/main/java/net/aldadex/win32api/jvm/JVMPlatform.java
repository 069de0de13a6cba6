/*
 * Platform of a JVM; matches() reads getPlatform, which can run that JVM's -version.
 */
package net.aldadex.win32api.jvm;

public enum JVMPlatform {
    WIN32,
    WIN64,
    UNKNOWN;
    
    public boolean matches(JVMInfo jvm) {
        return jvm.getPlatform() == this;
    }
    
}
