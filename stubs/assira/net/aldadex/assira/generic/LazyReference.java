/*
 * Stand-in for the maker's utility library net.aldadex.assira, which no registry serves: only
 * the members this project calls, written from their callers.
 */
package net.aldadex.assira.generic;

import java.util.function.Supplier;

/**
 * Computes its value once, on the first get, and shares it across threads.
 */
public final class LazyReference<T> implements Supplier<T> {

    private final Supplier<T> mFactory;
    private volatile boolean mDone;
    private T mValue;

    private LazyReference(Supplier<T> factory) {
        mFactory = factory;
    }

    public static <T> Supplier<T> shared(Supplier<T> factory) {
        return new LazyReference<>(factory);
    }

    @Override
    public T get() {
        if (!mDone) {
            synchronized (this) {
                if (!mDone) {
                    mValue = mFactory.get();
                    mDone = true;
                }
            }
        }
        return mValue;
    }
}
