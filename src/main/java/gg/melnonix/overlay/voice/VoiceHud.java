/*
 * HUD element that draws in the top-left corner. It shows a fading badge for the local user's mute
 * or deafen state, then a stack of speaker rows, each with a face, a speaking frame and a name,
 * faded by Speakers, plus a "+N" pill. Callers push state through speaking() and me().
 * extractRenderState reads VoiceState each frame and draws nothing without a room, with nothing to
 * show, or while the HUD or screen state rules it out. Row text and faces are cached per id and
 * rebuilt when the name or the GUI scale changes.
 */
package gg.melnonix.overlay.voice;

import gg.melnonix.overlay.Perf;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.ui.draw.Shapes;
import gg.melnonix.overlay.ui.panel.OverlayScreen;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public final class VoiceHud implements HudElement {

    static final int MARGIN = 6;
    static final int ROW_H = 14;
    static final int GAP = 3;
    static final int FACE = 10;
    static final int PAD = 2;
    static final int NAME_GAP = 4;
    static final int END_PAD = 5;
    static final long MARK_MS = 120;

    private final Supplier<VoiceState> state;
    private final BooleanSupplier showSpeakers;
    private final Speakers speakers = new Speakers();
    private final Tween mark = new Tween(0);
    private Icon markIcon = Icon.MIC_OFF;
    private int markInk = -4344125;
    private final Map<String, Line> lines = new HashMap<>();
    /**
     * Last known name per id, kept until clear(), so a speaker who left the room can still be
     * labelled while their row fades.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Scale the cached lines were measured at; -1 forces a rebuild on the first frame.
     */
    private int linesScale = -1;

    private record Line(String name, FormattedCharSequence text, int width, Face face) {
    }

    public VoiceHud(Supplier<VoiceState> state, BooleanSupplier showSpeakers) {
        this.state = state;
        this.showSpeakers = showSpeakers;
    }

    public void speaking(VoiceState.Room room, Collection<String> ids, long now) {
        if (room != null) for (VoiceState.Person p : room.people()) names.put(p.id(), p.name());
        speakers.update(ids, now);
    }

    public void me(VoiceState.Me me, long now) {
        // When hiding, the icon and colour are kept, so the fade-out still shows the last glyph.
        boolean show = me != null && me.micOff();
        if (show) {
            // A moderator mute shows the mic-off glyph even when the user is also deafened, and
            // gets its own colour.
            markIcon = !me.mutedByModerator() && me.deaf() ? Icon.DEAF : Icon.MIC_OFF;
            markInk = me.mutedByModerator() ? -621713 : -4344125;
        }
        float target = show ? 1 : 0;
        if (mark.target() != target) mark.animateTo(target, now, MARK_MS, Ease.OUT);
    }

    public void clear() {
        speakers.clear();
        // Snaps the badge to hidden with no fade, unlike me(), which animates.
        mark.snap(0);
        lines.clear();
        names.clear();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        VoiceState voice = state.get();
        if (voice == null || voice.room() == null) return;
        long now = now();
        // The badge still needs drawing while it fades out, after its target has dropped to 0.
        boolean marked = mark.target() > 0 || !mark.done(now);
        boolean speaking = showSpeakers.getAsBoolean() && !speakers.idle(now);
        if (!marked && !speaking) return;

        Minecraft mc = Minecraft.getInstance();
        if (Compat.hudHidden(mc) || mc.getDebugOverlay().showDebugScreen()) return;

        // Skips the whole HUD whenever OverlayScreen.hudRightOf reports a positive value for the
        // open screen.
        if (OverlayScreen.hudRightOf(Compat.screen(mc)) > 0) return;

        long started = Perf.start();
        Draw.stratum(g);
        Shapes.prepare();

        int scale = Draw.scale();
        // Cached widths and fitted text depend on the scale, so a scale change clears them all.
        if (scale != linesScale) {
            lines.clear();
            linesScale = scale;
        }

        float y = MARGIN;
        float m = mark.value(now);
        // Speaker rows move down by one row only while the badge is visible; otherwise they start
        // at the margin.
        if (m > 0.004F) {
            Draw.pushAlpha(m);
            Draw.frame(g, Frames.SPEAKER, MARGIN, y, ROW_H, ROW_H);
            Draw.icon(g, markIcon, 8, MARGIN + 3F, y + 3F, markInk);
            Draw.popAlpha();
            y += ROW_H + GAP;
        }

        if (speaking) {
            VoiceState.Room room = voice.room();
            Font font = Fonts.ui();
            List<Speakers.Shown> rows = speakers.shown(now);
            for (Speakers.Shown row : rows) {
                // Nearly invisible rows still take up their slot, so rows below do not jump while
                // one fades out.
                if (row.alpha() <= 0.004F) {
                    y += ROW_H + GAP;
                    continue;
                }
                VoiceState.Person person = room.person(row.id());
                // An empty name falls through to line(), which shows the localized "someone" text
                // but stores the raw empty name so the check below keeps matching.
                String name = person != null ? person.name() : names.getOrDefault(row.id(), "");
                Line line = lines.get(row.id());
                if (line == null || !line.name().equals(name)) {
                    line = line(font, row.id(), name);
                    lines.put(row.id(), line);
                }

                // Row width is 2+10+4+text+5, so a 40 px name gives a 61 px frame.
                int w = PAD + FACE + NAME_GAP + line.width + END_PAD;
                Draw.pushAlpha(row.alpha());
                Draw.frame(g, Frames.SPEAKER, MARGIN, y, w, ROW_H);
                float fx = MARGIN + PAD;
                // Centres the 10 px face in the 14 px row, 2 px from the top.
                float fy = y + (ROW_H - FACE) / 2F;
                line.face.draw(g, FACE, fx + FACE / 2F, fy + FACE / 2F);
                Draw.frame(g, Frames.SPEAKING, Draw.snap(fx), Draw.snap(fy), FACE, FACE);
                Draw.text(g, font, line.text, fx + FACE + NAME_GAP, Fonts.centeredY(Fonts.Face.UI, y + ROW_H / 2F), -791587);
                Draw.popAlpha();
                y += ROW_H + GAP;
            }
            int beyond = speakers.beyond(now);
            if (beyond > 0) {
                String more = "+" + beyond;
                // This pill is drawn without pushing an alpha, so it does not fade with the rows.
                int w = PAD + font.width(more) + END_PAD;
                Draw.frame(g, Frames.SPEAKER, MARGIN, y, w + 2, ROW_H);
                Draw.text(g, font, more, MARGIN + 4F, Fonts.centeredY(Fonts.Face.UI, y + ROW_H / 2F), -4344125);
            }
        }
        Perf.toast(started);
    }

    private static Line line(Font font, String id, String name) {
        String shown = name.isEmpty() ? Texts.str("voice.someone") : name;
        // Names are cut to fit 120 px, which caps the width of a row.
        String fitted = Texts.fit(font, shown, 120);
        return new Line(name, Texts.visual(fitted), font.width(fitted), Face.of(shown, id));
    }

    /** Monotonic milliseconds. */
    private static long now() {
        // Uses System.nanoTime, so the value is unaffected by wall-clock changes and only
        // differences between readings matter.
        return System.nanoTime() / 1_000_000L;
    }
}
