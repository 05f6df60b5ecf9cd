/*
 * Shows the sticker catalog as a grid popover and reports the chosen sticker's ref to the pick
 * callback. `open` loads the current `StickerSet`, builds a one-row recent list and resets focus,
 * scroll and the open clock. After that, `draw` runs once per frame: it sizes cells from the
 * widget width, advances the scroll spring and renders. Recent stickers and catalog stickers share
 * one index space: recent entries come first, then the catalog. Clicks, Enter and Space all end in
 * `pick`. The static `height` and `artSize` let a caller size the popover before it is laid out.
 */
package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.stickers.StickerArt;
import gg.melnonix.overlay.stickers.StickerSet;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The sticker grid popover. An optional {@link PickerTabs} header sits inside
 * the frame, followed by an optional row of recent stickers and the
 * scrollable catalog. The caption line at the bottom shows the name of the
 * hovered or focused sticker, or the title otherwise.
 *
 * <p>Hover lifts an icon to 1.08 over {@link #HOVER_MS}; picking dips it by 8%
 * with the press animation and fires the callback. Scrolling moves a spring
 * toward a clamped target, one row per wheel detent. The focused cell draws a
 * focus frame and is scrolled into view.
 */
public final class StickerPicker extends PanelWidget {
    /**
     * `PAD` insets the content on every side. `SECTION_GAP` separates the recent row from the
     * catalog rows.
     */
    private static final int PAD = 5;
    private static final int SECTION_GAP = 5;
    /** Open fade/rise duration. */
    private static final long OPEN_MS = 150;
    /** Hover lift duration. */
    private static final long HOVER_MS = 110;

    /**
     * `onPick` receives the picked sticker's ref string. `onTab` is asked to switch to the emoji
     * tab, either by click or by keyboard.
     */
    private final Consumer<String> onPick;
    private final PickerTabs.Switch onTab;
    /**
     * `tabs` adds a 21 px header above the grid. `onTabs` means arrow keys drive the tab row
     * instead of the grid.
     */
    private boolean tabs;
    private boolean onTabs;

    /**
     * `recent` is capped at `columns` entries so it always fits on row 0. Indices below
     * `recent.size()` address it; higher indices address `all`.
     */
    private final List<StickerSet.Sticker> recent = new ArrayList<>(8);
    private final List<StickerSet.Sticker> all = new ArrayList<>(32);

    private final Tween lift = new Tween(1.0F);          // 1→1.08 on hover
    /** Smooth scroll toward a clamped target - one detent = one row. */
    private final Spring scroll = Spring.snappy(0.0F);
    /**
     * A value of 0 means no frame has been drawn yet, so the next frame steps the spring by zero.
     */
    private long lastFrame;

    /**
     * `layoutCells` recomputes these on every draw, so these values only hold until the first
     * frame.
     */
    private int columns = 8;
    private int cell = 26;          // square cell
    private int art = 22;           // glyph size inside
    /**
     * `-1` means nothing is hovered. `lastHovered` detects a change of hover target so the lift
     * can restart.
     */
    private int hovered = -1;
    private int focused, lastHovered = -1;
    private int pressedIndex = -1;  // sticker whose press animation is running

    private long openedAt;
    private boolean reducedMotion;
    private boolean turkish = true;
    /**
     * Starts at -2, which differs from the "nothing shown" value of -1, so the caption is rebuilt
     * on the first frame after `open`.
     */
    private int namedIndex = -2;    // index the cached caption was built for
    private FormattedCharSequence name, title;

    public StickerPicker(Consumer<String> onPick, PickerTabs.Switch onTab) {
        super(0, 0, 100, 100, Texts.tr("chat.stickers"));
        this.onPick = onPick;
        this.onTab = onTab;
    }

    public void setReducedMotion(boolean value) { this.reducedMotion = value; }

    public void open(List<String> recentRefs, boolean tabs, boolean swap,
                     boolean keysOnTabs, long now) {
        this.tabs = tabs;
        // Keyboard focus starts on the tab row when it came from there.
        this.onTabs = tabs && keysOnTabs;
        StickerSet set = StickerSet.get();
        all.clear();
        all.addAll(set.all());
        // Clamped to at least 1, so the row and column divisions below never divide by zero.
        columns = Math.max(1, set.columns());
        recent.clear();
        // Refs that `find` cannot resolve are skipped. Once `columns` stickers are collected,
        // later refs are ignored.
        for (String ref : recentRefs) {
            StickerSet.Sticker s = set.find(ref);
            if (s != null && recent.size() < columns) recent.add(s);
        }
        this.turkish = Texts.turkish();
        title = Texts.visual(Texts.str("chat.stickers"));
        hovered = -1;
        lastHovered = -1;
        focused = 0;
        namedIndex = -2;
        // Swapping in starts mid-fade.
        openedAt = swap ? now - (OPEN_MS / 2) : now;
        // Snapping to 0 and clearing `lastFrame` keeps the first frame from animating a scroll or
        // using a stale time gap.
        scroll.snap(0);
        lastFrame = 0;
        visible = true;
    }

    public void close() {
        visible = false;
        pressedIndex = -1;
    }

    public boolean isOpen() { return visible; }

    /**
     * Maps elapsed time over 150 ms to 0..1 and eases it. For example, 75 ms elapsed gives
     * `Ease.OUT` at 0.5, and anything past 150 ms gives full opacity.
     */
    public float opacity(long now) {
        return visible ? Ease.OUT.at(Math.min(1.0F, (now - openedAt) / (float) OPEN_MS)) : 0.0F;
    }

    /**
     * Width 218 with 8 columns gives a cell of (218-10)/8 = 26. With 30 stickers, rows = 37/8 = 4.
     * With tabs and a recent row: 5+21+31+104+4+9+5 = 179. The 4+9 is the caption band that
     * `gridBottom` reserves.
     */
    public static int height(int width, boolean withRecent, boolean tabs) {
        StickerSet set = StickerSet.get();
        int columns = Math.max(1, set.columns());
        int rows = Math.max(1, (set.all().size() + columns - 1) / columns);
        int c = cellSize(width, columns);
        return PAD + (tabs ? 21 : 0) + (withRecent ? c + SECTION_GAP : 0)
                + rows * c + 4 + 9 + PAD;
    }

    /** Glyph size inside a tile when {@code width} is the popover's width. */
    public static int artSize(int width) {
        // The tile is 4 px narrower than its cell, clamped to 16..30. For example, a 26 px cell
        // gives a 22 px glyph.
        int columns = Math.max(1, StickerSet.get().columns());
        return Math.max(16, Math.min(30, cellSize(width, columns) - 4));
    }

    private static int cellSize(int width, int columns) {
        // Cells are never below 18 px. Integer division leaves any remainder width unused at the
        // right edge.
        return Math.max(18, (width - PAD * 2) / columns);
    }

    public boolean hasRecent() { return !recent.isEmpty(); }

    private int count() { return recent.size() + all.size(); }

    private StickerSet.Sticker at(int index) {
        // Indices below the recent count read `recent`. Anything else is shifted down by that
        // count into `all`.
        return index < recent.size() ? recent.get(index) : all.get(index - recent.size());
    }

    // === Layout ===========================================================

    private int columnOf(int index) { return index < recent.size() ? index : (index - recent.size()) % columns; }

    /**
     * Recent stickers fill row 0 alone, and catalog rows follow from row 1. For example, with 3
     * recent stickers and 8 columns, index 12 is catalog index 9, so its row is 1 + 9/8 = 2 and
     * its column is 1.
     */
    private int rowOf(int index) {
        return index < recent.size() ? 0
                : (recent.isEmpty() ? 0 : 1) + (index - recent.size()) / columns;
    }

    private float cellX(int index) { return getX() + PAD + columnOf(index) * cell; }

    /** Content-space Y (ignoring scroll). */
    private float contentY(int index) {
        int row = rowOf(index);
        float y = row * cell;
        // Only rows after the recent row are pushed down by the gap. Without a recent row, catalog
        // row 0 starts at the top.
        if (!recent.isEmpty() && row > 0) y += SECTION_GAP;
        return y;
    }

    /**
     * Converts content space to screen space by subtracting the spring's current scroll value.
     */
    private float cellY(int index) { return gridTop() + contentY(index) - scroll.value(); }

    /** Top of the scrolling grid band (below the tab header when present). */
    private float gridTop() {
        return getY() + PAD + (tabs ? 21 : 0);
    }

    private float gridBottom() {
        // Reserves the bottom padding, the 9 px caption line and 4 px above it.
        return getY() + getHeight() - PAD - 9 - 4;
    }

    private float contentHeight() {
        int rows = Math.max(1, (all.size() + columns - 1) / columns);
        // Counts at least one catalog row, matching the static `height` formula.
        return (recent.isEmpty() ? 0 : cell + SECTION_GAP) + rows * cell;
    }

    /**
     * Zero when everything fits. Wheel input and scissoring are then disabled.
     */
    private float maxScroll() { return Math.max(0, contentHeight() - (gridBottom() - gridTop())); }

    /**
     * Moves the view only as far as needed to show the whole cell. It compares against the
     * spring's target, so a scroll still in flight counts, and it snaps rather than animating.
     */
    private void reveal(int index) {
        float top = contentY(index);
        float view = gridBottom() - gridTop();
        float target = scroll.target();
        if (top < target) {
            target = top;
        } else if (top + cell > target + view) {
            target = top + cell - view;
        }
        scroll.snap(Math.max(0, Math.min(maxScroll(), target)));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returns false so the wheel event can reach other widgets when the pointer is outside or
        // nothing overflows.
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        // One detent moves one cell. Wheel-up (positive `scrollY`) lowers the target: for example,
        // target 52 with cell 26 becomes 26, clamped to 0..`maxScroll`.
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) scrollY * cell));
        if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
        return true;
    }

    private int indexAt(double mx, double my) {
        // Points in the header or caption band never hit a cell, even where a scrolled cell would
        // overlap them.
        if (my < gridTop() || my >= gridBottom()) return -1;
        for (int i = 0; i < count(); i++) {
            float x = cellX(i), y = cellY(i);
            if (mx >= x && mx < x + cell && my >= y && my < y + cell) return i;
        }
        return -1;
    }

    private void layoutCells() {
        cell = cellSize(getWidth(), columns);
        art = artSize(getWidth());
    }

    // === Input ============================================================

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // Tab row first.
        if (tabs) {
            // A non-negative result is a tab under the pointer. Any other value falls through to
            // the grid test.
            int tab = PickerTabs.at(event.x(), event.y(),
                    getX() + PAD, getY() + PAD, getWidth() - PAD * 2);
            // Tab 0 switches away; clicks on the other tabs are swallowed.
            if (tab == PickerTabs.EMOJI) { onTab.to(tab, false); return; }
            if (tab >= 0) return;
        }
        int i = indexAt(event.x(), event.y());
        if (i >= 0) pick(i);
    }

    /**
     * `pressedIndex` tells `draw` which glyph receives the `press` dip. The callback fires right
     * away, without waiting for the animation.
     */
    private void pick(int index) {
        pressedIndex = index;
        pressed();
        onPick.accept(at(index).ref());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While hidden, no key is consumed.
        if (!visible) return false;
        // On the tab row: ← switches to tab 0, ↓ returns to the grid.
        if (onTabs) {
            if (event.isLeft()) { PanelInput.usedKeyboard(); onTab.to(PickerTabs.EMOJI, true); return true; }
            if (event.isDown()) { PanelInput.usedKeyboard(); onTabs = false; return true; }
            // Right and Up are consumed on the tab row so they do nothing there. Every other key
            // returns false.
            if (event.isRight() || event.isUp()) return true;
            return false;
        }
        int n = count();
        // With an empty grid there is nothing to move through, so keys pass on.
        if (n == 0) return false;
        // ↑ from the first row moves to the tab row.
        if (event.isUp() && tabs && rowOf(focused) == 0) {
            PanelInput.usedKeyboard();
            onTabs = true;
            return true;
        }
        int next = focused;
        // Left and Right walk the flat index, so they wrap across row ends and between the recent
        // row and the catalog.
        if (event.isLeft()) next = Math.max(0, focused - 1);
        else if (event.isRight()) next = Math.min(n - 1, focused + 1);
        else if (event.isUp()) next = moveVertically(-1);
        else if (event.isDown()) next = moveVertically(1);
        else if (event.isSelection() || event.isConfirmation()) { PanelInput.usedKeyboard(); pick(focused); return true; }
        else return false;
        PanelInput.usedKeyboard();
        focused = next;
        // Each move scrolls the new cell into view immediately.
        reveal(focused);
        return true;
    }

    /** Rows may be ragged: the column is clamped to the target row's last column. */
    private int moveVertically(int dir) {
        // For example, with 3 recent stickers, Down from index 2 (row 0, column 2) targets row 1.
        // That row's last column is 7, so it lands on index 3+2 = 5. Up from a catalog cell in
        // column 6 clamps to the recent row's last column 2, which is index 2.
        int column = columnOf(focused);
        int row = rowOf(focused);
        int target = row + dir;
        // Going above row 0 keeps focus. Going below the last row also keeps it, because
        // `lastColumnOf` returns -1 and no cell matches.
        if (target < 0) return focused;
        for (int i = 0; i < count(); i++) {
            if (rowOf(i) == target && columnOf(i) == Math.min(column, lastColumnOf(target))) return i;
        }
        return focused;
    }

    /**
     * Scans every index, and returns -1 when the row holds no cells.
     */
    private int lastColumnOf(int row) {
        int last = -1;
        for (int i = 0; i < count(); i++) if (rowOf(i) == row) last = Math.max(last, columnOf(i));
        return last;
    }

    // === Render ===========================================================

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        // With an empty catalog nothing is drawn, not even the frame.
        if (all.isEmpty()) return;
        layoutCells();

        // The step is capped at 50 ms, so a stalled frame cannot fling the spring.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        scroll.step(dt);
        // A resize can shrink `maxScroll` below the current value, so the scroll is pulled back.
        if (scroll.value() > maxScroll()) scroll.snap(maxScroll());

        hovered = isHovered() ? indexAt(mouseX, mouseY) : -1;
        // Each new hover target restarts the lift from 1. Under reduced motion it stays at 1.
        if (hovered != lastHovered) {
            lift.snap(1.0F);
            if (hovered >= 0 && !reducedMotion) lift.animateTo(1.08F, now, HOVER_MS, Ease.OUT);
            lastHovered = hovered;
        }

        // Uses the same open clock as `opacity`. The content sinks in from 4 px below as t goes 0
        // to 1.
        float t = Math.min(1.0F, (now - openedAt) / (float) OPEN_MS);
        float rise = reducedMotion ? 0 : (1.0F - Ease.OUT_EXPO.at(t)) * 4.0F;

        org.joml.Matrix3x2fStack m = g.pose();
        m.pushMatrix();
        m.translate(0.0F, rise);
        // Paired with the `popAlpha` and `popMatrix` at the end of `draw`, so every path through
        // the body must reach them.
        Draw.pushAlpha(Ease.OUT.at(t));

        int x0 = getX(), y0 = getY(), w = getWidth(), h = getHeight();
        Draw.frame(g, Frames.POPOVER, x0, y0, w, h);
        if (tabs) {
            PickerTabs.draw(g, x0 + PAD, y0 + PAD, w - PAD * 2, PickerTabs.STICKERS,
                    isHovered() ? mouseX : -1, mouseY, onTabs && keyboardFocus());
        }

        float gridTop = gridTop(), gridBottom = gridBottom();
        boolean scrolls = maxScroll() > 0;
        // The scissor is widened by 1 px on both edges so cell frames touching the band are not
        // clipped.
        if (scrolls) g.enableScissor(x0, Math.round(gridTop) - 1, x0 + w, Math.round(gridBottom) + 1);

        if (!recent.isEmpty()) {
            // Drawn midway through the gap under the recent row, and it scrolls with the content.
            float line = gridTop + cell + SECTION_GAP / 2.0F - scroll.value();
            Draw.hairline(g, x0 + PAD, x0 + w - PAD, line, Theme.withAlpha(0xFFFFFF, 0.07F));
        }

        // Hover wins over keyboard focus for the caption. With neither, the title is shown.
        int shownIndex = hovered >= 0 ? hovered : (keyboardFocus() ? focused : -1);
        for (int i = 0; i < count(); i++) {
            float cx = cellX(i), cy = cellY(i);
            // Skips cells lying fully outside the band, with the same 1 px margin as the scissor.
            if (cy + cell < gridTop - 1 || cy > gridBottom + 1) continue;

            if (i == hovered) {
                Draw.frame(g, Frames.CELL_HOVER, cx, cy, cell, cell);
                g.requestCursor(CursorTypes.POINTING_HAND);
            }
            // No grid focus frame is drawn while keys are on the tab row.
            if (keyboardFocus() && !onTabs && i == focused) Draw.frame(g, Frames.CELL_FOCUS, cx, cy, cell, cell);

            // Hover lift + pick press scale about the glyph center.
            float scale = i == hovered ? lift.value(now) : 1.0F;
            // The factors multiply. A hovered glyph at full lift and full press draws at 1.08 ×
            // 0.92 = 0.9936.
            if (i == pressedIndex) scale *= 1.0F - 0.08F * press.value(now);
            float ax = cx + (cell - art) / 2.0F, ay = cy + (cell - art) / 2.0F;
            // Translate, scale, translate back scales about the glyph centre instead of the pose
            // origin.
            if (scale != 1.0F) {
                m.pushMatrix();
                m.translate(ax + art / 2.0F, ay + art / 2.0F);
                m.scale(scale, scale);
                m.translate(-(ax + art / 2.0F), -(ay + art / 2.0F));
            }
            // Unscaled glyphs are snapped to whole pixels, while scaled ones keep float positions.
            // A false return draws the plain tile frame instead.
            if (!StickerArt.draw(g, at(i), art, scale == 1.0F ? Draw.snap(ax) : ax,
                    scale == 1.0F ? Draw.snap(ay) : ay)) {
                Draw.frame(g, Frames.STICKER_TILE, ax, ay, art, art);
            }
            if (scale != 1.0F) m.popMatrix();
        }

        if (scrolls) {
            g.disableScissor();
            // Each edge fade ramps over the first 8 px of hidden content. For example, 4 px
            // scrolled gives a top fade alpha of 0.5.
            float above = Math.min(1.0F, scroll.value() / 8.0F);
            float below = Math.min(1.0F, (maxScroll() - scroll.value()) / 8.0F);
            if (above > 0.01F) {
                Draw.pushAlpha(above);
                Draw.column(g, "strip:popover_fade_top", x0 + 1, gridTop - 1.0F, w - 2, 8);
                Draw.popAlpha();
            }
            if (below > 0.01F) {
                Draw.pushAlpha(below);
                Draw.column(g, "strip:popover_fade_bottom", x0 + 1, gridBottom + 1.0F - 8.0F, w - 2, 8);
                Draw.popAlpha();
            }
        }

        // The caption text is rebuilt only when the shown index changes, not every frame.
        if (shownIndex != namedIndex) {
            namedIndex = shownIndex;
            name = shownIndex < 0 ? null
                    : Texts.visual(at(shownIndex).name(turkish));
        }
        Font small = Fonts.small();
        // Marks the top of the 9 px caption line. Text is centred 4.5 px below it.
        float nameY = y0 + h - PAD - 9;
        if (name != null) {
            Draw.text(g, small, name, x0 + PAD + 1,
                    Fonts.centeredY(Fonts.Face.SMALL, nameY + 4.5F), -791587);
        } else if (title != null) {
            Draw.text(g, small, title, x0 + PAD + 1,
                    Fonts.centeredY(Fonts.Face.SMALL, nameY + 4.5F),
                    -6581341);
        }

        Draw.popAlpha();
        m.popMatrix();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The title names the picker; the hint narrates the sticker under focus.
        output.add(NarratedElementType.TITLE, Texts.tr("chat.stickers"));
        // The focus index is clamped to the last sticker so narration never reads past the list.
        if (count() > 0) {
            output.add(NarratedElementType.HINT, Texts.tr("chat.stickers.label",
                    at(Math.min(focused, count() - 1)).name(turkish)));
        }
    }
}
