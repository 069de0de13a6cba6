/*
 * Immutable pairing of a modifier set and a key code that together describe a keyboard shortcut.
 * Two hotkeys are equal only when both parts match, and the text form lists modifiers, then the
 * key name.
 */
package net.aldadex.win32api;

import java.util.Set;

import net.aldadex.assira.generic.CompareUtils;
import net.aldadex.assira.text.StrBuilder;
import net.aldadex.assira.text.StringUtils;
import net.aldadex.win32api.consts.W32KeyModifier;
import net.aldadex.win32api.utils.W32EnumSet;
import net.aldadex.win32api.utils.W32KeyCodes;

/**
 * Keyboard command
 */
public final class W32HotKey
{
    private final W32EnumSet<W32KeyModifier> mModifier;
    private final int mKey;

    /**
     * Create hotkey
     *
     * @param modifier active modificatiers
     * @param scancode command scancode
     */
    public W32HotKey(W32EnumSet<W32KeyModifier> modifier, int scancode) {
        this.mKey = scancode;
        this.mModifier = modifier;
    }

    /**
     * Hotkey command code (this is covering keycodes and scancodes)
     *
     * @return scancode
     */
    public int getScanCode() {
        return mKey;
    }

    /**
     * Get enabled hotkey modifiers
     *
     * @return set of modifiers
     */
    public Set<W32KeyModifier> getModifiers() {
        // Returns the set given to the constructor itself, not a copy.
        return mModifier;
    }

    @Override
    public int hashCode() {
        // Hashes the key code only; equal hotkeys always share it, and hotkeys differing only in
        // modifiers collide.
        return mKey;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }
        if(object == null) {
            return false;
        }
        if(getClass() != object.getClass()) {
            return false;
        }
        final W32HotKey that = (W32HotKey) object;
        return this.mKey == that.mKey && CompareUtils.equals(this.mModifier, that.mModifier);

    }

    @Override
    public String toString() {
        // Modifiers are appended in the fixed order Ctrl, Shift, Alt, whatever the set's own
        // order, and any other modifiers in the set are not printed. The key's name from
        // W32KeyCodes, passed through StringUtils.capitalize, comes last; a null modifier set
        // throws NullPointerException here.
        StrBuilder ret = new StrBuilder().open("", "", "+");
        if(mModifier.contains(W32KeyModifier.CONTROL)) {
            ret.item().append("Ctrl");
        }
        if(mModifier.contains(W32KeyModifier.SHIFT)) {
            ret.item().append("Shift");
        }
        if(mModifier.contains(W32KeyModifier.ALT)) {
            ret.item().append("Alt");
        }
        return ret.item().append(StringUtils.capitalize(W32KeyCodes.nameFor(mKey))).toString();
    }
}
