/*
 * Tests W32EnumSet, a set of enum constants built either from an EnumSet or from an int bit mask.
 * The assertions show bits 0, 1 and 5 of 0b100011 giving READONLY, HIDDEN and ARCHIVE, iteration
 * running from the lowest bit up, and toString printing names in braces without spaces. Both ways
 * of building must give equal sets.
 */
package net.aldadex.win32api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.aldadex.win32api.consts.W32FileAttribute;
import net.aldadex.win32api.consts.W32KeyModifier;

import org.junit.jupiter.api.Test;

class W32EnumSetTest {

    @Test
    void turnsASetIntoAMaskAndBack() {
        W32EnumSet<W32FileAttribute> set = new W32EnumSet<>(EnumSet.of(W32FileAttribute.READONLY,
                W32FileAttribute.HIDDEN, W32FileAttribute.ARCHIVE));
        W32EnumSet<W32FileAttribute> mask = new W32EnumSet<>(W32FileAttribute.class, 0b100011);

        assertEquals(set, mask);
        assertEquals(3, mask.size());
        assertEquals(List.of(W32FileAttribute.READONLY, W32FileAttribute.HIDDEN, W32FileAttribute.ARCHIVE),
                new ArrayList<>(mask));
        assertEquals("{READONLY,HIDDEN,ARCHIVE}", mask.toString());

        // bit 3 has no W32KeyModifier constant
        W32EnumSet<W32KeyModifier> unknownBit = new W32EnumSet<>(W32KeyModifier.class, 0b1001);
        // Bits with no matching constant are dropped, so only bit 0 counts and the size is 1.
        assertEquals(1, unknownBit.size());
        assertEquals(List.of(W32KeyModifier.SHIFT), new ArrayList<>(unknownBit));
    }

    @Test
    void containsOnlySetConstantsOfItsOwnType() {
        W32EnumSet<W32FileAttribute> set = new W32EnumSet<>(W32FileAttribute.class, 0b10);
        assertTrue(set.contains(W32FileAttribute.HIDDEN));
        assertFalse(set.contains(W32FileAttribute.READONLY));
        // CONTROL has the ordinal of HIDDEN
        assertFalse(set.contains(W32KeyModifier.CONTROL));
        // contains is false for any object that is not a constant of the set's enum, even one with
        // a matching ordinal or name.
        assertFalse(set.contains("HIDDEN"));
    }

    @Test
    void emptySetHoldsNothing() {
        // Both constructors, with an empty EnumSet and with mask 0, must give the same empty
        // behaviour.
        for (W32EnumSet<W32FileAttribute> empty : List.of(new W32EnumSet<>(EnumSet.noneOf(W32FileAttribute.class)),
                new W32EnumSet<>(W32FileAttribute.class, 0))) {
            assertTrue(empty.isEmpty());
            assertEquals(0, empty.size());
            assertFalse(empty.contains(W32FileAttribute.READONLY));
            assertEquals("{}", empty.toString());
            Iterator<W32FileAttribute> items = empty.iterator();
            assertFalse(items.hasNext());
            // An exhausted iterator throws NoSuchElementException, as the Iterator contract
            // requires.
            assertThrows(NoSuchElementException.class, items::next);
        }
    }
}
