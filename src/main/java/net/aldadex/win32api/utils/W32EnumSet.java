/*
 * Holds a fixed, read-only set of enum constants as a bit mask. The mask is built either from an
 * existing Set or from a raw flag word, and size, membership, iteration and printing are all
 * answered straight from it. The iterator walks the set bits in ordinal order and maps each one
 * back to its constant through the enum's constant array.
 */
package net.aldadex.win32api.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import net.aldadex.assira.text.StrBuilder;

/**
 * Read-only enum set stored as an int bit mask: bit n stands for the constant with ordinal n, so
 * only ordinals 0..31 fit. For example, ordinals {0, 3} give the mask 0b1001. Bits that no constant
 * stands for are dropped.
 */
public class W32EnumSet<E extends Enum<E>> extends AbstractSet<E> {
    private final Class<E> mType;
    private final int mValue;

    public W32EnumSet(Set<E> values) {
        if (values.isEmpty()) {
            // An empty input set has no element to take the type from, so the empty None enum is
            // used with mask 0. contains then returns false for everything, since no object is a
            // None.
            mType = (Class<E>) (Class) None.class;
            mValue = 0;
        } else {
            // The type comes from the first element, and every constant of that type found in
            // values sets its ordinal's bit.
            mType = (Class<E>) values.iterator().next().getClass();

            int v = 0;
            for (E item : mType.getEnumConstants()) {
                if (values.contains(item)) {
                    v |= (1 << item.ordinal());
                }
            }
            mValue = v;
        }
    }

    public W32EnumSet(Class<E> type, int value) {
        mType = type;
        // The mask keeps only the bits that constants exist for. With 3 constants, (1L << 3) - 1 =
        // 7, so 0b11010 becomes 0b010. With 32 or more constants the long shift gives 0xFFFFFFFF,
        // which casts to -1 and keeps every bit, whereas an int shift by 32 would wrap around to
        // 1.
        mValue = value & (int) ((1L << Math.min(32, type.getEnumConstants().length)) - 1);
    }

    @Override
    public Iterator<E> iterator() {
        return new W32EnumIterator();
    }

    @Override
    public int size() {
        // Each set bit stands for exactly one constant, so the count of bits is the element count.
        return Integer.bitCount(mValue);
    }

    @Override
    public boolean contains(Object object) {
        // isInstance is false for null and for foreign types, so the cast below cannot fail.
        if (!mType.isInstance(object)) {
            return false;
        }
        return 0 != (mValue & (1 << mType.cast(object).ordinal()));
    }

    @Override
    public boolean isEmpty() {
        return 0 == mValue;
    }

    @Override
    public String toString() {
        StrBuilder str = new StrBuilder().open("{", "}", ",");
        // Walks the constants in ordinal order, so the printed order follows ordinals rather than
        // how the set was built.
        for (E item : mType.getEnumConstants()) {
            if (contains(item)) {
                str.item().append(item);
            }
        }
        return str.close().toString();
    }

    /**
     * index always rests on the next set bit, or on 32. The constructor's skip places it on the
     * first set bit, so hasNext only needs a bounds check.
     */
    private final class W32EnumIterator implements Iterator<E> {

        private int index = 0;

        public W32EnumIterator() {
            skip();
        }

        @Override
        public boolean hasNext() {
            return index < 32;
        }

        @Override
        public E next() {
            if (index >= 32) {
                throw new NoSuchElementException();
            }

            // index is a set bit here, so it is the ordinal of the constant to return.
            E last = mType.getEnumConstants()[index];

            ++index;
            skip();

            return last;
        }

        // advances index to the next set bit, or to 32 if none is left
        private void skip() {
            while (index < 32 && 0 == (mValue & (1 << index))) {
                ++index;
            }
        }
    }

    private enum None {
    }
}
