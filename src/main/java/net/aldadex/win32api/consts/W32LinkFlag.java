/*
 * Names link flags in a fixed order, with two UNUSED placeholders holding their slots. The
 * constants carry no explicit values, so their only number is ordinal(), and inserting or moving
 * one shifts every later constant.
 */
package net.aldadex.win32api.consts;

public enum W32LinkFlag {
    HAS_LINK_TARGET_IDLIST,
    HAS_LINK_INFO,
    HAS_NAME,
    HAS_RELATIVE_PATH,
    HAS_WORKING_DIR,
    HAS_ARGUMENTS,
    HAS_ICON_LOCATION,
    IS_UNICODE,
    FORCE_NO_LINK_INFO,
    HAS_EXPSTRING,
    RUN_IN_SEPARATE_PROCESS,
    UNUSED_1,
    HAS_DARWIN_ID,
    RUN_AS_USER,
    HAS_EXPICON,
    NO_PIDL_ALIAS,
    UNUSED_2,
    RUN_WITH_SHIM_LAYER,
    FORCE_NO_LINK_TRACK,
    ENABLE_TARGET_METADATA,
    DISABLE_LINK_PATH_TRACKING,
    DISABLE_KNOWN_FOLDER_TRACKING,
    DISABLE_KNOWN_FOLDER_ALIAS,
    ALLOW_LINK_TO_LINK,
    UNALIAS_ON_SAVE,
    PREFER_ENVIRONMENT_PATH,
    KEEP_LOCAL_IDLIST_FOR_UNC_TARGET;
}
