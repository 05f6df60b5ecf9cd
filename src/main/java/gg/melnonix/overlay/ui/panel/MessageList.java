package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.chat.ChatTime;
import gg.melnonix.overlay.emoji.EmojiCatalog;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.stickers.StickerArt;
import gg.melnonix.overlay.stickers.StickerMotion;
import gg.melnonix.overlay.stickers.StickerSet;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.MarkTip;
import gg.melnonix.overlay.ui.Marks;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The thread. Rows are variable height; layout happens here and only when something
 * that feeds it changed (line list, badges, width, seen mark, the clock reaching the
 * next local midnight) — never per frame. Rows carry pre-wrapped lines drawn straight
 * from the cache.
 *
 * <p>A registered sticker renders the pack's art, an unknown one a labelled placeholder,
 * a deleted one the shared deleted bubble. In crew chats ignored runs fold into a single
 * row; arrivals and days interleave into the thread in time order and take their place
 * in keyboard navigation.
 */
public final class MessageList extends PanelWidget {

  /** Bubble text inset. */
  private static final int BUBBLE_PAD_X = 6;
  /**
   * Vertical text inset inside a bubble. A bubble's height is its lines times LINE_H plus twice
   * this.
   */
  private static final int BUBBLE_PAD_Y = 4;
  /** One rendered line of body text. */
  private static final int LINE_H = 10;
  /** The small face's line height — name, meta row. */
  private static final int SMALL_H = 9;
  /** A status dot and the gap beside it. */
  private static final int DOT_LEAD = 9;
  /** Breathing room between groups. */
  private static final int GROUP_GAP = 7;
  /** The smallest space between two rows. */
  private static final int ROW_GAP = 2;
  /** A read-until divider's footprint; the bubble under it clears this. */
  private static final int DIVIDER_H = 16;
  /** A sticker tile's square. */
  public static final int STICKER = 48;
  /** The reply quote's footprint. */
  private static final int QUOTE_H = LINE_H;
  /**
   * Space between a reply quote and the bubble it answers.
   */
  private static final int QUOTE_GAP = 2;
  /**
   * Gap between a bubble and what hangs off it: chips, the strip, the tooltip, the quote's name
   * and text.
   */
  private static final int CARD_GAP = 3;
  /** One reaction chip's footprint. */
  private static final int CHIP_H = 12;
  private static final int CHIP_GAP = 3;
  /** The space between a bubble and the reactions under it. */
  private static final int CHIPS_TOP = CARD_GAP;
  /** One toolbar cell. */
  private static final int TOOL = 14;
  /**
   * Gap between toolbar cells, and the unit that action labels pad with (four of these per label).
   */
  private static final int TOOL_GAP = 2;
  /**
   * Inset around the toolbar's cells. The strip uses three of these for its own padding.
   */
  private static final int TOOL_PAD = 2;
  /** The strip's emoji cells. */
  private static final int QUICK_CELL = 22;
  /**
   * Extra space after a mid-group meta row and above a failure's actions.
   */
  private static final int META_GAP = 3;
  /** A notice row's footprint — one small line. */
  private static final int ARRIVAL_H = 14;
  /** A day row's footprint. */
  private static final int DAY_H = 14;
  /** The hover time tooltip's sentinel, in place of a reaction index. */
  private static final int TIME_TIP = -2;
  /** Top/bottom fade height. */
  private static final int FADE = 8;
  /**
   * Taken off the floating line's reserved band, because the rows already end with bottom padding.
   */
  private static final float END_PAD = 6;
  /** A new row's rise-and-fade. */
  private static final long ENTER_MS = 200;
  /** The act strip's fade in. */
  private static final long STRIP_MS = 130;
  /** The reveal flash's fade out. */
  private static final long FLASH_MS = 1100;
  /** The hover tooltip's dwell before it appears. Once one is open, moving to the next
   *  target shows it without re-waiting. */
  private static final long TOOLTIP_DELAY_MS = 280;
  /** One mouse-wheel notch. */
  private static final float WHEEL_STEP = 24;
  /** First paint after open settles instead of rising. */
  private static final long SETTLE_MS = 700;

  /** The quick emoji and how each paints in the panel font. */
  static final String[] QUICK = {
    "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2D", "\uD83D\uDD25", "\uD83D\uDE2E"
  };
  /**
   * Painted forms, index-aligned with QUICK. QUICK holds the form sent with a reaction; this array
   * holds what is drawn, narrated and matched against existing reactions.
   */
  private static final String[] QUICK_SHOWN = new String[QUICK.length];

  static {
    // Built once per class load. Every later use reads these strings, never re-derives them.
    for (int i = 0; i < QUICK.length; i++) QUICK_SHOWN[i] = Protocol.plain(QUICK[i], 8);
  }

  /** The edit window: fifteen minutes from send. */
  static final long EDIT_WINDOW_MS = 15 * 60 * 1000L;

  /** The delete window: a week from send. */
  static final long DELETE_WINDOW_MS = 7 * 24 * 60 * 60 * 1000L;

  /** Strip cell kinds past the quick emoji. */
  private static final int CELL_MORE = 100;
  private static final int CELL_REPLY = 101;
  private static final int CELL_EDIT = 102;
  private static final int CELL_DELETE = 103;
  private static final int CELL_COPY = 104;
  private static final int CELL_REPORT = 105;

  /** The toolbar's kinds, left to right. */
  private static final int TOOL_REACT = 0;
  private static final int TOOL_REPLY = 1;
  private static final int TOOL_MORE = 2;

  /**
   * Height of a failure row's action buttons.
   */
  private static final int ACTION_H = 14;

  /**
   * Gap above the floating line. It feeds floatRoom in setFloatingLine.
   */
  private static final int ACTION_GAP = 2;

  private final Actions actions;

  /** What the thread's controls do. */
  public interface Actions {
    /** Re-send the failed line unchanged. */
    void retry(OverlayState.ChatLine line);

    /** Re-show the failed draft in the composer to rewrite it. */
    void rewrite(OverlayState.ChatLine line);

    /**
     * Drop a failed line without resending.
     */
    void discard(OverlayState.ChatLine line);

    /**
     * Start a reply to this line in the composer.
     */
    void reply(OverlayState.ChatLine line);

    /** @param added true to add, false to remove. */
    void react(OverlayState.ChatLine line, String emoji, String shown, boolean added);

    /** The strip's more cell: open the full reaction picker for this line. */
    default void moreReactions(OverlayState.ChatLine line) {}

    /**
     * The trusted flag travels with the link span from layout; the list itself does no checking.
     */
    void openLink(String url, boolean trusted);

    /** Open the person menu at a screen point; {@code keys} is true when the keyboard
     *  opened it. */
    default void person(String id, String name, String badge, PersonMenu.Anchor at, boolean keys) {}

    /** Open the editor for this line. */
    default void edit(OverlayState.ChatLine line) {}

    /** Delete this line. */
    default void delete(OverlayState.ChatLine line) {}

    /** Copy the line's text. Room messages only. */
    default void copy(OverlayState.ChatLine line) {}

    /** Report this line. */
    default void report(OverlayState.ChatLine line) {}
  }

  /** One laid-out row. Bubble geometry is relative to {@link #y}. */
  private static final class Row {
    /**
     * Row kind follows which field is set: line for a message, day for a day label, fold for a
     * folded run (arrival set too), otherwise arrival alone for a join notice.
     */
    OverlayState.ChatLine line;
    /** The day row's words; non-null and {@link #line} null makes this a day row. */
    FormattedCharSequence day;
    float dayW;
    boolean mine;
    // Crew header.
    FormattedCharSequence name;
    float nameW;
    TagChip chip;
    int lead;
    /** The sender's marks. */
    List<OverlayState.MarkDef> marks = List.of();
    /** Non-null and {@link #line} null makes this an arrival or fold row. */
    FormattedCharSequence arrival;
    float arrivalW;
    /** The notice's words — what the narrator reads. */
    net.minecraft.network.chat.Component arrivalWords;
    List<FormattedCharSequence> text;
    // Geometry, top-down from the row.
    float y;
    float height;
    float bubbleTop;
    float bubbleW;
    float bubbleH;
    // Meta row: time, edited, seen, delivery.
    boolean meta;
    FormattedCharSequence time;
    float timeW;
    /** The word after the time. */
    FormattedCharSequence edited;
    boolean seen;
    float metaTop;
    float metaWidth;
    /** Drives the delivery glyph. */
    OverlayState.Delivery delivery;
    /** The failure note and its actions. */
    FormattedCharSequence reason;
    float reasonW;
    boolean rewrite;
    FormattedCharSequence firstAction;
    FormattedCharSequence secondAction;
    float firstActionX;
    float firstActionW;
    float secondActionX;
    float secondActionW;
    float actionsY;
    /** This is the read-until row: a rule and its word sit above the bubble. */
    boolean divider;
    /** When this row first appeared, for the rise-and-fade (0 = known). */
    long appearedAt;
    /** A reply quote: the parent's nick and clipped text. */
    boolean quote;
    float quoteTop;
    FormattedCharSequence quoteName;
    float quoteNameW;
    FormattedCharSequence quoteText;
    float quoteW;
    /** Missing and deleted parents render quiet. */
    boolean quoteQuiet;
    /** The parent's id — a click reveals and highlights it; null leaves it inert. */
    String quoteTarget;
    /** A sticker's pack entry. */
    StickerSet.Sticker sticker;
    boolean unknownSticker;
    /** A link card's site and title line. */
    FormattedCharSequence cardSite;
    float cardTitleX;
    FormattedCharSequence cardTitle;
    float chipsTop;
    /** Reaction chips: how many, and where each starts. */
    int chips;
    float[] chipX;
    float[] chipY;
    float[] chipW;
    /** Each chip's emoji and its count, painted apart so the count takes the small face. */
    FormattedCharSequence[] chipEmoji;
    FormattedCharSequence[] chipCount;
    float[] chipEmojiW;
    /** Where each wrapped line's links sit, bubble-local. */
    List<Texts.LinkSpan> links = List.of();
    /** The server will act on this row: it is persisted, sent and not deleted. */
    boolean actionable;
    /** A folded run's key: its head's id, or empty when it has none. */
    String fold;
    OverlayState.ChatLine foldLine;
    /** Where the fold row's Show button sits. */
    FormattedCharSequence foldAction;
    float foldActionX;
    float foldActionW;
  }

  /**
   * Paint and time order. selected, hoverRow, stripRow and tooltipRow index into it; each relayout
   * either remaps them by line identity or resets them.
   */
  private final List<Row> rows = new ArrayList<>();
  /** Message ids already laid out — so a row that is new this pass rises. */
  private final Set<String> known = new HashSet<>();
  /** Pose scratch for sticker motion, reused every frame. */
  private final float[] pose = new float[6];
  /** Folded runs the player chose to show, keyed by their head's id. */
  private final Set<String> revealed = new HashSet<>();
  /** Where keyboard selection goes after the re-layout an unfold triggers. */
  private OverlayState.ChatLine revealedLine;
  /** The shared hover tooltip for badges. */
  private final BadgeBubble bubble = new BadgeBubble();
  /** Presence lookup, handed in per refresh. */
  private Function<String, Presence> presenceOf = id -> Presence.OFFLINE;
  private final MarkTip markTip = new MarkTip();
  private String conversation;
  private boolean crew;
  private boolean room;
  /**
   * -1 means nothing laid out yet (forces a pass); -2 marks the empty state with no conversation.
   */
  private int laidOutRevision = -1;
  /** The badge map's revision last laid out against. */
  private int laidOutBadges = -1;
  private int laidOutWidth = -1;
  private int laidOutHeight = -1;
  /**
   * The seen mark last laid out. A change moves the "seen" word to another row.
   */
  private long laidOutSeen = -1;
  /** The next moment a laid-out label can change: the next local midnight or a pending
   *  row's timeout. */
  private long nextTimeout = Long.MAX_VALUE;

  /** The unread count frozen at open; it places the read line. */
  private int unreadAtOpen;
  private OverlayState.ChatLine dividerLine;

  /** Laid-out thread height, including the floating line's room. */
  private float contentHeight;
  /** Rows' bottom in content coordinates. */
  private float rowsEnd;

  /**
   * Its value is the content y shown at the list's top edge. It may go negative when content is
   * shorter than the list.
   */
  private final Spring scroll = Spring.snappy(0);
  /** The bottom band's height; content may scroll this far past its end. */
  private float floatRoom;
  /** Stuck to the bottom: new content scrolls itself along. */
  private boolean pinned = true;
  /**
   * Until this moment, refresh treats every pass as the first, so history loading in just after
   * open snaps instead of animating.
   */
  private long settleUntil;
  /** The "new below" pill is up. */
  private boolean newBelow;
  /**
   * Set by layout when a row new to this pass lies below the last known row. refresh turns it into
   * the pill only for an unpinned view.
   */
  private boolean arrivedBelow;

  /** The floating status line's height; 0 = gone. */
  private int floatLineH;

  /** The floating line's current visibility. */
  private float floatShown;

  /** Where the band's top edge sits, screen y — set by draw, read by hit tests. */
  private float visibleBottom = Float.MAX_VALUE;
  private boolean reducedMotion;
  private long lastFrame;

  private Component lastNarration = Component.empty();

  /** Words built once per layout pass and shared by every row. */
  private String deletedText = "";
  private String removedText = "";
  private FormattedCharSequence editedWord = FormattedCharSequence.EMPTY;
  private float editedW;
  private FormattedCharSequence seenWord = FormattedCharSequence.EMPTY;
  private float seenW;
  private FormattedCharSequence dividerWord = FormattedCharSequence.EMPTY;
  private float dividerW;
  private FormattedCharSequence newBelowWord = FormattedCharSequence.EMPTY;
  private float newBelowWidth;
  /** The empty state's wrapped lines, rebuilt only when the words or width change. */
  private final List<FormattedCharSequence> emptyLines = new ArrayList<>(3);
  private final List<Float> emptyWidths = new ArrayList<>(3);

  /** Rebuild the empty-thread lines. */
  private void setEmpty(String words, net.minecraft.client.gui.Font small) {
    emptyLines.clear();
    emptyWidths.clear();
    // At least 60 units wide, so a very narrow list still wraps, and at most three lines.
    for (FormattedCharSequence line : Texts.wrap(small, words, Math.max(60, getWidth() - 16), 3)) {
      emptyLines.add(line);
      emptyWidths.add((float) small.width(line));
    }
  }

  /** The quick row as painted in the strip. */
  private final FormattedCharSequence[] quickLines = new FormattedCharSequence[QUICK.length];

  private boolean canReply;
  private boolean canReact;
  private boolean canEdit;
  private boolean canDelete;
  /** The full emoji picker is available in the current language. */
  private boolean morePicker;
  private FormattedCharSequence editWord = FormattedCharSequence.EMPTY;
  private float editW;
  private FormattedCharSequence deleteWord = FormattedCharSequence.EMPTY;
  private float deleteW;
  private FormattedCharSequence copyWord = FormattedCharSequence.EMPTY;
  private float copyW;
  private FormattedCharSequence reportWord = FormattedCharSequence.EMPTY;
  private float reportW;
  /**
   * Starts true so the first empty-state check compares against a real value. refresh and layout
   * keep it in step with Texts.turkish().
   */
  private boolean turkish = true;

  /** What the pointer is over. */
  private int hoverRow = -1;
  private int hoverChip = -1;
  private int hoverTool = -1;
  /** The pointer is on a badge chip, the badge bubble or a mark. */
  private boolean hoverTag;
  private int hoverCell = -1;
  private boolean hoverQuote;
  /** The pointer is on a link token. */
  private boolean hoverLink;
  /** Keyboard-selected row. */
  private int selected = -1;
  /** The row whose act strip is open, and where the keyboard sits on it. */
  private int stripRow = -1;
  private int stripFocus;
  /** Each quick emoji's width in the UI face. */
  private final float[] quickW = new float[QUICK.length];
  private long stripOpenedAt;
  /** The strip's line — kept by identity so a re-layout finds it again. */
  private OverlayState.ChatLine stripLine;
  /** The reveal flash's target and start. */
  private OverlayState.ChatLine flashLine;
  private long flashAt;
  /** The tooltip's row and chip (or {@link #TIME_TIP}). */
  private int tooltipRow = -1;
  private int tooltipChip = -1;
  /** When the tooltip target last changed. */
  private long tooltipSince;

  /** When the last tooltip's target closed; a new one within 400ms opens without the dwell. */
  private long tooltipClosedAt;

  /** The tooltip's lines and measured width. */
  private List<FormattedCharSequence> tooltip = List.of();
  private float tooltipW;

  public MessageList(Actions actions) {
    super(0, 0, 100, 100, Texts.tr("chat.list"));
    this.actions = actions;
    for (int i = 0; i < QUICK.length; i++) quickLines[i] = Texts.visual(QUICK_SHOWN[i]);
  }

  public void setReducedMotion(boolean value) {
    reducedMotion = value;
    bubble.setReducedMotion(value);
  }

  /** Drop any live badge bubble and mark tip. */
  public void dismissBubble() { bubble.dismiss(now()); markTip.track(null,null,0,0,now()); }

  /** Close a live badge bubble; true if one was closed. */
  public boolean closeBubble() { return bubble.close(now()); }

  /** The centre of the newest visible badge chip of this sender, or null. */
  public float[] chipCenter(String from) {
    // Newest first, so the chip returned is the most recent one on screen for that sender.
    for (int i = rows.size() - 1; i >= 0; i--) {
      Row row = rows.get(i);
      if (row.chip == null || row.line == null || !row.line.from.equals(from)) continue;
      // Screen y of the name line's centre. It sits under a divider when the row carries one.
      float cy = getY() + row.y - scroll.value() + (row.divider ? DIVIDER_H : 0) + SMALL_H / 2f;
      // Chips within 8 units of the top edge, or of the floating band, count as off screen.
      if (cy <= getY() + 8 || cy >= Math.min(getY() + getHeight(), visibleBottom) - 8) continue;

      return new float[] { getX() + 1 + row.chip.width / 2f, cy };
    }

    return null;
  }

  public void drawBubble(GuiGraphicsExtractor g, long now, float panelLeft, float left, float top, float right, float bottom) {
    if (visible) bubble.draw(g, now, panelLeft, left, top, right, bottom);
  }

  /** The live bubble's footprint. */
  public boolean bubbleContains(double mx, double my) { return visible && bubble.contains(mx, my); }

  /** The floating status line's height (0 = none): reserves a band at the thread's bottom
   *  the rows scroll under, and keeps a pinned view at the bottom. */
  public void setFloatingLine(int height) {
    floatLineH = Math.max(0, height);
    // Room the content may scroll past its end: height + 3 + 2 - 6, so a 12-tall line reserves 11.
    // No line reserves 0.
    float alloc = height <= 0 ? 0 : Math.max(0, height + META_GAP + ACTION_GAP - END_PAD);
    // An unchanged band leaves scroll alone, so this can be called every frame.
    if (alloc == floatRoom) return;
    floatRoom = alloc;
    if (rows.isEmpty()) return;
    // Same formula as the end of layout, applied without a full relayout.
    contentHeight = rowsEnd + 4 + floatRoom;
    if (pinned) scroll.snap(maxScroll());
  }

  /** The floating line's current visibility (0..1). */
  public void setFloatingShown(float a) { floatShown = a; }

  /** Losing focus closes the strip and clears the selection. */
  @Override
  public void setFocused(boolean focused) {
    // super runs first, so focus state is current before the strip and selection are cleared.
    super.setFocused(focused);
    if (!focused) {
      closeStrip();
      selected = -1;
    }
  }

  public String conversation() {
    return conversation;
  }

  /** The strip is open. */
  public boolean stripOpen() {
    return stripRow >= 0;
  }

  /** A row is selected. */
  public boolean hasSelection() {
    return selected >= 0;
  }

  /** Close the deepest thing open: the strip, then the selection. */
  public boolean dismiss() {
    if (stripRow >= 0) {
      closeStrip();
      return true;
    }

    if (selected >= 0) {
      selected = -1;
      return true;
    }

    return false;
  }

  /**
   * Switching conversations drops every row, id and unfold, and forces a fresh layout on the next
   * refresh.
   */
  public void open(String conv, boolean crewChat, int unread) {
    conversation = conv;
    room = Protocol.roomConversation(conv);
    // Rooms count as crew for folding, names and arrivals.
    crew = crewChat || room;
    // A negative count is treated as no unread, so no divider is placed.
    unreadAtOpen = Math.max(0, unread);
    dividerLine = null;
    laidOutRevision = -1;
    known.clear();
    rows.clear();
    revealed.clear();
    revealedLine = null;
    pinned = true;
    newBelow = false;
    selected = -1;
    closeStrip();
    flashLine = null;
    // Opens the 700 ms window in which passes snap instead of animating.
    settleUntil = now() + SETTLE_MS;
    bubble.dismiss(now());
  }

  /**
   * Cheap to call every frame: layout runs only when the line list, the width, the
   * seen mark, the badges or a timeout changed.
   */
  public void refresh(OverlayState state, long now) {
    presenceOf = state::presenceOf;
    OverlayState.Conversation current = state.conversation(conversation);
    // Replies, reactions and edits all need a writable conversation, a connection and the chat
    // feature.
    boolean writable = current != null && current.writable() && state.online() && state.has("chat");
    canReply = !room && writable && state.has("replies");
    canReact = !room && writable && state.has("reactions");
    canEdit = !room && writable && state.chat3();
    // Delete does not need writable: it only needs the conversation and a connection, plus room
    // mode or chat3.
    canDelete = current != null && state.online() && (room || state.chat3());
    // With no conversation only the empty state is kept.
    if (conversation == null) {
      rows.clear();
      contentHeight = 0;
      // The empty state follows the language and the width.
      boolean tr = Texts.turkish();
      // -2 marks the empty state as built. A language or width change rebuilds it.
      if (laidOutRevision != -2 || tr != turkish || getWidth() != laidOutWidth) {
        turkish = tr;
        setEmpty(Texts.str("chat.none"), Fonts.small());
        laidOutRevision = -2;
        laidOutWidth = getWidth();
      }

      return;
    }

    int revision = state.lineRevision(conversation);
    long seen = current == null ? 0 : current.seen();
    // A height-only resize changes no row, only where the bottom is.
    if (getHeight() != laidOutHeight) {
      laidOutHeight = getHeight();
      if (pinned) scroll.snap(maxScroll());
    }

    // Every input that feeds layout is compared here. Any change, or reaching nextTimeout, forces
    // a pass.
    if (revision == laidOutRevision
        && getWidth() == laidOutWidth
        && seen == laidOutSeen
        && now < nextTimeout
        && state.badgeRevision() == laidOutBadges) return;

    // Recorded before layout, so a badge change during the pass triggers another next frame.
    laidOutBadges = state.badgeRevision();
    // A conversation not yet laid out does not animate its history in.
    boolean first = laidOutRevision == -1 || now < settleUntil;
    // A list that was empty before this pass snaps to its new position instead of gliding from
    // nothing.
    boolean wasEmpty = rows.isEmpty();
    float oldTop = scroll.value();
    // The selected message survives the rebuild by identity.
    OverlayState.ChatLine keepSelected = selected >= 0 && selected < rows.size()
        ? rows.get(selected).line : null;
    layout(state, now, first, seen);
    laidOutRevision = revision;
    laidOutWidth = getWidth();
    laidOutSeen = seen;
    // -1 if the selected line is no longer in the thread.
    selected = keepSelected == null ? -1 : indexOf(keepSelected);
    // After an unfold, the keyboard selection moves to the run's head line, overriding the kept
    // one.
    if (revealedLine != null) {
      selected = indexOf(revealedLine);
      revealedLine = null;
    }

    // The strip follows its line. It closes if the line vanished or is no longer one the server
    // will act on.
    if (stripLine != null) {
      stripRow = indexOf(stripLine);
      if (stripRow < 0 || !rows.get(stripRow).actionable) closeStrip();
    }

    float max = maxScroll();
    // A first pass shows the bottom when pinned. Otherwise it keeps the old top, clamped to the
    // new end.
    if (first || wasEmpty) {
      scroll.snap(pinned ? max : Math.min(max, oldTop));
      return;
    }

    if (pinned) {
      // Glide from where the view was to the new bottom.
      if (reducedMotion) scroll.snap(max);
      else {
        // Start from the old position, clamped, so the spring glides to the new bottom instead of
        // jumping.
        scroll.snap(Math.min(oldTop, max));
        scroll.setTarget(max);
      }
      return;
    }

    // With reduced motion, clamping alone handles content that shrank under an unpinned view.
    if (reducedMotion) scroll.snap(Math.min(max, oldTop));
    // New content does not move the viewer; it raises the pill instead.
    if (arrivedBelow) newBelow = true;
  }

  private int indexOf(OverlayState.ChatLine line) {
    // Identity comparison: a line is found only if it is the same object the state handed in.
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).line == line) return i;

    return -1;
  }

  private float maxScroll() {
    // Negative when content is shorter than the list. minScroll then returns the same value, so
    // short threads sit at the panel's bottom.
    return contentHeight - getHeight();
  }

  private float minScroll() {
    return Math.min(0, maxScroll());
  }

  private float clampScroll(float target) {
    return Math.max(minScroll(), Math.min(maxScroll(), target));
  }

  private void layout(OverlayState state, long now, boolean first, long seen) {
    Font ui = Fonts.ui();
    Font small = Fonts.small();
    // Lets a language change re-word the list at the next refresh.
    turkish = Texts.turkish();

    // Quick emoji are measured in the UI face; the strip draws them at twice this width.
    for (int i = 0; i < QUICK.length; i++) quickW[i] = ui.width(QUICK_SHOWN[i]);

    for (int i = 0; i < QUICK.length; i++) {
      quickLines[i] = Texts.visual(QUICK_SHOWN[i]);
    }

    // Words built once per pass, not per row per frame.
    deletedText = Texts.str("chat.deleted");
    removedText = Texts.str("room.removed");
    String copyWords = Texts.str("chat.copy");
    copyWord = Texts.visual(copyWords);
    copyW = small.width(copyWords) + TOOL_GAP * 4;
    String reportWords = Texts.str("chat.report");
    reportWord = Texts.visual(reportWords);
    reportW = small.width(reportWords) + TOOL_GAP * 4;
    String edited = Texts.str("chat.edited");
    editedWord = Texts.visual(edited);
    editedW = small.width(edited);
    String seenWords = Texts.str("chat.seen");
    seenWord = Texts.visual(seenWords);
    seenW = small.width(seenWords);
    String divider = Texts.str("chat.divider");
    dividerWord = Texts.visual(divider);
    dividerW = small.width(divider);
    String below = Texts.str("chat.new_below");
    newBelowWord = Texts.visual(below);
    newBelowWidth = small.width(below) + 16 + 6;
    String editWords = Texts.str("chat.edit");
    editWord = Texts.visual(editWords);
    editW = small.width(editWords) + TOOL_GAP * 4;
    String deleteWords = Texts.str("chat.delete");
    deleteWord = Texts.visual(deleteWords);
    deleteW = small.width(deleteWords) + TOOL_GAP * 4;
    // The full picker cell appears only when the catalog has the current language.
    morePicker = EmojiCatalog.available(turkish ? "tr" : "en");
    // Rebuilt every pass because room and direct chats use different empty words.
    setEmpty(Texts.str(room ? "room.empty" : "chat.empty"), small);
    rows.clear();

    ZoneId zone = ZoneId.systemDefault();
    ChatTime.Words words = Texts::str;
    long wall = System.currentTimeMillis();
    // Carries the wall-clock distance to the next local midnight onto the now clock, so day labels
    // refresh when the date changes.
    nextTimeout = now + (ChatTime.nextDay(wall, zone) - wall);

    int width = getWidth();
    // A bubble takes at most 78% of the width, and never less than 60. A 200-wide list gives 156,
    // leaving 144 for text.
    int maxBubble = Math.max(60, Math.round(width * 0.78f));
    int textMax = maxBubble - BUBBLE_PAD_X * 2;
    List<OverlayState.ChatLine> lines = new ArrayList<>(state.lines(conversation));
    // Only direct chats carry the seen mark.
    OverlayState.ChatLine seenLine = crew ? null : OverlayState.seenLine(lines, seen);

    // The read line is placed once, on the pass the conversation opened on.
    if (first) dividerLine = unreadAtOpen > 0 ? OverlayState.firstUnread(lines, unreadAtOpen) : null;

    // -1 when the divider's line has left the list, which removes the divider.
    int dividerAt = dividerLine == null ? -1 : lines.indexOf(dividerLine);

    StickerSet set = StickerSet.get();
    List<OverlayState.Arrival> joins = crew ? state.arrivals(conversation) : List.of();
    int nextJoin = 0;
    // Top padding; layout adds 4 more below the last row.
    float y = 4;
    Row previous = null;
    // Collects this pass's keys. It replaces known at the end, so ids that left the thread drop
    // out.
    Set<String> seenIds = new java.util.HashSet<>();
    int lastKnown = -1;
    int lastArrival = -1;
    long lastDay = Long.MIN_VALUE;

    for (int i = 0; i < lines.size(); i++) {
      OverlayState.ChatLine line = lines.get(i);
      OverlayState.ChatLine next = i + 1 < lines.size() ? lines.get(i + 1) : null;

      // Notices and days stand in the timeline at their own moments.
      while (nextJoin < joins.size() && joins.get(nextJoin).at() <= line.at) {
        OverlayState.Arrival join = joins.get(nextJoin++);
        long joinDay = ChatTime.day(join.at(), zone);
        if (joinDay != lastDay) {
          y = addDay(ChatTime.dayLine(join.at(), wall, zone, words), joinDay, y, previous != null, small, first, now, seenIds);
          previous = rows.get(rows.size() - 1);
          lastDay = joinDay;
        }
        y = addJoin(join, y, previous != null, small, first, now, seenIds);
        previous = rows.get(rows.size() - 1);
      }
      long day = ChatTime.day(line.at, zone);
      if (day != lastDay) {
        y = addDay(ChatTime.dayLine(line.at, wall, zone, words), day, y, previous != null, small, first, now, seenIds);
        previous = rows.get(rows.size() - 1);
        lastDay = day;
      }

      // In crew chats an ignored run folds into one row, unless it continues a run that is
      // already shown or the player unfolded it.
      boolean continuing = previous != null && previous.line != null
          && previous.line.ignored && sameSender(previous.line, line);
      // The revealed check uses the run head's key, the same key unfold stores.
      if (crew && line.ignored && !continuing && !revealed.contains(runHead(line))) {
        int run = 1;
        while (i + run < lines.size()) {
          OverlayState.ChatLine more = lines.get(i + run);
          // A run ends at an unignored line, another sender or a new day.
          if (!more.ignored || !sameSender(more, line) || ChatTime.day(more.at, zone) != day) break;

          // A join notice at its moment closes the run too.
          if (nextJoin < joins.size() && joins.get(nextJoin).at() <= more.at) break;

          run++;
        }
        // Every line in the run is marked known, so unfolding it does not animate them in as new.
        for (int k = 0; k < run; k++) {
          String id = runHead(lines.get(i + k));
          if (id != null) seenIds.add(id);
        }

        y = addFold(line, run, y, previous != null, small, first, now, seenIds);
        previous = rows.get(rows.size() - 1);
        // Steps past the folded lines. The loop's own increment lands on the line after the run.
        i += run - 1;
        continue;
      }

      // A join due before the next line ends this group, so the current line carries its meta row.
      boolean joinNext = next != null && nextJoin < joins.size() && joins.get(nextJoin).at() <= next.at;

      Row row = new Row();
      row.line = line;
      row.mine = line.mine;
      row.delivery = line.deliveryAt(wall);

      // A pending row expires 10s after sending: request a re-layout then.
      if (row.delivery == OverlayState.Delivery.PENDING) nextTimeout = Math.min(nextTimeout, now + line.createdAt + 10_000L + 1L - wall);

      // A new group starts after a notice or day, on a different side or sender, at the divider,
      // or across a time gap ChatTime rejects.
      boolean newGroup = previous == null || previous.line == null || previous.mine != line.mine
          || !previous.line.from.equals(line.from)
          || i == dividerAt
          || !ChatTime.together(previous.line.at, line.at, zone);

      // Mirror of newGroup, looking forward to decide whether this line carries the meta row.
      boolean lastOfGroup = next == null || joinNext || next.mine != line.mine || !next.from.equals(line.from)
          || i + 1 == dividerAt || !ChatTime.together(line.at, next.at, zone);

      // The read-until divider sits above this bubble.
      if (i == dividerAt && i > 0) {
        row.divider = true;
        y += 2;
      }

      // ROW_GAP was already added after the previous row, so a group break totals GROUP_GAP, 7
      // units.
      if (newGroup && previous != null) y += GROUP_GAP - ROW_GAP;
      row.y = y;
      // Everything below starts under the divider's 16 units; row.y stays at the divider's top.
      if (row.divider) y += DIVIDER_H;

      // Marks are fetched for every partner line in crew chats. Only group heads draw them, but
      // narration reads them on every line.
      if (crew && !line.mine) row.marks = state.marks(line.marks);

      // The name header appears only on a group's first line, and never for the player's own
      // lines.
      if (crew && !line.mine && newGroup) {
        row.chip = TagChip.of(state.badge(line.badge), 8);
        row.lead = DOT_LEAD;
        // The name fits in what the dot, chip and marks leave of the bubble width.
        String fitted = Texts.fit(small, line.from, Math.round(maxBubble - row.lead - TagChip.room(row.chip) - Marks.room(row.marks)));
        row.name = Texts.visual(fitted);
        row.nameW = small.width(fitted);
        // One small line plus a one-unit gap.
        y += SMALL_H + 1;
      }

      // The quote sits above the bubble it answers.
      if (line.reply != null && !line.deleted) {
        layoutQuote(row, line.reply, set, small, maxBubble);
        // Stored relative to row.y, like all row geometry.
        row.quoteTop = y - row.y;
        y += QUOTE_H + QUOTE_GAP;
      }

      row.bubbleTop = y - row.y;
      if (line.deleted) {
        // removed picks the room's removal wording over the ordinary deleted wording.
        String gone = line.removed ? removedText : deletedText;
        row.text = List.of(Texts.visual(gone));
        row.bubbleW = small.width(gone) + BUBBLE_PAD_X * 2;
        row.bubbleH = SMALL_H + BUBBLE_PAD_Y * 2;
      } else if (line.sticker != null) {
        // A lookup miss leaves sticker null and sets unknownSticker, which takes the placeholder
        // branch when drawn.
        row.sticker = set.find(line.sticker);
        row.unknownSticker = row.sticker == null;
        // An unknown sticker gets a labelled placeholder.
        row.text = row.unknownSticker ? List.of(Texts.visual(Texts.str("chat.sticker"))) : List.of();
        row.bubbleW = STICKER;
        row.bubbleH = STICKER;
      } else {
        layoutText(row, line, ui, small, textMax);
      }
      y += row.bubbleH;

      // Chips hang off the bubble's bottom edge.
      if (!line.reactions.isEmpty() && !line.deleted) {
        y += CHIPS_TOP;
        row.chipsTop = y - row.y;
        y += layoutChips(row, line.reactions, ui, small, maxBubble);
      }

      // The meta row follows the group's last line; a failed, pending, edited or seen row
      // always carries its own.
      boolean failed = row.delivery == OverlayState.Delivery.FAILED;
      row.seen = line == seenLine;
      // A mid-group line still gets its own meta row when it is not plainly sent, was edited, or
      // holds the seen mark.
      row.meta = lastOfGroup || row.delivery != OverlayState.Delivery.SENT || (line.edited && !line.deleted) || row.seen;
      if (row.meta) {
        String time = ChatTime.clock(line.at, zone);
        row.time = Texts.visual(time);
        row.timeW = small.width(time);
        row.edited = line.edited && !line.deleted ? editedWord : null;
        // Seen replaces the delivery glyph. The 11 is the 8-unit glyph plus 3 units of spacing,
        // used only on the player's own rows.
        row.metaWidth = row.timeW + (row.edited == null ? 0 : editedW + TOOL_GAP * 2) + (row.seen ? seenW + TOOL_GAP * 2 : line.mine ? 11 : 0);
        y += 2;
        row.metaTop = y - row.y;
        y += SMALL_H;
      }

      if (failed) {
        String reason = line.failureAt(wall);
        String why = failureText(reason, line.failureRule);
        row.reason = Texts.visual(why);
        row.reasonW = small.width(why);
        // A sticker has no text to rewrite.
        row.rewrite = isRewrite(reason) && line.sticker == null;
        String firstWords = Texts.str(row.rewrite ? "chat.rewrite" : "chat.retry");
        String secondWords = Texts.str("chat.discard");
        row.firstAction = Texts.visual(firstWords);
        row.secondAction = Texts.visual(secondWords);
        row.firstActionW = small.width(firstWords) + TOOL_GAP * 4;
        row.secondActionW = small.width(secondWords) + TOOL_GAP * 4;
        // Measured leftward from the right edge. Discard ends flush right, and Rewrite or Retry
        // sits 2 units to its left.
        row.secondActionX = row.secondActionW;
        row.firstActionX = row.secondActionW + 2 + row.firstActionW;
        // Leaves one line for the reason, drawn just under the meta row, before the buttons.
        y += LINE_H + META_GAP;
        row.actionsY = y;
        y += CHIP_H;
      }

      // Actionable = one the server will act on. Room messages have no sid, so the id
      // is what a room row waits for.
      row.actionable = !line.deleted && (room ? line.id != null : line.sid > 0) && row.delivery == OverlayState.Delivery.SENT;
      row.height = y - row.y;

      // Same key order as runHead, clientId before id.
      String id = line.clientId != null ? line.clientId : line.id;

      if (id != null) {
        seenIds.add(id);
        if (known.contains(id)) lastKnown = i;
        else if (!first) {
          row.appearedAt = now;
          lastArrival = i;
        }
      }

      rows.add(row);
      // A mid-group meta row gets extra air before the next bubble.
      y += ROW_GAP + (row.meta && !lastOfGroup ? META_GAP : 0);
      previous = row;
    }

    // A notice or day that follows the last line still stands in the thread.
    while (nextJoin < joins.size()) {
      OverlayState.Arrival join = joins.get(nextJoin++);
      long joinDay = ChatTime.day(join.at(), zone);

      if (joinDay != lastDay) {
        y = addDay(ChatTime.dayLine(join.at(), wall, zone, words), joinDay, y, previous != null, small, first, now, seenIds);
        previous = rows.get(rows.size() - 1);
        lastDay = joinDay;
      }

      y = addJoin(join, y, previous != null, small, first, now, seenIds);
      previous = rows.get(rows.size() - 1);
    }

    known.clear();
    known.addAll(seenIds);
    // True only when some row new to this pass sits after every row already known, meaning the
    // addition was below.
    arrivedBelow = lastArrival > lastKnown;
    rowsEnd = y;
    // Zero keeps an empty thread unscrollable.
    contentHeight = rows.isEmpty() ? 0 : y + 4 + floatRoom;
    lastNarration = rows.isEmpty() ? Texts.tr(room ? "room.empty" : "chat.empty") : narrationOf(rows.get(rows.size() - 1));
    // The tooltip's indices were measured against the old rows.
    tooltipRow = -1;
  }

  /** The run's identity: its head's clientId, or its id. */
  private static String runHead(OverlayState.ChatLine line) {
    return line.clientId != null ? line.clientId : line.id;
  }

  /** Same sender: by uuid when both have one, else by display name. */
  private static boolean sameSender(OverlayState.ChatLine a, OverlayState.ChatLine b) {
    return a.by != null && b.by != null ? a.by.equals(b.by) : a.from.equals(b.from);
  }

  /** A folded run's row: its count with a Show button to its right. */
  private float addFold(OverlayState.ChatLine line, int count, float y, boolean gapBefore, Font small, boolean first, long now, Set<String> seenIds) {
    float top = y + (gapBefore ? GROUP_GAP - ROW_GAP : 0);
    Row row = new Row();
    String words = count == 1
        ? Texts.str("chat.ignored.one")
        : Texts.str("chat.ignored.many", count);
    String show = Texts.str("chat.ignored.show");
    float showW = small.width(show) + TOOL_GAP * 4;
    String fitted = Texts.fit(small, words, Math.max(20, Math.round(getWidth() - showW - 10)));
    row.arrival = Texts.visual(fitted);
    row.arrivalW = small.width(fitted);
    row.arrivalWords = Texts.tr("chat.ignored.narration", words);
    // The fold key stays non-null even without an id, so a fold row is always recognisable by fold
    // != null.
    row.fold = runHead(line) == null ? "" : runHead(line);
    row.foldLine = line;
    row.foldAction = Texts.visual(show);
    row.foldActionW = showW;
    // The Show button starts 1 unit in, after the count text and a 4-unit gap.
    row.foldActionX = 1 + row.arrivalW + TOOL_GAP * 2;
    row.y = top;
    row.height = ARRIVAL_H;
    String key = "fold:" + row.fold;
    seenIds.add(key);
    // A fold appears without animation on the opening pass or when its key was already known.
    if (!known.contains(key) && !first) row.appearedAt = now;
    rows.add(row);
    return top + ARRIVAL_H + ROW_GAP;
  }

  /** Show the first folded run's messages. True if there was one. */
  public boolean unfoldFirst() {
    for (Row row : rows) if (row.fold != null) { unfold(row); return true; }
    return false;
  }

  /** Folded runs in the open conversation. */
  public int folds() {
    int n = 0; for (Row row : rows) if (row.fold != null) n++;
    return n;
  }

  /**
   * A no-op on rows that are not folds.
   */
  private void unfold(Row row) {
    if (row.fold == null) return;

    revealed.add(row.fold);
    // Re-take the keyboard selection by identity after the re-layout.
    revealedLine = PanelInput.keyboardMode() ? row.foldLine : null;
    // Invalidates the width so the next refresh re-lays the thread with the run shown.
    laidOutWidth = -1;
  }

  /** An arrival notice between the messages around it. */
  private float addJoin(OverlayState.Arrival join, float y, boolean gapBefore, Font small, boolean first, long now, Set<String> seenIds) {
    float top = y + (gapBefore ? GROUP_GAP - ROW_GAP : 0);
    Row row = new Row();
    // An empty sender name falls back to the generic someone word.
    String words = join.mine() ? Texts.str("note.you") : Texts.str("note.joined", join.name().isEmpty() ? Texts.str("toast.someone") : join.name());
    String fitted = Texts.fit(small, words, Math.max(20, getWidth() - BUBBLE_PAD_X * 4));
    row.arrival = Texts.visual(fitted);
    row.arrivalW = small.width(fitted);
    row.arrivalWords = net.minecraft.network.chat.Component.literal(words);
    row.y = top;
    row.height = ARRIVAL_H;

    String key = "join:" + join.id();
    seenIds.add(key);
    if (!known.contains(key) && !first) row.appearedAt = now;
    rows.add(row);
    return top + ARRIVAL_H + ROW_GAP;
  }

  /** A day's centered label, at the top of that day's messages. */
  private float addDay(String words, long day, float y, boolean gapBefore, Font small, boolean first, long now, Set<String> seenIds) {
    float top = y + (gapBefore ? GROUP_GAP - ROW_GAP : 0);
    Row row = new Row();
    row.day = Texts.visual(words);
    row.dayW = small.width(words);
    row.arrivalWords = net.minecraft.network.chat.Component.literal(words);
    row.y = top;
    row.height = DAY_H;

    String key = "day:" + day;
    seenIds.add(key);
    if (!known.contains(key) && !first) row.appearedAt = now;
    rows.add(row);
    return top + DAY_H + ROW_GAP;
  }

  private void layoutQuote(Row row, OverlayState.Reply reply, StickerSet set, Font small, int maxBubble) {
    row.quote = true;
    // Eight units of the quote go to its bar and inset, matching the 8 added to quoteW below.
    int room = maxBubble - 8;
    if (reply.missing() || reply.deleted()) {
      // No name to show; the quote reads quiet.
      String words = Texts.str(reply.missing() ? "chat.quote.earlier" : "chat.deleted");
      row.quoteQuiet = true;
      row.quoteText = Texts.visual(Texts.fit(small, words, room));
      row.quoteW = 8 + Math.min(room, small.width(words));
      // A missing parent has nothing to jump to. A deleted parent still does.
      row.quoteTarget = reply.missing() ? null : reply.id();
      return;
    }

    String name = reply.mine() ? Texts.str("chat.quote.you") : reply.from().isEmpty() ? Texts.str("toast.someone") : reply.from();
    // The nick keeps at most half the quote's room so a long name cannot erase the text.
    name = Texts.fit(small, name, Math.max(24, room / 2));
    String said;
    if (reply.sticker() != null) {
      StickerSet.Sticker s = set.find(reply.sticker());
      said = s == null ? Texts.str("chat.sticker") : Texts.str("chat.sticker.named", s.name(turkish));
    } else {
      said = reply.text() == null ? "" : reply.text();
    }
    row.quoteName = Texts.visual(name + ":");
    row.quoteNameW = small.width(name + ":") + CARD_GAP;
    // At least LINE_H units remain for the quoted text, even under a name that filled its half.
    int textRoom = Math.max(LINE_H, room - Math.round(row.quoteNameW));
    String fitted = Texts.fit(small, said, textRoom);
    row.quoteText = Texts.visual(fitted);
    row.quoteW = 8 + row.quoteNameW + small.width(fitted);
    row.quoteTarget = reply.id();
  }

  private void layoutText(Row row, OverlayState.ChatLine line, Font ui, Font small, int textMax) {
    // Links wrap as tokens and keep their destination per rendered line.
    if (line.links.isEmpty()) {
      // Text is capped at 12 wrapped lines per bubble.
      row.text = Texts.wrap(ui, line.text, textMax, 12);
    } else {
      List<String> urls = new ArrayList<>(line.links.size());
      List<Boolean> trusted = new ArrayList<>(line.links.size());
      for (OverlayState.Link l : line.links) {
        urls.add(l.url());
        trusted.add(l.trusted());
      }

      Texts.Wrapped wrapped = Texts.wrapWithLinks(ui, line.text, urls, trusted, textMax, 12, row.mine ? -264468 : -791587);
      row.text = wrapped.lines();
      row.links = wrapped.links();
    }

    float widest = 0;
    for (FormattedCharSequence s : row.text) widest = Math.max(widest, ui.width(s));
    // At least 18 units wide, so a very short line still gets a visible bubble.
    row.bubbleW = Math.max(18, widest + BUBBLE_PAD_X * 2);
    row.bubbleH = row.text.size() * LINE_H + BUBBLE_PAD_Y * 2;
    if (line.card != null) {
      String site = Texts.fit(small, line.card.site(), textMax / 2);
      row.cardSite = Texts.visual(site);
      row.cardTitleX = small.width(site);
      // The title gets at least 20 units even when a long site name used the rest.
      String title = Texts.fit(small, " \u00B7 " + line.card.title(), Math.max(LINE_H * 2, textMax - small.width(site)));
      row.cardTitle = Texts.visual(title);
      float cardW = small.width(site) + small.width(title);
      row.bubbleW = Math.max(row.bubbleW, Math.min(textMax, cardW) + BUBBLE_PAD_X * 2);
      // The card line takes one more chip-height row inside the bubble.
      row.bubbleH += CHIP_H;
    }
  }

  /** Lay the reactions out as chips under the bubble and return their footprint. */
  private float layoutChips(Row row, List<OverlayState.Reaction> reactions, Font ui, Font small, int maxBubble) {
    int n = reactions.size();
    row.chips = n;
    row.chipX = new float[n];
    row.chipY = new float[n];
    row.chipW = new float[n];
    row.chipEmoji = new FormattedCharSequence[n];
    row.chipCount = new FormattedCharSequence[n];
    row.chipEmojiW = new float[n];
    float x = 0;
    float y = 0;
    for (int i = 0; i < n; i++) {
      OverlayState.Reaction r = reactions.get(i);
      // Counts above 99 all show as 99+, keeping chips narrow.
      String count = r.count() > 99 ? "99+" : Integer.toString(r.count());
      row.chipEmoji[i] = Texts.visual(r.shown());
      row.chipEmojiW[i] = ui.width(r.shown());
      row.chipCount[i] = Texts.visual(count);
      // Chip width is 4 + emoji + 3 + count + 5. A 9-wide emoji with a 6-wide count gives 27.
      float w = 4 + row.chipEmojiW[i] + 3 + small.width(count) + 5;
      // The x > 0 check means the first chip on a line always fits, even when it alone is wider
      // than the bubble.
      if (x > 0 && x + w > maxBubble) {
        x = 0;
        y += CHIP_H + ROW_GAP;
      }

      row.chipX[i] = x;
      row.chipY[i] = y;
      row.chipW[i] = w;
      x += w + CHIP_GAP;
    }

    // Height of all chip lines: the last line's top plus one chip height.
    return y + CHIP_H;
  }

  /** The failure's words; an unknown reason still lands on a readable line. */
  private static String failureText(String reason, String rule) {
    // Link failures name the rule that fired. A rule outside this list reads as "other".
    if ("link".equals(reason) && rule != null) {
      String known = switch (rule) {
        case "off", "count", "http", "long", "shortener", "lookalike", "file", "invite" -> rule;
        default -> "other";
      };

      return Texts.str("chat.failure.link." + known);
    }

    return Texts.str("chat.failure." + failureKey(reason));
  }

  private static String failureKey(String reason) {
    // No reason reads as a connection failure.
    if (reason == null) return "connection";
    return switch (reason) {
      case "too-long"                         -> "too_long";
      case "slow"                             -> "slow";
      case "muted", "link", "phone", "words",
           "rate", "off", "stickers", "links" -> reason;
      case "daily-limit"                      -> "daily_limit";
      case "limited-links"                    -> "limited_links";
      case "feature-off"                      -> "feature_off";
      case "blocked", "not-allowed"           -> "not_allowed";
      default                                 -> "connection";
    };
  }

  /** Failures the player can fix by rewriting the text. */
  private static boolean isRewrite(String reason) {
    if (reason != null) switch (reason) {
      case "link", "phone", "words", "too-long", "limited-links" -> { return true; }
      default -> {}
    }

    return false;
  }

  private Component narrationOf(Row row) {
    OverlayState.ChatLine line = row.line;
    // Notices, days and folds narrate their stored words.
    if (line == null) return row.arrivalWords == null ? Component.empty() : row.arrivalWords;
    if (line.deleted) return Texts.tr(line.removed ? "room.removed" : "chat.deleted");
    String from = Marks.spoken(line.from, row.marks, Texts.current());
    if (line.sticker != null) {
      String name = row.sticker == null ? Texts.str("chat.sticker") : row.sticker.name(turkish);
      return line.mine ? Texts.tr("narration.sticker.mine", name) : Texts.tr("narration.sticker.theirs", from, name);
    }
    if (line.mine) return Texts.tr("narration.mine", line.text);
    Component said = Texts.tr("narration.theirs", from, line.text);
    return line.mention ? Component.empty().append(said).append(". ").append(Texts.tr("chat.mention")) : said;
  }

  /** Follow the newest again. */
  public void toBottom() {
    pinned = true;
    newBelow = false;
    // The target is read after pinned is set, so a later content change keeps the view at the
    // bottom.
    if (reducedMotion) scroll.snap(maxScroll());
    else scroll.setTarget(maxScroll());
  }

  private void scrollBy(float delta) {
    scrollTo(clampScroll(scroll.target() + delta));
  }

  private void scrollTo(float target) {
    // Within one unit of the end counts as the bottom.
    pinned = target >= maxScroll() - 1;
    if (pinned) newBelow = false;

    if (reducedMotion) scroll.snap(target);
    else scroll.setTarget(target);
  }

  /** Page a row into view. */
  private void reveal(int i) {
    Row row = rows.get(i);
    float top = scroll.target();
    float margin = LINE_H;
    // Viewable height stops at the floating band, but never drops below three lines.
    float h = Math.max(3 * margin, Math.min(getHeight(), visibleBottom - getY()));
    float target = top;

    // A row above the view pages up with a line of margin. The last row pages to the very end so
    // the floating room shows too.
    if (row.y - margin < top) target = row.y - margin;
    else if (i == rows.size() - 1) target = maxScroll();
    else if (row.y + row.height + margin > top + h) target = row.y + row.height + margin - h;

    target = clampScroll(target);
    pinned = target >= maxScroll() - 1;
    // Keyboard paging snaps even without reduced motion.
    scroll.snap(target);
  }

  /** Page to a message by id and highlight it — the reply-quote jump. */
  private void jumpTo(String id) {
    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      if (row.line == null || !id.equals(row.line.id)) continue;

      // Centres the parent in the list, clamped to the scroll range.
      float target = row.y + row.height / 2f - getHeight() / 2f;
      scrollTo(clampScroll(target));
      flashLine = row.line;
      flashAt = now();
      return;
    }
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (!isMouseOver(mouseX, mouseY)) return false;
    closeStrip();
    // A wheel notch up gives positive scrollY, which moves the view 24 units toward older rows.
    scrollBy((float) -scrollY * WHEEL_STEP);
    return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    if (stripRow >= 0) {
      Row strip = stripRow < rows.size() ? rows.get(stripRow) : null;
      int count = strip == null ? 0 : stripCount(strip);
      // A strip that lost all its cells closes, and the key falls through to the caller.
      if (count == 0) {
        closeStrip();
        return false;
      }

      int top = topCells(strip);
      // Focus is clamped in case the cell count changed since the strip opened.
      stripFocus = Math.max(0, Math.min(count - 1, stripFocus));
      int before = stripFocus;

      if (event.isLeft()) stripFocus = Math.max(0, stripFocus - 1);
      else if (event.isRight()) stripFocus = Math.min(count - 1, stripFocus + 1);
      else if (event.isSelection() || event.isConfirmation()) activateStrip(stripFocus);
      // Down/up move between the emoji row and the action row by column.
      else if (event.isDown() && stripFocus < top && count > top) stripFocus = nearestCell(strip, cellCenter(strip, stripFocus), top, count);
      else if (event.isUp() && stripFocus >= top && top > 0) stripFocus = nearestCell(strip, cellCenter(strip, stripFocus), 0, top);
      else if (event.isUp() || event.isDown()) {
        closeStrip();
        return keyPressed(event);
      } else return false;

      PanelInput.usedKeyboard();
      // Narrates only when focus moved, not on activation.
      if (stripRow >= 0 && stripFocus != before) sayStripCell();

      return true;
    }

    // The menu key or Shift+F10 opens a partner row's person menu, or the act strip on a row
    // of mine.
    if (selected >= 0 && selected < rows.size() && (event.key() == GLFW.GLFW_KEY_MENU || (event.key() == GLFW.GLFW_KEY_F10 && event.hasShiftDown()))) {
      Row row = rows.get(selected);
      if (row.line != null && !row.mine) {
        PanelInput.usedKeyboard();
        float top = getY() + row.y - scroll.value() + row.bubbleTop;
        actions.person(row.line.by, row.line.from, row.line.badge, PersonMenu.Anchor.at(getX() + 1, top + row.bubbleH + 1), true);
        return true;
      }

      if (row.line != null && actionCells(row) > 0) {
        PanelInput.usedKeyboard();
        openStrip(selected, topCells(row));
        sayStripCell();
        return true;
      }

      return false;
    }

    switch (event.key()) {
      // Up with nothing selected starts from the last row; select skips non-navigable rows.
      case GLFW.GLFW_KEY_UP -> select(selected < 0 ? rows.size() - 1 : selected - 1, -1);
      case GLFW.GLFW_KEY_DOWN -> {
        int below = selected < 0 ? -1 : messageFrom(selected + 1, 1);
        if (below >= 0) select(below, 1);
        else if (selected >= 0) { selected = -1; toBottom(); }
      }
      case GLFW.GLFW_KEY_PAGE_UP -> scrollBy(-getHeight() * .8f);
      case GLFW.GLFW_KEY_PAGE_DOWN -> scrollBy(getHeight() * .8f);
      // Scrolling back a whole content height always clamps to the top.
      case GLFW.GLFW_KEY_HOME -> scrollBy(-contentHeight);
      case GLFW.GLFW_KEY_END -> { selected = -1; toBottom(); }
      // Activating the row unfolds a run, jumps to a quoted parent, or opens the strip.
      case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
        if (selected < 0) return false;
        Row row = rows.get(selected);
        if (row.fold != null) { unfold(row); break; }
        // On an actionable row Enter opens the strip, so the quote jump applies only to rows with
        // no strip.
        if (row.quote && row.quoteTarget != null && !row.actionable) { jumpTo(row.quoteTarget); break; }
        if (row.actionable && stripCount(row) > 0) { openStrip(selected, 0); sayStripCell(); }
        else return false;
      }
      default -> { return false; }
    }

    PanelInput.usedKeyboard();
    return true;
  }

  /** First navigable row (a message or folded run) at or after `from`, stepping by dir. */
  private int messageFrom(int from, int dir) {
    // Day and arrival rows are skipped; only messages and folds take selection.
    for (int i = from; i >= 0 && i < rows.size(); i += dir) {
      if (rows.get(i).line != null || rows.get(i).fold != null) return i;
    }

    return -1;
  }

  /** Move the keyboard selection, page it into view and narrate it. If nothing is found
   *  in the direction {@code dir}, the search turns back. */
  private void select(int from, int dir) {
    if (rows.isEmpty()) return;

    int found = messageFrom(Math.max(0, Math.min(rows.size() - 1, from)), dir);
    // Selection turns back when nothing lies in the asked direction, so Up on the oldest row stays
    // on the oldest message.
    if (found < 0) found = messageFrom(Math.max(0, Math.min(rows.size() - 1, from)), -dir);
    if (found < 0) return;

    selected = found;
    reveal(selected);
    lastNarration = narrationOf(rows.get(selected));
    Minecraft.getInstance().getNarrator().saySystemQueued(lastNarration);
  }

  // Left and right buttons both reach onClick.
  @Override
  protected boolean isValidClickButton(MouseButtonInfo event) {
    return event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT || event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
  }

  /**
   * Right-click on a bubble that has actions opens its strip; on a partner's name it opens
   * the person menu.
   */
  private void rightClick(float mx, float my) {
    // Clicks over the floating band never reach a row.
    if (my >= visibleBottom) return;

    float cy = my - getY() + scroll.value();

    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      if (row.line == null || cy < row.y || cy > row.y + row.height) continue;

      // Own rows and room rows open their strip from the bubble. Own rows stop there and never
      // open a person menu.
      if (row.mine || room) {
        float bx = bubbleX(row);
        float top = row.y + row.bubbleTop;

        if (actionCells(row) > 0 && mx >= bx && mx < bx + row.bubbleW && cy >= top && cy < top + row.bubbleH) {
          openStrip(i, topCells(row));
          return;
        }

        if (row.mine) return;
      }

      // Only group heads carry a name, so other lines of a partner group fall through to the next
      // row.
      if (row.name == null) continue;

      float nameTop = row.y + (row.divider ? DIVIDER_H : 0);
      float nameRight = getX() + 1 + row.lead + TagChip.room(row.chip) + row.nameW + Marks.room(row.marks);

      // The hit zone spans the dot, chip, name and marks, plus a small margin.
      if (cy >= nameTop && cy < nameTop + SMALL_H && mx >= getX() && mx < nameRight + TOOL_GAP) {
        closeStrip();
        actions.person(row.line.by, row.line.from, row.line.badge, PersonMenu.Anchor.at(mx, my), false);
      }

      return;
    }
  }

  /** Where the sender name of the message with this id sits this frame, or null when it is
   *  not on screen. */
  public float[] senderNameAt(String id) {
    for (Row row : rows) {
      if (row.line == null || row.name == null || !id.equals(row.line.id)) continue;
      float y = getY() + row.y - scroll.value() + (row.divider ? DIVIDER_H : 0) + SMALL_H / 2f;
      // Stops at the first match even when off screen. Ids are looked up, not scanned for a
      // visible copy.
      if (y < getY() || y > getY() + getHeight()) return null;

      return new float[] { getX() + 1 + row.lead + TagChip.room(row.chip) + row.nameW / 2, y };
    }

    return null;
  }

  /** Page the message with this id into view. */
  public boolean revealForDriver(String id) {
    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      if (row.line != null && id.equals(row.line.id)) { reveal(i); return true; }
    }

    return false;
  }

  public void rightClickForDriver(float mx, float my) { rightClick(mx, my); }

  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    PanelInput.usedMouse();
    float mx = (float) event.x();
    float my = (float) event.y();
    if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { rightClick(mx, my); return; }

    // The pill sits over the rows and takes the click first.
    if (newBelow && pillContains(mx, my)) { toBottom(); return; }

    // Remembered so the same click does not close the strip and press a toolbar cell.
    boolean hadStrip = stripRow >= 0;
    if (hadStrip) {
      // A click inside the strip dispatches its cell, one outside closes it.
      int cell = stripCellAt(mx, my);
      if (cell >= 0) {
        activateStrip(cell);
        return;
      }

      closeStrip();
    }

    // A press over the floating line belongs to the line, never the row beneath.
    if (my >= visibleBottom) return;
    float cy = my - getY() + scroll.value();
    float right = getX() + getWidth();

    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      if (cy < row.y || cy > row.y + row.height) continue;

      float local = cy - row.y;

      // A folded run unfolds on a click up to the end of its Show button.
      if (row.fold != null) {
        // The whole row left of the end of Show unfolds, including the count text.
        if (mx < getX() + row.foldActionX + row.foldActionW) { selected = i; unfold(row); }
        return;
      }

      // Retry / Discard right-aligned on a failure note.
      if (row.firstAction != null && cy >= row.actionsY && cy <= row.actionsY + CHIP_H) {
        if (mx >= right - row.firstActionX && mx < right - row.firstActionX + row.firstActionW) {
          if (row.rewrite) actions.rewrite(row.line);
          else actions.retry(row.line);

          return;
        }

        if (mx >= right - row.secondActionX && mx < right - row.secondActionX + row.secondActionW) {
          actions.discard(row.line);
          return;
        }
      }

      // The click that closed a strip does not also press a toolbar cell.
      int tool = hadStrip ? -1 : toolAt(row, mx, local);
      // Focus -1 is clamped to the first quick emoji.
      if (tool == TOOL_REACT && canReact) { openStrip(i, -1); return; }
      if (tool == TOOL_REPLY && canReply) { actions.reply(row.line); return; }
      if (tool == TOOL_MORE) { openStrip(i, topCells(row)); return; }

      if (row.quote && row.quoteTarget != null && quoteContains(row, mx, local)) {
        jumpTo(row.quoteTarget);

        return;
      }

      // A chip toggles the player's own reaction.
      int chip = chipAt(row, mx, local);
      if (chip >= 0) { pressChip(row, chip); return; }

      Texts.LinkSpan link = linkAt(row, mx, local);
      if (link != null) {
        actions.openLink(link.url(), link.trusted());
        return;
      }

      return;
    }
  }

  /** A reaction chip adds that emoji, or removes the player's own. */
  private void pressChip(Row row, int chip) {
    if (!canReact || !reactable(row)) return;

    OverlayState.Reaction r = row.line.reactions.get(chip);
    actions.react(row.line, r.emoji(), r.shown(), !r.mine());
  }

  private boolean reactable(Row row) {
    // A minute short of the delete window.
    return row.actionable && System.currentTimeMillis() - row.line.at < DELETE_WINDOW_MS - 60 * 1000L;
  }

  private void openStrip(int row, int focus) {
    Row target = rows.get(row);
    int count = stripCount(target);
    // Rows that are not actionable, or have no cells, never open a strip.
    if (!target.actionable || count == 0) return;

    stripRow = row;
    stripLine = target.line;
    stripFocus = Math.max(0, Math.min(count - 1, focus));
    stripOpenedAt = now();
  }

  private void closeStrip() {
    stripRow = -1;
    stripLine = null;
  }

  /** The emoji row's cells: quick emoji, more, reply. */
  private int topCells(Row row) {
    // The emoji row is the quick emoji, plus More when the picker exists, plus Reply.
    int quick = canReact && reactable(row) ? QUICK.length + (morePicker ? 1 : 0) : 0;
    return quick + (canReply ? 1 : 0);
  }

  /** The action row's cells: edit, delete, copy, report — whichever apply. */
  private int actionCells(Row row) {
    if (row.line == null || !row.actionable) return 0;
    // In rooms: Copy when there is text, then Delete on the player's own rows or Report on
    // others'.
    if (room) return (copyable(row.line) ? 1 : 0) + (row.mine ? (canDelete ? 1 : 0) : 1);
    if (!row.mine) return 0;
    long wall = System.currentTimeMillis();
    return (canEdit && editable(row.line, wall) ? 1 : 0) + (canDelete && deletable(row.line, wall) ? 1 : 0);
  }

  /** Copy needs text this client still holds. */
  private static boolean copyable(OverlayState.ChatLine line) {
    // Only non-blank text counts. Stickers and deleted lines never offer Copy.
    return line.sticker == null && !line.deleted && line.text != null && !line.text.isBlank();
  }

  /** Every cell the row's strip paints. */
  private int stripCount(Row row) {
    return topCells(row) + actionCells(row);
  }

  /** What a strip cell does: a quick emoji index, one of the CELL_ kinds, or -1. Geometry and
   *  activation both read this, so a cell is dispatched as it is drawn. */
  private int stripKind(Row row, int cell) {
    // Cell order must match topCells and actionCells, because the strip's geometry, drawing and
    // dispatch all go through this mapping.
    if (cell < 0) return -1;

    int c = cell;
    if (canReact && reactable(row)) {
      if (c < QUICK.length) return c;
      c -= QUICK.length;
      if (morePicker) {
        if (c == 0) return CELL_MORE;
        c--;
      }
    }

    if (canReply) {
      if (c == 0) return CELL_REPLY;
      c--;
    }

    // Room: copy anything, report others, delete your own.
    if (room && row.line != null && row.actionable) {
      if (copyable(row.line)) { if (c == 0) return CELL_COPY; c--; }
      // The single remaining room slot is Report for others, Delete for the player's own when
      // allowed, or nothing.
      return c == 0 ? (!row.mine ? CELL_REPORT : canDelete ? CELL_DELETE : -1) : -1;
    }

    // Direct chats: edit and delete on my own rows.
    if (row.line != null && row.actionable && row.mine) {
      long wall = System.currentTimeMillis();
      if (canEdit && editable(row.line, wall)) {
        if (c == 0) return CELL_EDIT;
        c--;
      }

      return c == 0 && canDelete && deletable(row.line, wall) ? CELL_DELETE : -1;
    }

    return -1;
  }

  private void activateStrip(int cell) {
    if (stripRow < 0 || stripRow >= rows.size()) return;

    Row row = rows.get(stripRow);
    int kind = stripKind(row, cell);
    // Closed before dispatch, so an action that opens another UI does not leave the strip behind.
    closeStrip();
    if (kind < 0) return;

    if (kind < QUICK.length) {
      // Looked up by painted form. A removal sends the emoji as stored on the existing reaction, a
      // fresh one sends QUICK's form.
      OverlayState.Reaction given = row.line.reaction(QUICK_SHOWN[kind]);
      // Removal travels with the stored emoji.
      actions.react(row.line, given != null ? given.emoji() : QUICK[kind], QUICK_SHOWN[kind], given == null || !given.mine());
      return;
    }

    switch (kind) {
      case CELL_COPY -> actions.copy(row.line);
      case CELL_EDIT -> actions.edit(row.line);
      case CELL_DELETE -> actions.delete(row.line);
      case CELL_REPORT -> actions.report(row.line);
      case CELL_MORE -> actions.moreReactions(row.line);
      case CELL_REPLY -> actions.reply(row.line);
      default -> {}
    }
  }

  /** Narrate the focused strip cell. */
  private void sayStripCell() {
    if (stripRow < 0 || stripRow >= rows.size()) return;

    Component label = cellLabel(stripKind(rows.get(stripRow), stripFocus));
    if (label != null) Minecraft.getInstance().getNarrator().saySystemQueued(label);
  }

  private static Component cellLabel(int kind) {
    if (kind < 0) return null;
    if (kind < QUICK.length) return Texts.tr("chat.reactions.give", QUICK_SHOWN[kind]);
    return switch (kind) {
      case CELL_REPLY -> Texts.tr("chat.reply");
      case CELL_EDIT -> Texts.tr("chat.edit");
      case CELL_DELETE -> Texts.tr("chat.delete");
      case CELL_COPY -> Texts.tr("chat.copy");
      case CELL_REPORT -> Texts.tr("chat.report");
      case CELL_MORE -> Texts.tr("chat.react.more");
      default -> null;
    };
  }

  /** Whether this message may be edited now: mine, persisted, not deleted, not a sticker,
   *  inside the edit window. */
  static boolean editable(OverlayState.ChatLine line, long now) {
    // A null line is never editable.
    return line != null && editable(line.mine, line.sid, line.deleted, line.sticker != null, line.at, now);
  }

  static boolean editable(boolean mine, long sid, boolean deleted, boolean sticker, long at, long now) {
    // Strict comparison: at exactly 900,000 ms after sending the line is no longer editable.
    return mine && sid > 0 && !deleted && !sticker && now - at < EDIT_WINDOW_MS;
  }

  /** Whether this message may be deleted now: mine, persisted, not deleted, inside the
   *  delete window. */
  static boolean deletable(OverlayState.ChatLine line, long now) {
    return line != null && deletable(line.mine, line.sid, line.deleted, line.at, now);
  }

  static boolean deletable(boolean mine, long sid, boolean deleted, long at, long now) {
    // Strict comparison, like the edit window.
    return mine && sid > 0 && !deleted && now - at < DELETE_WINDOW_MS;
  }

  private float bubbleX(Row row) {
    // Own bubbles hug the right edge, partners' the left.
    return row.mine ? getX() + getWidth() - row.bubbleW : getX();
  }

  // ─── the hover toolbar ───────────────────────────────────────────────

  /** Every toolbar cell this row gets, in paint order. */
  private int toolCount(Row row) {
    if (!row.actionable) return 0;
    // At most three cells: react, reply and More. More appears only when the row has any action
    // cells.
    return (canReact && reactable(row) ? 1 : 0) + (canReply ? 1 : 0) + (actionCells(row) > 0 ? 1 : 0);
  }

  private int toolKind(Row row, int i) {
    int c = i;
    if (canReact && reactable(row)) { if (c == 0) return TOOL_REACT; c--; }
    if (canReply) { if (c == 0) return TOOL_REPLY; c--; }
    return c == 0 && actionCells(row) > 0 ? TOOL_MORE : -1;
  }

  private float toolbarW(int cells) {
    // Three cells give 3 * 14 + 2 * 2 + 2 * 2 = 50.
    return cells * TOOL + (cells - 1) * TOOL_GAP + TOOL_PAD * 2;
  }

  /** The toolbar's left edge: left of my bubbles, right of theirs. */
  private float toolbarX(Row row, int cells) {
    float bx = bubbleX(row);
    float w = toolbarW(cells);
    float x = row.mine ? bx - 4 - w : bx + row.bubbleW + 4;
    // Clamped into the list, so a wide bubble's toolbar may overlap the bubble instead of leaving
    // the panel.
    return Math.max(getX(), Math.min(getX() + getWidth() - w, x));
  }

  /** The toolbar kind under (mx, ly-in-row), or -1. */
  private int toolAt(Row row, float mx, float ly) {
    int cells = toolCount(row);
    // The toolbar is hit-testable only on the hovered or selected row, with no strip open and no
    // badge, bubble or mark under the pointer.
    if (cells == 0 || stripRow >= 0 || hoverTag || (!hoverRowIs(row) && rowIndex(row) != selected)) return -1;

    float x = toolbarX(row, cells) + TOOL_PAD;
    float y = row.bubbleTop + TOOL_PAD - 1;
    if (ly < y || ly >= y + TOOL) return -1;

    for (int i = 0; i < cells; i++) {
      float cx = x + i * (TOOL + TOOL_GAP);
      if (mx >= cx && mx < cx + TOOL) return toolKind(row, i);
    }

    return -1;
  }

  private boolean hoverRowIs(Row row) {
    return hoverRow >= 0 && hoverRow < rows.size() && rows.get(hoverRow) == row;
  }

  private int rowIndex(Row row) {
    return rows.indexOf(row);
  }

  // ─── quotes and links ────────────────────────────────────────────────

  /** The quote block's hit test, row-local. */
  private boolean quoteContains(Row row, float mx, float ly) {
    float qx = row.mine ? getX() + getWidth() - row.quoteW : getX();
    return ly >= row.quoteTop && ly < row.quoteTop + QUOTE_H && mx >= qx && mx < qx + row.quoteW;
  }

  /** Which reaction chip the pointer rests on, or -1 — row-local coordinates. */
  private int chipAt(Row row, float mx, float ly) {
    if (row.chips == 0) return -1;

    // The block right-aligns as one for my rows.
    float right = getX() + getWidth();
    float rowW = 0;
    // The widest chip line. Own rows shift the whole block by it so chips right-align together.
    for (int i = 0; i < row.chips; i++) rowW = Math.max(rowW, row.chipX[i] + row.chipW[i]);
    for (int i = 0; i < row.chips; i++) {
      float cx = row.mine ? right - rowW + row.chipX[i] : getX() + row.chipX[i];
      float cy = row.chipsTop + row.chipY[i];
      if (mx >= cx && mx < cx + row.chipW[i] && ly >= cy && ly < cy + CHIP_H) return i;
    }

    return -1;
  }

  private float chipsWidth(Row row) {
    float w = 0;
    for (int i = 0; i < row.chips; i++) w = Math.max(w, row.chipX[i] + row.chipW[i]);
    return w;
  }

  /** The link span under the pointer, or null. */
  private Texts.LinkSpan linkAt(Row row, float mx, float ly) {
    if (row.links.isEmpty()) return null;

    float bx = bubbleX(row) + BUBBLE_PAD_X;
    float ty = row.bubbleTop + BUBBLE_PAD_Y;

    for (Texts.LinkSpan link : row.links) {
      // Link spans carry their wrapped line index, placed by LINE_H from the bubble's text top.
      float top = ty + link.line() * LINE_H;
      if (ly >= top && ly < top + LINE_H && mx >= bx + link.x0() && mx < bx + link.x1()) return link;
    }

    return null;
  }

  // ─── the act strip ───────────────────────────────────────────────────

  /** Strip left edge: aligned to the bubble's right for mine, its left for theirs, clamped
   *  to the panel. */
  private float stripX(Row row) {
    float w = stripW(row);
    float x = row.mine ? bubbleX(row) + row.bubbleW - w : bubbleX(row);
    return Math.max(getX(), Math.min(getX() + getWidth() - w, x));
  }

  private float stripW(Row row) {
    int top = topCells(row);
    int n = stripCount(row);
    // Emoji row width: cells times 22 plus padding. The action row can widen the strip past it.
    float w = top > 0 ? top * QUICK_CELL + TOOL_PAD * 3 : 0;
    if (n > top) {
      float actionsW = TOOL_PAD * 3;
      for (int i = top; i < n; i++) { if (i > top) actionsW += 2; actionsW += actionW(stripKind(row, i)); }
      w = Math.max(w, actionsW);
    }

    return w;
  }

  private float stripH(Row row) {
    int top = topCells(row);
    boolean acts = actionCells(row) > 0;
    // Both rows present add a 2-unit gap between them.
    return TOOL_PAD * 3 + (top > 0 ? QUICK_CELL : 0) + (acts ? (top > 0 ? 2 : 0) + TOOL : 0);
  }

  /** The action row's top edge, below the emoji row when there is one. */
  private static float actionsTop(float stripY, int top) {
    // Must match the draw's offsets, since stripCellAt and drawStrip both read this.
    return stripY + 3 + (top > 0 ? QUICK_CELL + 2 : 0);
  }

  private float actionW(int kind) {
    return switch (kind) {
      case CELL_EDIT -> editW;
      case CELL_DELETE -> deleteW;
      case CELL_COPY -> copyW;
      case CELL_REPORT -> reportW;
      default -> 0;
    };
  }

  /** The x centre of a cell, strip-relative — the same arithmetic the draw uses. */
  private float cellCenter(Row row, int cell) {
    int top = topCells(row);
    // Emoji cells have fixed width. Action cells are measured by their words, with 2 units between
    // each.
    if (cell < top) return 3 + cell * QUICK_CELL + QUICK_CELL / 2f;
    float ax = 3;
    for (int i = top; i < cell; i++) ax += actionW(stripKind(row, i)) + 2;
    return ax + actionW(stripKind(row, cell)) / 2f;
  }

  /** The cell in [from, to) whose centre lies closest to `center`. */
  private int nearestCell(Row row, float center, int from, int to) {
    int best = from;
    float bestDistance = Float.MAX_VALUE;
    for (int i = from; i < to; i++) {
      float d = Math.abs(cellCenter(row, i) - center);
      if (d < bestDistance) { bestDistance = d; best = i; }
    }

    return best;
  }

  private float stripY(Row row) {
    float top = getY() + row.y + row.bubbleTop - scroll.value();
    float h = stripH(row);
    float above = top - h - CARD_GAP;
    // The strip sits above the bubble when it fits, otherwise below it, kept inside the list's
    // bottom.
    return above >= getY() ? above : Math.min(getY() + getHeight() - h, top + row.bubbleH + CARD_GAP);
  }

  /** Strip cell under (mx,my) in screen space, or -1. */
  private int stripCellAt(float mx, float my) {
    if (stripRow < 0 || stripRow >= rows.size()) return -1;

    Row row = rows.get(stripRow);
    int top = topCells(row);
    int n = stripCount(row);
    float x = stripX(row);
    float y = stripY(row);

    if (top > 0 && my >= y + 3 && my < y + 3 + QUICK_CELL) {
      // A point before the first cell gives a negative cell, which falls out as -1.
      int cell = (int) Math.floor((mx - x - 3) / QUICK_CELL);
      return cell >= 0 && cell < top ? cell : -1;
    }

    float ay = actionsTop(y, top);
    if (n > top && my >= ay && my < ay + TOOL) {
      float ax = x + 3;
      for (int i = top; i < n; i++) {
        float aw = actionW(stripKind(row, i));
        if (mx >= ax && mx < ax + aw) return i;

        ax += aw + 2;
      }
    }

    return -1;
  }

  // ─── the new-below pill ──────────────────────────────────────────────

  private float pillLeft() {
    return getX() + getWidth() / 2f - pillWidth() / 2f;
  }

  private float pillWidth() {
    return newBelowWidth;
  }

  private boolean pillContains(float mx, float my) {
    // Same 18-unit offset and 14-unit height the pill is drawn with.
    float top = getY() + getHeight() - 18;
    return mx >= pillLeft() && mx < pillLeft() + pillWidth() && my >= top && my < top + TOOL;
  }

  /** Whether the pill is up. */
  public boolean pillShowing() {
    return newBelow;
  }

  // ─── drawing ─────────────────────────────────────────────────────────

  @Override
  protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
    // Capped at 50 ms so a stall does not throw the scroll spring. The first frame steps by zero.
    float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
    lastFrame = now;
    scroll.step(dt);

    int x0 = getX();
    int y0 = getY();
    int w = getWidth();
    int h = getHeight();
    Font ui = Fonts.ui();
    Font small = Fonts.small();

    // The empty state: centered lines in the middle of the panel.
    if (rows.isEmpty()) {
      // Centred vertically on the panel: with three lines the block starts 15 units above the
      // middle.
      float lineTop = y0 + h / 2f - (emptyLines.size() * LINE_H) / 2f;
      for (int i = 0; i < emptyLines.size(); i++) {
        Draw.text(g, small, emptyLines.get(i), x0 + (w - emptyWidths.get(i)) / 2f, Fonts.centeredY(Fonts.Face.SMALL, lineTop + i * LINE_H + LINE_H / 2f), -6581341);
      }

      bubble.track(null, false, now);
      return;
    }

    float top = scroll.value();

    // The floating line's band grows with its visibility and with the distance from the bottom.
    float band = (floatLineH > 0 ? floatShown : 0) * Math.min(1, Math.max(0, (maxScroll() - top) / FADE));
    // The band also covers the pill's 18 units when the pill is up.
    float bottom = y0 + h - (band > .01f ? band * (floatLineH + 4 + (newBelow ? 18 : 0)) : 0);
    // Stored for this frame's hit tests and the next frame's clicks.
    visibleBottom = bottom;
    trackPointer(mouseX, mouseY, top, now);

    // Three units wider on each side, so frames that stick out past the list edge are not clipped.
    g.enableScissor(x0 - 3, y0, x0 + w + 3, Math.round(bottom));

    float right = x0 + w;

    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      float ry = y0 + row.y - top;

      // Rows wholly outside the list are skipped.
      if (ry > y0 + h || ry + row.height < y0) continue;

      // A new row rises and fades in; stickers and notices only fade.
      float enter = row.appearedAt == 0 ? 1 : Math.min(1, (now - row.appearedAt) / (float) ENTER_MS);
      float eased = Ease.OUT.at(enter);
      // Stickers and notices only fade; messages also rise from 4 units below.
      float rise = reducedMotion || row.sticker != null || row.line == null ? 0 : (1 - eased) * 4;
      Draw.pushAlpha(eased);
      drawRow(g, i, row, ry + rise, x0, w, right, mouseX, mouseY, now, ui, small);
      Draw.popAlpha();
    }

    // Edge fades at the scissor's top and bottom.
    float fadeAbove = Math.min(1, Math.max(0, top / FADE));
    // The bottom fade ignores the reserved floating room and is at least the band's strength.
    float fadeBelow = Math.max(band, Math.min(1, Math.max(0, (maxScroll() - top - floatRoom - 2) / FADE)));
    if (fadeAbove > .01f) { Draw.pushAlpha(fadeAbove); Draw.column(g, "strip:fade_top", x0 - 3, y0, w + 6, FADE); Draw.popAlpha(); }
    if (fadeBelow > .01f) { Draw.pushAlpha(fadeBelow); Draw.column(g, "strip:fade_bottom", x0 - 3, bottom - FADE, w + 6, FADE); Draw.popAlpha(); }
    g.disableScissor();

    // Overlays float over the clipped rows.
    Draw.stratum(g);
    drawToolbar(g, now);
    drawStrip(g, now, small);
    drawTooltip(g, now, small);
    markTip.draw(g, now, x0, y0, x0 + w);
    if (newBelow) {
      float pw = pillWidth();
      float px = pillLeft();
      float py = y0 + h - 18;
      Draw.frame(g, Frames.CHIP_SELECTED, px, py, pw, TOOL);
      Draw.icon(g, Icon.DOWN, 8, px + 6, py + 3, -600690);
      Draw.text(g, small, newBelowWord, px + 16, Fonts.centeredY(Fonts.Face.SMALL, py + TOOL / 2f), -791587);
    }
  }

  /** Recompute what the pointer is over. */
  private void trackPointer(int mouseX, int mouseY, float top, long now) {
    hoverRow = -1;
    hoverChip = -1;
    hoverTool = -1;
    hoverCell = -1;
    hoverQuote = false;
    hoverLink = false;
    BadgeBubble.Target tag = null;
    hoverTag = false;
    boolean onBubble = bubble.contains(mouseX, mouseY);

    // Outside the list every hover state is cleared, but the badge bubble still learns whether the
    // pointer is on it.
    if (!isHovered()) {
      updateTooltip(-1, -1);
      bubble.track(null, onBubble, now);
      markTip.track(null, null, 0, 0, now);
      return;
    }

    // Strip cells take hover from anywhere, even when the strip floats outside a row.
    if (stripRow >= 0) hoverCell = stripCellAt(mouseX, mouseY);

    // The floating line's area owns the pointer.
    if (mouseY >= visibleBottom) {
      updateTooltip(-1, -1);
      bubble.track(null, onBubble, now);
      markTip.track(null, null, 0, 0, now);
      return;
    }

    boolean onMark = false;
    float cy = mouseY - getY() + top;
    for (int i = 0; i < rows.size(); i++) {
      Row row = rows.get(i);
      // One unit of slack above a row and two below, so a pointer in the gap between rows still
      // picks one.
      if (cy < row.y - 1 || cy > row.y + row.height + 2) continue;
      hoverRow = i;
      float local = cy - row.y;
      hoverTool = toolAt(row, mouseX, local);
      hoverChip = chipAt(row, mouseX, local);
      hoverQuote = row.quote && row.quoteTarget != null && quoteContains(row, mouseX, local);
      hoverLink = linkAt(row, mouseX, local) != null;
      // The badge chip's bubble wins over the toolbar.
      if (row.chip != null && stripRow < 0) {
        float chipY = row.chip.top(getY() + row.y - top + (row.divider ? DIVIDER_H : 0) + SMALL_H / 2f);
        float chipX = getX() + 1 + row.lead;
        if (mouseX >= chipX && mouseX < chipX + row.chip.width
            && mouseY >= chipY && mouseY < chipY + row.chip.height) {
          float rowTop = getY() + row.y - top;
          tag = new BadgeBubble.Target(row.line.id != null ? row.line.id : row.line.clientId, row.chip.badge, chipX, chipY,
              row.chip.width, row.chip.height, rowTop, rowTop + row.height, false);
        }
      }

      // The sender's marks get their own tip.
      if (row.name != null && !row.marks.isEmpty() && stripRow < 0 && tag == null) {
        float nameMid = getY() + row.y - top + (row.divider ? DIVIDER_H : 0) + SMALL_H / 2f;
        float markX = Marks.left(getX() + 1 + row.lead + TagChip.room(row.chip) + row.nameW);
        float markY = Marks.top(nameMid);
        if (Marks.over(mouseX, mouseY, markX, markY)) {
          onMark = true;
          markTip.track(row.line.id != null ? row.line.id : row.line.clientId, row.marks, markX, markY, now);
        }
      }
      break;
    }

    if (!onMark) markTip.track(null, null, 0, 0, now);

    // Any badge, bubble or mark hover hides the toolbar.
    hoverTag = tag != null || onBubble || onMark;
    if (hoverTag) hoverTool = -1;

    // A reaction chip shows who reacted; a bubble shows its full time.
    int tip = hoverChip >= 0 ? hoverChip : (timeTipAt(mouseX, cy));
    updateTooltip(tip != -1 ? hoverRow : -1, tip);
    bubble.track(tag, onBubble, now);
  }

  /** {@link #TIME_TIP} when the pointer is on the hovered row's bubble and nothing else is
   *  talking over it, else -1. */
  private int timeTipAt(int mouseX, float cy) {
    if (hoverRow < 0 || hoverTool >= 0 || hoverQuote || hoverLink
        || hoverTag || stripRow >= 0) return -1;

    Row row = rows.get(hoverRow);
    if (row.line == null) return -1;
    float bx = bubbleX(row);
    float top = row.y + row.bubbleTop;
    return mouseX >= bx && mouseX < bx + row.bubbleW && cy >= top && cy < top + row.bubbleH
        ? TIME_TIP : -1;
  }

  private void updateTooltip(int row, int chip) {
    // An unchanged target keeps its dwell timer running.
    if (row == tooltipRow && chip == tooltipChip) return;
    long now = now();
    // A new target within 400ms of the last one closing opens without the dwell.
    if (tooltipRow >= 0 && row < 0) tooltipClosedAt = now;

    // Moving straight from one target to another, or within 400 ms of one closing, skips the
    // dwell.
    boolean quick = tooltipRow >= 0 || (now - tooltipClosedAt < 400);
    tooltipRow = row;
    tooltipChip = chip;
    // Back-dated by the full delay so a quick tooltip shows on this frame.
    tooltipSince = quick ? now - TOOLTIP_DELAY_MS : now;
    if (row < 0) { tooltip = List.of(); return; }

    net.minecraft.client.gui.Font small = Fonts.small();
    if (chip == TIME_TIP) {
      String full = ChatTime.full(rows.get(row).line.at, java.time.ZoneId.systemDefault(), Texts::str);
      tooltip = List.of(Texts.visual(full));
      tooltipW = small.width(full) + BUBBLE_PAD_X * 2;
      return;
    }

    OverlayState.Reaction r = rows.get(row).line.reactions.get(chip);
    // My own reaction reads "You", the rest come from the known names.
    java.util.List<String> names = new java.util.ArrayList<>(4);
    if (r.mine()) names.add(Texts.str("chat.reactions.you"));
    names.addAll(r.who());
    // The reaction count can exceed the known names; the rest are summarised as a number.
    int others = r.count() - names.size();

    String who;
    if (names.isEmpty()) who = Texts.str("chat.reactions.people", r.count());
    else if (others > 0) who = Texts.str("chat.reactions.more", String.join(", ", names), others);
    else if (names.size() >= 2) who = Texts.str("chat.reactions.two", String.join(", ", names.subList(0, names.size() - 1)), names.get(names.size() - 1));
    else who = names.get(0);

    List<FormattedCharSequence> lines = new java.util.ArrayList<>(2);
    // The names line is cut at 150 units.
    lines.add(Texts.visual(Texts.fit(small, who, 150)));
    float width = small.width(Texts.fit(small, who, 150));

    if (canReact && reactable(rows.get(row))) {
      String act = r.mine() ? Texts.str("chat.reactions.remove") : Texts.str("chat.reactions.me_too", r.shown());
      lines.add(Texts.visual(act));
      // Measured in the UI face because drawTooltip paints every line after the first in that
      // face.
      width = Math.max(width, Fonts.ui().width(act));
    }

    tooltip = lines;
    tooltipW = width + BUBBLE_PAD_X * 2;
  }

  private void drawRow(GuiGraphicsExtractor g, int index, Row row, float y, int x0, int w, float right, int mouseX, int mouseY, long now, Font ui, Font small) {
    float rowTop = y;

    if (row.day != null) {
      Draw.text(g, small, row.day, Draw.snap(x0 + (w - row.dayW) / 2f), Fonts.centeredY(Fonts.Face.SMALL, y + DAY_H / 2f), -6581341);
      return;
    }

    if (row.fold != null) {
      float mid = y + ARRIVAL_H / 2f;
      Draw.text(g, small, row.arrival, x0 + 1, Fonts.centeredY(Fonts.Face.SMALL, mid), -6581341);
      float ax = x0 + row.foldActionX;
      drawAction(g, row.foldAction, ax, y + TOOL_GAP / 2f, row.foldActionW, mouseX, mouseY, small);
      if (index == selected && keyboardFocus()) {
        Draw.frame(g, Frames.FOCUS_14, ax, y, row.foldActionW, ARRIVAL_H);
      }
      return;
    }

    if (row.line == null) {
      float lineW = 12 + row.arrivalW;
      float lx = Draw.snap(x0 + (w - lineW) / 2f);
      float mid = y + ARRIVAL_H / 2f;
      Draw.icon(g, Icon.WAVE, 8, lx, Draw.snap(mid - 4), -600690);
      Draw.text(g, small, row.arrival, lx + 12, Fonts.centeredY(Fonts.Face.SMALL, mid), -6581341);
      return;
    }

    // The read line: a rule either side of the centered word.
    if (row.divider) {
      float lw = dividerW;
      float mid = y + DIVIDER_H / 2f - 1;
      // Rules stop 6 units short of the centred word on each side.
      Draw.hairline(g, x0, x0 + (w - lw) / 2f - 6, mid, Theme.withAlpha(-8555130, .45f));
      Draw.hairline(g, x0 + (w + lw) / 2f + 6, right, mid, Theme.withAlpha(-8555130, .45f));
      Draw.text(g, small, dividerWord, x0 + (w - lw) / 2f, Fonts.centeredY(Fonts.Face.SMALL, mid), -791587);
    }

    if (row.name != null) {
      float ny = rowTop + (row.divider ? DIVIDER_H : 0);

      // The status dot sits left of the badge chip.
      if (row.lead > 0) {
        PresenceDot.dot(g, presenceOf.apply(row.line.by), x0 + 1 + 2.5f, ny + SMALL_H / 2f);
      }

      if (row.chip != null) row.chip.draw(g, x0 + 1 + row.lead, ny + SMALL_H / 2f);

      float nameX = x0 + 1 + row.lead + TagChip.room(row.chip);
      Draw.text(g, small, row.name, nameX, Fonts.centeredY(Fonts.Face.SMALL, ny + SMALL_H / 2f), -4344125);
      Marks.draw(g, row.marks, nameX + row.nameW, ny + SMALL_H / 2f);
    }

    if (row.quote) drawQuote(g, index, row, rowTop + row.quoteTop, x0, right, small);

    float by = rowTop + row.bubbleTop;
    float bx = row.mine ? right - row.bubbleW : x0;
    boolean pending = row.delivery == OverlayState.Delivery.PENDING;

    if (flashLine == row.line) {
      // The jump highlight fades out around the bubble.
      float t = Math.min(1, (now - flashAt) / (float) FLASH_MS);
      // The flash clears itself once its 1100 ms are up. With reduced motion it holds a static
      // ring until then.
      if (t >= 1) flashLine = null;
      else if (reducedMotion) Draw.frame(g, Frames.FOCUS_BUBBLE, bx, by, row.bubbleW, row.bubbleH);
      else {
        Draw.pushAlpha(1 - Ease.OUT.at(t));
        Draw.frame(g, Frames.FLASH, bx - 2, by - 2, row.bubbleW + 4, row.bubbleH + 4);
        Draw.popAlpha();
      }
    }

    if (row.sticker != null) {
      drawSticker(g, row, bx, by, pending, now);
    } else if (row.unknownSticker) {
      // The labelled placeholder for an unknown sticker.
      Draw.pushAlpha(pending ? .7f : 1);
      Draw.frame(g, Frames.STICKER_TILE, bx, by, STICKER, STICKER);
      Draw.icon(g, Icon.STICKER, 12, bx + STICKER / 2f - 6, by + STICKER / 2f - 10, -6581341);
      FormattedCharSequence label = row.text.get(0);
      Draw.text(g, small, label, bx + (STICKER - small.width(label)) / 2f, Fonts.centeredY(Fonts.Face.SMALL, by + STICKER / 2f + 9), -6581341);
      Draw.popAlpha();
    } else drawBubble(g, row, bx, by, pending, ui, small);

    // The selection ring hugs the bubble, unless the strip is open.
    if (index == selected && keyboardFocus() && stripRow < 0) {
      Draw.frame(g, Frames.FOCUS_BUBBLE, bx, by, row.bubbleW, row.bubbleH);
    }

    if (hoverLink && index == hoverRow) g.requestCursor(CursorTypes.POINTING_HAND);

    if (row.chips > 0) drawChips(g, index, row, rowTop + row.chipsTop, x0, right, small, ui);

    if (row.meta) drawMeta(g, row, rowTop + row.metaTop, x0, right, small);

    if (row.reason != null) {
      // The reason sits under the meta row when there is one, otherwise at metaTop.
      float ry = rowTop + row.metaTop + (row.meta ? SMALL_H : 0) + 2;
      Draw.text(g, small, row.reason, right - row.reasonW - 1, Fonts.centeredY(Fonts.Face.SMALL, ry + SMALL_H / 2f), -621713);
      // actionsY is in content coordinates, so the row's content y is taken off before placing it
      // at the drawn y.
      float ay = y - row.y + row.actionsY;
      drawAction(g, row.firstAction, right - row.firstActionX, ay, row.firstActionW, mouseX, mouseY, small);
      drawAction(g, row.secondAction, right - row.secondActionX, ay, row.secondActionW, mouseX, mouseY, small);
    }
  }

  /** The quote block: a bar, the parent's nick and its clipped text. */
  private void drawQuote(GuiGraphicsExtractor g, int index, Row row, float qy, int x0, float right, Font small) {
    float qx = row.mine ? right - row.quoteW : x0;
    boolean lit = hoverQuote && index == hoverRow;
    Draw.fill(g, qx + 1, qy + 1, qx + 2.5f, qy + QUOTE_H - 1, lit ? -4344125 : Theme.withAlpha(-8555130, .8f));
    float tx = qx + BUBBLE_PAD_X;
    float textY = Fonts.centeredY(Fonts.Face.SMALL, qy + QUOTE_H / 2f);
    if (row.quoteName != null) {
      Draw.text(g, small, row.quoteName, tx, textY, lit ? -791587 : -4344125);
      tx += row.quoteNameW;
    }

    Draw.text(g, small, row.quoteText, tx, textY, lit && !row.quoteQuiet ? -4344125 : -6581341);
    if (lit) g.requestCursor(CursorTypes.POINTING_HAND);
  }

  private void drawBubble(GuiGraphicsExtractor g, Row row, float bx, float by, boolean pending, Font ui, Font small) {
    Frames frame = row.line.deleted ? Frames.BUBBLE_DELETED
        : row.delivery == OverlayState.Delivery.FAILED ? Frames.BUBBLE_FAILED
        : row.mine ? Frames.BUBBLE_MINE : row.line.mention ? Frames.BUBBLE_MENTION : Frames.BUBBLE_THEIRS;
    Draw.pushAlpha(pending ? .7f : 1);
    Draw.frame(g, frame, bx, by, row.bubbleW, row.bubbleH);

    float ty = by + BUBBLE_PAD_Y;
    if (row.line.deleted) {
      Draw.text(g, small, row.text.get(0), bx + BUBBLE_PAD_X, Fonts.centeredY(Fonts.Face.SMALL, ty + SMALL_H / 2f), -6581341);
    } else {
      int ink = row.mine ? -264468 : -791587;
      for (int i = 0; i < row.text.size(); i++) {
        Draw.text(g, ui, row.text.get(i), bx + BUBBLE_PAD_X, Fonts.centeredY(Fonts.Face.UI, ty + LINE_H / 2f), ink);
        ty += LINE_H;
      }

      if (row.cardSite != null) {
        ty += 2;
        Draw.hairline(g, bx + BUBBLE_PAD_X, bx + row.bubbleW - BUBBLE_PAD_X, ty, Theme.withAlpha(16777215, .08f));
        float cy = Fonts.centeredY(Fonts.Face.SMALL, ty + 1 + SMALL_H / 2f);
        Draw.text(g, small, row.cardSite, bx + BUBBLE_PAD_X, cy, -4344125);
        Draw.text(g, small, row.cardTitle, bx + BUBBLE_PAD_X + row.cardTitleX, cy, -6581341);
      }
    }

    Draw.popAlpha();
  }

  /** A sticker tile, with its entry motion while it is new. */
  private void drawSticker(net.minecraft.client.gui.GuiGraphicsExtractor g, Row row, float bx, float by, boolean pending, long now) {
    float alpha = pending ? .7f : 1;
    // The motion clock runs from when the row appeared.
    long dur = StickerMotion.duration(row.sticker.motion());
    // Motion runs only on rows new to a later pass, for the sticker's own duration.
    boolean moving = row.appearedAt > 0 && now - row.appearedAt < dur && !reducedMotion;

    org.joml.Matrix3x2fStack m = g.pose();
    m.pushMatrix();
    if (moving) {
      float t = (float) (now - row.appearedAt) / dur;
      StickerMotion.at(row.sticker.motion(), t, STICKER, pose);
      float px = bx + STICKER / 2f;
      // The pose's sixth value picks the pivot: the tile's bottom edge or its centre.
      float py = by + (pose[5] > 0 ? STICKER : STICKER / 2f);
      m.translate(px + pose[0], py + pose[1]);
      m.rotate((float) Math.toRadians(pose[4]));
      m.scale(pose[2], pose[3]);
      m.translate(-px, -py);
    }

    Draw.pushAlpha(alpha);
    // Snap the origin only at rest; mid-motion the transform places it.
    float sx = moving ? bx : Draw.snap(bx);
    float sy = moving ? by : Draw.snap(by);
    // A missing frame paints the plain tile.
    if (!StickerArt.draw(g, row.sticker, STICKER, sx, sy)) {
      Draw.frame(g, Frames.STICKER_TILE, bx, by, STICKER, STICKER);
    }
    Draw.popAlpha();
    m.popMatrix();
  }

  /** Reaction chips under the bubble; right-aligned as a block for my rows. */
  private void drawChips(GuiGraphicsExtractor g, int index, Row row, float cy0, int x0, float right, Font small, Font ui) {
    float rowW = chipsWidth(row);
    boolean pressable = canReact && reactable(row);

    for (int i = 0; i < row.chips; i++) {
      OverlayState.Reaction r = row.line.reactions.get(i);
      float cx = row.mine ? right - rowW + row.chipX[i] : x0 + row.chipX[i];
      float cy = cy0 + row.chipY[i];

      boolean lit = pressable && index == hoverRow && i == hoverChip;
      Frames frame = r.mine() ? Frames.REACTION_MINE : lit ? Frames.REACTION_HOVER : Frames.REACTION;
      Draw.frame(g, frame, cx, cy, row.chipW[i], CHIP_H);
      // A hovered chip of mine takes the hover frame over its fill.
      if (lit && r.mine()) Draw.frame(g, Frames.REACTION_HOVER, cx, cy, row.chipW[i], CHIP_H, -2130706433);

      float textY = Fonts.centeredY(Fonts.Face.UI, cy + CHIP_H / 2f);
      Draw.text(g, ui, row.chipEmoji[i], cx + 4, textY, -791587);
      Draw.text(g, small, row.chipCount[i], cx + 4 + row.chipEmojiW[i] + 3, Fonts.centeredY(Fonts.Face.SMALL, cy + CHIP_H / 2f), reactionCountColor(r.mine()));

      if (lit) g.requestCursor(CursorTypes.POINTING_HAND);
    }
  }

  private void drawMeta(GuiGraphicsExtractor g, Row row, float my, int x0, float right, Font small) {
    float mx = row.mine ? right - row.metaWidth - 1 : x0 + 1;
    float textY = Fonts.centeredY(Fonts.Face.SMALL, my + SMALL_H / 2f);

    if (row.seen) {
      Draw.text(g, small, seenWord, mx, textY, -4344125);
      mx += seenW + TOOL_GAP * 2;
    } else if (row.mine) {
      Icon mark = switch (row.delivery) {
        case SENT -> Icon.CHECK;
        case PENDING -> Icon.CLOCK;
        case FAILED -> Icon.WARNING;
      };

      Draw.icon(g, mark, 8, mx, my + 0.5f, deliveryMarkColor(row.delivery));
      mx += 11;
    }

    Draw.text(g, small, row.time, mx, textY, -6581341);
    if (row.edited != null) Draw.text(g, small, row.edited, mx + row.timeW + TOOL_GAP * 2, textY, -6581341);
  }

  /** The delivery glyph's colour; a failed send stands out. */
  static int deliveryMarkColor(OverlayState.Delivery delivery) {
    return delivery == OverlayState.Delivery.FAILED ? -1023411 : -6581341;
  }

  /** The reaction count's colour: brighter on my own chips. */
  static int reactionCountColor(boolean mine) {
    return mine ? -264468 : -4344125;
  }

  /** The hover toolbar: icon cells beside the bubble. */
  private void drawToolbar(GuiGraphicsExtractor g, long now) {
    // The toolbar hides while a strip is open or a badge bubble is up. Otherwise it follows the
    // hover, falling back to the keyboard selection.
    int row = stripRow >= 0 || hoverTag || bubble.showing(now) ? -1 : (hoverRow >= 0 ? hoverRow : selected);
    if (row < 0 || row >= rows.size()) return;

    Row target = rows.get(row);
    int cells = toolCount(target);
    if (cells == 0) return;

    float y = getY() + target.y + target.bubbleTop - scroll.value() + TOOL_PAD - 1 - 2;
    // Never draw past the list's visible area.
    if (y < getY() - 2 || y + TOOL + 4 > Math.min(getY() + getHeight(), visibleBottom) + 2) return;
    float x = toolbarX(target, cells);
    Draw.frame(g, Frames.POPOVER, x, y, toolbarW(cells), TOOL + 4);

    float bx = x + TOOL_PAD;
    for (int i = 0; i < cells; i++) {
      int kind = toolKind(target, i);
      boolean lit = row == hoverRow && hoverTool == kind;
      if (lit) {
        Draw.frame(g, Frames.CHIP_HOVER, bx, y + 2, TOOL, TOOL);
        g.requestCursor(CursorTypes.POINTING_HAND);
      }
      Icon icon = kind == TOOL_REACT ? Icon.SMILEY : kind == TOOL_REPLY ? Icon.REPLY : Icon.DOTS;
      Draw.icon(g, icon, 10, bx + 2, y + 2 + TOOL_PAD, lit ? -264468 : -4344125);
      bx += TOOL + TOOL_GAP;
    }
  }

  /** The act strip: emoji cells on top when there are any, one word per action below. */
  private void drawStrip(GuiGraphicsExtractor g, long now, Font small) {
    if (stripRow < 0 || stripRow >= rows.size()) return;

    Row row = rows.get(stripRow);
    int top = topCells(row);
    int n = stripCount(row);
    if (n == 0) {
      closeStrip();
      return;
    }

    // Keeps focus in range when cells vanished since the strip opened.
    stripFocus = Math.min(stripFocus, n - 1);
    // Opens with a fade and a slight scale-up.
    float t = Math.min(1, (now - stripOpenedAt) / (float) STRIP_MS);
    float eased = Ease.OUT_EXPO.at(t);
    float x = stripX(row);
    float y = stripY(row);
    float w = stripW(row);
    float h = stripH(row);

    org.joml.Matrix3x2fStack m = g.pose();
    m.pushMatrix();
    // Scaled about its bottom corner on the bubble's side.
    if (!reducedMotion && eased < 1) {
      // The strip grows from its lower corner on the bubble's side: right for the player's own
      // rows, left for others.
      float ox = row.mine ? x + w : x;
      float oy = y + h;
      // Scale runs from 94% to full size as the 130 ms ease completes.
      float s = 0.94f + 0.06f * eased;
      m.translate(ox, oy);
      m.scale(s, s);
      m.translate(-ox, -oy);
    }

    Draw.pushAlpha(Ease.OUT.at(t));
    Draw.frame(g, Frames.POPOVER, x, y, w, h);

    boolean keys = keyboardFocus();

    // Emoji row.
    for (int i = 0; i < top; i++) {
      int kind = stripKind(row, i);
      float cx = x + 3 + i * QUICK_CELL;
      float cy = y + 3;
      boolean lit = i == hoverCell || (keys && i == stripFocus);
      if (lit) {
        Draw.frame(g, Frames.CELL_HOVER, cx, cy, QUICK_CELL, QUICK_CELL);
        g.requestCursor(CursorTypes.POINTING_HAND);
      }
      if (keys && i == stripFocus) Draw.frame(g, Frames.CELL_FOCUS, cx, cy, QUICK_CELL, QUICK_CELL);

      if (kind >= 0 && kind < QUICK.length) {
        OverlayState.Reaction given = row.line.reaction(QUICK_SHOWN[kind]);
        // A dot under the emoji I already gave.
        if (given != null && given.mine()) Draw.disc(g, 3, cx + QUICK_CELL / 2f, cy + QUICK_CELL - 1, -791587);

        // The emoji is drawn at double size, centered in its cell.
        m.pushMatrix();
        // Centred using twice the measured width, since the emoji is drawn at scale 2.
        m.translate(cx + (QUICK_CELL - 2 * quickW[kind]) / 2f + 1, cy + 1);
        m.scale(2, 2);
        Draw.text(g, Fonts.ui(), quickLines[kind], 0, -0.5f, -264468);
        m.popMatrix();
      } else {
        Draw.icon(g, kind == CELL_MORE ? Icon.PLUS : Icon.REPLY, 10, cx + QUICK_CELL / 2f - 5, cy + QUICK_CELL / 2f - 5, lit ? -264468 : -4344125);
      }
    }

    // Action row; delete is drawn in the warning colour.
    if (n > top) {
      float ay = actionsTop(y, top);
      if (top > 0) Draw.hairline(g, x + 3, x + w - 3, ay - 1, Theme.withAlpha(16777215, .07f));
      float ax = x + 3;

      for (int i = top; i < n; i++) {
        int kind = stripKind(row, i);
        float aw = actionW(kind);
        boolean lit = i == hoverCell || (keys && i == stripFocus);
        if (lit) {
          Draw.frame(g, Frames.CHIP_HOVER, ax, ay, aw, TOOL);
          g.requestCursor(CursorTypes.POINTING_HAND);
        }

        if (keys && i == stripFocus) Draw.frame(g, Frames.FOCUS_14, ax, ay, aw, TOOL);

        boolean delete = kind == CELL_DELETE;
        FormattedCharSequence word = switch (kind) {
          case CELL_DELETE -> deleteWord;
          case CELL_COPY -> copyWord;
          case CELL_REPORT -> reportWord;
          default -> editWord;
        };
        Draw.text(g, small, word, ax + TOOL_GAP * 2, Fonts.centeredY(Fonts.Face.SMALL, ay + TOOL / 2f), delete ? -621713 : (lit ? -791587 : -4344125));
        ax += aw + 2;
      }
    }

    Draw.popAlpha();
    m.popMatrix();
  }

  /** The hover tooltip, shown after the dwell above its chip or bubble, or below when
   *  there is no room above. */
  private void drawTooltip(GuiGraphicsExtractor g, long now, Font small) {
    if (tooltipRow < 0 || tooltipRow >= rows.size() || tooltip.isEmpty()) return;
    // Suppressed during the dwell and while a strip is open.
    if (now - tooltipSince < TOOLTIP_DELAY_MS || stripRow >= 0) return;

    Row row = rows.get(tooltipRow);
    // The upper bound catches a chip index left over from a row whose reactions shrank. TIME_TIP
    // is negative and passes.
    if (tooltipChip >= row.chips || row.line == null) return;

    float right = getX() + getWidth();
    float h = 6 + tooltip.size() * LINE_H;
    float x;
    float y;
    if (tooltipChip == TIME_TIP) {
      float bx = bubbleX(row);
      float by = getY() + row.y + row.bubbleTop - scroll.value();
      x = Math.max(getX(), Math.min(right - tooltipW, row.mine ? bx + row.bubbleW - tooltipW : bx));
      y = by - h - CARD_GAP;
      // Flips below the bubble when there is no room above inside the list.
      if (y < getY()) y = by + row.bubbleH + CARD_GAP;
    } else {
      float rowW = chipsWidth(row);
      float cx = row.mine ? right - rowW + row.chipX[tooltipChip] : getX() + row.chipX[tooltipChip];
      float cy = getY() + row.y + row.chipsTop + row.chipY[tooltipChip] - scroll.value();
      x = Math.max(getX(), Math.min(right - tooltipW, cx + row.chipW[tooltipChip] / 2f - tooltipW / 2f));
      y = cy - h - CARD_GAP;
      if (y < getY()) y = cy + CHIP_H + CARD_GAP;
    }

    // A short fade in after the dwell.
    float t = Math.min(1, (now - tooltipSince - TOOLTIP_DELAY_MS) / 110f);
    Draw.pushAlpha(Ease.OUT.at(t));
    Draw.frame(g, Frames.TOOLTIP, x, y, tooltipW, h);

    float ty = y + 3;
    for (int i = 0; i < tooltip.size(); i++) {
      Draw.text(g, i == 0 ? small : Fonts.ui(), tooltip.get(i), x + BUBBLE_PAD_X, Fonts.centeredY(i == 0 ? Fonts.Face.SMALL : Fonts.Face.UI, ty + LINE_H / 2f),
          i == 0 ? -791587 : -600690);
      ty += LINE_H;
    }

    Draw.popAlpha();
  }

  private void drawAction(GuiGraphicsExtractor g, FormattedCharSequence label, float x, float y, float w, int mouseX, int mouseY, Font small) {
    // Hover needs the list itself hovered, so a pointer over an overlay above it does not light a
    // button.
    boolean lit = isHovered() && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CHIP_H;

    if (lit) Draw.frame(g, Frames.CHIP_HOVER, x, y - 1, w, TOOL);

    Draw.text(g, small, label, x + TOOL_GAP * 2, Fonts.centeredY(Fonts.Face.SMALL, y + 6), lit ? -791587 : -4344125);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    output.add(NarratedElementType.TITLE, Texts.tr("chat.list"));
    output.add(NarratedElementType.HINT, lastNarration);
  }
}
