/*
 * Shows a crew's plans as a card over the panel, each with Yes/Maybe/No answer buttons, and
 * switches the same screen into a composer for making a new plan. Each rebuild runs init, which
 * clears the widget lists and lays out either the list or the form. Layout measures offsets from
 * the card top, derives the card height and position from them, then shifts every widget by the
 * card origin. Rendering only replays the cached strings and offsets that layout stored. On the
 * list, tick compares a fingerprint of the plans and rebuilds when it changes. The form's day,
 * time and note carry over between rebuilds.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.PlanTemplates;
import gg.melnonix.overlay.ui.PlanWhen;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The crew's upcoming and live meets, each with Yes/Maybe/No answers, and a compact maker,
 * shown over the panel.
 */
public final class PlanScreen extends Screen {
    /**
     * WIDTH is the card width, and content spans WIDTH - PAD * 2 = 240 pixels. NOTE_CHARS caps the
     * note field and drives the counter shown under it.
     */
    private static final int WIDTH = 264, PAD = 12, FIELD_H = 18, NOTE_CHARS = 80;

    /** Row order for the answer buttons. */
    private static final String[] ANSWERS = {"yes", "maybe", "no"};

    private final OverlayScreen panel;
    private final OverlayClient overlay;
    private final OverlayState state;

    private final String crew, crewName;
    /**
     * Chooses which layout init builds. openForm, back and the constructor set it, and every
     * change is followed by a rebuild.
     */
    private boolean making;
    /** Opened straight into the composer: Back would close, not return, since there is no list. */
    private final boolean formOnly;
    /**
     * Milliseconds from System.nanoTime, set once so later rebuilds do not restart the fade and
     * rise animations.
     */
    private long openedAt;
    /**
     * Fingerprint from plansKey taken at the last build. tick rebuilds the list whenever a fresh
     * key differs from it.
     */
    private String shown = "";

    /** Card and its cached strings: measured once in {@code init}, paint reads only. */
    private int cardX, cardY, cardH;
    /**
     * Already trimmed to the room beside the 12-pixel icon and its gap, so paint never measures
     * it.
     */
    private String title = "";
    private FormattedCharSequence subtitle = FormattedCharSequence.EMPTY;
    /**
     * One entry per plan shown on the list, holding its offset from the card top and its height.
     * drawPlans reads them.
     */
    private final List<PlanBlock> blocks = new ArrayList<>();
    /**
     * Widgets in the order they were added. extractRenderState draws them in this order, and it
     * also finds the note field here.
     */
    private final List<AbstractWidgetRef> widgets = new ArrayList<>();
    private ActionButton close, make;

    /** Composer state. Survives rebuilds. */
    private List<PlanWhen.Day> days = List.of();
    /**
     * Index into days of the chosen day. It selects the chip shown as chosen and the day whose
     * times step walks.
     */
    private int day;
    /**
     * Chosen start time in the form, always kept in step with day through PlanWhen.on or a
     * template fill.
     */
    private long at;
    private ComposerField note;
    private ActionButton submit, cancel;
    private IconButton earlier, later;
    private final List<ActionButton> dayChips = new ArrayList<>();

    /** Templates offered above the days: each cell and the entry behind it, in the view's order. */
    private final List<ActionButton> templateChips = new ArrayList<>();
    /**
     * Parallel to templateChips: the entry at index i is the template behind chip i. tick relies
     * on this pairing to refresh the pressed state.
     */
    private final List<OverlayState.PlanTemplate> templateOf = new ArrayList<>();
    /* view y of each heading and of the controls they lead into, captured at layout so paint
     replays what layout decided instead of recomputing it */
    private int templateY = -1, dayY, timeY, noteY;

    /**
     * Pre-measured lines of one plan row. y is the offset from the card top and h covers the text
     * lines, the 6-pixel gap and the 16-pixel answer row.
     */
    private record PlanBlock(OverlayState.Plan plan, FormattedCharSequence when, boolean live,
                             FormattedCharSequence by, FormattedCharSequence counts,
                             List<FormattedCharSequence> note, int y, int h) {}

    private static long wall() { return System.currentTimeMillis(); }

    /**
     * When make is true the screen opens straight into the composer and becomes form-only, so Back
     * and Cancel close it. A null crew name becomes empty so later concatenation and fitting stay
     * valid.
     */
    public PlanScreen(OverlayScreen panel, OverlayClient overlay, String crew, String crewName, boolean make) {
        super(Texts.tr(make ? "plan.make" : "plan.title"));
        this.panel = panel;
        this.overlay = overlay;
        this.state = overlay.state();
        this.crew = crew;
        this.crewName = crewName == null ? "" : crewName;
        this.making = make;
        this.formOnly = make;
    }

    // Plan and answer behind each answer button, so focus can be restored after a rebuild moves them.
    private final Map<GuiEventListener, String> focusKeys = new HashMap<>();

    /**
     * Called by the screen on open, on resize and by every rebuildWidgets. Each call rebuilds the
     * widgets from scratch, while the form's fields keep their values.
     */
    @Override
    protected void init() {
        // These lists belong to one layout pass, so they must be emptied first or old buttons and
        // focus keys would pile up across rebuilds.
        widgets.clear();
        focusKeys.clear();
        blocks.clear();
        // Taken before layout, so tick compares later state against what this pass shows.
        shown = plansKey();

        if (making) initForm();
        else initPlans();

        if (openedAt == 0L) openedAt = System.nanoTime() / 1_000_000L;
    }

    // --- The list ----------------------------------------------------------------

    private void initPlans() {
        // 264 - 24 = 240 pixels of content width.
        int w = WIDTH - PAD * 2;
        long now = wall();

        title = Texts.fit(Fonts.display(), Texts.str("plan.title"), w - 17);
        subtitle = Texts.visual(Texts.fit(Fonts.small(), crewName, w));

        List<OverlayState.Plan> plans = state.plans(crew, now);
        Font strong = Fonts.strong();
        Font small = Fonts.small();

        // First plan's offset from the card top, below the title and subtitle.
        int y = 45;
        // Three answer buttons share the width with two 4-pixel gaps: (240 - 8) / 3 = 77 each, so
        // they start at 0, 81 and 162.
        int bw = (w - 8) / 3;
        List<ActionButton> answerButtons = new ArrayList<>();

        // Past the first plan, a plan is shown only if it fits on the card; the rest are
        // counted and mentioned in the subtitle.
        int room = height - 8 - 10 - 16 - PAD;
        // Counts plans skipped for lack of room. A non-zero count replaces the subtitle further
        // down.
        int left = 0;

        for (OverlayState.Plan p : plans) {
            // A note-less block needs 10 + 9 + 9 + 6 + 16 = 50 pixels. With a height of 400, room
            // is 354, so a plan starting at y = 310 is skipped. The first plan is always shown,
            // however small the screen.
            if (!blocks.isEmpty() && y + 10 + 9 + 9 + 6 + 16 > room) { left++; continue; }

            // A plan whose start has passed is live. Its when-line gets a live prefix and a
            // different colour in drawPlans.
            boolean live = p.start() <= now;
            String when = live ? Texts.str("plan.live") + " \u00b7 " + PlanWhen.of(p.at(), now, false)
                    : PlanWhen.of(p.at(), now, false);
            String by = p.mine() ? Texts.str("plan.by_me")
                    : Texts.str("plan.by", p.by().isEmpty() ? Texts.str("toast.crewmate") : p.by());
            List<String> parts = new ArrayList<>(2);
            if (p.yes() > 0) parts.add(Texts.str("plan.coming", p.yes()));
            if (p.maybe() > 0) parts.add(Texts.str("plan.maybe_count", p.maybe()));
            String counts = parts.isEmpty() ? Texts.str("plan.nobody") : String.join(", ", parts);

            // Notes are hidden entirely in streamer mode, and otherwise wrapped in quotes to at
            // most two lines.
            List<FormattedCharSequence> noteLines = p.note() == null || state.streamer()
                    ? List.of() : Texts.wrap(small, "\"" + p.note() + "\"", w, 2);

            // Past the first plan, the note lines are dropped when they would not fit.
            if (!blocks.isEmpty() && y + 10 + 9 + 9 + noteLines.size() * 9 + 6 + 16 > room) {
                noteLines = List.of();
            }

            // 28 is the three text lines (10 + 9 + 9). A plan with two note lines is 28 + 18 + 22
            // = 68 high, and the next plan starts 78 lower.
            int h = 28 + noteLines.size() * 9 + 6 + 16;
            blocks.add(new PlanBlock(p, Texts.visual(Texts.fit(strong, when, w)), live,
                    Texts.visual(Texts.fit(small, by, w)), Texts.visual(Texts.fit(small, counts, w)),
                    noteLines, y, h));

            // While an answer for this plan is in flight, all three of its buttons are disabled
            // until tick sees the pressing flag clear and rebuilds.
            boolean waiting = state.pressing("plan-answer", p.id());
            for (int i = 0; i < ANSWERS.length; i++) {
                String answer = ANSWERS[i];
                ActionButton b = new ActionButton(ActionButton.Style.SECONDARY,
                        Texts.tr("plan." + answer), null, () -> overlay.answerPlan(p.id(), answer));
                // Marks the button matching the player's current answer, if any.
                b.setChosen(answer.equals(p.my()));
                b.active = !waiting && state.online();
                answerButtons.add(b);
                // Key of plan id and answer, used after a rebuild to find the button that plays
                // the same role.
                focusKeys.put(b, p.id() + ":" + answer);
                // Placed relative to the card for now. The loop after the card position is known
                // reads getY back and adds cardY.
                PanelWidget.place(b, 0, y + h - 16, bw, 16);
            }

            // 10-pixel gap between plan blocks.
            y += h + 10;
        }

        if (left > 0) {
            subtitle = Texts.visual(Texts.fit(Fonts.small(),
                    crewName + " \u00b7 " + Texts.str("plan.more", left), w));
        }

        int footH = 16 + PAD;
        // y already ends past the last block's gap. The footer adds the close button and the
        // bottom padding.
        cardH = y + footH;
        cardX = (width - WIDTH) / 2;
        // Centred vertically but never closer than 4 pixels to the top, so a card taller than the
        // screen runs off the bottom.
        cardY = Math.max(4, (height - cardH) / 2);

        for (int i = 0; i < answerButtons.size(); i++) {
            ActionButton b = answerButtons.get(i);
            // Buttons were collected in threes per plan, so i % 3 gives the column. Their relative
            // y from the first pass becomes screen space here.
            PanelWidget.place(b, cardX + PAD + i % 3 * (bw + 4), cardY + b.getY(), bw, 16);
            add(b);
        }

        // The close button is built once and reused. Only its position changes between rebuilds.
        if (close == null) close = new ActionButton(ActionButton.Style.SECONDARY,
                Texts.tr("add.close"), null, this::onClose);
        int cw = close.preferredWidth();
        int by = cardY + cardH - PAD - 16;
        PanelWidget.place(close, cardX + WIDTH - PAD - cw, by, cw, 16);

        // Cleared each pass so makeForDriver sees null whenever the player may not plan now.
        make = null;
        if (state.mayPlan(crew, now)) {
            make = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("plan.make"), Icon.PLUS, this::openForm);
            int mw = make.preferredWidth();
            PanelWidget.place(make, cardX + WIDTH - PAD - cw - 6 - mw, by, mw, 16);
            add(make);
        }
        add(close);

        // Focus starts on the first plan's Yes button. With no plans it falls back to the make
        // button, or to close when making is not allowed.
        if (!answerButtons.isEmpty()) setInitialFocus(answerButtons.get(0));
        else setInitialFocus(make != null ? make : close);
    }

    private void openForm() {
        making = true;
        rebuildWidgets();
    }

    /**
     * Opens the composer from the list for the driver, prefilling the note when given.
     * True when the form was opened by this call.
     */
    public boolean makeForDriver(String note) {
        // Only acts from the list, and only when the make button was offered. From the form or
        // without permission it returns false and changes nothing.
        if (!making && make != null) {
            openForm();
            // openForm has already rebuilt into the form, so the note field exists by now unless
            // notes are switched off.
            if (note != null && this.note != null) this.note.setValue(note);
            return true;
        }
        return false;
    }

    // --- The maker ---------------------------------------------------------------

    private void initForm() {
        int w = WIDTH - PAD * 2;
        long now = wall();

        title = Texts.fit(Fonts.display(), Texts.str("plan.make"), w - 17);
        subtitle = Texts.visual(Texts.fit(Fonts.small(), Texts.str("plan.form.crew", crewName), w));

        // Empty days means the form has not been filled yet. Later rebuilds skip this step so the
        // chosen day and time stay as they are.
        if (days.isEmpty()) {
            days = PlanWhen.days(now);
            at = PlanWhen.defaultTime(now);
            day = 0;
            // Picks the last day whose span, from its start to the next day's start, contains the
            // default time. If none does, day stays 0.
            for (int i = 0; i < days.size(); i++) {
                long next = i + 1 < days.size() ? days.get(i + 1).start() : Long.MAX_VALUE;
                if (at >= days.get(i).start() && at < next) day = i;
            }
            // Puts the default time on the chosen day's grid via PlanWhen.on.
            if (!days.isEmpty()) at = PlanWhen.on(days.get(day), at, now);
        }

        // First heading offset in the form. It sits two pixels lower than the list's first plan.
        int y = 47;

        // Template chips, at most two rows; a chip shows pressed while the form holds its values.
        templateChips.clear();
        templateOf.clear();
        templateY = -1;
        List<int[]> templateAt = new ArrayList<>();   // x, gridY, width per chip
        // Built-in templates come first and the state's own follow. No days means no template
        // heading.
        if (!days.isEmpty()) {
            List<OverlayState.PlanTemplate> all = new ArrayList<>(PlanTemplates.builtIn());
            all.addAll(state.planTemplates());
            templateY = y;
            y += 12;

            // Chips flow left to right with 3-pixel gaps. A chip wraps to a new row when it would
            // cross 240, unless it is first in its row.
            int rowX = 0, row = 0;
            for (OverlayState.PlanTemplate t : all) {
                ActionButton chip = new ActionButton(ActionButton.Style.SECONDARY,
                        Component.literal(Texts.fit(Fonts.small(), t.name(), 96)), null, () -> applyTemplate(t));
                chip.setPadding(4);
                int cw = Math.min(chip.preferredWidth(), w);
                if (rowX > 0 && rowX + cw > w) { row++; rowX = 0; }
                // A chip that would open a third row stops the loop, so it and every later
                // template are left out.
                if (row > 1) break;        // at most two rows
                chip.setChosen(holds(t));
                templateChips.add(chip);
                templateOf.add(t);
                templateAt.add(new int[] { rowX, y + row * 19, cw });
                rowX += cw + 3;
            }
            // Each row is 16 high plus a 3-pixel gap. The last gap is dropped and 8 added: one row
            // adds 24, two rows add 43.
            y += (row > 1 ? 2 : row + 1) * 19 - 3 + 8;
        }

        // Heading offsets are stored so drawForm puts the labels where layout put the controls.
        dayY = y;
        y += 12;
        dayChips.clear();
        for (int i = 0; i < days.size(); i++) {
            final int index = i;
            ActionButton chip = new ActionButton(ActionButton.Style.SECONDARY,
                    Component.literal(PlanWhen.dayChip(days.get(i))), null, () -> pickDay(index));
            chip.setChosen(i == day);
            chip.setPadding(4);
            dayChips.add(chip);
        }
        // Fits the day chips into the 240-pixel row with 3-pixel gaps. PlanWhen.chipWidths decides
        // the widths from their preferred sizes.
        int[] chipW = chipWidths(dayChips, w, 3);
        // Only the relative y counts in this pass. The x values are set in the card-space loop
        // below.
        for (int i = 0; i < dayChips.size(); i++) PanelWidget.place(dayChips.get(i), 0, y, chipW[i], 16);
        y += 24;

        timeY = y;
        y += 12;
        // The arrow buttons are made once and keep their callbacks. step changes at without
        // rebuilding, since drawForm reads the time every frame.
        if (earlier == null) {
            earlier = new IconButton(Icon.BACK, Texts.tr("plan.form.earlier"), () -> step(-1));
            later = new IconButton(Icon.NEXT, Texts.tr("plan.form.later"), () -> step(1));
        }
        // Offset of the arrow row, kept for placement once cardY is known.
        int timeRow = y;
        y += 24;

        noteY = -1;
        // The note area exists only while plan notes are enabled. noteY stays -1 otherwise, and
        // paint checks that.
        if (state.planNotes()) {
            noteY = y;
            if (note == null) {
                note = new ComposerField(Texts.tr("plan.form.note"));
                note.setMaxLength(NOTE_CHARS);
                note.setPlaceholder(Texts.tr("plan.form.note"));
            }
            y += FIELD_H + 8;
        }

        // Same footer sizing and clamped centring as the list.
        int footH = 16 + PAD;
        cardH = y + footH;
        cardX = (width - WIDTH) / 2;
        cardY = Math.max(4, (height - cardH) / 2);

        for (int i = 0; i < templateChips.size(); i++) {
            int[] at = templateAt.get(i);
            ActionButton chip = templateChips.get(i);
            // Stored x, relative y and width from the flow pass, shifted into screen space.
            PanelWidget.place(chip, cardX + PAD + at[0], cardY + at[1], at[2], 16);
            add(chip);
        }

        // The day chips run left to right with the same 3-pixel gap that chipWidths was given.
        int chipX = cardX + PAD;
        for (int i = 0; i < dayChips.size(); i++) {
            ActionButton chip = dayChips.get(i);
            PanelWidget.place(chip, chipX, cardY + chip.getY(), chipW[i], 16);
            chipX += chipW[i] + 3;
            add(chip);
        }

        // The time text is centred in the 60-pixel gap between the two arrows, matching drawForm.
        int tw = 60;
        int tx = cardX + PAD;
        PanelWidget.place(earlier, tx, cardY + timeRow, 16, 16);
        PanelWidget.place(later, tx + 16 + tw, cardY + timeRow, 16, 16);
        add(earlier);
        add(later);

        if (note != null && noteY >= 0) {
            // The text field sits 7 pixels in from the sides and 3 from the top, inside the
            // 18-pixel frame that extractRenderState draws around it.
            PanelWidget.place(note, cardX + PAD + 7, cardY + noteY + 3, w - 14, FIELD_H - 6);
            add(note);
        }

        // Submit and Cancel are created once. Both get the wider of their two preferred widths so
        // the pair lines up on the right.
        if (submit == null) {
            submit = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("plan.form.submit"), null, this::submit);
            cancel = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("plan.form.cancel"), null, this::back);
        }
        int bw = Math.max(submit.preferredWidth(), cancel.preferredWidth());
        int by = cardY + cardH - PAD - 16;
        PanelWidget.place(submit, cardX + WIDTH - PAD - bw, by, bw, 16);
        PanelWidget.place(cancel, cardX + WIDTH - PAD - bw * 2 - 6, by, bw, 16);
        // Submit needs at least one day, permission to plan now and an online connection. submit()
        // checks active again before sending.
        submit.active = !days.isEmpty() && state.mayPlan(crew, now) && state.online();
        add(cancel);
        add(submit);

        // Focus starts on the chosen day's chip, or on Cancel when there are no days.
        setInitialFocus(dayChips.isEmpty() ? cancel : dayChips.get(day));
    }

    /** Widths for the chips in the given room, from their preferred widths. */
    private static int[] chipWidths(List<ActionButton> chips, int room, int gap) {
        // Collects each chip's preferred width for PlanWhen.chipWidths to share out the room.
        int[] wanted = new int[chips.size()];
        for (int i = 0; i < wanted.length; i++) wanted[i] = chips.get(i).preferredWidth();
        return PlanWhen.chipWidths(wanted, room, gap);
    }

    /**
     * Keeps the time when picking a day, moved onto that day by PlanWhen.on, then rebuilds so the
     * chip's chosen state updates.
     */
    private void pickDay(int index) {
        long now = wall();
        day = index;
        at = PlanWhen.on(days.get(index), at, now);
        rebuildWidgets();
    }

    /** Whether the form would save exactly this template: drives the chips' pressed state,
     *  so the shelf shows what is loaded even after the player hand-moves the time. */
    private boolean holds(OverlayState.PlanTemplate t) {
        // A template that cannot be filled for the current days is never pressed. Otherwise both
        // day and time must match exactly.
        PlanTemplates.Fill hit = PlanTemplates.fill(t, days, wall());
        if (hit == null || hit.day() != day || hit.at() != at) return false;
        // A trimmed note must equal the template's note when notes are on. With notes off, only
        // the day and time decide.
        String written = note == null ? "" : note.getValue().trim();
        return !state.planNotes() || written.equals(t.note());
    }

    private void applyTemplate(OverlayState.PlanTemplate t) {
        PlanTemplates.Fill hit = PlanTemplates.fill(t, days, wall());
        // A template that cannot be placed on the offered days leaves the form as it is.
        if (hit == null) return;
        day = hit.day();
        at = hit.at();
        // With notes switched off the field is never shown: writing its text here
        // would submit it invisibly.
        if (note != null && state.planNotes()) note.setValue(t.note());
        rebuildWidgets();
    }

    /**
     * Moves one slot on the chosen day's time grid. It does nothing when there are no days.
     */
    private void step(int direction) {
        if (days.isEmpty()) return;
        List<Long> times = PlanWhen.times(days.get(day), wall());
        // at is boxed for the lookup, and -1 means it is not one of the grid times.
        int i = times.indexOf(at);
        if (i < 0) {                                         // off the grid: land on it at once
            at = PlanWhen.on(days.get(day), at, wall());
            return;
        }
        // Clamped at both ends: from the first slot, stepping earlier stays on the first slot.
        at = times.get(Math.max(0, Math.min(times.size() - 1, i + direction)));
    }

    private void submit() {
        if (!submit.active || days.isEmpty()) return;
        long now = wall();

        // If the chosen time is no longer valid, send nothing.
        long fresh = PlanWhen.on(days.get(day), at, now);
        // A negative result from PlanWhen.on means the time no longer fits the day, so the press
        // is ignored and the form stays open.
        if (fresh < 0) return;
        at = fresh;

        String text = note == null ? "" : note.getValue().trim();
        // The request goes out with the trimmed note, or an empty one when there is no field,
        // together with a formatted when-text.
        overlay.makePlan(crew, at, text, PlanWhen.of(at * 1000L, now, false));
        // Returns to the panel right after sending, without waiting for a reply.
        Compat.setScreen(minecraft, panel);
    }

    private void back() {
        // Without a list behind the form, Cancel leaves the screen. Otherwise it returns to the
        // list, and the form's values are kept for next time.
        if (formOnly) { onClose(); return; }
        making = false;
        rebuildWidgets();
    }

    /**
     * addWidget registers the widget for input and focus only. Drawing goes through the widgets
     * list in extractRenderState.
     */
    private void add(AbstractWidget w) {
        widgets.add(new AbstractWidgetRef(w));
        addWidget(w);
    }

    /** A widget added to this screen, drawn in order by the render pass. */
    private record AbstractWidgetRef(net.minecraft.client.gui.components.AbstractWidget widget) {}

    @Override
    public void tick() {
        // While the form is up, refresh the template chips' pressed state without a rebuild,
        // which would reset the fields.
        // On the list, rebuild when the plans change and keep focus on the same answer.
        if (making) {
            // holds reads the note text live, so typing into the note can press or release a chip
            // on the next tick.
            for (int i = 0; i < templateChips.size(); i++) {
                templateChips.get(i).setChosen(holds(templateOf.get(i)));
            }
        }

        // The form never rebuilds on plan changes. On the list, an unchanged fingerprint means
        // nothing to do.
        if (making || plansKey().equals(shown)) return;
        // Captured before the rebuild, since rebuildWidgets replaces every button and refills
        // focusKeys.
        String focused = focusKeys.get(getFocused());
        rebuildWidgets();
        // Finds the new button with the same plan and answer key. If that plan is gone, focus is
        // left to the rebuild.
        if (focused != null) focusKeys.forEach((w, k) -> { if (k.equals(focused)) setFocused(w); });
    }

    private String plansKey() {
        StringBuilder key = new StringBuilder();
        for (OverlayState.Plan p : state.plans(crew, wall())) {
            // Any change in a plan's text form, its pending-answer flag or its live state alters
            // the key, as do changes in permission and online state.
            key.append(p).append(state.pressing("plan-answer", p.id())).append(p.start() <= wall());
        }
        return key.append(state.mayPlan(crew, wall())).append(state.online()).toString();
    }

    @Override
    public void onClose() {
        // Both closing and submitting go back to the panel screen.
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        PanelInput.usedKeyboard();
        // Esc inside the composer goes back, it doesnt throw away a half-written note by accident.
        if (making && event.key() == 256 && !formOnly) { back(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Follows the panel underneath, so the game pauses the same way while this screen is open.
        return panel.isPauseScreen();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The standard background is drawn only when no world is loaded. The panel is then drawn
        // frozen, with a dim rising to 45% black over 180 ms.
        if (minecraft != null && minecraft.level == null)
            super.extractBackground(g, mouseX, mouseY, partialTick);
        long now = System.nanoTime() / 1_000_000L;
        panel.drawStill(g, now);

        float t = Ease.OUT.at(Math.min(1f, (now - openedAt) / 180f));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0, 0.45f * t));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A pointer position from PanelInput, when set, replaces the mouse for hover and drawing.
        if (PanelInput.pointerSet()) { mouseX = PanelInput.pointerX(); mouseY = PanelInput.pointerY(); }
        long now = System.nanoTime() / 1_000_000L;
        float t = Math.min(1f, (now - openedAt) / 240f);
        // The card starts 8 pixels low and eases up over 240 ms. Reduced motion keeps it in place
        // while the fade still runs.
        float rise = panel.reducedMotion() ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 8f;

        // The whole card fades in over 160 ms through a pushed alpha, which is popped at the end.
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, (now - openedAt) / 160f)));
        g.pose().pushMatrix();
        g.pose().translate(0, rise);
        // The pose moves everything down by rise, so the mouse y is moved by the same amount for
        // hit tests. x needs no change because the shift is vertical only.
        int my = mouseY - (int) rise;

        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);
        float x = cardX + PAD, y = cardY + PAD;
        Draw.icon(g, making ? Icon.PLUS : Icon.CLOCK, 12, x, y + 1, -4344125);
        Draw.text(g, Fonts.display(), title, x + 17f, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7f), -264468);
        Font small = Fonts.small();
        Draw.text(g, small, subtitle, x, Fonts.centeredY(Fonts.Face.SMALL, y + 14 + 2 + 4.5f), -6581341);

        if (making) drawForm(g, x);
        else drawPlans(g, x);

        // The note field's frame is drawn here; the other widgets draw themselves.
        for (AbstractWidgetRef ref : widgets) {
            if (ref.widget() == note) {
                boolean focused = note.isFocused();
                float nx = cardX + PAD, ny = cardY + noteY;
                // Hover covers the whole 18-pixel frame, not only the smaller text field inside
                // it.
                boolean lit = mouseX >= nx && mouseX < nx + WIDTH - PAD * 2
                        && my >= ny && my < ny + FIELD_H;
                // The frame is drawn just before the field, so the field's text appears on top of
                // it.
                Draw.frame(g, focused ? Frames.FIELD_FOCUS : lit ? Frames.FIELD_HOVER : Frames.FIELD,
                        nx, ny, WIDTH - PAD * 2, FIELD_H);
            }
            // Each widget gets the shifted mouse y so its hover state matches where it appears on
            // screen.
            ref.widget().extractRenderState(g, mouseX, my, partialTick);
        }
        g.pose().popMatrix();
        Draw.popAlpha();
    }

    private void drawPlans(GuiGraphicsExtractor g, float x) {
        Font strong = Fonts.strong(), small = Fonts.small();
        // With no plans, an empty-state line is drawn where the first plan would start, 45 below
        // the card top.
        if (blocks.isEmpty()) {
            Draw.text(g, small, Texts.str("plan.none"), x,
                    Fonts.centeredY(Fonts.Face.SMALL, cardY + PAD + 14 + 2 + 9 + 8 + 4.5f),
                    -6581341);
            return;
        }
        for (PlanBlock b : blocks) {
            // Line order and spacing match the heights that initPlans measured: 10, 9, 9, then 9
            // per note line.
            float y = cardY + b.y();
            Draw.text(g, strong, b.when(), x, Fonts.centeredY(Fonts.Face.STRONG, y + 5f),
                    b.live() ? -10499186 : -791587);
            y += 10f;
            Draw.text(g, small, b.by(), x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -4344125);
            y += 9f;
            Draw.text(g, small, b.counts(), x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -6581341);
            y += 9f;
            for (FormattedCharSequence n : b.note()) {
                Draw.text(g, small, n, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -791587);
                y += 9f;
            }
        }
    }

    private void drawForm(GuiGraphicsExtractor g, float x) {
        Font small = Fonts.small();
        // Labels sit just above the controls they name.
        if (templateY >= 0) {
            Draw.text(g, small, Texts.str("plan.form.templates"), x,
                    Fonts.centeredY(Fonts.Face.SMALL, cardY + templateY + 4.5f), -6581341);
        }

        Draw.text(g, small, Texts.str("plan.form.day"), x,
                Fonts.centeredY(Fonts.Face.SMALL, cardY + dayY + 4.5f), -6581341);
        Draw.text(g, small, Texts.str("plan.form.time"), x,
                Fonts.centeredY(Fonts.Face.SMALL, cardY + timeY + 4.5f), -6581341);
        String time = PlanWhen.clock(at);
        Font strong = Fonts.strong();
        float tx = cardX + PAD + 16 + (60 - strong.width(time)) / 2f;
        Draw.text(g, strong, time, tx, Fonts.centeredY(Fonts.Face.STRONG, cardY + timeY + 9 + 3 + 8f), -264468);

        // A counter only once the note passes three quarters of its limit, highlighted at the limit.
        if (note != null && noteY >= 0) {
            // Counts code points, so a character outside the basic plane counts once, as the user
            // would count it.
            int used = note.getValue().codePointCount(0, note.getValue().length());
            // The counter shows past 60 of 80 characters, for example "61/80", and switches colour
            // at 80.
            if (used > NOTE_CHARS * 3 / 4) {
                String count = used + "/" + NOTE_CHARS;
                Draw.text(g, small, count, cardX + WIDTH - PAD - small.width(count),
                        Fonts.centeredY(Fonts.Face.SMALL, cardY + noteY + FIELD_H + 4.5f),
                        used >= NOTE_CHARS ? -621713 : -6581341);
            }
        }
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the screen title, then the crew name.
        return Component.empty().append(getTitle()).append(". ").append(Component.literal(crewName));
    }
}
