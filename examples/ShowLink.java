/*
 * Loads the shell link file whose path is the first command-line argument and prints each property
 * W32Link decodes from it, one labelled line apiece: the target and its launch settings, the
 * target's times, size and attributes, and the volume it lives on.
 */
import java.nio.file.Paths;

import net.aldadex.win32api.W32Link;

/**
 * Reads the shell link named on the command line and prints what it reports.
 */
public class ShowLink {

    public static void main(String[] args) throws Exception {
        // read returns the same W32Link after parsing, so construction and loading chain into one
        // expression.
        W32Link link = new W32Link().read(Paths.get(args[0]));
        System.out.println("Target path:   " + link.getTargetPath());
        System.out.println("Arguments:     " + link.getArguments());
        System.out.println("Working dir:   " + link.getWorkingDir());
        System.out.println("Comment:       " + link.getComment());
        System.out.println("Icon:          " + link.getIconLocation() + ", index " + link.getIconIndex());
        System.out.println("Hotkey:        " + link.getHotkey());
        System.out.println("Show command:  " + link.getShowCommand());
        System.out.println("Created:       " + link.getTargetCTime().toInstant());
        System.out.println("Accessed:      " + link.getTargetATime().toInstant());
        System.out.println("Written:       " + link.getTargetWTime().toInstant());
        System.out.println("Size:          " + link.getTargetFileSize());
        System.out.println("Attributes:    " + link.getTargetAttributes());
        System.out.println("Volume type:   " + link.getVolumeType());
        // The serial is printed as eight uppercase hex digits with leading zeros, so 0x1234ABCD
        // shows as 1234ABCD.
        System.out.println("Volume serial: " + String.format("%08X", link.getVolumeSerial()));
        System.out.println("Volume label:  " + link.getVolumeLabel());
    }
}
