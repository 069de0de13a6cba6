/*
 * Checks how W32HotKey prints and compares, and how W32KeyCodes maps between key codes and names.
 * Keys are given as java.awt.event.KeyEvent codes or as characters.
 */
package net.aldadex.win32api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.KeyEvent;
import java.util.EnumSet;

import net.aldadex.win32api.consts.W32KeyModifier;
import net.aldadex.win32api.utils.W32EnumSet;
import net.aldadex.win32api.utils.W32KeyCodes;

import org.junit.jupiter.api.Test;

class W32HotKeyTest {

    private static W32HotKey hotkey(int key, W32KeyModifier... modifiers) {
        // EnumSet.of needs at least one element, so the empty case goes through noneOf; repeating
        // modifiers[0] in the rest array is harmless because the set drops the duplicate.
        return new W32HotKey(new W32EnumSet<>(modifiers.length == 0
                ? EnumSet.noneOf(W32KeyModifier.class) : EnumSet.of(modifiers[0], modifiers)), key);
    }

    @Test
    void printsModifiersInFixedOrderThenTheKeyName() {
        // Modifiers print in the fixed order Ctrl, Shift, Alt whatever order they were given in,
        // joined to the key name with plus signs.
        assertEquals("Ctrl+Shift+Alt+F5", hotkey(KeyEvent.VK_F5, W32KeyModifier.ALT, W32KeyModifier.SHIFT,
                W32KeyModifier.CONTROL).toString());
        assertEquals("Enter", hotkey(KeyEvent.VK_ENTER).toString());
    }

    @Test
    void equalsNeedsTheSameKeyAndModifiers() {
        assertEquals(hotkey('A', W32KeyModifier.CONTROL), hotkey('A', W32KeyModifier.CONTROL));
        assertEquals(hotkey('A', W32KeyModifier.CONTROL).hashCode(), hotkey('A', W32KeyModifier.CONTROL).hashCode());
        assertNotEquals(hotkey('A', W32KeyModifier.CONTROL), hotkey('A', W32KeyModifier.ALT));
        assertNotEquals(hotkey('A', W32KeyModifier.CONTROL), hotkey('B', W32KeyModifier.CONTROL));
        assertNotEquals(hotkey('A'), null);
    }

    @Test
    void keyCodesMapNamesBothWays() {
        assertEquals("page_up", W32KeyCodes.nameFor(KeyEvent.VK_PAGE_UP));
        // nameFor gives lower case with underscores, and codeFor matches a name regardless of
        // case.
        assertEquals(KeyEvent.VK_PAGE_UP, W32KeyCodes.codeFor("Page_Up"));
        assertNull(W32KeyCodes.nameFor(-1));
        // An unknown name throws NullPointerException rather than returning a sentinel code.
        assertThrows(NullPointerException.class, () -> W32KeyCodes.codeFor("no such key"));
    }
}
