package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.emoji.EmojiCatalog;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LiveChip;
import gg.melnonix.overlay.ui.LiveTip;
import gg.melnonix.overlay.ui.MarkTip;
import gg.melnonix.overlay.ui.Marks;
import gg.melnonix.overlay.ui.PlayTime;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceState;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The scrolling roster: the add pills, incoming requests, friends in sections
 * (in game / online / offline) and the requests you sent. Hovering a person
 * row lights it and slides in a ⋯ at its right that opens the
 * {@link PersonMenu}.
 */
public final class FriendList extends PanelWidget {
    /**
     * Height of every person row and of the pill row; onClick tests hits in bands of this height.
     */
    private static final int ROW_H = 24;
    private static final int HEADER_H = 16;

    private static final int FACE = 16;
    /** The Join chip's height, and the ⋯ cell's as well so they line up. */
    private static final int JOIN_H = 14;
    /** The ⋯ cell: a square that only draws while its row is hovered,
     *  selected or holding an open menu. */
    private static final int DOTS = 14;
    private static final int DOTS_GAP = 3;
    private static final int NOTE_H = 14;
    /** Room the favorite star takes after the name. */
    private static final int STAR_ROOM = 11;
    private static final long DOTS_IN_MS = 120;
    private static final long DOTS_OUT_MS = 80;

    /** Centre of the name line when a {@code where} line follows it; lone rows
     *  centre the name on the row. */
    private static final float NAME_MID = 8f;
    private static final int PLAYED_ICON = 8;
    private static final int PLAYED_GAP = 4;
    private final Actions actions;
    private OverlayState state;

    /** Everything a row can ask the panel to do. */
    public interface Actions {
        void join(String friendId);

        default void preview(String room, String friendId, int n) {}

        /**
         * Null by default, which leaves the live tip with nothing to show.
         */
        default VoiceState voiceState() {
            return null;
        }

        void primary(String friendId, PersonMenu.Anchor anchor, boolean keys);

        void menu(String friendId, PersonMenu.Anchor anchor, boolean keys);

        default void answer(String requestId, String name, boolean accept) {}

        default void requestMenu(String requestId, String name, PersonMenu.Anchor anchor, boolean keys) {}

        default void add(boolean crew) {}

        default void answerRow(String key, boolean accept) {}
    }

    private enum Kind { FRIEND, REQUEST, INVITE, ASK, OUTGOING, ADD }

    /**
     * One shape for headers, add pills and person rows. Header rows leave id null, so every check
     * tests header before reading id.
     */
    private static final class Row {
        String id;
        boolean header;
        FormattedCharSequence title;    // header
        FormattedCharSequence name;     // row
        /** The second line: what they are doing, or the request's wording. */
        FormattedCharSequence where;
        /** No second line: the name centres on the row. */
        boolean lone;
        boolean online;
        /** The game is running, server or solo. */
        boolean inGame;
        Presence presence = Presence.OFFLINE;
        boolean joinable;
        Face face;
        /** Favorited: sorts first and shows a star. */
        boolean fav;
        /** Sharing live right now: a live chip after the name. */
        boolean live;
        /** Measured at layout, so drawing never re-asks the font. */
        float nameW;
        float y;                        // laid-out position, header or row

        float joinWidth;                // for the Join chip's hit target
        Component narration;
        /** A DM exists — picks the usage narration. */
        boolean message;
        TagChip chip;                           // badge tag, null without one
        /** Marks drawn right after the name; empty almost everywhere. */
        List<OverlayState.MarkDef> marks = List.of();
        boolean request;                        // request, invite, ask or outgoing
        String person = "";                     // the person's name
        Kind kind = Kind.FRIEND;
        /** The accept / join chip's label on request rows. */
        FormattedCharSequence chipText;
        /** The ADD pill's position and width. */
        float pillX;
        float pillW;
        Icon icon;
        /** Start of the current game session — zero when none is shown. */
        long since;
        /** The unfitted where line, refitted when the played text changes. */
        String whereText = "";
        /**
         * Room the where line was fitted into at refresh, before the played text takes its share.
         */
        int whereRoom;
        /** The bucket the played text was laid out for. */
        long playedBucket = -1;
        /** Played time text, null when there is none to show. */
        String played;
        float placeW;
    }

    private final BadgeBubble bubble = new BadgeBubble();
    private final MarkTip markTip = new MarkTip();
    private final LiveChip liveChip = new LiveChip();
    private final LiveTip liveTip = new LiveTip();
    private final List<Row> rows = new ArrayList<>();
    private FormattedCharSequence joinLine = FormattedCharSequence.EMPTY;
    private FormattedCharSequence emptyLine = FormattedCharSequence.EMPTY;
    private float emptyWidth;
    private int badgeRevision = -1;
    private final Spring scroll = Spring.snappy(0f);
    private int revision = -1;
    private int laidOutWidth = -1;
    private float contentHeight;
    private String selected;
    private boolean reducedMotion;
    private long lastFrame;
    private String joinLabel = "", emptyText = "";
    private FormattedCharSequence acceptLine = FormattedCharSequence.EMPTY;
    private float acceptWidth;
    private String filter = "";
    private boolean filterChanged;
    private boolean noMatch;
    private boolean noFriends;
    private static final int PILL_H = 16;
    private static final int PILL_PAD = 6;
    private static final int PILL_SIGN = 8;
    /** The row whose ⋯ is fading in, and the one fading out. */
    private String dotsRow;
    private String dotsLeaving;
    private final Tween dotsIn = new Tween(0f);
    private final Tween dotsOut = new Tween(0f);
    private OverlayState.PersonNote note;
    private FormattedCharSequence noteText;
    private float noteWidth;
    private boolean noteError;
    private boolean noteComing;
    private final Tween noteAlpha = new Tween(0f);

    public FriendList(Actions actions) {
        super(0, 0, 100, 100, Texts.tr("friends"));
        this.actions = actions;
    }

    // ==================================================================
    // Data
    // ==================================================================

    public void setReducedMotion(boolean reduced) {
        this.reducedMotion = reduced;
        bubble.setReducedMotion(reduced);
    }

    /** Narrows the roster to names (or real names) containing {@code query},
     *  folded the same way chat folds them; the scroll resets to the top
     *  because a match can be anywhere. */
    public void setFilter(String rawQuery) {
        // A null query counts as empty; an unchanged folded query returns early and keeps the
        // scroll.
        String folded = rawQuery == null ? "" : EmojiCatalog.fold(rawQuery.trim());
        if (folded.equals(filter)) return;
        filter = folded;
        // Makes the next refresh lay out again even when the state revision hasn't moved.
        filterChanged = true;
        scroll.snap(0f);
    }

    /** Hides the badge bubble and the mark tip. */
    public void dismissBubble() {
        bubble.dismiss(now());
        markTip.track(null, null, 0, 0, now());
    }

    /** Closes the badge bubble; true when it was open and the press is used. */
    public boolean closeBubble() {
        return bubble.close(now());
    }

    /** The row whose menu is open — it stays lit, and its bubble is dismissed. */
    private String menuFor;
    /** Whether the menu was opened from the ⋯, which then draws pressed. */
    private boolean menuFromDots;

    public void setMenuFor(String id) {
        setMenuFor(id, false);
    }

    public void setMenuFor(String id, boolean dots) {
        // Clearing the menu also clears the pressed look of the ⋯.
        this.menuFromDots = id != null && dots;
        if (!Objects.equals(menuFor, id)) {
            menuFor = id;
            // Only a change of row dismisses the bubble; setting the same row again does nothing.
            if (id != null) bubble.dismiss(now());
        }
    }

    public void refresh(OverlayState state, Predicate<OverlayState.Friend> canJoin) {
        int rev = state.revision();
        // Skips the whole layout unless the state, the badges, the width or the filter changed.
        if (rev == revision && getWidth() == laidOutWidth && state.badgeRevision() == badgeRevision && !filterChanged) return;
        filterChanged = false;
        revision = rev;
        badgeRevision = state.badgeRevision();
        this.state = state;
        laidOutWidth = getWidth();
        Font small = Fonts.small();
        joinLabel = Texts.str("friend.join");
        joinLine = Texts.visual(joinLabel);
        emptyText = state.signedIn() ? Texts.str("friends.empty") : "";
        emptyLine = Texts.visual(emptyText);
        emptyWidth = small.width(emptyText);
        // 7 px either side of the label; the chip text is drawn at jx + 7.
        float joinWidth = small.width(joinLabel) + 14;
        String acceptLabel = Texts.str("friend.accept");
        acceptLine = Texts.visual(acceptLabel);
        acceptWidth = small.width(acceptLabel) + 14;
        rows.clear();
        float y = 0;
        // The add pills first, then whoever is waiting on an answer.
        y = addRow(state, y);
        y = requests(state, y);

        List<OverlayState.Friend> inGame = new ArrayList<>(), online = new ArrayList<>(), offline = new ArrayList<>();
        // Counted before filtering, so a filter that hides everyone can be told apart from having
        // no friends.
        int all = state.friends().size();
        for (OverlayState.Friend f : state.friends()) {
            if (!matches(state, f)) continue;
            if (f.inGame()) inGame.add(f);
            else if (f.online()) online.add(f);
            else offline.add(f);
        }
        // A filter that leaves nothing says so instead of showing a blank column.
        noMatch = !filter.isEmpty() && all > 0
                && inGame.isEmpty() && online.isEmpty() && offline.isEmpty();
        if (noMatch) {
            emptyText = Texts.str("friends.no_match");
            emptyLine = Texts.visual(emptyText);
            emptyWidth = small.width(emptyText);
        }
        y = section(state, y, "friends.in_game", inGame, canJoin, joinWidth);
        y = section(state, y, "friends.online", online, canJoin, joinWidth);
        y = section(state, y, "friends.offline", offline, canJoin, joinWidth);
        noFriends = state.signedIn() && all == 0;
        // The requests you sent come last.
        y = outgoing(state, y);
        contentHeight = y;

        // A selected row that left the roster drops the selection.
        if (selected != null && rows.stream().noneMatch(r -> !r.header && r.id.equals(selected)))
            selected = null;
        // Content may have shrunk, so the scroll snaps back inside 0..maxScroll with no animation.
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
    }

    private boolean matches(OverlayState state, OverlayState.Friend f) {
        if (filter.isEmpty()) return true;
        String real = state.realName(f.id());
        return EmojiCatalog.fold(f.name()).contains(filter)
                || real != null && EmojiCatalog.fold(real).contains(filter);
    }

    /** The add-friend pill, and the join-crew pill when crews are on. */
    private float addRow(OverlayState state, float y) {
        // Without people5 there is no pill row and no space kept for it.
        if (!state.people5()) return y;
        Font ui = Fonts.ui();
        float x = 0;
        // Two pills side by side when crews2 is on, one otherwise.
        for (boolean crew : state.crews2() ? new boolean[]{false, true} : new boolean[]{false}) {
            String label = Texts.str(crew ? "friends.join_crew" : "friends.add");
            Row a = new Row();
            a.kind = Kind.ADD;
            a.id = crew ? "add:crew" : "add:friend";
            a.icon = crew ? Icon.CREW : Icon.USER_PLUS;
            a.online = true;
            // Each label gets about half the width; for example, width 200 gives 196 / 2 - 12 - 8
            // - 3 = 75 px, never under 24.
            int room = Math.max(24, (getWidth() - 4) / 2 - PILL_PAD * 2 - PILL_SIGN - 3);
            String fitted = Texts.fit(ui, label, room);
            a.name = Texts.visual(fitted);
            a.nameW = ui.width(fitted);
            a.pillX = x;
            // The label plus 23 px: 6 pad, 8 icon, 3 gap, 6 pad.
            a.pillW = PILL_PAD + PILL_SIGN + 3 + a.nameW + PILL_PAD;
            a.y = y;
            a.narration = Component.literal(label);
            rows.add(a);
            // 4 px between the two pills.
            x += a.pillW + 4;
        }
        // The pill row takes 16 + 8 = 24 px, the same as ROW_H, which is the band onClick tests
        // the pills in.
        return y + PILL_H + 8;
    }

    /** The requests you sent that are still waiting; the only action on them is
     *  cancelling. */
    private float outgoing(OverlayState state, float y) {
        List<OverlayState.Request> mine = state.people5() ? state.outgoing() : List.of();
        if (mine.isEmpty()) return y;
        Row head = new Row();
        head.header = true;
        head.title = Texts.visual(Texts.str("friends.outgoing", mine.size()));
        head.y = y;
        rows.add(head);
        y += HEADER_H;
        Font strong = Fonts.strong();
        Font small = Fonts.small();
        // No accept chip here, so only the face, its margin and the ⋯ come out of the width.
        int nameRoom = getWidth() - FACE - 8 - 6 - DOTS - DOTS_GAP;
        String waiting = Texts.str("friend.request_waiting");
        for (OverlayState.Request r : mine) {
            Row row = new Row();
            row.kind = Kind.OUTGOING;
            // The prefix keeps outgoing ids apart from incoming ones; waiting() strips it to get
            // the request id back.
            row.id = "out:" + r.id();
            row.request = true;
            row.person = r.name();
            String name = Texts.fit(strong, r.name().isEmpty()
                    ? Texts.str("toast.someone") : r.name(), nameRoom);
            row.name = Texts.visual(name);
            row.nameW = strong.width(name);
            row.where = Texts.visual(Texts.fit(small, waiting, nameRoom));
            row.online = false;
            row.face = Face.of(r.name(), r.id());
            row.joinWidth = 0;     // no accept chip
            row.y = y;
            row.narration = Texts.tr("narration.outgoing", name);
            rows.add(row);
            y += ROW_H;
        }
        return y + 4;
    }

    /**
     * Incoming friend requests, crew invites and asks to join a crew, under one header that counts
     * all three; each kind is gated by its own flag.
     */
    private float requests(OverlayState state, float y) {
        List<OverlayState.Request> incoming = state.people4() ? state.requests() : List.of();
        List<OverlayState.Invite> invites = state.crews2() ? state.invites() : List.of();
        List<OverlayState.Ask> asks = state.crews2() ? state.asks() : List.of();
        int count = incoming.size() + invites.size() + asks.size();
        // With nothing waiting, there is no header and no space.
        if (count == 0) return y;
        Row head = new Row();
        head.header = true;
        head.title = Texts.visual(Texts.str("friends.requests", count));
        head.y = y;
        rows.add(head);
        y += HEADER_H;
        Font strong = Fonts.strong();
        Font small = Fonts.small();
        // The accept chip, the gap and the ⋯ all come out of the name room.
        int nameRoom = getWidth() - FACE - 8 - (int) acceptWidth - 6 - DOTS_GAP - DOTS;
        String wants = Texts.str("friend.wants_to_add");
        for (OverlayState.Request r : incoming) {
            Row row = new Row();
            row.id = r.id();
            row.request = true;
            row.person = r.name();
            String name = Texts.fit(strong, r.name().isEmpty()
                    ? Texts.str("toast.someone") : r.name(), nameRoom);
            row.name = Texts.visual(name);
            row.nameW = strong.width(name);
            row.where = Texts.visual(Texts.fit(small, wants, nameRoom));
            row.online = true;        // not greyed — they are waiting on you
            row.face = Face.of(r.name(), r.id());
            row.joinWidth = acceptWidth;
            row.kind = Kind.REQUEST;
            row.chipText = acceptLine;
            row.y = y;
            row.narration = Texts.tr("narration.request", name);
            rows.add(row);
            y += ROW_H;
        }
        String joinWord = Texts.str("friend.crew_join");
        // Invites carry their own chip word, so their room is measured against its width, not the
        // accept chip's.
        float joinW = small.width(joinWord) + 14;
        for (OverlayState.Invite i : invites) {
            Row row = new Row();
            row.kind = Kind.INVITE;
            row.id = "invite:" + i.crew();
            row.request = true;
            row.person = i.name();
            int room = getWidth() - FACE - 8 - (int) joinW - 6 - DOTS_GAP - DOTS;
            String from = i.from().isEmpty() ? Texts.str("toast.someone") : i.from();
            String name = Texts.fit(strong, from, room);
            row.name = Texts.visual(name);
            row.nameW = strong.width(name);
            row.where = Texts.visual(Texts.fit(small, Texts.str("friend.crew_invite",
                    i.name()), room));
            row.online = true;
            row.face = Face.of(from, i.by());
            row.joinWidth = joinW;
            row.chipText = Texts.visual(joinWord);
            row.y = y;
            row.narration = Texts.tr("narration.crew_invite", from, i.name());
            rows.add(row);
            y += ROW_H;
        }
        for (OverlayState.Ask a : asks) {
            Row row = new Row();
            row.kind = Kind.ASK;
            // Crew and id together; waiting() passes "crew:id" on after stripping the prefix.
            row.id = "ask:" + a.crew() + ":" + a.id();
            row.request = true;
            row.person = a.name();
            String name = Texts.fit(strong, a.name().isEmpty()
                    ? Texts.str("toast.someone") : a.name(), nameRoom);
            row.name = Texts.visual(name);
            row.nameW = strong.width(name);
            row.where = Texts.visual(Texts.fit(small, Texts.str("friend.crew_ask",
                    a.crewName()), nameRoom));
            row.online = true;
            row.face = Face.of(a.name(), a.id());
            row.joinWidth = acceptWidth;
            row.chipText = acceptLine;
            row.y = y;
            row.narration = Texts.tr("narration.crew_ask", name, a.crewName());
            rows.add(row);
            y += ROW_H;
        }
        return y + 4;
    }

    /** Refits the where line around the played-time text, only when the time
     *  bucket changes. */
    private static void layoutPlayed(Row row, Font small) {
        // Called from draw on every frame; it costs one bucket lookup until the bucket changes.
        long bucket = row.since > 0 ? PlayTime.bucket(row.since, System.currentTimeMillis()) : -1;
        if (bucket == row.playedBucket) return;
        row.playedBucket = bucket;
        row.played = PlayTime.text(bucket);
        // The gap, the clock icon and the played text come out of the room.
        int tail = row.played == null ? 0 : PLAYED_GAP + PLAYED_ICON + 2 + small.width(row.played);
        // For example, a 20 px played text takes 4 + 8 + 2 + 20 = 34 px off whereRoom, with a
        // floor of 0.
        String place = Texts.fit(small, row.whereText, Math.max(0, row.whereRoom - tail));
        row.where = Texts.visual(place);
        row.placeW = small.width(place);
    }

    /** Whether an answer for this row is already in flight. */
    private boolean waiting(Row row) {
        if (state == null) return false;
        return switch (row.kind) {
            case REQUEST -> state.answering(row.id);
            // The prefix is stripped so the in-flight check sees the crew or request id the press
            // used.
            case INVITE -> state.pressing("crew-answer", row.id.substring("invite:".length()));
            case ASK -> state.pressing("crew-ask", row.id.substring("ask:".length()));
            case OUTGOING -> state.pressing("cancel-request", row.id.substring("out:".length()));
            default -> false;
        };
    }

    /**
     * One titled section of friends, sorted by order(); an empty list adds nothing.
     */
    private float section(OverlayState state, float y, String titleKey,
            List<OverlayState.Friend> friends, Predicate<OverlayState.Friend> canJoin, float joinWidth) {
        if (friends.isEmpty()) return y;
        Row head = new Row();
        head.header = true;
        head.title = Texts.visual(Texts.str(titleKey, friends.size()));
        head.y = y;
        rows.add(head);
        y += HEADER_H;
        Font strong = Fonts.strong();
        Font small = Fonts.small();
        int nameRoom = getWidth() - FACE - 8 - (int) joinWidth - 6 - DOTS_GAP - DOTS;
        // Sorts the list in place; refresh builds fresh lists on every pass.
        friends.sort(order(titleKey, canJoin));
        for (OverlayState.Friend f : friends) {
            Row row = new Row();
            row.id = f.id();
            row.person = f.name();
            OverlayState.Badge badge = state.badge(f.badge());
            row.chip = TagChip.of(badge, 9);
            row.fav = f.fav();
            row.marks = state.marks(f.marks());
            row.live = state.live(f.id());
            // The tag, marks, star and live chip all take from the room the name
            // is fitted into.
            String name = Texts.fit(strong, f.name().isEmpty()
                            ? Texts.str("toast.someone") : f.name(),
                    Math.round(nameRoom - TagChip.room(row.chip) - Marks.room(row.marks)
                            - (row.fav ? STAR_ROOM : 0) - liveChip.room(row.live)));
            row.name = Texts.visual(name);
            row.nameW = strong.width(name);
            row.online = f.online();
            row.inGame = f.inGame();
            row.presence = f.presence();
            row.joinable = f.joinable() && canJoin.test(f);
            row.message = state.dm(f.id()) != null;
            // The server's host is hidden in streamer mode.
            String where;
            if (f.where().equals("server") && f.host() != null && !state.streamer())
                    where = Texts.str("friend.where.server_at", f.host());
            else if (!f.online() && f.seen() != null)
                    where = Texts.str("friend.seen." + f.seen());
            else where = Texts.str("friend.where." + whereKey(f.where()));
            // A hosted world shows how many are in it out of how many fit.
            OverlayState.WorldMark world = state.world(f.id());
            // A world replaces the where text; for example, guests 2 and max 7 read "3/8".
            if (world != null)
                where = Texts.str("friend.where.world", (world.guests() + 1) + "/"
                        + (world.max() + 1));
            // A lone row has no second line: in game with where "game", or offline with no seen
            // time, and never while a world shows.
            row.lone = world == null && (f.where().equals("game") && f.inGame()
                    || f.where().equals("offline") && !f.online() && f.seen() == null);
            row.where = Texts.visual(row.lone ? "" : Texts.fit(small, where, nameRoom));
            // Only in-game rows with a second line and no world get a played time; zero turns it
            // off.
            row.since = (row.lone || world != null || !f.inGame()) ? 0 : f.since();
            row.whereText = where;
            row.whereRoom = nameRoom;
            // The spoken played time goes into the narration only.
            String played = row.since > 0 ? PlayTime.spoken(row.since, System.currentTimeMillis()) : null;
            if (played != null) where = where + ", " + played;
            row.face = Face.of(f.name(), f.id());
            row.joinWidth = joinWidth;
            row.y = y;
            String marked = Marks.spoken(name, row.marks, Texts.current());
            String said = badge == null ? marked : Texts.str("row.badge", marked, badge.tag());
            if (row.fav) said += ", " + Texts.str("people.list.star");
            if (row.live) said += ", " + Texts.str("share.live");
            String heard = PresenceDot.spoken(row.presence);
            row.narration = Texts.tr("narration.friend", said,
                        heard == null ? where : where + ", " + heard);
            rows.add(row);
            y += ROW_H;
        }
        return y + 4;
    }

    /** Names sort with Turkish collation. */
    private static final Collator NAMES = Collator.getInstance(Locale.forLanguageTag("tr"));

    /** Favorites first in every section; then joinable first in game, most
     *  recently seen first offline; then by name. */
    private static Comparator<OverlayState.Friend> order(String section, Predicate<OverlayState.Friend> canJoin) {
        // false sorts before true, so favorites come first.
        Comparator<OverlayState.Friend> fav = Comparator.comparing(f -> !f.fav());
        Comparator<OverlayState.Friend> name = (a, b) -> NAMES.compare(a.name(), b.name());
        return switch (section) {
            // Joinable first, where joinable also needs canJoin to pass.
            case "friends.in_game" -> fav
                    .thenComparing(f -> !f.joinable() || !canJoin.test(f))
                    .thenComparing(name);
            case "friends.offline" -> fav
                    .thenComparingInt(FriendList::seenOrder)
                    .thenComparing(name);
            default -> fav.thenComparing(name);
        };
    }

    /** Most recently seen first; unknown last. */
    private static int seenOrder(OverlayState.Friend f) {
        // 9 puts friends with no seen time after every known one, including the default 3.
        if (f.seen() == null) return 9;
        return switch (f.seen()) {
            case "today" -> 0;
            case "yesterday" -> 1;
            case "week" -> 2;
            default -> 3;
        };
    }

    private static String whereKey(String where) {
        return switch (where) {
            // Any other where value reads as "game", so only these six keys are ever looked up.
            case "projects", "launcher", "single", "server", "game", "offline" -> where;
            default -> "game";
        };
    }

    private float maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    // ==================================================================
    // Keyboard: the roster takes focus and walks its rows
    // ==================================================================

    private int selectedIndex() {
        // Header rows are skipped before their null id is read.
        for (int i = 0; i < rows.size(); i++)
            if (!rows.get(i).header && rows.get(i).id.equals(selected)) return i;
        return -1;
    }

    private void move(int delta) {
        int i = selectedIndex();
        // Walks past headers. At either end, with no row beyond, the selection stays.
        for (int n = i + delta; n >= 0 && n < rows.size(); n += delta) {
            if (!rows.get(n).header) {
                selected = rows.get(n).id;
                reveal(rows.get(n));
                return;
            }
        }
        // Nothing selected yet: land on the first row.
        if (i < 0) {
            for (Row r : rows) if (!r.header) {
                selected = r.id;
                reveal(r);
                return;
            }
        }
    }

    private void reveal(Row row) {
        float target = scroll.target();
        // Scrolling up also brings the header above the row into view; the clamp keeps the first
        // row at 0.
        if (row.y < target) target = row.y - HEADER_H;
        else if (row.y + ROW_H > target + getHeight()) target = row.y + ROW_H - getHeight();
        target = Math.max(0, Math.min(maxScroll(), target));
        if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
    }

    private PersonMenu.Anchor dotsAnchor(Row row) {
        float y = getY() + row.y - scroll.value();
        // One px inset top and bottom within the row.
        return new PersonMenu.Anchor(dotsX(), y + 1, DOTS, ROW_H - 2, false);
    }

    /** The ⋯ sits hard against the roster's right edge. */
    private float dotsX() {
        return getX() + getWidth() - DOTS;
    }

    private float joinX(Row row) {
        return dotsX() - DOTS_GAP - row.joinWidth;
    }

    /** Where a friend's ⋯ sits on screen, or null without a row for them. */
    public PersonMenu.Anchor dotsOf(String friendId) {
        for (Row row : rows)
            if (!row.header && row.id.equals(friendId)) return dotsAnchor(row);
        return null;
    }

    /** A point on a friend's row on screen, or null without a row for them. */
    public float[] rowCenter(String friendId) {
        for (Row row : rows) {
            if (row.header || !row.id.equals(friendId)) continue;
            float y = getY() + row.y - scroll.value();
            // A point 30 px into the name area, halfway down the row.
            return new float[]{getX() + FACE + 8 + 30, y + ROW_H / 2f};
        }
        return null;
    }

    /** The centre of a friend's live chip, or null when their row has none. */
    public float[] liveChipCenter(String friendId) {
        for (Row row : rows) {
            if (row.header || !row.live || !row.id.equals(friendId)) continue;
            float y = getY() + row.y - scroll.value();
            float x = liveX(row, getX() + FACE + 8 + TagChip.room(row.chip));
            return new float[]{x + liveChip.width() / 2,
                    y + (row.lone ? ROW_H / 2f : NAME_MID)};
        }
        return null;
    }

    /** Selects the first friend row; without one, walks to the first
     *  selectable row. */
    public void selectFirst() {
        // Prefers a friend row; pills and request rows are skipped here.
        for (Row row : rows)
            if (!row.header && !row.request && row.kind == Kind.FRIEND) {
                selected = row.id;
                reveal(row);
                return;
            }
        selected = null;
        move(1);
    }

    /** Selects a friend's row and scrolls it into view. */
    public void select(String friendId) {
        for (Row row : rows)
            if (!row.header && row.id.equals(friendId)) {
                selected = row.id;
                reveal(row);
                return;
            }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isUp()) {
            PanelInput.usedKeyboard();
            move(-1);
            return true;
        }
        if (event.isDown()) {
            PanelInput.usedKeyboard();
            move(1);
            return true;
        }
        // 348 and 299 below are GLFW's Menu and F10 key codes, and 268 and 269 are its Home and
        // End.
        int i = selectedIndex();
        Row cur = i < 0 ? null : rows.get(i);
        // An ADD pill takes Space / Enter; every other key passes on.
        if (cur != null && cur.kind == Kind.ADD && (event.isSelection() || event.isConfirmation())) {
            PanelInput.usedKeyboard();
            actions.add(cur.id.equals("add:crew"));
            return true;
        }
        // Every other key, Home and End included, passes on while a pill is selected.
        if (cur != null && cur.kind == Kind.ADD) return false;
        // Request rows open their own menu on Space, Enter, the Menu key or Shift+F10.
        if (cur != null && cur.request && (event.isSelection() || event.isConfirmation()
                || event.key() == 348 || (event.key() == 299 && event.hasShiftDown()))) {
            PanelInput.usedKeyboard();
            actions.requestMenu(cur.id, cur.person, dotsAnchor(cur), true);
            return true;
        }
        // The Menu key or Shift+F10 opens the person menu.
        if (cur != null && (event.key() == 348 || (event.key() == 299 && event.hasShiftDown()))) {
            PanelInput.usedKeyboard();
            actions.menu(cur.id, dotsAnchor(cur), true);
            return true;
        }
        // Space / Enter is the row's primary action.
        if (cur != null && (event.isSelection() || event.isConfirmation())) {
            PanelInput.usedKeyboard();
            actions.primary(cur.id, dotsAnchor(cur), true);
            return true;
        }
        // Home / End jump to the first / last row.
        if (event.key() == 268 || event.key() == 269) {
            PanelInput.usedKeyboard();
            selected = null;
            // With nothing selected, move(1) lands on the first non-header row.
            if (event.key() == 268) move(1);
            else for (int n = rows.size() - 1; n >= 0; n--) {
                if (!rows.get(n).header) {
                    selected = rows.get(n).id;
                    reveal(rows.get(n));
                    break;
                }
            }
            return true;
        }
        return false;
    }

    // ==================================================================
    // Input
    // ==================================================================

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!isMouseOver(mx, my) || maxScroll() <= 0) return false;
        // One wheel notch moves one row, 24 px.
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) sy * ROW_H));
        if (reducedMotion) scroll.snap(target);
        else scroll.setTarget(target);
        return true;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo button) {
        // Left and right buttons only; the right button opens menus below.
        return button.button() == 0 || button.button() == 1;
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        PanelInput.usedMouse();
        // Pointer y in content space, the space row.y is measured in.
        float cy = (float) click.y() - getY() + scroll.value();
        for (Row row : rows) {
            if (row.header || cy < row.y || cy >= row.y + ROW_H) continue;
            // Both pills share the row: a miss on one may still hit the other.
            if (row.kind == Kind.ADD) {
                float px = (float) click.x() - getX();
                // Pills take single left clicks only.
                if (px >= row.pillX && px < row.pillX + row.pillW && !doubled && click.button() == 0) {
                    selected = row.id;
                    actions.add(row.id.equals("add:crew"));
                    return;
                }
                continue;
            }
            selected = row.id;
            // On request rows a double click does nothing at all, chips included.
            if (row.request) {
                // A row whose answer is already travelling takes no more clicks.
                if (doubled || waiting(row)) return;
                boolean friendRequest = row.kind == Kind.REQUEST;
                // Right-click opens the request's own menu.
                if (click.button() == 1) actions.requestMenu(row.id, row.person,
                        PersonMenu.Anchor.at(click.x(), click.y()), false);
                // The X in the ⋯ cell declines, the chip accepts.
                else if (click.x() >= dotsX() - 1)
                    if (friendRequest) actions.answer(row.id, row.person, false);
                    else actions.answerRow(row.id, false);
                else if (row.joinWidth > 0 && click.x() >= joinX(row))
                    if (friendRequest) actions.answer(row.id, row.person, true);
                    else actions.answerRow(row.id, true);
                else if (!doubled) actions.requestMenu(row.id, row.person, dotsAnchor(row), false);
                return;
            }
            // Right-click opens exactly what ⋯ does.
            if (click.button() == 1) actions.menu(row.id, PersonMenu.Anchor.at(click.x(), click.y()), false);
            else if (click.x() >= dotsX() - 1) actions.menu(row.id, dotsAnchor(row), false);
            else if (row.joinable && click.x() >= joinX(row)) actions.join(row.id);
            // Anywhere else on the row is the primary action, single clicks only.
            else if (!doubled) actions.primary(row.id, dotsAnchor(row), false);
            return;
        }
    }

    /** Flattens a note into one line: its own text when it carries one,
     *  otherwise composed from the language file. */
    static String noteWords(OverlayState.PersonNote note) {
        if (note.text() != null) return note.text();
        if (note.name().isEmpty() && note.key().equals("invite_queued"))
            return Texts.str("people.note.invited");
        return Texts.str("people.note." + note.key(), note.name(), note.detail());
    }

    /** Shows, replaces or hides the note line at the bottom of the roster. */
    public void setNote(OverlayState.PersonNote next, long now) {
        // The same object returns at once; an equal note in a new object is laid out and faded in
        // again.
        if (next == note) return;
        note = next;
        if (next != null) {
            String words = noteWords(next);
            Font small = Fonts.small();
            // Fitted to the width less 6 px of padding each side, never under 40.
            String fitted = Texts.fit(small, words, Math.max(40, getWidth() - 12));
            noteText = Texts.visual(fitted);
            noteWidth = small.width(fitted) + 12;
            noteError = next.error();
            // Entering rises from below; an update while shown settles in place.
            noteComing = noteAlpha.value(now) < 0.5f;
            noteAlpha.animateTo(1f, now, 160, Ease.OUT);
        } else {
            noteComing = false;
            noteAlpha.animateTo(0f, now, 110, Ease.OUT);
        }
    }

    // ==================================================================
    // Rendering: culled, scissored, fades at top and bottom
    // ==================================================================

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float dt = lastFrame == 0 ? 0f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);
        int x0 = getX(), y0 = getY(), w = getWidth(), h = getHeight();
        Font strong = Fonts.strong(), small = Fonts.small();

        // An empty roster says so rather than showing a silent column.
        if (rows.isEmpty()) {
            // Signed out, emptyText is empty and nothing is drawn.
            if (!emptyText.isEmpty())
                Draw.text(g, small, emptyLine, x0 + (w - emptyWidth) / 2f,
                        Fonts.centeredY(Fonts.Face.SMALL, y0 + h / 2f), 0xFF9B93A3);
            // Each tip is told there is no target, so none lingers from rows now gone.
            bubble.track(null, false, now);
            markTip.track(null, null, 0, 0, now);
            liveTip.track(actions.voiceState(), null, null, null, null, null, 0, null, 0, 0, 0, 0, now, actions::preview);
            drawNote(g, now);
            return;
        }

        // Read once, so hit-testing and drawing use the same scroll this frame.
        float top = scroll.value();
        trackBubble(mouseX, mouseY, top, now);
        trackDots(mouseX, mouseY, top, now);
        trackMarks(mouseX, mouseY, top, now);
        trackLive(mouseX, mouseY, top, now);
        float dotsX = dotsX();
        // 2 px wider than the roster on each side, matching the hover frame drawn at x0 - 2 with
        // width w + 4.
        g.enableScissor(x0 - 2, y0, x0 + w + 2, y0 + h);
        for (Row row : rows) {
            float y = y0 + row.y - top;
            if (y > y0 + h || y + ROW_H < y0) continue;     // culled, not clipped
            if (row.header) {
                Draw.text(g, small, row.title, x0 + 1,
                        Fonts.centeredY(Fonts.Face.SMALL, y + HEADER_H / 2f + 1), 0xFF9B93A3);
                continue;
            }
            if (row.kind == Kind.ADD) {
                drawPill(g, row, x0, y, mouseX, mouseY);
                continue;
            }
            // Rows don't light under the pointer while any menu is open.
            boolean hovered = isHovered() && mouseY >= y && mouseY < y + ROW_H && menuFor == null;
            boolean focused = row.id.equals(selected) && keyboardFocus();
            boolean menuOpen = row.id.equals(menuFor);
            boolean ringRow = PanelInput.behind() && row.id.equals(selected);
            if (hovered || focused || menuOpen || ringRow)
                Draw.frame(g, Frames.ROW_HOVER, x0 - 2, y + 1, w + 4, ROW_H - 2, 0x99FFFFFF);
            if (focused && !menuOpen)
                Draw.frame(g, Frames.FOCUS_ROW, x0 - 2, y + 1, w + 4, ROW_H - 2);

            // Face, dimmed when offline.
            float cx = x0 + 8 + 1, cy = y + ROW_H / 2f;
            Draw.pushAlpha(row.online ? 1f : 0.55f);
            row.face.draw(g, FACE, cx, cy);
            Draw.popAlpha();
            // Request rows get no presence dot.
            if (!row.request) PresenceDot.onFace(g, row.presence, cx + 6, cy + 6, 0xFF121016);

            // Name, with the tag chip before it and marks, star and live chip after.
            float tx = x0 + FACE + 8;
            float nameMid = row.lone ? ROW_H / 2f : NAME_MID;
            float nameX = tx;
            if (row.chip != null) {
                Draw.pushAlpha(row.online ? 1f : 0.7f);
                row.chip.draw(g, nameX, y + nameMid);
                Draw.popAlpha();
            }
            nameX += TagChip.room(row.chip);
            Draw.text(g, strong, row.name, nameX, Fonts.centeredY(Fonts.Face.STRONG, y + nameMid),
                    row.online ? 0xFFF3EBDD : 0xFF9B93A3);
            if (!row.marks.isEmpty()) {
                Draw.pushAlpha(row.online ? 1f : 0.7f);
                Marks.draw(g, row.marks, nameX + row.nameW, y + nameMid);
                Draw.popAlpha();
            }
            if (row.fav) {
                Draw.pushAlpha(row.online ? 1f : 0.7f);
                Draw.icon(g, Icon.STAR_FILL, 8, Draw.snap(nameX + row.nameW + Marks.room(row.marks) + 3),
                        Draw.snap(y + nameMid - 4.5f), 0xFFF6D58E);
                Draw.popAlpha();
            }
            if (row.live) liveChip.draw(g, liveX(row, nameX), y + nameMid);

            // The second line: where they are, then the played time with a clock.
            if (!row.lone) {
                layoutPlayed(row, small);
                // The second line is centred FACE + 1 = 17 px down the row.
                float ly = Fonts.centeredY(Fonts.Face.SMALL, y + FACE + 1);
                Draw.text(g, small, row.where, tx, ly, row.inGame ? 0xFFBDB6C3 : 0xFF9B93A3);
                if (row.played != null) {
                    float ix = tx + row.placeW + PLAYED_GAP;
                    Draw.icon(g, Icon.CLOCK, PLAYED_ICON, Draw.snap(ix), Draw.snap(y + FACE + 1 - 4),
                            0xFF9B93A3);
                    Draw.text(g, small, row.played, ix + PLAYED_ICON + 2, ly, 0xFF9B93A3);
                }
            }

            if (row.request) {
                // While an answer travels the row goes quiet.
                boolean waiting = waiting(row);
                // A waiting row drops its hover, so its chips don't light and no hand cursor
                // shows.
                if (waiting) { hovered = false; Draw.pushAlpha(0.45f); }
                if (row.joinWidth > 0) {
                    float jx = joinX(row), jy = y + (ROW_H - JOIN_H) / 2f;
                    boolean joinHover = hovered && mouseX >= jx && mouseX < jx + row.joinWidth;
                    Draw.frame(g, joinHover ? Frames.CHIP_SELECTED : Frames.CHIP, jx, jy, row.joinWidth, JOIN_H);
                    Draw.text(g, small, row.chipText == null ? acceptLine : row.chipText, jx + 7, Fonts.centeredY(Fonts.Face.SMALL, jy + JOIN_H / 2f),
                            joinHover ? 0xFFFAE5B3 : 0xFFF3EBDD);
                }
                // Request rows show their X at all times; it doesn't fade like the ⋯.
                float dy = y + (ROW_H - DOTS) / 2f;
                boolean declineHover = hovered && mouseX >= dotsX - 1;
                if (declineHover) Draw.frame(g, Frames.CHIP_HOVER, dotsX, dy, DOTS, DOTS);
                Draw.icon(g, Icon.CLOSE, 10, dotsX + 2, dy + 2, declineHover ? 0xFFF3EBDD : 0xFFBDB6C3);
                if (waiting) Draw.popAlpha();
                if (hovered) g.requestCursor(CursorTypes.POINTING_HAND);
                continue;
            }

            if (row.joinable) {
                float jx = joinX(row), jy = y + (ROW_H - JOIN_H) / 2f;
                boolean joinHover = hovered && mouseX >= jx && mouseX < jx + row.joinWidth;
                Draw.frame(g, joinHover ? Frames.CHIP_SELECTED : Frames.CHIP, jx, jy, row.joinWidth, JOIN_H);
                Draw.text(g, small, joinLine, jx + 7, Fonts.centeredY(Fonts.Face.SMALL, jy + JOIN_H / 2f),
                        joinHover ? 0xFFFAE5B3 : 0xFFF3EBDD);
            }
            // ⋯ — fades in on hover or selection, held while its menu shows.
            float dots = row.id.equals(dotsRow) ? dotsIn.value(now)
                    : row.id.equals(dotsLeaving) ? dotsOut.value(now) : 0f;
            // Below 0.01 the ⋯ counts as gone and isn't drawn.
            if (dots > 0.01f) {
                float dy = y + (ROW_H - DOTS) / 2f;
                boolean openHere = menuOpen && menuFromDots;
                boolean lit = openHere || (hovered && mouseX >= dotsX - 1);
                Draw.pushAlpha(dots);
                if (lit) Draw.frame(g, openHere ? Frames.CHIP_SELECTED : Frames.CHIP_HOVER, dotsX, dy, DOTS, DOTS);
                Draw.icon(g, Icon.DOTS, 10, dotsX + 2, dy + 2, lit ? 0xFFF3EBDD : 0xFFBDB6C3);
                Draw.popAlpha();
            }
        }
        // Scroll cues: each fade's alpha follows how much content lies beyond it.
        float above = Math.min(1f, Math.max(0f, top / 8f));
        float below = Math.min(1f, Math.max(0f, (maxScroll() - top) / 8f));
        if (above > 0.01f) {
            Draw.pushAlpha(above);
            Draw.column(g, "strip:fade_top", x0 - 2, y0, w + 4, 8);
            Draw.popAlpha();
        }
        if (below > 0.01f) {
            Draw.pushAlpha(below);
            Draw.column(g, "strip:fade_bottom", x0 - 2, y0 + h - 8, w + 4, 8);
            Draw.popAlpha();
        }

        // No match, or no friends under the add pills: say so below the rows.
        if (noMatch || (noFriends && !emptyText.isEmpty()))
            Draw.text(g, small, emptyLine, x0 + (w - emptyWidth) / 2f,
                    Fonts.centeredY(Fonts.Face.SMALL, y0 + contentHeight - top + 14), 0xFF9B93A3);
        g.disableScissor();

        drawNote(g, now);

        // The tips draw outside the clip.
        if (markTip.active()) {
            Draw.stratum(g);
            markTip.draw(g, now, x0 - 2, y0, x0 + w + 2);
        }
        if (liveTip.active()) {
            Draw.stratum(g);
            liveTip.draw(g, now, x0 - 2, y0, x0 + w + 2, y0 + h);
        }
    }

    private float liveX(Row row, float nameX) {
        // The live chip comes after the name, the marks and the star.
        return nameX + row.nameW + Marks.room(row.marks) + (row.fav ? STAR_ROOM : 0) + 3;
    }

    /** Tracks the live tip while the pointer is on a fully visible row's live
     *  chip. */
    private void trackLive(int mx, int my, float top, long now) {
        VoiceState voice = actions.voiceState();
        // No voice state, an unhovered roster or an open menu leaves the tip with nothing.
        if (voice != null && isHovered() && menuFor == null) {
            float tx = getX() + FACE + 8;
            for (Row row : rows) {
                if (row.header || !row.live) continue;
                float y = getY() + row.y - top;
                float mid = y + (row.lone ? ROW_H / 2f : NAME_MID);
                float x = liveX(row, tx + TagChip.room(row.chip));
                // Only rows wholly inside the roster raise the tip.
                if (y >= getY() && y + ROW_H <= getY() + getHeight()
                        && liveChip.contains(mx, my, x, mid)) {
                    trackFriend(voice, row, x, y, now);
                    return;
                }
            }
        }
        // No chip under the pointer.
        liveTip.track(voice, null, null, null, null, null, 0, null, 0, 0, 0, 0, now, actions::preview);
    }

    /** Live in your own room: the share's kind and watchers. Live in a crew
     *  room: the room's name when it has space, otherwise full or private. */
    private void trackFriend(VoiceState voice, Row row, float x, float y, long now) {
        VoiceState.Room room = voice.room();
        VoiceState.LiveShare live = voice.liveShare(row.id);
        if (room != null && live != null && room.person(row.id) != null) {
            String meta = Texts.str("share.kind." + live.kind());
            if (live.watchers() > 0)
                meta += ", " + Texts.str("share.watchers", live.watchers());
            liveTip.track(voice, row.id, row.face, row.person, meta, room.id(), live.n(),
                    null, live.th(), x, y + 1, y + ROW_H - 1, now, actions::preview);
            return;
        }
        String crewRoom = voice.crewLiveRoom(row.id);
        VoiceState.CrewRoom crew = crewRoom == null ? null : voice.crewRoom(crewRoom);
        if (crew != null && !crew.full()) {
            liveTip.track(voice, row.id, row.face, row.person,
                    crew.general() ? VoicePanel.WORDS.general()
                            : crew.name() != null ? crew.name() : VoicePanel.WORDS.general(),
                    crewRoom, 1, null, 0, x, y + 1, y + ROW_H - 1, now, actions::preview);
            return;
        }
        // No crew room reads as private; a crew room that is full says full.
        liveTip.track(voice, row.id, row.face, row.person, "", null, 0,
                crew != null ? "full" : "private", 0, x, y + 1, y + ROW_H - 1, now, actions::preview);
    }

    /** Drops the live tip. */
    public void releaseLive() {
        liveTip.release();
    }

    /** Tracks the marks under the pointer; most rows have none. */
    private void trackMarks(int mx, int my, float top, long now) {
        if (isHovered() && menuFor == null) {
            float tx = getX() + FACE + 8;
            for (Row row : rows) {
                if (row.header || row.marks.isEmpty()) continue;
                float y = getY() + row.y - top;
                float ax = Marks.left(tx + TagChip.room(row.chip) + row.nameW);
                float ay = Marks.top(y + (row.lone ? ROW_H / 2f : NAME_MID));
                // The marks must also lie fully inside the roster's height.
                if (!Marks.over(mx, my, ax, ay) || ay < getY() || ay + 9 > getY() + getHeight())
                    continue;
                markTip.track(row.id, row.marks, ax, ay, now);
                return;
            }
        }
        markTip.track(null, null, 0, 0, now);
    }

    /** Picks the row whose ⋯ shows: the one with the open menu, else the
     *  hovered friend row, else the selected row — and fades between them. */
    private void trackDots(int mouseX, int mouseY, float top, long now) {
        String target = menuFor;
        if (target == null && isHovered()) {
            for (Row row : rows) {
                float y = getY() + row.y - top;
                if (!row.header && !row.request && mouseY >= y && mouseY < y + ROW_H) {
                    target = row.id;
                    break;
                }
            }
        }
        if (target == null && keyboardFocus()) target = selected;
        if (Objects.equals(target, dotsRow)) return;
        // The old row hands over to the leaving tween, replacing any row still leaving.
        if (dotsRow != null) {
            dotsLeaving = dotsRow;
            // The leaving ⋯ fades from the alpha it had reached, so a half-shown one doesn't jump.
            dotsOut.snap(dotsIn.value(now));
            // Reduced motion makes the leaving ⋯ vanish at once; the arriving one still fades in.
            dotsOut.animateTo(0f, now, reducedMotion ? 0 : DOTS_OUT_MS, Ease.OUT);
        }
        dotsRow = target;
        if (target != null) {
            // Returning to the leaving row cancels its fade-out.
            if (target.equals(dotsLeaving)) dotsLeaving = null;
            // The arriving ⋯ always starts from 0.
            dotsIn.snap(0f);
            dotsIn.animateTo(1f, now, DOTS_IN_MS, Ease.OUT);
        }
    }

    /** An ADD pill: an icon and its label. */
    private void drawPill(GuiGraphicsExtractor g, Row row, int x0, float y, int mouseX, int mouseY) {
        float px = x0 + row.pillX, py = y + 1;
        float h = PILL_H;
        boolean hovered = isHovered() && mouseY >= py && mouseY < py + h
                && mouseX >= px && mouseX < px + row.pillW && menuFor == null;
        boolean focused = row.id.equals(selected) && keyboardFocus();
        Draw.frame(g, hovered ? Frames.CHIP_HOVER : Frames.CHIP, px, py, row.pillW, h);
        if (focused) Draw.frame(g, Frames.FOCUS_14, px, py, row.pillW, h);
        int ink = hovered || focused ? 0xFFFBF6EC : 0xFFBDB6C3;
        Draw.icon(g, row.icon, PILL_SIGN, px + PILL_PAD, py + 4, hovered || focused ? 0xFFF3EBDD : 0xFF9B93A3);
        Draw.text(g, Fonts.ui(), row.name, px + PILL_PAD + PILL_SIGN + 3,
                Fonts.centeredY(Fonts.Face.UI, py + h / 2f), ink);
        if (hovered) g.requestCursor(CursorTypes.POINTING_HAND);
    }

    /** The note line at the bottom of the roster; nothing while faded out. */
    private void drawNote(GuiGraphicsExtractor g, long now) {
        float a = noteAlpha.value(now);
        if (a <= 0.01f || noteText == null) return;
        // An entering note starts 3 px low and rises as alpha climbs; updates and fade-outs stay
        // put.
        float enter = noteComing && !reducedMotion ? (1f - a) * 3f : 0f;
        float x = getX(), y = getY() + getHeight() - NOTE_H - 2 + enter;
        Draw.pushAlpha(a);
        Draw.frame(g, Frames.POPOVER, x, y, noteWidth, NOTE_H);
        Draw.text(g, Fonts.small(), noteText, x + 6,
                Fonts.centeredY(Fonts.Face.SMALL, y + NOTE_H / 2f), noteError ? 0xFFF6836F : 0xFFF3EBDD);
        Draw.popAlpha();
    }

    /** The badge bubble follows the chip under the pointer, or else the
     *  selected row's chip. */
    private void trackBubble(int mouseX, int mouseY, float top, long now) {
        BadgeBubble.Target target = null;
        float tx = getX() + FACE + 8;
        if (isHovered() && menuFor == null)
            for (Row row : rows) {
                if (row.header || row.chip == null) continue;
                float y = getY() + row.y - top;
                float cy = row.chip.top(y + NAME_MID);
                // Hover needs the chip wholly inside the roster.
                if (mouseX >= tx && mouseX < tx + row.chip.width && mouseY >= cy && mouseY < cy + row.chip.height
                        && cy >= getY() && cy + row.chip.height <= getY() + getHeight()) {
                    target = new BadgeBubble.Target(row.id, row.chip.badge, tx, cy, row.chip.width, row.chip.height, y, y + ROW_H, false);
                    break;
                }
            }
        if (target == null && keyboardFocus() && menuFor == null) {
            int i = selectedIndex();
            Row row = i < 0 ? null : rows.get(i);
            if (row != null && row.chip != null) {
                float y = getY() + row.y - top;
                // Keyboard focus allows 2 px of overhang.
                if (y >= getY() - 2 && y + ROW_H <= getY() + getHeight() + 2) {
                    float cy = row.chip.top(y + NAME_MID);
                    target = new BadgeBubble.Target(row.id, row.chip.badge, tx, cy, row.chip.width, row.chip.height, y, y + ROW_H, true);
                }
            }
        }
        bubble.track(target, bubble.contains(mouseX, mouseY), now);
    }

    /** The centre of a friend's badge chip, or null when they have none. */
    public float[] chipCenter(String friendId) {
        for (Row row : rows) {
            if (row.header || row.chip == null || !row.id.equals(friendId)) continue;
            float y = getY() + row.y - scroll.value();
            return new float[]{getX() + FACE + 8 + row.chip.width / 2, y + NAME_MID};
        }
        return null;
    }

    /** Draws the badge bubble while the roster is visible. */
    public void drawBubble(GuiGraphicsExtractor g, long now, float panelLeft, float left, float top, float right, float bottom) {
        if (visible) bubble.draw(g, now, panelLeft, left, top, right, bottom);
    }

    public boolean bubbleContains(double mx, double my) {
        return visible && bubble.contains(mx, my);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        narration.add(NarratedElementType.TITLE, getMessage());
        int i = selectedIndex();
        if (i >= 0) {
            narration.add(NarratedElementType.HINT, rows.get(i).narration);
            // Request rows get the request usage; friends with a DM get the plain usage, and the
            // rest get the menu one.
            narration.add(NarratedElementType.USAGE, Texts.tr(
                    rows.get(i).request ? "narration.request.usage"
                            : rows.get(i).message ? "narration.friend.usage"
                            : "narration.friend.usage.menu"));
        }
    }
}
