package gg.melnonix.overlay.tweaks;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;

/**
 * Focuses the first text box of a dialog screen when it opens, if it is on screen and the dialog focused no box
 * itself, and keeps the focused box across re-inits such as a resize.
 */
final class DialogFocus implements ClientTweak {

    static final String ID = "dialog-focus";

    /** The vanilla dialog layout, read through the GUI listener interfaces. */
    private static final FocusPick.Tree<GuiEventListener> TREE = new FocusPick.Tree<>() {
        @Override
        public List<? extends GuiEventListener> children(GuiEventListener node) {
            return node instanceof ContainerEventHandler holder ? holder.children() : List.of();
        }

        @Override
        public boolean shown(GuiEventListener node) {
            // Only widgets carry a visible flag, so any other listener counts as shown.
            return !(node instanceof AbstractWidget widget) || widget.visible;
        }

        @Override
        public boolean textBox(GuiEventListener node) {
            // A disabled box is never picked.
            return (node instanceof EditBox || node instanceof MultiLineEditBox)
                    && ((AbstractWidget) node).isActive();
        }

        @Override
        public boolean clips(GuiEventListener node) {
            return node instanceof AbstractScrollArea;
        }

        @Override
        public int top(GuiEventListener node) {
            return node.getRectangle().top();
        }

        @Override
        public int bottom(GuiEventListener node) {
            return node.getRectangle().bottom();
        }
    };
    /** Bounds the walk down the focus chain against a malformed tree. */
    private static final int MAX_DEPTH = 12;

    /** screen → box index focused before a re-init, or {@link FocusPick#KEEP} once the screen has been inited. */
    private final Map<Screen, Integer> windows = new WeakHashMap<>();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void install(TweakGuard guard) {
        ScreenEvents.BEFORE_INIT.register((mc, screen, width, height) ->
                guard.run(() -> beforeInit(screen)));
        ScreenEvents.AFTER_INIT.register((mc, screen, width, height) ->
                guard.run(() -> afterInit(screen, height)));
    }

    /** A re-inited dialog first records which box held focus, so a resize does not move it. */
    private void beforeInit(Screen s) {
        // Only a screen already in the map is being re-inited. On the first init there is no focus
        // worth recording.
        if (!(s instanceof DialogScreen) || !windows.containsKey(s)) {
            return;
        }
        List<FocusPick.Box<GuiEventListener>> boxes = FocusPick.boxes(s, TREE);
        windows.put(s, FocusPick.indexOf(boxes, focusedLeaf(s)));
    }

    /** Decides once the widgets are placed; the screen is marked as seen before anything is focused. */
    private void afterInit(Screen s, int height) {
        if (!(s instanceof DialogScreen)) {
            return;
        }
        // The screen is marked before anything can throw, so a failed focus still counts as seen.
        // The old value tells apart a first open (null) from a re-init (the recorded index).
        Integer kept = windows.put(s, FocusPick.KEEP);
        List<FocusPick.Box<GuiEventListener>> boxes = FocusPick.boxes(s, TREE);
        if (boxes.isEmpty()) {
            return;
        }
        boolean opening = kept == null;
        FocusPick.Box<GuiEventListener> first = boxes.getFirst();
        int index = FocusPick.target(opening,
                FocusPick.indexOf(boxes, focusedLeaf(s)),
                s.getFocused() != null,
                opening ? FocusPick.KEEP : kept,
                boxes.size(),
                FocusPick.seen(first, TREE, height));
        // NONE leaves the focus exactly as the dialog set it.
        if (index != FocusPick.NONE) {
            focus(s, boxes.get(index));
        }
    }

    /** The deepest focused widget below the window, or null when nothing is focused. */
    private static GuiEventListener focusedLeaf(ContainerEventHandler window) {
        GuiEventListener at = window.getFocused();
        // Stops at the first non-container, at a container with nothing focused, or after 12
        // steps.
        for (int depth = 0; depth < MAX_DEPTH && at instanceof ContainerEventHandler holder; depth++) {
            GuiEventListener next = holder.getFocused();
            if (next == null) {
                break;
            }
            at = next;
        }
        return at;
    }

    /** Focuses one text box through the path of its containers up to the screen. */
    private static void focus(Screen s, FocusPick.Box<GuiEventListener> target) {
        ComponentPath path = ComponentPath.leaf(target.box());
        List<GuiEventListener> holders = target.holders();
        // The path is built from the inside out, so the last holder is wrapped first. That makes
        // the last entry the box's direct parent.
        for (int i = holders.size() - 1; i >= 0; i--) {
            path = ComponentPath.path((ContainerEventHandler) holders.get(i), path);
        }
        path = ComponentPath.path(s, path);
        // The old focus chain is cleared first, so its widgets do not stay marked focused next to
        // the new one.
        s.clearFocus();
        path.applyFocus(true);
    }
}
