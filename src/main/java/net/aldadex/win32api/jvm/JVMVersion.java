/*
 * Holds a version string together with the numbers parsed from it; ordering, equality and hashing
 * use only the numbers, while toString returns the string unchanged.
 */
package net.aldadex.win32api.jvm;

import java.util.Arrays;

import net.aldadex.assira.collection.arrays.ArrayUtils;

public final class JVMVersion implements Comparable<JVMVersion> {
    private final String mVersion;
    private final int[] mNumbers;

    public JVMVersion(String version) {
        this.mVersion = version;
        // keep only the leading digits of each part, skip parts without any
        this.mNumbers = Arrays.stream(version.split("[._]"))
                .map(s -> s.replaceFirst("\\D.*", ""))
                .filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt)
                .toArray();
    }

    @Override
    public int compareTo(JVMVersion that) {
        return ArrayUtils.compare(mNumbers, that.mNumbers);
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof JVMVersion)
                && (0 == this.compareTo((JVMVersion) that));
    }

    @Override
    public int hashCode() {
        // Uses the same parsed numbers as compareTo, so "11.0.2" and "11.0.2+9" hash alike.
        return Arrays.hashCode(mNumbers);
    }

    @Override
    public String toString() {
        return mVersion;
    }

}
