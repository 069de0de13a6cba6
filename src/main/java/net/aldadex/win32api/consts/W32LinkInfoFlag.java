/*
 * Two link-info flags with no explicit values: VOLUME_AND_LOCAL_BASE_PATH has ordinal 0 and
 * NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX has ordinal 1.
 */
package net.aldadex.win32api.consts;

public enum W32LinkInfoFlag {
    VOLUME_AND_LOCAL_BASE_PATH,
    NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX;
}
