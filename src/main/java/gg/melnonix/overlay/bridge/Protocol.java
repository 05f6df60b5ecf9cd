/*
 * Builds the JSON frames the bridge sends to the overlay page and reads the frames the page sends
 * back. Each builder starts from message, which makes an object holding only the type under "t",
 * and then adds its own fields; friendFrame and ids are shared helpers for person-targeted frames
 * and for string lists. Incoming lines pass through parse, which keeps only JSON objects with a
 * non-empty string "t"; str, num, bool and id then read single fields, returning the caller's
 * fallback for a missing or wrongly typed field. plain cleans free text, such as report notes,
 * before it enters a frame. No mutable state is held.
 */
package gg.melnonix.overlay.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * Builds and reads the frames that travel between the bridge and the overlay
 * page. Every {@code t} string and field name the Java side uses is kept in
 * this file.
 */
public final class Protocol {

    /** The bridge protocol version, sent to the page in the hello. */
    public static final int VERSION = 1;

    /** The largest frame accepted from the page. */
    public static final int MAX_INCOMING_FRAME_BYTES = 256 * 1024;

    /** The largest frame the bridge sends to the page. */
    public static final int MAX_OUTGOING_FRAME_BYTES = 16 * 1024;

    /** The longest message body, in code points. */
    public static final int MAX_MESSAGE_CHARS = 300;

    public static final int MAX_NAME_CHARS = 48;

    /** The base features this bridge advertises in the hello. */
    public static final List<String> FEATURES = List.of(
            "connect", "chat2", "tags", "link", "host", "slow", "marks");

    /** The colours a mark may use. */
    public static final List<String> MARK_COLORS = List.of(
            "blue", "red", "purple", "green", "orange", "teal", "indigo", "pink", "slate");

    /** The symbols a mark can carry. */
    public static final List<String> MARK_GLYPHS = List.of(
            "check", "star", "cloud", "bolt", "crown", "heart", "flask", "play", "trophy");

    /** The shapes a mark can take. */
    public static final List<String> MARK_SHAPES = List.of("seal", "round", "shield");

    /** How many marks there may be, and the longest a mark's name may be. */
    public static final int MAX_MARKS = 31;
    public static final int MAX_MARK_NAME_CHARS = 32;

    /*
     * Code points that plain() always drops.
     */
    private static final int SECTION_SIGN = 0x00A7;   // §
    private static final int KEYCAP = 0x20E3;         // combining enclosing keycap
    private static final int VS15 = 0xFE0E;           // text presentation selector
    private static final int VS16 = 0xFE0F;           // emoji presentation selector
    /**
     * These two bounds lie above the basic plane, so the inclusive range check in plain can only
     * match them because plain reads whole code points rather than single chars; the range spans
     * five code points.
     */
    private static final int TONE_FIRST = 0x1F3FB;    // first skin tone modifier
    private static final int TONE_LAST = 0x1F3FF;     // last skin tone modifier

    /**
     * EMOJI and LANG each serve twice: as the type of the frame built by emoji and lang, and as
     * feature names that hello adds in both panel modes.
     */
    public static final String EMOJI = "emoji";
    /**
     * Added to the hello's features only when the panel is off, as the last entry.
     */
    public static final String PANEL_OFF = "panel-off";
    public static final String LANG = "lang";
    /**
     * PEOPLE is added by hello only with the panel on, right after the base FEATURES entries.
     */
    public static final String PEOPLE = "people";

    /**
     * Only static members exist, so no instance is ever made.
     */
    private Protocol() {}

    /** The first frame, carrying the token, the versions, the language and the features. */
    public static JsonObject hello(String token, String modVersion, String minecraftVersion,
            String language) {
        // Passes panel as true, so this form always advertises the full feature list.
        return hello(token, modVersion, minecraftVersion, language, true);
    }

    /**
     * The hello; with the panel off only the language and emoji features are
     * advertised, plus {@link #PANEL_OFF}.
     */
    public static JsonObject hello(String token, String modVersion, String minecraftVersion,
            String language, boolean panel) {
        JsonObject o = message("hello");
        o.addProperty("proto", VERSION);
        o.addProperty("token", token);
        o.addProperty("mod", modVersion);
        o.addProperty("mc", minecraftVersion);
        o.addProperty(LANG, language);
        JsonArray features = new JsonArray();
        // With the panel on, the array holds the seven base FEATURES, then the sixteen constants
        // added here, then lang and emoji, 25 entries in all; with it off only lang, emoji and
        // panel-off remain, 3 entries. The constants used here are declared further down; a method
        // body may use static fields wherever they are declared.
        if (panel) {
            for (String feature : FEATURES) {
                features.add(feature);
            }
            features.add(PEOPLE);
            features.add(PEOPLE2);
            features.add(PEOPLE3);
            features.add(VOICE);
            features.add(VOICE_ROOMS);
            features.add(PEOPLE4);
            features.add(AVATARS);
            features.add(PEOPLE5);
            features.add(CREWS2);
            features.add(PLANS);
            features.add(CHAT3);
            features.add(CARDS2);
            features.add(MATES);
            features.add(SHARE);
            features.add(RCHAT);
            features.add(TEXT_FOCUS);
        }
        // lang and emoji are sent in both modes, always after any panel features.
        features.add(LANG);
        features.add(EMOJI);
        if (!panel) {
            features.add(PANEL_OFF);
        }
        o.add("features", features);
        return o;
    }

    /** Turns emoji faces off or back on. */
    public static JsonObject emoji(boolean on) {
        // Produces {"t":"emoji","on":true} or the same with false; the flag is written either way.
        JsonObject o = message(EMOJI);
        o.addProperty("on", on);
        return o;
    }

    /** The language the player picked in the game, passed on to the panel. */
    public static JsonObject lang(String code) {
        // Both the type and the field are "lang", so the frame reads {"t":"lang","lang":code}.
        JsonObject o = message(LANG);
        o.addProperty("lang", code);
        return o;
    }

    /** The answer to a {@code connect}; the id travels back unchanged. */
    public static JsonObject connectResult(String id, boolean ok, String reason, boolean already) {
        JsonObject o = message("connect-result");
        o.addProperty("id", id);
        o.addProperty("ok", ok);
        // The reason is left out when null, and already is written only when true, so an absent
        // already stands for false.
        if (reason != null) o.addProperty("reason", reason);
        if (already) o.addProperty("already", true);
        return o;
    }

    /** Sent when the panel is shown or hidden. */
    public static JsonObject panel(boolean open) {
        JsonObject o = message("panel");
        o.addProperty("open", open);
        return o;
    }

    /** Asks the page to open the given conversation. */
    public static JsonObject openConversation(String conversation) {
        // The key "conv" is the same string that the CONV constant holds.
        JsonObject o = message("open-conv");
        o.addProperty("conv", conversation);
        return o;
    }

    /**
     * Delegates with a reply sid of 0, which the four-argument send treats as no reply.
     */
    public static JsonObject send(String clientId, String conversation, String text) {
        return send(clientId, conversation, text, 0L);
    }

    /** A message that refers to an earlier one in the same window, by that message's sid. */
    public static JsonObject send(String clientId, String conversation, String text, long replySid) {
        JsonObject o = message("send");
        o.addProperty("cid", clientId);
        o.addProperty("conv", conversation);
        o.addProperty("text", text);
        // Only a positive sid is written; 0 or a negative value leaves out "reply". Zero is also
        // what id returns for a missing sid, so a sid read that way and passed through here yields
        // a plain message.
        if (replySid > 0) o.addProperty("reply", replySid);
        return o;
    }

    /** Sends a sticker instead of text, optionally as a reply. */
    public static JsonObject sendSticker(String clientId, String conversation, String sticker, long replySid) {
        // Uses the same "send" type as a text message; the frame carries "sticker" in place of
        // "text", and the reply rule matches send.
        JsonObject o = message("send");
        o.addProperty("cid", clientId);
        o.addProperty("conv", conversation);
        o.addProperty("sticker", sticker);
        if (replySid > 0) o.addProperty("reply", replySid);
        return o;
    }

    /** Toggles one emoji reaction on a message. */
    public static JsonObject react(String conversation, long sid, String emoji, boolean on) {
        // The emoji goes under the short key "e", the same string REACT_EMOJI holds; on is always
        // written.
        JsonObject o = message("react");
        o.addProperty("conv", conversation);
        o.addProperty("sid", sid);
        o.addProperty("e", emoji);
        o.addProperty("on", on);
        return o;
    }

    /**
     * Carries only the conversation; "typing" is also the incoming frame name kept in TYPING.
     */
    public static JsonObject typing(String conversation) {
        JsonObject o = message("typing");
        o.addProperty("conv", conversation);
        return o;
    }

    /**
     * Both strings are written as given, with no check against a list of allowed answers.
     */
    public static JsonObject answer(String call, String answer) {
        JsonObject o = message("answer");
        o.addProperty("call", call);
        o.addProperty("answer", answer);
        return o;
    }

    /**
     * Same shape as the friendFrame builders, a type plus "friend", written out directly.
     */
    public static JsonObject join(String friend) {
        JsonObject o = message("join");
        o.addProperty("friend", friend);
        return o;
    }

    /** The reasons a person can be reported for. */
    public static final List<String> REPORT_REASONS =
            List.of("name", "profile", "harassment", "spam", "scam", "other");

    /** The longest note a report carries. */
    public static final int MAX_REPORT_NOTE_CHARS = 200;

    /*
     * Feature names advertised in the hello when the panel is on.
     */
    public static final String PEOPLE2 = "people2";
    /**
     * Like PEOPLE2 above, each of these is added by hello only with the panel on.
     */
    public static final String PEOPLE3 = "people3";
    public static final String VOICE = "voice";
    public static final String VOICE_ROOMS = "voice-rooms";
    public static final String PEOPLE4 = "people4";
    public static final String AVATARS = "avatars";

    /** The most ids a single avatar request names. */
    public static final int MAX_AVATAR_WANT = 32;

    public static final String PEOPLE5 = "people5";
    public static final String CREWS2 = "crews2";
    public static final String PLANS = "plans";
    public static final String CHAT3 = "chat3";
    public static final String CARDS2 = "cards2";
    public static final String MATES = "mates";
    public static final String SHARE = "share";
    public static final String RCHAT = "rchat";
    /**
     * TEXT_FOCUS holds the same string as the type of the frame built by textFocus.
     */
    public static final String TEXT_FOCUS = "text-focus";

    /** The prefix of a voice room's conversation id. */
    public static final String ROOM_PREFIX = "v:";

    /*
     * Frames the launcher sends that the overlay state reads (OverlayState lists each with its fields);
     * PLANS and MATES above serve as a frame and a field too.
     */
    public static final String WELCOME = "welcome";
    /**
     * Several of these equal strings the builders write: STATUS and TYPING match the outgoing
     * status and typing frame types, and MARKS matches an entry of FEATURES.
     */
    public static final String ME = "me";
    public static final String STATUS = "status";
    public static final String FRIENDS = "friends";
    public static final String REQUESTS = "requests";
    public static final String CREWS = "crews";
    public static final String BADGES = "badges";
    public static final String MARKS = "marks";
    public static final String CONVERSATIONS = "conversations";
    public static final String HISTORY = "history";
    public static final String MESSAGE = "message";
    public static final String ACK = "ack";
    public static final String EDITED = "edited";
    public static final String DELETED = "deleted";
    public static final String REACTIONS = "reactions";
    public static final String ARRIVAL = "arrival";
    public static final String TYPING = "typing";
    public static final String TOAST = "toast";
    public static final String CALLS = "calls";
    public static final String HOST_VIEW = "host-view";
    public static final String FOUND = "found";
    public static final String PREFS = "prefs";
    public static final String RESULT = "result";

    /* Features the launcher may offer in the welcome, besides the ones the hello names. */
    public static final String PLAN_NOTES = "plan-notes";
    public static final String SOC_NEXT = "soc-next";

    /* Field names of those frames. */
    public static final String FEATURE_NAMES = "features";
    /**
     * The builders write their keys as literal strings rather than through these constants, so
     * changing one of these values does not change what the builders send.
     */
    public static final String SIGNED_IN = "signedIn";
    public static final String NAME = "name";
    public static final String BADGE = "badge";
    public static final String CODE = "code";
    public static final String STREAMER = "streamer";
    public static final String REDUCED_MOTION = "reducedMotion";
    public static final String UNTIL = "until";
    public static final String ID = "id";
    public static final String WHERE = "where";
    public static final String DND = "dnd";
    public static final String HOST = "host";
    public static final String ON_PROJECTS = "onProjects";
    public static final String JOINABLE = "joinable";
    public static final String SEEN = "seen";
    public static final String SINCE = "since";
    public static final String FAV = "fav";
    public static final String ALERT = "alert";
    public static final String GROUP = "group";
    public static final String REAL_NAME = "realName";
    public static final String DISCORD = "discord";
    public static final String LIVE = "live";
    public static final String WORLD = "world";
    public static final String GUESTS = "guests";
    public static final String MAX = "max";
    public static final String INVITED = "invited";
    public static final String GROUPS = "groups";
    public static final String INCOMING = "incoming";
    public static final String OUTGOING = "outgoing";
    public static final String BLOCKED = "blocked";
    public static final String INVITES = "invites";
    public static final String ASKS = "asks";
    public static final String TARGETS = "targets";
    public static final String RIGHTS = "rights";
    public static final String CREW = "crew";
    public static final String FROM = "from";
    public static final String BY = "by";
    public static final String CREW_NAME = "crewName";
    public static final String FULL = "full";
    public static final String ROLES = "roles";
    public static final String LEAD = "lead";
    public static final String CALL = "call";
    public static final String PLAN = "plan";
    public static final String PLAN_FROM = "planFrom";
    public static final String MODERATOR = "moderator";
    public static final String KICK = "kick";
    public static final String TAG = "tag";
    public static final String COLOR = "color";
    public static final String FRAME = "frame";
    public static final String EMBLEM = "emblem";
    public static final String MOTTO = "motto";
    public static final String MEMBERS = "members";
    public static final String MINE = "mine";
    public static final String GLYPH = "glyph";
    public static final String SHAPE = "shape";
    public static final String TR = "tr";
    public static final String EN = "en";
    public static final String TITLE = "title";
    public static final String FRIEND = "friend";
    public static final String UNREAD = "unread";
    public static final String WRITABLE = "writable";
    public static final String SLOW = "slow";
    public static final String SLOW_UNTIL = "slowUntil";
    public static final String MUTED = "muted";
    public static final String CONV = "conv";
    public static final String LINES = "lines";
    public static final String CID = "cid";
    public static final String SID = "sid";
    public static final String AT = "at";
    public static final String TEXT = "text";
    public static final String STICKER = "sticker";
    public static final String REPLY = "reply";
    public static final String MISSING = "missing";
    public static final String LINKS = "links";
    public static final String URL = "url";
    public static final String TRUSTED = "trusted";
    public static final String CARD = "card";
    public static final String SITE = "site";
    public static final String REMOVED = "removed";
    public static final String IGNORED = "ignored";
    public static final String MENTION = "mention";
    public static final String OK = "ok";
    public static final String REASON = "reason";
    public static final String RULE = "rule";
    /**
     * Same key that react writes for the emoji.
     */
    public static final String REACT_EMOJI = "e";
    public static final String COUNT = "count";
    public static final String WHO = "who";
    public static final String KIND = "kind";
    public static final String BODY = "body";
    public static final String KEY = "key";
    public static final String OWN = "own";
    public static final String COMING = "coming";
    public static final String SOON = "soon";
    public static final String CANT = "cant";
    public static final String START = "start";
    public static final String END = "end";
    public static final String MY = "my";
    public static final String YES = "yes";
    public static final String MAYBE = "maybe";
    public static final String NOTE = "note";
    public static final String TEMPLATES = "templates";
    public static final String DAY = "day";
    public static final String TIME = "time";
    public static final String OPEN = "open";
    public static final String GUEST = "guest";
    public static final String LABEL = "label";
    public static final String STATE = "state";
    public static final String ERROR = "error";
    public static final String RELATION = "relation";
    public static final String REQUESTED = "requested";
    public static final String APPROVAL = "approval";
    public static final String FAVORITES_ONLINE = "favoritesOnline";
    public static final String FAVORITES_PROJECTS = "favoritesProjects";
    public static final String CREW_CALLS = "crewCalls";
    public static final String CREW_CHAT = "crewChat";
    public static final String JOIN_REQUESTS = "joinRequests";

    /**
     * Each of these four wraps friendFrame, producing {"t":type,"friend":friend} with no further
     * fields.
     */
    public static JsonObject invite(String friend) {
        return friendFrame("invite", friend);
    }

    public static JsonObject discord(String friend) {
        return friendFrame("discord", friend);
    }

    public static JsonObject unfriend(String friend) {
        return friendFrame("unfriend", friend);
    }

    public static JsonObject block(String friend) {
        return friendFrame("block", friend);
    }

    /** Reports a person; the note is cleaned and left out when empty. */
    public static JsonObject report(String friend, String reason, String note, boolean block) {
        // The reason is written as given; REPORT_REASONS is not consulted here.
        JsonObject o = friendFrame("report", friend);
        o.addProperty("reason", reason);
        // The note is capped at 200 code points by plain; a null note, an empty one, or one left
        // empty after cleaning gives "" and the note field is left out.
        String clean = plain(note, MAX_REPORT_NOTE_CHARS);
        if (!clean.isEmpty()) o.addProperty("note", clean);
        // block is written only when true, so an absent block means no block.
        if (block) o.addProperty("block", true);
        return o;
    }

    /**
     * favorite and alert share one shape, the target plus an on flag that is always written.
     */
    public static JsonObject favorite(String friend, boolean on) {
        JsonObject o = friendFrame("favorite", friend);
        o.addProperty("on", on);
        return o;
    }

    public static JsonObject alert(String friend, boolean on) {
        JsonObject o = friendFrame("alert", friend);
        o.addProperty("on", on);
        return o;
    }

    /** Moves a friend into a group; a null group is sent as empty. */
    public static JsonObject move(String friend, String group) {
        JsonObject o = friendFrame("move", friend);
        // move with a null group and moveToNew both send group as ""; the two frames differ only
        // in that moveToNew adds name.
        o.addProperty("group", group == null ? "" : group);
        return o;
    }

    /**
     * crewInvite and the crew-mod, crew-lead and crew-remove frames below all put the person under
     * "friend" and the crew id under "crew", even where the parameter is called crewmate.
     */
    public static JsonObject crewInvite(String friend, String crew) {
        JsonObject o = friendFrame("crew-invite", friend);
        o.addProperty("crew", crew);
        return o;
    }

    /**
     * The crewmate goes under "friend", as in every friendFrame.
     */
    public static JsonObject addFriend(String crewmate) {
        return friendFrame("add-friend", crewmate);
    }

    public static JsonObject crewModerator(String crew, String crewmate, boolean on) {
        JsonObject o = friendFrame("crew-mod", crewmate);
        o.addProperty("crew", crew);
        o.addProperty("on", on);
        return o;
    }

    public static JsonObject crewLead(String crew, String crewmate) {
        JsonObject o = friendFrame("crew-lead", crewmate);
        o.addProperty("crew", crew);
        return o;
    }

    public static JsonObject crewRemove(String crew, String crewmate) {
        JsonObject o = friendFrame("crew-remove", crewmate);
        o.addProperty("crew", crew);
        return o;
    }

    /** Moves a friend into a new group with the given name. */
    public static JsonObject moveToNew(String friend, String name) {
        JsonObject o = friendFrame("move", friend);
        o.addProperty("group", "");
        o.addProperty("name", name);
        return o;
    }

    /**
     * voiceMute and voiceDeaf share the voice-set type, and each frame carries only its own
     * switch, mute or deaf, never both.
     */
    public static JsonObject voiceMute(boolean on) {
        JsonObject o = message("voice-set");
        o.addProperty("mute", on);
        return o;
    }

    public static JsonObject voiceDeaf(boolean on) {
        JsonObject o = message("voice-set");
        o.addProperty("deaf", on);
        return o;
    }

    public static JsonObject voiceLeave() {
        return message("voice-leave");
    }

    /**
     * join is always written, true or false, next to the room.
     */
    public static JsonObject voiceAnswer(String room, boolean join) {
        JsonObject o = message("voice-answer");
        o.addProperty("room", room);
        o.addProperty("join", join);
        return o;
    }

    /**
     * percent is written as given, with no clamping here.
     */
    public static JsonObject voiceVolume(String person, int percent) {
        JsonObject o = message("voice-vol");
        o.addProperty("person", person);
        o.addProperty("percent", percent);
        return o;
    }

    public static JsonObject voiceMuteForMe(String person, boolean on) {
        JsonObject o = message("voice-lmute");
        o.addProperty("person", person);
        o.addProperty("on", on);
        return o;
    }

    /**
     * act is passed through as given.
     */
    public static JsonObject voiceModerate(String person, String act) {
        JsonObject o = message("voice-mod");
        o.addProperty("person", person);
        o.addProperty("act", act);
        return o;
    }

    public static JsonObject voiceCall(String friend) {
        return friendFrame("voice-call", friend);
    }

    public static JsonObject voiceInvite(String friend) {
        return friendFrame("voice-invite", friend);
    }

    /**
     * voiceJoin names a room while voiceNewRoom sends new true in place of a room; both use the
     * voice-join type.
     */
    public static JsonObject voiceJoin(String crew, String room) {
        JsonObject o = message("voice-join");
        o.addProperty("crew", crew);
        o.addProperty("room", room);
        return o;
    }

    public static JsonObject voiceNewRoom(String crew) {
        JsonObject o = message("voice-join");
        o.addProperty("crew", crew);
        o.addProperty("new", true);
        return o;
    }

    /**
     * status is always written, while for appears only when preset is non-null.
     */
    public static JsonObject status(String status, String preset) {
        JsonObject o = message("status");
        o.addProperty("status", status);
        if (preset != null) o.addProperty("for", preset);
        return o;
    }

    public static JsonObject request(String id, boolean accept) {
        JsonObject o = message("request");
        o.addProperty("id", id);
        o.addProperty("accept", accept);
        return o;
    }

    /** Asks for avatars; only the first {@link #MAX_AVATAR_WANT} ids are sent. */
    public static JsonObject avatarWant(List<String> ids) {
        JsonObject o = message("avatar-want");
        // A list over the cap is cut with subList, so 40 ids send the first 32 in their original
        // order; ids then copies them into a new array, so the view is not held. Shorter lists,
        // empty ones included, go whole.
        o.add("ids", ids(ids.size() > MAX_AVATAR_WANT ? ids.subList(0, MAX_AVATAR_WANT) : ids));
        return o;
    }

    public static JsonObject voiceShareGame() {
        return message("voice-share-game");
    }

    /**
     * n is written as given in both share frames.
     */
    public static JsonObject voiceShareStop(int n) {
        JsonObject o = message("voice-share-stop");
        o.addProperty("n", n);
        return o;
    }

    public static JsonObject voiceShareHold(int n, boolean on) {
        JsonObject o = message("voice-share-hold");
        o.addProperty("n", n);
        o.addProperty("on", on);
        return o;
    }

    public static JsonObject textFocus(boolean on) {
        JsonObject o = message("text-focus");
        o.addProperty("on", on);
        return o;
    }

    /** The reasons a single message can be reported for. */
    public static final List<String> MESSAGE_REPORT_REASONS =
            List.of("harassment", "inappropriate", "spam", "scam", "other");

    /** Whether the conversation id names a voice room, i.e. has {@link #ROOM_PREFIX} and more. */
    public static boolean roomConversation(String conversation) {
        // The length check rules out "v:" alone, so "v:" gives false, "v:abc" true, and null or
        // "x:abc" false; the null test comes first, so the later calls never run on null.
        return conversation != null && conversation.length() > ROOM_PREFIX.length()
                && conversation.startsWith(ROOM_PREFIX);
    }

    public static JsonObject roomDelete(String conversation, String id) {
        JsonObject o = message("room-delete");
        o.addProperty("conv", conversation);
        o.addProperty("id", id);
        return o;
    }

    /**
     * Cleans the note as report does, with the same 200 code point cap and the same omission when
     * empty; the reason is written as given.
     */
    public static JsonObject roomReport(String conversation, String id, String reason, String note) {
        JsonObject o = message("room-report");
        o.addProperty("conv", conversation);
        o.addProperty("id", id);
        o.addProperty("reason", reason);
        String clean = plain(note, MAX_REPORT_NOTE_CHARS);
        if (!clean.isEmpty()) o.addProperty("note", clean);
        return o;
    }

    /**
     * room, u and n are written as given.
     */
    public static JsonObject voiceThumb(String room, String u, int n) {
        JsonObject o = message("voice-thumb");
        o.addProperty("room", room);
        o.addProperty("u", u);
        o.addProperty("n", n);
        return o;
    }

    /**
     * cancelRequest and unblock both send a single "id" field.
     */
    public static JsonObject cancelRequest(String id) {
        JsonObject o = message("cancel-request");
        o.addProperty("id", id);
        return o;
    }

    public static JsonObject unblock(String id) {
        JsonObject o = message("unblock");
        o.addProperty("id", id);
        return o;
    }

    /**
     * find, addCode and crewJoin all send a single "code" field, told apart only by their type.
     */
    public static JsonObject find(String code) {
        JsonObject o = message("find");
        o.addProperty("code", code);
        return o;
    }

    public static JsonObject addCode(String code) {
        JsonObject o = message("add-code");
        o.addProperty("code", code);
        return o;
    }

    public static JsonObject crewAnswer(String crew, boolean accept) {
        JsonObject o = message("crew-answer");
        o.addProperty("crew", crew);
        o.addProperty("accept", accept);
        return o;
    }

    /**
     * crew-ask carries the crew, a person id and the decision, which is always written.
     */
    public static JsonObject crewAsk(String crew, String id, boolean accept) {
        JsonObject o = message("crew-ask");
        o.addProperty("crew", crew);
        o.addProperty("id", id);
        o.addProperty("accept", accept);
        return o;
    }

    public static JsonObject crewJoin(String code) {
        JsonObject o = message("crew-join");
        o.addProperty("code", code);
        return o;
    }

    public static JsonObject crewCall(String crew) {
        JsonObject o = message("crew-call");
        o.addProperty("crew", crew);
        return o;
    }

    public static JsonObject planAnswer(String plan, String answer) {
        JsonObject o = message("plan-answer");
        o.addProperty("plan", plan);
        o.addProperty("answer", answer);
        return o;
    }

    /**
     * The note is left out when null or blank, whitespace-only included; unlike report notes it
     * does not pass through plain, so a kept note is sent exactly as given. at is written as a
     * long.
     */
    public static JsonObject planMake(String crew, long at, String note) {
        JsonObject o = message("plan-make");
        o.addProperty("crew", crew);
        o.addProperty("at", at);
        if (note != null && !note.isBlank()) o.addProperty("note", note);
        return o;
    }

    /** Replaces the text of a message already sent. */
    public static JsonObject edit(String conversation, long sid, String text) {
        // The new text is sent as given, without the plain cleaning applied to notes.
        JsonObject o = message("edit");
        o.addProperty("conv", conversation);
        o.addProperty("sid", sid);
        o.addProperty("text", text);
        return o;
    }

    public static JsonObject delete(String conversation, long sid) {
        JsonObject o = message("delete");
        o.addProperty("conv", conversation);
        o.addProperty("sid", sid);
        return o;
    }

    /** The cards the player has switched off. */
    public static JsonObject cards(List<String> off) {
        // An empty list sends "off" as an empty array rather than leaving the field out.
        JsonObject o = message("cards");
        o.add("off", ids(off));
        return o;
    }

    /** Sets one notification switch. */
    public static JsonObject notifySet(String key, boolean on) {
        // key is written as given, and on is always written.
        JsonObject o = message("notify-set");
        o.addProperty("key", key);
        o.addProperty("on", on);
        return o;
    }

    /**
     * Shared by every builder whose target is one person under "friend"; message supplies the
     * type.
     */
    private static JsonObject friendFrame(String type, String friend) {
        JsonObject o = message(type);
        o.addProperty("friend", friend);
        return o;
    }

    public static JsonObject linkWant(String name) {
        JsonObject o = message("link-want");
        o.addProperty("name", name);
        return o;
    }

    /** What the local server holds open. Opening carries every field; closing carries none of them. */
    public static JsonObject hostWorld(boolean open, String folder, String mode, boolean lan) {
        // Closing gives {"t":"host-world","open":false}; folder, mode and lan are ignored then.
        JsonObject o = message("host-world");
        o.addProperty("open", open);
        if (open) {
            o.addProperty("folder", folder);
            o.addProperty("mode", mode);
            o.addProperty("lan", lan);
        }
        return o;
    }

    /**
     * commands is always written, and invite becomes an array through ids, empty when the list is
     * empty.
     */
    public static JsonObject hostRequest(String mode, boolean commands, List<String> invite) {
        JsonObject o = message("host-request");
        o.addProperty("mode", mode);
        o.addProperty("commands", commands);
        o.add("invite", ids(invite));
        return o;
    }

    /**
     * hostPublished and hostPublishFailed share the type host-published; ok true comes with port
     * and proto, ok false with reason instead.
     */
    public static JsonObject hostPublished(String id, int port, int proto) {
        JsonObject o = message("host-published");
        o.addProperty("id", id);
        o.addProperty("ok", true);
        o.addProperty("port", port);
        o.addProperty("proto", proto);
        return o;
    }

    public static JsonObject hostPublishFailed(String id, String reason) {
        JsonObject o = message("host-published");
        o.addProperty("id", id);
        o.addProperty("ok", false);
        o.addProperty("reason", reason);
        return o;
    }

    /**
     * conn is written as a long; reason is written only when non-null.
     */
    public static JsonObject hostGuest(long conn, String guest, String name, String state, String reason) {
        JsonObject o = message("host-guest");
        o.addProperty("conn", conn);
        o.addProperty("guest", guest);
        o.addProperty("name", name);
        o.addProperty("state", state);
        if (reason != null) o.addProperty("reason", reason);
        return o;
    }

    /**
     * hostInvite and hostMeet share the same invite array shape, differing only in type.
     */
    public static JsonObject hostInvite(List<String> invite) {
        JsonObject o = message("host-invite");
        o.add("invite", ids(invite));
        return o;
    }

    public static JsonObject hostRemove(String guest) {
        JsonObject o = message("host-remove");
        o.addProperty("guest", guest);
        return o;
    }

    public static JsonObject hostMeet(List<String> invite) {
        JsonObject o = message("host-meet");
        o.add("invite", ids(invite));
        return o;
    }

    /**
     * With a null reason the frame is just {"t":"host-stop"}.
     */
    public static JsonObject hostStop(String reason) {
        JsonObject o = message("host-stop");
        if (reason != null) o.addProperty("reason", reason);
        return o;
    }

    /**
     * Copies the strings in list order into a new JSON array; an empty list gives [].
     */
    private static JsonArray ids(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /**
     * Public, so other code can build a frame of any type; the object starts with "t" alone and
     * callers add the rest.
     */
    public static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    /**
     * Parses an incoming frame. Returns null for anything that is not a JSON
     * object carrying a non-empty string {@code t}.
     */
    public static JsonObject parse(String line) {
        // Null or empty lines are turned away before Gson sees them.
        if (line == null || line.isEmpty()) {
            return null;
        }
        try {
            // Gson signals malformed text with JsonParseException, caught below; valid JSON that
            // is not an object, such as 42 or [1], returns null at the next check.
            JsonElement element = JsonParser.parseString(line);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject o = element.getAsJsonObject();
            // A missing "t", "t":"" or a non-string such as "t":5 all give "" from type, so {} and
            // {"t":5} are both rejected.
            return type(o).isEmpty() ? null : o;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Returns "" when t is missing or not a string, which is what parse tests for.
     */
    public static String type(JsonObject o) {
        return str(o, "t", "");
    }

    public static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        // Only JSON string primitives count: 5 or true under the key give the fallback, not "5" or
        // "true"; a JSON null is not a JsonPrimitive, so it gives the fallback too.
        if (e instanceof JsonPrimitive p && p.isString()) {
            return p.getAsString();
        }
        return fallback;
    }

    public static long num(JsonObject o, String key, long fallback) {
        JsonElement e = o.get(key);
        // Only numeric primitives are read; a numeric string such as "12" gives the fallback.
        if (e instanceof JsonPrimitive p && p.isNumber()) {
            try {
                return p.getAsLong();
            } catch (NumberFormatException ignored) {
                // Not readable as a long; use the fallback.
            }
        }
        return fallback;
    }

    public static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        // Only JSON booleans count; the string "true" gives the fallback.
        if (e instanceof JsonPrimitive p && p.isBoolean()) {
            return p.getAsBoolean();
        }
        return fallback;
    }

    /** A non-negative id, zero where none was given. */
    public static long id(JsonObject o, String key) {
        // A missing field, a wrong type or a negative number all give 0; -5 becomes 0 and 17 stays
        // 17.
        return Math.max(0L, num(o, key, 0L));
    }

    /**
     * Text capped to {@code maxCodePoints} code points. Line feeds, carriage
     * returns and tabs become a single space between kept text; control,
     * format, surrogate, private-use and unassigned characters, the section
     * sign, variation selectors, the keycap mark and skin tone modifiers are
     * dropped. The result is stripped of surrounding whitespace.
     */
    public static String plain(String s, int maxCodePoints) {
        // A null or empty text, or a cap of zero or less, gives "" without scanning, so callers
        // may pass a null note.
        if (s == null || s.isEmpty() || maxCodePoints <= 0) return "";
        // Each code point takes at most two chars, so twice the cap bounds the longest result; the
        // smaller of that and the input length is only a starting size.
        StringBuilder b = new StringBuilder(Math.min(s.length(), maxCodePoints * 2));
        int kept = 0;
        boolean pendingSpace = false;
        // kept counts code points put into the builder, inserted spaces included, and the loop
        // ends as soon as it reaches the cap or the input runs out.
        for (int i = 0; i < s.length() && kept < maxCodePoints; ) {
            int cp = s.codePointAt(i);
            // Supplementary code points take two chars, so i advances by one or two.
            i += Character.charCount(cp);

            if (cp == '\n' || cp == '\r' || cp == '\t') {
                // A break only asks for a space when text is already kept, so leading breaks add
                // nothing, and a run such as "\r\n\t" collapses into one pending space. The space
                // is written only if a kept character follows, so "a\n\nb" gives "a b" and "a\n"
                // gives "a".
                pendingSpace = b.length() > 0;
                continue;
            }

            // An unpaired surrogate reaches here as its own code point and reports SURROGATE, so
            // broken pairs are dropped; FORMAT covers characters such as the zero width joiner.
            // Ordinary spaces are not stripped, so "a  b" keeps both.
            int javaType = Character.getType(cp);
            boolean strip = cp == SECTION_SIGN
                    || javaType == Character.CONTROL || javaType == Character.FORMAT || javaType == Character.SURROGATE
                    || javaType == Character.UNASSIGNED || javaType == Character.PRIVATE_USE
                    || cp == VS15 || cp == VS16 || cp == KEYCAP
                    || (cp >= TONE_FIRST && cp <= TONE_LAST);
            if (strip) continue;

            // The pending space counts toward the cap. With cap 3, "ab\ncd" keeps a and b, then
            // the space makes kept 3 and the loop stops before c; the final strip turns "ab " into
            // "ab".
            if (pendingSpace) {
                b.append(' ');
                kept++;
                pendingSpace = false;
                if (kept >= maxCodePoints) break;
            }
            b.appendCodePoint(cp);
            kept++;
        }
        // strip trims whitespace at both ends after counting, so the result can be shorter than
        // the cap even when text was cut: with cap 3, "   hi" keeps only the three spaces and
        // returns "".
        return b.toString().strip();
    }
}
