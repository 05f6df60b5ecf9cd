package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.PlanWhen;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A row of up to two pills for the visible crew: CALL when the crew may call and no call is
 * active, then either the next plan (its time and how many are coming) or MAKE when a plan
 * may be created. A CALL that is still being sent is drawn faded and does nothing.
 */
public final class CrewBar extends PanelWidget {
    public static final int HEIGHT = 14;
    private static final int GAP = 4;          // pill to pill
    private static final int PAD = 6;          // inside a pill
    private static final int SIGN = 8;
    private static final int SIGN_GAP = 3;

    public interface Actions {
        void call(String crew);

        /** {@code make} is true when the pill offers to make a new plan. */
        void plans(String crew, boolean make);
    }

    private enum Kind { CALL, PLAN, MAKE }

    private record Pill(Kind kind, Icon icon, FormattedCharSequence label, int labelWidth,
            String extra, int extraWidth, int width, boolean waiting, Component narration) {
    }

    private final Actions actions;
    private final List<Pill> pills = new ArrayList<>();
    private String crew;
    private int focused;
    /**
     * A revision of -1 makes the first call to show always rebuild the pills.
     */
    private int revision = -1;
    private long laidOutMinute = -1;

    public CrewBar(Actions actions) {
        super(0, 0, 100, HEIGHT, Texts.tr("crew.bar.title"));
        this.actions = actions;
    }

    /**
     * Lays out the pills for the given crew, rebuilding only when the crew, the state revision
     * or the minute changed. Returns whether the bar has any pill to show.
     */
    public boolean show(OverlayState state, String crew, long wall) {
        long minute = wall / 60_000L;
        // The cache key is the crew, the revision and the minute only. For example, a wall of
        // 125_000 falls in minute 2.
        if (crew.equals(this.crew) && state.revision() == revision && minute == laidOutMinute) return !pills.isEmpty();
        // Focus is kept while the same crew is shown, then clamped below in case the pill count
        // shrank.
        if (!crew.equals(this.crew)) focused = 0;
        this.crew = crew;
        revision = state.revision();
        laidOutMinute = minute; // time labels only move when the minute does
        pills.clear();

        var ui = Fonts.ui();
        var small = Fonts.small();
        if (state.mayCall(crew) && state.activeCall(wall) == null) {
            String label = Texts.str("crew.call");
            boolean waiting = state.pressing("crew-call", crew);
            pills.add(pill(Kind.CALL, Icon.CALL, label, null, waiting, Texts.tr("crew.call.narration"), ui, small));
        }
        List<OverlayState.Plan> plans = state.plansOn() ? state.plans(crew, wall) : List.of();
        if (!plans.isEmpty()) {
            // Only the first plan returned by the state is shown.
            OverlayState.Plan next = plans.get(0);
            // A plan that has already started says so instead of showing its time.
            String when = next.start() <= wall ? Texts.str("plan.live") : PlanWhen.of(next.at(), wall, false);
            String extra = next.yes() > 0 ? Texts.str("plan.pill.coming", next.yes()) : null;
            pills.add(pill(Kind.PLAN, Icon.CLOCK, when, extra, false,
                    Texts.tr("plan.pill.narration", when), ui, small));
        } else if (state.plansOn() && state.mayPlan(crew, wall)) {
            String label = Texts.str("plan.make");
            pills.add(pill(Kind.MAKE, Icon.PLUS, label, null, false, Texts.tr("plan.make"), ui, small));
        }
        // With no pills this is max(0, min(focused, -1)) = 0, so focused stays 0 even though no
        // pill exists; callers must check that pills is non-empty.
        focused = Math.max(0, Math.min(focused, pills.size() - 1));
        return !pills.isEmpty();
    }

    private Pill pill(Kind kind, Icon icon, String label, String extra, boolean waiting,
            Component narration, Font ui, Font small) {
        // Two pills share the row, so each label is fit to about half of it, with a floor of 30.
        int room = Math.max(30, getWidth() / 2 - PAD * 2 - SIGN - SIGN_GAP);
        String fitted = Texts.fit(ui, label, room);
        int labelWidth = ui.width(fitted);
        int extraWidth = extra == null ? 0 : small.width(extra);
        // The label uses the UI font; the extra count rides beside it in the small font.
        int width = PAD + SIGN + SIGN_GAP + labelWidth + (extra == null ? 0 : 5 + extraWidth) + PAD;
        return new Pill(kind, icon, Texts.visual(fitted), labelWidth, extra, extraWidth, width, waiting, narration);
    }

    /** Whether the minute changed since the last layout. */
    public boolean stale(long wall) {
        return wall / 60_000L != laidOutMinute;
    }

    public String crew() {
        return crew;
    }

    private float pillX(int index) {
        float x = getX();
        for (int i = 0; i < index; i++) x += pills.get(i).width + GAP;
        return x;
    }

    private int pillAt(double mx) {
        float x = getX();
        for (int i = 0; i < pills.size(); i++) {
            var p = pills.get(i);
            // The range is half-open, so a point in the GAP between pills hits none and returns
            // -1.
            if (mx >= x && mx < x + p.width) return i;
            x += p.width + GAP;
        }
        return -1;
    }

    private void press(int index) {
        Pill p = pills.get(index);
        focused = index;
        pressed();
        switch (p.kind) {
            // A waiting CALL still takes focus and calls pressed(), but sends nothing.
            case CALL -> { if (!p.waiting) actions.call(crew); }
            case PLAN -> actions.plans(crew, false);
            case MAKE -> actions.plans(crew, true);
        }
    }

    /**
     * Presses a pill by its role rather than its position: the CALL pill when {@code call} is
     * true, otherwise the first pill that is not CALL. Returns whether such a pill was found.
     */
    public boolean pressForDriver(boolean call) {
        for (int i = 0; i < pills.size(); i++)
            if (pills.get(i).kind == Kind.CALL == call) {
                press(i);
                return true;
            }
        return false;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        int i = pillAt(event.x());
        // The second click of a double click is ignored, so one action is not sent twice.
        if (i >= 0 && !doubleClick) press(i);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || pills.isEmpty()) return false;
        // Arrows are consumed only when focus can move. At either end the key falls through to the
        // confirmation check and returns false.
        if (event.isLeft() && focused > 0) {
            PanelInput.usedKeyboard();
            focused--;
            return true;
        }
        if (event.isRight() && focused < pills.size() - 1) {
            PanelInput.usedKeyboard();
            focused++;
            return true;
        }
        if (!event.isSelection() && !event.isConfirmation()) return false;
        PanelInput.usedKeyboard();
        press(focused);
        return true;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        int y0 = getY();
        var ui = Fonts.ui();
        var small = Fonts.small();
        int lit = isHovered() ? pillAt(mouseX) : -1;
        float textY = Fonts.centeredY(Fonts.Face.UI, y0 + HEIGHT / 2f);
        for (int i = 0; i < pills.size(); i++) {
            Pill p = pills.get(i);
            float x = pillX(i);
            // Stops at the first pill whose right edge passes the bar by more than 1 pixel, and
            // draws no pill after it. Nothing has been pushed yet, so breaking here keeps
            // pushAlpha and popAlpha balanced.
            if (x + p.width > getX() + getWidth() + 1) break;
            boolean hot = i == lit && !p.waiting;

            // A waiting pill is drawn faded and never highlights.
            Draw.pushAlpha(p.waiting ? 0.45f : 1f);
            Draw.frame(g, hot ? Frames.CHIP_HOVER : Frames.CHIP, x, y0, p.width, HEIGHT);
            if (keyboardFocus() && i == focused)
                Draw.frame(g, Frames.FOCUS_14, x, y0, p.width, HEIGHT);
            if (hot) g.requestCursor(CursorTypes.POINTING_HAND);

            int ink = hot ? -791587 : -4344125;
            float cx = x + PAD;
            // The sign sits at y0 + 3 because (14 - 8) / 2 = 3, which centres it vertically.
            Draw.icon(g, p.icon, SIGN, cx, y0 + 3, hot ? -791587 : -6581341);
            cx += SIGN + SIGN_GAP;
            Draw.text(g, ui, p.label, cx, textY, ink);
            cx += p.labelWidth;
            if (p.extra != null) {
                Draw.text(g, small, p.extra, cx + 5, Fonts.centeredY(Fonts.Face.SMALL, y0 + HEIGHT / 2f), -6581341);
            }
            Draw.popAlpha();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        narration.add(NarratedElementType.TITLE, getMessage());
        // This guard is needed because focused is 0 even when there are no pills.
        if (focused >= 0 && focused < pills.size())
            narration.add(NarratedElementType.HINT, pills.get(focused).narration);
    }
}
