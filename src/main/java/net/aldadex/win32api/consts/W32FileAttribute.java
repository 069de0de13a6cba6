/*
 * Names file attribute flags in a fixed order, including two RESERVED placeholders; moving any
 * constant changes its ordinal().
 */
package net.aldadex.win32api.consts;

public enum W32FileAttribute {
    READONLY,
    HIDDEN,
    SYSTEM,
    RESERVED_1,
    DIRECTORY,
    ARCHIVE,
    RESERVED_2,
    NORMAL,
    TEMPORARY,
    SPARSE_FILE,
    REPARSE_POINT,
    COMPRESSED,
    OFFLINE,
    NOT_CONTENT_INDEXED,
    ENCRYPTED,
}
