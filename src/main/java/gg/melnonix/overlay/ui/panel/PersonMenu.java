package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.people.FriendMenu;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * A compact context menu for one person. It does no work itself: the owner
 * hands it a list of rows and an anchor, and gets back the chosen
 * {@link FriendMenu.Action} through {@link Actions}.
 *
 * <p>Actions that ask swap the rows for a confirm question, with Cancel as
 * the default button.
 */
public final class PersonMenu {

  /** Receives what the menu picked. The menu itself owns no transport state. */
  public interface Actions {
    /**
     * An action that asks first reaches this only after the confirm button is chosen.
     */
    void picked(String friendId, FriendMenu.Action action);

    /**
     * A submenu choice was picked: the id of a choice returned from the {@code
     * choices} function the opener supplied. Defaulted so an opener with no
     * submenu need not override it.
     */
    default void chose(String friendId, FriendMenu.Action action, String choiceId) {}

    /**
     * The player submitted a name through the naming child (the {@link #NEW_CHOICE}
     * row). The opener owns the transport call, exactly as with {@link
     * #chose(String, FriendMenu.Action, String)}: the menu hands over the typed
     * name and closes.
     */
    default void named(String friendId, String name) {}
  }

  /**
   * A choice submenu's entry: an id handed back through {@link Actions#chose},
   * the label drawn for it, whether it can be picked, and whether it is the
   * current one. A disabled entry stays in the list.
   */
  public record Choice(String id, String label, boolean disabled, boolean checked) {}

  /** Id of the submenu row that opens the naming child. */
  public static final String NEW_CHOICE = "+new";

  private static final int NAME_MAX = 24;

  private static final int ROW_H = 14;
  private static final int NOTE_H = 13;
  private static final int NOTE_X = 7;
  private static final int SEP_H = 7;
  private static final int PAD = 3;
  private static final int ICON_X = 5;
  private static final int TEXT_X = 19;
  private static final int MARK_W = 12;
  private static final int MIN_W = 116;
  private static final int EDGE = 4;
  private static final long IN_MS = 120;
  private static final long OUT_MS = 80;

  private static final int ASK_PAD = 8;
  private static final int ASK_MIN_W = 168;
  private static final int ASK_MAX_W = 224;
  private static final int BUTTON_H = 16;
  private static final int BUTTON_PAD = 7;
  private static final int BUTTON_GAP = 6;

  /**
   * What was clicked (or focused by the keyboard): the point it opens under, or
   * the rect of the button that asked for it.
   *
   * @param pointer true when {@code x, y} is where the opening click happened,
   *     false when it is a button's rect.
   */
  public record Anchor(float x, float y, float w, float h, boolean pointer) {
    public static Anchor at(double x, double y) {
      return new Anchor((float) x, (float) y, 0, 0, true);
    }
  }

  /** One row: either a server-sent {@link FriendMenu.Row} or a submenu {@link
   * Choice}. */
  private record Line(
      // The server row; for the back row, the row that opened the submenu.
      FriendMenu.Row row,
      // The header row that returns to the menu above; never a choice.
      boolean back,
      // A submenu choice (id + label + state).
      Choice choice,
      // The label, prebuilt for drawing.
      FormattedCharSequence label,
      // Label width, measured at layout.
      float width,
      // Drawn on the left; null for status rows and most choices.
      Icon icon,
      // A check on the right: toggle rows and the checked choice.
      boolean checked) {

    boolean disabled() {
      // A choice's own flag wins. A line with neither a choice nor a row is enabled.
      return choice != null ? choice.disabled() : row != null && row.disabled();
    }

    boolean danger() {
      return row != null && row.action().danger();
    }

    /**
     * The spoken/text form: the choice label, or the row's localized label key.
     */
    String words() {
      // A back row with no parent reads as the cancel label.
      return choice != null ? choice.label() : Texts.str(labelKey(row));
    }
  }

  private final Actions actions;

  private final Tween alpha = new Tween(0f);
  private boolean reducedMotion;

  private String friendId;
  private String friendName = "";
  private Anchor anchor;
  private final List<Line> lines = new ArrayList<>();
  private List<FriendMenu.Row> rows = List.of();
  private java.util.function.Function<FriendMenu.Action, List<Choice>> choices =
      action -> List.of();

  /** non-null while the menu shows a submenu's rows. */
  private FriendMenu.Action listOf;

  /** Non-null while a submenu's naming child is open: the name being typed. */
  private StringBuilder naming;

  private int focus = -1;

  /** true when the keyboard opened this menu, so selection follows it. */
  private boolean keys;

  /** non-null while the menu shows a confirm question, not rows. */
  private FriendMenu.Action asking;

  /** Selects the make-founder question that mentions keeping moderator. */
  private boolean leadKeepsModerator;

  /**
   * Adds the do-not-disturb sentence to the start-call question. Read when the
   * question is built, so the question cannot reword itself while it sits open.
   */
  private boolean callDnd;
  private final List<FormattedCharSequence> question = new ArrayList<>(2);
  private final List<FormattedCharSequence> body = new ArrayList<>(3);
  private String cancelLabel = "";
  private String confirmLabel = "";
  private float cancelW;
  private float confirmW;

  /** 0 = Cancel (default), 1 = confirm. */
  private int button;

  /**
   * The buttons glide toward hover rather than switching instantly.
   */
  private final Tween cancelHover = new Tween(0f);
  private final Tween confirmHover = new Tween(0f);

  /** What the tweens are chasing: 0, 1 or neither (-1). */
  private int litButton = -1;

  private float x;
  private float y;
  private float width;
  private float height;

  /** Which way it opened, so the rise matches the direction of motion. */
  private boolean below;

  /**
   * The panel's left edge: the menu is kept to its right.
   */
  private float panelLeft;

  private long shownAt;
  private int lastMouseX = Integer.MIN_VALUE;
  private int lastMouseY = Integer.MIN_VALUE;
  private float noteH;

  /** A note waiting to be the next open's subtitle (see {@link #noteNext}). */
  private String pendingNote;

  /** The open menu's subtitle, or null. */
  private String noteWords;

  private FormattedCharSequence noteLine;

  public PersonMenu(Actions actions) {
    this.actions = actions;
  }

  public void setReducedMotion(boolean v) {
    reducedMotion = v;
  }

  public void setLeadKeepsModerator(boolean keeps) {
    leadKeepsModerator = keeps;
  }

  public void setCallDnd(boolean dnd) {
    callDnd = dnd;
  }

  public boolean isOpen() {
    // A closing menu is not open even while it still fades on screen, because the target is
    // already 0.
    return friendId != null && alpha.target() > 0;
  }

  /** The friend this menu is for, or null when closed. */
  public String friend() {
    return isOpen() ? friendId : null;
  }

  /** The confirm question is showing, not the rows. */
  public boolean asking() {
    return isOpen() && asking != null;
  }

  /** The submenu being shown, or null when the main rows are showing. */
  public FriendMenu.Action listing() {
    return isOpen() ? listOf : null;
  }

  public boolean contains(double mx, double my) {
    // The bounds are half-open: the right and bottom edges are outside.
    return isOpen() && mx >= x && mx < x + width && my >= y && my < y + height;
  }

  /**
   * Give the next {@link #open} a one-line subtitle under the name.
   * Single-use by construction: {@code open} consumes and clears it, so a note
   * set for one popup can never survive to title the next.
   */
  public void noteNext(String words) {
    // An empty note counts as no note.
    pendingNote = words == null || words.isEmpty() ? null : words;
  }

  public void open(
      String friend,
      String name,
      List<FriendMenu.Row> rows,
      Anchor at,
      boolean fromKeys,
      int screenW,
      int screenH,
      long now) {
    open(friend, name, rows, a -> List.of(), at, fromKeys, screenW, screenH, now);
  }

  public void open(
      String friend,
      String name,
      List<FriendMenu.Row> rows,
      java.util.function.Function<FriendMenu.Action, List<Choice>> lists,
      Anchor at,
      boolean fromKeys,
      int screenW,
      int screenH,
      long now) {
    friendId = friend;
    friendName = name == null ? "" : name;
    // The pending note is consumed here, so it titles this open only.
    noteWords = pendingNote;
    noteLine = pendingNote == null ? null : Texts.visual(pendingNote);
    pendingNote = null;
    anchor = at;
    keys = fromKeys;
    asking = null;
    this.rows = rows;
    // A null choice function acts as one that offers no submenus.
    this.choices = lists == null ? a -> List.of() : lists;
    showRows(-1, screenW, screenH);
    // Focus is set after showRows, which resets it to -1.
    this.focus = fromKeys ? next(-1, 1) : -1;
    // MAX_VALUE is a sentinel that draw replaces with the real pointer position, so a pointer
    // resting over the menu does not take focus from the keyboard. MIN_VALUE never matches a real
    // position, so the first draw counts as a move and the pointer takes focus at once.
    this.lastMouseX = fromKeys ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    appear(now);
    int rowCount = 0;
    // Separators are null lines and are not counted as rows.
    for (Line line : lines) if (line != null) rowCount++;
    Component said =
        Texts.tr(
            "people.menu.narration", friendName, rowCount);
    if (noteWords != null) {
      said =
          Component.empty()
              .append(said)
              .append(". ")
              .append(Component.literal(noteWords));
    }
    if (focus >= 0) {
      said =
          Component.empty()
              .append(said)
              .append(". ")
              .append(Component.literal(lines.get(focus).words()));
    }
    Minecraft.getInstance().getNarrator().saySystemQueued(said);
  }

  /**
   * Fill the menu with the main rows, sized to the anchor.
   */
  private void showRows(int from, int screenW, int screenH) {
    listOf = null;
    naming = null;
    Font ui = Fonts.ui();
    lines.clear();
    // The width is the widest label, plus the mark column when any row has one.
    float widest = 0;
    boolean marks = false;
    for (FriendMenu.Row r : rows) {
      if (r == null) {
        lines.add(null);
        continue;
      }
      String label = Texts.str(labelKey(r));
      boolean on = checked(r);
      // The extra mark width goes only to a row that is both checked and a submenu row, because
      // its check sits one column left of the arrow. For a 60-wide label that is 72. size() then
      // adds one more MARK_W for the arrow or check column itself.
      float w = ui.width(label) + (on && r.sub() ? MARK_W : 0);
      widest = Math.max(widest, w);
      marks |= on || r.sub();
      lines.add(new Line(r, false, null, Texts.visual(label), w, icon(r), on));
    }
    size(widest, marks, screenW, screenH);
    this.focus = from;
  }

  /**
   * Push a choice submenu: back row, then the choices. {@code now} gets its own
   * {@link #appear} so the enter fade plays and the list is narrated.
   */
  private void showList(FriendMenu.Action action, int screenW, int screenH, long now) {
    // With no choices, the menu stays exactly as it was. listOf and the lines are untouched.
    List<Choice> choices = this.choices.apply(action);
    if (choices == null || choices.isEmpty()) return;
    listOf = action;
    Font ui = Fonts.ui();
    lines.clear();
    FriendMenu.Row parent = null;
    for (FriendMenu.Row r : rows)
      if (r != null && r.action() == action) parent = r;
    // With no matching parent row, the back row's label is empty.
    String back = parent == null ? "" : Texts.str(labelKey(parent));
    float widest = ui.width(back);
    lines.add(new Line(parent, true, null, Texts.visual(back), widest, Icon.BACK, false));
    lines.add(null);
    int focusOn = -1;
    naming = null;
    for (Choice c : choices) {
      float w = ui.width(c.label());
      widest = Math.max(widest, w);
      // The index is taken before the choice is appended, so it is the position that choice is
      // about to take.
      if (focusOn < 0 && c.checked() && !c.disabled()) focusOn = lines.size();
      // A separator sets the new-name row apart from the existing choices.
      boolean fresh = NEW_CHOICE.equals(c.id());
      if (fresh) lines.add(null);
      lines.add(new Line(null, false, c, Texts.visual(c.label()), w,
          fresh ? Icon.FOLDER_PLUS : null, c.checked()));
    }
    size(widest, true, screenW, screenH);
    // With the keyboard in use a row is focused as soon as the list shows.
    boolean byKeys = keys || PanelInput.keyboardMode();
    // Starting after index 1 (the separator under the back row) lands on the first enabled choice.
    // If every choice is disabled, the search wraps to the back row.
    this.focus = byKeys ? (focusOn >= 0 ? focusOn : next(1, 1)) : -1;
    this.lastMouseX = byKeys ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    appear(now);
    // The back row names where we landed, the count says how long the list is.
    Minecraft.getInstance().getNarrator().saySystemQueued(
        Texts.tr(
            "people.list.narration", back, choices.size()));
  }

  private void size(float widest, boolean marks, int screenW, int screenH) {
    // The subtitle sets the menu's width too, so it is never cut off.
    noteH = noteLine == null || listOf != null ? 0 : NOTE_H;
    float noteW = noteH > 0 ? Fonts.small().width(noteWords) + NOTE_X * 2 : 0;
    // For example, widest 72 with marks: 19 + 72 + 10 + 12 = 113, raised to MIN_W, so 116. A wider
    // subtitle can raise this further.
    width = Math.max(MIN_W, (float) Math.ceil(Math.max(TEXT_X + widest + 10 + (marks ? MARK_W : 0), noteW)));
    // The screen clamp comes last, so on a narrow screen the menu can end up narrower than MIN_W.
    width = Math.min(width, screenW - EDGE * 2);
    height = PAD * 2 + noteH;
    for (Line line : lines) height += line == null ? SEP_H : ROW_H;
    place(screenW, screenH);
  }

  /**
   * Start the exit fade; {@link #draw} clears the menu once it has faded.
   */
  public boolean close(long now) {
    if (!isOpen()) return false;
    alpha.animateTo(0f, now, OUT_MS, Ease.OUT);
    return true;
  }

  /**
   * Remove immediately, for closes that must take effect now.
   */
  public void dismiss() {
    // Unlike close, there is no fade: the menu is gone for the very next draw.
    alpha.snap(0f);
    friendId = null;
    asking = null;
    listOf = null;
    naming = null;
  }

  /**
   * Keep the menu to the right of the panel's left edge.
   */
  public void setPanelLeft(float left) {
    panelLeft = left;
  }

  private void appear(long now) {
    shownAt = now;
    // Snapping to 0 first replays the fade-in on every change of view, not only on the first open.
    alpha.snap(0f);
    alpha.animateTo(1f, now, IN_MS, Ease.OUT);
  }

  /**
   * Below the anchor if it fits, above otherwise, and pinned into the screen.
   */
  private void place(int screenW, int screenH) {
    if (anchor.pointer()) {
      // Right-click: the menu's corner sits on the pointer, just past it.
      x = anchor.x() + 1;
      // There is no room to the right of the pointer, so the menu flips to open leftward from it.
      if (x + width > screenW - EDGE) x = anchor.x() - width - 1;
      y = anchor.y() + 1;
      below = true;
      if (y + height > screenH - EDGE) {
        y = anchor.y() - height - 1;
        below = false;
      }
    } else {
      // The menu is right-aligned with the button. It switches to left-aligned only when
      // right-aligning would cross the panel edge and left-aligning still fits on screen.
      x = anchor.x() + anchor.w() - width;
      if (x < panelLeft + EDGE && anchor.x() + width <= screenW - EDGE) x = anchor.x();
      y = anchor.y() + anchor.h() + 2;
      below = true;
      if (y + height > screenH - EDGE) {
        y = anchor.y() - height - 2;
        below = false;
      }
    }
    // Keep clear of the panel's left edge and the screen edges; when the
    // screen is too small for both, the screen edge wins.
    float minX = Math.max(EDGE, panelLeft + EDGE);
    float maxX = screenW - EDGE - width;
    x = Draw.snap(maxX >= minX
        ? Math.max(minX, Math.min(maxX, x))
        : Math.max(EDGE, maxX));
    // When the menu is taller than the screen, min() goes negative, and max() then pins the top
    // edge to EDGE.
    y = Draw.snap(Math.max(EDGE, Math.min(screenH - EDGE - height, y)));
  }

  public float[] bounds() {
    return new float[] {x, y, width, height};
  }

  // ---------------------------------------------------------------- rows

  /**
   * The translation key for a row's label; some actions word it by state.
   * A null row reads as cancel.
   */
  private static String labelKey(FriendMenu.Row row) {
    // A null row, such as a back row with no parent, reads as cancel.
    if (row == null) return "people.cancel";
    return switch (row.action()) {
      case JOIN -> "people.join";
      case INVITE -> row.done() ? "people.invited" : "people.invite";
      case WORLD_INVITE -> row.done() ? "people.world_invited" : "people.world_invite";
      case MESSAGE -> "people.message";
      case DISCORD -> "people.discord";
      case ADD_FRIEND -> {
        if (row.accept()) yield "people.accept_friend";
        if (row.done()) yield "people.request_sent";
        yield "people.add_friend";
      }
      case FAVORITE -> row.on() ? "people.unfavorite" : "people.favorite";
      case ALERT -> "people.alert";
      case MOVE -> "people.move";
      case CREW_INVITE -> row.done() ? "people.crew_invited" : "people.crew_invite";
      case MAKE_MODERATOR -> "people.make_moderator";
      case UNMAKE_MODERATOR -> "people.unmake_moderator";
      case MAKE_FOUNDER -> "people.make_founder";
      case REMOVE_MEMBER -> "people.remove_member";
      case REMOVE_FROM_WORLD -> "people.remove_from_world";
      case UNFRIEND -> "people.unfriend";
      case BLOCK -> "people.block";
      case REPORT -> "people.report";
      case VOLUME -> "voice.person.volume";
      case MUTE_FOR_ME -> "voice.person.mute_for_me";
      case VOICE_MUTE -> "voice.person.mute_for_all";
      case VOICE_UNMUTE -> "voice.person.unmute_for_all";
      case VOICE_KICK -> "voice.person.kick";
      case VOICE_MOD -> "people.make_moderator";
      case VOICE_UNMOD -> "people.unmake_moderator";
      case CALL -> "voice.call.start";
      case CALL_INVITE -> row.done() ? "voice.ringing" : "voice.invite";
      case ACCEPT_REQUEST -> "friend.accept";
      case DECLINE_REQUEST -> "friend.decline";
      case CANCEL_REQUEST -> "friend.cancel_request";
      case STATUS_ONLINE -> "status.online";
      case STATUS_DND -> "status.dnd";
      case STATUS_INVISIBLE -> "status.invisible";
    };
  }

  // One glyph per action; status rows draw a presence dot instead.
  private static Icon icon(FriendMenu.Row row) {
    return switch (row.action()) {
      case JOIN -> Icon.JOIN;
      case INVITE -> Icon.PLAY_INVITE;
      case WORLD_INVITE -> Icon.WORLD_INVITE;
      case MESSAGE -> Icon.MESSAGE;
      case DISCORD -> Icon.DISCORD;
      case ADD_FRIEND -> row.accept() ? Icon.USER_CHECK : Icon.USER_PLUS;
      case FAVORITE -> row.on() ? Icon.STAR_FILL : Icon.STAR;
      case ALERT -> row.on() ? Icon.BELL_FILL : Icon.BELL;
      case MOVE -> Icon.FOLDER;
      case CREW_INVITE -> Icon.CREW;
      case MAKE_MODERATOR, UNMAKE_MODERATOR -> Icon.SHIELD_STAR;
      case MAKE_FOUNDER -> Icon.CROWN;
      case REMOVE_MEMBER -> Icon.USER_MINUS;
      case REMOVE_FROM_WORLD -> Icon.SEND_OFF;
      case UNFRIEND -> Icon.UNFRIEND;
      case BLOCK -> Icon.BLOCK;
      case REPORT -> Icon.REPORT;
      case VOLUME -> Icon.SOUND;
      case MUTE_FOR_ME -> Icon.MUTE_FOR_ME;
      case VOICE_MUTE -> Icon.MIC_OFF;
      case VOICE_UNMUTE -> Icon.MIC;
      case VOICE_KICK -> Icon.SEND_OFF;
      case VOICE_MOD, VOICE_UNMOD -> Icon.SHIELD_STAR;
      case CALL -> Icon.PHONE;
      case CALL_INVITE -> Icon.PHONE_PLUS;
      case ACCEPT_REQUEST -> Icon.USER_CHECK;
      case DECLINE_REQUEST, CANCEL_REQUEST -> Icon.CLOSE;
      // Status rows draw no glyph: a presence dot takes its place.
      case STATUS_ONLINE, STATUS_DND, STATUS_INVISIBLE -> null;
    };
  }

  /**
   * A state-carrying row's check shows its present value, not what it does.
   */
  private static boolean checked(FriendMenu.Row row) {
    return switch (row.action()) {
      // Done and on flags become checks only for these actions. Others never show a check.
      case WORLD_INVITE, ADD_FRIEND, CALL_INVITE -> row.done();
      case ALERT, MUTE_FOR_ME, STATUS_ONLINE -> row.on();
      case STATUS_DND, STATUS_INVISIBLE -> row.on();
      default -> false;
    };
  }

  /**
   * The next/previous focusable line from {@code from} in direction {@code step}.
   */
  private int next(int from, int step) {
    int n = lines.size();
    // With no start, i begins one step outside the list, so the first index tried is 0 going down
    // or n-1 going up. The loop wraps with floorMod and returns -1 for an empty list or one with
    // no enabled row.
    int i = from >= 0 ? from : (step > 0 ? -1 : n);
    for (int tries = 0; tries < n; tries++) {
      i = Math.floorMod(i + step, n);
      Line row = lines.get(i);
      if (row != null && !row.disabled()) return i;
    }
    return -1;
  }

  /**
   * The index of the row carrying a given action, or -1.
   */
  private int indexOf(FriendMenu.Action action) {
    for (int i = 0; i < lines.size(); i++) {
      Line line = lines.get(i);
      // The back row carries its parent's action, so it is skipped. Otherwise a submenu's back row
      // would be found instead of the real row.
      if (line != null
          && !line.back()
          && line.row() != null
          && line.row().action() == action) return i;
    }
    return -1;
  }

  // ------------------------------------------------------------ confirm

  /**
   * Swap the rows for the confirm question and size the card around it.
   * The default button is Cancel.
   */
  private void ask(FriendMenu.Action action, int screenW, int screenH, long now) {
    asking = action;
    Font big = Fonts.strong();
    Font small = Fonts.small();
    Font ui = Fonts.ui();
    cancelLabel = Texts.str("people.cancel");
    String titleKey =
        switch (action) {
          case MAKE_FOUNDER ->
              leadKeepsModerator
                  ? "people.make_founder.ask_moderator"
                  : "people.make_founder.ask";
          case REMOVE_MEMBER -> "people.remove_member.ask";
          case REMOVE_FROM_WORLD -> "host.remove.ask";
          case BLOCK -> "people.block.ask";
          case VOICE_KICK -> "voice.person.kick.ask";
          case CALL -> "voice.call.ask";
          default -> "people.unfriend.ask";
        };
    // An optional second paragraph under the question.
    String bodyKey =
        switch (action) {
          case REMOVE_FROM_WORLD -> "host.remove.body";
          case BLOCK -> "people.block.body";
          case CALL -> callDnd ? "voice.call.dnd" : null;
          default -> null;
        };
    confirmLabel =
        Texts.str(
            switch (action) {
              case MAKE_FOUNDER -> "people.make_founder";
              case REMOVE_MEMBER -> "people.remove_member";
              case REMOVE_FROM_WORLD -> "people.remove_from_world";
              case BLOCK -> "people.block";
              case VOICE_KICK -> "voice.person.kick";
              case CALL -> "voice.call";
              default -> "people.unfriend";
            });
    cancelW = ui.width(cancelLabel) + BUTTON_PAD * 2;
    confirmW = ui.width(confirmLabel) + BUTTON_PAD * 2;
    float needed = cancelW + BUTTON_GAP + confirmW;
    // For example, button widths 44 and 54 give needed = 44 + 6 + 54 = 104, which plus padding is
    // 120. The card is raised to ASK_MIN_W (168), and the cap is ASK_MAX_W (224) or the screen.
    float room = Math.min(ASK_MAX_W, screenW - EDGE * 2);
    float panelRoom = screenW - Math.max(0f, panelLeft) - EDGE * 2;
    // The room right of the panel limits the card only when it can still hold the minimum width.
    if (panelRoom >= ASK_MIN_W) room = Math.min(room, panelRoom);
    width = Math.min(room, Math.max(ASK_MIN_W, needed + ASK_PAD * 2));

    // Lines wider than the card would otherwise be clipped by it.
    int textW = Math.round(width - ASK_PAD * 2);
    // The question names the person; an unnamed one reads as "someone".
    String subject = friendName.isEmpty() ? Texts.str("toast.someone") : friendName;
    String title = Texts.str(titleKey, subject);
    question.clear();
    // The question wraps to at most 2 lines and the body to at most 3.
    question.addAll(Texts.wrap(big, title, textW, 2));
    body.clear();
    if (bodyKey != null)
      body.addAll(Texts.wrap(small, Texts.str(bodyKey), textW, 3));
    // These advances match drawQuestion line for line: 10 per question line, 3 plus 9 per body
    // line. With 2 question lines and 1 body line: 8 + 20 + 12 + 9 + 16 + 8 = 73.
    height =
        ASK_PAD
            + question.size() * 10
            + (body.isEmpty() ? 0 : 3 + body.size() * 9)
            + 9 // gap above the buttons
            + BUTTON_H
            + ASK_PAD;
    place(screenW, screenH);
    // Every question starts on Cancel with no hover, even if an earlier question left confirm lit.
    button = 0;
    litButton = -1;
    cancelHover.snap(0f);
    confirmHover.snap(0f);
    appear(now);
    // The question and its body are narrated as one sentence.
    String said =
        String.join(" ", question.stream().map(PersonMenu::plain).toList());
    // The body is narrated from the full string, not the wrapped and possibly cut lines.
    if (bodyKey != null) said = said + ". " + Texts.str(bodyKey);
    Minecraft.getInstance().getNarrator().saySystemQueued(Component.literal(said));
  }

  /** The characters of a formatted line, without its styling. */
  private static String plain(FormattedCharSequence seq) {
    StringBuilder b = new StringBuilder();
    seq.accept((index, style, cp) -> {
      b.appendCodePoint(cp);
      return true;
    });
    return b.toString();
  }

  private float buttonsY() {
    return y + height - ASK_PAD - BUTTON_H;
  }

  /**
   * Confirm sits to the right, Cancel left of it.
   */
  private float confirmX() {
    return x + width - ASK_PAD - confirmW;
  }

  private float cancelX() {
    return confirmX() - BUTTON_GAP - cancelW;
  }

  /**
   * 0 for Cancel, 1 for confirm, -1 for nothing (the buttons are hit targets,
   * not the whole card).
   */
  private int buttonAt(double mx, double my) {
    float top = buttonsY();
    // buttonAt ignores the card bounds. Callers check contains first.
    if (my < top || my >= top + BUTTON_H) return -1;
    if (mx >= cancelX() && mx < cancelX() + cancelW) return 0;
    if (mx >= confirmX() && mx < confirmX() + confirmW) return 1;
    return -1;
  }

  /**
   * The row a pointer rests on, or -1.
   */
  private int rowAt(double mx, double my) {
    // A separator or an open question gives no row.
    if (!contains(mx, my) || asking != null) return -1;
    float ry = y + PAD + noteH;
    for (int i = 0; i < lines.size(); i++) {
      Line line = lines.get(i);
      float h = line == null ? SEP_H : ROW_H;
      if (my >= ry && my < ry + h) return line == null ? -1 : i;
      ry += h;
    }
    return -1;
  }

  // ------------------------------------------------------------- input

  public void mouseClicked(double mx, double my, int screenW, int screenH, long now) {
    // A click outside closes the menu and does nothing else.
    if (!contains(mx, my)) {
      close(now);
      return;
    }
    PanelInput.usedMouse();
    if (asking != null) {
      int hit = buttonAt(mx, my);
      if (hit == 0) close(now);
      else if (hit == 1) confirm(now);
      return; // the rest of the card is inert
    }
    int hit = rowAt(mx, my);
    if (hit >= 0 && !lines.get(hit).disabled()) pick(hit, screenW, screenH, now);
  }

  /**
   * A row was committed by mouse or keyboard: submenu row opens the submenu, a
   * dangerous action asks, anything else is told to the owner and the menu
   * closes.
   */
  private void pick(int index, int screenW, int screenH, long now) {
    Line line = lines.get(index);
    if (line.back()) {
      // Back from the naming child returns to the list it came from, not all
      // the way out to the root rows: one level per back.
      if (naming != null && listOf != null) showList(listOf, screenW, screenH, now);
      else back(screenW, screenH, now);
      return;
    }
    if (line.choice() != null && NEW_CHOICE.equals(line.choice().id())) {
      // The first pick opens the name field; picking it again submits the name.
      if (naming == null) startNaming(line, screenW, screenH, now);
      else submitName(now);
      return;
    }
    if (line.choice() != null) {
      String id = friendId;
      FriendMenu.Action list = listOf;
      // Closing comes before the callback. An opener that reopens the menu from inside the
      // callback is therefore not faded out by this close.
      close(now);
      // The action rides along so one opener can serve several lists.
      if (list != null) actions.chose(id, list, line.choice().id());
      return;
    }
    FriendMenu.Action action = line.row().action();
    // Submenu rows are checked before asks(), so a submenu row never raises a question.
    if (line.row().sub()) {
      showList(action, screenW, screenH, now);
      return;
    }
    // Actions that ask show a confirm question first.
    if (action.asks()) {
      ask(action, screenW, screenH, now);
      return;
    }
    String id = friendId;
    close(now);
    actions.picked(id, action);
  }

  /**
   * The naming child: the menu's rows become the back row, a separator, and a
   * text field in place of the {@code +new} row.
   */
  private void startNaming(Line fresh, int screenW, int screenH, long now) {
    naming = new StringBuilder();
    // From a submenu, index 0 is the back row. It is carried into the naming child so Back still
    // works there.
    Line back = lines.isEmpty() ? null : lines.get(0);
    lines.clear();
    float widest = Fonts.ui().width(Texts.str("people.move.name"));
    if (back != null) {
      lines.add(back);
      lines.add(null);
      widest = Math.max(widest, back.width());
    }
    // The field line keeps the +new choice, so drawRows and pick still recognise it by id. Its own
    // label is unused.
    lines.add(new Line(null, false, fresh.choice(), Texts.visual(""), widest, null, false));
    size(widest, true, screenW, screenH);
    focus = lines.size() - 1;
    lastMouseX = Integer.MAX_VALUE;
    appear(now);
    Minecraft.getInstance().getNarrator().saySystemQueued(
        Texts.tr("people.move.name"));
  }

  /** Hand a cleaned, non-empty name to the owner and close. */
  private void submitName(long now) {
    // The name is cleaned first. If nothing survives cleaning, the field stays open and nothing is
    // sent.
    String name = naming == null ? "" : FriendMenu.cleanCategoryName(naming.toString());
    if (name.isEmpty()) return; // nothing to submit: the field stays open
    String id = friendId;
    close(now);
    actions.named(id, name);
  }

  /** Typed characters go to the name field while it shows. */
  public boolean charTyped(int codepoint) {
    // Outside naming, an open menu still reports the character as consumed, so typing does not
    // reach what lies behind it.
    if (!isOpen() || naming == null || asking != null) return isOpen();
    PanelInput.usedKeyboard();
    // 167 is the section sign, which starts a formatting code.
    if (!Character.isISOControl(codepoint) && codepoint != 167) {
      // The limit counts code points, not chars: at most 24. Characters past that are dropped
      // without notice.
      if (naming.codePointCount(0, naming.length()) < NAME_MAX) {
        naming.appendCodePoint(codepoint);
      }
    }
    return true;
  }

  /** Type a whole name into the naming field, codepoint by codepoint through
   * the same path the keyboard takes. */
  public boolean typeForDriver(String text) {
    if (naming == null || !isOpen()) return false;
    // This goes through charTyped, so it gets the same filtering and length limit as real typing.
    text.codePoints().forEach(this::charTyped);
    return true;
  }

  /** The naming child is open (the field owns the keyboard). */
  public boolean naming() {
    return naming != null && isOpen();
  }

  /** Step out of a submenu to the main rows, focus back on the submenu's row. */
  private void back(int screenW, int screenH, long now) {
    naming = null;
    FriendMenu.Action was = listOf;
    showRows(-1, screenW, screenH);
    boolean byKeys = keys || PanelInput.keyboardMode();
    // Back from a submenu puts keyboard focus on the row that opened it. Pointer users get no
    // focus.
    this.focus = was != null && byKeys ? indexOf(was) : -1;
    this.lastMouseX = byKeys ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    appear(now);
  }

  /** Carry out a row by its action while the main rows show. */
  public boolean press(FriendMenu.Action action, int screenW, int screenH, long now) {
    // Only the main rows can be pressed by action: not during a question or a submenu.
    if (!isOpen() || asking != null || listOf != null) return false;
    for (int i = 0; i < lines.size(); i++) {
      Line line = lines.get(i);
      if (line != null && line.row() != null && line.row().action() == action && !line.disabled()) {
        focus = i;
        pick(i, screenW, screenH, now);
        return true;
      }
    }
    return false;
  }

  /** Carry out a submenu choice by its id while that submenu shows. */
  public boolean choose(String id, int screenW, int screenH, long now) {
    if (!isOpen() || listOf == null) return false;
    for (int i = 0; i < lines.size(); i++) {
      Line line = lines.get(i);
      if (line != null && line.choice() != null && line.choice().id().equals(id) && !line.disabled()) {
        focus = i;
        pick(i, screenW, screenH, now);
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a row carrying {@code action} is showing.
   */
  public boolean hasRow(FriendMenu.Action action) {
    return isOpen() && indexOf(action) >= 0;
  }

  /**
   * Park keyboard focus on the enabled row carrying {@code action}, if the
   * main rows are showing.
   */
  public boolean focusForDriver(FriendMenu.Action action) {
    int at = isOpen() && asking == null && listOf == null ? indexOf(action) : -1;
    // A disabled row cannot take keyboard focus.
    if (at < 0 || lines.get(at).disabled()) return false;
    focus = at;
    return true;
  }

  /** Confirm or cancel the confirm question. */
  public void answer(boolean yes, long now) {
    // This does nothing unless a question is showing on an open menu.
    if (asking == null || !isOpen()) return;
    if (yes) confirm(now);
    else close(now);
  }

  private void confirm(long now) {
    String id = friendId;
    FriendMenu.Action action = asking;
    close(now);
    if (action != null) actions.picked(id, action);
  }

  /**
   * Escape steps back or closes; Tab closes and passes the key on; the open
   * menu eats every other key.
   */
  public boolean keyPressed(KeyEvent event, int screenW, int screenH, long now) {
    if (!isOpen()) return false;
    if (event.isEscape()) {
      // One level per keystroke: the naming child steps back to its list.
      if (naming != null && listOf != null && asking == null) {
        showList(listOf, screenW, screenH, now);
      } else {
        close(now);
      }
      return true;
    }
    PanelInput.usedKeyboard();
    // While naming: Backspace edits, arrows move, Enter submits, Tab closes.
    if (naming != null && asking == null) {
      if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
        if (!naming.isEmpty()) {
          // offsetByCodePoints removes a whole surrogate pair, never half of one.
          naming.setLength(naming.offsetByCodePoints(naming.length(), -1));
        }
        return true;
      }
      if (event.isUp() || event.isDown()) {
        focus = next(focus, event.isUp() ? -1 : 1);
        sayFocus();
        return true;
      }
      if (event.isSelection() || event.isConfirmation()) {
        // Enter on the back row steps back. Space never submits, because it arrives as a typed
        // character and belongs in the name.
        if (focus >= 0 && lines.get(focus) != null && lines.get(focus).back()) {
          pick(focus, screenW, screenH, now);
        } else if (event.key() != GLFW.GLFW_KEY_SPACE) {
          submitName(now);
        }
        return true;
      }
      if (event.isCycleFocus()) {
        // Tab means leave; the menu goes with the field.
        close(now);
        // Returning false lets the Tab key go on to whatever takes focus next.
        return false;
      }
      return true; // other keys arrive as typed characters
    }
    if (asking != null) {
      // Left, Right and Tab switch between the two buttons.
      if (event.isLeft() || event.isRight() || event.isCycleFocus()) {
        // This toggles between 0 and 1. There are only ever two buttons.
        button = 1 - button;
        return true;
      }
      if (event.isSelection() || event.isConfirmation()) {
        if (button == 0) close(now);
        else confirm(now);
        return true;
      }
      return true; // eats the rest
    }
    if (event.isUp() || event.isDown()) {
      focus = next(focus, event.isUp() ? -1 : 1);
      sayFocus();
      return true;
    }
    // Left steps back out of a submenu; Right opens a submenu row.
    if (event.isLeft() && listOf != null) {
      back(screenW, screenH, now);
      return true;
    }
    // Right opens only a submenu row, and only from the main rows.
    if (event.isRight() && listOf == null && focus >= 0
        && lines.get(focus).row() != null && lines.get(focus).row().sub()) {
      pick(focus, screenW, screenH, now);
      return true;
    }
    if (event.isCycleFocus()) {
      // Tab means "go elsewhere": it takes the keyboard out.
      close(now);
      // Returning false hands Tab on after the menu closes.
      return false;
    }
    if (event.isSelection() || event.isConfirmation()) {
      // The first Enter or Space after opening by pointer only focuses. It never fires a row the
      // user has not seen highlighted.
      if (focus < 0) {
        // Nothing focused yet: the first press focuses the first row.
        focus = next(-1, 1);
        sayFocus();
      } else {
        pick(focus, screenW, screenH, now);
      }
      return true;
    }
    return true; // our menu, our inputs
  }

  /**
   * Narrate the focused row's words.
   */
  private void sayFocus() {
    if (focus < 0) return;
    Minecraft.getInstance().getNarrator().saySystemQueued(Component.literal(lines.get(focus).words()));
  }

  // -------------------------------------------------------------- draw

  public void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
    if (friendId == null) return;
    float a = alpha.value(now);
    // Below this the menu is invisible. The state is cleared only when it is fading out, not
    // during the first frames of a fade-in.
    if (a <= 0.01f) {
      // Gone for real once the fade-out has finished.
      if (alpha.target() <= 0f) {
        friendId = null;
        asking = null;
        listOf = null;
        naming = null;
      }
      return;
    }
    // The sentinel from open, showList, startNaming or back: adopt this frame's pointer as the
    // baseline, so only a later real move counts.
    if (lastMouseX == Integer.MAX_VALUE) {
      lastMouseX = mouseX;
      lastMouseY = mouseY;
    }
    boolean moved = mouseX != lastMouseX || mouseY != lastMouseY;
    lastMouseX = mouseX;
    lastMouseY = mouseY;

    // Rise a few pixels away from the anchor as it fades in; reduced motion
    // skips it.
    boolean move = alpha.target() > 0 && !reducedMotion;
    // The offset starts at 3 px and eases to 0 over IN_MS. During fade-out it is 0, so a closing
    // menu does not jump.
    float rise = move ? 3f * (1 - Ease.OUT.at(Math.min(1f, (now - shownAt) / (float) IN_MS))) : 0;

    Matrix3x2fStack m = g.pose();
    m.pushMatrix();
    // The offset is toward the anchor, so the menu moves away from it as it settles.
    m.translate(0, below ? -rise : rise);
    Draw.pushAlpha(a);
    Draw.frame(g, Frames.POPOVER, x, y, width, height);

    if (asking != null) {
      drawQuestion(g, mouseX, mouseY, now);
    } else {
      // Only an actual mouse move takes focus from the keyboard.
      if (moved && contains(mouseX, mouseY)) {
        int hit = rowAt(mouseX, mouseY);
        // A disabled row does not take focus; sweeping over it clears focus.
        if (hit >= 0 && !lines.get(hit).disabled()) {
          // A real pointer move onto an enabled row takes focus from the keyboard.
          if (hit != focus) focus = hit;
        } else {
          focus = -1;
        }
      }
      drawRows(g);
    }
    Draw.popAlpha();
    m.popMatrix();
  }

  private void drawRows(GuiGraphicsExtractor g) {
    Font ui = Fonts.ui();
    float ry = y + PAD;
    if (noteH > 0) {
      Draw.text(g, Fonts.small(), noteLine, x + NOTE_X, Fonts.centeredY(Fonts.Face.SMALL, ry + noteH / 2f), -6581341);
      ry += noteH;
    }
    for (int i = 0; i < lines.size(); i++) {
      Line line = lines.get(i);
      if (line == null) {
        // Separator: a faint hairline.
        Draw.hairline(
            g, x + PAD + EDGE, x + width - PAD - EDGE, ry + SEP_H / 2f, Theme.withAlpha(0xFFFFFF, 0.08f));
        ry += SEP_H;
        continue;
      }
      // The naming child draws a field on this row's rect.
      if (naming != null && line.choice() != null && NEW_CHOICE.equals(line.choice().id())) {
        drawNameField(g, ui, ry, i == focus);
        ry += ROW_H;
        continue;
      }
      boolean soft = line.disabled(); // disabled reads as present but soft, not error red
      // A disabled row never draws the hover frame, even when focused.
      boolean lit = i == focus && !soft;
      if (lit) Draw.frame(g, Frames.ROW_HOVER, x + PAD, ry, width - PAD * 2, ROW_H);

      boolean danger = line.danger();
      int ink = danger ? -621713 : -791587;
      int iconInk = danger ? -621713 : lit ? -791587 : -4344125;
      // Disabled rows draw at reduced alpha.
      if (soft) Draw.pushAlpha(0.45f);
      if (line.icon() != null) {
        Draw.icon(g, line.icon(), 10, x + ICON_X, ry + 2, iconInk);
      } else if (line.row() != null && !line.back()) {
        // Status rows draw a presence dot where the glyph would sit.
        drawStatusDot(g, line.row().action(), x + ICON_X + 5, ry + ROW_H / 2f);
      }
      Draw.text(g, ui, line.label(), x + TEXT_X, Fonts.centeredY(Fonts.Face.UI, ry + ROW_H / 2f), ink);
      // The right-hand mark column: the submenu arrow sits here, and a check moves one MARK_W left
      // of it when both show.
      float mark = x + width - PAD - EDGE - 8;
      boolean sub = line.row() != null && !line.back() && line.row().sub();
      if (line.checked()) {
        Draw.icon(g, Icon.CHECK, 8, sub ? mark - MARK_W : mark,
            ry + 3, -791587);
      }
      if (sub) {
        Draw.icon(g, Icon.NEXT, 8, mark, ry + 3, -6581341);
      }
      if (soft) Draw.popAlpha();
      ry += ROW_H;
    }
  }

  /** A status row's presence dot. */
  private static void drawStatusDot(
      GuiGraphicsExtractor g, FriendMenu.Action action, float cx, float cy) {
    switch (action) {
      case STATUS_ONLINE -> PresenceDot.dot(g, Presence.PLAYING, cx, cy);
      case STATUS_DND -> PresenceDot.dot(g, Presence.DND, cx, cy);
      // The invisible status is drawn as a plain grey disc rather than a presence dot.
      case STATUS_INVISIBLE -> Draw.disc(g, 5, cx, cy, -8555130);
      default -> {}
    }
  }

  private void drawNameField(GuiGraphicsExtractor g, Font ui, float ry, boolean lit) {
    float fx = x + PAD + 1;
    float fw = width - PAD * 2 - 2;
    Draw.frame(g, lit ? Frames.FIELD_FOCUS : Frames.FIELD, fx, ry, fw, ROW_H);
    float tx = fx + 5;
    float maxW = fw - 12;
    float midY = Fonts.centeredY(Fonts.Face.UI, ry + ROW_H / 2f);
    String typed = naming == null ? "" : naming.toString();
    if (typed.isEmpty()) {
      Draw.text(g, ui, Texts.visual(Texts.str("people.move.name")), tx, midY, -8555130);
      if (lit)
        Draw.fill(
            g, tx, ry + 3, tx + 1, ry + ROW_H - 3, -791587);
      return;
    }
    // Drop leading characters until the tail fits.
    String visible = typed;
    // Leading code points are dropped until the tail fits. The length guard stops the loop once a
    // single character is left.
    while (ui.width(visible) > maxW && visible.length() > 1)
      visible = visible.substring(visible.offsetByCodePoints(0, 1));
    Draw.text(g, ui, Texts.visual(visible), tx, midY, -264468);
    if (lit) {
      float cx = tx + ui.width(visible) + 1;
      Draw.fill(g, cx, ry + 3, cx + 1, ry + ROW_H - 3, -791587);
    }
  }

  private void drawQuestion(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
    float tx = x + ASK_PAD;
    float ty = y + ASK_PAD;
    Font strong = Fonts.strong();
    Font small = Fonts.small();
    for (FormattedCharSequence qline : question) {
      Draw.text(g, strong, qline, tx, Fonts.centeredY(Fonts.Face.STRONG, ty + 5f), -264468);
      ty += 10;
    }
    if (!body.isEmpty()) {
      ty += 3;
      for (FormattedCharSequence bl : body) {
        Draw.text(g, small, bl, tx, Fonts.centeredY(Fonts.Face.SMALL, ty + 4.5f), -4344125);
        ty += 9;
      }
    }

    // The buttons react to hover only while the pointer is inside the card.
    int hit = contains(mouseX, mouseY) ? buttonAt(mouseX, mouseY) : -1;
    if (hit != litButton) {
      // Hovering a button also selects it for the keyboard.
      cancelHover.animateTo(hit == 0 ? 1f : 0f, now, 120, Ease.OUT);
      confirmHover.animateTo(hit == 1 ? 1f : 0f, now, 120, Ease.OUT);
      litButton = hit;
      // Hovering a button also makes it the keyboard choice. Leaving the buttons keeps the last
      // one chosen.
      if (hit >= 0) button = hit;
    }
    float top = buttonsY();
    drawButton(
        g,
        cancelX(),
        top,
        cancelW,
        cancelLabel,
        Frames.BUTTON_SECONDARY,
        Frames.BUTTON_SECONDARY_HOVER,
        cancelHover.value(now),
        -791587,
        button == 0 && PanelInput.keyboardMode());
    // Making someone founder and starting a call use the primary style. Every other question uses
    // danger.
    if (primary(asking)) {
      drawButton(
          g,
          confirmX(),
          top,
          confirmW,
          confirmLabel,
          Frames.BUTTON_PRIMARY,
          Frames.BUTTON_PRIMARY_HOVER,
          confirmHover.value(now),
          -15069435,
          button == 1 && PanelInput.keyboardMode());
    } else {
      // Every other confirmation uses the danger style.
      float hover = confirmHover.value(now);
      // On hover the danger ink is mixed up to 35% toward the light text colour.
      int danger = Theme.mix(-621713, -264468, hover * 0.35f);
      drawButton(
          g,
          confirmX(),
          top,
          confirmW,
          confirmLabel,
          Frames.BUTTON_DANGER,
          Frames.BUTTON_DANGER_HOVER,
          hover,
          danger,
          button == 1 && PanelInput.keyboardMode());
    }
  }

  private static boolean primary(FriendMenu.Action action) {
    return action == FriendMenu.Action.MAKE_FOUNDER || action == FriendMenu.Action.CALL;
  }

  private static void drawButton(
      GuiGraphicsExtractor g,
      float x,
      float y,
      float w,
      String label,
      Frames idle,
      Frames hover,
      float hoverAmount,
      int ink,
      boolean ring) {
    Draw.frame(g, idle, x, y, w, BUTTON_H);
    // The hover frame fades in over the resting one.
    if (hoverAmount > 0f) {
      Draw.pushAlpha(hoverAmount);
      Draw.frame(g, hover, x, y, w, BUTTON_H);
      Draw.popAlpha();
    }
    if (ring) Draw.frame(g, Frames.FOCUS_16, x, y, w, BUTTON_H);
    Font ui = Fonts.ui();
    Draw.text(g, ui, label, x + (w - ui.width(label)) / 2f, Fonts.centeredY(Fonts.Face.UI, y + BUTTON_H / 2f), ink);
  }

}
