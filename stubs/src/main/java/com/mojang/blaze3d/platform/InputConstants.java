// Stand-in for Mojang's InputConstants: GLFW key numbers and the names keys are saved under ("key.keyboard.f7").
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Turns saved key names such as "key.keyboard.f7" into Key objects and back, using a GLFW code
 * table filled once at class load; each Type keeps one Key per value.
 */
public class InputConstants {
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;

    /** GLFW key code to the name after "key.keyboard."; other printable keys are named by their character. */
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        String[] named = {"32 space", "39 apostrophe", "44 comma", "45 minus", "46 period", "47 slash", "59 semicolon",
            "61 equal", "91 left.bracket", "92 backslash", "93 right.bracket", "96 grave.accent", "256 escape",
            "257 enter", "258 tab", "259 backspace", "260 insert", "261 delete", "262 right", "263 left", "264 down",
            "265 up", "266 page.up", "267 page.down", "268 home", "269 end", "280 caps.lock", "281 scroll.lock",
            "282 num.lock", "283 print.screen", "284 pause", "335 keypad.enter", "340 left.shift",
            "341 left.control", "342 left.alt", "343 left.super", "344 right.shift", "345 right.control",
            "346 right.alt", "347 right.super", "348 menu", "-1 unknown"};
        for (String n : named) {
            int space = n.indexOf(' ');
            KEY_NAMES.put(Integer.parseInt(n.substring(0, space)), n.substring(space + 1));
        }
        for (int c = '0'; c <= '9'; c++) KEY_NAMES.put(c, String.valueOf((char) c));
        for (int c = 'A'; c <= 'Z'; c++) KEY_NAMES.put(c, String.valueOf((char) Character.toLowerCase(c)));
        for (int f = 1; f <= 25; f++) KEY_NAMES.put(GLFW.GLFW_KEY_F1 + f - 1, "f" + f);
        for (int k = 0; k <= 9; k++) KEY_NAMES.put(GLFW.GLFW_KEY_KP_0 + k, "keypad." + k);
    }

    /** The key saved under this name, e.g. "key.keyboard.f7" or "key.mouse.1"; an unknown name throws IllegalArgumentException. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            String prefix = type.prefix + ".";
            if (!name.startsWith(prefix)) continue;
            String rest = name.substring(prefix.length());
            if (type == Type.KEYSYM) {
                for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
                    if (e.getValue().equals(rest)) return type.getOrCreate(e.getKey());
                }
            }
            try {
                return type.getOrCreate(Integer.parseInt(rest));
            } catch (NumberFormatException e) {
                break;
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Whether the key is held down in the window. */
    public static boolean isKeyDown(Window window, int key) {
        // In this stub the answer comes from a set of held keys on the Window, whereas the game
        // asks GLFW for the key's state.
        return window.held.contains(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(
                prefix + "." + (this == KEYSYM ? KEY_NAMES.getOrDefault(v, String.valueOf(v)) : String.valueOf(v)), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The saved name, e.g. "key.keyboard.f7". */
        public String getName() {
            return name;
        }
    }
}
