package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LiveChip;
import gg.melnonix.overlay.ui.LiveTip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceMarks;
import gg.melnonix.overlay.voice.VoiceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Room view: us first, then the people in the voice room, then ringing invites,
 * with mute and quality marks on every row. The list reports row clicks — the
 * panel, not the list, decides what a menu means.
 */
public final class VoiceList extends PanelWidget {

    /** Row height in GUI pixels. */
    static final int ROW_H = 22;

    /**
     * Face, mark and gap sizes also fix the text column and the mark positions; liveChipCenter
     * repeats the same arithmetic.
     */
    private static final int FACE = 16;
    private static final int MARK = 10;
    private static final int MARK_GAP = 3;

    /** Height of the note card beneath the list. */
    private static final int NOTE_H = 14;

    /** Speaking ring timing: 100 ms in, 300 ms out. */
    private static final long RING_IN_MS = 100;

    private static final long RING_OUT_MS = 300;

    private final Actions actions;

    /** What the list reports back to the panel. */
    public interface Actions {
        /** Open the row menu at {@code anchor}; {@code keyboard} is true when opened from the keyboard. */
        void menu(String id, String name, PersonMenu.Anchor anchor, boolean keyboard);

        /** A live-share preview request from the tooltip; ignored by default. */
        default void preview(String room, String person, int n) {
        }
    }

    /** One row. Rows are matched by id across snapshots, so the face and the
     *  ring's tween survive a rebuild. */
    private static final class Row {
        final String id;
        boolean me;
        /** A ringing invite, not yet in the room. */
        boolean ringing;
        String label = "";
        FormattedCharSequence name;
        FormattedCharSequence sub;
        Face face;
        final List<Icon> marks = new ArrayList<>(4);
        final List<Integer> markInks = new ArrayList<>(4);
        int bars;
        /** Shown with the live-share chip. */
        boolean live;
        /** Localized hold/minimized stream state, else null. */
        String stream;
        /** Pixel width of the name as drawn at the strong face. */
        float nameWidth;
        /** Narration line: the name plus its state. */
        Component narration;
        float y;
        /** The speaking ring, easing in 100 ms and out 300 ms. */
        final Tween ring = new Tween(0f);

        Row(String id) {
            this.id = id;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final LiveChip liveChip = new LiveChip();
    private final LiveTip liveTip = new LiveTip();
    private VoiceState voice;

    private final Spring scroll = Spring.snappy(0f);
    private String selected;
    private boolean reducedMotion;
    /** Time of the previous frame, for the scroll spring's step. */
    private long lastFrame;

    private float contentHeight;

    /** The note card shown under the list, faded 160 ms in / 110 ms out. */
    private OverlayState.PersonNote note;
    private FormattedCharSequence noteText;
    private float noteWidth;
    private boolean noteError;
    private final Tween noteAlpha = new Tween(0f);

    public VoiceList(Actions actions) {
        super(0, 0, 100, 100, Texts.tr("voice.room.people"));
        this.actions = actions;
    }

    /** Reduced motion snaps scrolling instead of springing. */
    public void setReducedMotion(boolean value) {
        this.reducedMotion = value;
    }

    /** True while someone with {@code id} is in the room (ringing invites don't count). */
    public boolean has(String id) {
        for (Row r : rows) {
            if (!r.me && !r.ringing && r.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Rebuilds the rows from a room snapshot. Rows are matched to the previous
     *  ones so each face and speaking-ring tween survive the swap; the snapshot
     *  only overwrites the derived fields. Without voice state no row shows the
     *  live chip. */
    public void show(VoiceState.Room room, String meName, VoiceState.Words words, long now) {
        show(room, meName, words, null, now);
    }

    public void show(VoiceState.Room room, String meName, VoiceState.Words words,
                     VoiceState voice, long now) {
        this.voice = voice;
        Map<String, Row> old = new HashMap<>();
        for (Row r : rows) {
            // Invites are keyed with a "~" prefix so an invite and a room member with the same id
            // never share a Row; someone who moves from ringing into the room gets a fresh row,
            // face and ring.
            old.put((r.ringing ? "~" : "") + r.id, r);
        }
        List<Row> next = new ArrayList<>();
        Font strong = Fonts.strong();
        Font small = Fonts.small();
        // Text width leaves room for the face, an 8 px gap and 52 px of marks: a 200 px list gives
        // 124, never below 40.
        int textW = Math.max(40, getWidth() - FACE - 8 - 52);
        VoiceState.Me me = room.me();
        // Our own row is always keyed "#me"; its face is keyed "@me".
        Row mine = old.getOrDefault("#me", new Row("#me"));
        mine.me = true;
        mine.live = voice != null && voice.live();
        // A null or empty name falls back to the localized "you".
        String own = meName == null || meName.isEmpty() ? Texts.str("voice.room.you") : meName;
        fill(mine, own, "@me", roleOr(me.role(), null), strong, small, textW);
        mine.marks.clear();
        mine.markInks.clear();
        voiceMarks(mine, me.mute(), me.deaf(), me.mutedByModerator());
        mine.bars = bars(me.quality());
        mine.narration = narration(own, state(mine, me.talking()));
        ring(mine, me.talking(), now);
        next.add(mine);
        for (VoiceState.Person p : room.people()) {
            Row row = old.getOrDefault(p.id(), new Row(p.id()));
            // The chip comes only from voice state; with no voice state no person shows it.
            row.live = voice != null && voice.sharing(p.id());
            String name = VoiceState.shown(p.name(), words);
            String theirRole = roleOr(p.role(), null);
            /* the stream state joins the role in the sub line */
            String stream = streamState(voice, p.id());
            row.stream = stream;
            fill(row, name, p.id(),
                    stream == null ? theirRole : theirRole == null ? stream : theirRole + " · " + stream,
                    strong, small, textW);
            row.marks.clear();
            row.markInks.clear();
            voiceMarks(row, p.mute(), p.deaf(), p.mutedByModerator());
            // Added after the voice marks, so it is the rightmost mark.
            if (p.mutedForMe()) {
                mark(row, Icon.MUTE_FOR_ME, 0xFFBDB6C3);
            }
            row.bars = bars(p.quality());
            row.narration = narration(name, state(row, p.speaking()));
            ring(row, p.speaking(), now);
            next.add(row);
        }
        /* Ringing invites go below the people: the status sits where the role would,
         * with no marks, no bars and no speaking ring. */
        for (VoiceState.Named ring : room.ringing()) {
            Row row = old.getOrDefault("~" + ring.id(), new Row(ring.id()));
            row.ringing = true;
            row.live = false;
            String name = VoiceState.shown(ring.name(), words);
            fill(row, name, ring.id(), Texts.str("voice.ringing"), strong, small, textW);
            row.marks.clear();
            row.markInks.clear();
            row.bars = 0;
            row.narration = narration(name, Texts.str("voice.ringing"));
            next.add(row);
        }
        // Rows stack with no gaps: us, three people and one invite give five rows and a content
        // height of 110.
        float y = 0;
        for (Row r : next) {
            r.y = y;
            y += ROW_H;
        }
        rows.clear();
        rows.addAll(next);
        contentHeight = y;
        // A selected person who left the room is dropped, so keys and narration never point at a
        // missing row.
        if (selected != null && !has(selected)) {
            selected = null;
        }
        // Snapped, not sprung, so a list that shrank never shows empty space while easing back.
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
    }

    /** Updates only the speaking rings between full snapshots. */
    public void speaking(VoiceState.Room room, long now) {
        for (Row r : rows) {
            if (r.me) {
                ring(r, room.me().talking(), now);
                continue;
            }
            if (r.ringing) {
                continue;
            }
            // A person no longer in the room fades their ring out rather than keeping it lit.
            VoiceState.Person p = room.person(r.id);
            ring(r, p != null && p.speaking(), now);
        }
    }

    private void ring(Row row, boolean speaking, long now) {
        float target = speaking ? 1f : 0f;
        // Only a changed target starts a tween, so repeated snapshots don't restart a ring
        // mid-fade.
        if (row.ring.target() != target) {
            row.ring.animateTo(target, now, speaking ? RING_IN_MS : RING_OUT_MS, Ease.OUT);
        }
    }

    private static Component narration(String name, String state) {
        return state.isEmpty()
                ? Component.literal(name)
                : Texts.tr("voice.person.narration", name, state);
    }

    /** Sets a row's name and sub line for {@code label}. {@code person} keys the face. */
    private void fill(Row row, String label, String person, String sub, Font strong, Font small, int textW) {
        row.label = label;
        /* the chip claims space before the name is fitted, so the two never collide */
        String fitted = Texts.fit(strong, label, Math.max(20, textW - (int) Math.ceil(liveChip.room(row.live))));
        row.name = Texts.visual(fitted);
        row.nameWidth = strong.width(fitted);
        row.sub = sub == null ? null : Texts.visual(Texts.fit(small, sub, textW));
        /* a face is kept across snapshots, only rebuilt when the person or the name changes */
        if (row.face == null || !row.face.is(label, person)) {
            row.face = Face.of(label, person);
        }
    }

    /** Adds a mark with the ink it is drawn in; the ink also tells a moderator mute
     *  apart in the narration. */
    private static void mark(Row row, Icon icon, int ink) {
        row.marks.add(icon);
        row.markInks.add(ink);
    }

    /** The localized stream state for a person with a live share: held or minimized,
     *  else null — "live" is already the chip's own word. */
    private static String streamState(VoiceState voice, String id) {
        VoiceState.LiveShare share = voice != null && voice.sharing(id) ? voice.liveShare(id) : null;
        if (share == null) {
            return null;
        }
        // A held stream reads as held even if it is also minimized.
        return share.held() ? Texts.str("share.st.hold")
                : share.minimized() ? Texts.str("share.st.min") : null;
    }

    /** Adds the moderator mute mark and the person's own mute/deafen mark. */
    private static void voiceMarks(Row row, boolean mute, boolean deaf, boolean mutedByModerator) {
        if (mutedByModerator) {
            mark(row, Icon.MIC_OFF, 0xFFF6836F);
        }
        // Marks are drawn right to left from the last one added, so the moderator mark ends up
        // leftmost.
        Icon own = VoiceMarks.own(mute, deaf);
        if (own != null) {
            mark(row, own, 0xFFBDB6C3);
        }
    }

    /** Server roles ("leader"/"moderator") map to their words; anything else gives
     *  {@code fallback}. */
    private static String roleOr(String role, String fallback) {
        // The role must not be null: a switch on a null String throws.
        return switch (role) {
            case "leader" -> Texts.str("voice.room.leader");
            case "moderator" -> Texts.str("voice.room.moderator");
            default -> fallback;
        };
    }

    private static int bars(String quality) {
        // Any value other than "weak" or "bad" gives 0 bars, which hides the bar cell; the quality
        // must not be null.
        return switch (quality) {
            case "weak" -> 2;
            case "bad" -> 1;
            default -> 0;
        };
    }

    private static String state(Row row, boolean speaking) {
        List<String> parts = new ArrayList<>(5);
        String you = Texts.str("voice.room.you");
        // The "you" word is skipped when the label already is that word, so it isn't read twice.
        if (row.me && !you.equals(row.label)) {
            parts.add(you);
        }
        if (row.live) {
            parts.add(Texts.str("share.live"));
            if (row.stream != null) {
                parts.add(row.stream);
            }
        }
        if (speaking) {
            parts.add(Texts.str("voice.person.speaking"));
        }
        for (int i = 0; i < row.marks.size(); i++) {
            Icon icon = row.marks.get(i);
            // The ink tells the two mic-off marks apart; changing the moderator ink in voiceMarks
            // changes what is narrated here.
            parts.add(Texts.str(icon == Icon.MIC_OFF ? (row.markInks.get(i) == 0xFFF6836F ? "voice.person.muted_for_all" : "voice.person.mic_off") : icon == Icon.DEAF ? "voice.person.deafened" : "voice.person.muted_for_me"));
        }
        // Both one and two bars are narrated as weak.
        if (row.bars > 0) {
            parts.add(Texts.str("voice.person.weak"));
        }
        return String.join(", ", parts);
    }

    /** The note card under the list, faded 160 ms in / 110 ms out.
     *  {@code null} closes it. */
    public void setNote(OverlayState.PersonNote next, long now) {
        // Compared by reference: the same note object does nothing, while an equal but new one is
        // fitted again and faded in again.
        if (next == note) {
            return;
        }
        note = next;
        if (next != null) {
            String words = FriendList.noteWords(next);
            Font small = Fonts.small();
            String fitted = Texts.fit(small, words, Math.max(40, getWidth() - 12));
            noteText = Texts.visual(fitted);
            // 6 px padding on each side of the text.
            noteWidth = small.width(fitted) + 12;
            noteError = next.error();
            noteAlpha.animateTo(1f, now, 160L, Ease.OUT);
        } else {
            // The old text is kept, so the card stays drawn while it fades out.
            noteAlpha.animateTo(0f, now, 110L, Ease.OUT);
        }
    }

    /** How far the list may scroll inside the panel body. */
    private float maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    /**
     * People rows only: us and invites are neither selectable nor clickable.
     */
    private List<Row> people() {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (!r.me && !r.ringing) {
                out.add(r);
            }
        }
        return out;
    }

    private Row selectedRow() {
        for (Row r : people()) {
            if (r.id.equals(selected)) {
                return r;
            }
        }
        return null;
    }

    /** Arrow-key selection among the people rows. */
    private void move(int direction) {
        List<Row> live = people();
        if (live.isEmpty()) {
            return;
        }
        int i = -1;
        for (int k = 0; k < live.size(); k++) {
            if (live.get(k).id.equals(selected)) {
                i = k;
            }
        }
        // With nothing selected, down picks the first person and up the last; otherwise the move
        // clamps at the ends without wrapping.
        int next = i < 0
                ? (direction > 0 ? 0 : live.size() - 1)
                : Math.max(0, Math.min(live.size() - 1, i + direction));
        selected = live.get(next).id;
        reveal(live.get(next));
    }

    private void reveal(Row row) {
        float target = scroll.target();
        // Scrolls just enough to bring the row fully into view: a row at y 88 in a 66 px list
        // needs a scroll of 88 + 22 - 66 = 44.
        if (row.y < target) {
            target = row.y;
        } else if (row.y + ROW_H > target + getHeight()) {
            target = row.y + ROW_H - getHeight();
        }
        target = Math.max(0, Math.min(maxScroll(), target));
        if (reducedMotion) {
            scroll.snap(target);
        } else {
            scroll.setTarget(target);
        }
    }

    /** The anchor of a row by person id; also selects it.
     *  Null when there is no such row. */
    PersonMenu.Anchor anchorFor(String id) {
        for (Row r : people()) {
            if (r.id.equals(id)) {
                selected = id;
                return rowAnchor(r);
            }
        }
        return null;
    }

    private PersonMenu.Anchor rowAnchor(Row row) {
        float y = getY() + row.y - scroll.value();
        // The anchor starts past the face and is inset 1 px at the top and bottom.
        return new PersonMenu.Anchor(getX() + FACE + 8, y + 1, getWidth() - FACE - 8, ROW_H - 2, false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Up and down are always consumed, even with no people to select.
        if (event.isUp() || event.isDown()) {
            PanelInput.usedKeyboard();
            move(event.isUp() ? -1 : 1);
            return true;
        }
        /* Enter/Space on a selected row, the context menu key, or Shift+F10 open the
         * row menu anchored at the row. */
        Row row = selectedRow();
        // With no selection, these keys fall through to the panel.
        if (row != null && (event.isSelection() || event.isConfirmation()
                || event.key() == GLFW.GLFW_KEY_MENU
                || event.key() == GLFW.GLFW_KEY_F10 && event.hasShiftDown())) {
            PanelInput.usedKeyboard();
            actions.menu(row.id, row.label, rowAnchor(row), true);
            return true;
        }
        return false;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo info) {
        /* Left and right clicks both open the row menu; right-click anchors it at the pointer. */
        return info.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                || info.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // Converts the pointer into content coordinates, so the hit test works at any scroll.
        float cy = (float) event.y() - getY() + scroll.value();
        for (Row row : people()) {
            if (cy < row.y || cy >= row.y + ROW_H) {
                continue;
            }
            selected = row.id;
            // A right click anchors at the pointer, a left click at the row; neither counts as a
            // keyboard open.
            actions.menu(row.id, row.label,
                    event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                            ? PersonMenu.Anchor.at(event.x(), event.y())
                            : rowAnchor(row),
                    false);
            return;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Not consumed when there is nothing to scroll, so the wheel can reach whatever lies
        // beneath.
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) {
            return false;
        }
        // One wheel notch moves 24 px, about one 22 px row.
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) scrollY * 24));
        if (reducedMotion) {
            scroll.snap(target);
        } else {
            scroll.setTarget(target);
        }
        return true;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        // Capped at 50 ms so a stalled frame can't throw the scroll spring far.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);

        int rx = getX();
        int ry = getY();
        int rw = getWidth();
        int rh = getHeight();
        Font strong = Fonts.strong();
        Font small = Fonts.small();
        float off = scroll.value();

        /* the live-share chip under the pointer, if any */
        Row onLive = null;
        float onLiveX = 0, onLiveY = 0;

        // The clip is 2 px wider on each side, matching the hover and focus frames drawn from rx -
        // 2.
        g.enableScissor(rx - 2, ry, rx + rw + 2, ry + rh);
        for (Row row : rows) {
            float y = ry + row.y - off;
            if (y > ry + rh || y + ROW_H < ry) {
                continue;
            }
            /* hover and the keyboard selection share the same look */
            boolean person = !row.me && !row.ringing;
            // Hover needs the pointer inside the row band, not just over the widget.
            boolean lit = person && isHovered() && mouseY >= y && mouseY < y + ROW_H;
            boolean chosen = person && row.id.equals(selected) && keyboardFocus();
            if (lit || chosen) Draw.frame(g, Frames.ROW_HOVER, rx - 2, y + 1, rw + 4, ROW_H - 2, 0x99FFFFFF);
            if (chosen) Draw.frame(g, Frames.FOCUS_ROW, rx - 2, y + 1, rw + 4, ROW_H - 2);

            /* a ringing invite is dimmed */
            Draw.pushAlpha(row.ringing ? 0.55f : 1f);
            float fx = rx + 1;
            float fy = y + 3;
            row.face.draw(g, FACE, fx + FACE / 2f, fy + FACE / 2f);
            /* the speaking ring fades over the face on the snapped position */
            float spoke = row.ring.value(now);
            if (spoke > 0.004f) {
                Draw.pushAlpha(spoke);
                Draw.frame(g, Frames.SPEAKING, Draw.snap(fx), Draw.snap(fy), FACE, FACE);
                Draw.popAlpha();
            }

            float tx = fx + FACE + 7;
            /* with a sub line the name sits higher, so both lines center on the row */
            float nameMid = row.sub == null ? y + (float) ROW_H / 2 : y + 7;
            Draw.text(g, strong, row.name, tx, Fonts.centeredY(Fonts.Face.STRONG, nameMid), 0xFFF3EBDD);
            /* the live-share chip right after the name; hovering it arms the tooltip */
            if (row.live) {
                float chipX = tx + row.nameWidth + 3;
                liveChip.draw(g, chipX, nameMid);
                // The chip only arms the tooltip when its whole row is inside the view, so a
                // half-clipped chip can't be hovered.
                if (!row.me && !row.ringing && isHovered() && y >= ry && y + ROW_H <= ry + rh
                        && liveChip.contains(mouseX, mouseY, chipX, nameMid)) {
                    onLive = row;
                    onLiveX = chipX;
                    onLiveY = y;
                }
            }
            if (row.sub != null) {
                Draw.text(g, small, row.sub, tx, Fonts.centeredY(Fonts.Face.SMALL, y + ROW_H - 6), 0xFFBDB6C3);
            }

            // The layout runs right to left: the bar cell takes the rightmost 10 px, and each mark
            // steps 13 px further left.
            float mx = rx + rw - MARK;
            if (row.bars > 0) {
                drawBars(g, mx, y + 6, row.bars);
                mx -= MARK + MARK_GAP;
            }
            for (int i = row.marks.size() - 1; i >= 0; i--) {
                Draw.icon(g, row.marks.get(i), MARK, mx, y + 6, row.markInks.get(i));
                mx -= MARK + MARK_GAP;
            }
            Draw.popAlpha();
        }
        /* scroll cue: a fading wash where more content lies above / below */
        float above = Math.min(1f, Math.max(0f, off / 8f));
        // Each wash reaches full strength within 8 px of hidden content, and both are zero when
        // nothing is clipped.
        float below = Math.min(1f, Math.max(0f, (maxScroll() - off) / 8f));
        if (above > 0.01f) { Draw.pushAlpha(above); Draw.column(g, "strip:fade_top", rx - 2, ry, rw + 4, 8); Draw.popAlpha(); }
        if (below > 0.01f) { Draw.pushAlpha(below); Draw.column(g, "strip:fade_bottom", rx - 2, ry + rh - 8, rw + 4, 8); Draw.popAlpha(); }
        g.disableScissor();
        // Drawn after the clip is lifted; the card sits 2 px above the bottom, over the last rows.
        drawNote(g, now);
        /* arming and positioning happen here; the tooltip's own cycle is LiveTip's */
        trackLive(onLive, onLiveX, onLiveY, now);
    }

    /** Arm or disarm the live-share tooltip from this frame's hover hit: everything
     *  LiveTip needs to paint is handed over then. */
    private void trackLive(Row row, float x, float y, long now) {
        if (row == null) {
            liveTip.track(voice, null, null, null, null, null, 0, null, 0, 0, 0, 0, now, actions::preview);
            return;
        }
        VoiceState.LiveShare share = voice == null ? null : voice.liveShare(row.id);
        VoiceState.Room room = voice == null ? null : voice.room();
        String meta = "";
        long th = 0;
        // With no share data, a single item and no hold are assumed.
        int n = 1;
        boolean held = false;
        if (share != null) {
            meta = Texts.str("share.kind." + share.kind());
            if (share.watchers() > 0) {
                meta += ", " + Texts.str("share.watchers", share.watchers());
            }
            // A hold or minimize state replaces the kind and the watcher count.
            if (share.held() || share.minimized()) {
                meta = Texts.str(share.held() ? "share.st.hold" : "share.st.min");
            }
            held = share.held();
            th = share.th();
            n = share.n();
        }
        /* a held stream gets no room, so it can't be previewed */
        liveTip.track(voice, row.id, row.face, row.label, meta,
                room != null && !held ? room.id() : null, n, held ? "hold" : null, th,
                x, y + 1, y + ROW_H - 1, now, actions::preview);
    }

    /** Paints the live-share tooltip, if active, on the top stratum. */
    public void drawLiveTip(GuiGraphicsExtractor g, long now, float left, float top, float right, float bottom) {
        if (liveTip.active()) {
            Draw.stratum(g);
            liveTip.draw(g, now, left, top, right, bottom);
        }
    }

    /** Disarms the live-share tooltip. */
    public void releaseLive() {
        liveTip.release();
    }

    /** The chip centre of row {@code id} in GUI pixels. Null when the row has no chip. */
    float[] liveChipCenter(String id) {
        for (Row row : rows) {
            if (!row.live || row.me || row.ringing || !row.id.equals(id)) {
                continue;
            }
            float y = getY() + row.y - scroll.value();
            // Must match draw: face left edge (x + 1), face, 7 px gap, the name, then 3 px before
            // the chip.
            float x = getX() + 1 + FACE + 7 + row.nameWidth + 3;
            return new float[]{x + liveChip.width() / 2f,
                    row.sub == null ? y + (float) ROW_H / 2 : y + 7};
        }
        return null;
    }

    /** Three ascending signal bars in a 10px cell; two filled for weak, one for bad. */
    private static void drawBars(GuiGraphicsExtractor g, float x, float y, int filled) {
        // Two filled bars use one ink and one bar the other; unfilled bars are dimmed.
        int ink = filled >= 2 ? 0xFFF0B849 : 0xFFF0624D;
        for (int i = 0; i < 3; i++) {
            // Bar heights are 4, 7 and 10, each 2 px wide at 3 px steps, all resting on the bottom
            // of the 10 px cell.
            float bh = 4 + i * 3;
            float bx = x + 1 + i * 3;
            float by = y + 10 - bh;
            Draw.fill(g, bx, by, bx + 2, y + 10, i < filled ? ink : Theme.withAlpha(0xFF7D7586, 0.6f));
        }
    }

    /** The note card pinned to the bottom of the list. */
    private void drawNote(GuiGraphicsExtractor g, long now) {
        float a = noteAlpha.value(now);
        if (a <= 0.01f || noteText == null) {
            return;
        }
        float x = getX();
        float y = getY() + getHeight() - NOTE_H - 2;
        Draw.pushAlpha(a);
        Draw.frame(g, Frames.POPOVER, x, y, noteWidth, NOTE_H);
        Draw.text(g, Fonts.small(), noteText, x + 6, Fonts.centeredY(Fonts.Face.SMALL, y + NOTE_H / 2f),
                noteError ? 0xFFF6836F : 0xFFF3EBDD);
        Draw.popAlpha();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The title is always read; the row state and menu hint only while a person is selected.
        output.add(NarratedElementType.TITLE, getMessage());
        Row row = selectedRow();
        if (row != null) {
            output.add(NarratedElementType.HINT, row.narration);
            output.add(NarratedElementType.USAGE, Texts.tr("narration.friend.usage.menu"));
        }
    }
}
