/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects the bytes written to it; toString decodes them with the given charset.
 */
public class StringOutput extends ByteArrayOutputStream {

    private final Charset mCharset;

    public StringOutput(Charset charset) {
        mCharset = charset;
    }

    @Override
    public synchronized String toString() {
        return toString(mCharset);
    }
}
