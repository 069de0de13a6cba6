/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.text;

/**
 * StringBuilder with lines and separated lists: open writes the prefix, item writes the separator
 * before every item but the first, close writes the suffix.
 */
public class StrBuilder {

    private final StringBuilder mText = new StringBuilder();
    private String mSuffix = "";
    private String mSeparator = "";
    private boolean mFirst = true;

    public StrBuilder append(Object value) {
        mText.append(value);
        return this;
    }

    /**
     * Ends the line.
     */
    public StrBuilder endl() {
        mText.append(System.lineSeparator());
        return this;
    }

    public StrBuilder open(String prefix, String suffix, String separator) {
        mText.append(prefix);
        mSuffix = suffix;
        mSeparator = separator;
        mFirst = true;
        return this;
    }

    public StrBuilder item() {
        if (!mFirst) {
            mText.append(mSeparator);
        }
        mFirst = false;
        return this;
    }

    public StrBuilder close() {
        mText.append(mSuffix);
        return this;
    }

    @Override
    public String toString() {
        return mText.toString();
    }
}
