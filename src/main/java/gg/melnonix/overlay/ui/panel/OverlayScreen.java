package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.Perf;
import gg.melnonix.overlay.bridge.BridgeClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.chat.GameFont;
import gg.melnonix.overlay.chat.MyLocation;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.emoji.EmojiCatalog;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.people.FriendMenu;
import gg.melnonix.overlay.people.WorldInvites;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.stickers.StickerArt;
import gg.melnonix.overlay.stickers.StickerSet;
import gg.melnonix.overlay.ui.ClockWords;
import gg.melnonix.overlay.ui.EmojiGlyphs;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.ui.draw.ShapeSet;
import gg.melnonix.overlay.ui.draw.Shapes;
import gg.melnonix.overlay.voice.VoiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** The side panel: header, notices, crew call card, tabs, and the page bodies. */
public final class OverlayScreen extends Screen {
    /**
     * Inner padding on each side, so content width is panelW - 2 * P.
     */
    private static final int P = 10;
    /**
     * The title and the header controls are centred on HEADER_H / 2 = 15.
     */
    private static final int HEADER_H = 30;
    private static final int COMPOSER_H = 22;
    /** Two text lines plus padding and a 16-pixel button. */
    private static final int REPLY_H = 20;
    /** One row: just the words and the cancel. */
    private static final int EDIT_H = 18;
    /**
     * Height of the floating line's plate and of the quick chip row.
     */
    private static final int LINE_PLATE_H = 14;
    /** The quick chips show only while the list underneath keeps at least this much height. */
    private static final int MIN_LIST_WITH_QUICK = 84;
    /** The open runs longer than the close. */
    private static final long ENTER_MS = 220;
    private static final long EXIT_MS = 140;
    /** A page change fades in over its own beat with a small rise. */
    private static final long PAGE_MS = 220;

    public enum Page {CHATS, FRIENDS, SETTINGS, WORLD, VOICE}

    /**
     * Each key forms the text key "call.<answer>" and is what overlay.answer receives.
     */
    private static final String[] ANSWERS = {"coming", "soon", "cant"};

    private final OverlayClient overlay;
    private final OverlayState state;

    private final Screen parent;
    private Page page;
    private Page lastListPage;
    private String conversation;
    /**
     * -1 makes the first sync read the model.
     */
    private int seenRevision = -1;
    private int panelX;
    private int panelW;
    private int chatTop;
    /**
     * -1 while the Dnd row is hidden.
     */
    private int dndY = -1;
    /**
     * -1 while there is no call card.
     */
    private int callY = -1;
    private int callH;
    private List<FormattedCharSequence> callTitle = List.of();
    private String callCounts = "";
    private OverlayState.CrewCall call;
    /** Remembered across refreshes so the selected answer survives them, per crew call. */
    private String pendingAnswerCall;
    private String pendingAnswer;
    private int composerY;
    private String composerNote;
    /** The prompt last set on the composer, so it is replaced only when its words change. */
    private String hintShown = "";
    /**
     * Zero until init() starts the entrance.
     */
    private long openedAt;
    /**
     * Zero means no page fade is playing.
     */
    private long pageChangedAt;
    private boolean closing;
    private final int languageRevision;
    private String titleText = "";
    private String settingsTitle = "";
    private String worldTitle = "";
    private String voiceTitle = "";
    private String dndText = "";
    /** What the next send quotes, while the composer is replying. */
    private OverlayState.Reply replyTo;
    private int replyY = -1;
    private FormattedCharSequence replyTitle;
    private FormattedCharSequence replyQuote;
    /** Edit mode: the message being rewritten and the draft the edit arrived over. */
    private OverlayState.ChatLine editing;
    private String editConversation;
    private String editingWords = "";
    private String draftBeforeEdit = "";
    private OverlayState.Reply replyBeforeEdit;
    private FormattedCharSequence editTitle;

    /** The message the emoji picker is reacting to, or null for a plain insert. Set when the
     *  picker opens from a message's own button, cleared the moment it closes. */
    private OverlayState.ChatLine reactTo;

    /** The line over the transcript: its words, width and ink. */
    private FormattedCharSequence lineText;
    private float lineWidth;
    private int lineInk = 0xFFBDB6C3;
    private OverlayState.PersonNote linePerson;
    private boolean lineComing;
    /** What the line was last built from; it is rebuilt only when one of these changes or
     *  lineChangesAt passes. */
    private OverlayState.Note lineNote;
    private String lineConversation;
    private int lineTypingRevision = -1;
    /** When the words must stop being true: a note's window, the band after somebody stops. */
    private long lineChangesAt;

    /** What the field held when it was last read, so what the keyboard typed is a change. */
    private String lastDraft = "";
    private final Tween lineAlpha = new Tween(0f);
    private final List<Notice> notices = new ArrayList<>();

    private final IconButton gear;
    private final IconButton back;
    private final ActionButton retry;
    /**
     * Index-matched to ANSWERS.
     */
    private final ActionButton[] answers = new ActionButton[3];
    private final ActionButton callJoin;
    private final Segmented tabs;
    private final ChipRow chips;
    private final MessageList messages;
    private final QuickReplies quick;
    private final ComposerField field;
    private final SendButton send;
    private final FriendList friends;
    private final SettingsList settingsList;
    private final IconButton stickerButton;
    /** Cancels the reply or the edit shown above the composer. */
    private final IconButton replyClose;
    private final StickerPicker picker;
    private final EmojiPanel emojiPicker;
    /** The widget a button press just asked to focus; mouseClicked gives it focus once the
     *  press is done. */
    private AbstractWidget pendingFocus;
    private final HostPanel host;
    private final VoicePanel voice;
    private final CrewVoiceStrip crewVoice;
    /** Speaking revision the crew strip last showed. */
    private int crewVoiceSpeaking = -1;
    private final CrewBar crewBar;
    private final BadgeBubble identityBubble = new BadgeBubble();
    /**
     * -1 while there is no status button.
     */
    private float statusX = -1f;
    /** Where the status button's area ends, at the right edge of the identity line. */
    private float statusRight;
    private final StatusButton statusButton = new StatusButton(this::openStatusMenu);
    /** What the status button last showed, and until when: a change in either re-labels it. */
    private String statusShown;
    private long statusShownUntil;

    private final ComposerField friendFilter = new ComposerField(Texts.tr("friends.search"));
    /** Top of the friend search box, or -1 while it is hidden. */
    private int filterY = -1;
    /** What the identity line was last measured against. */
    private int identityRevision = -1;
    /**
     * -1 forces the first measure.
     */
    private int identityBadges = -1;
    private int identityPanelX = -1;
    private int identityPanelW = -1;
    /** The badge line, measured once: the badge at the right end and the name cut short of it. */
    private FormattedCharSequence identityName;
    private TagChip identityChip;
    private float identityX;

    public OverlayScreen(OverlayClient overlay) {
        this(overlay, null, null);
    }

    public OverlayScreen(OverlayClient overlay, Page start, Screen parent) {
        super(Texts.tr("panel.title"));
        this.overlay = overlay;
        this.state = overlay.state();
        this.parent = parent;
        gear = new IconButton(Icon.GEAR, Texts.tr("settings.title"), () -> setPage(Page.SETTINGS));
        back = new IconButton(Icon.BACK, Texts.tr("panel.back"), this::goBack);
        host = new HostPanel(this, overlay);
        voice = new VoicePanel(this, overlay);
        crewBar = new CrewBar(new CrewBar.Actions() {
            public void call(String crew) {
                overlay.callCrew(crew, crewNameOf(crew), conversation);
            }

            public void plans(String crew, boolean make) {
                closeMenu();
                Compat.setScreen(minecraft, new PlanScreen(OverlayScreen.this, overlay, crew,
                        crewNameOf(crew), make));
            }
        });
        crewVoice = new CrewVoiceStrip(new CrewVoiceStrip.Actions() {
            public void join(String crew, String room) {
                overlay.voiceJoinCrew(crew, room);
            }

            public void open() {
                showPage(Page.VOICE);
            }

            public void newRoom(String crew) {
                overlay.voiceNewRoom(crew);
            }

            public void full() {
                state.personNoteText(Texts.str("voice.refused.room_full"), true, System.currentTimeMillis());
            }
        });
        retry = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("retry"), null, overlay::retry);
        for (int i = 0; i < ANSWERS.length; i++) {
            // The loop index is not effectively final, so each button's lambda needs its own copy.
            String answer = ANSWERS[i];
            // Button i is labelled with ANSWERS[i] and answers with it; layoutCall uses the same
            // index to mark the selected one.
            answers[i] = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("call." + answer),
                    null, () -> answer(answer));
        }
        callJoin = new ActionButton(ActionButton.Style.GHOST, Texts.tr("call.join"), Icon.JOIN,
                this::joinCall);
        tabs = new Segmented(Texts.tr("panel.tabs"),
                new Component[]{Texts.tr("chats"), Texts.tr("friends")}, 0, i ->
                setPage(i == 0 ? Page.CHATS : Page.FRIENDS));
        chips = new ChipRow(this::openConversation, this::openChipMenu);
        messages = new MessageList(new MessageList.Actions() {
            public void retry(OverlayState.ChatLine line) {
                // Returns null when there is nothing to take, and then nothing is sent.
                var taken = state.takeFailed(line.clientId, now());
                if (taken == null || conversation == null) return;
                // The resend carries the same quote the failed line had.
                if (taken.sticker != null) overlay.sendSticker(conversation, taken.sticker, taken.reply);
                else overlay.sendChat(conversation, taken.text, taken.reply);
                messages.toBottom();
            }

            public void rewrite(OverlayState.ChatLine line) {
                var taken = state.takeFailed(line.clientId, now());
                if (taken == null) return;
                // An edit in progress is left without restoring its quote, and laid out at once so
                // the field is free for the failed words.
                if (editing != null) { leaveEdit(false); layout(); }
                field.setValue(taken.text);
                // Synced so that putting the words back does not count as typing.
                lastDraft = field.getValue();
                // The quote is restored only when its sid is positive.
                if (taken.reply != null && taken.reply.sid() > 0) setReply(taken.reply);
                focusAfterPress(field);
            }

            public void discard(OverlayState.ChatLine line) {
                state.takeFailed(line.clientId, now());
            }

            public void reply(OverlayState.ChatLine line) {
                startReply(line);
            }

            public void edit(OverlayState.ChatLine line) {
                startEdit(line);
            }

            public void delete(OverlayState.ChatLine line) {
                askDelete(line);
            }

            public void moreReactions(OverlayState.ChatLine line) {
                pickReaction(line);
            }
            public void copy(OverlayState.ChatLine line) { overlay.copyMessage(line); }

            public void report(OverlayState.ChatLine line) { openMessageReport(line); }

            public void react(OverlayState.ChatLine line, String emoji, String shown, boolean on) {
                if (conversation != null) overlay.react(conversation, line, emoji, shown, on);
            }

            public void openLink(String url, boolean trusted) {
                var ask = LinkScreen.of(OverlayScreen.this, url);
                if (ask != null) Compat.setScreen(minecraft, ask);
            }

            public void person(String id, String name, String badge,
                               PersonMenu.Anchor anchor, boolean keys) {
                // In a room conversation a sender gets the voice menu, and only with an id.
                if (Protocol.roomConversation(conversation)) {
                    if (id != null) openVoiceMenu(id, name, anchor, keys);
                    return;
                }
                openSenderMenu(id, name, badge, anchor, keys);
            }
        });
        quick = new QuickReplies(this::sendText, MyLocation::available, MyLocation::now);
        field = new ComposerField(Texts.tr("chat.field"));
        // 300 matches the length Protocol.plain trims to and the counter in drawComposer.
        field.setMaxLength(300);
        send = new SendButton(this::canSend, this::sendDraft);
        friends = new FriendList(new FriendList.Actions() {
            public void join(String friendId) {
                joinFriend(friendId);
            }

            public void primary(String friendId, PersonMenu.Anchor dots, boolean keys) {
                primaryFriend(friendId, dots, keys);
            }

            public void menu(String friendId, PersonMenu.Anchor anchor, boolean keys) {
                openFriendMenu(friendId, anchor, keys);
            }

            public void answer(String requestId, String name, boolean accept) {
                overlay.answerRequest(requestId, name, accept);
            }

            public void preview(String room, String friendId, int speaking) {
                overlay.voiceThumb(room, friendId, speaking);
            }

            public VoiceState voiceState() {
                return overlay.voice();
            }

            public void requestMenu(String requestId, String name, PersonMenu.Anchor anchor,
                                    boolean keys) {
                openRequestMenu(requestId, name, anchor, keys);
            }

            public void add(boolean crewmate) {
                openAdd(crewmate);
            }

            public void answerRow(String key, boolean accept) {
                OverlayScreen.this.answerRow(key, accept);
            }
        });
        friendFilter.setMaxLength(32);
        friendFilter.setPlaceholder(Texts.tr("friends.search"));
        friendFilter.setResponder(text -> {
            friends.setFilter(text);
            // A hidden list picks the filter up at its next layout.
            if (friends.visible) friends.refresh(state, this::canJoin);
        });
        stickerButton = new IconButton(Icon.SMILEY, Texts.tr("chat.picker"),
                this::togglePicker);
        replyClose = new IconButton(Icon.CLOSE, Texts.tr("chat.reply.cancel"),
                this::clearReply);
        // A tab switch inside a picker reopens with swap set, so it replaces the other picker.
        picker = new StickerPicker(this::sendSticker, (tab, keys) -> openPicker(tab, true, keys));
        picker.visible = false;
        emojiPicker = new EmojiPanel(new EmojiPanel.Actions() {
            public void pick(String emoji, boolean keys) {
                insertEmoji(emoji, keys);
            }

            public void tab(int tab, boolean keys) {
                openPicker(tab, true, keys);
            }
        });
        emojiPicker.visible = false;
        // tick() compares against this value to rebuild the panel after a language change.
        languageRevision = Texts.language().revision();
        // Keybinds open over the panel and return to it.
        Runnable keybinds = () -> Compat.setScreen(minecraft, new KeyBindsScreen(this, minecraft.options));
        // Optional rows are passed as null: languages only when the language is managed, and the
        // emoji switch only when overlay.emojis().heard() is true.
        settingsList = new SettingsList(overlay::settings, overlay::updateSettings,
                List.of(overlay.key().shortcut("settings.key.toggle", keybinds),
                        overlay.emojiKey().shortcut("settings.key.emoji", keybinds)),
                Texts.language().managed() ? overlay.languages() : null,
                overlay.emojis().heard() ? overlay.emojiSwitch() : null,
                overlay.voice().heard(),
                SettingsList.People.of(overlay::state, overlay::setNotify, overlay::unblock));
        // With chat off for a welcomed account the chats tab has nothing to show, so the friends
        // tab is the default list page.
        lastListPage = !state.has("chat") && state.welcomed() ? Page.FRIENDS : Page.CHATS;
        // Settings and the world page are never reopened by themselves, nor the voice page once
        // its room is gone. The panel comes back on the list page instead.
        page = overlay.lastPage() == Page.SETTINGS || overlay.lastPage() == Page.WORLD
                || (overlay.lastPage() == Page.VOICE && !overlay.voice().inRoom())
                ? lastListPage : overlay.lastPage();
        // The remembered page may still be CHATS after chat was turned off, so the same fallback
        // applies.
        if (page == Page.CHATS && state.welcomed() && !state.has("chat")) page = Page.FRIENDS;
        // A reopened voice page keeps the default list page as its way back.
        if (page != Page.SETTINGS && page != Page.WORLD && page != Page.VOICE) lastListPage = page;
        // Opening from a card lands where the card pointed.
        Page fromCard = start == null ? overlay.toastPage() : null;
        // && binds tighter, so this reads FRIENDS, or CHATS only while chat is on.
        if (fromCard == Page.FRIENDS || fromCard == Page.CHATS && state.has("chat")) {
            page = fromCard;
            lastListPage = fromCard;
        }
        // A caller can point straight at the world page.
        if (start == Page.WORLD) {
            page = Page.WORLD;
            host.sync(now());
        }
        // Index 0 is Chats and 1 is Friends, in the order the tabs are built.
        tabs.select(lastListPage == Page.FRIENDS ? 1 : 0);
        // Chosen after the page is settled; init() opens it in the message list.
        conversation = pickConversation();
    }

    private OverlayScreen(OverlayClient overlay, OverlayScreen from) {
        // WORLD is passed as the start only when the old panel showed it, so the first constructor
        // syncs the host state. With no start, the toast page is read instead, and the lines below
        // override page and lastListPage anyway.
        this(overlay, from.page == Page.WORLD ? Page.WORLD : null, from.parent);
        page = from.page;
        lastListPage = from.lastListPage;
        tabs.select(lastListPage == Page.FRIENDS ? 1 : 0);
        // The constructor's own choice of conversation is replaced only when the old panel had
        // one.
        if (from.conversation != null) conversation = from.conversation;
        boolean edit = from.editing != null;
        // An edit in progress is not carried over. The field gets back the draft from before the
        // edit, and carriedReply gets the quote that edit set aside.
        field.setValue(edit ? from.draftBeforeEdit : from.field.getValue());
        lastDraft = field.getValue();
        // The quote is set again in init(), once the composer is laid out.
        carriedReply = edit ? from.replyBeforeEdit : from.replyTo;
        settingsList.carry(from.settingsList);
        long now = now();
        // Starting the clock 2200 ms in the past puts the entrance, which lasts ENTER_MS = 220 ms,
        // long finished, so a rebuilt panel shows at once. The non-zero value also keeps init()
        // from restarting the entrance.
        openedAt = now - 2200L;
        // The page content still fades in once over PAGE_MS, as after a page change.
        pageChangedAt = now;
    }

    private OverlayState.Reply carriedReply;
    private String menuName = "";
    /** Menu id of the own status menu, which names no person. */
    private static final String STATUS_MENU = "@status";
    /** The friend search appears from this many friends on. */
    private static final int SEARCH_FROM = 8;
    /** Height of the friend search box. */
    private static final int FILTER_H = 18;
    /** What opened the open menu, kept while it is open. */
    private OverlayState.Badge menuBadge;
    private OverlayState.CrewRights menuCrew;
    private String menuChip;
    private FriendMenu.Voice menuVoice;

    /** The own status menu, anchored under the button: three presences, and the four presets
     *  under Dnd/Invisible when timed statuses are on. */
    private void openStatusMenu() {
        // Without the people4 feature or a signed-in account, the button press opens nothing.
        if (!state.people4() || !state.signedIn()) return;
        // With timed statuses off, Dnd and Invisible have no sub-list and apply at once.
        boolean timed = state.socNext();
        String now = state.presence();
        // A row is checked when it matches the current presence string.
        List<FriendMenu.Row> rows = List.of(
                new FriendMenu.Row(FriendMenu.Action.STATUS_ONLINE, false, false, now.equals("online"), false, false),
                new FriendMenu.Row(FriendMenu.Action.STATUS_DND, false, false, now.equals("dnd"), timed, false),
                new FriendMenu.Row(FriendMenu.Action.STATUS_INVISIBLE, false, false, now.equals("invisible"), timed, false));
        // The current status is noted only when it is not Online.
        menu.noteNext(now.equals("online") ? null : statusWords());
        // Anchored just below the button.
        float top = statusButton.getY() + 14 + 1;
        // The height is the gap from the button's top to top, 14 + 1 = 15, so the menu opens one
        // pixel under the 14-pixel button.
        PersonMenu.Anchor at = new PersonMenu.Anchor(statusButton.getX(), statusButton.getY(),
                statusButton.getWidth(), top - statusButton.getY(), false);
        openRows(STATUS_MENU, Texts.str("status.title"), rows,
                action -> {
                    if (action == FriendMenu.Action.STATUS_DND
                            || action == FriendMenu.Action.STATUS_INVISIBLE)
                        return timed ? presets() : List.of();
                    return List.of();
                }, at, PanelInput.keyboardMode());
    }

    /**
     * These ids reach onMenuChoice and go to chooseStatus as the preset.
     */
    private static List<PersonMenu.Choice> presets() {
        return List.of(
                new PersonMenu.Choice("hour", Texts.str("status.preset.hour"), false, false),
                new PersonMenu.Choice("eightHours", Texts.str("status.preset.eight_hours"), false, false),
                new PersonMenu.Choice("morning", Texts.str("status.preset.morning"), false, false),
                new PersonMenu.Choice("forever", Texts.str("status.preset.forever"), false, false));
    }

    private void openRequestMenu(String id, String name, PersonMenu.Anchor anchor, boolean keys) {
        // A key that resolves to no current invite, ask or request opens no menu.
        if (requestName(id) == null) return;
        // Outgoing requests can only be withdrawn; incoming ones are accepted or declined.
        List<FriendMenu.Row> rows = id.startsWith("out:")
                ? List.of(new FriendMenu.Row(FriendMenu.Action.CANCEL_REQUEST, false, false))
                : List.of(new FriendMenu.Row(FriendMenu.Action.ACCEPT_REQUEST, false, false),
            new FriendMenu.Row(FriendMenu.Action.DECLINE_REQUEST, false, false));
        // Set before openRows so that the note belongs to this menu.
        menu.noteNext(answerLine(id));
        if (openRows(id, name, rows, r -> List.of(), anchor, keys))
            friends.setMenuFor(id, !anchor.pointer());
    }

    /** The line an answer menu notes for the row it opened from. */
    private String answerLine(String id) {
        // Keys carry their kind as a prefix: invite:<crew>, ask:<crew>:<id> and out:<id>. A bare
        // id is an incoming friend request.
        if (id.startsWith("invite:")) {
            OverlayState.Invite invite = inviteOf(id);
            // A row that has vanished gives an empty note rather than a stale name.
            return invite == null ? "" : Texts.str("friend.crew_invite", invite.name());
        }
        if (id.startsWith("ask:")) {
            OverlayState.Ask ask = askOf(id);
            return ask == null ? "" : Texts.str("friend.crew_ask", ask.crewName());
        }
        return id.startsWith("out:")
                ? Texts.str("friend.request_waiting")
                : Texts.str("friend.wants_to_add");
    }

    /** True for crew invite, crew ask and outgoing request keys, which answer through
     *  answerRow rather than as a friend request. */
    private static boolean isAnswerKey(String id) {
        return id.startsWith("invite:") || id.startsWith("ask:") || id.startsWith("out:");
    }

    private OverlayState.Invite inviteOf(String key) {
        // Everything after the prefix is the crew id, compared whole.
        String crew = key.substring("invite:".length());
        for (OverlayState.Invite i : state.invites())
            if (i.crew().equals(crew)) return i;
        return null;
    }

    private OverlayState.Ask askOf(String key) {
        String rest = key.substring("ask:".length());
        // The id is what follows the last colon, so a crew part that holds colons stays whole:
        // "ask:a:b:c" gives crew "a:b" and id "c".
        int cut = rest.lastIndexOf(':');
        // A key with no second colon matches nothing.
        if (cut < 0) return null;
        String crew = rest.substring(0, cut);
        String id = rest.substring(cut + 1);
        for (OverlayState.Ask a : state.asks())
            if (a.crew().equals(crew) && a.id().equals(id)) return a;
        return null;
    }

    /** Answers an invite, ask or outgoing request row directly. */
    private void answerRow(String key, boolean accept) {
        // Accept on an out: key matches no branch below and does nothing.
        if (key.startsWith("invite:")) {
            OverlayState.Invite invite = inviteOf(key);
            if (invite != null) overlay.answerInvite(invite.crew(), invite.name(), accept);
        } else if (key.startsWith("ask:")) {
            OverlayState.Ask ask = askOf(key);
            if (ask != null) overlay.answerAsk(ask.crew(), ask.id(), ask.name(), accept);
        } else if (key.startsWith("out:") && !accept) {
            // Decline has no meaning on your own outgoing request; withdraw does.
            String id = key.substring("out:".length());
            for (OverlayState.Request r : state.outgoing())
                if (r.id().equals(id)) overlay.cancelRequest(id, r.name());
        }
    }

    /** The name a request row carries, whichever of its kinds the key points at. */
    private String requestName(String id) {
        if (id.startsWith("invite:")) {
            OverlayState.Invite invite = inviteOf(id);
            return invite == null ? null : invite.name();
        }
        if (id.startsWith("ask:")) {
            OverlayState.Ask ask = askOf(id);
            return ask == null ? null : ask.name();
        }
        if (id.startsWith("out:")) {
            String person = id.substring("out:".length());
            for (OverlayState.Request r : state.outgoing())
                if (r.id().equals(person)) return r.name();
            // An out: key never falls through to the incoming list.
            return null;
        }
        // A bare key is looked up among incoming friend requests.
        for (OverlayState.Request r : state.requests())
            if (r.id().equals(id)) return r.name();
        return null;
    }

    /** Opens the add screen over the panel. */
    private void openAdd(boolean crewmate) {
        closeMenu();
        Compat.setScreen(minecraft, new AddScreen(this, overlay, crewmate));
    }

    public void openAddForDriver(boolean crewmate) { openAdd(crewmate); }

    private boolean openRows(String id, String name, List<FriendMenu.Row> rows,
                             Function<FriendMenu.Action, List<PersonMenu.Choice>> lists,
                             PersonMenu.Anchor anchor, boolean keys) {
        // A status or request menu carries no crew rights or voice rows, so any left by an earlier
        // menu are cleared.
        menuCrew = null;
        menuVoice = null;
        long now = now();
        // Bubbles and row marks left from before are cleared, so only one popup shows.
        friends.dismissBubble();
        messages.dismissBubble();
        identityBubble.dismiss(now);
        friends.setMenuFor(null);
        chips.setMenuFor(null);
        menuChip = null;
        menuName = name == null ? "" : name;
        menuBadge = null;
        menu.setReducedMotion(reducedMotion());
        menu.setPanelLeft(panelX);
        menu.open(id, menuName, rows, lists, anchor, keys, width, height, now);
        // Always true. Callers treat it like openMenu's result, which can be false.
        return true;
    }

    /** The signed-in name, badge and status button beside the title on the list pages. */
    private void drawIdentity(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        if (page != Page.CHATS && page != Page.FRIENDS) {
            identityBubble.track(null, false, now);
            return;
        }
        layoutIdentity();
        if (identityName == null) {
            identityBubble.track(null, false, now);
            return;
        }
        // 15 is the vertical middle of the 30-pixel header.
        float mid = 15f;
        if (statusX >= 0f) {
            statusButton.visible = true;
            // The button reaches 3 pixels past the dot and the line on each side. It is 14 tall
            // and centred on 15, so its top is 8.
            PanelWidget.place(statusButton, Math.round(statusX) - 3, Math.round(mid - 7f),
                    Math.round(statusRight - statusX) + 6, 14);
            // Relabelled when the presence or its expiry changes, and after every layout, since
            // layout nulls statusShown.
            if (!state.presence().equals(statusShown) || state.presenceUntil() != statusShownUntil) {
                statusShown = state.presence();
                statusShownUntil = state.presenceUntil();
                statusButton.show(statusShown, statusWords());
            }
            render(g, statusButton, mouseX, mouseY);
        }
        float x = identityX;
        BadgeBubble.Target target = null;
        if (identityChip != null) {
            identityChip.draw(g, x, mid);
            float cy = identityChip.top(mid);
            // No badge bubble starts while a menu is open.
            if (!menu.isOpen() && mouseX >= x && mouseX < x + identityChip.width && mouseY >= cy
                    && mouseY < cy + identityChip.height)
                target = new BadgeBubble.Target("me", identityChip.badge, x, cy, identityChip.width,
                        identityChip.height, 0f, HEADER_H, false);
            x += TagChip.room(identityChip);
        }
        identityBubble.track(target, identityBubble.contains(mouseX, mouseY), now);
        Draw.text(g, Fonts.ui(), identityName, x, Fonts.centeredY(Fonts.Face.UI, mid), 0xFFBDB6C3);
    }

    public String menuFriend() { return menu.friend(); }

    public boolean menuAsking() { return menu.asking(); }

    public void pressFriend(String friendId) {
        PanelInput.usedMouse();
        primaryFriend(friendId, friends.dotsOf(friendId), false);
    }

    public void openFriendMenu(String friendId, boolean keys) {
        if (keys) PanelInput.usedKeyboard();
        else PanelInput.usedMouse();
        openFriendMenu(friendId, friends.dotsOf(friendId), keys);
    }

    public boolean menuHas(FriendMenu.Action action) { return menu.hasRow(action); }

    public void openFriendMenuAt(String friendId, double x, double y) {
        PanelInput.usedMouse();
        openFriendMenu(friendId, PersonMenu.Anchor.at(x, y), false);
    }

    public float[] friendRow(String friendId) {
        return friends.visible ? friends.rowCenter(friendId) : null;
    }

    public float[] friendLiveChip(String friendId) {
        return friends.visible ? friends.liveChipCenter(friendId) : null;
    }

    public float[] voiceLiveChip(String id) {
        return voice.list.visible ? voice.list.liveChipCenter(id) : null;
    }

    public void pickFriend(String friendId) {
        PanelInput.usedKeyboard();
        setFocused(friends);
        friends.select(friendId);
    }

    public boolean pressMenu(FriendMenu.Action action) {
        boolean pressed = menu.press(action, width, height, now());
        // Drops row marks when the press closed the menu.
        syncMenu();
        return pressed;
    }

    public void answerMenu(boolean yes) {
        menu.answer(yes, now());
        syncMenu();
    }

    public boolean focusMenuRow(FriendMenu.Action action) {
        PanelInput.usedKeyboard();
        return menu.focusForDriver(action);
    }

    public FriendMenu.Action menuListing() { return menu.listing(); }

    public boolean chooseMenu(String choice) {
        boolean chosen = menu.choose(choice, width, height, now());
        syncMenu();
        return chosen;
    }

    public boolean typeMenu(String name) { return menu.typeForDriver(name); }

    public boolean menuNaming() { return menu.naming(); }

    /** Whether the open menu lies wholly over the panel. */
    public boolean menuOverPanel() {
        if (!menu.isOpen()) return false;
        float[] b = menu.bounds();
        // Half a pixel of slack absorbs rounding in the menu's float bounds, which are x, y, width
        // and height.
        return b[0] >= panelX - 0.5f && b[0] + b[2] <= width + 0.5f && b[1] >= 0f && b[1] + b[3] <= height + 0.5f;
    }

    public boolean openStatusMenuForDriver() {
        if (!statusButton.visible) return false;
        PanelInput.usedKeyboard();
        openStatusMenu();
        return menu.isOpen();
    }

    private final PersonMenu menu = new PersonMenu(new PersonMenu.Actions() {
        public void picked(String friendId, FriendMenu.Action action) {
            onMenuPick(friendId, action);
        }

        public void chose(String friendId, FriendMenu.Action action, String choice) {
            onMenuChoice(friendId, action, choice);
        }

        public void named(String friendId, String name) {
            // The menu has closed: release the row it was opened from.
            friends.setMenuFor(null);
            clearChipMenu();
            overlay.moveToNewCategory(friendId, name);
        }
    });

    /**
     * Monotonic milliseconds from nanoTime, for animation clocks. Expiries such as notes, slow
     * mode and calls use currentTimeMillis instead, and the two clocks are not interchangeable.
     */
    static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** The open conversation while the chats page shows, else null. */
    public String openConversation() {
        return page == Page.CHATS ? conversation : null;
    }

    public Page page() { return page; }

    public boolean reducedMotion() { return overlay.reducedMotion(); }

    public ComposerField input() { return field; }
    public void showPage(Page next) { setPage(next); }
    public void join(String friendId) { joinFriend(friendId); }
    public SettingsList settings() { return settingsList; }
    public void showConversation(String id) { openConversation(id); }

    /** Hands the keys to the message list, as Tab or a press into it does. */
    public void focusMessages() { PanelInput.usedKeyboard(); setFocused(messages); }

    /** How far right inside-panel anchors may reach; zero while the panel closes. */
    public int hudRight() { return closing ? 0 : panelX; }

    /** The same boundary for a nested screen, resolved through the panel it belongs to. */
    public static int hudRightOf(Screen screen) {
        if (screen instanceof ReportScreen report) return report.panel().hudRight();
        OverlayScreen panel = screen instanceof OverlayScreen p ? p
                : screen instanceof JoinScreen j ? j.panel()
                : screen instanceof LinkScreen l ? l.panel()
                : screen instanceof ConfirmScreen c ? c.panel() : null;
        // A screen that belongs to no panel gives 0.
        return panel == null ? 0 : panel.hudRight();
    }

    /** A nested screen asking the user a question. */
    void ask(ConfirmScreen.Question question, Runnable onConfirm) {
        Compat.setScreen(minecraft, new ConfirmScreen(this, question, onConfirm));
    }

    /** The host mode changed: move the page and its focus with it. */
    void hostModeChanged() {
        pageChangedAt = now();
        layout();
        setFocused(host.initialFocus());
    }

    void hostLayout() { layout(); }

    boolean inSingleplayer() { return minecraft != null && minecraft.hasSingleplayerServer(); }

    /** Join a friend's world, after a confirmation. */
    void joinWorld(String friendId) {
        var world = state.world(friendId);
        // Offline, or with no world to join, nothing is asked.
        if (world == null || !state.online()) return;
        // The extra line is added only while a singleplayer world is running.
        ask(new ConfirmScreen.Question(Texts.tr("world.join.title"),
                        Texts.str("world.join.body"),
                        inSingleplayer() ? Texts.str("join.saved") : null,
                        Texts.tr("friend.join"), Icon.JOIN, false),
                () -> { overlay.joinWorld(friendId); close(); });
    }

    /** The first online friend with a world we are not in, or null. */
    String worldInviteToShow() {
        for (var f : state.friends())
            if (state.world(f.id()) != null && f.online() && !overlay.inWorldOf(f.id()))
                return f.id();
        return null;
    }

    /** Test seam: the row's center, so a harness can move the pointer like a hand would. */
    public float[] hostRow(String friendId) {
        return host.list.visible ? host.list.rowCenter(friendId) : null;
    }
    /** Test seam: press one of the world page's own buttons by id. */
    public void pressHost(String which) {
        var b = switch (which) {
            case "primary" -> host.primary;
            case "meet" -> host.meet;
            case "stop" -> host.stop;
            case "card-open" -> host.cardOpen;
            case "card-manage" -> host.cardManage;
            case "card-join" -> host.cardJoin;
            default -> null;
        };
        // Only a shown, active button is pressed, at its centre with button 0, as a real left
        // click would arrive.
        if (b != null && b.visible && b.active)
            b.onClick(new MouseButtonEvent(b.getX() + b.getWidth() / 2.0,
                            b.getY() + b.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false);
    }
    public void focusHostList() { PanelInput.usedKeyboard(); setFocused(host.list); }
    /** Read seam: which mode the page currently draws. */
    public String hostMode() { return host.mode().name(); }
    /** Read seam: who the controls currently act on. */
    public List<String> hostPicks() { return host.list.picked(); }
    /** Back to the list page the user came from. */
    private void goBack() {
        // The world page first gets to step back through its own modes. The page changes only when
        // host.back() declines.
        if (page == Page.WORLD && host.back()) return;
        // A world page opened over another screen goes back to that screen.
        if (parent != null && page == Page.WORLD) { close(); return; }
        setPage(lastListPage);
    }

    public void focusFriends() { PanelInput.usedKeyboard(); setFocused(friends); }

    /** Test seam: the live chip's center, wherever the row currently places it. */
    public float[] friendChip(String friendId) {
        return friends.visible ? friends.chipCenter(friendId) : null;
    }

    public float[] senderChip(String from) {
        return messages.visible ? messages.chipCenter(from) : null;
    }
    /** Whether the quick chips are on screen, so a driver never clicks a hidden one. */
    public boolean quickRepliesShowing() { return quick.visible; }

    /** Opens the sticker tab, or closes whichever picker is open. */
    public void toggleStickers() {
        // Without stickers the shortcut does nothing unless a picker is already open.
        if (pickerOpen()) togglePicker();
        else if (composerOpen() && stickersOn()) openPicker(1, false, false);
    }

    public void toggleEmoji() {
        if (pickerOpen()) togglePicker();
        else if (composerOpen()) openPicker(0, false, false);
    }

    public EmojiPanel emojiPicker() {
        return emojiPicker.isOpen() ? emojiPicker : null;
    }

    public boolean pressCrewRoom(String room) {
        return crewVoice.visible && crewVoice.pressRoom(room);
    }

    public boolean newMessagesBelow() { return messages.pillShowing(); }

    public boolean messagePicked() { return messages.hasSelection(); }

    public void askLink(String url) {
        var ask = LinkScreen.of(this, url);
        if (ask != null) Compat.setScreen(minecraft, ask);
    }

    /** A friend with a direct conversation opens it; anyone else opens the friend menu. */
    private void primaryFriend(String friendId, PersonMenu.Anchor dots, boolean keys) {
        if (!messageFriend(friendId)) openFriendMenu(friendId, dots, keys);
    }

    /** When a DM was last opened from the list, so the second click of that double click is
     *  swallowed. */
    private long dmOpenedAt;

    private boolean messageFriend(String friendId) {
        String conv = state.openDirect(friendId);
        // Nothing happens without a direct conversation or with chat off, and primaryFriend then
        // falls back to the menu.
        if (conv == null || !state.has("chat")) return false;
        closeMenu();
        // Stamped for mouseClicked, which swallows a double click's second press within 500 ms of
        // this.
        dmOpenedAt = now();
        setPage(Page.CHATS);
        openConversation(conv);
        // Focus goes to the field when the composer is open, else to the conversation chips.
        setFocused(composerOpen() ? field : chips);
        return true;
    }

    /** Opens the friend menu at a resolved anchor and marks the friend's row. */
    private void openFriendMenu(String friendId, PersonMenu.Anchor anchor, boolean keys) {
        OverlayState.Friend f = state.friend(friendId);
        // A friend that is gone, or a row with no anchor, opens nothing.
        if (f == null || anchor == null) return;
        // The row is marked only when a menu actually opened.
        if (openPersonMenu(f.id(), f.name(), state.badge(f.badge()), anchor, keys, null, null))
            friends.setMenuFor(f.id(), !anchor.pointer());
    }

    /** The menu for a direct conversation's chip; only opens when a friend is behind it. */
    private void openChipMenu(String conv, PersonMenu.Anchor anchor, boolean keys) {
        String friendId = state.friendOfDirect(conv);
        OverlayState.Friend f = friendId == null ? null : state.friend(friendId);
        if (f == null || anchor == null) return;
        if (openPersonMenu(f.id(), f.name(), state.badge(f.badge()), anchor, keys, conv, null)) {
            menuChip = conv;
            chips.setMenuFor(conv);
        }
    }

    /** The menu for a message's sender; in a direct conversation without an id, the friend
     *  behind it. */
    private void openSenderMenu(String id, String name, String badge,
                                PersonMenu.Anchor anchor, boolean keys) {
        // Without an id, the friend behind a direct conversation stands in. Elsewhere an id-less
        // sender opens nothing.
        String who = id != null ? id : state.friendOfDirect(conversation);
        if (who == null || anchor == null) return;
        OverlayState.Friend f = state.friend(who);
        // A friend's stored name takes precedence over the name on the message.
        String shown = f != null ? f.name() : name;
        // Crew rights are looked up only for a sender with an id. The conversation is passed only
        // when the id-less fallback was used.
        openPersonMenu(who, shown, state.badge(f != null ? f.badge() : badge), anchor, keys,
                id == null ? conversation : null, id != null ? state.crewRightsIn(conversation) : null);
    }

    /** One menu for friends and crewmates, with crew and voice rows where they apply. */
    private boolean openPersonMenu(String id, String name, OverlayState.Badge badge,
                                   PersonMenu.Anchor anchor, boolean keys,
                                   String conv, OverlayState.CrewRights crew) {
        OverlayState.Friend f = state.friend(id);
        FriendMenu.Crew crewRows = crewRows(id, crew);
        // A person who is not a friend gets the crewmate input.
        FriendMenu.Input input = f != null
                ? menuInput(f, conv, crewRows) : crewmateInput(id, crewRows);
        // Voice rows are added whichever input was chosen.
        input = input.withVoice(voiceFor(id));
        return openMenu(id, name, badge, anchor, keys, crew, crewRows, input);
    }

    /** The menu for a person in voice; opens only when there are voice rows for them. */
    void openVoiceMenu(String id, String name, PersonMenu.Anchor anchor, boolean keys) {
        OverlayState.Friend f = state.friend(id);
        VoiceState.Room room = overlay.voice().room();
        FriendMenu.Voice rows = voiceFor(id);
        // Opens only when there are voice rows. A friend gets the usual menu, a non-friend in a
        // crew room gets the crewmate one, and anyone else gets a bare input carrying just the
        // online flag.
        if (anchor == null || rows == null) return;
        FriendMenu.Input input = f != null ? menuInput(f, null, null)
                : room != null && room.crewRoom() ? crewmateInput(id, null)
                : new FriendMenu.Input(false, false, false, state.online(), false, false,
                        WorldInvites.Offer.NONE, false, false, false, false,
                        false, false, false, FriendMenu.Team.NONE, 0,
                        FriendMenu.AddFriend.HIDDEN, null);
        openMenu(id, f != null ? f.name() : name,
                f != null ? state.badge(f.badge()) : null, anchor, keys, null, null,
                input.withVoice(rows));
    }

    public String shownRing() { return voice.shownRing(); }

    /** Driver seam: opens the voice menu for a person in the current room. */
    public boolean voiceMenu(String id) {
        PersonMenu.Anchor at = voice.anchorFor(id);
        VoiceState.Room room = overlay.voice().room();
        VoiceState.Person p = room == null ? null : room.person(id);
        if (at == null || p == null) return false;
        PanelInput.usedKeyboard();
        openVoiceMenu(id, VoiceState.shown(p.name(), VoicePanel.WORDS), at, true);
        return true;
    }

    /** The voice rows for one person: the call offer, and their state in our room. */
    private FriendMenu.Voice voiceFor(String id) {
        VoiceState v = overlay.voice();
        VoiceState.Room room = v.room();
        VoiceState.Person p = room == null ? null : room.person(id);
        // Only friends get a call offer; anyone else gets NONE.
        VoiceState.Offer offer = state.friend(id) != null
                ? v.offer(id, state.voicePresence(id)) : VoiceState.Offer.NONE;
        // The result is null, not an empty Voice, when there is neither an offer nor a place in
        // our room. Callers test for null.
        if (p == null && offer == VoiceState.Offer.NONE) return null;
        // Someone outside our room gets the offer alone, with every in-room flag false.
        return p == null
                ? new FriendMenu.Voice(offer, false, false, false,
                        false, false, false, false)
                : new FriendMenu.Voice(offer, true, p.mutedForMe(),
                        p.mutedByModerator(), p.moderator(),
                        p.canMute(), p.canKick(), p.canMod());
    }

    private boolean openMenu(String id, String name, OverlayState.Badge badge,
                             PersonMenu.Anchor anchor, boolean keys,
                             OverlayState.CrewRights crew, FriendMenu.Crew crewRows,
                             FriendMenu.Input input) {
        List<FriendMenu.Row> rows = FriendMenu.plan(input);
        // An empty plan opens nothing, and the caller then leaves its row unmarked.
        if (rows.isEmpty()) return false;
        // Crew rights are kept only when the menu has crew rows.
        menuCrew = crewRows == null ? null : crew;
        menuVoice = input.voice();
        // Crew rights are read only when they were given.
        menu.setLeadKeepsModerator(leadKeepsModerator(crew));
        OverlayState.Friend f = state.friend(id);
        // The call row hears about Dnd only for a friend who is online.
        menu.setCallDnd(f != null && f.online() && f.dnd());
        long now = now();
        friends.dismissBubble();
        messages.dismissBubble();
        identityBubble.dismiss(now);
        friends.setMenuFor(null);
        chips.setMenuFor(null);
        menuChip = null;
        menuName = name == null ? "" : name;
        menuBadge = badge;
        menu.setReducedMotion(reducedMotion());
        menu.setPanelLeft(panelX);
        // The person's real name, when known, is noted at the top.
        String real = state.realName(id);
        menu.noteNext(real == null ? null : Texts.str("people.real_name", real));
        menu.open(id, menuName, rows, act -> choicesFor(id, act), anchor, keys, width, height, now);
        return true;
    }

    /** The crew rows for one member, or null when the rights do not list them. */
    private static FriendMenu.Crew crewRows(String id, OverlayState.CrewRights rights) {
        OverlayState.MateRights mate = rights == null ? null : rights.mates().get(id);
        // Rights that do not list this member give no crew rows.
        if (mate == null) return null;
        return new FriendMenu.Crew(rights.roles(), rights.lead(),
                mate.moderator(), mate.kick());
    }

    /** The lead keeps the moderator shield when the crew has roles. */
    private static boolean leadKeepsModerator(OverlayState.CrewRights rights) {
        return rights != null && rights.roles();
    }

    /** The menu input for a crewmate who is not a friend: add friend, join and Discord only. */
    private FriendMenu.Input crewmateInput(String id, FriendMenu.Crew crewRows) {
        // The add-friend row is hidden unless crewmates may be asked. An ask received from them
        // wins over one we sent.
        FriendMenu.AddFriend add = !state.crewmatesAsk()
                ? FriendMenu.AddFriend.HIDDEN
                : state.askedBy(id) ? FriendMenu.AddFriend.RECEIVED
                : state.asking(id) ? FriendMenu.AddFriend.SENT : FriendMenu.AddFriend.READY;
        return new FriendMenu.Input(false, canJoinMate(id), state.has("people"),
                state.online(), false, false, WorldInvites.Offer.NONE,
                false, false, state.mateDiscord(id), state.has("people2"),
                false, false, false, FriendMenu.Team.NONE, 0, add, crewRows);
    }

    private boolean canJoinMate(String id) {
        // Joining works only on Projects, and not while we are already there.
        return state.online() && state.mateOnProjects(id) && !overlay.onProjects();
    }

    /** The menu input for a friend. */
    private FriendMenu.Input menuInput(OverlayState.Friend f, String conv, FriendMenu.Crew crewRows) {
        var host = overlay.host();
        var session = state.host();
        var world = WorldInvites.offer(host.invitesToWorld(), session,
                host.requesting(), host.lastInvite(), f.id(), f.online());
        // Message is offered only when there is a DM, and not from the chip of the DM already open.
        boolean message = state.has("chat") && state.dm(f.id()) != null
                && (conv == null || page != Page.CHATS || !conv.equals(conversation));
        var places = new ArrayList<FriendMenu.Team>();
        // One place per crew we can invite to. FriendMenu.best sums them up, and the count goes
        // alongside.
        for (var crew : state.inviteCrews()) places.add(teamPlace(f, crew));
        // The guest flag is set when this friend is a guest in the world we host.
        return new FriendMenu.Input(true, canJoin(f), state.has("people"), state.online(),
            state.has("invite"), state.inviteWaiting(f.id(), System.currentTimeMillis()),
            world, WorldInvites.guest(session, f.id()) != null, message,
            state.discord(f.id()), state.has("people2"),
            f.fav(), f.alert(), !state.groups().isEmpty(),
            FriendMenu.best(places), places.size(), FriendMenu.AddFriend.HIDDEN, crewRows);
    }

    /** Where one crew stands against one friend: member, invited, full or invitable. */
    private static FriendMenu.Team teamPlace(OverlayState.Friend f, OverlayState.CrewTarget crew) {
        // A crew missing from the friend's map counts as not joined, so the crew's own fullness
        // decides.
        String place = f.crews().get(crew.id());
        // Putting the constant first keeps a null place from throwing.
        if ("member".equals(place)) return FriendMenu.Team.MEMBER;
        if ("invited".equals(place)) return FriendMenu.Team.INVITED;
        return crew.full() ? FriendMenu.Team.FULL : FriendMenu.Team.INVITABLE;
    }

    /** The sub-list for a menu row: volume steps, groups to move to, or crews to invite to. */
    private List<PersonMenu.Choice> choicesFor(String id, FriendMenu.Action act) {
        OverlayState.Friend f = state.friend(id);
        List<PersonMenu.Choice> out = new ArrayList<>();
        // Volume is handled before the friend lookup because people in a voice room need not be
        // friends.
        if (act == FriendMenu.Action.VOLUME) {
            VoiceState.Room room = overlay.voice().room();
            VoiceState.Person p = room == null ? null : room.person(id);
            if (p == null) return out;
            // A step is checked when it equals the current volume.
            for (int step : VoiceState.volumeChoices(p.volume(), overlay.voice().volumeMax()))
                out.add(new PersonMenu.Choice(Integer.toString(step),
                        Texts.percent(step), false, step == p.volume()));
            return out;
        }
        if (f == null) return out;
        if (act == FriendMenu.Action.MOVE) {
            for (OverlayState.Group group : state.groups())
                out.add(new PersonMenu.Choice(group.id(), group.name(), false, group.id().equals(f.group())));
            // The empty id stands for no group and is checked when the friend has none;
            // onMenuChoice reads "" the same way.
            out.add(new PersonMenu.Choice("", Texts.str("people.move.rest"), false, f.group() == null));
            // A new group is offered disabled once there are twenty.
            if (state.has("people3"))
                out.add(new PersonMenu.Choice("+new", Texts.str("people.move.new"),
                        state.groups().size() >= 20, false));
        } else if (act == FriendMenu.Action.CREW_INVITE) {
            for (OverlayState.CrewTarget crew : state.inviteCrews()) {
                FriendMenu.Team place = teamPlace(f, crew);
                String label = place == FriendMenu.Team.FULL
                        ? Texts.str("people.crew_full", crew.name()) : crew.name();
                // Only an invitable crew can be chosen. One the friend is in or invited to shows
                // checked.
                out.add(new PersonMenu.Choice(crew.id(), label, place != FriendMenu.Team.INVITABLE,
                        place == FriendMenu.Team.INVITED || place == FriendMenu.Team.MEMBER));
            }
        }
        return out;
    }

    /** A menu row was pressed. */
    private void onMenuPick(String friendId, FriendMenu.Action action) {
        // Row and chip marks are released before the action runs.
        friends.setMenuFor(null);
        clearChipMenu();
        OverlayState.Friend f = state.friend(friendId);
        switch (action) {
            case JOIN -> {
                // A non-friend is joined as a crewmate, under the name the menu opened with.
                if (f != null) joinFriend(friendId);
                else joinMate(friendId, menuName);
            }
            case MESSAGE -> messageFriend(friendId);
            case DISCORD -> {
                if (f != null) overlay.openDiscord(friendId);
                else overlay.openDiscord(friendId, menuName);
            }
            case ADD_FRIEND -> overlay.addCrewmate(friendId, menuName);
            case INVITE, WORLD_INVITE -> inviteFriend(friendId);
            case FAVORITE -> { if (f != null) overlay.favorite(friendId, !f.fav()); }
            case ALERT -> { if (f != null) overlay.alert(friendId, !f.alert()); }
            case CREW_INVITE -> {
                // Invites to the first crew the friend can still be invited to.
                for (var crew : state.inviteCrews())
                    if (f != null && teamPlace(f, crew) == FriendMenu.Team.INVITABLE) {
                        overlay.crewInvite(friendId, crew.id(), crew.name());
                        break;
                    }
            }
            case MAKE_MODERATOR, UNMAKE_MODERATOR -> {
                // Crew actions need the rights openMenu kept. Without them the row does nothing.
                if (menuCrew != null)
                    overlay.crewModerator(menuCrew.crew(), friendId, menuName,
                            action == FriendMenu.Action.MAKE_MODERATOR);
            }
            case MAKE_FOUNDER -> {
                if (menuCrew != null) overlay.crewLead(menuCrew.crew(), friendId, menuName);
            }
            case REMOVE_MEMBER -> {
                if (menuCrew != null) overlay.crewRemove(menuCrew.crew(), friendId, menuName);
            }
            case REMOVE_FROM_WORLD -> removeFromWorld(friendId);
            case MUTE_FOR_ME -> {
                VoiceState.Person p = voicePerson(friendId);
                if (p != null) overlay.voiceMuteForMe(friendId, menuName, !p.mutedForMe());
            }
            case VOICE_MUTE -> overlay.voiceModerate(friendId, menuName, "mute");
            case VOICE_UNMUTE -> overlay.voiceModerate(friendId, menuName, "unmute");
            case VOICE_KICK -> overlay.voiceModerate(friendId, menuName, "kick");
            case VOICE_MOD -> overlay.voiceModerate(friendId, menuName, "mod");
            case VOICE_UNMOD -> overlay.voiceModerate(friendId, menuName, "unmod");
            case CALL -> overlay.voiceCall(friendId, menuName);
            case CALL_INVITE -> overlay.voiceInvite(friendId, menuName);
            case UNFRIEND -> overlay.unfriend(friendId);
            case BLOCK -> {
                // Someone who is not a friend is named from the menu's own memory.
                if (f != null) overlay.block(friendId);
                else overlay.block(friendId, menuName);
            }
            case REPORT -> openReport(friendId);
            case ACCEPT_REQUEST, DECLINE_REQUEST, CANCEL_REQUEST -> {
                String who = requestName(friendId);
                boolean accept = action == FriendMenu.Action.ACCEPT_REQUEST;
                // Invite, ask and outgoing keys answer through answerRow; a bare key is a friend
                // request.
                if (who != null && isAnswerKey(friendId)) answerRow(friendId, accept);
                else if (who != null) overlay.answerRequest(friendId, who, accept);
            }
            case STATUS_ONLINE -> overlay.chooseStatus("online", null);
            case STATUS_DND -> overlay.chooseStatus("dnd", null);
            case STATUS_INVISIBLE -> overlay.chooseStatus("invisible", null);
            default -> { }
        }
    }

    /** A sub-list chose one item: a volume step, a status preset, a group or a crew. */
    private void onMenuChoice(String friendId, FriendMenu.Action action, String choice) {
        friends.setMenuFor(null);
        clearChipMenu();
        if (action == FriendMenu.Action.VOLUME) {
            VoiceState.Person p = voicePerson(friendId);
            int percent;
            try {
                // A choice that is not a number is ignored.
                percent = Integer.parseInt(choice);
            } catch (NumberFormatException e) {
                return;
            }
            // The value that is already applied is not a change to send.
            if (p != null && percent != p.volume())
                overlay.voiceVolume(friendId, menuName, percent);
            return;
        }
        if (action == FriendMenu.Action.STATUS_DND
                || action == FriendMenu.Action.STATUS_INVISIBLE)
            overlay.chooseStatus(action == FriendMenu.Action.STATUS_DND ? "dnd" : "invisible", choice);
        else if (action == FriendMenu.Action.MOVE) {
            // Choosing the friend's current group changes nothing.
            OverlayState.Friend f = state.friend(friendId);
            // The empty choice matches a friend with no group, so re-choosing it sends nothing.
            if (f != null && choice.equals(f.group() == null ? "" : f.group())) return;
            // The rest group's label is the default, and a matching group id replaces it.
            String name = Texts.str("people.move.rest");
            for (OverlayState.Group group : state.groups())
                if (group.id().equals(choice)) name = group.name();
            overlay.moveFriend(friendId, choice, name);
        } else if (action == FriendMenu.Action.CREW_INVITE) {
            for (var crew : state.inviteCrews())
                if (crew.id().equals(choice)) overlay.crewInvite(friendId, crew.id(), crew.name());
        }
    }

    private void clearChipMenu() {
        menuChip = null;
        chips.setMenuFor(null);
    }

    private VoiceState.Person voicePerson(String id) {
        VoiceState.Room room = overlay.voice().room();
        return room == null ? null : room.person(id);
    }

    /** Invites a friend into our world when we host one, otherwise to where we play. */
    private void inviteFriend(String friendId) {
        OverlayState.Friend f = state.friend(friendId);
        String name = f == null ? "" : f.name();
        long wall = System.currentTimeMillis();
        // The host decides first. NOT_HERE hands the invite to the overlay, INVITED and OPENING
        // leave a person note, and any other result shows its own line.
        var sent = overlay.host().inviteFriend(friendId);
        switch (sent) {
            case NOT_HERE -> overlay.inviteFriend(friendId);
            case INVITED -> state.personNote("invited", name, false, wall);
            case OPENING -> state.personNote("world_opening", name, false, wall);
            default -> state.personNoteText(sent.line(), true, wall);
        }
    }

    /** Removes a guest from our world, with a note naming them. */
    private void removeFromWorld(String friendId) {
        var guest = WorldInvites.guest(state.host(), friendId);
        // Someone who is not a guest in our world is left alone.
        if (guest == null) return;
        overlay.host().removeGuest(guest.guest());
        OverlayState.Friend f = state.friend(friendId);
        // A friend is named by friend name, anyone else by the guest's label.
        state.personNote("removed_from_world",
                f == null ? guest.label() : f.name(), false, System.currentTimeMillis());
    }

    private void openReport(String friendId) {
        OverlayState.Friend f = state.friend(friendId);
        if (f != null)
            Compat.setScreen(minecraft,
                    new ReportScreen(this, f.id(), f.name(), state.badge(f.badge())));
        else {
            // Someone who is not a friend is reported by the name and badge the menu opened with.
            overlay.reportingAbout(friendId, menuName);
            Compat.setScreen(minecraft,
                    new ReportScreen(this, friendId, menuName, menuBadge));
        }
    }

    /** Report for a message: only someone else's, not deleted, in a room conversation. */
    private void openMessageReport(OverlayState.ChatLine line) {
        // conv and id are copied into locals so the callback reports this message even if the
        // panel has moved to another conversation by then.
        String conv = conversation;
        if (line == null || line.mine || line.deleted || line.id == null
                || !Protocol.roomConversation(conv)) return;
        String id = line.id;
        Compat.setScreen(minecraft, ReportScreen.forMessage(this, line.from,
                (reason, note) -> overlay.reportRoomMessage(conv, id, reason, note)));
    }

    private void closeMenu() {
        menu.dismiss();
        friends.setMenuFor(null);
        clearChipMenu();
    }

    /** Once the menu is closed, no row stays marked for it. */
    private void syncMenu() {
        if (!menu.isOpen()) {
            friends.setMenuFor(null);
            if (menuChip != null) clearChipMenu();
        }
    }

    /** Measures the signed-in name and badge for the header, once per change of state or panel
     *  geometry. Nothing is shown when fewer than 28 pixels are left beside the title. */
    private void layoutIdentity() {
        // The cache holds on four inputs: the state revision, the badge revision, and the panel's
        // x and width.
        if (identityRevision == state.revision() && identityBadges == state.badgeRevision()
                && identityPanelX == panelX && identityPanelW == panelW) return;
        identityRevision = state.revision();
        identityBadges = state.badgeRevision();
        identityPanelX = panelX;
        identityPanelW = panelW;
        identityName = null;
        identityChip = null;
        String me = state.me();
        if (!state.signedIn() || me.isEmpty()) return;
        OverlayState.Badge badge = state.badge(state.meBadge());
        TagChip chip = TagChip.of(badge == null ? null
                : new OverlayState.Badge(badge.crew(), badge.tag(), badge.color(), badge.frame(), badge.emblem(),
                        badge.name(), badge.motto(), badge.since(), badge.members(), false), 9);
        Font ui = Fonts.ui();
        // The right edge leaves P plus the 16-pixel gear and one pixel. With panelX 700 and panelW
        // 300, right is 973.
        float right = panelX + panelW - P - 16 - 1;
        // The identity may start only 12 pixels after the title ends.
        float titleRight = panelX + P + Fonts.display().width(titleText) + 12;
        int dot = state.people4() ? 9 : 0;
        // This is the room for the name after the chip and the 9-pixel status dot. With right 973,
        // a title ending at 782 and a 40-pixel chip, room is 973 - 782 - 40 - 9 = 142.
        int room = Math.round(right - titleRight - TagChip.room(chip) - dot);
        if (room < 28) return;
        String fitted = Texts.fit(ui, me, room);
        identityName = Texts.visual(fitted);
        identityChip = chip;
        // Right-aligned, so the name ends at right with the chip before it, snapped to a whole
        // pixel.
        identityX = Draw.snap(right - ui.width(fitted) - TagChip.room(chip));
        // The dot goes just left of the chip. A value of -1 tells drawIdentity there is no status
        // button.
        statusX = dot > 0 ? identityX - dot : -1f;
        statusRight = right;
    }

    /** The current status in words, with its expiry when it has one. */
    private String statusWords() {
        String status = Texts.str("status." + state.presence());
        long until = state.presenceUntil();
        // An expiry of zero or less means the status has no end time.
        return until > 0
                ? Texts.str("status.until", status, ClockWords.until(until, System.currentTimeMillis()))
                : status;
    }

    public boolean openRequestMenuForDriver(String id) {
        String name = requestName(id);
        PersonMenu.Anchor at = friends.dotsOf(id);
        if (name == null || at == null) return false;
        PanelInput.usedKeyboard();
        openRequestMenu(id, name, at, true);
        return menu.isOpen();
    }

    /** Driver seam: types into the friend search. */
    public boolean filterFriends(String text) {
        if (!friendFilter.visible) return false;
        setFocused(friendFilter);
        friendFilter.setValue(text);
        return true;
    }

    /** Driver seam: unfolds the first folded run of ignored messages. */
    public boolean unfoldIgnored() {
        return messages.visible && messages.unfoldFirst();
    }

    public int ignoredFolds() { return messages.visible ? messages.folds() : 0; }

    public void openChipMenu(String conv, boolean keys) {
        PersonMenu.Anchor chip = chips.anchorOf(conv);
        if (chip == null) return;
        if (keys) {
            PanelInput.usedKeyboard();
            openChipMenu(conv, chip, true);
        } else {
            PanelInput.usedMouse();
            // A mouse open anchors at the chip's centre, as a pointer would. The keyboard keeps
            // the chip's box as the anchor.
            openChipMenu(conv, PersonMenu.Anchor.at(chip.x() + chip.w() / 2f, chip.y() + chip.h() / 2f), false);
        }
    }

    public boolean openSenderMenuAt(String messageId) {
        float[] at = messages.senderNameAt(messageId);
        // A sender scrolled out of view is revealed, then looked up once more.
        if (at == null && messages.revealForDriver(messageId)) at = messages.senderNameAt(messageId);
        if (at == null) return false;
        PanelInput.usedMouse();
        PanelInput.pointAt(Math.round(at[0]), Math.round(at[1]));
        messages.rightClickForDriver(at[0], at[1]);
        return menu.isOpen();
    }

    /** Where the identity chip sits, so a driver aims the pointer on it rather than naming it. */
    public float[] identityChip() {
        return identityChip == null ? null : new float[]{identityX + identityChip.width / 2f, 15};
    }

    private String pickConversation() {
        // A conversation the overlay asked for comes first; otherwise the first unread one,
        // otherwise the first.
        String wanted = overlay.preferredConversation();
        // A preferred id that no longer exists is skipped.
        if (wanted != null && state.conversation(wanted) != null) return wanted;
        String first = null;
        for (OverlayState.Conversation c : state.conversations()) {
            if (first == null) first = c.id();
            if (c.unread() > 0) return c.id();
        }
        return first;
    }

    @Override
    protected void init() {
        // The entrance starts on the first init only: a resize re-runs init() on an open panel.
        if (openedAt == 0) {
            openedAt = now();
            // A pageChangedAt of zero means the first open plays no page fade.
            pageChangedAt = 0;
        }
        // Widgets take input and focus here; the panel draws them itself.
        for (var w : new AbstractWidget[]{emojiPicker, picker, gear, back, retry, answers[0], answers[1], answers[2], callJoin,
            tabs, chips, crewVoice, crewBar, messages, quick, replyClose, field, stickerButton, send, statusButton, friendFilter,
            friends, settingsList}) addWidget(w);
        // The world and voice panels add their own widgets after the panel's.
        for (var w : host.widgets()) addWidget(w);
        for (var w : voice.widgets()) addWidget(w);
        Shapes.prepare();
        if (conversation != null) {
            messages.open(conversation, isCrew(conversation), unreadOf(conversation));
            // The overlay hears of the open conversation only while it is on screen.
            if (page == Page.CHATS) overlay.openConversation(conversation);
        }
        // A forced sync lays everything out once the widgets exist.
        sync(true);
        // A reply carried over from the screen this one replaced is set once the composer exists.
        if (carriedReply != null) {
            var q = carriedReply;
            carriedReply = null;
            // The carried reply is dropped if the composer is closed or replies are off by now.
            if (composerOpen() && state.has("replies")) setReply(q);
        }
        setInitialFocus(initialFocus());
    }

    @Override
    protected void repositionElements() {
        layout();
    }

    private AbstractWidget initialFocus() {
        return switch (page) {
            // The composer field takes focus when open, else the conversation chips.
            case CHATS -> composerOpen() ? field : chips;
            case FRIENDS -> friends;
            case SETTINGS -> settingsList;
            case WORLD -> host.initialFocus();
            case VOICE -> voice.initialFocus();
        };
    }

    /** A crew's name, taken from its conversation's title. */
    private String crewNameOf(String crew) {
        var c = state.conversation(state.conversationOfCrew(crew));
        return c == null ? "" : c.title();
    }

    private boolean isCrew(String conv) {
        var c = state.conversation(conv);
        return c != null && c.crew();
    }

    private int unreadOf(String conv) {
        var c = state.conversation(conv);
        return c == null ? 0 : c.unread();
    }

    /** The model changed: re-read it if its revision moved. */
    public void onStateChanged() { sync(false); }

    /** The host changed: re-read everything. */
    public void hostChanged() { sync(true); }

    private void sync(boolean force) {
        // The host can change without a model revision.
        boolean hostMoved = host.sync(now());
        // A host change on the world page replays the page fade.
        if (hostMoved && page == Page.WORLD) pageChangedAt = now();
        if (!force && !hostMoved && state.revision() == seenRevision && !voice.stale()) return;
        seenRevision = state.revision();
        // A voice room that ended leaves its page.
        if (page == Page.VOICE && !voice.inRoom()) setPage(lastListPage);
        // A conversation that disappeared is replaced by the preferred one, then the first unread,
        // then the first. With none left, the list is emptied.
        if (conversation == null || state.conversation(conversation) == null) {
            String next = pickConversation();
            if (next != null && !next.equals(conversation)) {
                conversation = next;
                messages.open(next, isCrew(next), unreadOf(next));
                if (page == Page.CHATS) overlay.openConversation(next);
            } else if (next == null) {
                conversation = null;
                messages.open(null, false, 0);
            }
        }
        chips.update(state, conversation);
        layout();
    }

    private void setPage(Page next) {
        // Choosing the page already shown does nothing, so no fade replays.
        if (next == null || next == page) return;
        friends.dismissBubble();
        messages.dismissBubble();
        // lastListPage follows whichever list page was last shown, whether leaving or entering it,
        // so back from settings lands there.
        if (page != Page.SETTINGS && page != Page.WORLD && page != Page.VOICE) lastListPage = page;
        if (next != Page.SETTINGS && next != Page.WORLD && next != Page.VOICE) {
            lastListPage = next;
            tabs.select(next == Page.CHATS ? 0 : 1);
        }
        // The world page reads its host state fresh on entry.
        if (next == Page.WORLD) host.sync(now());
        // The overlay is told when chats stop being visible, too.
        boolean leftChats = page == Page.CHATS;
        page = next;
        // Remembered for the next open. The constructor maps settings and world back to a list
        // page.
        overlay.rememberPage(next);
        pageChangedAt = now();
        // Pickers never survive a page change.
        closePickers();
        // A conversation with unread lines reopens at its newest.
        if (page == Page.CHATS && conversation != null && unreadOf(conversation) > 0)
            messages.open(conversation, isCrew(conversation), unreadOf(conversation));
        layout();
        // Focus is set after layout, so it lands on a widget layout has just shown.
        setFocused(initialFocus());
        if (page == Page.CHATS && conversation != null) overlay.openConversation(conversation);
        else if (leftChats) overlay.conversationHidden();
    }

    private void openConversation(String id) {
        // Choosing the conversation already shown does nothing.
        if (id == null || id.equals(conversation)) return;
        conversation = id;
        overlay.rememberConversation(id);
        // The conversation is switched before clearReply runs. An edit ended here therefore sees a
        // different conversation, and its set-aside quote is not brought back into the new one.
        clearReply();
        closePickers();
        messages.open(id, isCrew(id), unreadOf(id));
        if (page == Page.CHATS) overlay.openConversation(id);
        chips.update(state, id);
        layout();
    }

    private boolean composerOpen() {
        var c = state.conversation(conversation);
        // The composer is open for a writable conversation, while online with chat on; every send
        // path checks this again.
        return c != null && c.writable() && state.online() && state.has("chat");
    }

    private boolean canSend() {
        // An edit is not held back by slow mode, but it must differ from the words it started
        // with.
        if (editing != null)
            return composerOpen() && !Protocol.plain(field.getValue(), 300).isEmpty()
                    && !Protocol.plain(field.getValue(), 300).equals(editingWords);
        return composerOpen() && slowLeft() == 0
                && !Protocol.plain(field.getValue(), 300).isEmpty();
    }

    /** Seconds the current conversation's slow-mode window still holds, rounded up and capped at
     *  an hour. Zero once the window closed, or when there was never one. */
    private int slowLeft() {
        long until = conversation == null ? 0 : state.slowUntil(conversation);
        long left = until - System.currentTimeMillis();
        // Rounded up so a partial second still counts: 1500 ms left gives 2, and 1 ms gives 1. The
        // result is capped at 3600.
        return left <= 0 ? 0 : (int) Math.min(3600, (left + 999) / 1000);
    }

    /** The composer's own prompt, with the slow-mode wait while it runs. */
    private Component composerHint() {
        Component plain = Texts.tr(isCrew(conversation) ? "chat.hint.crew"
                : Protocol.roomConversation(conversation) ? "room.hint" : "chat.hint");
        var open = state.conversation(conversation);
        // Conversations without slow mode keep the plain prompt.
        if (open == null || open.slow() <= 0) return plain;
        int wait = slowLeft();
        // A single second has its own wording.
        if (wait == 1) return Texts.tr("chat.slow.wait_one");
        if (wait > 0) return Texts.tr("chat.slow.wait", wait);
        // Slow mode is on but nothing is waiting, so the plain prompt gets the interval appended.
        return Texts.tr("chat.slow.hint", plain, Texts.str("chat.slow.seconds", open.slow()));
    }

    private void sendDraft() {
        if (editing != null) { saveEdit(); return; }
        String text = Protocol.plain(field.getValue(), 300);
        if (text.isEmpty() || !composerOpen() || slowLeft() > 0) return;
        field.setValue("");
        // The cleared field is our own change, not a keystroke.
        lastDraft = "";
        sendText(text);
    }

    /** Sends a line, quoting the reply when there is one; refused while slow mode waits. */
    private void sendText(String text) {
        if (conversation == null || !composerOpen() || slowLeft() > 0) return;
        // The quote goes out only while replies are on. The strip is cleared after the send either
        // way.
        overlay.sendChat(conversation, text, replying() ? replyTo : null);
        clearReply();
        messages.toBottom();
    }

    private void sendSticker(String sticker) {
        if (conversation == null || !composerOpen() || !state.has("stickers") || slowLeft() > 0)
            return;
        closePickers();
        overlay.sendSticker(conversation, sticker, replying() ? replyTo : null);
        clearReply();
        messages.toBottom();
        // Focus goes back to the field once the picker has closed.
        setFocused(field);
    }

    private boolean replying() {
        return replyTo != null && state.has("replies") && conversation != null;
    }

    private void startReply(OverlayState.ChatLine line) {
        // Only a line with a positive sid can be quoted.
        if (!composerOpen() || !state.has("replies") || line.sid <= 0) return;
        // A reply takes the composer back from an edit.
        leaveEdit(false);
        setReply(OverlayState.quoteOf(line));
        focusAfterPress(field);
    }

    private void setReply(OverlayState.Reply quote) {
        replyTo = quote;
        replyWords(quote);
        layout();
    }

    /** The strip's words for a quote, width-fit once here. */
    private void replyWords(OverlayState.Reply quote) {
        Font small = Fonts.small();
        // Room beside the arrow and the close button is panelW - 66, never under 40. A panelW of
        // 200 gives 134 pixels.
        int room = Math.max(40, panelW - P * 2 - 8 - 12 - 6 - 16 - 4);
        String name = quote.mine() ? Texts.str("chat.quote.you")
                : quote.from().isEmpty() ? Texts.str("toast.someone") : quote.from();
        replyTitle = Texts.visual(Texts.fit(small, Texts.str("chat.replying", name), room));
        String said;
        if (quote.sticker() != null) {
            StickerSet.Sticker s = StickerSet.get().find(quote.sticker());
            // A sticker the current set does not know is named generically.
            said = s == null ? Texts.str("chat.sticker")
                    : Texts.str("chat.sticker.named", s.name(Texts.turkish()));
        } else said = quote.text() == null ? "" : quote.text();
        replyQuote = Texts.visual(Texts.fit(small, said, room));
    }

    /** Cancels whichever of the two modes the strip is showing, so the close button needs
     *  to know neither. */
    private void clearReply() {
        // leaveEdit(true) may put back the quote from before the edit, which the layout after it
        // then shows.
        if (editing != null) { leaveEdit(true); layout(); return; }
        if (replyTo == null) return;
        replyTo = null;
        layout();
    }

    /** Puts your own sent line into the field for editing. */
    private void startEdit(OverlayState.ChatLine line) {
        // Only your own lines that MessageList.editable still allows can be edited, in an open
        // composer with chat3 on.
        if (line == null || conversation == null
                || !composerOpen() || !state.chat3()
                || !MessageList.editable(line, System.currentTimeMillis())) return;
        if (editing == null) {
            // The first edit keeps the draft and the quote; switching between two of your own
            // lines must not erase either of them.
            draftBeforeEdit = field.getValue();
            replyBeforeEdit = replyTo;
        }
        // The strip now shows the edit; the quote waits in replyBeforeEdit.
        replyTo = null;
        editing = line;
        // Recorded so layout() ends the edit once another conversation is shown.
        editConversation = conversation;
        String words = line.text == null ? "" : line.text;
        // This is what canSend and saveEdit compare the field against.
        editingWords = Protocol.plain(words, 300);
        field.setValue(words);
        lastDraft = field.getValue();
        // Room for the title is panelW - 52, never under 40.
        int room = Math.max(40, panelW - P * 2 - 8 - 6 - 16 - 2);
        editTitle = Texts.visual(Texts.fit(Fonts.small(), Texts.str("chat.editing"), room));
        layout();
        focusAfterPress(field);
        // Edit mode is announced to the narrator as well as shown in the strip.
        minecraft.getNarrator().saySystemQueued(Texts.tr("chat.editing"));
    }

    /** Gives the draft and the quote back. [restoreReply] is false when something else already
     *  owns the slot, so an edit never brings back a reply over it. */
    private void leaveEdit(boolean restoreReply) {
        if (editing == null) return;
        // Read before the fields are cleared. The quote comes back only in the conversation the
        // edit started in.
        boolean same = Objects.equals(conversation, editConversation);
        editing = null;
        editConversation = null;
        editingWords = "";
        editTitle = null;
        field.setValue(draftBeforeEdit == null ? "" : draftBeforeEdit);
        lastDraft = field.getValue();
        var quote = replyBeforeEdit;
        draftBeforeEdit = "";
        replyBeforeEdit = null;
        // The quote also needs a positive sid, and replies must still be on.
        if (restoreReply && same && quote != null && quote.sid() > 0 && state.has("replies")) {
            replyTo = quote;
            replyWords(quote);
        }
    }

    /** Leaves edit mode and sends the new words, when they changed. */
    private void saveEdit() {
        OverlayState.ChatLine line = editing;
        String conv = editConversation;
        String text = Protocol.plain(field.getValue(), 300);
        // An empty field or a closed composer keeps edit mode, so the words being edited are not
        // lost.
        if (line == null || text.isEmpty() || !composerOpen()) return;
        boolean changed = !text.equals(editingWords);
        // Line and conversation were read above because leaveEdit clears both. The layout runs
        // before the send, so the strip is gone at once.
        leaveEdit(true);
        layout();
        // Unchanged words leave edit mode without sending anything.
        if (!changed || conv == null) return;
        overlay.editMessage(conv, line.sid, text);
    }

    /** Delete loses a thing for good, so it always asks first. */
    private void askDelete(OverlayState.ChatLine line) {
        // conv is captured so the confirmation deletes in the conversation where the press was
        // made.
        String conv = conversation;
        if (Protocol.roomConversation(conv)) {
            // In a room only your own, not yet deleted lines can be deleted.
            if (line == null || !line.mine || line.deleted || line.id == null) return;
            if (!state.online()) return;
            String id = line.id;
            ask(new ConfirmScreen.Question(Texts.tr("room.delete.ask"), null, null,
                    Texts.tr("chat.delete"), null, true),
                    () -> overlay.deleteRoomMessage(conv, id));
            return;
        }
        if (line == null || conv == null || !state.online() || !state.chat3()
                || !MessageList.deletable(line, System.currentTimeMillis())) return;
        // The sid is captured for the same reason, and is compared later against the line being
        // edited.
        long sid = line.sid;
        ask(new ConfirmScreen.Question(Texts.tr("chat.delete.ask"), null, null,
                        Texts.tr("chat.delete"), null, true),
                () -> {
                    // Deleting the line being edited ends the edit.
                    if (editing != null && editing.sid == sid) { leaveEdit(true); layout(); }
                    overlay.deleteMessage(conv, sid);
                });
    }

    /** The message's "More" reactions: the emoji picker, aimed at that message. */
    private void pickReaction(OverlayState.ChatLine line) {
        if (line == null || line.sid <= 0 || line.deleted || !composerOpen()
                || !state.has("reactions")) return;
        // Set before openPicker so that stickersOn() is false and the emoji picker opens in
        // reacting mode, without a sticker tab.
        reactTo = line;
        openPicker(0, false, false);
        // An empty emoji catalogue opens no picker, so the target is dropped again.
        if (!emojiPicker.isOpen()) reactTo = null;
    }

    /** Reacts with the chosen emoji, toggling it when it is already ours, and closes the picker. */
    private void reactWith(String emoji) {
        // Read before closePickers, which clears reactTo.
        var line = reactTo;
        // The conversation comes from the line itself, not from the one shown now, so the reaction
        // lands where the message lives.
        String conv = line == null ? null : state.conversationOf(line);
        closePickers();
        layout();
        if (line == null || conv == null || emoji == null || emoji.isEmpty()
                || line.sid <= 0 || !state.has("reactions")) return;
        // The shown form is capped at 8 by Protocol.plain. An emoji that reduces to nothing is
        // dropped.
        String shown = Protocol.plain(emoji, 8);
        if (shown.isEmpty()) return;
        // An existing reaction is toggled under its own emoji.
        OverlayState.Reaction given = line.reaction(shown);
        // The new state is on unless the reaction was already ours.
        overlay.react(conv, line, given != null ? given.emoji() : emoji, shown,
                given == null || !given.mine());
        // Counted as recently used even when the press turned a reaction off.
        overlay.updateSettings(s -> s.withChatEmojiUsed(emoji));
    }

    private void togglePicker() {
        if (pickerOpen()) {
            closePickers();
            setFocused(field);
        } else if (composerOpen())
            openPicker(stickersOn() ? overlay.pickerTab() : 0, false, false);
    }

    /** Stickers are offered only when the server has them, and never while editing or
     *  reacting. */
    private boolean stickersOn() {
        return state.has("stickers") && !StickerSet.get().isEmpty()
                && editing == null && reactTo == null;
    }

    private boolean pickerOpen() {
        return picker.isOpen() || emojiPicker.isOpen();
    }

    private void closePickers() {
        // Focus moves only when one of the pickers held it, so closing them from elsewhere leaves
        // focus alone.
        boolean hadKeys = getFocused() == picker || getFocused() == emojiPicker;
        reactTo = null; // a closed picker reacts to nothing
        picker.close();
        emojiPicker.close();
        if (!hadKeys) return;
        // A hidden field leaves no widget focused.
        setFocused(field.visible ? field : null);
    }

    /** Focuses [w] now and again once the mouse press that asked for it is done. */
    private void focusAfterPress(AbstractWidget w) {
        pendingFocus = w;
        // Set at once for keyboard callers. For a mouse press, mouseClicked applies pendingFocus
        // again afterwards.
        setFocused(w);
    }

    /** Whichever of the two pickers is open, or null. */
    private PanelWidget openPicker() {
        return picker.isOpen() ? picker : emojiPicker.isOpen() ? emojiPicker : null;
    }

    /** Without the bundled font, only emoji the game font can draw are offered. */
    private static IntPredicate drawableEmoji() {
        return Fonts.bundled() ? cp -> true : GameFont::draws;
    }

    /** Opens the sticker picker (tab 1) or the emoji picker (tab 0). [swap] tells the picker it
     *  replaces the other one; [keysOnTabs] keeps keyboard focus on the tabs. */
    private void openPicker(int tab, boolean swap, boolean keysOnTabs) {
        if (!composerOpen()) return;
        long now = now();
        messages.dismiss();
        // The emoji catalogue is loaded per language, Turkish or English.
        String lang = Texts.turkish() ? "tr" : "en";
        boolean stickers = stickersOn();
        // Tabs show only when there are both stickers and a catalogue.
        boolean both = stickers && EmojiCatalog.available(lang);
        // Stickers open when asked for, and also as the only choice when there is no catalogue.
        if (stickers && (tab == 1 || !EmojiCatalog.available(lang))) {
            emojiPicker.close();
            picker.open(overlay.settings().recentStickers(), both, swap, keysOnTabs, now);
            overlay.rememberPickerTab(1);
            layout();
            focusAfterPress(picker);
            return;
        }
        EmojiCatalog emoji = EmojiCatalog.load(lang, EmojiGlyphs::colour);
        // An empty catalogue opens nothing and leaves both pickers as they were.
        if (emoji.entries().isEmpty()) return;
        picker.close();
        emojiPicker.open(emoji, drawableEmoji(), overlay.settings().recentChatEmojis(),
                both, swap, keysOnTabs, now);
        emojiPicker.setReacting(reactTo != null);
        // Reacting and editing pickers are not remembered as the preferred tab.
        if (reactTo == null && editing == null) overlay.rememberPickerTab(0);
        layout();
        focusAfterPress(emojiPicker);
    }

    private void insertEmoji(String emoji, boolean keys) {
        if (reactTo != null) { reactWith(emoji); return; }
        if (!composerOpen() || emoji == null || emoji.isEmpty()) return;
        String before = field.getValue();
        field.insertText(emoji);
        // An emoji the field refused is not counted as used.
        if (!field.getValue().equals(before))
            overlay.updateSettings(s -> s.withChatEmojiUsed(emoji));
        // Inserting an emoji counts like typing, so the typing signal can go out.
        draftChanged();
        // A mouse pick moves focus back to the field; a keyboard pick stays in the picker.
        if (!keys) focusAfterPress(field);
    }

    /** Tells the overlay we are typing when the draft changed to something non-blank, outside
     *  edits and room conversations. */
    private void draftChanged() {
        String value = field.getValue();
        // Only a real change counts. lastDraft moves even when no signal is sent, so the next
        // comparison starts from here.
        if (value.equals(lastDraft)) return;
        lastDraft = value;
        if (editing != null || value.isBlank() || conversation == null
                || !composerOpen() || !state.has("typing")
                || Protocol.roomConversation(conversation)) return;
        overlay.typing(conversation);
    }

    private void answer(String answer) {
        if (call == null || !state.online()) return;
        // Kept so layoutCall shows this answer as selected until the call reports ours.
        pendingAnswerCall = call.id();
        pendingAnswer = answer;
        overlay.answer(call.id(), answer);
        layout();
    }

    private void joinFriend(String id) {
        OverlayState.Friend f = state.friend(id);
        if (f == null || !canJoin(f)) return;
        // A friend in a world is joined through its confirmation, not by server address.
        if (state.world(id) != null) {
            joinWorld(id);
            return;
        }
        // A friend on Projects joins at its public host; elsewhere only a known host can be joined.
        boolean projects = f.onProjects();
        String host = projects ? gg.melnonix.overlay.connect.ServerTarget.PROJECTS_HOST : f.host();
        if (host == null) return;
        Compat.setScreen(minecraft, new JoinScreen(this,
                new JoinScreen.Target(f.id(), f.name(), host, projects)));
    }

    /** A crewmate who is not a friend can still be joined on Projects. */
    private void joinMate(String id, String name) {
        if (!canJoinMate(id)) return;
        Compat.setScreen(minecraft, new JoinScreen(this,
                new JoinScreen.Target(null, name, gg.melnonix.overlay.connect.ServerTarget.PROJECTS_HOST, true)));
    }

    /** Joins where the crew call points; a call carries a name, not a friend id. */
    private void joinCall() {
        if (call == null) return;
        boolean projects = "projects".equals(call.where());
        String host = projects ? gg.melnonix.overlay.connect.ServerTarget.PROJECTS_HOST : call.host();
        if (host == null) return;
        Compat.setScreen(minecraft, new JoinScreen(this,
                new JoinScreen.Target(null, call.from(), host, projects)));
    }

    private boolean canJoin(OverlayState.Friend f) {
        if (!f.joinable() || !state.online()) return false;
        // A world, Projects and a server are each their own place; nobody joins where they are.
        if (state.world(f.id()) != null) return !overlay.inWorldOf(f.id());
        if (f.onProjects()) return !overlay.onProjects();
        return f.host() != null && !overlay.onServer(f.host());
    }

    /** The crew call's join button follows the same place rules as friend rows. */
    private boolean callJoinable(OverlayState.CrewCall c) {
        if (c == null || c.where() == null || !state.online()) return false;
        if (c.where().equals("projects")) return !overlay.onProjects();
        return c.host() != null && !overlay.onServer(c.host());
    }

    private void layout() {
        // font stays null until the screen has been initialised, so there is nothing to measure
        // before then.
        if (font == null) return;
        long now = now();
        boolean reduced = reducedMotion();
        titleText = getTitle().getString();
        settingsTitle = Texts.str("settings.title");
        worldTitle = host.title();
        voiceTitle = voice.title();
        dndText = Texts.str("dnd");
        // The status button is re-labelled on the next draw.
        statusShown = null;
        tabs.setReducedMotion(reduced);
        chips.setReducedMotion(reduced);
        messages.setReducedMotion(reduced);
        friends.setReducedMotion(reduced);
        settingsList.setReducedMotion(reduced);
        host.setReducedMotion(reduced);
        voice.setReducedMotion(reduced);
        crewVoice.setReducedMotion(reduced);
        // Panel width is 38% of the screen, held within 220..300. It is then limited to half the
        // screen less 6 but kept at least 200, and finally never wider than the screen less 24. A
        // width of 1000 gives 300, 400 gives 200, and 200 gives 176.
        panelW = Math.max(220, Math.min(300, Math.round(width * 0.38f)));
        panelW = Math.max(200, Math.min(panelW, width / 2 - 6));
        panelW = Math.min(panelW, width - 24);
        // The panel sits flush with the screen's right edge.
        panelX = width - panelW;
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        // Everything starts hidden, and each branch below shows only what its page uses.
        hideAll();
        boolean settingsPage = page == Page.SETTINGS;
        boolean worldPage = page == Page.WORLD;
        boolean voicePage = page == Page.VOICE;
        gear.visible = !settingsPage && !worldPage && !voicePage;
        back.visible = settingsPage || worldPage || voicePage;
        // The gear sits 3 pixels into the right padding, and the back button 4 pixels into the
        // left.
        PanelWidget.place(gear, panelX + panelW - P - 16 + 3, 7, 16, 16);
        PanelWidget.place(back, x0 - 4, 7, 16, 16);
        // Content starts 6 pixels under the header.
        int y = HEADER_H + 6;
        dndY = -1;
        // The Dnd reminder takes a 14-pixel row, and only while online.
        if (state.online() && state.dnd()) {
            dndY = y;
            y += 14;
        }
        notices.clear();
        y = layoutNotices(x0, cw, y);
        voice.seen();
        // Neither the voice card nor the call card shows on the settings, world or voice page.
        y = voice.layoutCard(x0, y, cw, now, !settingsPage && !worldPage && !voicePage);
        // There is no call card on the settings, world or voice page. The active call is asked for
        // by wall-clock time.
        call = settingsPage || worldPage || voicePage ? null
                : state.activeCall(System.currentTimeMillis());
        callY = -1;
        // The voice page is the room alone.
        if (voicePage) {
            // The voice page ends layout here; nothing below applies to it.
            voice.layoutPage(x0, y, cw, height - 10, now);
            return;
        }
        // The call card also needs the calls feature.
        if (call != null && state.has("calls")) y = layoutCall(x0, cw, y);
        // The world page is the host header and its roster.
        if (worldPage) {
            host.layoutPage(x0, y, cw, height - 10);
            host.seen();
            return;
        }
        // The host card shows on the list pages only.
        if (!settingsPage) {
            y = host.layoutCard(x0, y, cw);
            host.seen();
        }
        // chatTop is the highest point an open picker may rise to.
        chatTop = y;
        if (settingsPage) {
            settingsList.visible = true;
            PanelWidget.place(settingsList, x0, y, cw, Math.max(40, height - 10 - y));
            return;
        }
        // Before the welcome, the chat layout shows even with chat off.
        boolean chat = state.has("chat") || !state.welcomed();
        if (chat && state.signedIn()) {
            tabs.visible = true;
            PanelWidget.place(tabs, x0, y, cw, 16);
            // The chats tab shows an unread marker only while another page is shown.
            tabs.setMarker(0, page != Page.CHATS && state.unreadTotal() > 0);
            y += 24;
        }
        // Without chat, the friends list is the only list page.
        if (page == Page.FRIENDS || !chat) {
            // The search box shows once there are enough friends to search; a hidden one is
            // emptied so no filter lingers.
            if (state.signedIn() && state.friends().size() >= SEARCH_FROM) {
                friendFilter.visible = true;
                filterY = y;
                // 18 pixels are left free on the left for the search icon, which drawFilter draws
                // at x0 + 6.
                PanelWidget.place(friendFilter, x0 + 18, y + 3 + 1, cw - 18 - 6, 12);
                y += 24;
            } else if (!friendFilter.getValue().isEmpty()) friendFilter.setValue("");
            friends.visible = true;
            PanelWidget.place(friends, x0, y, cw, Math.max(30, height - 10 - y));
            friends.refresh(state, this::canJoin);
            return;
        }
        chips.visible = !chips.isEmpty();
        if (chips.visible) {
            PanelWidget.place(chips, x0, y, cw, 14);
            y += 20;
        }
        // Crew voice rooms show in crew conversations while online.
        VoiceState.CrewRooms crewRooms = isCrew(conversation) && state.online()
                ? overlay.voice().crewRooms(conversation) : null;
        if (crewRooms != null && !crewRooms.rooms().isEmpty()) {
            crewVoice.visible = true;
            PanelWidget.place(crewVoice, x0, y, cw, 14);
            crewVoice.show(crewRooms, overlay.voice(), VoicePanel.WORDS, now);
            // Recorded so drawPanel does not re-read speakers the strip has just been given.
            crewVoiceSpeaking = overlay.voice().speakingRevision();
            y += 20;
        }
        // The crew bar shows in crew conversations when crews2 or plans are on, and only when it
        // has something to show.
        String barCrew = isCrew(conversation) && state.online()
                && (state.crews2() || state.plansOn()) ? state.crewOf(conversation) : null;
        if (barCrew != null) {
            // The bar is placed before show(). It becomes visible and takes its 20-pixel row only
            // when show reports something to draw.
            PanelWidget.place(crewBar, x0, y, cw, 14);
            if (crewBar.show(state, barCrew, System.currentTimeMillis())) {
                crewBar.visible = true;
                y += 20;
            }
        }
        // The composer is pinned 10 pixels above the bottom, and the list ends 6 pixels above it.
        composerY = height - 10 - COMPOSER_H;
        int listBottom = composerY - 6;
        composerNote = null;
        // An edit ends with a change of conversation, a closed composer, or a deleted line.
        if (editing != null && (!composerOpen() || !state.chat3() || editing.deleted
                || !Objects.equals(conversation, editConversation)))
            leaveEdit(composerOpen());
        // With no conversation, the list runs down to the bottom margin.
        if (conversation == null) {
            listBottom = height - 10;
        } else if (composerOpen()) {
            field.visible = true;
            field.setEditable(true);
            send.visible = true;
            send.setMessage(Texts.tr(editing != null ? "chat.edit.save" : "chat.send"));
            boolean stickers = true;
            int stickerRoom = stickers ? 18 : 0;
            // Room for the send button and the picker button, so the field overlaps neither.
            PanelWidget.place(field, x0 + 8, composerY + 5,
                    cw - 8 - 18 - 6 - stickerRoom,
                    COMPOSER_H - 10);
            PanelWidget.place(send, x0 + cw - 18 - 2, composerY + 2,
                    18, 18);
            stickerButton.visible = stickers;
            if (stickers) {
                PanelWidget.place(stickerButton, send.getX() - 2 - 16, composerY + 3,
                        16, 16);
                boolean open = pickerOpen();
                stickerButton.setColors(open ? 0xFFFBF6EC : 0xFF9B93A3,
                        0xFFF3EBDD);
                // An open emoji picker gains or loses its sticker tab when stickers turn on or
                // off, for example on entering an edit.
                if (emojiPicker.isOpen() && emojiPicker.hasTabs() != stickersOn())
                    emojiPicker.setTabs(stickersOn());
                stickerButton.setMessage(Texts.tr(stickersOn() ? "chat.picker" : "chat.emoji"));
                if (picker.isOpen() && !stickersOn()) picker.close();
            } else closePickers();
            Component hint = composerHint();
            field.setPlaceholder(hint);
            // Recorded so drawComposer replaces the prompt only when its words change.
            hintShown = hint.getString();
            // The edit or reply strip sits above the composer, pushing the list up.
            int above = composerY;
            replyY = -1;
            if (editing != null) {
                // The strip sits 4 pixels above the composer, and the list ends 6 pixels above the
                // strip.
                replyY = composerY - 4 - EDIT_H;
                replyClose.visible = true;
                replyClose.setMessage(Texts.tr("join.cancel"));
                PanelWidget.place(replyClose, x0 + cw - 16 - 2, replyY + 1, 16, 16);
                above = replyY;
                listBottom = replyY - 6;
            } else if (replying()) {
                replyY = composerY - 4 - REPLY_H;
                replyClose.visible = true;
                replyClose.setMessage(Texts.tr("chat.reply.cancel"));
                PanelWidget.place(replyClose, x0 + cw - 16 - 2, replyY + 2, 16, 16);
                above = replyY;
                listBottom = replyY - 6;
            }
            // The quick chips take a row above the composer while the list keeps enough height.
            int qy = above - 6 - LINE_PLATE_H;
            quick.setCrew(isCrew(conversation));
            // Quick chips need a quiet composer: no reply, no edit, no open picker and not a room.
            // At least MIN_LIST_WITH_QUICK = 84 pixels of list must also remain between the rows
            // above and the chip row.
            if (quick.hasChips() && !replying() && editing == null && !pickerOpen()
                    && !Protocol.roomConversation(conversation)
                    && qy - 6 - y >= MIN_LIST_WITH_QUICK) {
                quick.visible = true;
                PanelWidget.place(quick, x0, qy, cw, LINE_PLATE_H);
                // Chips are hidden while the draft holds text.
                quick.setHidden(!field.getValue().isEmpty(), now);
                listBottom = qy - 6;
            }
            PanelWidget open = openPicker();
            if (open != null) {
                boolean both = stickersOn();
                int ph = open == picker
                        ? StickerPicker.height(cw, !overlay.settings().recentStickers().isEmpty(), both)
                        : EmojiPanel.height(cw, both);
                // The picker grows upward from the strip or composer, but never above chatTop.
                int py = Math.max(chatTop, above - 4 - ph);
                // At least 24 pixels tall even when little room is left.
                PanelWidget.place(open, x0, py, cw, Math.max(24, above - 4 - py));
                listBottom = Math.min(listBottom, py - 6);
            }
        } else {
            composerNote = composerReason();
            closePickers();
            replyY = -1;
        }
        messages.visible = true;
        // The list is never shorter than 20 pixels.
        PanelWidget.place(messages, x0, y, cw, Math.max(20, listBottom - y));
        // No room is kept for the floating line when neither typing nor reactions are on.
        messages.setFloatingLine(!state.has("typing") && !state.has("reactions") ? 0 : LINE_PLATE_H);
        messages.refresh(state, now);
        picker.setReducedMotion(reduced);
        emojiPicker.setReducedMotion(reduced);
    }

    private String composerReason() {
        if (!state.online()) return Texts.str("chat.closed.offline");
        if (!state.has("chat")) return Texts.str("chat.closed.off");
        return Texts.str("chat.closed.not_allowed");
    }

    private void hideAll() {
        for (var w : new AbstractWidget[]{retry, answers[0], answers[1], answers[2],
                callJoin, tabs, chips, crewVoice, crewBar, messages, quick, field, send, friends, settingsList,
                stickerButton, replyClose, statusButton, friendFilter})
            w.visible = false;
        filterY = -1;
        host.hideAll();
        voice.hideAll();
        // Off the chats page, or with no conversation, no picker stays open.
        if (page != Page.CHATS || conversation == null) closePickers();
        // A menu stays open across a relayout only while what it was opened for still exists
        // on this page.
        String menuFor = menu.friend();
        // A person menu stays open only while it still fits the page. On the friends page the
        // friend must still exist, on the voice page the person must still be in the room, and in
        // both cases the voice rows must equal those the menu was built with, so stale rows never
        // stay on screen.
        boolean keep = menuFor != null && (page == Page.FRIENDS
                ? state.friend(menuFor) != null : page == Page.VOICE && voice.has(menuFor))
                && Objects.equals(menuVoice, voiceFor(menuFor));
        // The status menu stays on both list pages; request menus stay on the friends page.
        keep |= STATUS_MENU.equals(menuFor) && (page == Page.CHATS || page == Page.FRIENDS)
                && state.people4();
        keep |= menuFor != null && page == Page.FRIENDS && requestName(menuFor) != null;
        // A person menu opened on the chats page matches none of the rules above, so any relayout
        // closes it.
        if (menuFor != null && !keep) closeMenu();
    }

    private int layoutNotices(int x0, int cw, int y) {
        Font ui = Fonts.ui();
        // Text width leaves the 8-pixel insets, the 10-pixel icon and its 6-pixel gap, so cw 280
        // gives 248.
        int textW = cw - 8 - 10 - 6 - 8;
        BridgeClient.Status status = state.status();
        if (status != BridgeClient.Status.ONLINE) {
            // Retry is offered only when the link is offline or ended, not while connecting or
            // refused.
            boolean retryable = status == BridgeClient.Status.OFFLINE || status == BridgeClient.Status.ENDED;
            String line = switch (status) {
                case CONNECTING -> Texts.str("detail.connecting");
                case OUTDATED -> Texts.str("detail.outdated");
                case REJECTED -> Texts.str("detail.rejected");
                default -> Texts.str("detail.closed");
            };
            String detail = switch (status) {
                case OFFLINE -> Texts.str("detail.offline");
                case ENDED -> "disabled".equals(state.statusReason())
                        ? Texts.str("detail.disabled")
                        : "game-start-close".equals(state.statusReason())
                        ? Texts.str("detail.closes")
                        : Texts.str("detail.ended");
                default -> null;
            };
            // Up to three heading lines and two detail lines. The heading lines are drawn bright.
            List<FormattedCharSequence> head = Texts.wrap(Fonts.ui(), line, textW, 3);
            List<FormattedCharSequence> lines = new ArrayList<>(head);
            if (detail != null) lines.addAll(Texts.wrap(ui, detail, textW, 2));
            y = addNotice(x0, cw, y,
                    status == BridgeClient.Status.CONNECTING ? Icon.CLOCK : Icon.UNPLUGGED,
                    status == BridgeClient.Status.CONNECTING ? 0xFFBDB6C3 : 0xFFF6836F,
                    lines, head.size(), retryable ? retry : null);
        } else if (!state.signedIn()) {
            List<FormattedCharSequence> lines = Texts.wrap(ui,
                    Texts.str("detail.signed_out"), textW, 3);
            y = addNotice(x0, cw, y, Icon.INFO, 0xFFBDB6C3, lines, lines.size(), null);
        }
        return y;
    }

    private int addNotice(int x0, int cw, int y, Icon icon, int color,
                          List<FormattedCharSequence> lines, int strong,
                          ActionButton button) {
        // The height is 8 + 10 per line + 8, so three lines make 46. A button adds 18, for 64.
        int h = 8 + lines.size() * 10 + 8;
        if (button != null) {
            button.visible = true;
            int bw = button.preferredWidth();
            h += 18;
            // The button sits 8 pixels in from the card's right and bottom edges.
            PanelWidget.place(button, x0 + cw - 8 - bw, y + h - 8 - 16, bw, 16);
        }
        notices.add(new Notice(icon, color, lines, strong, button, y, h));
        // Cards are 6 pixels apart.
        return y + h + 6;
    }

    private int layoutCall(int x0, int cw, int y) {
        callY = y;
        Font strong = Fonts.strong();
        // The same inset scheme as the notices, but with a 12-pixel icon.
        int textW = cw - 8 - 12 - 6 - 8;
        String title = call.own()
                ? Texts.str("call.own", call.crew())
                : Texts.str("call.title", call.from(), call.crew());
        callTitle = Texts.wrap(strong, title, textW, 2);
        callCounts = counts(call);
        // The height covers the title lines, a 2-pixel gap and the 9-pixel counts row. Two title
        // lines give 8 + 20 + 2 + 9 + 8 = 47, plus 18 with answer buttons.
        int h = 8 + callTitle.size() * 10 + 2 + 9 + 8;
        // The join button shows only when there is somewhere to go.
        boolean joinable = callJoinable(call);
        // Your own call has no answer buttons.
        if (!call.own()) {
            h += 18;
            // Three equal buttons with 4-pixel gaps inside 8-pixel insets; cw 280 gives 85 each.
            int bw = (cw - 16 - 8) / 3;
            int by = y + h - 8 - 16;
            // An answer just given shows as selected until the call reports it.
            String mine = call.id().equals(pendingAnswerCall)
                    && call.mine() == null ? pendingAnswer : call.mine();
            for (int i = 0; i < answers.length; i++) {
                answers[i].visible = true;
                // Answers stay shown offline but cannot be pressed.
                answers[i].active = state.online();
                answers[i].setSelected(ANSWERS[i].equals(mine));
                PanelWidget.place(answers[i], x0 + 8 + i * (bw + 4), by, bw, 16);
            }
        }
        if (joinable) {
            callJoin.visible = true;
            int jw = callJoin.preferredWidth();
            PanelWidget.place(callJoin, x0 + cw - 8 - jw,
                    y + 8 + callTitle.size() * 10 - 3, jw, 16);
        }
        callH = h;
        return y + h + 8;
    }

    private static String counts(OverlayState.CrewCall c) {
        List<String> parts = new ArrayList<>(3);
        if (c.coming() > 0) parts.add(Texts.str("call.count.coming", c.coming()));
        if (c.soon() > 0) parts.add(Texts.str("call.count.soon", c.soon()));
        if (c.cant() > 0) parts.add(Texts.str("call.count.cant", c.cant()));
        return parts.isEmpty() ? Texts.str("call.count.none") : String.join(", ", parts);
    }

    /** True while keys type text: the composer, the menu's naming field, the friend search or
     *  the emoji picker is focused. */
    public boolean typesText() {
        return field.isFocused() && field.visible || menu.naming()
                || friendFilter.visible && friendFilter.isFocused()
                || emojiPicker.isFocused() && emojiPicker.isOpen();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both flags are read before super runs, so focus at the time of the press decides, even
        // if the key moves focus.
        boolean filtering = friendFilter.visible && friendFilter.isFocused();
        boolean typing = field.isFocused() && field.visible || menu.naming() || filtering;
        // The close check is told whether keys currently type text.
        if (overlay.key().closes(event, typesText())) {
            // Close through the controller so its key handling moves with it.
            overlay.keyInPanel(this);
            return true;
        }
        // An open menu sees every key first, Escape included.
        if (menu.isOpen()) {
            boolean taken = menu.keyPressed(event, width, height, now());
            syncMenu();
            if (taken) return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && dismissInner()) return true;
        // Enter or Down in the search moves to the first matching friend.
        if (filtering && (event.isConfirmation() || event.isDown())) {
            PanelInput.usedKeyboard();
            setFocused(friends);
            friends.selectFirst();
            return true;
        }
        // Ctrl+F reaches the search from anywhere in the panel that is not typing.
        if (friendFilter.visible && !typing && event.key() == GLFW.GLFW_KEY_F
                && event.hasControlDown() && !event.hasAltDown()) {
            PanelInput.usedKeyboard();
            setFocused(friendFilter);
            return true;
        }
        // Enter in the composer sends; in the search it was answered above.
        if (typing && !filtering && event.isConfirmation()) { sendDraft(); return true; }
        // Navigation keys mark the panel as driven by the keyboard.
        if (event.isCycleFocus() || event.isUp() || event.isDown() || event.isLeft() || event.isRight())
            PanelInput.usedKeyboard();
        boolean handled = super.keyPressed(event);
        // super ran the field's own handler; read what it changed.
        if (typing) draftChanged();
        return handled;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (overlay.key().released(event)) overlay.keyReleased();
        return super.keyReleased(event);
    }

    /** Escape closes one inner thing at a time: menu, search text, bubble, picker, selection,
     *  edit, reply. */
    private boolean dismissInner() {
        // Each press of Escape takes off only the first layer that answers, in this order.
        if (menu.close(now())) { syncMenu(); return true; }
        if (friendFilter.visible && friendFilter.isFocused() && !friendFilter.getValue().isEmpty()) {
            friendFilter.setValue("");
            return true;
        }
        if (friends.visible && friends.closeBubble() || messages.visible && messages.closeBubble()
                || identityBubble.close(now())) return true;
        if (pickerOpen()) {
            closePickers();
            layout();
            setFocused(field.visible ? field : chips);
            return true;
        }
        if (messages.dismiss()) return true;
        // An edit is dropped by Escape only on the chats page. Elsewhere the key falls through to
        // a reply, then to the panel.
        if (editing != null && page == Page.CHATS) { clearReply(); return true; }
        if (replyTo != null) { clearReply(); return true; }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (menu.isOpen()) {
            // An open menu takes typed characters.
            menu.charTyped(event.codepoint());
            return true;
        }
        boolean handled = super.charTyped(event);
        if (page == Page.CHATS && quick.visible) quick.setHidden(!field.getValue().isEmpty(), now());
        if (field.isFocused()) draftChanged();
        return handled;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The panel key bound to a mouse button closes the panel.
        if (overlay.key().matchesMouse(event)) { close(); return true; }
        // The second click of the double click that opened a DM is swallowed.
        if (doubleClick && now() - dmOpenedAt < 500) return true;
        if (menu.isOpen()) {
            // Whether the press hit the menu is read before the menu handles it, because handling
            // it may close the menu.
            boolean onMenu = menu.contains(event.x(), event.y());
            menu.mouseClicked(event.x(), event.y(), width, height, now());
            syncMenu();
            boolean onPeople = friends.visible && friends.isMouseOver(event.x(), event.y())
                    || chips.visible && chips.isMouseOver(event.x(), event.y())
                    || messages.visible && messages.isMouseOver(event.x(), event.y())
                    || voice.list.visible && voice.list.isMouseOver(event.x(), event.y());
            // Only a right-click outside the menu that lands on one of the person lists goes on.
            // Every other press ends here.
            if (onMenu || event.button() != GLFW.GLFW_MOUSE_BUTTON_RIGHT || !onPeople) return true;
            // A right-click landing on another person goes on to open that person's menu.
        }
        // A press on an open bubble goes no further.
        if (friends.bubbleContains(event.x(), event.y())
                || messages.bubbleContains(event.x(), event.y())
                || identityBubble.contains(event.x(), event.y())) return true;
        // A press on the dimmed area left of the panel closes the panel.
        if (event.x() < panelX) { close(); return true; }
        PanelWidget open = openPicker();
        // Presses on the picker button or the field are let through, so toggling the picker and
        // placing the caret still work.
        if (open != null && !open.isMouseOver(event.x(), event.y())
                && !stickerButton.isMouseOver(event.x(), event.y())
                && !field.isMouseOver(event.x(), event.y())) {
            // A press outside the open picker only closes it.
            closePickers();
            layout();
            return true;
        }
        // A button that opens something asks for focus through pendingFocus; a hidden focused
        // widget gives focus back to the page's own.
        pendingFocus = null;
        boolean handled = super.mouseClicked(event, doubleClick);
        AbstractWidget want = pendingFocus;
        pendingFocus = null;
        // Applied again after super, which gives focus to whatever widget was pressed and would
        // otherwise undo a button's request. A request for a widget the press has since hidden is
        // dropped.
        if (want != null && want.visible) setFocused(want);
        else if (getFocused() instanceof AbstractWidget w && !w.visible) setFocused(initialFocus());
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling closes an open menu, and does nothing else.
        if (menu.isOpen()) { menu.close(now()); syncMenu(); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        close();
    }

    /** Closes the panel, animating it away through an afterimage on the toast layer, which
     *  outlives this screen. */
    public void close() {
        // A second close while closing is ignored.
        if (closing) return;
        closing = true;
        if (parent != null) {
            // Opened over another screen: hand that screen back, with no animation.
            Compat.setScreen(minecraft, parent);
            return;
        }
        long start = now();
        boolean reduced = reducedMotion();
        overlay.toasts().setAfterimage((g, now) -> {
            // The animation runs for EXIT_MS = 140 ms; returning false ends the afterimage.
            float q = Math.min(1f, (now - start) / (float) EXIT_MS);
            if (q >= 1f) return false;
            float eased = Ease.OUT.at(q);
            drawScrim(g, 1f - eased);
            // The panel slides up to 12 pixels right while fading, and stays in place under
            // reduced motion. Pointer -1 leaves nothing hovered.
            drawPanel(g, -1, -1, now, 1f - eased, reduced ? 0 : eased * 12f);
            return true;
        });
        Compat.setScreen(minecraft, null);
    }

    public void added() {
        // Showing the panel again clears the flag, so a later close runs in full.
        closing = false;
        overlay.panelOpened();
    }

    public void removed() {
        closePickers();
        voice.list.releaseLive();
        friends.releaseLive();
        overlay.panelClosed();
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game only when the screen it was opened over would.
        return parent != null && parent.isPauseScreen();
    }

    @Override
    public void tick() {
        // A language change rebuilds the panel in place.
        if (!closing && languageRevision != Texts.language().revision()) {
            // The fresh panel is built from this one and carries page, conversation, draft and
            // reply.
            overlay.swapPanel(new OverlayScreen(overlay, this));
            return;
        }
        if (page == Page.CHATS && quick.visible)
            quick.setHidden(!field.getValue().isEmpty(), now());
        // An expired call, ring or crew bar is laid out away without waiting for another event.
        if (call != null && !call.liveAt(System.currentTimeMillis())) layout();
        if (voice.ringOver(System.currentTimeMillis())) layout();
        if (crewBar.visible && crewBar.stale(System.currentTimeMillis())) layout();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Without a world, the usual menu background goes under the scrim.
        if (minecraft != null && minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
        // The scrim fades in with the entrance over ENTER_MS.
        float t = Math.min(1f, (now() - openedAt) / (float) ENTER_MS);
        drawScrim(g, Ease.OUT.at(t));
    }

    private void drawScrim(GuiGraphicsExtractor g, float alpha) {
        Draw.fill(g, 0, 0, width, height, Theme.fade(0x47000000, alpha));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long started = Perf.start();
        // A pointer set through PanelInput overrides the real one.
        if (PanelInput.pointerSet()) { mouseX = PanelInput.pointerX(); mouseY = PanelInput.pointerY(); }
        // Syncing before drawing shows model changes this frame, even without an event.
        sync(false);
        Shapes.prepare();
        long now = now();
        float t = Math.min(1f, (now - openedAt) / (float) ENTER_MS);
        // The fade runs on a shorter clock than the slide, so it leads.
        float alpha = Ease.OUT.at(Math.min(1f, (now - openedAt) / (float) (ENTER_MS - 60)));
        // The slide starts 18 pixels right and eases to 0 over 220 ms, while the fade finishes at
        // 160 ms. Reduced motion drops the slide.
        float dx = reducedMotion() ? 0f : (1f - Ease.DRAWER.at(t)) * 18f;
        drawPanel(g, mouseX, mouseY, now, alpha, dx);
        Perf.panel(started);
    }

    /** The page as it stands: scrim and panel, frozen at full open, with no pointer. */
    void drawStill(GuiGraphicsExtractor g, long now) {
        drawScrim(g, 1f);
        PanelInput.drawingBehind(true);
        // finally clears the flag even if drawing throws.
        try { drawPanel(g, -1, -1, now, 1f, 0f); }
        finally { PanelInput.drawingBehind(false); }
    }

    private void drawPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, long now, float alpha, float dx) {
        // Nothing is drawn once fully faded.
        if (alpha <= 0.004f) return;
        int menuMouseX = mouseX, menuMouseY = mouseY;
        // With a menu open, widgets below get no pointer and show no hover. The menu still gets
        // the real position.
        if (menu.isOpen()) mouseX = mouseY = -1;
        Draw.pushAlpha(alpha);
        g.pose().pushMatrix();
        g.pose().translate(dx, 0f);
        Draw.strip(g, "strip:panel_shadow", panelX - 18, 0, 18, height);
        Draw.fill(g, panelX, 0, width, height, ShapeSet.PANEL_FILL);
        Draw.vhairline(g, panelX, 0, height, Theme.withAlpha(0xFFFFFF, 0.08f));
        Draw.stratum(g);
        drawHeader(g, mouseX, mouseY, now);
        drawIdentity(g, mouseX, mouseY, now);
        for (var n : notices) drawNotice(g, n, mouseX, mouseY);
        if (dndY >= 0) {
            float x0 = panelX + P;
            Draw.icon(g, Icon.BELL, 8, x0, dndY + 2, 0xFFF6D58E);
            Draw.text(g, Fonts.small(), dndText, x0 + 12, Fonts.centeredY(Fonts.Face.SMALL, dndY + 6), 0xFFBDB6C3);
        }
        voice.followSpeakers(now);
        voice.drawCard(g, mouseX, mouseY);
        if (callY >= 0 && call != null) drawCall(g, mouseX, mouseY);
        // No host card on the world, settings or voice page.
        if (page != Page.WORLD && page != Page.SETTINGS && page != Page.VOICE)
            host.drawCard(g, mouseX, mouseY);
        if (messages.visible) messages.refresh(state, now);
        // A new page fades in and rises a few pixels.
        float p = pageChangedAt == 0 ? 1f : Math.min(1f, (now - pageChangedAt) / (float) PAGE_MS);
        float pe = Ease.OUT.at(p);
        Draw.pushAlpha(pe);
        g.pose().pushMatrix();
        g.pose().translate(0f, reducedMotion() ? 0f : (1f - pe) * 4f);
        // How far the open picker has faded in; it dims the strips it covers.
        float underPicker = picker.visible ? picker.opacity(now)
                : emojiPicker.visible ? emojiPicker.opacity(now) : 0f;
        Draw.stratum(g);
        renderUnder(g, tabs, underPicker, mouseX, mouseY);
        renderUnder(g, chips, underPicker, mouseX, mouseY);
        // The crew strip re-reads its speakers when the speaking revision moves.
        if (crewVoice.visible && overlay.voice().speakingRevision() != crewVoiceSpeaking) {
            crewVoiceSpeaking = overlay.voice().speakingRevision();
            crewVoice.speaking(overlay.voice(), now);
        }
        renderUnder(g, crewVoice, underPicker, mouseX, mouseY);
        renderUnder(g, crewBar, underPicker, mouseX, mouseY);
        Draw.stratum(g);
        messages.setFloatingShown(lineText == null ? 0f : lineAlpha.value(now));
        render(g, messages, mouseX, mouseY);
        if (messages.visible) drawConversationLine(g, now);
        Draw.stratum(g);
        render(g, quick, mouseX, mouseY);
        if (page == Page.CHATS && conversation != null) {
            drawReplyStrip(g, mouseX, mouseY);
            drawComposer(g, mouseX, mouseY);
        }
        if (picker.visible) {
            Draw.stratum(g);
            render(g, picker, mouseX, mouseY);
        }
        if (emojiPicker.visible) {
            Draw.stratum(g);
            render(g, emojiPicker, mouseX, mouseY);
        }
        Draw.stratum(g);
        if (filterY >= 0) drawFilter(g, mouseX, mouseY);
        render(g, friends, mouseX, mouseY);
        render(g, settingsList, mouseX, mouseY);
        if (page == Page.WORLD) {
            Draw.stratum(g);
            host.drawPage(g, mouseX, mouseY);
        }
        if (page == Page.VOICE) {
            Draw.stratum(g);
            voice.drawPage(g, mouseX, mouseY, now);
        }
        Draw.stratum(g);
        float left = panelX + P;
        float right = panelX + panelW - P;
        friends.drawBubble(g, now, panelX, left, 34, right, height - 4);
        messages.drawBubble(g, now, panelX, left, 34, right, height - 4);
        // Pops the page fade and rise. The identity bubble and menu below are drawn outside them,
        // so they do not rise with the page.
        g.pose().popMatrix();
        Draw.popAlpha();
        Draw.stratum(g);
        identityBubble.draw(g, now, panelX, left, 4, right, height - 4);
        // The person note is fed every frame from the wall clock.
        friends.setNote(state.personNote(System.currentTimeMillis()), now);
        menu.draw(g, menuMouseX, menuMouseY, now);
        // Once the menu is gone no friend row stays marked for it.
        if (!menu.isOpen()) friends.setMenuFor(null);
        // Pops the outer slide and fade pushed at the top.
        g.pose().popMatrix();
        Draw.popAlpha();
    }

    /** Draws [w], faded out where the open picker covers it; skipped once the picker is fully
     *  shown over it. */
    private void renderUnder(GuiGraphicsExtractor g, AbstractWidget w, float underPicker,
                             int mouseX, int mouseY) {
        if (!w.visible) return;
        PanelWidget open = openPicker();
        // A widget is covered when its bottom reaches below the picker's top.
        boolean covered = underPicker > 0f && open != null
                && w.getY() + w.getHeight() > open.getY();
        if (covered && underPicker >= 0.99f) return;
        Draw.pushAlpha(covered ? 1f - underPicker : 1f);
        render(g, w, mouseX, mouseY);
        Draw.popAlpha();
    }

    private void render(GuiGraphicsExtractor g, AbstractWidget w, int mouseX, int mouseY) {
        if (w.visible) w.extractRenderState(g, mouseX, mouseY, 0);
    }

    private void drawHeader(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        int x0 = panelX + P;
        float mid = HEADER_H / 2f;
        if (page == Page.SETTINGS || page == Page.WORLD || page == Page.VOICE) {
            render(g, back, mouseX, mouseY);
            String title = page == Page.WORLD ? worldTitle
                    : page == Page.VOICE ? voiceTitle : settingsTitle;
            Draw.text(g, Fonts.display(), title, x0 + P + 5, Fonts.centeredY(Fonts.Face.DISPLAY, mid), 0xFFFBF6EC);
        } else {
            Draw.text(g, Fonts.display(), titleText, x0, Fonts.centeredY(Fonts.Face.DISPLAY, mid), 0xFFFBF6EC);
            render(g, gear, mouseX, mouseY);
        }
        Draw.hairline(g, panelX + P, panelX + panelW - P, HEADER_H, Theme.withAlpha(0xFFFFFF, 0.07f));
    }

    private void drawNotice(GuiGraphicsExtractor g, Notice n, int mouseX, int mouseY) {
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        Draw.frame(g, Frames.CARD, x0, n.y(), cw, n.height());
        Draw.icon(g, n.icon(), 10, x0 + 8, n.y() + 8, n.iconColor());
        float ty = n.y() + 8;
        int i = 0;
        for (var line : n.lines()) {
            Draw.text(g, Fonts.ui(), line, x0 + 8 + 10 + 6, Fonts.centeredY(Fonts.Face.UI, ty + 5f),
                    i < n.strong() ? 0xFFF3EBDD : 0xFFBDB6C3);
            ty += 10;
            i++;
        }
        if (n.button() != null) render(g, n.button(), mouseX, mouseY);
    }

    private void drawCall(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        Draw.frame(g, Frames.CARD_GOLD, x0, callY, cw, callH);
        Draw.icon(g, Icon.CALL, 12, x0 + 8, callY + 7, 0xFFF6D58E);
        float ty = callY + 8;
        for (var line : callTitle) {
            Draw.text(g, Fonts.strong(), line, x0 + 8 + 12 + 6, Fonts.centeredY(Fonts.Face.STRONG, ty + 5f), 0xFFFBF6EC);
            ty += 10;
        }
        ty += 2;
        Draw.text(g, Fonts.small(), callCounts, x0 + 8 + 12 + 6, Fonts.centeredY(Fonts.Face.SMALL, ty + 4.5f), 0xFFBDB6C3);
        for (var b : answers) render(g, b, mouseX, mouseY);
        render(g, callJoin, mouseX, mouseY);
    }

    private void drawFilter(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        boolean focused = friendFilter.isFocused() && !menu.isOpen();
        boolean lit = mouseX >= x0 && mouseX < x0 + cw && mouseY >= filterY && mouseY < filterY + FILTER_H;
        Draw.frame(g, focused ? Frames.FIELD_FOCUS : lit ? Frames.FIELD_HOVER : Frames.FIELD,
                x0, filterY, cw, FILTER_H);
        Draw.icon(g, Icon.SEARCH, 8, x0 + 6, filterY + 5f, focused ? 0xFFF3EBDD : 0xFF9B93A3);
        render(g, friendFilter, mouseX, mouseY);
    }

    private void drawComposer(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        if (composerNote != null) {
            Draw.frame(g, Frames.CARD, x0, composerY, cw, COMPOSER_H);
            Draw.icon(g, Icon.INFO, 8, x0 + 8, composerY + 7f, 0xFF9B93A3);
            Draw.text(g, Fonts.small(), composerNote, x0 + 20,
                    Fonts.centeredY(Fonts.Face.SMALL, composerY + COMPOSER_H / 2f), 0xFFBDB6C3);
            return;
        }
        if (!field.visible) return;
        boolean focused = field.isFocused();
        boolean lit = mouseX >= x0 && mouseX < x0 + cw && mouseY >= composerY && mouseY < composerY + COMPOSER_H;
        Draw.frame(g, focused ? Frames.FIELD_FOCUS : lit ? Frames.FIELD_HOVER : Frames.FIELD,
                x0, composerY, cw, COMPOSER_H);
        render(g, field, mouseX, mouseY);
        render(g, stickerButton, mouseX, mouseY);
        render(g, send, mouseX, mouseY);
        // Sticker art is prepared once the picker button is hovered or focused.
        if (stickerButton.visible && (stickerButton.isHovered() || stickerButton.isFocused()))
            StickerArt.prepare(StickerPicker.artSize(cw));
        // The prompt is replaced only when its words change, such as a slow-mode countdown.
        Component hint = composerHint();
        if (!hint.getString().equals(hintShown)) {
            field.setPlaceholder(hint);
            hintShown = hint.getString();
        }
        // Above the composer: the slow-mode wait while a short draft waits, and the character
        // count once the draft runs long.
        int length = field.getValue().codePointCount(0, field.getValue().length());
        // Edits are not held by slow mode, so no wait shows during one.
        int wait = editing != null ? 0 : slowLeft();
        // The wait shows only under 250 code points. The wait and the counter are drawn at the
        // same spot, so they never overlap.
        if (wait > 0 && length > 0 && length < 250) {
            String left = Texts.str("chat.slow.seconds", wait);
            Font small = Fonts.small();
            Draw.text(g, small, left, send.getX() - 4 - small.width(left),
                    composerY - 10, 0xFFBDB6C3);
        }
        // Counted in code points, so a surrogate pair counts once. The counter turns red at 300.
        if (length >= 250) {
            String count = length + "/300";
            Font small = Fonts.small();
            Draw.text(g, small, count, send.getX() - 4 - small.width(count),
                    composerY - 10, length >= 300 ? 0xFFF6836F : 0xFF9B93A3);
        }
    }

    /** The strip above the composer: the edit title, or a reply's arrow, header and quoted
     *  words. */
    private void drawReplyStrip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x0 = panelX + P;
        int cw = panelW - P * 2;
        if (replyY >= 0 && editing != null && editTitle != null) {
            Draw.frame(g, Frames.CARD, x0, replyY, cw, EDIT_H);
            Draw.text(g, Fonts.small(), editTitle, x0 + 8,
                    Fonts.centeredY(Fonts.Face.SMALL, replyY + EDIT_H / 2f), 0xFFF3EBDD);
            render(g, replyClose, mouseX, mouseY);
            return;
        }
        if (replyY < 0 || replyTitle == null) return;
        Draw.frame(g, Frames.CARD, x0, replyY, cw, REPLY_H);
        Draw.icon(g, Icon.REPLY, 8, x0 + 7, replyY + 6, 0xFFF6D58E);
        Draw.text(g, Fonts.small(), replyTitle, x0 + 8 + 12,
                Fonts.centeredY(Fonts.Face.SMALL, replyY + 6.5f), 0xFFF3EBDD);
        Draw.text(g, Fonts.small(), replyQuote, x0 + 8 + 12,
                Fonts.centeredY(Fonts.Face.SMALL, replyY + 14.5f), 0xFFBDB6C3);
        render(g, replyClose, mouseX, mouseY);
    }

    /** The one line at the bottom of the transcript: a conversation note, else a person note,
     *  else who is typing in this conversation. */
    private void drawConversationLine(GuiGraphicsExtractor g, long now) {
        long wall = System.currentTimeMillis();
        OverlayState.Note note = state.note(wall);
        // A note for another conversation is not shown here.
        if (note != null && conversation != null && !note.conversation().equals(conversation))
            note = null;
        var person = state.personNote(wall);
        // Note and person are compared by identity, so any new object forces a rebuild. The line
        // also rebuilds once lineChangesAt passes.
        boolean rebuild = note != lineNote || person != linePerson
                || !Objects.equals(conversation, lineConversation)
                || state.typingRevision() != lineTypingRevision || wall >= lineChangesAt;
        if (rebuild) {
            lineNote = note;
            linePerson = person;
            lineConversation = conversation;
            lineTypingRevision = state.typingRevision();
            // Nothing times out unless a branch below sets an earlier time.
            lineChangesAt = Long.MAX_VALUE;
            String words = null;
            lineInk = 0xFFBDB6C3;
            if (note != null) {
                words = Texts.str("chat.note." + note.key());
                // A note keeps its words for 3200 ms after it was raised.
                lineChangesAt = note.at() + 3200L;
                lineInk = 0xFFF6836F;
            } else if (person != null) {
                words = FriendList.noteWords(person);
                lineChangesAt = person.at() + 3200L;
                lineInk = person.error() ? 0xFFF6836F : 0xFFF3EBDD;
            } else if (conversation != null && state.has("typing")) {
                List<String> names = state.writers(conversation, wall);
                if (!names.isEmpty())
                    words = names.size() == 1 ? Texts.str("chat.typing.one", names.get(0))
                            : names.size() == 2 ? Texts.str("chat.typing.two", names.get(0), names.get(1))
                            : Texts.str("chat.typing.more", names.get(0), names.get(1), names.size() - 2);
                // The line is rebuilt when the typing ends on its own.
                lineChangesAt = state.typingEndsAt(conversation);
            }
            if (words != null) {
                Font small = Fonts.small();
                // The 12 pixels are padding, 6 on each side of the text.
                String fitted = Texts.fit(small, words, messages.getWidth() - 12);
                lineText = Texts.visual(fitted);
                lineWidth = small.width(fitted) + 12;
                // A line that was mostly hidden rises into place; new words over a visible line
                // only change the text.
                lineComing = lineAlpha.value(now) < 0.5f;
                lineAlpha.animateTo(1f, now, 160, Ease.OUT);
            } else {
                lineComing = false;
                // Fades in over 160 ms and out over 110 ms.
                lineAlpha.animateTo(0f, now, 110, Ease.OUT);
            }
        }
        float a = lineAlpha.value(now);
        if (a <= 0.01f || lineText == null) return;
        float x = messages.getX();
        // A line that is arriving rises 3px into place.
        float rise = lineComing && !reducedMotion() ? (1f - a) * 3f : 0f;
        // Sits 2 pixels above the list's bottom, and 18 higher while the new-messages pill shows.
        float y = messages.getY() + messages.getHeight() - LINE_PLATE_H - 2
                - (messages.pillShowing() ? 18 : 0) + rise;
        Draw.pushAlpha(a);
        Draw.frame(g, Frames.POPOVER, x, y, lineWidth, LINE_PLATE_H);
        Draw.text(g, Fonts.small(), lineText, x + 6,
                Fonts.centeredY(Fonts.Face.SMALL, y + LINE_PLATE_H / 2f), lineInk);
        Draw.popAlpha();
    }

    /**
     * One status card from layoutNotices. strong is how many leading lines are drawn bright; y and
     * height place the card.
     */
    private record Notice(Icon icon, int iconColor, List<FormattedCharSequence> lines,
                          int strong, ActionButton button, int y, int height) {
    }

    @Override
    public Component getNarrationMessage() {
        return getTitle();
    }

    /** Settings changed: lay the panel out again. */
    public void settingsChanged(OverlaySettings settings) {
        layout();
    }
}
