/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.text;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Upper-cases the first character; null and "" are returned as they are.
     */
    public static String capitalize(String text) {
        if (null == text || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
