package gg.melnonix.overlay.tweaks;

import java.util.ArrayList;
import java.util.List;

/**
 * The decision behind every dialog focus move, kept free of the engine: which text box a dialog opens on, whether
 * that box is actually on screen, and which box gets focus back after a re-init.
 */
final class FocusPick {

    /** The tree of the dialog window the tweak understands. */
    interface Tree<N> {
        List<? extends N> children(N node);

        boolean shown(N node);

        boolean textBox(N node); // active text editing control

        boolean clips(N node); // a scroll viewport that cuts its descendants

        int top(N node);

        int bottom(N node);
    }

    private FocusPick() {
    }

    /** Stored index meaning no box to restore. */
    static final int KEEP = -1;
    /** {@link #target}'s answer for "leave focus as it is". */
    static final int NONE = -1;
    /** A box counts as seen when this many px of its first line sit inside the window and its viewports. */
    static final int FIRST_LINE = 14;
    /** Bounds the tree walk against a malformed tree. */
    private static final int MAX_DEPTH = 12;

    /** A text box and the containers between it and the root window. */
    record Box<N>(N box, List<N> holders) {
    }

    /** Every shown text box in the tree, with the containers between it and the root window. */
    static <N> List<Box<N>> boxes(N window, Tree<N> tree) {
        // The returned list is in tree order, so index 0 is the first box the walk reaches.
        List<Box<N>> found = new ArrayList<>();
        walk(window, tree, new ArrayList<>(), found, 0);
        return found;
    }

    /**
     * Recursion stops at MAX_DEPTH levels, so boxes nested deeper are never found. The holders
     * list is one shared stack, pushed before each descent and popped after it.
     */
    private static <N> void walk(N holder, Tree<N> tree, List<N> holders, List<Box<N>> found, int depth) {
        if (depth >= MAX_DEPTH) {
            return;
        }
        for (N child : tree.children(holder)) {
            if (child == null || !tree.shown(child)) {
                continue;
            }
            if (tree.textBox(child)) {
                // The holders list is copied because it keeps changing as the walk goes on.
                found.add(new Box<>(child, List.copyOf(holders)));
                // A text box is a leaf here, so nothing inside a text box is searched.
                continue;
            }
            List<? extends N> inner = tree.children(child);
            if (!inner.isEmpty()) { // a childless node holds no box
                holders.add(child);
                walk(child, tree, holders, found, depth + 1);
                holders.removeLast();
            }
        }
    }

    /**
     * Whether a box's first line sits inside the window AND inside every clipping viewport between it and the root.
     */
    static <N> boolean seen(Box<N> box, Tree<N> tree, int windowHeight) {
        int top = tree.top(box.box());
        int line = top + Math.min(Math.max(tree.bottom(box.box()) - top, 0), FIRST_LINE);
        if (top < 0 || line > windowHeight) {
            return false;
        }
        for (N holder : box.holders()) {
            // Holders that do not clip never hide a box, even when the box lies outside them.
            if (tree.clips(holder) && (top < tree.top(holder) || line > tree.bottom(holder))) {
                return false;
            }
        }
        return true;
    }

    /** Index of the box that is {@code widget}; {@code -1} when it is null or no known box. */
    static <N> int indexOf(List<Box<N>> boxes, N widget) {
        if (widget == null) {
            return -1;
        }
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).box() == widget) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The box to focus, or {@code -1} to leave it: on opening, the first box if no box is focused yet and the first
     * is seen; on a re-init, the kept box if it is still in range and nothing holds focus.
     */
    static int target(boolean opening, int focusedBox, boolean anyFocus, int keptBox, int boxCount,
                      boolean firstSeen) {
        if (boxCount <= 0) {
            return NONE;
        }
        if (opening) {
            // On opening, keptBox and anyFocus play no part.
            return focusedBox == -1 && firstSeen ? 0 : NONE;
        }
        if (anyFocus) {
            return NONE;
        }
        // A kept index that no longer fits, because fewer boxes came back after the re-init,
        // restores nothing.
        return keptBox >= 0 && keptBox < boxCount ? keptBox : NONE;
    }
}
