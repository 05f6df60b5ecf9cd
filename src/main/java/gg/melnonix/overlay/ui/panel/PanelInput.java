package gg.melnonix.overlay.ui.panel;

/**
 * Tracks whether panel input comes from the mouse or the keyboard, switched explicitly by the widgets
 * and screens, plus whether a screen is drawn behind the panel and the last pointer position.
 */
public final class PanelInput {
    /**
     * All of this is static state, shared by every panel screen and kept between them.
     */
    private static boolean keyboard;
    private static boolean behind;

    private static boolean pointer;
    private static int pointerX;
    private static int pointerY;

    private PanelInput() {}

    /** Whether focus styling should show for keyboard navigation. Suppressed while a screen is behind. */
    public static boolean keyboardMode() {
        // While a screen is drawn behind, its widgets show no focus ring, even in keyboard mode.
        return keyboard && !behind;
    }

    /**
     * Marks whether a screen is being drawn behind the panel. While it is, the widgets behind do not
     * render keyboard-focus styling.
     */
    static void drawingBehind(boolean on) {
        behind = on;
    }

    /** Whether a screen is being drawn behind the panel. */
    static boolean behind() {
        return behind;
    }

    /** Records a key press, switching the panel to keyboard input. */
    static void usedKeyboard() {
        keyboard = true;
    }

    /** Records a click, returning the panel to mouse input. */
    static void usedMouse() {
        keyboard = false;
    }

    /** Records the pointer's last position and leaves keyboard mode. */
    public static void pointAt(int x, int y) {
        pointer = true;
        pointerX = x;
        pointerY = y;
        // Pointer movement alone ends keyboard mode, as a click does.
        keyboard = false;
    }

    /** Forgets the pointer position. */
    public static void clearPointer() {
        // The coordinates are left as they were; only pointerSet() says whether they still apply.
        pointer = false;
    }

    /** Whether a pointer position is set. */
    public static boolean pointerSet() {
        return pointer;
    }

    /** Last pointer X. {@code pointerSet()} gates this value. */
    public static int pointerX() {
        return pointerX;
    }

    /** Last pointer Y. {@code pointerSet()} gates this value. */
    public static int pointerY() {
        return pointerY;
    }
}
