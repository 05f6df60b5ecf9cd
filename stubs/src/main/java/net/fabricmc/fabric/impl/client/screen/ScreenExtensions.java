// Stand-in for Fabric API's per-screen event storage and its hook around Screen.init:
// each init drops the screen's listeners, then runs BEFORE_INIT, the init, AFTER_INIT.
package net.fabricmc.fabric.impl.client.screen;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenExtensions {
    /**
     * Fabric keeps these events on the screen object itself, but this stub looks them up in a weak
     * map keyed by the screen, so an entry lasts only while something else still holds that
     * screen.
     */
    private static final Map<Screen, ScreenExtensions> SCREENS = new WeakHashMap<>();

    public final Event<ScreenEvents.BeforeExtract> beforeExtract = new Event<>(ls -> (s, g, x, y, d) -> {
        for (ScreenEvents.BeforeExtract l : ls) l.beforeExtract(s, g, x, y, d);
    });
    public final Event<ScreenEvents.AfterExtract> afterExtract = new Event<>(ls -> (s, g, x, y, d) -> {
        for (ScreenEvents.AfterExtract l : ls) l.afterExtract(s, g, x, y, d);
    });
    public final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = new Event<>(ls -> (s, e) -> {
        for (ScreenKeyboardEvents.AllowKeyPress l : ls) if (!l.allowKeyPress(s, e)) return false;
        return true;
    });
    public final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = new Event<>(ls -> (s, e) -> {
        for (ScreenMouseEvents.AllowMouseClick l : ls) if (!l.allowMouseClick(s, e)) return false;
        return true;
    });
    public final Event<ScreenMouseEvents.AllowMouseScroll> allowMouseScroll = new Event<>(ls -> (s, x, y, h, v) -> {
        for (ScreenMouseEvents.AllowMouseScroll l : ls) if (!l.allowMouseScroll(s, x, y, h, v)) return false;
        return true;
    });

    private ScreenExtensions() {
    }

    public static synchronized ScreenExtensions of(Screen screen) {
        return SCREENS.computeIfAbsent(screen, s -> new ScreenExtensions());
    }

    /** Runs a screen's init the way Fabric hooks it. */
    public static void init(Minecraft client, Screen screen, int width, int height, Runnable init) {
        synchronized (ScreenExtensions.class) {
            SCREENS.remove(screen);
        }
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, screen, width, height);
        init.run();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, screen, width, height);
    }
}
