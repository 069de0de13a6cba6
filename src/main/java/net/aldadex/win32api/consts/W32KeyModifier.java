/*
 * Names the three modifier keys SHIFT, CONTROL and ALT.
 */
package net.aldadex.win32api.consts;

public enum W32KeyModifier {
    SHIFT,
    CONTROL,
    ALT;
}
