/*
 * Kind of JVM, chosen by JVMInfo from the files found under its home folder.
 */
package net.aldadex.win32api.jvm;

public enum JVMType {
    JDK,
    JRE,
    SYSTEM;
}
