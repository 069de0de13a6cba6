/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOStreams {

    private IOStreams() {
    }

    /**
     * Copies input to output until the end of the input; neither stream is closed.
     */
    public static void pipe(InputStream input, OutputStream output) throws IOException {
        input.transferTo(output);
    }
}
