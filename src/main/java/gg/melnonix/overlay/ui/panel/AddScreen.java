package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Add a friend or a crew by code: one panel screen rather than two near-identical ones.
 *
 * The code is typed into a field beside Find, the outcome appears below, and only then does
 * the action button exist.
 */
public final class AddScreen extends Screen {

    private static final int WIDTH = 236;
    private static final int PAD = 12;
    private static final int FIELD_H = 18;
    private static final int RESULT_H = 30;
    private static final int FACE = 18;
    private static final int CODE_H = 16;
    private static final int MAX_CODE = 100;

    private final OverlayScreen panel;
    private final OverlayClient overlay;
    private final OverlayState state;
    private final boolean crew;

    private ComposerField field;
    private ActionButton find, close, copy;
    /**
     * The result's action button; null until a found result offers one.
     */
    private ActionButton act;

    private String title = "";
    private int cardX, cardY, cardH, fieldY, resultY, codeY;
    private long openedAt;
    /**
     * What was last looked for; null until the first Find.
     */
    private String asked;
    /**
     * When the question was asked, to time out a reply that never comes.
     */
    private long askedAt;
    private boolean timedOut;
    /**
     * The found result's face; null when there is no one to show.
     */
    private Face face;
    private FormattedCharSequence resultName = FormattedCharSequence.EMPTY;
    private List<FormattedCharSequence> resultLines = List.of();
    private int resultInk = 0xFFBDB6C3;
    /**
     * What the result's action button does.
     */
    private Runnable action;
    /**
     * The player's own code and its caption.
     */
    private FormattedCharSequence codeLine = FormattedCharSequence.EMPTY;
    private String codeLabel = "";

    public AddScreen(OverlayScreen panel, OverlayClient overlay, boolean crew) {
        super(Texts.tr(crew ? "add.crew.title" : "add.friend.title"));
        this.panel = panel;
        this.overlay = overlay;
        this.state = overlay.state();
        this.crew = crew;
    }

    /**
     * Friends only: the player's own code, when it is known and may be shown.
     */
    private boolean showsCode() {
        return !crew && state.people5() && !state.myCode().isEmpty() && !state.streamer();
    }

    protected void init() {
        int textW = WIDTH - PAD * 2;
        title = Texts.fit(Fonts.display(), getTitle().getString(), textW - 17);
        // init runs again on every rebuild and resize; the widgets are made once so typed text
        // survives.
        if (field == null) {
            field = new ComposerField(Texts.tr(crew ? "add.crew.field" : "add.friend.field"));
            field.setMaxLength(MAX_CODE);
            field.setPlaceholder(Texts.tr(crew ? "add.crew.field" : "add.friend.field"));
            find = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("add.find"), null, this::find);
            close = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("add.close"), null, this::onClose);
            copy = new ActionButton(ActionButton.Style.GHOST, Texts.tr("add.copy"), null, this::copy);
        }

        layoutResult(textW);
        // Example: 12 + 14 + 8 + 18 + 6 + 30 + 10 + 16 + 12 = 126, or 148 with the code row.
        cardH = PAD + 14 + 8 + FIELD_H + 6 + RESULT_H + (showsCode() ? 22 : 0) + 10 + 16 + PAD;
        // Centered vertically, but never closer than 4 to the top.
        cardX = (width - WIDTH) / 2;
        cardY = Math.max(4, (height - cardH) / 2);
        int y = cardY + PAD + 14 + 8;
        fieldY = y;
        int fw = find.preferredWidth();
        PanelWidget.place(find, cardX + WIDTH - PAD - fw, y + (FIELD_H - 16) / 2, fw, 16);
        // The field sits 7 in from each side of the frame drawn in extractRenderState. Example:
        // find 40 wide: frame 166, field 152.
        PanelWidget.place(field, cardX + PAD + 7, y + (FIELD_H - 12) / 2,
            textW - fw - 6 - 14, 12);
        y += FIELD_H + 6;
        resultY = y;
        if (act != null) {
            // The action button never takes more than half the text width.
            int aw = Math.min(act.preferredWidth(), textW / 2);
            PanelWidget.place(act, cardX + WIDTH - PAD - aw, y + 7, aw, 16);
        }
        y += RESULT_H;
        if (showsCode()) {
            y += 6;
            codeY = y;
            int cw = copy.preferredWidth();
            PanelWidget.place(copy, cardX + WIDTH - PAD - cw, y + (CODE_H - 16) / 2, cw, 16);
            codeLabel = Texts.str("add.code");
            codeLine = Texts.visual(state.myCode());
        }
        int cw = close.preferredWidth();
        PanelWidget.place(close, cardX + WIDTH - PAD - cw, cardY + cardH - PAD - 16, cw, 16);

        // Widgets are re-added each init; act and copy only when the current state offers them.
        addWidget(field);
        addWidget(find);
        if (act != null) addWidget(act);
        if (showsCode()) addWidget(copy);
        addWidget(close);
        setInitialFocus(field);
        // Kept across rebuilds so the fade and rise play only once.
        if (openedAt == 0L) openedAt = System.nanoTime() / 1_000_000L;
    }

    /**
     * Recompute the result area from state alone, so a rebuild keeps the outcome on screen.
     */
    private void layoutResult(int textW) {
        // Everything is cleared first, so each branch below only sets what it shows.
        face = null;
        action = null;
        act = null;
        resultName = FormattedCharSequence.EMPTY;
        resultLines = List.of();
        resultInk = 0xFFBDB6C3;
        var small = Fonts.small();
        OverlayState.Found found = state.found();
        // Before any Find, the friend screen shows a hint and the crew screen shows nothing.
        if (asked == null) {
            if (!crew) {
                resultLines = Texts.wrap(small, Texts.str("add.none.invalid"), textW, 2);
                resultInk = 0xFF9B93A3;
            }
            return;
        }
        // A result only counts when it answers the question just asked.
        if (found == null || !found.code().equals(asked)) {
            // Without a matching result, show "finding" until the tick marks a timeout.
            if (timedOut) {
                resultLines = Texts.wrap(small, Texts.str("add.none.failed"), textW, 2);
                resultInk = 0xFFF6836F;
            } else {
                resultLines = List.of(Texts.visual(Texts.str("add.finding")));
            }
            return;
        }
        if (found.kind().equals("none")) {
            // A null or unknown reason falls through to the generic failure text.
            String key = switch (found.reason() == null ? "" : found.reason()) {
                case "invalid" -> crew ? "add.none.invalid_crew" : "add.none.invalid";
                case "not-found" -> crew ? "add.none.not_found_crew" : "add.none.not_found";
                case "rate" -> "add.none.rate";
                case "offline" -> "add.none.offline";
                default -> "add.none.failed";
            };
            resultLines = Texts.wrap(small, Texts.str(key), textW, 2);
            resultInk = 0xFFF6836F;
            return;
        }
        boolean person = found.kind().equals("friend");
        String name = found.name().isEmpty() ? Texts.str("toast.someone") : found.name();
        face = person ? Face.of(name, found.id()) : Face.sign(Icon.CREW);
        String button = null;
        String line;
        if (person) {
            line = switch (found.relation()) {
                case "friend", "outgoing", "incoming", "blocked", "self" -> Texts.str("add.relation." + found.relation());
                default -> "";
            };
            // Relation "none" has no line of its own, only the name and a Send button.
            if (found.relation().equals("none")) {
                button = "add.send";
                action = () -> overlay.addCode(found.code(), name);
            } else if (found.relation().equals("incoming") && state.people4()) {
                button = "add.accept";
                action = () -> overlay.answerRequest(found.id(), name, true);
            }
        } else {
            String members = Texts.str("add.members", found.members());
            line = switch (found.relation()) {
                case "member", "elsewhere", "full", "limit" -> Texts.str("add.relation." + found.relation());
                case "blocked" -> Texts.str("add.relation.crew_blocked");
                // Other crew relations show "requested" or the member count.
                default -> found.requested() ? Texts.str("add.relation.requested") : members;
            };
            // No join button once a request is pending.
            if (found.relation().equals("none") && !found.requested() && state.crews2()) {
                button = found.approval() ? "add.ask" : "add.join";
                action = () -> overlay.joinCrew(found.code(), name);
            }
        }
        if (button != null) act = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr(button), null, this::act);
        // Text is cut to the width left after the face and the button, so it never overlaps the action.
        int room = textW - FACE - 6 - (act == null ? 0 : Math.min(act.preferredWidth(), textW / 2) + 6);
        var strong = Fonts.strong();
        // Crews show their tag before the name.
        String shown = !person && !found.tag().isEmpty() ? "[" + found.tag() + "] " + name : name;
        resultName = Texts.visual(Texts.fit(strong, shown, room));
        resultLines = line.isEmpty() ? List.of()
            : List.of(Texts.visual(Texts.fit(small, line, room)));
    }

    private void find() {
        String code = field.getValue().trim();
        // An empty or blank code asks nothing.
        if (code.isEmpty()) return;
        asked = code;
        askedAt = System.currentTimeMillis();
        timedOut = false;
        overlay.find(code);
        // Records the revision already present, so the tick only reacts to a later one.
        foundRevision = state.foundRevision();
        rebuildWidgets();
    }

    /**
     * For a driver command: fill and find in the same place a player would.
     */
    public void findForDriver(String code) {
        field.setValue(code);
        find();
    }

    private void copy() {
        overlay.copyCode();
        copiedAt = System.currentTimeMillis();
    }

    /**
     * Closes this screen, then runs the result's action.
     */
    private void act() {
        // The action is taken before closing and run after the panel is back on screen.
        Runnable run = action;
        onClose();
        if (run != null) run.run();
    }

    /**
     * When the code was last copied.
     */
    private long copiedAt;
    /**
     * Which result the tick last reacted to.
     */
    private int foundRevision = -1;
    /**
     * How long a find waits before saying the server did not answer.
     */
    private static final long FIND_WAIT_MS = 10_000L;

    /**
     * Notice the outcome arriving, or time out a find that got no answer.
     */
    public void tick() {
        if (state.foundRevision() != foundRevision) {
            foundRevision = state.foundRevision();
            rebuildWidgets();
            // Move focus to the new action button so Enter confirms it.
            if (act != null && asked != null && field.getValue().trim().equals(asked)) {
                setFocused(act);
            }
        } else if (asked != null && !timedOut
            && System.currentTimeMillis() - askedAt > FIND_WAIT_MS
            && (state.found() == null || !state.found().code().equals(asked))) {
            timedOut = true;
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        PanelInput.usedKeyboard();
        // Return in the field either finds or, with a matching result, acts.
        if (getFocused() == field && event.isConfirmation()) {
            // A result in hand makes Return the action rather than repeating the question.
            if (field.getValue().trim().equals(asked) && action != null) act();
            else find();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return panel.isPauseScreen();
    }

    // The panel stays drawn underneath and is dimmed; the vanilla background only outside a world.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
        long now = System.nanoTime() / 1_000_000L;
        panel.drawStill(g, now);
        // The dim fades in over 180 ms up to 45% black.
        float t = Ease.OUT.at(Math.min(1.0F, (now - openedAt) / 180.0F));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0x000000, 0.45F * t));
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Use the panel's own pointer position when it has one.
        if (PanelInput.pointerSet()) {
            mouseX = PanelInput.pointerX();
            mouseY = PanelInput.pointerY();
        }
        long now = System.nanoTime() / 1_000_000L;
        // The rise lasts 240 ms; the fade below, 160 ms.
        float t = Math.min(1.0F, (now - openedAt) / 240.0F);
        // The card rises into place unless motion is reduced.
        float rise = panel.reducedMotion() ? 0 : (1 - Ease.OUT_EXPO.at(t)) * 8;
        Draw.pushAlpha(Ease.OUT.at(Math.min(1.0F, (now - openedAt) / 160.0F)));
        g.pose().pushMatrix();
        g.pose().translate(0, rise);
        // Pointer y is shifted by the rise so hit tests match the translated card.
        int my = mouseY - (int) rise;
        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);
        float x = cardX + PAD, y = cardY + PAD;
        Draw.icon(g, crew ? Icon.CREW : Icon.USER_PLUS, 12, x, y + (14 - 12) / 2.0F, 0xFFBDB6C3);
        Draw.text(g, Fonts.display(), title, x + 17, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), 0xFFFBF6EC);

        int fieldW = WIDTH - PAD * 2 - find.getWidth() - 6;
        boolean focused = field.isFocused();
        boolean lit = mouseX >= x && mouseX < x + fieldW
            && my >= fieldY && my < fieldY + FIELD_H;
        Draw.frame(g, focused ? Frames.FIELD_FOCUS
            : lit ? Frames.FIELD_HOVER : Frames.FIELD, x, fieldY, fieldW, FIELD_H);
        field.extractRenderState(g, mouseX, my, partialTick);
        find.extractRenderState(g, mouseX, my, partialTick);

        drawResult(g, x);
        if (act != null) act.extractRenderState(g, mouseX, my, partialTick);

        if (showsCode()) {
            var small = Fonts.small();
            float cy = codeY + CODE_H / 2.0F;
            Draw.text(g, small, codeLabel, x,
                Fonts.centeredY(Fonts.Face.SMALL, cy), 0xFF9B93A3);
            Draw.text(g, Fonts.strong(), codeLine,
                x + small.width(codeLabel) + 6,
                Fonts.centeredY(Fonts.Face.STRONG, cy), 0xFFF3EBDD);

            // A short confirmation beside Copy after the code was copied.
            if (System.currentTimeMillis() - copiedAt < 2000) {
                String copied = Texts.str("add.copied");
                Draw.text(g, small, copied, copy.getX() - 6 - small.width(copied),
                    Fonts.centeredY(Fonts.Face.SMALL, cy), 0xFF5FCB8E);
            }
            copy.extractRenderState(g, mouseX, my, partialTick);
        }

        close.extractRenderState(g, mouseX, my, partialTick);
        g.pose().popMatrix();
        Draw.popAlpha();
    }

    private void drawResult(GuiGraphicsExtractor g, float x) {
        float cy = resultY + RESULT_H / 2.0F;
        if (face == null) {
            // Lines without a face are centered vertically in the result area.
            float ly = cy - resultLines.size() * 9 / 2.0F;
            for (var line : resultLines) {
                Draw.text(g, Fonts.small(), line, x,
                    Fonts.centeredY(Fonts.Face.SMALL, ly + 4.5F), resultInk);
                ly += 9;
            }
            return;
        }
        face.draw(g, FACE, x + FACE / 2.0F, cy);
        float tx = x + FACE + 6;
        boolean two = !resultLines.isEmpty();
        // With a second line, name and line sit 5 above and below the center.
        Draw.text(g, Fonts.strong(), resultName, tx,
            Fonts.centeredY(Fonts.Face.STRONG, two ? cy - 5 : cy), 0xFFF3EBDD);
        if (two) {
            Draw.text(g, Fonts.small(), resultLines.get(0), tx,
                Fonts.centeredY(Fonts.Face.SMALL, cy + 5), 0xFFBDB6C3);
        }
    }

    public Component getNarrationMessage() {
        return getTitle();
    }
}
