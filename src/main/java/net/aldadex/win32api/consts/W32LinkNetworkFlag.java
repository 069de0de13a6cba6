/*
 * Two network flags for a link, VALID_DEVICE and VALID_TYPE, with no explicit values.
 */
package net.aldadex.win32api.consts;

public enum W32LinkNetworkFlag {
    VALID_DEVICE,
    VALID_TYPE;
}
