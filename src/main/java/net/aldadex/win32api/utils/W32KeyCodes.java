/*
 * Builds two lookup tables, from AWT virtual key code to lowercase name and back, by reflecting
 * once over KeyEvent's public int VK_ fields when the class loads. nameFor and codeFor only read
 * these tables.
 */
package net.aldadex.win32api.utils;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.aldadex.assira.trace.ExceptionUtils;

public final class W32KeyCodes {

    private W32KeyCodes() {
    }

    /**
     * When two VK_ fields share a code, the one visited later by getFields overwrites the earlier
     * name.
     */
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    private static final Map<String, Integer> KEY_CODES = new HashMap<>();

    static {
        try {
            for (Field field : KeyEvent.class.getFields()) {
                if (field.getName().startsWith("VK_") && field.getType().equals(int.class)) {
                    // For example, VK_SPACE becomes "space".
                    String name = field.getName().substring(3).toLowerCase(Locale.ROOT);
                    int code = field.getInt(null);
                    KEY_NAMES.put(code, name);
                    KEY_CODES.put(name, code);
                }
            }
        } catch (ReflectiveOperationException ex) {
            // Any reflective failure is passed to ExceptionUtils.rethrow and thrown, so the class
            // fails to initialize.
            throw ExceptionUtils.rethrow(ex);
        }
    }

    /**
     * Returns null for a code that no VK_ field has.
     */
    public static String nameFor(int scancode) {
        return KEY_NAMES.get(scancode);
    }

    /**
     * The lookup ignores case. An unknown name yields null, and unboxing that null to int throws
     * NullPointerException.
     */
    public static int codeFor(String name) {
        return KEY_CODES.get(name.toLowerCase(Locale.ROOT));
    }
}
