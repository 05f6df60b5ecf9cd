package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A horizontally scrolling row of the crew's voice rooms. Each pill shows the room name, the
 * faces of up to {@link #FACES} people with a ring while they speak, how many more are there,
 * and the room's capacity when it has one. An optional last pill creates a new room.
 */
public final class CrewVoiceStrip extends PanelWidget {
    public static final int HEIGHT = 14;
    private static final int GAP = 4;          // pill to pill
    private static final int PAD = 6;          // inside a pill
    private static final int SIGN = 8;
    private static final int SIGN_GAP = 3;
    /**
     * Left inset before the first pill. Every x computation, the scissor and maxScroll add it, so
     * it must change everywhere at once.
     */
    private static final int SIGN_ROOM = 0;
    private static final int FACE = 10;
    private static final int FACE_GAP = 2;
    private static final int FACES = 3;

    /** A ring appears quickly and fades out more slowly. */
    private static final long RING_IN_MS = 100;
    private static final long RING_OUT_MS = 300;

    public interface Actions {
        void join(String crew, String room);

        void open();

        void newRoom(String crew);

        /** Pressed on a room that is full. */
        void full();
    }

    /**
     * @param add   the pill that makes a new room.
     * @param faces ids of the first {@link #FACES} people; {@code more} counts the rest.
     */
    private record Pill(String id, boolean add, boolean here,
            FormattedCharSequence label, int labelWidth,
            List<String> faces, String more, int moreWidth, String count, int countWidth,
            boolean full, int width, Component narration) {
    }

    private final Actions actions;
    private final List<Pill> pills = new ArrayList<>();
    /** One face per drawn id, rebuilt when the name changes and dropped when no longer drawn. */
    private final Map<String, Face> faces = new HashMap<>();
    /** One speaking ring per present id; a tween, so it fades out instead of cutting off. */
    private final Map<String, Tween> rings = new HashMap<>();
    /** Horizontal scroll of the pill row, eased by a spring. */
    private final Spring scroll = Spring.snappy(0f);

    private String crew;
    /** Key of the focused pill; survives re-layout and is resolved back to a pill each time. */
    private String focusedId;
    private float contentWidth;
    /** Time of the last drawn frame, for stepping the scroll spring. */
    private long lastFrame;
    private boolean reducedMotion;

    public CrewVoiceStrip(Actions actions) {
        super(0, 0, 100, HEIGHT, Texts.tr("voice.crew.title"));
        this.actions = actions;
    }

    /** When set, scrolling jumps to its target instead of easing there. */
    public void setReducedMotion(boolean value) {
        reducedMotion = value;
    }

    public String crew() {
        return crew;
    }

    /**
     * Rebuilds the pills for this crew's rooms, keeping focus on the same room while it still
     * exists, and refreshes the speaking rings.
     */
    public void show(VoiceState.CrewRooms rooms, VoiceState voice, VoiceState.Words words, long now) {
        // This also holds on the first call, when crew is still null, so focus and scroll always
        // start fresh for a new crew.
        if (!rooms.crew().equals(crew)) {
            scroll.snap(0f); // a different crew's row always starts at the beginning
            focusedId = null;
        }
        crew = rooms.crew();
        pills.clear();

        var ui = Fonts.ui();
        var small = Fonts.small();
        // Ids met in this rebuild. Entries left over in faces and rings are pruned after the loop.
        var seenFaces = new HashSet<String>();
        var seenRings = new HashSet<String>();
        for (var room : rooms.rooms()) {
            // The general room, or a room without a name, uses the localized general name.
            String name = room.general() || room.name() == null ? words.general() : room.name();
            String fitted = Texts.fit(ui, name, 80);

            boolean here = voice.inRoom(room.id());
            var ids = new ArrayList<String>(FACES);
            var names = new ArrayList<String>(room.people().size());
            for (var person : room.people()) {
                String shown = VoiceState.shown(person.name(), words);
                names.add(shown);
                // Every present person keeps a ring entry, but only the first FACES get a face.
                seenRings.add(person.id());
                if (ids.size() < FACES) {
                    ids.add(person.id());
                    seenFaces.add(person.id());
                    // Keep the existing face unless the shown name or id changed.
                    var face = faces.get(person.id());
                    if (face != null && face.is(shown, person.id())) continue;
                    faces.put(person.id(), Face.of(shown, person.id()));
                }
            }
            // Five people show three faces and "+2".
            String more = room.people().size() > FACES ? "+" + (room.people().size() - FACES) : null;
            // Only rooms with a maximum show a count.
            String count = room.max() > 0 ? room.people().size() + "/" + room.max() : null;
            boolean full = room.full() && !here; // your own room is never the one leaving you out

            int labelWidth = ui.width(fitted);
            int moreWidth = more == null ? 0 : small.width(more);
            int countWidth = count == null ? 0 : small.width(count);
            // Faces sit FACE_GAP apart, with no gap after the last.
            int width = PAD + SIGN + SIGN_GAP + labelWidth + (ids.isEmpty() ? 0 : 5 + ids.size() * (FACE + FACE_GAP) - FACE_GAP)
                    + (more == null ? 0 : 3 + moreWidth) + (count == null ? 0 : 5 + countWidth) + PAD;

            // The narration names who is in the room, since faces are not read out.
            String who = names.isEmpty() ? Texts.str("voice.crew.nobody") : VoiceState.names(names, words);
            if (count != null) who = Texts.str("voice.crew.count.narration", who, room.people().size(), room.max());
            String key = here ? "voice.crew.here.narration"
                    : full ? "voice.crew.full.narration" : "voice.crew.room.narration";
            // Narration uses the full name, not the fitted one.
            var narration = Texts.tr(key, name, who);
            pills.add(new Pill(room.id(), false, here, Texts.visual(fitted), labelWidth, List.copyOf(ids),
                    more, moreWidth, count, countWidth, full, width, narration));
        }
        if (rooms.add()) {
            String label = Texts.str("voice.crew.new_room");
            int labelWidth = ui.width(label);
            // The new-room pill comes after the rooms.
            pills.add(new Pill(null, true, false, Texts.visual(label), labelWidth, List.of(), null, 0, null, 0, false,
                    PAD + SIGN + SIGN_GAP + labelWidth + PAD, Texts.tr("voice.crew.new_room")));
        }
        // Faces and rings of people no longer shown are dropped here, so the maps stay bounded by
        // the current rooms.
        faces.keySet().retainAll(seenFaces);
        rings.keySet().retainAll(seenRings);

        float x = 0;
        for (var p : pills) x += p.width + GAP;
        contentWidth = Math.max(0, x - GAP);
        // Keep focus on the same pill by key; fall back to the first pill.
        if (focusedId == null || indexOf(focusedId) < 0)
            focusedId = pills.isEmpty() ? null : key(pills.get(0));
        // Content may have shrunk, so the scroll is clamped without animating.
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
        speaking(voice, now);
    }

    /**
     * Updates the speaking rings from the current voice room without rebuilding the pills, so
     * it can be called every frame.
     */
    public void speaking(VoiceState voice, long now) {
        var room = voice.room();
        for (var p : pills) {
            if (p.add) continue;
            // In your own room, the one shown id the room does not list is taken to be you.
            String me = null;
            if (p.here && room != null) {
                // One unlisted id is taken as you. A second one replaces me with the empty string
                // instead of picking either.
                for (String id : p.faces) if (room.person(id) == null) me = me == null ? id : "";
            }
            for (String id : p.faces) {
                boolean on = false;
                if (p.here && room != null) {
                    var person = room.person(id);
                    // Listed people use their own speaking flag. Only the guessed id uses your
                    // talking state; anyone else unlisted stays off.
                    on = person != null ? person.speaking() : id.equals(me) && room.me().talking();
                }
                // Rings start at 0 the first time a face is seen.
                var ring = rings.computeIfAbsent(id, k -> new Tween(0f));
                float target = on ? 1f : 0f;
                // The fade restarts only when the target flips, so calling this every frame does
                // not reset a running fade.
                if (ring.target() != target)
                    ring.animateTo(target, now, on ? RING_IN_MS : RING_OUT_MS, Ease.OUT);
            }
        }
    }

    /** The keyboard/focus identity a pill answers to; the add control is addressed as {@code +}. */
    private static String key(Pill p) {
        return p.add ? "+" : p.id;
    }

    private int indexOf(String key) {
        for (int i = 0; i < pills.size(); i++) if (key(pills.get(i)).equals(key)) return i;
        return -1;
    }

    private float maxScroll() {
        return Math.max(0, SIGN_ROOM + contentWidth - getWidth());
    }

    private float pillX(int index) {
        float x = getX() + SIGN_ROOM - scroll.value();
        for (int i = 0; i < index; i++) x += pills.get(i).width + GAP;
        return x;
    }

    private int pillAt(double mx) {
        float x = getX() + SIGN_ROOM - scroll.value();
        for (int i = 0; i < pills.size(); i++) {
            var p = pills.get(i);
            // Ignores x left of the inset, so a pill scrolled past the left edge cannot catch
            // clicks outside the clip.
            if (mx >= x && mx < x + p.width && mx >= getX() + SIGN_ROOM - 2) return i;
            x += p.width + GAP;
        }
        return -1;
    }

    /** Bring a pill fully into view, scrolling toward whichever edge it crosses. */
    private void reveal(int index) {
        // The pill's left and right edges in content coordinates. The right side gets 2px extra;
        // the left gets none.
        float left = 0, x = 0;
        for (int i = 0; i < index; i++) x += pills.get(i).width + GAP;
        left = x;
        float right = x + pills.get(index).width;
        float target = scroll.target();
        if (left - SIGN_ROOM < target) target = left - SIGN_ROOM;
        else if (right > target + getWidth()) target = right - getWidth() + 2;
        target = Math.max(0, Math.min(maxScroll(), target));
        if (reducedMotion) scroll.snap(target);
        else scroll.setTarget(target);
    }

    /**
     * Checks run in this order: add, then your own room opens, then full, then join. Focus moves
     * to the pressed pill whichever branch runs.
     */
    private void press(int index) {
        Pill p = pills.get(index);
        focusedId = key(p);
        pressed();
        if (p.add) actions.newRoom(crew);
        else if (p.here) actions.open();
        else if (p.full) actions.full();
        else actions.join(crew, p.id);
    }

    /** Presses the pill with the given key; returns false when there is none. */
    public boolean pressRoom(String id) {
        int i = indexOf(id);
        if (i < 0) return false;
        press(i);
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        int i = pillAt(event.x());
        // The second click of a double-click is ignored, so a double-click presses only once.
        if (i >= 0 && !doubleClick) press(i);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A hidden strip lets keys pass to other widgets.
        if (!visible) return false;
        int i = focusedId == null ? -1 : indexOf(focusedId);
        if (i < 0) return false;
        if (event.isLeft() && i > 0) {
            PanelInput.usedKeyboard();
            focusedId = key(pills.get(i - 1));
            reveal(i - 1);
            return true;
        }
        if (event.isRight() && i < pills.size() - 1) {
            PanelInput.usedKeyboard();
            focusedId = key(pills.get(i + 1));
            reveal(i + 1);
            return true;
        }
        // Only selection or confirmation keys press; any other key is left unhandled.
        if (!event.isSelection() && !event.isConfirmation()) return false;
        PanelInput.usedKeyboard();
        press(i);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        // Horizontal scroll wins when present; otherwise the vertical wheel scrolls the row.
        float delta = (float) (scrollX != 0 ? -scrollX : -scrollY) * 30f;
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() + delta));
        if (reducedMotion) scroll.snap(target);
        else scroll.setTarget(target);
        return true;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        // Frame delta in seconds, capped so a stall does not jump the spring.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);

        int x0 = getX(), y0 = getY();
        int w = getWidth();
        // Clip scrolled pills to the strip.
        g.enableScissor(x0 + SIGN_ROOM - 2, y0 - 3, x0 + w + 2, y0 + HEIGHT + 3);

        var ui = Fonts.ui();
        var small = Fonts.small();
        // Only the pill under the mouse is hot, and only while the strip is hovered.
        int lit = isHovered() ? pillAt(mouseX) : -1;
        float x = x0 + SIGN_ROOM - scroll.value();
        float textY = Fonts.centeredY(Fonts.Face.UI, y0 + HEIGHT / 2f);
        for (int i = 0; i < pills.size(); i++) {
            Pill p = pills.get(i);
            if (x + p.width < x0 - 2 || x > x0 + w + 2) { x += p.width + GAP; continue; }
            boolean hot = i == lit;
            // Your own room always uses the hover frame.
            Frames frame = p.here || hot ? Frames.CHIP_HOVER : Frames.CHIP;
            Draw.frame(g, frame, x, y0, p.width, HEIGHT);
            if (keyboardFocus() && key(p).equals(focusedId))
                Draw.frame(g, Frames.FOCUS_14, x, y0, p.width, HEIGHT);
            if (hot) g.requestCursor(CursorTypes.POINTING_HAND);

            // Your own room is highlighted; full rooms are dimmed.
            int ink = p.here ? -264468 : p.full ? (hot ? -4344125 : -6581341)
                    : (hot ? -791587 : -4344125);
            float cx = x + PAD;
            int sign = p.add ? ink : p.here ? -10499186
                    : p.full ? -8555130 : (hot ? -791587 : -6581341);
            // An 8px icon at 3px down is centred in the 14px row.
            Draw.icon(g, p.add ? Icon.PLUS : Icon.HEADSET, SIGN, cx, y0 + 3, sign);
            cx += SIGN + SIGN_GAP;
            Draw.text(g, ui, p.label, cx, textY, ink);
            cx += p.labelWidth;
            // Faces, each with its speaking ring.
            if (!p.faces.isEmpty()) {
                cx += 5;
                float fy = y0 + (HEIGHT - FACE) / 2f;
                for (String id : p.faces) {
                    Face face = faces.get(id);
                    if (face != null) {
                        face.draw(g, FACE, cx + FACE / 2f, fy + FACE / 2f);

                        Tween ring = rings.get(id);
                        float spoke = ring == null ? 0f : ring.value(now);
                        // Nearly faded rings are not drawn at all.
                        if (spoke > 0.004f) {
                            Draw.pushAlpha(spoke);
                            Draw.frame(g, Frames.SPEAKING, Draw.snap(cx), Draw.snap(fy), FACE, FACE);
                            Draw.popAlpha();
                        }
                    }
                    cx += FACE + FACE_GAP;
                }
                // Undoes the trailing FACE_GAP, matching the width formula.
                cx -= FACE_GAP;
            }
            if (p.more != null) {
                Draw.text(g, small, p.more, cx + 3, Fonts.centeredY(Fonts.Face.SMALL, y0 + HEIGHT / 2f), -4344125);
                cx += 3 + p.moreWidth;
            }
            if (p.count != null) {
                // The count is last, so cx is not advanced after it.
                Draw.text(g, small, p.count,
                        cx + 5, Fonts.centeredY(Fonts.Face.SMALL, y0 + HEIGHT / 2f),
                        -6581341);
            }
            x += p.width + GAP;
        }
        g.disableScissor();

        // Fade the edges that have more pills beyond them.
        if (scroll.value() > 0.5f)
            Draw.strip(g, "strip:fade_left", x0 + SIGN_ROOM - 2, y0 - 2, 14, HEIGHT + 4);
        if (scroll.value() < maxScroll() - 0.5f)
            Draw.strip(g, "strip:fade_right", x0 + w + 2 - 14, y0 - 2, 14, HEIGHT + 4);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        // The strip's title is always narrated; the focused pill's narration follows as a hint.
        narration.add(NarratedElementType.TITLE, getMessage());
        int i = focusedId == null ? -1 : indexOf(focusedId);
        if (i >= 0) narration.add(NarratedElementType.HINT, pills.get(i).narration);
    }
}
