/*
 * Lists the kinds of drive a root path can have, starting with UNKNOWN.
 */
package net.aldadex.win32api.consts;

public enum W32DriveType {
    UNKNOWN,
    NO_ROOT_DIR,
    REMOVABLE,
    FIXED,
    REMOTE,
    CDROM,
    RAMDISK;
}
