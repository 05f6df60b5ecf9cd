// Stand-in for Minecraft's KeyMapping: a named binding that holds its key and counts the
// clicks of that key until the mod consumes them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    protected InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
    }

    /** Adds a mapping to the game's (the stand-in's way in for Fabric's KeyMappingHelper). */
    public static synchronized void register(KeyMapping mapping) {
        ALL.add(mapping);
        resetMapping();
    }

    /** The key was pressed: the mapping bound to it gets a click. */
    public static synchronized void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.clickCount++;
    }

    public static synchronized void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL) MAP.putIfAbsent(mapping.key, mapping);
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Every mapping added, in order (the stand-in's view of the controls list). */
    public static synchronized List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    /** The key's name as shown, e.g. "F7". */
    public Component getTranslatedKeyMessage() {
        String saved = key.getName();
        String shown = saved.substring(saved.indexOf('.', "key.".length()) + 1).replace('.', ' ');
        return Component.literal(shown.toUpperCase(Locale.ROOT));
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key.getValue() == -1;
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public String saveString() {
        return key.getName();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public record Category() {
        public static Category register(Identifier id) {
            return new Category();
        }
    }
}
