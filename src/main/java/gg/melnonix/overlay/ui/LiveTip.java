package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The hover card of a live share: the shared picture, or the dimmed face and the reason it is locked, over a strip with the person's face, name and meta line.
 * <p>
 * The card opens after {@link #DELAY_MS}, fades in over {@link #FADE_MS}, and closes when it has not been tracked for {@link #STALE_MS}.
 * </p>
 */
public final class LiveTip {
    /** How long the pointer rests on a row before the card opens. */
    public static final long DELAY_MS = 350;
    /** Within this long of a card closing, the next one opens at once. */
    static final long QUICK_MS = 150;
    static final long FADE_MS = 110;
    private static final long STALE_MS = 250;
    /** The widest the picture gets. */
    static final int IMAGE_W = 128;
    static final int PAD = 3;
    static final int TEXT_H = 21;
    private static final int GAP = 2;
    /** The size of the face in the strip. */
    private static final int FACE = 12;
    /** The lock reason of a share on hold, which shows no lock icon. */
    public static final String HOLD = "hold";
    private String person;
    private Face face;
    private String name = "";
    private String meta = "";
    private float anchorX;
    private float anchorTop;
    private float anchorBottom;
    private long since;
    // Far in the past, so the first track is never stale and never opens at once.
    private long trackedAt = Long.MIN_VALUE / 2;
    /**
     * The sentinel is halved so that now minus it stays a large positive number instead of
     * overflowing.
     */
    private long closedAt = Long.MIN_VALUE / 2;
    private boolean asked;
    private long askedTh;
    private String lockedHere;
    private VoiceState voice;
    private final SharePicture picture = new SharePicture();
    private Language laidOutIn;
    private int laidOutW = -1;
    private String laidOutName;
    private String laidOutMeta;
    private String laidOutWhy;
    private FormattedCharSequence nameLine;
    private FormattedCharSequence metaLine;
    private final List<FormattedCharSequence> lockLines = new ArrayList<>(2);
    private final List<Float> lockWidths = new ArrayList<>(2);

    /** Whether the card follows a person. */
    public boolean active() {
        return person != null;
    }

    private boolean open(long now) {
        return person != null && now - since >= DELAY_MS;
    }

    /**
     * closedAt only moves when a card was really showing, so a quick open only ever follows a
     * visible card. The thumb is dropped before person is cleared, because it is keyed by person.
     */
    private void close(long now) {
        if (open(now)) {
            closedAt = now;
        }
        picture.close();
        if (voice != null) {
            voice.dropThumb(person);
        }
        person = null;
    }

    /** Drops the card and its fetched picture. */
    public void release() {
        picture.close();
        if (voice != null && person != null) {
            voice.dropThumb(person);
        }
        person = null;
    }

    /**
     * The lines are rebuilt only when language, width, name, meta or reason change. The text width
     * is inner minus 17, so an inner of 128 gives 111.
     */
    private void layout(int inner, String why) {
        Language language = Texts.current();
        if (language == laidOutIn && inner == laidOutW && Objects.equals(name, laidOutName)
                && Objects.equals(meta, laidOutMeta) && Objects.equals(why, laidOutWhy)) {
            return;
        }
        laidOutIn = language;
        laidOutW = inner;
        laidOutName = name;
        laidOutMeta = meta;
        laidOutWhy = why;
        int textW = inner - FACE - PAD - GAP;
        nameLine = Texts.visual(Texts.fit(Fonts.strong(), name, textW));
        metaLine = meta.isEmpty() ? null : Texts.visual(Texts.fit(Fonts.small(), meta, textW));
        lockLines.clear();
        lockWidths.clear();
        if (why != null) {
            // Any reason not listed, including the "locked" that draw passes in, falls back to the
            // generic sentence.
            String sentence = Texts.str(switch (why) {
                case "full" -> "share.preview.full";
                case "private" -> "share.preview.private";
                case "hold" -> "share.preview.hold";
                default -> "share.preview.locked";
            });
            // The lock text is 12 px narrower than the picture, which leaves 6 px on each side.
            for (String line : wrap(Fonts.small(), sentence, inner - 12)) {
                lockLines.add(Texts.visual(line));
                lockWidths.add((float) Fonts.small().width(line));
            }
        }
    }

    /**
     * Greedy word wrap to at most two lines: the first line takes the words that fit, the rest go on the second, and each line is cut to the width.
     */
    static List<String> wrap(Font font, String text, int inner) {
        // The first word is always taken, even when it alone is too wide, so a non-empty text
        // never yields an empty first line. Runs of spaces give empty words.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            String joined = line.length() == 0 ? words[i] : line + " " + words[i];
            if (line.length() > 0 && font.width(joined) > inner) {
                break;
            }
            line.setLength(0);
            line.append(joined);
            i++;
        }
        List<String> out = new ArrayList<>(2);
        out.add(Texts.fit(font, line.toString(), inner));
        if (i < words.length) {
            // Everything that is left goes on this line and is cut to width, so the result never
            // has more than two lines.
            out.add(Texts.fit(font, String.join(" ", Arrays.copyOfRange(words, i, words.length)), inner));
        }
        return out;
    }

    /** Draws the open card inside the given bounds, below its anchor, or above it when it doesn't fit below. */
    public void draw(GuiGraphicsExtractor g, long now, float left, float top, float right, float bottom) {
        if (!open(now) || face == null) {
            return;
        }
        VoiceState.Thumb thumb = voice != null && lockedHere == null ? voice.thumb(person) : null;
        boolean locked = lockedHere != null || thumb != null && thumb.locked();
        // The picture is 80 to 128 px wide, even when the bounds are narrower than 80. Its height
        // is 16:9, so 128 gives 72 and 80 gives 45.
        int inner = (int) Math.min(IMAGE_W, Math.max(80.0f, right - left - 2 * PAD));
        int h = Math.round(inner * 9 / 16.0f);
        float w = inner + 2 * PAD;
        // With inner 128 the card is 3 + 72 + 21 + 3 = 99 px tall.
        float tipH = PAD + h + TEXT_H + PAD;
        // The outer max is applied last, so when the card is wider than the bounds it sticks to
        // the left edge.
        float x = Math.max(left, Math.min(right - w, anchorX - PAD));
        float y = anchorBottom + GAP;
        if (y + tipH > bottom) {
            y = anchorTop - GAP - tipH;
        }
        // When the card fits neither below nor above, it sits against the bottom edge, but never
        // starts above top.
        if (y < top) {
            y = Math.max(top, bottom - tipH);
        }
        x = Draw.snap(x);
        y = Draw.snap(y);
        // The reason is lockedHere, or "locked" when only the thumb is locked, or null when the
        // card is not locked.
        layout(inner, locked ? (lockedHere != null ? lockedHere : "locked") : null);
        // The fade runs from 0 at the moment of opening to 1 after 110 ms.
        float t = Math.min(1.0f, (now - since - DELAY_MS) / (float) FADE_MS);
        // This push is paired with the popAlpha at the end, and the early return above comes
        // before it.
        Draw.pushAlpha(Ease.OUT.at(t));
        Draw.frame(g, Frames.POPOVER, x, y, w, tipH);
        // The picture's backing, under the picture or the dimmed face.
        float ix = x + PAD;
        float iy = y + PAD;
        Draw.fill(g, ix, iy, ix + inner, iy + h, 0xFF0A090C);
        Identifier texture = locked ? null : picture.texture(thumb);
        if (texture != null) {
            drawCovered(g, texture, ix, iy, inner, h);
        } else {
            // The face is drawn at the picture's full width, which is taller than the picture, so
            // it is scissored to the picture box.
            g.enableScissor(Math.round(ix), Math.round(iy), Math.round(ix + inner), Math.round(iy + h));
            Draw.pushAlpha(locked ? 0.24f : 0.34f);
            face.draw(g, inner, ix + inner / 2.0f, iy + h / 2.0f);
            Draw.popAlpha();
            g.disableScissor();
            // A locked card says why, with a lock icon unless the share is on hold.
            if (locked && !lockLines.isEmpty()) {
                int lines = lockLines.size();
                boolean lock = !HOLD.equals(lockedHere);
                int iconH = lock ? 16 : 0;
                // The block is 16 px of icon plus 9 px per line, centred on the picture. With h
                // 72, an icon and two lines, it is 34 px tall and starts 19 px below iy.
                float blockTop = iy + h / 2.0f - (iconH + lines * 9) / 2.0f;
                if (lock) {
                    Draw.icon(g, Icon.LOCK, 12, ix + (inner - 12) / 2.0f, blockTop, 0xFFF3EBDD);
                }
                for (int i = 0; i < lines; i++) {
                    Draw.text(g, Fonts.small(), lockLines.get(i),
                        ix + (inner - lockWidths.get(i)) / 2.0f,
                        Fonts.centeredY(Fonts.Face.SMALL, blockTop + iconH + i * 9 + 4.5f), 0xFFF3EBDD);
                }
            }
        }
        // The strip below: the face, the name, and the meta line under it when there is one.
        float ty = iy + h + PAD;
        face.draw(g, FACE, ix + PAD * 2, ty + TEXT_H / 2.0f - 1);
        float tx = ix + FACE + PAD + GAP;
        Font strong = Fonts.strong();
        if (metaLine == null) {
            Draw.text(g, strong, nameLine, tx, Fonts.centeredY(Fonts.Face.STRONG, ty + TEXT_H / 2.0f - 1), 0xFFFBF6EC);
        } else {
            Draw.text(g, strong, nameLine, tx, Fonts.centeredY(Fonts.Face.STRONG, ty + 5.0f), 0xFFFBF6EC);
            Draw.text(g, Fonts.small(), metaLine, tx, Fonts.centeredY(Fonts.Face.SMALL, ty + 14), 0xFFBDB6C3);
        }
        Draw.popAlpha();
    }

    /** Centre-crops the picture to the box's aspect, so a picture of another shape is cropped rather than squashed. */
    private void drawCovered(GuiGraphicsExtractor g, Identifier texture, float x, float y, int destW, int destH) {
        // A picture size of 0 is treated as 1, which keeps the aspect division from dividing by
        // zero.
        int tw = Math.max(1, picture.width());
        int th = Math.max(1, picture.height());
        float boxAspect = destW / (float) destH;
        float u;
        float v;
        int uw;
        int vh;
        // A picture wider than the box loses its sides, and any other loses its top and bottom. A
        // 1000×1000 picture in a 128×72 box keeps 1000×563 of it, starting at v 218.5.
        if (tw / (float) th > boxAspect) {
            u = (tw - Math.max(1, Math.round(th * boxAspect))) / 2.0f;
            v = 0;
            uw = Math.max(1, Math.round(th * boxAspect));
            vh = th;
        } else {
            u = 0;
            v = (th - Math.max(1, Math.round(tw / boxAspect))) / 2.0f;
            uw = tw;
            vh = Math.max(1, Math.round(tw / boxAspect));
        }
        Draw.texture(g, texture, x, y, destW, destH, u, v, uw, vh, tw, th, -1);
    }

    /** Points the card at a row's person, or closes it when {@code person} is null. Once the card is open and a room is given, asks for the picture, and asks again when {@code th} changes. Without a room the card is locked, for {@code lockedWhy} or as private. */
    public void track(VoiceState voice, String person, Face face, String name, String meta, String room, int count,
                      String lockedWhy, long th, float anchorX, float anchorTop, float anchorBottom, long now, Asker asker) {
        // A card left untracked for more than 250 ms closes here. closedAt is then reset, so the
        // next card waits out its full delay.
        if (now - trackedAt > STALE_MS && this.person != null) {
            close(now);
            closedAt = Long.MIN_VALUE / 2;
        }
        trackedAt = now;
        this.voice = voice;
        if (person == null) {
            if (this.person != null) {
                close(now);
            }
            return;
        }
        this.anchorX = anchorX;
        this.anchorTop = anchorTop;
        this.anchorBottom = anchorBottom;
        if (!person.equals(this.person)) {
            if (this.person != null) {
                close(now);
            }
            this.person = person;
            // The card opens the moment the pointer lands on the next row, but only while a card was open a moment ago: a first arrival waits out its delay like any tooltip.
            since = now - closedAt < QUICK_MS ? now - DELAY_MS : now;
            asked = false;
        }
        this.face = face;
        this.name = name == null ? "" : name;
        this.meta = meta == null ? "" : meta;
        // Without a room the card is locked and nobody is asked.
        this.lockedHere = room == null ? (lockedWhy == null ? "private" : lockedWhy) : null;
        // Only an open card asks. A changed th asks again only when th is positive, so a th of 0
        // or below never asks again.
        if (room != null && now - since >= DELAY_MS
                && (!asked || th > 0 && th != askedTh)) {
            // A first ask drops any thumb kept from before.
            if (!asked && voice != null) {
                voice.dropThumb(person);
            }
            asked = true;
            askedTh = th;
            asker.ask(room, person, count);
        }
    }

    /** Asks for a person's picture in a room. */
    public interface Asker {
        void ask(String room, String person, int count);
    }
}
