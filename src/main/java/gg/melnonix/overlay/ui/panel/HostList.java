/*
 * Scrollable two-mode list. In PICK it shows online friends, in-game ones first, and lets the user
 * tick up to max of them, reporting each change of the picked set through onPicksChanged. In
 * GUESTS it shows the host view's guests ordered in, joining, then the rest, and hands removals to
 * onRemove. showPick and showGuests rebuild the rows, reusing rows by friend id only within the
 * same mode, then pass them to apply. apply sets each row's target offset, marks vanished rows as
 * leaving and decides between snapping and animating. draw steps the springs each frame, prunes
 * finished leaving rows and paints under a scissor with edge fades, while the cursor, clicks and
 * narration all find rows by friend id.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.host.Names;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Two-mode host list: a picker multi-selects friends, then switches in place
 * into the live guest list. Row labels are fitted when the rows are built, not
 * per frame; enter/leave motion is drawn in {@link #draw}.
 */
public final class HostList extends PanelWidget {

    public enum Mode { PICK, GUESTS }

    private static final int ROW_H = 24;
    private static final int FACE = 16;
    private static final int CHECK = 10;
    private static final int REMOVE = 16;
    private static final float NAME_MID = 8f;
    private static final long FADE_IN_MS = 160, FADE_OUT_MS = 110;

    /** One retained row — label fields are visual-order, pre-fitted. */
    public static final class Row {
        public final String id; // friend id
        public String guest = ""; // guest id ("" in picker)
        public String label = "";
        /**
         * Fitted and converted to visual order in showPick or showGuests, so draw never measures
         * or truncates text.
         */
        FormattedCharSequence name, sub;
        Face face;
        boolean online, inGame, dim, removable;
        Presence presence = Presence.OFFLINE;
        TagChip chip;
        Component narration;
        /**
         * y animates toward target, the row's offset from the top of the content; hit tests,
         * reveal and rowCenter use target rather than the animating value.
         */
        final Spring y = Spring.snappy(0);
        final Tween alpha = new Tween(0);
        /**
         * Leaving rows stay in rows after the live ones so they can fade out; draw removes them 20
         * ms after FADE_OUT_MS has passed since leftAt.
         */
        boolean leaving;
        long leftAt;
        float target;
        Row(String id) { this.id = id; }
    }

    private final java.util.List<Row> rows = new ArrayList<>();
    /**
     * Insertion order lets showPick trim the most recent picks first and makes picked() return ids
     * in the order they were ticked.
     */
    private final java.util.Set<String> picked = new LinkedHashSet<>();
    private final Consumer<Row> onRemove;
    private final Runnable onPicksChanged;
    private final Spring scroll = Spring.snappy(0);
    private Mode mode = Mode.PICK;
    private int max = 7;
    private float contentHeight;
    /**
     * Friend id of the keyboard-focused row, or null when there is none.
     */
    private String cursor;
    private String emptyText = "";
    private FormattedCharSequence emptyLine = FormattedCharSequence.EMPTY;
    private float emptyWidth;
    private boolean reducedMotion;
    /**
     * Zero means no frame has been drawn yet, which gives the first frame a dt of 0.
     */
    private long lastFrame;
    /**
     * Until the first apply, rows snap into place at full alpha instead of animating.
     */
    private boolean laidOut;

    public HostList(Consumer<Row> onRemove, Runnable onPicksChanged) {
        super(0, 0, 100, 100, Texts.tr("host.friends"));
        this.onRemove = onRemove;
        this.onPicksChanged = onPicksChanged;
    }

    public void setReducedMotion(boolean value) { reducedMotion = value; }
    public Mode mode() { return mode; }
    public List<String> picked() { return List.copyOf(picked); }
    public int max() { return max; }

    /**
     * Adopt previously picked ids (at most seven). Never overrides an existing
     * selection of this instance.
     */
    public void restorePicks(List<String> ids) {
        // The cap of seven is fixed here and independent of max; a later showPick with less room
        // trims the surplus.
        if (!picked.isEmpty() || ids.isEmpty()) return;
        for (String id : ids) if (picked.size() < 7) picked.add(id);
        onPicksChanged.run();
    }

    public void clearPicks() {
        if (!picked.isEmpty()) { picked.clear(); onPicksChanged.run(); }
    }

    /**
     * Leaving rows are ignored, so the list counts as empty while its last rows are still fading
     * out.
     */
    public boolean isEmpty() { return rows.stream().noneMatch(r -> !r.leaving); }

    /**
     * Picker mode: online friends not in {@code except}, in-game first.
     */
    public void showPick(OverlayState state, java.util.Set<String> except, int room, String emptyKey) {
        boolean modeChanged = mode != Mode.PICK;
        mode = Mode.PICK;
        max = Math.max(0, room);
        setMessage(Texts.tr("host.friends"));
        Font strong = Fonts.strong(), small = Fonts.small();
        // Room left for the name after the checkbox, a 6 px gap, the face and 8 px; a width of 200
        // gives 200 - 10 - 6 - 16 - 8 = 160.
        int nameRoom = getWidth() - CHECK - 6 - FACE - 8;
        java.util.List<Row> next = new ArrayList<>();
        java.util.List<OverlayState.Friend> game = new ArrayList<>(), launcher = new ArrayList<>();
        for (OverlayState.Friend f : state.friends()) {
            if (!except.contains(f.id()) && f.online()) (f.inGame() ? game : launcher).add(f);
        }
        // Launcher-only friends go after the in-game ones, and each group keeps the order of
        // state.friends().
        game.addAll(launcher);
        Map<String, Row> old = byId();
        for (OverlayState.Friend f : game) {
            // On a mode change no old row is reused, so every row counts as new and apply lays
            // them out at once.
            Row row = modeChanged ? null : old.get(f.id());
            row = row == null ? new Row(f.id()) : row;
            row.label = f.name().isEmpty() ? Texts.str("toast.someone") : f.name();
            OverlayState.Badge badge = state.badge(f.badge());
            row.chip = TagChip.of(badge, 9);
            // The chip shares the name's line, so its room is taken off before the name is fitted.
            row.name = Texts.visual(Texts.fit(strong, row.label, Math.round(nameRoom - TagChip.room(row.chip))));
            String where = Texts.str("friend.where." + whereKey(f.where()));
            // The server host is only shown outside streamer mode and when a host is known.
            if (f.where().equals("server") && f.host() != null && !state.streamer()) {
                where = Texts.str("friend.where.server_at", f.host());
            }
            row.sub = Texts.visual(Texts.fit(small, where, nameRoom));
            row.online = true; row.inGame = f.inGame(); row.presence = f.presence(); row.dim = false; row.removable = false;
            row.guest = "";
            row.face = Face.of(row.label, row.id);
            String heard = PresenceDot.spoken(row.presence);
            row.narration = Texts.tr("narration.friend",
                    badge == null ? row.label : Texts.str("row.badge", row.label, badge.tag()),
                    heard == null ? where : where + ", " + heard);
            next.add(row);
        }
        // drop picks that are no longer listed
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Row r : next) ids.add(r.id);
        boolean dropped = picked.removeIf(id -> !ids.contains(id));
        // Example: picks A, B, C with room 2; the iterator walks to C, which is removed, leaving A
        // and B. Because max is floored at 0, a negative room clears every pick.
        while (picked.size() > max) { // shrunk room: drop most recent
            Iterator<String> it = picked.iterator();
            String last = null;
            while (it.hasNext()) last = it.next();
            picked.remove(last);
            dropped = true;
        }
        setEmpty(emptyKey);
        apply(next, modeChanged);
        // Fires once, after the new rows are applied, if any pick was dropped by either step.
        if (dropped) onPicksChanged.run();
    }

    /** Guests mode from the host view: one status line per row. */
    public void showGuests(OverlayState.HostView view) {
        boolean modeChanged = mode != Mode.GUESTS;
        mode = Mode.GUESTS;
        setMessage(Texts.tr("host.guests"));
        Font strong = Fonts.strong(), small = Fonts.small();
        // In guests mode the remove button and a 4 px gap replace the checkbox in the name's room.
        int nameRoom = getWidth() - FACE - 8 - REMOVE - 4;
        Map<String, Row> old = byId();
        java.util.List<Row> next = new ArrayList<>();
        java.util.List<OverlayState.HostGuest> ordered = new ArrayList<>(view.guests());
        // List.sort is stable, so guests with the same rank keep the host view's order.
        ordered.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (OverlayState.HostGuest g : ordered) {
            Row row = modeChanged ? null : old.get(g.friend());
            row = row == null ? new Row(g.friend()) : row;
            row.guest = g.guest();
            row.label = g.label().isEmpty() ? Texts.str("toast.someone") : g.label();
            row.chip = null;
            row.name = Texts.visual(Texts.fit(strong, row.label, nameRoom));
            String state;
            if (g.in()) {
                // The in-game name is shown only when it is present and differs from the label
                // according to Names.same.
                boolean own = g.name().isEmpty() || Names.same(g.name(), row.label);
                state = own ? Texts.str("host.guest.in") : Texts.str("host.guest.in_as", g.name());
            } else if (g.joining()) {
                state = Texts.str("host.guest.joining");
            } else state = Texts.str("host.guest.invited");
            row.sub = Texts.visual(Texts.fit(small, state, nameRoom));
            row.online = g.in() || g.joining(); row.inGame = g.in();
            row.presence = g.in() ? Presence.PLAYING : g.joining() ? Presence.LAUNCHER : Presence.OFFLINE;
            // Rows without a guest id get no remove button and ignore remove keys and clicks.
            row.dim = !row.online; row.removable = !g.guest().isEmpty();
            row.face = Face.of(row.label, row.id);
            row.narration = Texts.tr("narration.friend", row.label, state);
            next.add(row);
        }
        // Picks are cleared here without calling onPicksChanged.
        picked.clear();
        setEmpty("host.none");
        apply(next, modeChanged);
    }

    private static int rank(OverlayState.HostGuest g) { return g.in() ? 0 : g.joining() ? 1 : 2; }

    private void setEmpty(String key) {
        emptyText = Texts.str(key);
        emptyLine = Texts.visual(Texts.fit(Fonts.small(), emptyText, getWidth()));
        // The width is measured on the unfitted text; draw centers the fitted line with it and
        // clamps the offset at 0 when the text is wider than the widget.
        emptyWidth = Fonts.small().width(emptyText);
    }

    /**
     * Leaving rows are left out, so a friend who comes back while fading out gets a new Row that
     * fades in.
     */
    private Map<String, Row> byId() {
        Map<String, Row> map = new HashMap<>();
        for (Row r : rows) if (!r.leaving) map.put(r.id, r);
        return map;
    }

    /**
     * fresh is true on a mode change; in that case rows snap, leaving rows are dropped at once and
     * the cursor is cleared.
     */
    private void apply(java.util.List<Row> next, boolean fresh) {
        long now = now();
        // Row does not override equals, so this set and rows.contains below compare rows by
        // identity.
        java.util.Set<Row> kept = new java.util.HashSet<>(next);
        for (Row r : rows) {
            if (!kept.contains(r) && !r.leaving) {
                r.leaving = true; r.leftAt = now; r.alpha.animateTo(0, now, FADE_OUT_MS, Ease.OUT);
            }
        }
        float y = 0;
        for (Row r : next) {
            r.target = y;
            boolean isNew = !rows.contains(r) || r.leaving;
            r.leaving = false;
            // New rows, mode changes, the first layout and reduced motion all snap; otherwise the
            // spring slides the row to its new slot.
            if (isNew || fresh || !laidOut || reducedMotion) r.y.snap(y); else r.y.setTarget(y);
            if (isNew) {
                // After a mode change or on the first layout, new rows start fully opaque, so the
                // animation to 1 changes nothing; later they start at 0 and fade in over 160 ms.
                r.alpha.snap(fresh || !laidOut ? 1f : 0f); // fade in only after the first layout
                r.alpha.animateTo(1f, now, FADE_IN_MS, Ease.OUT);
            }
            y += ROW_H;
        }
        java.util.List<Row> gone = new ArrayList<>();
        for (Row r : rows) if (r.leaving && !fresh) gone.add(r);
        rows.clear();
        rows.addAll(next);
        rows.addAll(gone);
        contentHeight = y; laidOut = true;
        // The cursor is cleared when its row is no longer listed, so keys never act on a vanished
        // row.
        if (fresh || (cursor != null && next.stream().noneMatch(r -> r.id.equals(cursor)))) cursor = null;
        // Keeps scroll within the new content height. Example: five rows give 120, a height of 100
        // gives a maxScroll of 20, so a target of 60 snaps to 20.
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
    }

    private float maxScroll() { return Math.max(0, contentHeight - getHeight()); }

    private java.util.List<Row> live() {
        java.util.List<Row> out = new ArrayList<>();
        for (Row r : rows) if (!r.leaving) out.add(r);
        return out;
    }

    /**
     * Does nothing in guests mode or while the widget is inactive; unticking always works, but a
     * new pick is refused once max is reached.
     */
    private void toggle(Row row) {
        if (mode != Mode.PICK || !active) return;
        if (picked.remove(row.id)) onPicksChanged.run();
        else if (picked.size() < max) { picked.add(row.id); onPicksChanged.run(); }
    }

    private void move(int direction) {
        java.util.List<Row> live = live();
        if (live.isEmpty()) return;
        int i = -1;
        for (int k = 0; k < live.size(); k++) if (live.get(k).id.equals(cursor)) i = k;
        // With no cursor, down lands on the first row and up on the last; otherwise the index is
        // clamped, so moving past either end stays put rather than wrapping.
        int next = i < 0 ? (direction > 0 ? 0 : live.size() - 1)
                : Math.max(0, Math.min(live.size() - 1, i + direction));
        cursor = live.get(next).id;
        reveal(live.get(next));
    }

    /**
     * Scrolls only as far as needed to show the whole row. Example: height 100, scroll 0 and a row
     * target of 120 give 120 + 24 - 100 = 44.
     */
    private void reveal(Row row) {
        float target = scroll.target();
        if (row.target < target) target = row.target;
        else if (row.target + ROW_H > target + getHeight()) target = row.target + ROW_H - getHeight();
        target = Math.max(0, Math.min(maxScroll(), target));
        if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
    }

    private Row cursorRow() {
        for (Row r : rows) if (!r.leaving && r.id.equals(cursor)) return r;
        return null;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Arrow keys are consumed even without a cursor, since move then places the cursor on the
        // first or last row.
        if (event.isUp() || event.isDown()) { PanelInput.usedKeyboard(); move(event.isUp() ? -1 : 1); return true; }
        Row row = cursorRow();
        if (row == null) return false;
        // In GUESTS an extra key code also removes; an activation on a row that cannot be removed
        // is still consumed.
        if (event.isSelection() || event.isConfirmation() || (mode == Mode.GUESTS && event.key() == 261)) {
            PanelInput.usedKeyboard();
            if (mode == Mode.PICK) toggle(row);
            else if (row.removable) onRemove.accept(row);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        // Each wheel step moves one row height, and a positive scrollY moves toward the top.
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) scrollY * ROW_H));
        if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // Converts the mouse to content coordinates with the animated scroll, then tests against
        // each row's target slot.
        float cy = (float) event.y() - getY() + scroll.value();
        for (Row row : live()) {
            if (cy >= row.target && cy < row.target + ROW_H) {
                cursor = row.id;
                if (mode == Mode.PICK) toggle(row);
                else if (row.removable && event.x() >= getX() + getWidth() - REMOVE - 2) {
                    onRemove.accept(row); // only the remove button removes, not the row body
                }
                return;
            }
        }
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        // dt is in seconds and capped at 0.05, so a long gap between frames cannot make the
        // springs jump.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);
        int x0 = getX(), y0 = getY(), w = getWidth(), h = getHeight();
        Font strong = Fonts.strong(), small = Fonts.small();
        rows.removeIf(r -> r.leaving && now - r.leftAt > FADE_OUT_MS + 20);
        if (isEmpty()) {
            Draw.text(g, small, emptyLine, x0 + Math.max(0, (w - emptyWidth) / 2f),
                    Fonts.centeredY(Fonts.Face.SMALL, y0 + Math.min(h / 2f, 20)), 0xFF9B93A3);
            return;
        }
        float top = scroll.value();
        // Widened 2 px on each side to fit the row highlight, which is drawn from x0 - 2 with
        // width w + 4.
        g.enableScissor(x0 - 2, y0, x0 + w + 2, y0 + h);
        // Once picks reach max, unticked rows draw at 45% alpha and do not highlight on hover.
        boolean full = mode == Mode.PICK && picked.size() >= max;
        for (Row row : rows) {
            row.y.step(dt);
            float a = row.alpha.value(now);
            float y = y0 + row.y.value() - top;
            // Skips rows that are nearly transparent or lie wholly outside the visible band.
            if (a <= 0.01f || y > y0 + h || y + ROW_H < y0) continue;
            boolean lit = !row.leaving && isHovered() && mouseY >= y && mouseY < y + ROW_H;
            boolean chosen = !row.leaving && row.id.equals(cursor) && keyboardFocus();
            boolean ticked = mode == Mode.PICK && picked.contains(row.id);
            boolean blocked = full && !ticked;
            // Paired with the popAlpha at the end of the loop body; no continue sits between them,
            // which keeps the alpha stack balanced.
            Draw.pushAlpha(a * (blocked ? 0.45f : 1f));
            if ((lit && !blocked) || chosen) {
                Draw.frame(g, Frames.ROW_HOVER, x0 - 2, y + 1, w + 4, ROW_H - 2, 0x99FFFFFF);
            }
            if (chosen) Draw.frame(g, Frames.FOCUS_ROW, x0 - 2, y + 1, w + 4, ROW_H - 2);
            float fx = x0 + 1;
            if (mode == Mode.PICK) {
                float cy = y + (ROW_H - CHECK) / 2f;
                Draw.frame(g, ticked ? Frames.CHECK_ON : Frames.CHECK_OFF,
                        x0 + 1, cy, CHECK, CHECK);
                if (ticked) Draw.icon(g, Icon.CHECK, CHECK - 2, x0 + 2, cy + 1, 0xFF1A0F05);
                // In PICK mode the face moves right past the checkbox and a 6 px gap.
                fx = x0 + 1 + CHECK + 6;
            }
            float cx = fx + FACE / 2f, cy = y + ROW_H / 2f;
            Draw.pushAlpha(row.dim ? 0.55f : 1f);
            row.face.draw(g, FACE, cx, cy);
            Draw.popAlpha();
            // The dot sits at 0.375 of the face size right of and below its center.
            PresenceDot.onFace(g, row.presence, cx + FACE * 0.375f, cy + FACE * 0.375f, 0xFF121016);
            float tx = fx + FACE + NAME_MID;
            if (row.chip != null) row.chip.draw(g, tx, y + ROW_H / 2f - 4);
            Draw.text(g, strong, row.name, tx + TagChip.room(row.chip),
                    Fonts.centeredY(Fonts.Face.STRONG, y + ROW_H / 2f - 4),
                    row.dim ? 0xFFBDB6C3 : (ticked ? 0xFFFBF6EC : 0xFFF3EBDD));
            Draw.text(g, small, row.sub, tx, Fonts.centeredY(Fonts.Face.SMALL, y + ROW_H / 2f + 5),
                    row.inGame ? 0xFFBDB6C3 : 0xFF9B93A3);
            if (mode == Mode.GUESTS && row.removable && (lit || chosen)) {
                float rx = x0 + w - REMOVE, ry = y + (ROW_H - REMOVE) / 2f;
                // Uses the same rx - 2 boundary as onClick, so the highlight matches the click
                // area.
                boolean over = lit && mouseX >= rx - 2;
                if (over) Draw.frame(g, Frames.CELL_HOVER, rx, ry, REMOVE, REMOVE);
                Draw.icon(g, Icon.USER_MINUS, REMOVE - 6, rx + 3, ry + 3,
                        over ? 0xFFF6836F : 0xFFBDB6C3);
            }
            Draw.popAlpha();
        }
        // Edge fades ramp in over the first 8 px of scroll; a scroll of 4 from the top gives a top
        // fade of 0.5.
        float above = Math.min(1, Math.max(0, top / 8)),
                below = Math.min(1, Math.max(0, (maxScroll() - top) / 8));
        if (above > 0.01f) {
            Draw.pushAlpha(above); Draw.column(g, "strip:fade_top", x0 - 2, y0, w + 4, 8); Draw.popAlpha();
        }
        if (below > 0.01f) {
            Draw.pushAlpha(below); Draw.column(g, "strip:fade_bottom", x0 - 2, y0 + h - 8, w + 4, 8); Draw.popAlpha();
        }
        g.disableScissor();
    }

    /**
     * Any other value maps to "game", so every friend gets an existing translation key.
     */
    private static String whereKey(String where) {
        return switch (where) {
            case "projects" , "launcher" , "single" , "server" , "offline" -> where;
            default -> "game";
        };
    }

    /** On-screen center and remove-button x of a live row, or null. */
    public float[] rowCenter(String friendId) {
        for (Row row : live()) {
            if (row.id.equals(friendId)) {
                float y = getY() + row.target - scroll.value() + ROW_H / 2f;
                return new float[] { getX() + getWidth() / 2f, y, getX() + getWidth() - REMOVE / 2f };
            }
        }
        return null;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The hint and usage lines are added only while a cursor row exists; in PICK the hint
        // states whether that row is ticked.
        output.add(NarratedElementType.TITLE, getMessage());
        Row row = cursorRow();
        if (row != null) {
            output.add(NarratedElementType.HINT, mode == Mode.PICK
                    ? Texts.tr(picked.contains(row.id) ? "host.narration.picked" : "host.narration.not_picked", row.narration)
                    : row.narration);
            output.add(NarratedElementType.USAGE, Texts.tr(mode == Mode.PICK
                    ? "host.narration.pick_usage" : "host.narration.remove_usage"));
        }
    }
}
