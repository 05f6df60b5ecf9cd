package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LabelFit;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.voice.VoiceMarks;
import gg.melnonix.overlay.voice.VoiceState;
import gg.melnonix.overlay.voice.VoiceWords;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The overlay's voice surfaces: the home card's ring row and room strip, and the Voice page
 * with its member list, share block and room bar.
 */
final class VoicePanel {

    private static final int RING_H = 34, SHARE_ROW = 24, SHARE_ROWS = 3, STRIP_H = 40, FACE = 18;
    static final VoiceState.Words WORDS = VoiceWords.WORDS;

    private final OverlayScreen screen;
    private final OverlayClient overlay;
    private VoiceState voice() { return overlay.voice(); }

    // ── widgets: card members, page members; one of each action, two homes ──
    final VoiceStrip strip;
    final IconButton mic, deaf, leave;
    final ActionButton ringJoin;
    final IconButton ringDecline;
    final VoiceList list;
    final ActionButton pageMic, pageDeaf, pageLeave;
    final ActionButton shareGame;
    final ActionButton[] shareStops = new ActionButton[SHARE_ROWS], shareHolds = new ActionButton[SHARE_ROWS];
    /**
     * Each share row's stop and hold lambdas are built once, so they read the share number from
     * here at press time; layoutShare rewrites it every layout, so a press always acts on the
     * share the row last showed.
     */
    private final int[] shareN = new int[SHARE_ROWS];
    private final boolean[] holdOn = new boolean[SHARE_ROWS];

    AbstractWidget[] widgets() {
        // hideAll relies on this array naming every widget the panel owns. The share slots are
        // listed one by one, so a change to SHARE_ROWS must change this list too.
        return new AbstractWidget[] { ringJoin, ringDecline, strip, mic, deaf, leave,
            list, shareGame, shareHolds[0], shareStops[0], shareHolds[1], shareStops[1], shareHolds[2], shareStops[2],
            pageMic, pageDeaf, pageLeave };
    }

    VoicePanel(OverlayScreen screen, OverlayClient overlay) {
        this.screen = screen;
        this.overlay = overlay;
        strip = new VoiceStrip(() -> screen.showPage(OverlayScreen.Page.VOICE));
        mic = new IconButton(Icon.MIC, Texts.tr("voice.room.mute_mic"), this::toggleMic);
        deaf = new IconButton(Icon.HEADPHONES, Texts.tr("voice.room.deafen"), this::toggleDeaf);
        leave = new IconButton(Icon.PHONE_OFF, Texts.tr("voice.room.leave"), overlay::voiceLeave);
        leave.setColors(-4344125, -621713);
        ringJoin = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("voice.ring.join"), Icon.PHONE,
            () -> answer(true));
        ringJoin.setIconInk(-600690);
        ringDecline = new IconButton(Icon.PHONE_X, Texts.tr("voice.ring.decline"), () -> answer(false));
        ringDecline.setColors(-621713, Theme.mix(-621713, -264468, 0.35F));

        list = new VoiceList(new VoiceList.Actions() {
            @Override public void menu(String id, String name, PersonMenu.Anchor anchor, boolean keyboard) {
                screen.openVoiceMenu(id, name, anchor, keyboard);
            }
            @Override public void preview(String room, String id, int n) {
                overlay.voiceThumb(room, id, n);
            }
        });
        // The full-width room bar: mic, deafen, leave, spread to the panel's width.
        pageMic = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("voice.room.mic"), Icon.MIC, this::toggleMic);
        pageDeaf = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("voice.room.deafen"), Icon.HEADPHONES,
            this::toggleDeaf);
        pageLeave = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("voice.room.leave"), Icon.PHONE_OFF,
            overlay::voiceLeave);
        pageLeave.setIconInk(-621713);

        shareGame = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("share.game"), Icon.SCREENCAST, this::shareGame);

        for (int i = 0; i < SHARE_ROWS; i++) {
            int idx = i;
            shareStops[i] = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("share.stop"), null,
                () -> overlay.voiceShareStop(shareN[idx]));
            shareHolds[i] = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("share.pause"), null,
                () -> hold(idx));
        }
    }

    private void hold(int i) {
        // Disabled until the next layout, which sets it from the online state again; this stops a
        // second press before the change comes back.
        shareHolds[i].active = false;
        overlay.voiceShareHold(shareN[i], holdOn[i]);
    }

    private void shareGame() {
        shareGame.active = false;   // a round-trip away; no double-press
        overlay.voiceShareGame();
    }

    // ── layout results the draw passes read ──
    private int x0, cw, ringY = -1, stripY = -1;
    private String ringRoom;
    private Face ringFace;
    private FormattedCharSequence ringTitle, ringSub;
    private int pageTitleY = -1, pageX;
    private FormattedCharSequence pageTitle, pageSub;
    // one row of the share list, drawn by drawPage
    private record ShareLine(FormattedCharSequence title, FormattedCharSequence sub, boolean live, int y) {}
    private final List<ShareLine> shareLines = new ArrayList<>();
    private FormattedCharSequence shareWhy;
    private int shareWhyY = -1;

    /** Hide everything the voice surfaces own; the callers re-show what theirs paint. */
    void hideAll() {
        for (AbstractWidget w : widgets()) w.visible = false;
        ringY = -1;
        ringRoom = null;
        stripY = -1;
        pageTitleY = -1;
        shareLines.clear();
        shareWhyY = -1;
    }

    /** The room whose ring is on the card this frame, or null. */
    String shownRing() { return ringY >= 0 ? ringRoom : null; }

    void setReducedMotion(boolean reduced) { list.setReducedMotion(reduced); }

    String title() { return Texts.str("voice.title"); }

    // ── what the screen reads between frames ──
    boolean inRoom() { return voice().inRoom(); }
    boolean has(String id) { VoiceState.Room r = voice().room(); return r != null && r.person(id) != null; }
    /** Where the cursor lands when the Voice page opens. */
    AbstractWidget initialFocus() {
        VoiceState.Room r = voice().room();
        // With no members yet the focus goes to the mic button instead of an empty list.
        return r != null && !r.people().isEmpty() ? list : pageMic;
    }
    /** Whether the shown ring is gone or has run out since the card painted it. */
    boolean ringOver(long nowMs) {
        // False when no ring was laid out, so only a ring the card actually showed can count as
        // over.
        if (ringRoom == null) return false;
        VoiceState.Ring r = voice().ring(ringRoom);
        return r == null || r.until() <= nowMs;
    }
    /** The menu anchor for one person's row on the page, if laid out. */
    PersonMenu.Anchor anchorFor(String id) { return list.visible ? list.anchorFor(id) : null; }

    private int seenRevision = -1, seenSpeaking = -1;

    boolean stale() { return voice().revision() != seenRevision; }
    void seen() { seenRevision = voice().revision(); }

    /** Edge-trigger speaking pulses off the speaking revision, not the general revision. */
    void followSpeakers(long nowMs) {
        VoiceState v = voice();
        // Only changes in speaking are acted on; other room updates leave the pulses alone.
        if (v.speakingRevision() == seenSpeaking) return;
        seenSpeaking = v.speakingRevision();
        VoiceState.Room r = v.room();
        if (r == null) return;
        strip.speaking(stripPeople(r, v), nowMs);
        list.speaking(r, nowMs);
    }

    // ── actions ──
    private void toggleMic() {
        VoiceState.Room r = voice().room();
        // Ignored while the mic is closed, in line with the mic buttons' active flag in
        // dressButtons.
        if (r != null && !r.me().closed()) overlay.voiceMute(!r.me().micOff());
    }
    private void toggleDeaf() {
        VoiceState.Room r = voice().room();
        if (r != null) overlay.voiceDeaf(!r.me().deaf());
    }
    /**
     * Does nothing when no ring is shown, so a stale press sends no answer.
     */
    private void answer(boolean join) { if (ringRoom != null) overlay.voiceAnswer(ringRoom, join); }

    // ── projection and layout ──
    private static List<VoiceStrip.Person> stripPeople(VoiceState.Room r, VoiceState v) {
        List<VoiceStrip.Person> out = new ArrayList<>(r.people().size());
        for (VoiceState.Person p : r.people()) out.add(new VoiceStrip.Person(
            p.id(), VoiceState.shown(p.name(), WORDS), p.speaking(),
            VoiceMarks.face(p.mute(), p.deaf(), p.mutedByModerator()), v.sharing(p.id())));
        return out;
    }

    private void dressButtons(VoiceState.Me me) {
        boolean off = me.micOff();
        // The tooltip names what pressing the button does, or why the mic can't be used.
        Component tip = me.mutedByModerator() ? Texts.tr("voice.muted_by_mod")
            : me.needsKey() ? Texts.tr("voice.ptt_needs_key")
                : Texts.tr(off ? "voice.room.unmute_mic" : "voice.room.mute_mic");
        mic.setIcon(off ? Icon.MIC_OFF : Icon.MIC);
        mic.setColors(off ? -621713 : -4344125, off ? Theme.mix(-621713, -264468, 0.35F) : -791587);
        mic.setMessage(tip);
        mic.active = !me.closed();   // a closed door is a fact, not a control to press
        deaf.setIcon(me.deaf() ? Icon.DEAF : Icon.HEADPHONES);
        deaf.setColors(me.deaf() ? -621713 : -4344125, me.deaf() ? Theme.mix(-621713, -264468, 0.35F) : -791587);
        deaf.setMessage(Texts.tr(me.deaf() ? "voice.room.deafen_off" : "voice.room.deafen"));
        pageMic.setIcon(off ? Icon.MIC_OFF : Icon.MIC);
        pageMic.setIconInk(off ? -621713 : 0);
        pageMic.setMessage(tip);
        pageMic.active = !me.closed();
        pageDeaf.setIcon(me.deaf() ? Icon.DEAF : Icon.HEADPHONES);
        pageDeaf.setIconInk(me.deaf() ? -621713 : 0);
        pageDeaf.setLabel(Texts.tr(me.deaf() ? "voice.room.deafen_off" : "voice.room.deafen"));
    }

    /** The card's two voice rows, from the measured origin: the newest ring, and the room
     *  strip when asked for. Nothing while offline. Returns the next y. */
    int layoutCard(int x, int y, int cw, long nowMs, boolean roomStrip) {
        x0 = x;
        this.cw = cw;
        ringY = -1;
        stripY = -1;
        ringRoom = null;
        VoiceState v = voice();
        if (!overlay.state().online()) return y;

        List<VoiceState.Ring> rings = v.rings(System.currentTimeMillis());
        if (!rings.isEmpty()) {
            VoiceState.Ring r = rings.get(0);
            ringRoom = r.room();
            ringY = y;
            String caller = VoiceState.shown(r.name(), WORDS);
            // The face is rebuilt only when the caller changes, so the same ring does not make a
            // new Face on every layout.
            if (ringFace == null || !ringFace.is(caller, r.from())) ringFace = Face.of(caller, r.from());
            int br = ringJoin.preferredWidth();
            ringJoin.visible = true;
            // A 16-high button at y+9 sits centred in the 34-high ring row: (34 - 16) / 2 = 9.
            PanelWidget.place(ringJoin, x + cw - 6 - br, y + 9, br, 16);
            ringDecline.visible = true;
            PanelWidget.place(ringDecline, ringJoin.getX() - 2 - 16, y + 9, 16, 16);
            // The caller's name, fitted, then the verb; the verb is its own string and is
            // never cut.
            int textW = Math.max(30, ringDecline.getX() - 6 - (x + 8 + FACE + 7));
            var bf = Fonts.strong();
            String verb = Texts.str("voice.ring.verb");
            // The name gets what is left after the verb and a space, but never less than 16. Only
            // the name is cut, so at very narrow widths the title can run past textW.
            String title = Texts.fit(bf, caller, Math.max(16, textW - bf.width(" " + verb))) + " " + verb;
            ringTitle = Texts.visual(title);
            List<String> with = new ArrayList<>(r.with().size());
            for (String id : r.with()) with.add(VoiceState.shown(id, WORDS));
            String sub = with.isEmpty() ? Texts.str("voice.title")
                : Texts.str("voice.ring.others", VoiceState.names(with, WORDS));
            ringSub = Texts.visual(Texts.fit(Fonts.small(), sub, textW));
            // The button labels are re-read on every layout.
            ringJoin.setMessage(Texts.tr("voice.ring.join"));
            ringDecline.setMessage(Texts.tr("voice.ring.decline"));
            y += RING_H + 6;
        }

        VoiceState.Room r = roomStrip ? v.room() : null;
        if (r != null) {
            stripY = y;
            dressButtons(r.me());
            // Buttons sit 19 down in the 40-high strip, so their bottom is at 35, 5 px above the
            // frame's foot.
            int ay = y + 19;
            leave.visible = true;
            PanelWidget.place(leave, x + cw - 6 - 16, ay, 16, 16);
            deaf.visible = true;
            PanelWidget.place(deaf, leave.getX() - 2 - 16, ay, 16, 16);
            mic.visible = true;
            PanelWidget.place(mic, deaf.getX() - 2 - 16, ay, 16, 16);
            // While dialling out the room has no members yet; the leave button then cancels
            // the call and is named for that.
            boolean dialling = r.people().isEmpty() && v.calling() != null;
            leave.setMessage(Texts.tr(dialling ? "voice.cancel_call" : "voice.room.leave"));

            strip.visible = true;
            int sx = x + 8;
            // The strip keeps at least STRIP_H of width even when the buttons crowd it. Its height
            // is 40 - 14 = 26, starting 7 down.
            PanelWidget.place(strip, sx, y + 7, Math.max(STRIP_H, mic.getX() - 6 - sx), STRIP_H - 14);
            String title = dialling
                ? Texts.str("voice.ringing_name", VoiceState.shown(v.calling().name(), WORDS))
                : VoiceState.title(r, v.calling(), WORDS);
            String state = stateWords(r);
            int stateInk = -4344125;
            // A joining or reconnecting state takes the line first; the live or watcher count
            // shows only when the room is settled.
            if (state == null && v.live()) {
                state = v.watchers() > 0 ? Texts.str("share.strip.watching", v.watchers()) : Texts.str("share.live");
                stateInk = -10499186;
            }
            strip.show(title, state, stateInk, stripPeople(r, v), nowMs);
            y += STRIP_H + 8;
        }
        // strip.show just took the current speaking flags, so this revision is marked seen and
        // followSpeakers does not pulse the same change again on the next frame.
        seenSpeaking = v.speakingRevision();
        return y;
    }

    /** The strip's second line while the room is joining or reconnecting; null otherwise. */
    private static String stateWords(VoiceState.Room r) {
        return r.joining() ? Texts.str("voice.room.joining")
            : r.reconnecting() ? Texts.str("voice.room.reconnecting") : null;
    }

    /** Paint the card's ring row and room strip, each on its own card frame. */
    void drawCard(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (ringY >= 0) {
            Draw.frame(g, Frames.CARD, x0, ringY, cw, RING_H);
            // FACE / 2 is integer division, so the face centre is x0 + 17.
            float fx = x0 + 8 + FACE / 2;
            float fy = ringY + RING_H / 2f;
            ringFace.draw(g, FACE, fx, fy);
            float tx = x0 + 8 + FACE + 7;
            Draw.text(g, Fonts.strong(), ringTitle, tx, Fonts.centeredY(Fonts.Face.STRONG, ringY + 12), -264468);
            Draw.text(g, Fonts.small(), ringSub, tx, Fonts.centeredY(Fonts.Face.SMALL, ringY + 23), -4344125);
            render(g, ringDecline, mouseX, mouseY);
            render(g, ringJoin, mouseX, mouseY);
        }
        if (stripY >= 0) {
            Draw.frame(g, Frames.CARD, x0, stripY, cw, STRIP_H);
            render(g, strip, mouseX, mouseY);
            render(g, mic, mouseX, mouseY);
            render(g, deaf, mouseX, mouseY);
            render(g, leave, mouseX, mouseY);
        }
    }

    /** The Voice page: title and subtitle, the full member list, the share block, and the
     *  room bar along the panel's foot. */
    void layoutPage(int x, int y0, int cw, int floor, long nowMs) {
        pageX = x;
        pageTitleY = -1;
        VoiceState v = voice();
        VoiceState.Room r = v.room();
        if (r == null) return;

        dressButtons(r.me());
        var tb = Fonts.strong();
        var sb = Fonts.small();
        int y = y0;
        pageTitleY = y;
        pageTitle = Texts.visual(Texts.fit(tb, VoiceState.title(r, v.calling(), WORDS), cw));
        // The subtitle is the join state if any, else the crew for a crew room, else nothing.
        String sub = stateWords(r);
        if (sub == null && r.crewRoom() && r.crew() != null) sub = Texts.str("voice.room.crew_of", r.crew());
        pageSub = sub == null ? null : Texts.visual(Texts.fit(sb, sub, cw));
        // Title 12, subtitle 10 when present, then a 6 gap. The list starts 28 below y0 with a
        // subtitle and 18 without.
        y += 12 + (pageSub != null ? 10 : 0) + 6;

        // The room bar pins to the foot; the list takes everything between, and the
        // share block pins its rows and host toggle just above the bar.
        int bar = floor - 16;
        pageLeave.setLabel(Texts.tr(r.people().isEmpty() && v.calling() != null
            ? "voice.cancel" : "voice.room.leave"));   // must happen before the measure: the labels differ
        // cw - 8 leaves room for the two 4 px gaps, which matches the x offsets below: +w0+4 and
        // +w0+w1+8.
        int[] w = LabelFit.row(cw - 8,
            new int[] { pageMic.preferredWidth(), pageDeaf.preferredWidth(), pageLeave.preferredWidth() });
        pageMic.visible = true;
        PanelWidget.place(pageMic, x, bar, w[0], 16);
        pageDeaf.visible = true;
        PanelWidget.place(pageDeaf, x + w[0] + 4, bar, w[1], 16);
        pageLeave.visible = true;
        PanelWidget.place(pageLeave, x + w[0] + w[1] + 8, bar, w[2], 16);
        // All three labels share one face size: reset each to the largest, then settle all
        // of them on the smallest any one needs.
        ActionButton[] bts = { pageMic, pageDeaf, pageLeave };
        // Each face is first reset to the largest, so a face shrunk in an earlier layout can grow
        // back when the width allows it.
        for (ActionButton b : bts) b.setLargestFace(Fonts.Face.UI);
        var bf = LabelFit.smallest(pageMic.fitFace(), pageDeaf.fitFace(), pageLeave.fitFace());
        for (ActionButton b : bts) b.setLargestFace(bf);

        // The list ends 8 above the bar, or 6 above the share block when there is one.
        int listBottom = layoutShare(x, cw, bar - 8);
        list.visible = true;
        // The list keeps at least 22 of height even if the share block reaches up past y.
        PanelWidget.place(list, x, y, cw, Math.max(22, listBottom - y));
        list.show(r, overlay.state().me(), WORDS, v, nowMs);
        // Same as in layoutCard: list.show already reflects the current speakers.
        seenSpeaking = v.speakingRevision();
    }

    /** Pause/resume is offered when shares may be edited, the share is live, and it is
     *  either not held or held by a pause. */
    private static boolean holdable(VoiceState v, VoiceState.MyShare s) {
        return v.shareEdit() && s.live() && (s.hold().isEmpty() || s.paused());
    }

    private static int shareRowHeight(VoiceState v, VoiceState.MyShare s) {
        // A pause/resume row is 20 taller for the second line of buttons: 24 + 20 = 44.
        return holdable(v, s) ? SHARE_ROW + 20 : SHARE_ROW;
    }

    /** The page's share block: your own shares and the share-game button, stacked up from
     *  the given bottom. Returns the y the list should stop at. */
    private int layoutShare(int x, int cw, int bottom) {
        shareLines.clear();
        shareWhyY = -1;
        VoiceState v = voice();
        List<VoiceState.MyShare> mine = v.myShares();
        // At most SHARE_ROWS shares get a row; any further shares are not shown.
        int rows = Math.min(SHARE_ROWS, mine.size());
        String why = v.shareGame();
        // With no shares and no share-game state the block takes no space, and the list keeps the
        // full height.
        if (rows == 0 && why.isEmpty()) return bottom;   // never a panel of emptiness
        var sb = Fonts.small();
        String line = v.shareWhy().equals("not-allowed") ? Texts.str("share.note.not_allowed")
            : v.shareWhy().equals("full") ? Texts.str("share.note.full") : Texts.str("share.note.off");
        // "off" still shows the button, but it is disabled and has the note line under it.
        boolean unready = why.equals("off");

        // The block's height is summed before placing, so it can stack up from bottom. The
        // share-game button takes 20 (2 gap + 18) and the note 12. For example, two plain rows
        // plus a disabled button give 24 + 24 + 20 + 12 = 80.
        int h = (why.isEmpty() ? 0 : 20) + (unready ? 12 : 0);
        for (int i = 0; i < rows; i++) h += shareRowHeight(v, mine.get(i));
        int y = bottom - h;
        int top = y;
        boolean on = overlay.state().online();
        for (int i = 0; i < rows; i++) {
            VoiceState.MyShare s = mine.get(i);
            shareN[i] = s.n();
            var stop = shareStops[i];
            int sw = stop.preferredWidth();
            stop.visible = true;
            stop.active = on;
            boolean ctl = holdable(v, s);
            // With controls on the second line the text gets the full width less the 14 px icon
            // indent. Otherwise it also gives up the stop button's width and an 8 px gap.
            int textW = Math.max(30, ctl ? cw - 14 : cw - sw - 8 - 14);
            // Three names: a game, the whole screen, or a window.
            String kind = Texts.str(switch (s.kind()) {
                case "screen" -> "share.mine.screen";
                case "game" -> "share.mine.game";
                default -> "share.mine.window";
            });
            // The first matching case wins: starting, paused, closed hold, game-closed hold,
            // minimised, then the watcher count or resting.
            String sub = !s.live() ? Texts.str("share.starting")
               : s.paused() ? Texts.str("share.st.hold")
               : s.hold().equals("closed") ? Texts.str("share.hold.closed")
               : s.hold().equals("game-closed") ? Texts.str("share.hold.game_closed")
               : s.st().equals("min") ? Texts.str("share.st.min")
               : s.watchers() > 0 ? Texts.str("share.watchers", s.watchers()) : Texts.str("share.resting");
            // The live ink needs both a live share and an empty st, so a minimised share draws in
            // the muted ink.
            boolean live = s.live() && s.st().isEmpty();
            shareLines.add(new ShareLine(Texts.visual(Texts.fit(Fonts.ui(), kind, textW)),
                Texts.visual(Texts.fit(sb, sub, textW)), live, y));
            if (ctl) {
                // Pause and stop sit on a second line under the text, so the words keep
                // their width.
                var hb = shareHolds[i];
                // The hold request is stored as the opposite of the current pause: a running share
                // asks to hold, a paused one asks to release. hold() sends this value when
                // pressed.
                holdOn[i] = !s.paused();
                hb.setLabel(Texts.tr(s.paused() ? "share.resume" : "share.pause"));
                hb.visible = true;
                hb.active = on;
                int jw = hb.preferredWidth();
                int hy = y + SHARE_ROW;
                PanelWidget.place(stop, x + cw - sw, hy, sw, 16);
                PanelWidget.place(hb, x + cw - sw - 4 - jw, hy, jw, 16);
            } else PanelWidget.place(stop, x + cw - sw, y + 4, sw, 16);
            y += shareRowHeight(v, s);
        }
        if (!why.isEmpty()) {
            y += 2;
            int gw = Math.min(cw, shareGame.preferredWidth());
            shareGame.visible = true;
            shareGame.active = !unready && overlay.state().online();
            PanelWidget.place(shareGame, x, y, gw, 16);
            y += 18;
            if (unready) {
                this.shareWhy = Texts.visual(Texts.fit(sb, line, cw));
                shareWhyY = y;
            }
        }
        // The list stops 6 px above the block's top.
        return top - 6;
    }

    void drawPage(GuiGraphicsExtractor g, int mouseX, int mouseY, long nowMs) {
        // -1 means layoutPage found no room, so nothing on the page is drawn.
        if (pageTitleY < 0) return;
        Draw.text(g, Fonts.strong(), pageTitle, pageX, Fonts.centeredY(Fonts.Face.STRONG, pageTitleY + 5), -264468);
        if (pageSub != null) {
            Draw.text(g, Fonts.small(), pageSub, pageX, Fonts.centeredY(Fonts.Face.SMALL, pageTitleY + 16), -4344125);
        }
        list.setNote(overlay.state().personNote(System.currentTimeMillis()), nowMs);
        render(g, list, mouseX, mouseY);
        for (ShareLine line : shareLines) {
            Draw.icon(g, Icon.SCREENCAST, 10, pageX, line.y + 2, line.live ? -10499186 : -4344125);
            Draw.text(g, Fonts.ui(), line.title, pageX + 14, Fonts.centeredY(Fonts.Face.UI, line.y + 7), -791587);
            Draw.text(g, Fonts.small(), line.sub, pageX + 14, Fonts.centeredY(Fonts.Face.SMALL, line.y + 18), -4344125);
        }
        // Only visible slots draw. Slots past the current share count are not hidden by
        // layoutShare; they stay hidden from the caller's hideAll.
        for (ActionButton b : shareHolds) render(g, b, mouseX, mouseY);
        for (ActionButton b : shareStops) render(g, b, mouseX, mouseY);
        render(g, shareGame, mouseX, mouseY);
        if (shareWhyY >= 0) Draw.text(g, Fonts.small(), shareWhy, pageX, Fonts.centeredY(Fonts.Face.SMALL, shareWhyY + 5), -4344125);
        render(g, pageMic, mouseX, mouseY);
        render(g, pageDeaf, mouseX, mouseY);
        render(g, pageLeave, mouseX, mouseY);
        // The tip's area reaches 2 px past each side of the list and down to the room bar's foot.
        list.drawLiveTip(g, nowMs, list.getX() - 2, list.getY(), list.getX() + list.getWidth() + 2,
            Math.max(list.getY() + list.getHeight(), pageLeave.getY() + pageLeave.getHeight()));
    }

    private static void render(GuiGraphicsExtractor g, AbstractWidget w, int mouseX, int mouseY) {
        // The partial tick is always 0 here.
        if (w.visible) w.extractRenderState(g, mouseX, mouseY, 0f);
    }
}
