/*
 * Parses a binary link file into its parts and exposes them through getters. read(Path) walks the
 * file once, in a fixed order: first the header block (IHeader), then an optional ID list, then an
 * optional link-info block (IInfo, which builds IVolume and INetwork from offsets inside its own
 * block), then up to five optional strings. Each optional section is gated by a flag read from the
 * header. The getters only read the state that read left behind, so a successful read must come
 * before any getter call. getTargetPath merges the relative path, local base path and network name
 * into one best-guess target.
 */
package net.aldadex.win32api;

import static net.aldadex.win32api.consts.W32LinkFlag.HAS_ARGUMENTS;
import static net.aldadex.win32api.consts.W32LinkFlag.HAS_ICON_LOCATION;
import static net.aldadex.win32api.consts.W32LinkFlag.HAS_LINK_INFO;
import static net.aldadex.win32api.consts.W32LinkFlag.HAS_NAME;
import static net.aldadex.win32api.consts.W32LinkFlag.HAS_RELATIVE_PATH;
import static net.aldadex.win32api.consts.W32LinkFlag.HAS_WORKING_DIR;
import static net.aldadex.win32api.consts.W32LinkFlag.IS_UNICODE;
import static net.aldadex.win32api.consts.W32LinkInfoFlag.NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX;
import static net.aldadex.win32api.consts.W32LinkInfoFlag.VOLUME_AND_LOCAL_BASE_PATH;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.aldadex.assira.text.FormatHex;
import net.aldadex.win32api.consts.W32DriveType;
import net.aldadex.win32api.consts.W32FileAttribute;
import net.aldadex.win32api.consts.W32LinkFlag;
import net.aldadex.win32api.consts.W32LinkInfoFlag;
import net.aldadex.win32api.consts.W32LinkNetworkFlag;
import net.aldadex.win32api.consts.W32NetworkProviderType;
import net.aldadex.win32api.consts.W32WindowState;
import net.aldadex.win32api.utils.W32EnumSet;
import net.aldadex.win32api.utils.W32Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class W32Link {
    
    private final static Logger log = LoggerFactory.getLogger(W32Link.class);
    
    /**
     * Absolute path of the link file itself; its parent folder is the base against which the
     * stored relative path is resolved.
     */
    private Path mLocation;
    private IHeader mHeader;
    /**
     * Left untouched when HAS_LINK_TARGET_IDLIST is absent, so it is null after a first read of
     * such a file.
     */
    private List<W32Reader> mIDList;
    private IInfo mInfo;
    /**
     * After read, each of these five strings is "" rather than null when its header flag is absent
     * (see readString).
     */
    private String mStrName;
    private String mStrRelativePath;
    private String mStrWorkingDir;
    private String mStrArguments;
    private String mStrIconLocation;
    
    public W32Link() {
        // do nothing
    }

    /**
     * Parses the whole file from one stream in file order, so each section's parse must consume
     * exactly its bytes before the next section starts. Returns this so the call can be chained
     * after the constructor.
     */
    public W32Link read(Path input) throws IOException {

        // try-with-resources closes the stream even when IHeader throws for a bad class ID.
        try(FileInputStream istream = new FileInputStream(input.toFile())) {
            mLocation = input.toAbsolutePath();
            log.trace("Read from file: {}", mLocation);
            
            W32Reader buffer = new W32Reader(istream);
            
            mHeader = new IHeader(buffer.readBlockInt());
            if (mHeader.mFlags.contains(W32LinkFlag.HAS_LINK_TARGET_IDLIST)) {
                readIDList(buffer);
            }

            // Reset here so that reading a second file into the same object does not keep a
            // link-info block from an earlier read.
            mInfo = null;
            if (mHeader.mFlags.contains(W32LinkFlag.HAS_LINK_INFO)) {
                // When HAS_LINK_INFO is absent, mInfo stays null, which is why the volume
                // getters and getTargetPath check for it.
                mInfo = new IInfo(buffer.readBlockInt());
            }

            // The strings come last because they follow the optional ID list and link-info block
            // in the stream.
            readStrings(buffer);            
        }
        
        return this;
    }
    
    private W32Link readIDList(W32Reader buffer) {
        // The short is sign-extended into the int and is only logged; the loop below does not use
        // it and stops when readBlockShort returns null instead.
        int idListSize = buffer.buffer().getShort();
        debug("%d", "mIDListSize", idListSize);
                
        mIDList = new ArrayList<>();
        W32Reader item;
        
        while(null != (item = buffer.readBlockShort())) {
            mIDList.add(item);
            debug("mIDListItem", mIDList.size(), item);
        }
        
        return this;
    }

    private void readStrings(W32Reader buffer) {
        // The call order fixes the order in which present strings are consumed: name, relative
        // path, working dir, arguments, icon location. An absent string takes no bytes.
        mStrName = readString(buffer, mHeader.mFlags, HAS_NAME);
        mStrRelativePath = readString(buffer, mHeader.mFlags, HAS_RELATIVE_PATH);
        mStrWorkingDir = readString(buffer, mHeader.mFlags, HAS_WORKING_DIR);
        mStrArguments = readString(buffer, mHeader.mFlags, HAS_ARGUMENTS);
        mStrIconLocation = readString(buffer, mHeader.mFlags, HAS_ICON_LOCATION);

        debug("%s", "mStrName", mStrName);
        debug("%s", "mStrRelativePath", mStrRelativePath);
        debug("%s", "mStrWorkingDir", mStrWorkingDir);
        debug("%s", "mStrArguments", mStrArguments);
        debug("%s", "mStrIconLocation", mStrIconLocation); 
    }
        
    /**
     * Returns "" for an absent flag. Otherwise IS_UNICODE chooses between the wide and the ANSI
     * counted-string reader for every string alike.
     */
    private static String readString(W32Reader buffer, Set<W32LinkFlag> flags, W32LinkFlag flag) {
        if (!flags.contains(flag)) {
            return "";
        }
        
        if (flags.contains(IS_UNICODE)) {
            return buffer.readPStringW();
        }
        
        return buffer.readPStringA();
    }
    
    public Set<W32LinkFlag> getFlags() {
        return mHeader.mFlags;
    }
    
    public Set<W32FileAttribute> getTargetAttributes() {
        return mHeader.mFileAttrs;
    }
    
    public Date getTargetCTime() {
        return mHeader.mCreationTime;
    }
    
    public Date getTargetATime() {
        return mHeader.mAccessTime;        
    }
    
    public Date getTargetWTime() {
        return mHeader.mWriteTime;   
    }
    
    public int getTargetFileSize() {
        return mHeader.mFileSize;
    }
    
    /**
     * Throws NoSuchElementException when no relative path was stored. Example: for a link at
     * /d/links/x.lnk and relative path ../bin/t.exe, the result is /d/bin/t.exe after normalize
     * removes the "..".
     */
    Path getRelativePath() {
        if (!mHeader.mFlags.contains(HAS_RELATIVE_PATH)) {
            throw new NoSuchElementException("HAS_RELATIVE_PATH = FALSE"); 
        }
        return mLocation.getParent().resolve(mStrRelativePath).normalize();
    }
    
    /**
     * Tries three sources in order. The relative path is used only if it exists on disk right now.
     * Otherwise the local base path, then the network name joined with the common path suffix.
     * Returns null when none applies.
     */
    public Path getTargetPath() {
        if (mHeader.mFlags.contains(HAS_RELATIVE_PATH)) {
            Path path = mLocation.getParent().resolve(mStrRelativePath).normalize();
            if (Files.exists(path)) {
                return path;
            }
        }
        // mInfo cannot be null here, because read builds it whenever HAS_LINK_INFO is set and the
        // && test short-circuits before mInfo is touched.
        if (mHeader.mFlags.contains(HAS_LINK_INFO) && mInfo.mFlags.contains(VOLUME_AND_LOCAL_BASE_PATH)) {
            return Paths.get(mInfo.mLocalBasePath);
        }
        if (mHeader.mFlags.contains(HAS_LINK_INFO) && mInfo.mFlags.contains(NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX)) {
            // Uses the ANSI network name, not mNameUnicode. Paths.get joins the two parts with the
            // platform separator.
            return Paths.get(mInfo.mNetwork.mName, mInfo.mCommonPathSuffix);
        }
        
        return null;
    }
    
    /**
     * Falls back to getTargetPath, so the result can be null when no icon location is stored and
     * no target can be found.
     */
    public Path getIconLocation() {
        if (mHeader.mFlags.contains(HAS_ICON_LOCATION)) {
            return Paths.get(mStrIconLocation);
        }
        return getTargetPath();
    }
    
    public int getIconIndex() {
        return mHeader.mIconIndex;
    }

    public W32HotKey getHotkey() {
        return mHeader.mHotKey;
    }
    
    public W32WindowState getShowCommand() {
        return mHeader.mShowCommand;
    }
    
    /**
     * The header's HAS_NAME string is what this returns as the comment.
     */
    public String getComment() {
        return mStrName;
    }
    
    public String getArguments() {
        return mStrArguments;
    }
    
    public String getWorkingDir() {
        return mStrWorkingDir;
    }
    
    /**
     * mVolume is only built when the link-info block carries VOLUME_AND_LOCAL_BASE_PATH. Without
     * it, these three getters return UNKNOWN, 0 and "".
     */
    public W32DriveType getVolumeType() {
        return (null != mInfo && null != mInfo.mVolume) ? mInfo.mVolume.mType : W32DriveType.UNKNOWN;
    }
    
    public int getVolumeSerial() {
        return (null != mInfo && null != mInfo.mVolume) ? mInfo.mVolume.mSerial : 0;
    }
    
    public String getVolumeLabel() {
        return (null != mInfo && null != mInfo.mVolume) ? mInfo.mVolume.mLabel : "";
    }
    
    private static final class IVolume {
        public int mIDSize;
        public W32DriveType mType;
        public int mSerial;
        public int mLabelOffset;
        public int mLabelOffsetUnicode;
        public String mLabel;
        
        /**
         * Parses the volume block from its own reader, so the label offsets are passed to seek on
         * this block's reader.
         */
        public IVolume(W32Reader ivolume) {
            mIDSize = ivolume.buffer().getInt();
            // The raw int is used as an ordinal. A value beyond the enum's size throws
            // ArrayIndexOutOfBoundsException, which escapes read unchecked.
            mType = W32DriveType.values()[ivolume.buffer().getInt()];
            mSerial = ivolume.buffer().getInt();
            mLabelOffset = ivolume.buffer().getInt();
            // With four-byte fields, the four fixed fields end at 16. An offset of 20 leaves room
            // for exactly one extra int at 16, which holds the Unicode label offset. Any other
            // offset is taken as the position of an ANSI label.
            if (mLabelOffset == 20) { // the setting HasUnicode
                mLabelOffsetUnicode = ivolume.buffer().getInt();
                mLabel = ivolume.seek(mLabelOffsetUnicode).readStringW();
            } else {
                mLabel = ivolume.seek(mLabelOffset).readStringA();
            }
            debug("%d", "mInfoVolumeIDSize", mIDSize);
            debug("%s", "mInfoVolumeType", mType);
            debug("%04X", "mInfoVolumeDriveSerial", mSerial);
            debug("%d", "mInfoVolumeLabelOffset", mLabelOffset);
            debug("%d", "mInfoVolumeLabelOffsetUnicode", mLabelOffsetUnicode);
            debug("'%s'", "mInfoVolumeLabel", mLabel); 
        }
    }
    
    private static final class INetwork {
        public int mSize;
        public W32EnumSet<W32LinkNetworkFlag> mFlags;
        public int mNameOffset;
        public int mDeviceNameOffset;
        public W32NetworkProviderType mProviderType;
        public int mNameOffsetUnicode;
        public int mDeviceNameOffsetUnicode;
        public String mName;
        public String mDeviceName;
        public String mNameUnicode;
        public String mDeviceNameUnicode;

        /**
         * Parses the network block. Names are read by seeking to offsets within this block's
         * reader.
         */
        public INetwork(W32Reader content) {
            mSize = content.buffer().getInt();
            mFlags = content.readFlagsInt(W32LinkNetworkFlag.class);
            mNameOffset = content.buffer().getInt();
            mDeviceNameOffset = content.buffer().getInt();
            mProviderType = W32NetworkProviderType.valueOf(content.buffer().getInt());
            // The five fixed fields span 0x14 bytes. A name offset past that means the two Unicode
            // offset fields sit in between, so they and both wide strings are read. Otherwise
            // those fields stay 0 and null.
            if (mNameOffset > 0x14) {
                mNameOffsetUnicode = content.buffer().getInt();
                mDeviceNameOffsetUnicode = content.buffer().getInt();
                mNameUnicode = content.seek(mNameOffsetUnicode).readStringW();
                mDeviceNameUnicode = content.seek(mDeviceNameOffsetUnicode).readStringW();
            }
            // The ANSI name is always read. The device name is read only under VALID_DEVICE and
            // stays null otherwise.
            mName = content.seek(mNameOffset).readStringA();
            if (mFlags.contains(W32LinkNetworkFlag.VALID_DEVICE)) {
                mDeviceName = content.seek(mDeviceNameOffset).readStringA();
            }
            
            debug("%s", "mInfoNetworkSize", mSize);
            debug("%s", "mInfoNetworkFlags", mFlags);
            debug("%s", "mInfoNetworkNameOffset", mNameOffset);
            debug("%s", "mInfoNetworkDeviceNameOffset", mDeviceNameOffset);
            debug("%s", "mInfoNetworkProviderType", mProviderType);
            debug("%s", "mInfoNetworkNameOffsetUnicode", mNameOffsetUnicode);
            debug("%s", "mInfoNetworkDeviceNameOffsetUnicode", mDeviceNameOffsetUnicode);
            debug("%s", "mInfoNetworkName", mName);
            debug("%s", "mInfoNetworkDeviceName", mDeviceName);
            debug("%s", "mInfoNetworkNameUnicode", mNameUnicode);
            debug("%s", "mInfoNetworkDeviceNameUnicode", mDeviceNameUnicode);
        }
    }
    
    private static final class IInfo {        
        public int mSize;
        public int mHeaderSize;
        public W32EnumSet<W32LinkInfoFlag> mFlags;
        public int mVolumeIDOffset;
        public int mLocalBasePathOffset;
        public int mCommonNetworkRelativeLinkOffset;
        public int mCommonPathSuffixOffset;
        public int mLocalBasePathOffsetUnicode;
        public int mCommonPathSuffixOffsetUnicode;
        public String mLocalBasePath;
        public String mCommonPathSuffix;
        public String mLocalBasePathUnicode;
        public String mCommonPathSuffixUnicode;
        public INetwork mNetwork;
        public IVolume mVolume;
        
        /**
         * Reads the fixed offsets first, then seeks to each referenced string or sub-block. The
         * order of the seeks does not matter, since each one positions the reader explicitly.
         */
        public IInfo(W32Reader iinfo) {            
            mSize = iinfo.buffer().getInt();
            mHeaderSize = iinfo.buffer().getInt();
            mFlags = iinfo.readFlagsInt(W32LinkInfoFlag.class);
            mVolumeIDOffset = iinfo.buffer().getInt();
            mLocalBasePathOffset = iinfo.buffer().getInt();
            mCommonNetworkRelativeLinkOffset = iinfo.buffer().getInt();
            mCommonPathSuffixOffset = iinfo.buffer().getInt();
            
            debug("%d", "mInfoSize", mSize);
            debug("%d", "mInfoHeaderSize", mHeaderSize);
            debug("%s", "mInfoFlags", mFlags);
            debug("%04X", "mInfoVolumeIDOffset", mVolumeIDOffset);
            debug("%04X", "mInfoLocalBasePathOffset", mLocalBasePathOffset);
            debug("%04X", "mInfoCommonNetworkRelativeLinkOffset", mCommonNetworkRelativeLinkOffset);
            debug("%04X", "mInfoCommonPathSuffixOffset", mCommonPathSuffixOffset);
            
            // The seven fields above end at 0x1C with four-byte fields. A header size of at least
            // 0x24 leaves room for the two Unicode offsets. Below that they stay 0, which makes
            // the wide-string reads further down skip.
            if (mHeaderSize >= 0x24) {
                mLocalBasePathOffsetUnicode = iinfo.buffer().getInt();
                mCommonPathSuffixOffsetUnicode = iinfo.buffer().getInt();
            }
            
            debug("%04X", "mInfoLocalBasePathOffsetUnicode", mLocalBasePathOffsetUnicode);
            debug("%04X", "mInfoCommonPathSuffixOffsetUnicode", mCommonPathSuffixOffsetUnicode);
        
            // Read whatever the flags say, so a block with neither flag still yields a common path
            // suffix from its offset.
            mCommonPathSuffix = iinfo.seek(mCommonPathSuffixOffset).readStringA();
            debug("'%s'", "mInfoCommonPathSuffix", mCommonPathSuffix);

            // The volume block and the local base path are present only under this flag, which is
            // why mVolume and mLocalBasePath may be null.
            if (mFlags.contains(VOLUME_AND_LOCAL_BASE_PATH)) {
                mVolume = new IVolume(iinfo.seek(mVolumeIDOffset).readBlockInt());
                mLocalBasePath = iinfo.seek(mLocalBasePathOffset).readStringA();
                debug("'%s'", "mInfoLocalBasePath", mLocalBasePath);
            }
            
            // Zero is the "absent" value for both Unicode offsets, matching their default when the
            // header is too short to hold them.
            if (0 != mCommonPathSuffixOffsetUnicode) {
                mCommonPathSuffixUnicode = iinfo.seek(mCommonPathSuffixOffsetUnicode).readStringW();  
                debug("'%s'", "mInfoCommonPathSuffixUnicode", mCommonPathSuffixUnicode);
            }
            
            if (0 != mLocalBasePathOffsetUnicode) {
                mLocalBasePathUnicode = iinfo.seek(mLocalBasePathOffsetUnicode).readStringW();
                debug("'%s'", "mInfoLocalBasePathUnicode", mLocalBasePathUnicode);
            }

            // mNetwork is built only under this flag. getTargetPath reads mNetwork.mName only when
            // the same flag is set.
            if (mFlags.contains(NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX)) {
                mNetwork = new INetwork(iinfo.seek(mCommonNetworkRelativeLinkOffset).readBlockInt());
            }
        }
    }
    
    private static final class IHeader {
        public int mSize;
        public String mCLSID;
        public W32EnumSet<W32LinkFlag> mFlags;
        public W32EnumSet<W32FileAttribute> mFileAttrs;
        public Date mCreationTime;
        public Date mAccessTime;
        public Date mWriteTime;
        public int mFileSize;
        public int mIconIndex;
        public W32WindowState mShowCommand;
        public W32HotKey mHotKey;
        
        /**
         * Every field is read before the class ID is compared, so a mismatch throws IOException
         * after parsing but before any trace output. read then stops before touching the rest of
         * the file.
         */
        public IHeader(W32Reader iheader) throws IOException {            
            mSize = iheader.buffer().getInt();
            mCLSID = iheader.readCLSID();
            mFlags = iheader.readFlagsInt(W32LinkFlag.class);
            mFileAttrs = iheader.readFlagsInt(W32FileAttribute.class);
            mCreationTime = iheader.readFILETIME();
            mAccessTime = iheader.readFILETIME();
            mWriteTime = iheader.readFILETIME();
            mFileSize = iheader.buffer().getInt();
            mIconIndex = iheader.buffer().getInt();
            mShowCommand = W32WindowState.valueOf(iheader.buffer().getInt());
            mHotKey = iheader.readHotKey();
            
            if (!"00021401-0000-0000-C000-000000000046".equals(mCLSID)) {
                throw new IOException("Invalid CLSID: " + mCLSID);
            }
 
            debug("%d", "Header.Size", mSize);
            debug("%s", "Header.CLSID", mCLSID);
            debug("%s", "Header.Flags", mFlags);
            debug("%s", "Header.FileAttrs", mFileAttrs);
            debug("%s", "Header.CreationTime", mCreationTime);
            debug("%s", "Header.AccessTime", mAccessTime);
            debug("%s", "Header.WriteTime", mWriteTime);
            debug("%s", "Header.FileSize", mFileSize);
            debug("%s", "Header.IconIndex", mIconIndex);
            debug("%s", "Header.ShowCommand", mShowCommand);
            debug("%s", "Header.HotKey", mHotKey);
            // Whatever is left in the header block after the hot key is not parsed; only its byte
            // count is logged.
            debug("[%d]", "Header.Reserved", iheader.buffer().remaining());
        }
    }
    
    /**
     * Pads the field name to 40 characters and then applies the caller's value format. For
     * example, ("%d", "mIDListSize", 12) logs the name padded to width 40, then " = 12".
     */
    private static void debug(String format, String field, Object value) {
        log.trace(String.format("%-40s = "+format, field, value));          
    }
    
    /**
     * Guarded by isTraceEnabled so the hex dump of the item's backing array is only built when
     * trace logging is on. The logged length is that array's length.
     */
    private static void debug(String field, int index, W32Reader item) {            
        if (log.isTraceEnabled()) {
            String text = String.format("%s[%d]", field, index);
            byte[] data = item.buffer().array();
            log.trace(String.format("%-40s = %d : %s", text, data.length, FormatHex.format(data)));   
        }
    }
}
