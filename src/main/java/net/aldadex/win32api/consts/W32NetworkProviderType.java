/*
 * Maps network provider constants to their integer codes and back. Each constant stores its own
 * code. A static IntMap, built from all the constants by EnumUtils.intmap, answers valueOf(int),
 * which is an overload next to the built-in valueOf(String). The codes are not contiguous (for
 * example, 0x00280000 has no constant), so ordinals cannot stand in for them.
 */
package net.aldadex.win32api.consts;

import net.aldadex.assira.collection.maps.IntMap;
import net.aldadex.assira.generic.EnumUtils;

@SuppressWarnings("AbbreviationAsWordInName")
public enum W32NetworkProviderType {
    AVID(0x001A0000),
    DOCUSPACE(0x001B0000),
    MANGOSOFT(0x001C0000),
    SERNET(0x001D0000),
    RIVERFRONT1(0x001E0000),
    RIVERFRONT2(0x001F0000),
    DECORB(0x00200000),
    PROTSTOR(0x00210000),
    FJ_REDIR(0x00220000),
    DISTINCT(0x00230000),
    TWINS(0x00240000),
    RDR2SAMPLE(0x00250000),
    CSC(0x00260000),
    PROVIDER_3IN1(0x00270000),
    EXTENDNET(0x00290000),
    STAC(0x002A0000),
    FOXBAT(0x002B0000),
    YAHOO(0x002C0000),
    EXIFS(0x002D0000),
    DAV(0x002E0000),
    KNOWARE(0x002F0000),
    OBJECT_DIRE(0x00300000),
    MASFAX(0x00310000),
    HOB_NFS(0x00320000),
    SHIVA(0x00330000),
    IBMAL(0x00340000),
    LOCK(0x00350000),
    TERMSRV(0x00360000),
    SRT(0x00370000),
    QUINCY(0x00380000),
    OPENAFS(0x00390000),
    AVID1(0x003A0000),
    DFS(0x003B0000),
    KWNP(0x003C0000),
    ZENWORKS(0x003D0000),
    DRIVEONWEB(0x003E0000),
    VMWARE(0x003F0000),
    RSFX(0x00400000),
    MFILES(0x00410000),
    MS_NFS(0x00420000),
    GOOGLE(0x00430000);

    /**
     * Enum static fields are set only after every constant is built, so each constant's value is
     * ready when this map is filled; for example, valueOf(0x001C0000) then finds MANGOSOFT.
     */
    private static final IntMap<W32NetworkProviderType> MAP
            = EnumUtils.intmap(W32NetworkProviderType.class, e -> e.value);

    private final int value;

    private W32NetworkProviderType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public static W32NetworkProviderType valueOf(int value) {
        return MAP.get(value);
    }

}
