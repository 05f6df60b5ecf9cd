/*
 * Drives the overlay's host page and its small host card from the host controller and the shared
 * overlay state. sync asks resolve for the mode the controller implies, layoutPage then places and
 * shows the widgets that mode uses, working bottom up from the footer, and drawPage paints the
 * text those widgets do not draw, using positions that layout stored in fields. layoutCard and
 * drawCard work the same way for the card. Both layouts write x0 and cw, so drawing uses whichever
 * layout ran last. stale and seen compare the state revision so the caller can tell when a
 * relayout is due.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.host.HostController;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.ui.draw.PixelSprites;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The invite-friends host page: pick friends (PICK), wait while the world opens (OPENING), see the guests (OPEN),
 * and invite more from there (MORE). A failed attempt shows a notice (FAILED). Also lays out the small host card.
 */
final class HostPanel {
    /**
     * Height of the header row above the list; the list starts this far below the page top and the
     * header text is centred in it.
     */
    private static final int SECTION_H = 12;
    private static final int GAP = 6;
    /**
     * Height of the framed card; layoutCard returns this plus 8 below the card's top.
     */
    private static final int CARD_H = 32;

    /**
     * resolve can yield every mode but MORE; MORE is entered only from OPEN through the primary
     * button, and resolve keeps it while the session stays open.
     */
    enum Mode { PICK, OPENING, FAILED, OPEN, MORE }

    /**
     * Indices line up with the ChoiceWell choices, so the selected index picks the mode string
     * that is sent with an invite.
     */
    private static final String[] MODES = { "survival", "creative", "adventure" };

    private final OverlayScreen screen;
    private final OverlayClient overlay;
    private final OverlayState state;

    final HostList list;
    final ChoiceWell modes;
    final ToggleRow commands;
    final ActionButton primary;
    final ActionButton meet;
    final ActionButton stop;
    final ActionButton cardOpen;
    final ActionButton cardManage;
    final ActionButton cardJoin;

    private Mode mode = Mode.PICK;
    /**
     * Copied from the controller by resolve; the value "limit" hides the invite button in the
     * FAILED layout.
     */
    private String failure;
    /** Set once the user picks a mode by hand; from then on the world's mode no longer overrides the choice. */
    private boolean pickedModeByHand;
    /**
     * Starts at -1, so stale() reports a change until seen() records a real revision.
     */
    private int seenRevision = -1;

    /**
     * Left edge and width from the most recent layoutPage or layoutCard call; every draw method
     * positions against them.
     */
    private int x0, cw;
    // Section header and footer bookkeeping from the last layout.
    private int sectionY = -1;
    private String sectionLeft = "", sectionRight = "";
    private int sectionRightColor = 0xFFBDB6C3;
    /**
     * Each Y of -1 means that section was not laid out this time, and the draw methods skip it.
     */
    private int modeLabelY = -1;
    private int noteY = -1;
    private List<FormattedCharSequence> noteLines = List.of();
    private int noteColor = 0xFF9B93A3;
    private int noticeY = -1, noticeH;
    private List<FormattedCharSequence> noticeLines = List.of();

    HostPanel(OverlayScreen screen, OverlayClient overlay) {
        this.screen = screen;
        this.overlay = overlay;
        this.state = overlay.state();
        // The list reports a request to remove a guest row and any change in picks; a pick change
        // only triggers a relayout.
        list = new HostList(this::askRemove, this::picksChanged);
        Component[] modeNames = new Component[MODES.length];
        for (int i = 0; i < MODES.length; i++) {
            modeNames[i] = Texts.tr("host.mode." + MODES[i]);
        }
        // Starts on the world's mode, and any selection callback marks the choice as hand-picked
        // so layout stops overriding it.
        modes = new ChoiceWell(Texts.tr("host.mode"), modeNames, modeIndex(host().worldMode()),
                i -> pickedModeByHand = true);
        commands = new ToggleRow(Texts.tr("host.commands"), false);
        primary = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("host.invite"), null, this::primaryPressed);
        meet = new ActionButton(ActionButton.Style.GHOST, Texts.tr("host.meet"), null, this::meetPressed);
        stop = new ActionButton(ActionButton.Style.DANGER, Texts.tr("host.stop"), null, this::stopPressed);
        cardOpen = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("host.invite_friends"),
                Icon.USER_PLUS, () -> screen.showPage(OverlayScreen.Page.WORLD));
        cardManage = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("host.manage"), null,
                () -> screen.showPage(OverlayScreen.Page.WORLD));
        cardJoin = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("friend.join"),
                Icon.JOIN, () -> {
                    // cardFriend is set only while a world-invite card is laid out and is cleared
                    // at the start of every layoutCard, so a press after that does nothing.
                    if (cardFriend != null) screen.joinWorld(cardFriend);
                });
    }

    private HostController host() {
        return overlay.host();
    }

    /**
     * Linear search over MODES; null or an unknown mode falls back to index 0.
     */
    private static int modeIndex(String mode) {
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(mode)) return i;
        return 0;
    }

    /**
     * Builds a new array on each call, listing every widget this panel owns.
     */
    AbstractWidget[] widgets() {
        return new AbstractWidget[] { list, modes, commands, meet, stop, primary, cardOpen, cardManage, cardJoin };
    }

    void hideAll() {
        for (AbstractWidget w : widgets()) w.visible = false;
    }

    void setReducedMotion(boolean reduced) {
        list.setReducedMotion(reduced);
        modes.setReducedMotion(reduced);
        commands.setReducedMotion(reduced);
    }

    String title() {
        return Texts.str(mode == Mode.OPEN ? "host.open" : "host.invite_friends");
    }

    /** More steps back to Open. Returns true when the back press was handled here. */
    boolean back() {
        if (mode == Mode.MORE) {
            setMode(Mode.OPEN);
            return true;
        }
        return false;
    }

    AbstractWidget initialFocus() {
        return list;
    }

    /** Reconciles the mode with the host controller. Returns true on a change so the layout rebuilds. */
    boolean sync(long now) {
        Mode next = resolve();
        if (next != mode) {
            // On failure, bring back the picks of the last invite if the list has none.
            if (next == Mode.FAILED && list.picked().isEmpty()) {
                list.restorePicks(host().lastInvite());
            }
            mode = next;
            return true;
        }
        return false;
    }

    /**
     * Checked in priority order: hosting, then a pending request, then a stored failure, else
     * PICK. As a side effect it copies the controller's failure into this panel.
     */
    private Mode resolve() {
        HostController h = host();
        OverlayState.HostView view = state.host();
        if (h.hosting()) {
            if (view != null && view.open()) return mode == Mode.MORE ? Mode.MORE : Mode.OPEN;
            return Mode.OPENING;
        }
        if (h.requesting()) return Mode.OPENING;
        if (h.failure() != null) {
            failure = h.failure();
            return Mode.FAILED;
        }
        return Mode.PICK;
    }

    /** Changes the mode and tells the screen about it. */
    private void setMode(Mode next) {
        if (next != mode) {
            mode = next;
            screen.hostModeChanged();
        }
    }

    Mode mode() {
        return mode;
    }

    private void picksChanged() {
        screen.hostLayout();
    }

    /**
     * Optimistic switch: after a successful invite from PICK or FAILED the panel shows OPENING at
     * once, and later syncs reconcile it with the controller. OPENING falls into the empty
     * default, so presses while opening are ignored.
     */
    private void primaryPressed() {
        switch (mode) {
            case PICK, FAILED, MORE -> {
                List<String> picks = list.picked();
                if (picks.isEmpty() || !state.online()) return;
                // Captured before setMode runs, because the branch below depends on where the
                // press started.
                boolean more = mode == Mode.MORE;
                // The controller refused the invite; stay where we are.
                if (!host().invite(MODES[modes.selected()], commands.on(), picks)) return;
                if (more) {
                    list.clearPicks();
                    setMode(Mode.OPEN);
                } else {
                    failure = null;
                    setMode(Mode.OPENING);
                }
            }
            // Going to MORE clears the picks so the picker starts empty and friends already picked
            // do not carry over.
            case OPEN -> {
                list.clearPicks();
                setMode(Mode.MORE);
            }
            default -> {
            }
        }
    }

    /** Asks for confirmation, then meets the picked friends on Projects. */
    private void meetPressed() {
        // The picks are captured now; the confirm action meets this list even if the picks change
        // while the question is shown.
        List<String> picks = list.picked();
        if (picks.isEmpty()) return;
        // In singleplayer the question also mentions that the world gets saved.
        boolean single = screen.inSingleplayer();
        screen.ask(new ConfirmScreen.Question(Texts.tr("join.title.projects"),
                Texts.str("host.meet.body"), single ? Texts.str("join.saved") : null,
                Texts.tr("join.connect"), Icon.JOIN, false), () -> overlay.meetOnProjects(picks));
    }

    private void stopPressed() {
        OverlayState.HostView view = state.host();
        // inWorld() is a count of guests inside; confirmation is asked only when it is non-zero.
        if (view != null && view.inWorld() != 0) {
            screen.ask(new ConfirmScreen.Question(Texts.tr("host.stop.title"),
                    Texts.str("host.stop.ask"), null, Texts.tr("host.stop"), Icon.LOCK, true),
                    () -> host().stopSharing());
        } else {
            // Nobody is inside, so stop without asking.
            host().stopSharing();
        }
    }

    /**
     * Rows with an empty guest id are ignored. The id is copied to a local so the confirm action
     * removes the row chosen now.
     */
    private void askRemove(HostList.Row row) {
        if (row.guest.isEmpty()) return;
        String guest = row.guest;
        screen.ask(new ConfirmScreen.Question(Texts.tr("host.remove.ask", row.label),
                Texts.str("host.remove.body"), null, Texts.tr("host.remove"), Icon.USER_MINUS, true),
                () -> host().removeGuest(guest));
    }

    // --- layout ----------------------------------------------------------------------------

    /** Lays out the page for the current mode and shows only the widgets it uses. */
    void layoutPage(int x, int top, int width, int bottom) {
        this.x0 = x;
        this.cw = width;
        boolean online = state.online();
        boolean busy = mode == Mode.OPENING;
        OverlayState.HostView view = state.host();
        Font small = Fonts.small();

        // Footer buttons are 16 tall and sit on the bottom edge.
        int by = bottom - 16;
        int above = by - GAP;
        // Reset so sections not laid out in this mode are skipped when drawing; the old line lists
        // stay but are never read.
        noteY = noticeY = modeLabelY = -1;

        // Footer, bottom up: the buttons, then the notes, then the options.
        switch (mode) {
            case OPEN -> {
                stop.visible = true;
                stop.active = online;
                int sw = stop.preferredWidth();
                PanelWidget.place(stop, x, by, sw, 16);
                // Invite shows only while an online friend is not yet in the session.
                boolean more = online && !invitable(view).isEmpty();
                primary.visible = more;
                if (more) {
                    primary.setStyle(ActionButton.Style.PRIMARY);
                    primary.setLabel(Texts.tr("host.invite"));
                    primary.setIcon(Icon.USER_PLUS);
                    primary.active = true;
                    int pw = primary.preferredWidth();
                    PanelWidget.place(primary, x + width - pw, by, pw, 16);
                }
                // The session's mode and commands on one line, plus a voice chat line when that mod is loaded.
                String meta = Texts.str("host.meta", Texts.str("host.mode." + host().sessionMode()),
                        Texts.str(host().sessionCommands() ? "host.commands.on" : "host.commands.off"));
                List<FormattedCharSequence> lines = new ArrayList<>(Texts.wrap(small, meta, width, 1));
                if (FabricLoader.getInstance().isModLoaded("voicechat")) {
                    lines.addAll(Texts.wrap(small, Texts.str("host.voice"), width, 2));
                }
                noteLines = lines;
                noteColor = 0xFF9B93A3;
                // Notes use 9 px per line; for example 3 lines put noteY 27 px above the buttons'
                // gap.
                noteY = above - lines.size() * 9;
                above = noteY - GAP;
            }
            case MORE -> {
                primary.visible = true;
                primary.setStyle(ActionButton.Style.PRIMARY);
                primary.setLabel(Texts.tr("host.invite"));
                primary.setIcon(null);
                primary.active = online && !list.picked().isEmpty();
                int pw = primary.preferredWidth();
                PanelWidget.place(primary, x + width - pw, by, pw, 16);
            }
            default -> {
                // Invite and Meet, then either the failure notice or the privacy note, then the options.
                primary.visible = mode != Mode.FAILED || !"limit".equals(failure);
                primary.setStyle(ActionButton.Style.PRIMARY);
                primary.setIcon(null);
                boolean retry = mode == Mode.FAILED && !list.picked().isEmpty();
                // Label priority: retry when a failure has picks, else opening while busy, else
                // invite.
                primary.setLabel(Texts.tr(retry ? "host.retry" : busy ? "host.opening" : "host.invite"));
                primary.active = online && !busy && !list.picked().isEmpty() && host().canInvite();
                int pw = primary.preferredWidth();
                PanelWidget.place(primary, x + width - pw, by, pw, 16);
                meet.visible = mode != Mode.OPENING;
                meet.active = online && !list.picked().isEmpty();
                // Meet is narrowed to the width left by the invite button; for example width 200
                // and pw 60 give at most 200 - 66 = 134.
                int mw = Math.min(meet.preferredWidth(), width - (primary.visible ? pw + GAP : 0));
                PanelWidget.place(meet, primary.visible ? x + width - pw - GAP - mw : x + width - mw, by, mw, 16);
                if (mode == Mode.FAILED) {
                    // Wrap width leaves left padding 8, icon 10, GAP and right padding 8, matching
                    // the offsets drawNotice uses. Height is 8 + 10 per line + 8, so two lines
                    // give 36.
                    noticeLines = Texts.wrap(Fonts.ui(), HostController.failureLine(failure),
                            width - 8 - 10 - GAP - 8, 2);
                    noticeH = 8 + noticeLines.size() * 10 + 8;
                    noticeY = above - noticeH;
                    above = noticeY - GAP;
                } else {
                    noteLines = Texts.wrap(small, Texts.str("host.privacy"), width, 2);
                    noteColor = 0xFF9B93A3;
                    noteY = above - noteLines.size() * 9;
                    above = noteY - GAP;
                }
                commands.visible = true;
                commands.active = !busy;
                // The commands toggle is a 16 px row with 4 px of space above it.
                PanelWidget.place(commands, x, above - 16, width, 16);
                above -= 16 + 4;
                // In hardcore the mode chooser and its label are not laid out at all.
                if (!host().hardcore()) {
                    // Until the user picks by hand, the well follows the world's current mode on
                    // every layout.
                    if (!pickedModeByHand) modes.select(modeIndex(host().worldMode()));
                    modes.visible = true;
                    modes.active = !busy;
                    PanelWidget.place(modes, x, above - 14, width, 14);
                    above -= 14 + 3;
                    // The "mode" label sits in a 9 px line just above the well.
                    modeLabelY = above - 9;
                    above = modeLabelY - GAP;
                }
            }
        }

        // The list: guests when open, a friend picker otherwise.
        sectionY = top;
        int listTop = top + SECTION_H;
        list.visible = true;
        list.active = !busy;
        // The list keeps at least 24 px even when the footer leaves less room.
        PanelWidget.place(list, x, listTop, width, Math.max(24, above - listTop));

        if (mode == Mode.OPEN) {
            // With no view yet, a placeholder open view with room for 7 and no guests is shown.
            list.showGuests(view == null ? new OverlayState.HostView(true, 7, List.of(), null) : view);
            sectionLeft = Texts.str("host.guests");
            int max = view == null ? 7 : view.max();
            // Both counts include the host: 2 guests inside and a max of 7 give "3/8".
            sectionRight = (view == null ? 1 : view.inWorld() + 1) + "/" + (max + 1);
            sectionRightColor = 0xFFBDB6C3;
        } else {
            // More leaves out friends already in the session.
            Set<String> except = mode == Mode.MORE && view != null ? inSession(view) : Set.of();
            // In MORE the room is the free slots left, floored at 0 (max 7 with 5 guests gives 2);
            // otherwise maxGuests.
            int room = mode == Mode.MORE && view != null
                    ? Math.max(0, view.max() - view.guests().size()) : maxGuests(view);
            list.showPick(state, except, room, mode == Mode.MORE ? "host.all_invited" : "host.empty");
            sectionLeft = Texts.str("host.friends");
            int picked = list.picked().size();
            sectionRight = picked + "/" + list.max();
            // The count turns a warning colour once the cap is reached.
            sectionRightColor = picked > 0 && picked >= list.max() ? 0xFFF6D58E : 0xFFBDB6C3;
            // An empty picker shows no count at all.
            if (list.isEmpty()) sectionRight = "";
            boolean any = !list.picked().isEmpty();
            // Recomputed after showPick because the picks may have changed; MORE skips canInvite,
            // since the session is already open.
            primary.active = online && !busy && any && (mode == Mode.MORE || host().canInvite());
            meet.active = online && any;
        }
    }

    /**
     * Clamps to 1..7: a view max of 10 gives 7 and 0 gives 1.
     */
    private static int maxGuests(OverlayState.HostView view) {
        return view == null ? 7 : Math.max(1, Math.min(7, view.max())); // default while no view is known
    }

    /**
     * Collects the friend ids of every guest in the view, whether inside or not.
     */
    private static Set<String> inSession(OverlayState.HostView view) {
        Set<String> ids = new HashSet<>();
        for (OverlayState.HostGuest g : view.guests()) ids.add(g.friend());
        return ids;
    }

    /** Online friends who are not already in the session. */
    private List<OverlayState.Friend> invitable(OverlayState.HostView view) {
        Set<String> in = view == null ? Set.of() : inSession(view);
        return state.friends().stream().filter(f -> f.online() && !in.contains(f.id())).toList();
    }

    /**
     * Draw order follows the layout from top to bottom, with the footer buttons last so they paint
     * over notes and notices.
     */
    void drawPage(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font small = Fonts.small();
        if (sectionY >= 0) {
            // Vertical middle of the header row, nudged up 1 px.
            float mid = sectionY + SECTION_H / 2f - 1;
            Draw.text(g, small, sectionLeft, x0 + 1, Fonts.centeredY(Fonts.Face.SMALL, mid), 0xFF9B93A3);
            if (!sectionRight.isEmpty()) {
                float tx = x0 + cw - small.width(sectionRight);
                Draw.text(g, small, sectionRight, tx, Fonts.centeredY(Fonts.Face.SMALL, mid), sectionRightColor);
                // The crew icon sits 8 px wide, 3 px left of the count, in the same colour.
                Draw.icon(g, Icon.CREW, 8, tx - 3 - 8, mid - 4, sectionRightColor);
            }
        }
        render(g, list, mouseX, mouseY);
        if (modeLabelY >= 0) {
            Draw.text(g, small, Texts.str("host.mode"), x0 + 1,
                    Fonts.centeredY(Fonts.Face.SMALL, modeLabelY + 4.5f), 0xFF9B93A3);
        }
        render(g, modes, mouseX, mouseY);
        render(g, commands, mouseX, mouseY);
        if (noticeY >= 0) drawNotice(g, noticeY, noticeH, noticeLines);
        if (noteY >= 0) {
            float ty = noteY;
            for (FormattedCharSequence line : noteLines) {
                // Steps 9 px per line, the same step layoutPage used to size the note.
                Draw.text(g, small, line, x0 + 1, Fonts.centeredY(Fonts.Face.SMALL, ty + 4.5f), noteColor);
                ty += 9;
            }
        }
        render(g, meet, mouseX, mouseY);
        render(g, stop, mouseX, mouseY);
        render(g, primary, mouseX, mouseY);
    }

    private void drawNotice(GuiGraphicsExtractor g, int y, int h, List<FormattedCharSequence> lines) {
        Draw.frame(g, Frames.CARD, x0, y, cw, h);
        Draw.icon(g, Icon.WARNING, 10, x0 + 8, y + 8, 0xFFF6836F);
        float ty = y + 8;
        for (FormattedCharSequence line : lines) {
            Draw.text(g, Fonts.ui(), line, x0 + 8 + 10 + GAP,
                    Fonts.centeredY(Fonts.Face.UI, ty + 5), 0xFFF3EBDD);
            ty += 10;
        }
    }

    // --- the project card --------------------------------------------------------------------

    private enum Card { NONE, OPEN, INVITE, WORLD_INVITE }

    private Card card = Card.NONE;
    private int cardY = -1;
    private FormattedCharSequence cardTitle, cardSub;
    private String cardFriend;

    /** Lays out the host card at y. Returns the y below it. */
    int layoutCard(int x, int y, int width) {
        this.x0 = x;
        this.cw = width;
        // Cleared first so a card or notice from an earlier layout is not drawn again.
        cardY = -1;
        cardNoticeY = -1;
        cardFriend = null;
        card = Card.NONE;
        HostController h = host();
        Font strong = Fonts.strong();
        Font small = Fonts.small();

        if (!state.online()) return y;
        if (!h.hosting() && !h.requesting()) {
            // A recent failure while in a world gets a notice above the card.
            if (h.recentFailure() && h.inWorld()) {
                cardNoticeLines = Texts.wrap(Fonts.ui(), HostController.failureLine(h.failure()),
                        width - 8 - 10 - GAP - 8, 2);
                cardNoticeH = 8 + cardNoticeLines.size() * 10 + 8;
                cardNoticeY = y;
                y += cardNoticeH + 4;
            }
            // A friend has invited us into their world: offer to join.
            String friend = screen.worldInviteToShow();
            if (friend != null) {
                OverlayState.Friend f = state.friend(friend);
                OverlayState.WorldMark mark = state.world(friend);
                // Needs both the friend and their world mark; without either it falls through to
                // the invite button.
                if (f != null && mark != null) {
                    card = Card.WORLD_INVITE;
                    cardFriend = friend;
                    cardY = y;
                    int jw = cardJoin.preferredWidth();
                    // Text width after left padding 8, sprite 16, gap 7, the button, right padding
                    // 8 and 4 spare; width 200 with a 40 px button leaves 117.
                    int textW = width - 8 - 16 - 7 - jw - 8 - 4;
                    cardTitle = Texts.visual(Texts.fit(strong,
                            f.name().isEmpty() ? Texts.str("toast.someone") : f.name(), textW));
                    cardSub = Texts.visual(Texts.fit(small, Texts.str("host.invite.line"), textW));
                    cardJoin.visible = true;
                    // The button sits 6 px from the right edge and 8 px below the card top.
                    PanelWidget.place(cardJoin, x + width - 6 - jw, y + 8, jw, 16);
                    return y + CARD_H + 8;
                }
            }
            // Otherwise offer to invite friends when that is possible.
            if (h.canInvite()) {
                card = Card.INVITE;
                cardY = y;
                cardOpen.visible = true;
                PanelWidget.place(cardOpen, x, y, width, 16);
                return y + 16 + 8;
            }
            // With only a notice shown, 4 px more spacing is added below it.
            return cardNoticeY >= 0 ? y + 4 : y;
        }
        // Opening or open: the world sprite, the title, and who is inside.
        OverlayState.HostView view = state.host();
        // Open only when hosting and the view says open; while requesting, the title reads opening
        // and no subtitle is set.
        boolean open = h.hosting() && view != null && view.open();
        card = Card.OPEN;
        cardY = y;
        int mw = cardManage.preferredWidth();
        int textW = width - 8 - 16 - 7 - mw - 8 - 4;
        cardTitle = Texts.visual(Texts.fit(strong, Texts.str(open ? "host.open" : "host.opening"), textW));
        cardSub = open ? Texts.visual(Texts.fit(small, inWorldLine(view), textW)) : null;
        cardManage.visible = true;
        PanelWidget.place(cardManage, x + width - 6 - mw, y + 8, mw, 16);
        return y + CARD_H + 8;
    }

    private static String inWorldLine(OverlayState.HostView view) {
        String names = guestNames(view);
        return names.isEmpty() ? Texts.str("host.none") : Texts.str("host.card.in", names);
    }

    /**
     * Joins the guests that are inside, preferring the label over the name: labels "A" and "" with
     * name "B" give "A, B". A null view gives "".
     */
    private static String guestNames(OverlayState.HostView view) {
        if (view == null) return "";
        StringBuilder b = new StringBuilder();
        for (OverlayState.HostGuest g : view.guests()) {
            if (!g.in()) continue;
            if (b.length() > 0) b.append(", ");
            b.append(g.label().isEmpty() ? g.name() : g.label());
        }
        return b.toString();
    }

    private int cardNoticeY = -1, cardNoticeH;
    private List<FormattedCharSequence> cardNoticeLines = List.of();

    /**
     * The notice draws even when no card was laid out.
     */
    void drawCard(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (cardNoticeY >= 0) drawNotice(g, cardNoticeY, cardNoticeH, cardNoticeLines);
        if (cardY < 0) return;
        switch (card) {
            case OPEN, WORLD_INVITE -> {
                Draw.frame(g, Frames.CARD, x0, cardY, cw, CARD_H);
                float sx = x0 + 8;
                float sy = cardY + 8;
                PixelSprites.draw(g, PixelSprites.Sprite.WORLD, sx, sy);
                float tx = sx + 16 + 7;
                Draw.text(g, Fonts.strong(), cardTitle, tx,
                        Fonts.centeredY(Fonts.Face.STRONG, cardY + (cardSub == null ? 16 : 11)), 0xFFF3EBDD);
                if (cardSub != null) {
                    Draw.text(g, Fonts.small(), cardSub, tx,
                            Fonts.centeredY(Fonts.Face.SMALL, cardY + 21), 0xFFBDB6C3);
                }
                render(g, card == Card.OPEN ? cardManage : cardJoin, mouseX, mouseY);
            }
            case INVITE -> render(g, cardOpen, mouseX, mouseY);
            default -> {
            }
        }
    }

    /**
     * Skips hidden widgets and passes 0 as the partial tick.
     */
    private static void render(GuiGraphicsExtractor g, AbstractWidget w, int mouseX, int mouseY) {
        if (w.visible) w.extractRenderState(g, mouseX, mouseY, 0);
    }

    /**
     * True whenever the state revision differs from the one recorded by the last seen().
     */
    boolean stale() {
        return state.revision() != seenRevision;
    }

    void seen() {
        seenRevision = state.revision();
    }
}
