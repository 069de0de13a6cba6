/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.trace;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Returns an unchecked exception to throw: the cause itself when it is unchecked, else the
     * cause wrapped.
     */
    public static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(cause);
    }
}
