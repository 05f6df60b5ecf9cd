package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Emblems;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The popover with a badge's details.
 *
 * <p>
 * The screen reports what it is standing on each frame through {@link #track};
 * the bubble waits out the pause itself, opens, and closes a short while after
 * the target is gone. It sits beside the panel when there is room, otherwise
 * below (or above) the row that holds the badge.
 */
public final class BadgeBubble {

    /**
     * Pause before opening: HOVER_MS for the pointer, KEYS_MS for keyboard targets.
     */
    public static final long HOVER_MS = 350;
    public static final long KEYS_MS = 600;
    /**
     * After a close, another badge within this window opens without waiting or animating.
     */
    static final long SWITCH_MS = 150;
    static final long LEAVE_MS = 120;
    private static final long IN_MS = 120, OUT_MS = 80;
    private static final int MAX_W = 160;
    private static final int PAD = 7, TEXT_X = 29;
    private static final int NAME_H = 10, SMALL_H = 9;
    private static final int BESIDE_GAP = 6;

    public record Target(Object key, OverlayState.Badge badge, float x, float y, float w, float h, float keepTop,
            float keepBottom, boolean keys) {}

    private final Tween alpha = new Tween(0f);
    private boolean reducedMotion;

    private Object shownKey;
    private OverlayState.Badge shown;
    private float anchorX, anchorY, anchorH;
    private float keepTop, keepBottom;
    private long shownAt;
    private boolean animateIn;
    // Far enough back that now - closedAt cannot overflow.
    private long closedAt = Long.MIN_VALUE / 2;
    /**
     * leftAt is -1 while the pointer has not left the target.
     */
    private Object waitingKey;
    private Object quietKey;
    private long waitingSince;
    private long leftAt = -1;

    // Cached layout; rebuilt when the badge or the Turkish setting changes.
    private OverlayState.Badge laidOut;
    private boolean laidOutTurkish;
    private FormattedCharSequence name;
    private TagChip chip;
    private final List<FormattedCharSequence> motto = new ArrayList<>(2);
    private FormattedCharSequence meta, member;
    private float width, height;

    /** Rebuilt by layout, spoken when the bubble opens. */
    private Component narration = Component.empty();

    private float boxX, boxY;

    public void setReducedMotion(boolean reduced) {
        this.reducedMotion = reduced;
    }

    public boolean showing(long now) {
        return shown != null && alpha.value(now) > 0.01f;
    }

    public boolean contains(double mx, double my) {
        // A bubble fading out does not catch the pointer. The box is the one from the last draw.
        return shown != null && alpha.target() > 0f && mx >= boxX && mx < boxX + width && my >= boxY
                && my < boxY + height;
    }

    /** Hides whatever is showing and forgets any pause in progress. */
    public void dismiss(long now) {
        // Only an open or opening bubble fades, and it stamps closedAt so the switch window
        // starts.
        if (shown != null && alpha.target() > 0f) {
            alpha.animateTo(0f, now, OUT_MS, Ease.OUT);
            closedAt = now;
        }
        // Clearing the waiting key makes the next target start its pause from zero.
        waitingKey = null;
        leftAt = -1;
    }

    /**
     * Closes the open bubble and keeps it shut for its badge until the target
     * moves elsewhere. Returns whether anything was open.
     */
    public boolean close(long now) {
        if (shown == null || alpha.target() <= 0f) return false;
        // Set before dismiss so the quiet key survives it.
        quietKey = shownKey;
        dismiss(now);
        return true;
    }

    /** Reports what the screen is standing on this frame; {@code onBubble} is whether the pointer is over the bubble. */
    public void track(Target target, boolean onBubble, long now) {
        // A closed bubble stays shut for its own badge until the target changes.
        if (target != null && quietKey != null) {
            // Standing on the quiet badge counts as standing on nothing. Any other target lifts
            // the quiet, as does leaving with the pointer off the bubble.
            if (Objects.equals(target.key(), quietKey)) target = null;
            else quietKey = null;
        } else if (target == null && !onBubble) {
            quietKey = null;
        }
        if (target != null && target.badge() != null) {
            leftAt = -1;
            // Open means opening or shown, not fading out.
            boolean open = shown != null && alpha.target() > 0f;
            if (open && Objects.equals(target.key(), shownKey)) {
                // Re-anchored every frame; the layout is rebuilt only when the badge's data
                // changed.
                place(target);
                if (!target.badge().equals(shown)) {
                    shown = target.badge();
                    layout();
                }
                return;
            }
            // Moving the mouse from one badge to another switches instantly
            // while a bubble is open or has only just closed.
            if (!target.keys() && (open || now - closedAt < SWITCH_MS)) {
                show(target, now, false);
                return;
            }
            if (open) {
                alpha.animateTo(0f, now, OUT_MS, Ease.OUT);
                closedAt = now;
            }
            // The first frame on a new target only starts the clock.
            if (!Objects.equals(target.key(), waitingKey)) {
                waitingKey = target.key();
                waitingSince = now;
                return;
            }
            // For example, hovering from t = 1000 opens on the first frame at or after 1350.
            if (now - waitingSince >= (target.keys() ? KEYS_MS : HOVER_MS)) show(target, now, true);
            return;
        }
        waitingKey = null;
        // Leaving the target closes the bubble only after a short grace.
        if (!onBubble && shown != null && alpha.target() > 0f) {
            // Leaving at t = 2000 closes on the first frame at or after 2120.
            if (leftAt < 0) leftAt = now;
            else if (now - leftAt >= LEAVE_MS) {
                leftAt = -1;
                alpha.animateTo(0f, now, OUT_MS, Ease.OUT);
                closedAt = now;
            }
            return;
        }
        leftAt = -1;
    }

    private void show(Target target, long now, boolean animate) {
        shownKey = target.key();
        shown = target.badge();
        place(target);
        waitingKey = null;
        animateIn = animate;
        shownAt = now;
        // An instant switch shows full alpha without fading in.
        if (animate) alpha.animateTo(1f, now, IN_MS, Ease.OUT);
        else alpha.snap(1f);
        // Layout runs before narration because it rebuilds the narration text.
        layout();
        Minecraft.getInstance().getNarrator().saySystemQueued(narration);
    }

    private void place(Target target) {
        anchorX = target.x();
        anchorY = target.y();
        anchorH = target.h();
        keepTop = target.keepTop();
        keepBottom = target.keepBottom();
    }

    private void layout() {
        boolean turkish = Texts.turkish();
        // The cache key is badge equality plus the Turkish flag.
        if (shown.equals(laidOut) && turkish == laidOutTurkish) return;
        laidOut = shown;
        laidOutTurkish = turkish;
        Font strong = Fonts.strong(), small = Fonts.small();
        // 160 - 29 - 7 = 124 units for text.
        int textRoom = MAX_W - TEXT_X - PAD;

        chip = TagChip.of(shown, 9);
        String plainName = shown.name().isEmpty() ? shown.tag() : shown.name();
        // The name shares its line with the chip, so the chip's room is taken off first.
        String nameText = Texts.fit(strong, plainName, Math.round(textRoom - TagChip.room(chip)));
        name = Texts.visual(nameText);

        float widest = strong.width(nameText) + TagChip.room(chip);
        motto.clear();
        if (!shown.motto().isEmpty()) {
            // The motto wraps to at most two lines.
            for (FormattedCharSequence line : Texts.wrap(small, shown.motto(), textRoom, 2)) {
                motto.add(line);
                widest = Math.max(widest, small.width(line));
            }
        }
        String founded = founded(shown.since());
        String crew = shown.members() <= 0 ? null
            : Texts.str(shown.members() == 1 ? "badge.members.one" : "badge.members", shown.members());
        String metaText = founded != null && crew != null ? Texts.str("badge.meta", founded, crew)
            : founded != null ? founded : crew;
        meta = metaText == null ? null : Texts.visual(Texts.fit(small, metaText, textRoom));
        // Capped at textRoom because the meta line was fitted to it.
        if (metaText != null) widest = Math.max(widest, Math.min(textRoom, small.width(metaText)));
        String memberText = shown.mine() ? Texts.str("badge.member") : null;
        member = memberText == null ? null : Texts.visual(memberText);
        if (memberText != null) widest = Math.max(widest, small.width(memberText));

        width = Math.min(MAX_W, TEXT_X + (float) Math.ceil(widest) + PAD);
        // Two motto lines, meta and member give 20 + 11 + 9 = 40, so height = 7 + max(16, 50) + 7
        // = 64. With none of them the height is 7 + 16 + 7 = 30.
        int linesH = (motto.isEmpty() ? 0 : 2 + motto.size() * SMALL_H)
            + (meta == null ? 0 : SMALL_H + 2) + (member == null ? 0 : SMALL_H);
        height = PAD + Math.max(16, NAME_H + linesH) + PAD;

        // Exactly what is on the card, in reading order.
        java.util.List<String> parts = new java.util.ArrayList<>(4);
        parts.add(Texts.str("badge.narration", plainName));
        if (!shown.motto().isEmpty()) parts.add(shown.motto());
        if (metaText != null) parts.add(metaText);
        if (memberText != null) parts.add(memberText);
        narration = Component.literal(String.join(". ", parts) + ".");
    }

    /** The localized founding line for a {@code yyyy-MM} date, or null when it does not parse. */
    static String founded(String since) {
        int[] ym = yearMonth(since);
        return ym == null ? null : Texts.str("badge.founded", Texts.str("month." + ym[1]) + " " + ym[0]);
    }

    /** Parses {@code yyyy-MM} into {year, month}, or null. */
    static int[] yearMonth(String since) {
        // The pattern guarantees both parseInt calls succeed. Months 00 or 13 still return null
        // below.
        if (since == null || !since.matches("\\d{4}-\\d{2}")) return null;
        int year = Integer.parseInt(since.substring(0, 4));
        int month = Integer.parseInt(since.substring(5, 7));
        return month >= 1 && month <= 12 ? new int[]{year, month} : null;
    }

    /**
     * Draws the bubble beside the panel when there is room left of it, with the
     * name line centered on the badge; otherwise below the kept rows (or above
     * them when below does not fit), clamped to the given area.
     */
    public void draw(GuiGraphicsExtractor g, long now, float panelLeft, float left, float top, float right,
                     float bottom) {
        if (shown == null) return;
        float a = alpha.value(now);
        // The badge is forgotten only once the fade-out has finished, so closing still draws its
        // last frames.
        if (a <= 0.01f) {
            if (alpha.target() <= 0f) {
                shown = null;
                shownKey = null;
            }
            return;
        }

        float x, y;
        // Beside the panel only if a BESIDE_GAP margin remains from the left edge. For example,
        // panelLeft 200 and width 120 put x at 74.
        if (panelLeft - BESIDE_GAP - width >= BESIDE_GAP) {
            x = panelLeft - BESIDE_GAP - width;
            // Badge middle minus PAD and half the name line puts the name line level with the
            // badge.
            y = anchorY + anchorH / 2f - PAD - NAME_H / 2f;
        } else {
            x = Math.max(left, Math.min(right - width, anchorX));
            y = keepBottom + 3;
            // Flips above only when below overflows and above fits.
            if (y + height > bottom && keepTop - 3 - height >= top) y = keepTop - 3 - height;
        }
        // When the bubble is taller than the area, max keeps its top edge visible.
        y = Math.max(top, Math.min(bottom - height, y));
        // Snapped after clamping so the clamp cannot move the box off the grid.
        x = Draw.snap(x);
        y = Draw.snap(y);
        boxX = x;
        boxY = y;

        // Opening with a hover rises the bubble into place.
        float rise = animateIn && alpha.target() > 0f && !reducedMotion
            ? (1 - Ease.OUT.at(Math.min(1, (now - shownAt) / (float) IN_MS))) * 3 : 0;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(0, rise);
        // Paired with the popAlpha below; nothing in between returns.
        Draw.pushAlpha(a);

        Draw.frame(g, Frames.POPOVER, x, y, width, height);
        Emblems.draw(g, shown.color(), shown.frame(), shown.emblem(), x + PAD, y + PAD);

        Font strong = Fonts.strong(), small = Fonts.small();
        float tx = x + TEXT_X, ty = y + PAD;
        Draw.text(g, strong, name, tx, Fonts.centeredY(Fonts.Face.STRONG, ty + NAME_H / 2f), -264468);
        // The chip starts 3 units after the name's drawn width.
        if (chip != null) chip.draw(g, tx + strong.width(name) + 3, ty + NAME_H / 2f);
        ty += NAME_H;
        if (!motto.isEmpty()) {
            ty += 2;
            for (FormattedCharSequence lineText : motto) {
                Draw.text(g, small, lineText, tx, Fonts.centeredY(Fonts.Face.SMALL, ty + SMALL_H / 2f), Theme.BONE_300);
                ty += SMALL_H;
            }
        }
        if (meta != null) {
            ty += 2;
            Draw.text(g, small, meta, tx, Fonts.centeredY(Fonts.Face.SMALL, ty + SMALL_H / 2f), -4344125);
            ty += SMALL_H;
        }
        if (member != null)
            Draw.text(g, small, member, tx, Fonts.centeredY(Fonts.Face.SMALL, ty + SMALL_H / 2f), -4344125);

        Draw.popAlpha();
        pose.popMatrix();
    }
}
