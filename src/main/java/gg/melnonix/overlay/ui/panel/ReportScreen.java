package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The report dialog — a centered card over the dimmed panel. Esc and the
 * dialog's own [Cancel] both return to the panel.
 *
 * <p>Two entry points share the dialog. From the profile ({@link #ReportScreen}),
 * the reason goes through the overlay client with the friend id and may carry
 * the "block too" option. From a chat message ({@link #forMessage}), the reason
 * and note go to the given {@link MessageSender} and there is no block option.</p>
 */
public final class ReportScreen extends Screen {
    /** Dialog width. */
    private static final int WIDTH = 236;
    private static final int PAD = 10;
    /** Reason row height and the gap between rows. */
    private static final int REASON_H = 13;
    private static final int REASON_GAP = 1;
    private static final int FIELD_H = 18;
    private static final int CHECK_H = 12;

    private final OverlayScreen panel;
    private final String friendId;
    private final String friendName;
    private final OverlayState.Badge badge;

    /** The reason keys, in display order. */
    private final List<String> reasonKeys;
    /** Where a message report goes; null for a friend report, which offers the block option. */
    private final MessageSender messageSender;

    private ReasonList reasons;
    private ComposerField note;
    private CheckRow block;
    private ActionButton cancel;
    private ActionButton send;

    private String title = "";
    private FormattedCharSequence nameLine;
    private TagChip chip;
    private List<FormattedCharSequence> privacy = List.of();
    private String help = "";
    private int cardX;
    private int cardY;
    private int cardH;
    private int noteY;
    private long openedAt;
    private String reason;

    /**
     * The friend report: friend reasons, block option offered.
     *
     * @param panel      where Esc returns
     * @param friendId   the reported friend
     * @param friendName display name for the dialog (a generic "someone" if empty)
     * @param badge      their tier, shown as a {@link TagChip}
     */
    public ReportScreen(OverlayScreen panel, String friendId, String friendName, OverlayState.Badge badge) {
        this(panel, friendId, friendName, badge, Protocol.REPORT_REASONS, null);
    }

    private ReportScreen(
        OverlayScreen panel,
        String friendId,
        String friendName,
        OverlayState.Badge badge,
        List<String> reasonKeys,
        MessageSender messageSender
    ) {
        super(Texts.tr("report.title"));
        this.panel = panel;
        this.friendId = friendId;
        // An empty or null name falls back to the generic "someone", and narration uses that too.
        this.friendName = (friendName == null || friendName.isEmpty())
            ? Texts.str("toast.someone")
            : friendName;
        this.badge = badge;
        this.reasonKeys = reasonKeys;
        this.messageSender = messageSender;
    }

    /**
     * The chat message report: message reasons and the note, no block option.
     *
     * @param panel  where Esc returns
     * @param sender the message sender's name shown in the dialog
     * @param onSend receives the reason and note
     */
    public static ReportScreen forMessage(OverlayScreen panel, String sender, MessageSender onSend) {
        // A message report has no friend id and no badge. Its non-null sender is what removes the
        // block option.
        return new ReportScreen(panel, null, sender, null, Protocol.MESSAGE_REPORT_REASONS, onSend);
    }

    /** Where Esc returns. */
    OverlayScreen panel() {
        return panel;
    }

    @Override
    protected void init() {
        Font bold = Fonts.strong();
        Font small = Fonts.small();
        title = getTitle().getString();

        int textW = WIDTH - 2 * PAD;
        chip = TagChip.of(badge, 9);

        // One line beside the title and tag — the name shrinks to fit.
        float titleW = Fonts.display().width(title);
        // The name keeps at least 30 px even when the title and tag leave less, so it never
        // shrinks to nothing.
        int nameRoom = Math.max(30, Math.round(textW - titleW - 12 - TagChip.room(chip)));
        String fitted = Texts.fit(bold, friendName, nameRoom);
        nameLine = Texts.visual(fitted);

        privacy = Texts.wrap(small, Texts.str("report.private"), textW, 2);
        help = Texts.str("report.note.help");

        // Each row is REASON_H tall with REASON_GAP between rows and none after the last. For
        // example, 6 reasons give 6 * 14 - 1 = 83.
        int reasonsH = reasonKeys.size() * (REASON_H + REASON_GAP) - REASON_GAP;
        boolean withBlock = messageSender == null;

        // The sum runs top to bottom in drawing order. The y at the start of the widget layout and
        // the offsets added after the note must agree with it, or widgets drift off their frames.
        cardH = PAD
            + 14       // title row
            + 3
            + privacy.size() * 9
            + 8
            + reasonsH
            + 6
            + FIELD_H
            + 2
            + 9        // help line and character count
            + (withBlock ? CHECK_H + 6 : 0)
            + 9
            + 16    // buttons
            + PAD;

        cardX = cardX(width);
        // Kept at least 4 from the top, so a card taller than the screen still shows its title.
        cardY = Math.max(4, (height - cardH) / 2);

        // The top of the reason list: padding, the title row and its gap, the privacy lines, then
        // 8. This is the same as the start of cardH.
        int y = cardY + PAD + 14 + 3 + privacy.size() * 9 + 8;
        if (reasons == null) {
            // Widgets are created once; later init() calls only place them again.
            reasons = new ReasonList(reasonKeys, this::picked);
            note = new ComposerField(Texts.tr("report.note"));
            note.setMaxLength(200);
            note.setPlaceholder(Texts.tr("report.note"));
            block = withBlock ? new CheckRow(Texts.tr("report.block")) : null;
            cancel = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("people.cancel"), null, this::onClose);
            send = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("report.send"), null, this::sendReport);
        }

        PanelWidget.place(reasons, cardX + PAD, y, textW, reasonsH);
        y += reasonsH + 6;
        noteY = y;
        // The editable text sits 7 px in from each side and 3 px down, inside the FIELD_H frame
        // that render draws at noteY.
        PanelWidget.place(note, cardX + PAD + 7, y + 3, textW - 14, CHECK_H);
        // 35 = FIELD_H 18 + 2 + the 9 px help line + 6, which brings y to the block row as cardH
        // counts it.
        y += 35;

        if (block != null) PanelWidget.place(block, cardX + PAD, y, Math.min(textW, block.preferredWidth()), CHECK_H);

        // Both buttons take the wider preferred width, so they match. Cancel sits one width and a
        // 6 px gap left of Send.
        int bw = Math.max(send.preferredWidth(), cancel.preferredWidth());
        int by = cardY + cardH - PAD - 16;
        PanelWidget.place(send, cardX + WIDTH - PAD - bw, by, bw, 16);
        PanelWidget.place(cancel, cardX + WIDTH - PAD - 2 * bw - 6, by, bw, 16);

        // The reason survives re-init along with the widgets, so Send stays enabled after a resize
        // once a reason is picked.
        send.active = reason != null;

        // Registered on every init, so the reused widgets take input again after the screen is
        // laid out anew.
        addWidget(reasons);
        addWidget(note);
        if (block != null) addWidget(block);
        addWidget(cancel);
        addWidget(send);
        setInitialFocus(reasons);

        // Set only on the first init, so a resize does not replay the fade and rise.
        if (openedAt == 0) openedAt = System.nanoTime() / 1_000_000L;
    }

    private static int cardX(int screenWidth) {
        return (screenWidth - WIDTH) / 2;
    }

    /**
     * The behavior driver steps the dialog through its states: pick a reason, type
     * the note, set the block option — on the same widgets a click lands on.
     */
    public void fillForDriver(String reasonKey, String noteText, boolean alsoBlock) {
        // An unknown reason key leaves the current pick as it is.
        int i = reasonKeys.indexOf(reasonKey);
        if (i >= 0) reasons.pick(i);

        if (noteText != null) note.setValue(noteText);
        // Toggles only when the state differs, so the box ends as asked. A message report has no
        // box and ignores alsoBlock.
        if (block != null && alsoBlock != block.checked()) block.toggle();
    }

    /** The driver's send — true only when there was a reason to send. */
    public boolean sendForDriver() {
        // Send is inactive until a reason is picked, so this also reports whether anything went
        // out.
        if (!send.active) return false;
        sendReport();
        return true;
    }

    private void picked(String value) {
        reason = value;
        send.active = true;
    }

    private void sendReport() {
        if (reason == null) return;

        if (messageSender != null) {
            messageSender.send(reason, note.getValue());
        } else {
            OverlayClient overlay = OverlayClient.get();

            // With no overlay client the report is not sent, but the dialog still closes.
            if (overlay != null) {
                overlay.report(friendId, reason, note.getValue(), block != null && block.checked());
            }
        }

        onClose();
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Marks keyboard use before the default handling, which includes Esc.
        PanelInput.usedKeyboard();
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the dialog.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Without a world loaded, the default screen background goes underneath.
        if (minecraft != null && minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
        long now = System.nanoTime() / 1_000_000L;
        // The panel stays drawn behind the dialog, held still.
        panel.drawStill(g, now);

        // The dim fades in over 180 ms up to 45% black.
        float t = Ease.OUT.at(Math.min(1, (now - openedAt) / 180f));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0x000000, .45f * t));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A pointer set by the driver overrides the real mouse.
        if (PanelInput.pointerSet()) { mouseX = PanelInput.pointerX(); mouseY = PanelInput.pointerY(); }

        long now = System.nanoTime() / 1_000_000L;
        // t goes from 0 to 1 over the first 240 ms after opening.
        float t = Math.min(1, (now - openedAt) / 240f);
        // Rise into place from 8px below.
        float rise = panel.reducedMotion() ? 0 : (1 - Ease.OUT_EXPO.at(t)) * 8;
        // The card fades in over 160 ms. It is paired with the popAlpha at the end of this method.
        Draw.pushAlpha(Ease.OUT.at(Math.min(1, (now - openedAt) / 160f)));

        g.pose().pushMatrix();
        g.pose().translate(0, rise);
        // Only y is translated, so only the mouse y is shifted to keep hit tests lined up with the
        // rising card.
        int my = mouseY - (int)rise;

        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);

        Font bold = Fonts.strong();
        Font small = Fonts.small();

        float x = cardX + PAD;
        float y = cardY + PAD;

        Draw.text(g, Fonts.display(), title, x, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), 0xFFFBF6EC);

        // Right-aligned: the name ends at the right padding, with the tag just before it.
        float nx = cardX + WIDTH - PAD - bold.width(nameLine) - TagChip.room(chip);
        if (chip != null) chip.draw(g, nx, y + 7);
        Draw.text(g, bold, nameLine, nx + TagChip.room(chip), Fonts.centeredY(Fonts.Face.STRONG, y + 7), 0xFFF3EBDD);
        y += 14 + 3;

        for (FormattedCharSequence line : privacy) {
            Draw.text(g, small, line, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), 0xFFBDB6C3);
            y += 9;
        }

        reasons.extractRenderState(g, mouseX, my, partialTick);

        // The note's frame: focused, hovered, or at rest.
        boolean focused = note.isFocused();
        // Hover uses the same rectangle as the field frame, not the smaller text widget inside it.
        boolean lit = mouseX >= x && mouseX < x + WIDTH - 2 * PAD && my >= noteY && my < noteY + FIELD_H;
        Draw.frame(g, focused ? Frames.FIELD_FOCUS : lit ? Frames.FIELD_HOVER : Frames.FIELD, x, noteY, WIDTH - 2 * PAD, FIELD_H);
        note.extractRenderState(g, mouseX, my, partialTick);
        y = noteY + FIELD_H + 2;

        // Help on the left; the character count on the right once the note runs long.
        Draw.text(g, small, help, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), 0xFF9B93A3);
        // Counted in code points, so a character outside the basic plane counts once. The count
        // appears past 160 and turns red at 200.
        int length = note.getValue().codePointCount(0, note.getValue().length());
        if (length > 160) {
            String count = length + "/200";
            Draw.text(g, small, count, cardX + WIDTH - PAD - small.width(count),
                Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f),
                length >= 200 ? 0xFFF6836F : 0xFF9B93A3);
        }

        if (block != null) block.extractRenderState(g, mouseX, my, partialTick);

        cancel.extractRenderState(g, mouseX, my, partialTick);
        send.extractRenderState(g, mouseX, my, partialTick);
        g.pose().popMatrix();
        Draw.popAlpha();
    }

    @Override
    public Component getNarrationMessage() {
        return Component.empty()
            .append(getTitle())
            .append(". ")
            .append(Component.literal(friendName))
            .append(". ")
            .append(Texts.tr("report.private"));
    }

    /** Receives a message report: the reason key and the note. */
    public interface MessageSender {
        void send(String reason, String note);
    }

    /** The reason list as one interactive region, a radio row per reason. */
    static final class ReasonList extends PanelWidget {
        /** How far row frames reach past the list on each side. */
        private static final int BLEED = 4;

        private final Consumer<String> onPick;
        private final List<String> keys;
        private final List<FormattedCharSequence> labels = new ArrayList<>();
        /** Plain reason texts, for narration. */
        private final List<String> words = new ArrayList<>();

        private int picked = -1;
        private int cursor;
        private final Tween[] lit;

        ReasonList(List<String> keys, Consumer<String> onPick) {
            super(0, 0, 100, 100, Texts.tr("report.reasons"));
            this.keys = keys;
            this.onPick = onPick;

            lit = new Tween[keys.size()];
            for (int i = 0; i < lit.length; i++) lit[i] = new Tween(0);
            for (String reason : keys) {
                String text = Texts.str("report.reason." + reason);
                words.add(text);
                labels.add(Texts.visual(text));
            }
        }

        private int rowAt(double mouseY) {
            // Floor keeps positions above the list negative. A point in the gap after a row is no
            // row. With 14 px per row, an offset of 27 gives row 1 at 13 px in, which is not under
            // 13, so the result is -1.
            int i = (int)Math.floor((mouseY - getY()) / (REASON_H + REASON_GAP));
            return i >= 0 && i < labels.size() && mouseY - getY() - i * (REASON_H + REASON_GAP) < REASON_H ? i : -1;
        }

        private void pick(int i) {
            // This also absorbs the -1 that rowAt returns, so a click in a gap or outside the rows
            // changes nothing.
            if (i < 0 || i >= labels.size()) return;

            picked = i;
            // The cursor follows the pick, so arrow keys continue from the last picked row.
            cursor = i;
            pressed();
            onPick.accept(keys.get(i));
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            PanelInput.usedMouse();
            pick(rowAt(event.y()));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.isUp() || event.isDown()) {
                PanelInput.usedKeyboard();
                int from = picked >= 0 ? picked : cursor;
                // Wraps at both ends. Before any pick it starts from the cursor (row 0), so Down
                // picks row 1 and Up picks the last row.
                pick(Math.floorMod(from + (event.isUp() ? -1 : 1), labels.size()));
                return true;
            }

            if (event.isSelection() || event.isConfirmation()) {
                PanelInput.usedKeyboard();
                // Before any pick, Enter or Space picks the cursor row.
                pick(picked >= 0 ? picked : cursor);
                return true;
            }

            return false;
        }

        /**
         * Each row is a radio with its label. The picked row gets its frame, hover
         * fades one in on the others, and keyboard focus draws a ring over the
         * current row.
         */
        @Override
        protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
            Font ui = Fonts.ui();
            // Rows are looked up only while the pointer is over the list.
            int under = isHovered() ? rowAt(mouseY) : -1;

            for (int i = 0; i < labels.size(); i++) {
                float y = getY() + i * (REASON_H + REASON_GAP);
                // Retargeted every frame: the row under the pointer fades toward 1 and all others
                // toward 0.
                lit[i].animateTo(i == under ? 1 : 0, now, HOVER_MS, Ease.OUT);

                boolean on = i == picked;
                float fx = getX() - BLEED;
                float fw = getWidth() + 2 * BLEED;
                if (on) {
                    Draw.frame(g, Frames.CHOICE_PICKED, fx, y, fw, REASON_H);
                } else {
                    float l = lit[i].value(now);
                    // Hover frames that have nearly faded out are skipped.
                    if (l > 0.01f) {
                        Draw.pushAlpha(l);
                        Draw.frame(g, Frames.ROW_HOVER, fx, y, fw, REASON_H, 0x99FFFFFF);
                        Draw.popAlpha();
                    }
                }
                // The ring marks the row that the arrow keys would move from.
                if (keyboardFocus() && i == (picked >= 0 ? picked : cursor)) {
                    Draw.frame(g, Frames.FOCUS_ROW, fx, y, fw, REASON_H);
                }

                Draw.icon(g, on ? Icon.RADIO_ON : Icon.RADIO_OFF, 10, getX(), y + (REASON_H - 10) / 2f, on ? 0xFFF0B849 : 0xFF9B93A3);
                Draw.text(g, ui, labels.get(i), getX() + 14, Fonts.centeredY(Fonts.Face.UI, y + REASON_H / 2f), on ? 0xFFFBF6EC : 0xFFF3EBDD);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());

            // The picked row, or the cursor row before anything is picked.
            int i = picked >= 0 ? picked : cursor;
            // Only an actual pick is narrated as picked. Before that, the cursor row's text alone
            // is read.
            output.add(
                NarratedElementType.HINT,
                i == picked
                    ? Texts.tr("report.narration.picked", words.get(i))
                    : Component.literal(words.get(i))
            );
        }
    }

    /** A checkbox with its label. */
    static final class CheckRow extends PanelWidget {
        private boolean checked;
        private final String label;

        CheckRow(Component label) {
            super(0, 0, 100, CHECK_H, label);
            this.label = label.getString();
        }

        /** The box, the gap, and the label. */
        int preferredWidth() {
            // The box width, a 4 px gap, the label, and 2 px of slack.
            return CHECK_H + 4 + Math.round(Fonts.ui().width(label)) + 2;
        }

        boolean checked() {
            return checked;
        }

        /**
         * The driver's path, which has the same effect as a click.
         */
        void toggle() {
            checked = !checked;
            pressed();
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            PanelInput.usedMouse();
            checked = !checked;
            pressed();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Only selection and confirmation keys toggle the box. Other keys pass through.
            if (!event.isSelection() && !event.isConfirmation()) return false;
            PanelInput.usedKeyboard();
            checked = !checked;
            pressed();
            return true;
        }

        @Override
        protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
            float x = getX();
            float y = getY() + 1;

            // A square of CHECK_H - 2, one pixel down, so it sits centered in the row.
            Draw.frame(g, checked ? Frames.CHECK_ON : Frames.CHECK_OFF, x, y, CHECK_H - 2, CHECK_H - 2);

            if (checked) Draw.icon(g, Icon.CHECK, CHECK_H - 4, x + 1, y + 1, 0xFF1A0F05);
            if (keyboardFocus()) Draw.frame(g, Frames.FOCUS_10, x, y, CHECK_H - 2, CHECK_H - 2);

            float h = hover.value(now);
            // The label color blends toward the brighter tone as hover rises.
            Draw.text(g, Fonts.ui(), label, x + CHECK_H + 4, Fonts.centeredY(Fonts.Face.UI, getY() + CHECK_H / 2.0F), Theme.mix(0xFFF3EBDD, 0xFFFBF6EC, h));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(
                NarratedElementType.TITLE,
                Texts.tr(checked ? "report.narration.on" : "report.narration.off", label)
            );
        }
    }
}
