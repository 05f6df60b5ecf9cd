/*
 * Draws a clickable voice-room row with a headset icon, a title, optional state text on the right,
 * and a line of avatar faces. Each face can carry a speaking ring, a screencast badge and a mute
 * mark, and a "+N" count follows when not everyone fits. show() rebuilds the whole layout and the
 * narration from a list of people. speaking() only changes ring targets for ids that show() has
 * already given a ring, so show() must run first. A click, or a selection or confirmation key,
 * runs the onOpen callback.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceMarks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VoiceStrip extends PanelWidget {

    /**
     * One participant as passed to show(); mark may be null, which means no mute mark is drawn.
     */
    public record Person(String id, String name, boolean speaking, VoiceMarks.Mark mark, boolean live) {
    }

    static final int FACE = 12;
    static final int FACE_GAP = 4;
    static final int MARK = 8;
    static final int MARK_DISC = 10;

    /**
     * Ring fade durations in milliseconds: a ring turns on quickly and fades out more slowly.
     */
    private static final long RING_IN_MS = 100;
    private static final long RING_OUT_MS = 300;

    private final Runnable onOpen;
    private FormattedCharSequence title;
    private FormattedCharSequence state;
    private float stateWidth;
    /**
     * Default state colour, the same value the four-argument show() passes, so both entry points
     * start from one colour.
     */
    private int stateInk = -4344125;
    private final Set<String> live = new HashSet<>();

    /**
     * Ids of the faces actually drawn, in list order; faces, marks and live are all keyed by
     * these.
     */
    private final List<String> ids = new ArrayList<>();
    private final Map<String, Face> faces = new HashMap<>();
    private final Map<String, VoiceMarks.Mark> marks = new HashMap<>();
    private final Map<String, Tween> rings = new HashMap<>();
    /**
     * Overflow label such as "+3", or null when every person has a face.
     */
    private String more;
    private Component narration = Component.empty();

    public VoiceStrip(Runnable onOpen) {
        super(0, 0, 100, 32, Texts.tr("voice.room.open"));
        this.onOpen = onOpen;
    }

    public void show(String titleText, String stateText, List<Person> people, long now) {
        show(titleText, stateText, -4344125, people, now);
    }

    public void show(String titleText, String stateText, int ink, List<Person> people, long now) {
        stateInk = ink;

        Font strong = Fonts.strong();
        Font small = Fonts.small();
        int w = getWidth();
        // Measured before the title is fitted, because the title's width budget subtracts this
        // width; null state text takes no room.
        stateWidth = stateText == null ? 0 : small.width(stateText);
        title = Texts.visual(Texts.fit(strong, titleText,
                Math.max(30, Math.round(w - 10 - 5 - stateWidth - 6.0F))));
        state = stateText == null ? null : Texts.visual(stateText);

        // Counts how many 12 px faces with 4 px gaps fit, adding one gap because the last face has
        // none after it. For w=100: (100+4)/16=6.
        int fit = Math.max(1, (w + FACE_GAP) / (FACE + FACE_GAP));
        // When the list overflows, one face slot is given up for the "+N" label. With fit 6 and 7
        // people, 5 faces are shown and more becomes "+2"; with exactly 6 people all 6 are shown.
        int shown = people.size() <= fit ? people.size() : Math.max(0, fit - 1);
        ids.clear();
        marks.clear();
        live.clear();
        List<String> names = new ArrayList<>(people.size());
        for (int i = 0; i < people.size(); i++) {
            Person p = people.get(i);
            names.add(p.name);
            // Rings are kept for every person, hidden ones too, so speaking() can still retarget
            // them. Animation starts only when the target changes, so repeated calls do not
            // restart a running fade.
            Tween ring = rings.computeIfAbsent(p.id, k -> new Tween(0));
            float target = p.speaking ? 1 : 0;
            if (ring.target() != target) {
                ring.animateTo(target, now, p.speaking ? RING_IN_MS : RING_OUT_MS, Ease.OUT);
            }
            if (i < shown) {
                ids.add(p.id);
                Face face = faces.get(p.id);
                // Reuses the cached face unless it no longer matches this name and id, so a rename
                // builds a new face.
                if (face == null || !face.is(p.name, p.id)) faces.put(p.id, Face.of(p.name, p.id));
                if (p.mark != null) marks.put(p.id, p.mark);
                if (p.live) live.add(p.id);
            }
        }
        more = people.size() > shown ? "+" + (people.size() - shown) : null;
        // Drops cached faces for anyone no longer shown; rings are pruned more loosely below,
        // keeping everyone still in the list.
        faces.keySet().retainAll(ids);

        Set<String> present = new HashSet<>();
        for (Person p : people) {
            present.add(p.id);
        }
        rings.keySet().retainAll(present);

        // Narration reads the state text when there is one, otherwise every person's name,
        // including people hidden behind "+N".
        narration = Texts.tr("voice.person.narration", titleText,
                stateText != null ? stateText : String.join(", ", names));
    }

    /**
     * Updates ring targets only; people without a ring from an earlier show() are skipped, and
     * faces, marks and counts stay as they are.
     */
    public void speaking(List<Person> people, long now) {
        for (Person p : people) {
            Tween ring = rings.get(p.id);
            float target = p.speaking ? 1 : 0;
            if (ring != null && ring.target() != target) {
                ring.animateTo(target, now, p.speaking ? RING_IN_MS : RING_OUT_MS, Ease.OUT);
            }
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        pressed();
        onOpen.run();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only handled while the widget is active and visible. Returning true consumes the key;
        // other keys fall through.
        if (active && visible && (event.isSelection() || event.isConfirmation())) {
            PanelInput.usedKeyboard();
            pressed();
            onOpen.run();
            return true;
        }
        return false;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float x = getX();
        float y = getY();

        // Hover fades the highlight in and out. The frame reaches 3 px past each side and 2 px
        // above and below the widget bounds.
        float h = hover.value(now);
        if (h > 0) {
            Draw.pushAlpha(h);
            Draw.frame(g, Frames.ROW_HOVER, x - 3, y - 2, getWidth() + 6, getHeight() + 4, -1711276033);
            Draw.popAlpha();
        }
        if (keyboardFocus()) {
            Draw.frame(g, Frames.FOCUS_ROW, x - 3, y - 2, getWidth() + 6, getHeight() + 4);
        }

        Draw.icon(g, Icon.HEADSET, 10, x, y, -4344125);
        if (title != null) {
            Draw.text(g, Fonts.strong(), title, x + 15, Fonts.centeredY(Fonts.Face.STRONG, y + 5), -264468);
        }
        if (state != null) {
            Draw.text(g, Fonts.small(), state, x + getWidth() - stateWidth, Fonts.centeredY(Fonts.Face.SMALL, y + 5), stateInk);
        }

        // The face row starts 14 px down, below the icon and title line.
        float fy = y + 14;
        float fx = x;
        for (String id : ids) {
            Face face = faces.get(id);
            if (face == null) continue;
            face.draw(g, FACE, fx + FACE / 2f, fy + FACE / 2f);

            Tween ring = rings.get(id);
            float spoke = ring == null ? 0 : ring.value(now);
            // Skips rings whose alpha is too small to see instead of pushing an alpha and drawing
            // a frame.
            if (spoke > 0.004F) {
                Draw.pushAlpha(spoke);
                Draw.frame(g, Frames.SPEAKING, Draw.snap(fx), Draw.snap(fy), FACE, FACE);
                Draw.popAlpha();
            }

            // Screencast badge sits on the top-right corner of the face
            if (live.contains(id)) {
                // Centred 1 px inside the face's top-right corner. The 8 px icon is offset by half
                // its size so it sits centred on the 10 px disc.
                float cx = fx + FACE - 1;
                float cy = fy + 1;
                Draw.disc(g, 10, cx, cy, -16119540);
                Draw.icon(g, Icon.SCREENCAST, 8, cx - 4, cy - 4, -10499186);
            }

            // Mute/deafen mark sits on the bottom-right corner of the face
            VoiceMarks.Mark mark = marks.get(id);
            if (mark != null) {
                float cx = fx + FACE - 1;
                float cy = fy + FACE - 1;
                Draw.disc(g, MARK_DISC, cx, cy, -16119540);
                Draw.icon(g, mark.icon(), MARK, cx - 4, cy - 4, mark.ink());
            }

            // Advances one face plus its gap, 16 px, so the "+N" label lands right after the last
            // face.
            fx += FACE + FACE_GAP;
        }
        if (more != null) {
            Draw.text(g, Fonts.small(), more, fx, Fonts.centeredY(Fonts.Face.SMALL, fy + FACE / 2.0F), -4344125);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, narration);
        // Usage narration is the widget message set in the constructor, the localized "open room"
        // text.
        output.add(NarratedElementType.USAGE, getMessage());
    }
}
