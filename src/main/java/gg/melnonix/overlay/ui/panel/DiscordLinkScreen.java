/*
 * Shows a centered dialog that asks whether to link a Discord account, shown by the question's
 * display name and username, to the signed-in player, and sends the choice to the overlay client.
 * init works out the wrapped title and hint, the clipped card text and the dialog geometry, and
 * places the two buttons. The render methods then draw from those cached values with a fade and
 * slide-in timed from openedAt. Answers are ignored until ARM_MS have passed, and the answered
 * flag lets at most one of answerLink or dismissLink be sent.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.link.LinkMessages;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Asks whether to link the shown Discord account to the current player. */
public final class DiscordLinkScreen extends Screen {
  private static final int WIDTH = 236;
  private static final int PAD = 12;
  private static final int CARD_PAD = 7;
  private static final int MARK = 12;
  private static final int CARD_H = 32;
  /**
   * Milliseconds after opening before answer accepts a button press, checked by armed().
   */
  static final long ARM_MS = 800;

  private final OverlayClient overlay;
  private final LinkMessages.Question question;

  private ActionButton no;
  private ActionButton yes;
  private List<FormattedCharSequence> title = List.of();
  private List<FormattedCharSequence> hint = List.of();
  private String name = "";
  private String user = "";
  private float cardW;

  private int cardX;
  private int cardY;
  private int cardH;
  private long openedAt;
  private boolean answered;

  public DiscordLinkScreen(OverlayClient overlay, LinkMessages.Question question) {
    super(Texts.tr("codeless.question", account()));
    this.overlay = overlay;
    this.question = question;
  }

  private static String account() {
    return Minecraft.getInstance().getUser().getName();
  }

  public LinkMessages.Question question() {
    return question;
  }

  /**
   * Monotonic millisecond clock from nanoTime, so changes to the wall clock cannot skew the arming
   * delay or the animations.
   */
  private static long now() {
    return System.nanoTime() / 1_000_000L;
  }

  @Override
  protected void init() {
    Font strong = Fonts.strong();
    Font small = Fonts.small();

    int inner = WIDTH - PAD * 2;
    title = balanced(Fonts.display(), getTitle().getString(), inner);
    hint = balanced(small, Texts.str("codeless.hint"), inner);

    // Text room is the inner width less the icon, the 8 px gap and the card padding on both sides:
    // 212 - 12 - 8 - 14 = 178.
    int textRoom = inner - MARK - 8 - 2 * CARD_PAD;
    name = Texts.fit(strong, question.displayName(), textRoom);
    user = Texts.fit(small, "@" + question.username(), textRoom);
    // The card shrinks to the wider fitted line plus the same padding, so it never exceeds the
    // inner width.
    cardW = MARK + 2 * CARD_PAD + 8 + Math.max(strong.width(name), small.width(user));

    // With two title lines and two hint lines this gives 12 + 26 + 8 + 32 + 8 + 18 + 12 + 16 + 12
    // = 144 px.
    cardH = PAD + title.size() * 13 + 8 + CARD_H + 8 + hint.size() * 9 + PAD + 16 + PAD;
    cardX = (width - WIDTH) / 2;
    cardY = (height - cardH) / 2;

    no = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("codeless.no"), null, () -> answer(false));
    yes = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("codeless.yes"), null, () -> answer(true));
    // Both buttons share the wider preferred width. Yes sits against the right padding, and no
    // sits 6 px to its left.
    int bw = Math.max(yes.preferredWidth(), no.preferredWidth());
    int by = cardY + cardH - PAD - 16;
    PanelWidget.place(yes, cardX + WIDTH - PAD - bw, by, bw, 16);
    PanelWidget.place(no, cardX + WIDTH - PAD - 2 * bw - 6, by, bw, 16);
    addWidget(no);
    addWidget(yes);

    // A later init, such as after a resize, keeps the first opening time, so the arming delay and
    // the entry animation do not restart.
    if (openedAt == 0) openedAt = now();
  }

  /** Wraps to at most two lines, narrowing the width so both lines come out about even. */
  private static List<FormattedCharSequence> balanced(Font font, String text, int width) {
    List<FormattedCharSequence> lines = Texts.wrap(font, text, width, 2);
    if (lines.size() < 2) return lines;
    // Binary search for the narrowest width between half and full that still wraps to two lines.
    int low = width / 2;
    int high = width;
    while (low < high) {
      int mid = (low + high) / 2;
      // Asking for up to three lines shows when a width is too narrow. Capping at two would hide
      // the overflow.
      if (Texts.wrap(font, text, mid, 3).size() <= 2) high = mid;
      else low = mid + 1;
    }
    return Texts.wrap(font, text, high, 2);
  }

  private boolean armed() {
    return now() - openedAt >= ARM_MS;
  }

  private void answer(boolean link) {
    // Early clicks and repeat clicks are dropped, so the overlay gets one answer at most.
    if (answered || !armed()) return;
    answered = true;
    overlay.answerLink(question, link);
    Compat.setScreen(minecraft, null);
  }

  @Override
  public void onClose() {
    // Closing without an answer counts as a dismissal, sent only once.
    if (!answered) {
      answered = true;
      overlay.dismissLink(question);
    }
    Compat.setScreen(minecraft, null);
  }

  /**
   * Closes without reporting anything. It sets answered first so that a later onClose sends no
   * dismissal.
   */
  public void withdraw() {
    answered = true;
    Compat.setScreen(minecraft, null);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    PanelInput.usedKeyboard();
    return super.keyPressed(event);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    // The backdrop eases to 45% black over 180 ms.
    float t = Ease.OUT.at(Math.min(1f, (now() - openedAt) / 180f));
    Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0x000000, 0.45f * t));
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    long since = now() - openedAt;
    float t = Math.min(1f, since / 240f);
    // The dialog starts 8 px low and eases up over 240 ms, or stays put when reduced motion is on.
    // Its alpha fades in over 160 ms.
    float rise = overlay.reducedMotion() ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 8f;
    Draw.pushAlpha(Ease.OUT.at(Math.min(1f, since / 160f)));
    g.pose().pushMatrix();
    g.pose().translate(0, rise);

    Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);

    float x = cardX + PAD;
    float y = cardY + PAD;
    for (FormattedCharSequence line : title) {
      Draw.text(g, Fonts.display(), line, x, Fonts.centeredY(Fonts.Face.DISPLAY, y + 6.5f), 0xFFFBF6EC);
      y += 13;
    }
    y += 8;

    Draw.frame(g, Frames.CARD, x, y, cardW, CARD_H);
    Draw.icon(g, Icon.DISCORD, MARK, x + CARD_PAD, y + (CARD_H - MARK) / 2f, 0xFFF3EBDD);
    float tx = x + CARD_PAD + MARK + 8;
    Draw.text(g, Fonts.strong(), name, tx, Fonts.centeredY(Fonts.Face.STRONG, y + CARD_PAD + 5f), 0xFFFBF6EC);
    Draw.text(g, Fonts.small(), user, tx, Fonts.centeredY(Fonts.Face.SMALL, y + CARD_PAD + 10f + 4.5f), 0xFFBDB6C3);
    y += CARD_H + 8;

    for (FormattedCharSequence line : hint) {
      Draw.text(g, Fonts.small(), line, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), 0xFF9B93A3);
      y += 9;
    }

    // The buttons are drawn inside the shifted pose, but their bounds are not shifted. Subtracting
    // rise maps the mouse into their frame so hover matches what is drawn.
    no.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);
    yes.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);

    g.pose().popMatrix();
    Draw.popAlpha();
  }

  @Override
  public Component getNarrationMessage() {
    // Narration reads the title, the account as "name (@username)", then the hint.
    return net.minecraft.network.chat.Component.empty()
        .append(getTitle()).append(" ")
        .append(net.minecraft.network.chat.Component.literal(question.displayName() + " (@" + question.username() + ")"))
        .append(". ").append(Texts.tr("codeless.hint"));
  }
}
