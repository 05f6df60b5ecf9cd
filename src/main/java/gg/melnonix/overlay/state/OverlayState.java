package gg.melnonix.overlay.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.BridgeClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.lang.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static gg.melnonix.overlay.bridge.Protocol.*;

/**
 * What the launcher has told the overlay, held for the panel, the toasts and the host mirror to read. Every
 * value read from a frame is trimmed and capped in count. Read on the client thread only. Lines are kept as
 * the same objects and changed in place; each change moves {@link #revision()}, and line changes move
 * {@link #lineRevision(String)} too.
 *
 * <p>The frames {@link #apply} reads (times are epoch milliseconds; a line is the fields of {@code message}
 * without {@code conv}; marks are a bit set over the {@code marks} list):
 * <ul>
 * <li>{@code welcome}: proto, lang (both read before the state), features[] (what the launcher offers: chat, replies, reactions, stickers, typing, calls, invite, people, people2, people3, host, link, cards2, chat3, crews2, people4, people5, plans, plan-notes, soc-next, mates)</li>
 * <li>{@code me}: signedIn, name, badge, code, streamer, reducedMotion</li>
 * <li>{@code status}: status (online, dnd or invisible), until</li>
 * <li>{@code friends}: friends[] {id, name, badge, marks, where, dnd, host, onProjects, joinable, seen (today, yesterday or week), since, fav, alert, group, crews {crew: place}, realName, discord, live, world {guests, max}, invited (until)}, groups[] {id, name}</li>
 * <li>{@code requests}: incoming[] {id, name}, outgoing[] {id, name}, blocked[] {id, name}</li>
 * <li>{@code crews}: invites[] {crew, name, from, by}, asks[] {crew, id, name, crewName}, targets[] {id, name, full}, rights[] {crew, roles, lead, call, plan, planFrom (when a plan may next be made), mates {id: {moderator, kick}}}, mates[] {id, discord, onProjects}</li>
 * <li>{@code badges}: badges {key: {crew, tag, color, frame, emblem, name, motto, since, members, mine}}</li>
 * <li>{@code marks}: marks[] {color, glyph, shape, tr, en}, at most 31</li>
 * <li>{@code conversations}: conversations[] {id, title, crew, friend, unread, writable, slow (seconds), slowUntil, muted, seen (the sid the other side has read)}</li>
 * <li>{@code history}: conv, lines[] (the conversation's lines, oldest first)</li>
 * <li>{@code message}: conv, cid, id, sid, at, mine, from, by, badge, marks, text, sticker, reply {sid, id, from, mine, text, sticker, missing, deleted}, reactions[], links[] {url, trusted}, card {site, title}, deleted, removed, edited, ignored, mention</li>
 * <li>{@code ack}: cid, ok, sid, id, at, reason, rule</li>
 * <li>{@code edited}: conv, sid, id, text, links[], card</li>
 * <li>{@code deleted}: conv, sid, id, removed</li>
 * <li>{@code reactions}: conv, sid, id, reactions[] {e, count, mine, who[]}</li>
 * <li>{@code arrival}: conv, id, at, mine, name</li>
 * <li>{@code typing}: conv, name</li>
 * <li>{@code toast}: kind, conv, title, body, crew, at, badge, marks, by, sticker, key</li>
 * <li>{@code calls}: calls[] {id, crew, from, own, mine, where, host, coming, soon, cant, until}</li>
 * <li>{@code plans}: plans[] {id, crew, at, start, end, by, mine, my, yes, maybe, note}, templates[] {name, day, time, note}</li>
 * <li>{@code host-view}: open, max, guests[] {friend, guest, label, name, state (in, joining or invited)}, error</li>
 * <li>{@code found}: code, kind, reason, name, id, relation, members, requested, approval, tag</li>
 * <li>{@code prefs}: favoritesOnline, favoritesProjects, crewCalls, crewChat, joinRequests</li>
 * <li>{@code result}: reply (the {@code t} pressed, or the person action's), id, ok, key (the note to show)</li>
 * </ul>
 */
public final class OverlayState {
    /** A sent line with no answer fails after this long. */
    static final long PENDING_MS = 10_000L;
    /** How long a note shows. */
    static final long NOTE_MS = 3_200L;
    /** How long someone counts as typing after the launcher says so. */
    static final long TYPING_MS = 6_000L;

    /* Caps on what a frame may carry. */
    static final int MAX_ITEMS = 500;
    static final int MAX_LINES = 200;
    static final int MAX_ID = 64;

    public record Friend(String id, String name, String badge, int marks, String where, boolean dnd, String host,
                         boolean onProjects, boolean joinable, String seen, long since, boolean fav, boolean alert,
                         String group, Map<String, String> crews) {
        public boolean online() { return !where.equals("offline"); }
        /** The game is running, server or solo. */
        public boolean inGame() { return online() && !where.equals("launcher"); }
        public Presence presence() {
            return !online() ? Presence.OFFLINE : dnd ? Presence.DND : inGame() ? Presence.PLAYING : Presence.LAUNCHER;
        }
    }

    public record Conversation(String id, String title, boolean crew, int unread, boolean writable, int slow,
                               boolean muted, long seen) {
        public boolean room() { return Protocol.roomConversation(id); }
    }

    public enum Delivery { PENDING, SENT, FAILED }

    /** One line of a conversation; the same object is kept and changed in place. */
    public static final class ChatLine {
        public String clientId;
        public String id;
        public long sid;
        public long at;
        public long createdAt;
        public boolean mine;
        public String from = "";
        public String by;
        public String badge;
        public int marks;
        public String text;
        public String sticker;
        public Reply reply;
        public List<Reaction> reactions = List.of();
        public List<Link> links = List.of();
        public Card card;
        public boolean deleted;
        public boolean removed;
        public boolean edited;
        public boolean ignored;
        public boolean mention;
        public String failureRule;
        /** Sent from here and not yet answered. */
        private boolean pending;
        private boolean failed;
        private String failure;

        /** Pending turns failed when no answer came within ten seconds. */
        public Delivery deliveryAt(long now) {
            if (failed) return Delivery.FAILED;
            if (!pending) return Delivery.SENT;
            return now - createdAt >= PENDING_MS ? Delivery.FAILED : Delivery.PENDING;
        }

        /** Why it failed, or null when it did not or no answer came. */
        public String failureAt(long now) {
            return deliveryAt(now) == Delivery.FAILED ? failure : null;
        }

        public Reaction reaction(String shown) {
            for (Reaction r : reactions) if (r.shown.equals(shown)) return r;
            return null;
        }

        public int ownReactions() {
            int out = 0;
            for (Reaction r : reactions) if (r.mine) out++;
            return out;
        }
    }

    public record Reply(long sid, String id, String from, boolean mine, String text, String sticker,
                        boolean missing, boolean deleted) {}

    /** {@code shown} is the emoji made plain; {@code who} the other people who reacted. */
    public record Reaction(String emoji, String shown, int count, boolean mine, List<String> who) {}

    public record Link(String url, boolean trusted) {}

    public record Card(String site, String title) {}

    public record Arrival(String id, long at, boolean mine, String name) {}

    public record Note(String conversation, String key, long at) {}

    /** A people note: {@code text} as is, else {@code people.note.<key>} with the name and detail. */
    public record PersonNote(String key, String name, String detail, String text, boolean error, long at) {}

    public record ToastRequest(String kind, String conversation, String title, String body, String crew, long at,
                               Badge badge, List<MarkDef> marks, String by, String sticker, String key) {}

    public record Badge(String crew, String tag, String color, String frame, String emblem, String name,
                        String motto, String since, int members, boolean mine) {}

    public record MarkDef(String color, String glyph, String shape, String tr, String en) {
        public String name(Language language) { return language == Language.TURKISH ? tr : en; }
    }

    public record Prefs(boolean favoritesOnline, boolean favoritesProjects, boolean crewCalls, boolean crewChat,
                        boolean joinRequests) {}

    public record Request(String id, String name) {}

    /** A crew invite: the crew, its name, and who invited. */
    public record Invite(String crew, String name, String from, String by) {}

    public record Ask(String crew, String id, String name, String crewName) {}

    public record Group(String id, String name) {}

    public record CrewTarget(String id, String name, boolean full) {}

    public record CrewRights(String crew, boolean roles, boolean lead, Map<String, MateRights> mates) {}

    public record MateRights(boolean moderator, boolean kick) {}

    /** A crew call; {@code crew} is the crew's name and {@code mine} our answer. */
    public record CrewCall(String id, String crew, String from, boolean own, String mine, String where, String host,
                           int coming, int soon, int cant, long until) {
        public boolean liveAt(long now) { return now < until; }
    }

    /** A plan; it shows as live from {@code start}. */
    public record Plan(String id, long at, long start, String by, boolean mine, String my, int yes, int maybe,
                       String note) {}

    public record PlanTemplate(String name, String day, int time, String note) {}

    public record Found(String code, String kind, String reason, String name, String id, String relation,
                        int members, boolean requested, boolean approval, String tag) {}

    public record HostView(boolean open, int max, List<HostGuest> guests, String error) {
        public int inWorld() {
            int out = 0;
            for (HostGuest g : guests) if (g.in) out++;
            return out;
        }

        public HostGuest byGuest(String guest) {
            for (HostGuest g : guests) if (g.guest.equals(guest)) return g;
            return null;
        }
    }

    public record HostGuest(String friend, String guest, String label, String name, boolean in, boolean joining) {}

    public record WorldMark(int guests, int max) {}

    /** What a friend carries that only the state reads. */
    private record More(String realName, boolean discord, boolean live, WorldMark world, long invited) {}

    /** What a conversation carries that only the state reads. */
    private record Place(String crew, String friend, long slowUntil) {}

    private record Planned(String crew, long end, Plan plan) {}

    /** A press waiting for its result. */
    private record Press(String who, String conversation, String done) {}

    /** A person action waiting for its result. */
    private record Action(String who, String effect) {}

    private BridgeClient.Status status = BridgeClient.Status.CONNECTING;
    private String statusReason;
    private boolean welcomed;
    private Set<String> features = Set.of();
    private boolean signedIn;
    private String me = "";
    private String meBadge;
    private String myCode = "";
    private boolean streamer;
    private boolean reducedMotion;
    private String presence = "online";
    private long presenceUntil;
    private Prefs prefs;
    private List<Friend> friends = List.of();
    private Map<String, Friend> friendById = Map.of();
    private Map<String, More> more = Map.of();
    private List<Group> groups = List.of();
    private List<Request> requests = List.of();
    private List<Request> outgoing = List.of();
    private List<Request> blocked = List.of();
    private List<Invite> invites = List.of();
    private List<Ask> asks = List.of();
    private List<CrewTarget> inviteCrews = List.of();
    private Map<String, CrewRights> rights = Map.of();
    private Set<String> callable = Set.of();
    private Map<String, Long> planFrom = Map.of();
    private Set<String> mateDiscord = Set.of();
    private Set<String> mateOnProjects = Set.of();
    private Map<String, Badge> badges = Map.of();
    private List<MarkDef> markDefs = List.of();
    private List<Conversation> conversations = List.of();
    private Map<String, Conversation> conversationById = Map.of();
    private Map<String, Place> places = Map.of();
    private final Map<String, List<ChatLine>> lines = new HashMap<>();
    private final Map<String, Integer> lineRevisions = new HashMap<>();
    private final Map<String, List<Arrival>> arrivals = new HashMap<>();
    private final Map<String, Map<String, Long>> typing = new HashMap<>();
    private List<CrewCall> calls = List.of();
    private List<Planned> plans = List.of();
    private List<PlanTemplate> planTemplates = List.of();
    private HostView host;
    private Found found;
    private Note note;
    private PersonNote personNote;
    private final Map<String, Press> presses = new HashMap<>();
    private final Map<String, Action> actions = new HashMap<>();
    private final Set<String> answering = new HashSet<>();
    private int revision;
    private int badgeRevision;
    private int typingRevision;
    private int foundRevision;
    private int sent;

    /** Reads one frame and returns the toast it asks for, or null. Frames of other kinds are let be. */
    public ToastRequest apply(JsonObject frame, long now) {
        ToastRequest toast = null;
        switch (Protocol.type(frame)) {
            case WELCOME -> {
                welcomed = true;
                features = Set.copyOf(strings(arr(frame, FEATURE_NAMES), 64));
            }
            case ME -> {
                signedIn = Protocol.bool(frame, SIGNED_IN, false);
                me = name(frame, NAME);
                meBadge = word(frame, BADGE, null);
                myCode = id(frame, CODE);
                streamer = Protocol.bool(frame, STREAMER, false);
                reducedMotion = Protocol.bool(frame, REDUCED_MOTION, false);
            }
            case STATUS -> {
                presence = word(frame, STATUS, "online");
                presenceUntil = Protocol.num(frame, UNTIL, 0);
            }
            case FRIENDS -> putFriends(frame);
            case REQUESTS -> {
                requests = requestsOf(arr(frame, INCOMING));
                outgoing = requestsOf(arr(frame, OUTGOING));
                blocked = requestsOf(arr(frame, BLOCKED));
                // An answer is no longer in flight once its request is gone.
                Set<String> still = new HashSet<>();
                for (Request r : requests) still.add(r.id);
                answering.retainAll(still);
            }
            case CREWS -> putCrews(frame);
            case BADGES -> {
                Map<String, Badge> next = new HashMap<>();
                JsonObject all = obj(frame, BADGES);
                if (all != null) for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                    if (!e.getValue().isJsonObject() || next.size() >= MAX_ITEMS) continue;
                    JsonObject b = e.getValue().getAsJsonObject();
                    next.put(e.getKey(), new Badge(id(b, CREW), name(b, TAG), id(b, COLOR), id(b, FRAME),
                            id(b, EMBLEM), name(b, NAME), Protocol.plain(Protocol.str(b, MOTTO, ""), MAX_MESSAGE_CHARS),
                            word(b, SINCE, null), (int) Math.max(0, Protocol.num(b, MEMBERS, 0)),
                            Protocol.bool(b, MINE, false)));
                }
                badges = Collections.unmodifiableMap(next);
                badgeRevision++;
            }
            case MARKS -> {
                List<MarkDef> next = new ArrayList<>();
                for (JsonObject m : objects(arr(frame, MARKS), MAX_MARKS)) {
                    next.add(new MarkDef(oneOf(m, COLOR, MARK_COLORS), oneOf(m, GLYPH, MARK_GLYPHS),
                            oneOf(m, SHAPE, MARK_SHAPES), Protocol.plain(Protocol.str(m, TR, ""), MAX_MARK_NAME_CHARS),
                            Protocol.plain(Protocol.str(m, EN, ""), MAX_MARK_NAME_CHARS)));
                }
                markDefs = List.copyOf(next);
                badgeRevision++;
            }
            case CONVERSATIONS -> putConversations(frame);
            case HISTORY -> putHistory(frame);
            case MESSAGE -> {
                String conv = id(frame, CONV);
                if (conv.isEmpty() || !drawable(frame)) return null;
                List<ChatLine> list = lines.computeIfAbsent(conv, k -> new ArrayList<>());
                String cid = word(frame, CID, null);
                ChatLine line = cid == null ? null : byClientId(list, cid);
                if (line == null) {
                    line = new ChatLine();
                    list.add(line);
                    if (list.size() > MAX_LINES) list.remove(0);
                }
                putLine(line, frame);
                touch(conv);
            }
            case ACK -> {
                String cid = id(frame, CID);
                for (Map.Entry<String, List<ChatLine>> e : lines.entrySet()) {
                    ChatLine line = byClientId(e.getValue(), cid);
                    if (line == null) continue;
                    if (Protocol.bool(frame, OK, false)) {
                        line.pending = false;
                        line.sid = Protocol.id(frame, SID);
                        line.id = word(frame, ID, line.id);
                        line.at = Protocol.num(frame, AT, line.at);
                    } else {
                        line.failed = true;
                        line.failure = word(frame, REASON, null);
                        line.failureRule = word(frame, RULE, null);
                    }
                    touch(e.getKey());
                    break;
                }
            }
            case EDITED -> {
                ChatLine line = lineOf(frame);
                String text = text(frame);
                if (line == null || !line.deleted && line.sticker == null && text == null) return null;
                line.text = text;
                line.links = linksOf(arr(frame, LINKS), line.text);
                line.card = cardOf(obj(frame, CARD));
                line.edited = true;
                touch(id(frame, CONV));
            }
            case DELETED -> {
                ChatLine line = lineOf(frame);
                if (line == null) return null;
                if (Protocol.bool(frame, REMOVED, false)) line.removed = true;
                else line.deleted = true;
                line.text = null;
                line.sticker = null;
                line.links = List.of();
                line.card = null;
                line.reactions = List.of();
                touch(id(frame, CONV));
            }
            case REACTIONS -> {
                ChatLine line = lineOf(frame);
                if (line == null) return null;
                line.reactions = reactionsOf(arr(frame, REACTIONS));
                touch(id(frame, CONV));
            }
            case ARRIVAL -> {
                String conv = id(frame, CONV);
                if (conv.isEmpty()) return null;
                List<Arrival> list = arrivals.computeIfAbsent(conv, k -> new ArrayList<>());
                Arrival a = new Arrival(id(frame, ID), Protocol.num(frame, AT, now), Protocol.bool(frame, MINE, false),
                        name(frame, NAME));
                int at = list.size();
                while (at > 0 && list.get(at - 1).at > a.at) at--;
                list.add(at, a);
                if (list.size() > MAX_LINES) list.remove(0);
                touch(conv);
            }
            case TYPING -> {
                String conv = id(frame, CONV);
                String who = name(frame, NAME);
                if (conv.isEmpty() || who.isEmpty()) return null;
                typing.computeIfAbsent(conv, k -> new LinkedHashMap<>()).put(who, now + TYPING_MS);
                typingRevision++;
            }
            case TOAST -> {
                String kind = word(frame, KIND, "message");
                String conv = word(frame, CONV, null);
                String title = name(frame, TITLE);
                String by = word(frame, BY, null);
                int bits = (int) Protocol.num(frame, MARKS, 0);
                toast = new ToastRequest(kind, conv, title, Protocol.plain(Protocol.str(frame, BODY, ""), MAX_MESSAGE_CHARS),
                        word(frame, CREW, null), Protocol.num(frame, AT, now), badge(Protocol.str(frame, BADGE, null)),
                        bits == 0 ? null : marks(bits), by, sticker(frame), word(frame, KEY,
                        kind + ":" + (conv != null ? conv : by != null ? by : title)));
            }
            case CALLS -> {
                List<CrewCall> next = new ArrayList<>();
                for (JsonObject c : objects(arr(frame, CALLS), MAX_ITEMS)) {
                    next.add(new CrewCall(id(c, ID), name(c, CREW), name(c, FROM), Protocol.bool(c, OWN, false),
                            word(c, MINE, null), word(c, WHERE, null), word(c, HOST, null), count(c, COMING),
                            count(c, SOON), count(c, CANT), Protocol.num(c, UNTIL, 0)));
                }
                calls = List.copyOf(next);
            }
            case PLANS -> {
                List<Planned> next = new ArrayList<>();
                for (JsonObject p : objects(arr(frame, PLANS), MAX_ITEMS)) {
                    long at = Protocol.num(p, AT, 0);
                    String note = Protocol.plain(Protocol.str(p, NOTE, ""), MAX_MESSAGE_CHARS);
                    next.add(new Planned(id(p, CREW), Protocol.num(p, END, 0), new Plan(id(p, ID), at,
                            Protocol.num(p, START, at), name(p, BY), Protocol.bool(p, MINE, false), word(p, MY, null),
                            count(p, YES), count(p, MAYBE), note.isEmpty() ? null : note)));
                }
                next.sort(Comparator.comparingLong(p -> p.plan.at));
                plans = List.copyOf(next);
                List<PlanTemplate> templates = new ArrayList<>();
                for (JsonObject t : objects(arr(frame, TEMPLATES), MAX_ITEMS)) {
                    String note = Protocol.plain(Protocol.str(t, NOTE, ""), MAX_MESSAGE_CHARS);
                    templates.add(new PlanTemplate(name(t, NAME), word(t, DAY, "today"),
                            (int) Math.max(0, Math.min(24 * 60 - 1, Protocol.num(t, TIME, 0))), note.isEmpty() ? null : note));
                }
                planTemplates = List.copyOf(templates);
            }
            case HOST_VIEW -> {
                List<HostGuest> guests = new ArrayList<>();
                for (JsonObject g : objects(arr(frame, GUESTS), MAX_ITEMS)) {
                    String state = id(g, STATE);
                    guests.add(new HostGuest(id(g, FRIEND), id(g, GUEST), name(g, LABEL), name(g, NAME),
                            state.equals("in"), state.equals("joining")));
                }
                host = new HostView(Protocol.bool(frame, OPEN, false), (int) Math.max(0, Protocol.num(frame, MAX, 7)),
                        List.copyOf(guests), word(frame, ERROR, null));
            }
            case FOUND -> {
                found = new Found(id(frame, CODE), word(frame, KIND, "none"), word(frame, REASON, null),
                        name(frame, NAME), id(frame, ID), word(frame, RELATION, "none"), count(frame, MEMBERS),
                        Protocol.bool(frame, REQUESTED, false), Protocol.bool(frame, APPROVAL, false), name(frame, TAG));
                foundRevision++;
            }
            case PREFS -> prefs = new Prefs(Protocol.bool(frame, FAVORITES_ONLINE, false),
                    Protocol.bool(frame, FAVORITES_PROJECTS, false), Protocol.bool(frame, CREW_CALLS, false),
                    Protocol.bool(frame, CREW_CHAT, false), Protocol.bool(frame, JOIN_REQUESTS, false));
            case RESULT -> putResult(frame, now);
            default -> { return null; }
        }
        revision++;
        return toast;
    }

    public void setStatus(BridgeClient.Status status, String reason) {
        this.status = status;
        statusReason = reason;
        if (status != BridgeClient.Status.ONLINE) welcomed = false;
        revision++;
    }

    public BridgeClient.Status status() { return status; }
    public String statusReason() { return statusReason; }
    /** Connected and welcomed. */
    public boolean online() { return status == BridgeClient.Status.ONLINE && welcomed; }
    public boolean welcomed() { return welcomed; }
    public boolean signedIn() { return signedIn; }
    /** Whether the launcher offers this feature. */
    public boolean has(String feature) { return feature != null && features.contains(feature); }
    public int revision() { return revision; }
    public boolean reducedMotion() { return reducedMotion; }
    public boolean streamer() { return streamer; }
    public boolean cards2() { return has(CARDS2); }
    public boolean chat3() { return has(CHAT3); }
    public boolean crews2() { return has(CREWS2); }
    public boolean people4() { return has(PEOPLE4); }
    public boolean people5() { return has(PEOPLE5); }
    public boolean plansOn() { return has(PLANS); }
    public boolean planNotes() { return has(PLAN_NOTES); }
    /** Timed statuses. */
    public boolean socNext() { return has(SOC_NEXT); }
    public boolean crewmatesAsk() { return has(MATES); }

    public String me() { return me; }
    public String meBadge() { return meBadge; }
    public String myCode() { return myCode; }
    public String presence() { return presence; }
    public long presenceUntil() { return presenceUntil; }
    public boolean dnd() { return presence.equals("dnd"); }
    public Prefs prefs() { return prefs; }

    /** Sets a notification switch ahead of the launcher's word, once the switches are known. */
    public void setPref(String key, boolean on) {
        Prefs p = prefs;
        if (p == null || key == null) return;
        prefs = new Prefs(key.equals(FAVORITES_ONLINE) ? on : p.favoritesOnline,
                key.equals(FAVORITES_PROJECTS) ? on : p.favoritesProjects, key.equals(CREW_CALLS) ? on : p.crewCalls,
                key.equals(CREW_CHAT) ? on : p.crewChat, key.equals(JOIN_REQUESTS) ? on : p.joinRequests);
        revision++;
    }

    public List<Friend> friends() { return friends; }
    public Friend friend(String id) { return id == null ? null : friendById.get(id); }

    public String realName(String id) {
        More m = more(id);
        return m == null ? null : m.realName;
    }

    public boolean discord(String friendId) {
        More m = more(friendId);
        return m != null && m.discord;
    }

    /** The direct conversation with this friend, or null. */
    public String dm(String friendId) {
        if (friendId == null) return null;
        for (Map.Entry<String, Place> e : places.entrySet()) if (friendId.equals(e.getValue().friend)) return e.getKey();
        return null;
    }

    /** The direct conversation to open for this friend, or null when there is none. */
    public String openDirect(String friendId) { return dm(friendId); }

    public String friendOfDirect(String conversation) {
        Place p = conversation == null ? null : places.get(conversation);
        return p == null ? null : p.friend;
    }

    public Presence presenceOf(String id) {
        Friend f = friend(id);
        return f == null ? Presence.OFFLINE : f.presence();
    }

    /** Where the friend is when they can be called, null when they are offline or unknown. */
    public String voicePresence(String friendId) {
        Friend f = friend(friendId);
        return f == null || !f.online() ? null : f.where;
    }

    public boolean live(String friendId) {
        More m = more(friendId);
        return m != null && m.live;
    }

    public WorldMark world(String friendId) {
        More m = more(friendId);
        return m == null ? null : m.world;
    }

    /** Whether an invite to this friend is still out. */
    public boolean inviteWaiting(String friendId, long now) {
        More m = more(friendId);
        return m != null && now < m.invited;
    }

    public List<Group> groups() { return groups; }
    public List<Request> requests() { return requests; }
    public List<Request> outgoing() { return outgoing; }
    public List<Request> blocked() { return blocked; }
    public List<Invite> invites() { return invites; }
    public List<Ask> asks() { return asks; }
    public boolean answering(String requestId) { return answering.contains(requestId); }

    /** An answer to this request is on its way; a second one is held back until the launcher replies. */
    public void answered(String requestId) {
        if (requestId != null && answering.add(requestId)) revision++;
    }

    /** They asked us to be friends. */
    public boolean askedBy(String id) { return listed(requests, id); }
    /** We asked them. */
    public boolean asking(String id) { return listed(outgoing, id); }
    public boolean mateDiscord(String id) { return id != null && mateDiscord.contains(id); }
    public boolean mateOnProjects(String id) { return id != null && mateOnProjects.contains(id); }
    public Found found() { return found; }
    public int foundRevision() { return foundRevision; }

    public void clearFound() {
        found = null;
        foundRevision++;
        revision++;
    }

    /** A report is going out; with a block the person is listed as blocked at once. */
    public void reportSent(String id, boolean withBlock) {
        if (!withBlock || id == null || listed(blocked, id)) return;
        Friend f = friend(id);
        List<Request> next = new ArrayList<>(blocked);
        next.add(new Request(id, f == null ? "" : f.name));
        blocked = List.copyOf(next);
        revision++;
    }

    /** A person action went out; the launcher's result for the person turns into a note naming them. */
    public void actionSent(String friendId, String who, String effect) {
        if (friendId == null) return;
        actions.put(friendId, new Action(who == null ? "" : who, effect));
        revision++;
    }

    public Badge badge(String key) { return key == null ? null : badges.get(key); }
    public int badgeRevision() { return badgeRevision; }

    /** The marks whose bits are set, in the order the launcher listed them. */
    public List<MarkDef> marks(int bits) {
        if (bits == 0) return List.of();
        List<MarkDef> out = new ArrayList<>();
        for (int i = 0; i < markDefs.size(); i++) if ((bits & (1 << i)) != 0) out.add(markDefs.get(i));
        return out;
    }

    public List<CrewTarget> inviteCrews() { return inviteCrews; }
    public CrewRights crewRightsIn(String conversation) {
        String crew = crewOf(conversation);
        return crew == null ? null : rights.get(crew);
    }

    public String crewOf(String conversation) {
        Place p = conversation == null ? null : places.get(conversation);
        return p == null ? null : p.crew;
    }

    public String conversationOfCrew(String crew) {
        if (crew == null) return null;
        for (Map.Entry<String, Place> e : places.entrySet()) if (crew.equals(e.getValue().crew)) return e.getKey();
        return null;
    }

    public boolean mayCall(String crew) { return crew != null && callable.contains(crew); }

    /** Whether a plan may be made in this crew by {@code now}. */
    public boolean mayPlan(String crew, long now) {
        Long from = crew == null ? null : planFrom.get(crew);
        return from != null && now >= from;
    }

    /** The crew's plans that have not ended by {@code now}, soonest first. */
    public List<Plan> plans(String crew, long now) {
        List<Plan> out = new ArrayList<>();
        for (Planned p : plans) if (p.crew.equals(crew) && (p.end <= 0 || now < p.end)) out.add(p.plan);
        return out;
    }

    public List<PlanTemplate> planTemplates() { return planTemplates; }

    public CrewCall activeCall(long now) {
        for (CrewCall c : calls) if (c.liveAt(now)) return c;
        return null;
    }

    public List<Conversation> conversations() { return conversations; }
    public Conversation conversation(String id) { return id == null ? null : conversationById.get(id); }

    /** The conversation holding this very line, or null once it is gone. */
    public String conversationOf(ChatLine line) {
        for (Map.Entry<String, List<ChatLine>> e : lines.entrySet())
            for (ChatLine l : e.getValue()) if (l == line) return e.getKey();
        return null;
    }

    /** Oldest first; the same objects from call to call. */
    public List<ChatLine> lines(String conversation) {
        List<ChatLine> list = conversation == null ? null : lines.get(conversation);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    public int lineRevision(String conversation) { return lineRevisions.getOrDefault(conversation, 0); }

    public List<Arrival> arrivals(String conversation) {
        List<Arrival> list = conversation == null ? null : arrivals.get(conversation);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    public int unreadTotal() {
        int out = 0;
        for (Conversation c : conversations) out += c.unread;
        return out;
    }

    /** A room's unread count, 0 for any other conversation. */
    public int roomUnread(String conversation) {
        Conversation c = conversation(conversation);
        return c != null && c.room() ? c.unread : 0;
    }

    public long slowUntil(String conversation) {
        Place p = conversation == null ? null : places.get(conversation);
        return p == null ? 0 : p.slowUntil;
    }

    /** Shows our own line at once, pending, and returns the client id it is sent under. */
    public String addPending(String conversation, String text, String sticker, Reply reply, long now) {
        ChatLine line = new ChatLine();
        line.clientId = "c" + Long.toString(now, 36) + "-" + (++sent);
        line.mine = true;
        line.pending = true;
        line.from = me;
        line.at = now;
        line.createdAt = now;
        line.text = text;
        line.sticker = sticker;
        line.reply = reply;
        lines.computeIfAbsent(conversation, k -> new ArrayList<>()).add(line);
        touch(conversation);
        return line.clientId;
    }

    /** The line could not be sent at all. */
    public void markFailed(String clientId, String reason) {
        for (Map.Entry<String, List<ChatLine>> e : lines.entrySet()) {
            ChatLine line = byClientId(e.getValue(), clientId);
            if (line == null) continue;
            line.failed = true;
            line.failure = reason;
            touch(e.getKey());
            return;
        }
    }

    /**
     * Takes back our line that the launcher never took, to send again, rewrite or drop. Callers offer this
     * only on failed rows, so {@code now} is not held against the line's send time.
     */
    public ChatLine takeFailed(String clientId, long now) {
        for (Map.Entry<String, List<ChatLine>> e : lines.entrySet()) {
            ChatLine line = byClientId(e.getValue(), clientId);
            if (line == null || !line.pending) continue;
            e.getValue().remove(line);
            touch(e.getKey());
            return line;
        }
        return null;
    }

    /** Who is typing in the conversation at {@code now}; those who stopped are forgotten. */
    public List<String> writers(String conversation, long now) {
        Map<String, Long> who = conversation == null ? null : typing.get(conversation);
        if (who == null) return List.of();
        who.values().removeIf(until -> until <= now);
        return List.copyOf(who.keySet());
    }

    /** When the earliest writer stops counting as typing, or never. */
    public long typingEndsAt(String conversation) {
        Map<String, Long> who = conversation == null ? null : typing.get(conversation);
        long out = Long.MAX_VALUE;
        if (who != null) for (long until : who.values()) out = Math.min(out, until);
        return out;
    }

    public int typingRevision() { return typingRevision; }

    public void clearTyping() {
        if (typing.isEmpty()) return;
        typing.clear();
        typingRevision++;
        revision++;
    }

    /** A note over the conversation, {@code chat.note.<key>}. */
    public void note(String conversation, String key, long now) {
        note = new Note(conversation, key, now);
        revision++;
    }

    public Note note(long now) { return note != null && now < note.at + NOTE_MS ? note : null; }

    public void personNote(String key, String name, boolean error, long now) {
        personNote = new PersonNote(key, name == null ? "" : name, null, null, error, now);
        revision++;
    }

    public void personNoteText(String text, boolean error, long now) {
        personNote = new PersonNote("", "", null, text, error, now);
        revision++;
    }

    public PersonNote personNote(long now) {
        return personNote != null && now < personNote.at + NOTE_MS ? personNote : null;
    }

    /**
     * Holds a press until the launcher answers it; false, and nothing sent, while the same press waits.
     * {@code done} is the people note shown when it goes through.
     */
    public boolean pressed(String reply, String id, String who, String conversation, String done) {
        if (presses.putIfAbsent(reply + "\n" + id, new Press(who == null ? "" : who, conversation, done)) != null)
            return false;
        revision++;
        return true;
    }

    public boolean pressing(String reply, String id) { return presses.containsKey(reply + "\n" + id); }

    /** The press could not be sent: it is let go and said to have failed. */
    public void pressFailed(String reply, String id, long now) {
        Press p = presses.remove(reply + "\n" + id);
        if (p != null) pressEnded(p, false, null, now);
    }

    public HostView host() { return host; }

    /** Forgets the mirrored host view, so the next one counts as new. */
    public void hostEnded() {
        host = null;
        revision++;
    }

    /** The quote a reply to this line carries. */
    public static Reply quoteOf(ChatLine line) {
        return new Reply(line.sid, line.id, line.from, line.mine, line.text, line.sticker, false, false);
    }

    /** Our latest line that the other side's read mark ({@code seen}, a sid) covers, or null. */
    public static ChatLine seenLine(List<ChatLine> lines, long seen) {
        if (seen <= 0) return null;
        ChatLine out = null;
        for (ChatLine l : lines) if (l.mine && l.sid > 0 && l.sid <= seen) out = l;
        return out;
    }

    /** The oldest of the last {@code unread} lines from others: the new-messages divider sits above it. */
    public static ChatLine firstUnread(List<ChatLine> lines, int unread) {
        ChatLine out = null;
        int n = 0;
        for (int i = lines.size() - 1; i >= 0 && n < unread; i--) {
            if (lines.get(i).mine) continue;
            out = lines.get(i);
            n++;
        }
        return out;
    }

    /** A sticker reference: up to 64 letters, digits and {@code : _ - .}. */
    public static boolean stickerRef(String s) {
        if (s == null || s.isEmpty() || s.length() > MAX_ID) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || ":_-.".indexOf(c) >= 0))
                return false;
        }
        return true;
    }

    private void putFriends(JsonObject frame) {
        List<Friend> next = new ArrayList<>();
        Map<String, Friend> byId = new HashMap<>();
        Map<String, More> extra = new HashMap<>();
        for (JsonObject f : objects(arr(frame, FRIENDS), MAX_ITEMS)) {
            String id = id(f, ID);
            if (id.isEmpty() || byId.containsKey(id)) continue;
            Map<String, String> crews = new HashMap<>();
            JsonObject places = obj(f, CREWS);
            if (places != null) for (Map.Entry<String, JsonElement> e : places.entrySet())
                if (e.getValue().isJsonPrimitive() && crews.size() < MAX_ITEMS) crews.put(e.getKey(), e.getValue().getAsString());
            Friend friend = new Friend(id, name(f, NAME), word(f, BADGE, null), (int) Protocol.num(f, MARKS, 0),
                    word(f, WHERE, "offline"), Protocol.bool(f, DND, false), word(f, HOST, null),
                    Protocol.bool(f, ON_PROJECTS, false), Protocol.bool(f, JOINABLE, false), word(f, SEEN, null),
                    Protocol.num(f, SINCE, 0), Protocol.bool(f, FAV, false), Protocol.bool(f, ALERT, false),
                    word(f, GROUP, null), Collections.unmodifiableMap(crews));
            next.add(friend);
            byId.put(id, friend);
            JsonObject w = obj(f, WORLD);
            String real = name(f, REAL_NAME);
            extra.put(id, new More(real.isEmpty() ? null : real, Protocol.bool(f, DISCORD, false),
                    Protocol.bool(f, LIVE, false),
                    w == null ? null : new WorldMark(count(w, GUESTS), count(w, MAX)), Protocol.num(f, INVITED, 0)));
        }
        friends = List.copyOf(next);
        friendById = Collections.unmodifiableMap(byId);
        more = Collections.unmodifiableMap(extra);
        List<Group> g = new ArrayList<>();
        for (JsonObject o : objects(arr(frame, GROUPS), MAX_ITEMS)) g.add(new Group(id(o, ID), name(o, NAME)));
        groups = List.copyOf(g);
    }

    private void putCrews(JsonObject frame) {
        List<Invite> inv = new ArrayList<>();
        for (JsonObject o : objects(arr(frame, INVITES), MAX_ITEMS))
            inv.add(new Invite(id(o, CREW), name(o, NAME), name(o, FROM), id(o, BY)));
        invites = List.copyOf(inv);
        List<Ask> ask = new ArrayList<>();
        for (JsonObject o : objects(arr(frame, ASKS), MAX_ITEMS))
            ask.add(new Ask(id(o, CREW), id(o, ID), name(o, NAME), name(o, CREW_NAME)));
        asks = List.copyOf(ask);
        List<CrewTarget> targets = new ArrayList<>();
        for (JsonObject o : objects(arr(frame, TARGETS), MAX_ITEMS))
            targets.add(new CrewTarget(id(o, ID), name(o, NAME), Protocol.bool(o, FULL, false)));
        inviteCrews = List.copyOf(targets);
        Map<String, CrewRights> r = new HashMap<>();
        Set<String> call = new HashSet<>();
        Map<String, Long> plan = new HashMap<>();
        for (JsonObject o : objects(arr(frame, RIGHTS), MAX_ITEMS)) {
            String crew = id(o, CREW);
            Map<String, MateRights> mates = new HashMap<>();
            JsonObject m = obj(o, MATES);
            if (m != null) for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                if (!e.getValue().isJsonObject() || mates.size() >= MAX_ITEMS) continue;
                JsonObject one = e.getValue().getAsJsonObject();
                mates.put(e.getKey(), new MateRights(Protocol.bool(one, MODERATOR, false), Protocol.bool(one, KICK, false)));
            }
            r.put(crew, new CrewRights(crew, Protocol.bool(o, ROLES, false), Protocol.bool(o, LEAD, false),
                    Collections.unmodifiableMap(mates)));
            if (Protocol.bool(o, CALL, false)) call.add(crew);
            if (Protocol.bool(o, PLAN, false)) plan.put(crew, Protocol.num(o, PLAN_FROM, 0));
        }
        rights = Collections.unmodifiableMap(r);
        callable = Set.copyOf(call);
        planFrom = Collections.unmodifiableMap(plan);
        Set<String> discord = new HashSet<>();
        Set<String> projects = new HashSet<>();
        for (JsonObject o : objects(arr(frame, MATES), MAX_ITEMS)) {
            if (Protocol.bool(o, DISCORD, false)) discord.add(id(o, ID));
            if (Protocol.bool(o, ON_PROJECTS, false)) projects.add(id(o, ID));
        }
        mateDiscord = Set.copyOf(discord);
        mateOnProjects = Set.copyOf(projects);
    }

    /** The conversations in display order; what belonged to one no longer listed is let go. */
    private void putConversations(JsonObject frame) {
        List<Conversation> next = new ArrayList<>();
        Map<String, Conversation> byId = new HashMap<>();
        Map<String, Place> where = new HashMap<>();
        for (JsonObject c : objects(arr(frame, CONVERSATIONS), MAX_ITEMS)) {
            String id = id(c, ID);
            if (id.isEmpty() || byId.containsKey(id)) continue;
            String crew = word(c, CREW, null);
            Conversation conv = new Conversation(id, name(c, TITLE), crew != null, count(c, UNREAD),
                    Protocol.bool(c, WRITABLE, true), count(c, SLOW), Protocol.bool(c, MUTED, false),
                    Protocol.id(c, SEEN));
            next.add(conv);
            byId.put(id, conv);
            where.put(id, new Place(crew, word(c, FRIEND, null), Protocol.num(c, SLOW_UNTIL, 0)));
        }
        conversations = List.copyOf(next);
        conversationById = Collections.unmodifiableMap(byId);
        places = Collections.unmodifiableMap(where);
        lines.keySet().retainAll(byId.keySet());
        arrivals.keySet().retainAll(byId.keySet());
        typing.keySet().retainAll(byId.keySet());
    }

    /** The conversation's lines as the launcher holds them, keeping the objects already shown and our unsent ones. */
    private void putHistory(JsonObject frame) {
        String conv = id(frame, CONV);
        if (conv.isEmpty()) return;
        List<ChatLine> old = lines.getOrDefault(conv, List.of());
        List<ChatLine> next = new ArrayList<>();
        for (JsonObject o : objects(arr(frame, LINES), MAX_ITEMS)) {
            if (!drawable(o)) continue;
            long sid = Protocol.id(o, SID);
            String id = word(o, ID, null);
            String cid = word(o, CID, null);
            ChatLine line = null;
            for (ChatLine l : old) {
                if (sid > 0 && l.sid == sid || id != null && id.equals(l.id) || cid != null && cid.equals(l.clientId)) {
                    line = l;
                    break;
                }
            }
            if (line == null || next.contains(line)) line = new ChatLine();
            putLine(line, o);
            next.add(line);
        }
        for (ChatLine l : old) if (l.pending && !next.contains(l)) next.add(l);
        while (next.size() > MAX_LINES) next.remove(0);
        lines.put(conv, next);
        touch(conv);
    }

    private void putLine(ChatLine line, JsonObject o) {
        line.pending = false;
        line.failed = false;
        line.failure = null;
        line.clientId = word(o, CID, line.clientId);
        line.id = word(o, ID, null);
        line.sid = Protocol.id(o, SID);
        line.at = Protocol.num(o, AT, 0);
        line.mine = Protocol.bool(o, MINE, false);
        line.from = name(o, FROM);
        line.by = word(o, BY, null);
        line.badge = word(o, BADGE, null);
        line.marks = (int) Protocol.num(o, MARKS, 0);
        line.text = text(o);
        line.sticker = sticker(o);
        JsonObject r = obj(o, REPLY);
        line.reply = r == null ? null : new Reply(Protocol.id(r, SID), word(r, ID, null), name(r, FROM),
                Protocol.bool(r, MINE, false), text(r), sticker(r), Protocol.bool(r, MISSING, false),
                Protocol.bool(r, DELETED, false));
        line.reactions = reactionsOf(arr(o, REACTIONS));
        line.links = linksOf(arr(o, LINKS), line.text);
        line.card = cardOf(obj(o, CARD));
        line.deleted = Protocol.bool(o, DELETED, false);
        line.removed = Protocol.bool(o, REMOVED, false);
        line.edited = Protocol.bool(o, EDITED, false);
        line.ignored = Protocol.bool(o, IGNORED, false);
        line.mention = Protocol.bool(o, MENTION, false);
        line.failureRule = null;
    }

    /** A press or a person action was answered. */
    private void putResult(JsonObject frame, long now) {
        String reply = id(frame, REPLY);
        String id = id(frame, ID);
        boolean ok = Protocol.bool(frame, OK, false);
        String key = word(frame, KEY, null);
        if (reply.equals("request")) answering.remove(id);
        Press press = presses.remove(reply + "\n" + id);
        if (press != null) {
            pressEnded(press, ok, key, now);
            return;
        }
        Action action = actions.remove(id);
        if (action == null) return;
        if (!ok || key != null)
            personNote = new PersonNote(key != null ? key : "failed", action.who, action.effect, null, !ok, now);
    }

    private void pressEnded(Press p, boolean ok, String key, long now) {
        if (ok && key == null) key = p.done;
        if (!ok && key == null) key = "failed";
        if (key == null) return;
        if (!ok && p.conversation != null) note = new Note(p.conversation, key, now);
        else personNote = new PersonNote(key, p.who, null, null, !ok, now);
        revision++;
    }

    private ChatLine lineOf(JsonObject frame) {
        List<ChatLine> list = lines.get(id(frame, CONV));
        if (list == null) return null;
        long sid = Protocol.id(frame, SID);
        String id = word(frame, ID, null);
        for (ChatLine l : list) if (sid > 0 ? l.sid == sid : id != null && id.equals(l.id)) return l;
        return null;
    }

    private void touch(String conversation) {
        lineRevisions.merge(conversation, 1, Integer::sum);
        revision++;
    }

    private More more(String id) { return id == null ? null : more.get(id); }

    private static ChatLine byClientId(List<ChatLine> list, String cid) {
        if (cid == null) return null;
        for (ChatLine l : list) if (cid.equals(l.clientId)) return l;
        return null;
    }

    private static boolean listed(List<Request> list, String id) {
        for (Request r : list) if (r.id.equals(id)) return true;
        return false;
    }

    private static List<Request> requestsOf(JsonArray list) {
        List<Request> out = new ArrayList<>();
        for (JsonObject o : objects(list, MAX_ITEMS)) {
            String id = id(o, ID);
            if (!id.isEmpty()) out.add(new Request(id, name(o, NAME)));
        }
        return List.copyOf(out);
    }

    private static List<Reaction> reactionsOf(JsonArray list) {
        List<Reaction> out = new ArrayList<>();
        for (JsonObject o : objects(list, MAX_ITEMS)) {
            String emoji = Protocol.str(o, REACT_EMOJI, "");
            String shown = Protocol.plain(emoji, 8);
            if (shown.isEmpty()) continue;
            out.add(new Reaction(emoji, shown, count(o, COUNT), Protocol.bool(o, MINE, false),
                    strings(arr(o, WHO), MAX_ITEMS)));
        }
        return List.copyOf(out);
    }

    /** The links that stand in the text, in its order. */
    private static List<Link> linksOf(JsonArray list, String text) {
        List<Link> out = new ArrayList<>();
        int from = 0;
        for (JsonObject o : objects(list, MAX_ITEMS)) {
            String url = Protocol.str(o, URL, "");
            int at = url.isEmpty() || text == null ? -1 : text.indexOf(url, from);
            if (at < 0) continue;
            out.add(new Link(url, Protocol.bool(o, TRUSTED, false)));
            from = at + url.length();
        }
        return List.copyOf(out);
    }

    private static Card cardOf(JsonObject o) {
        return o == null ? null : new Card(name(o, SITE), Protocol.plain(Protocol.str(o, TITLE, ""), MAX_MESSAGE_CHARS));
    }

    /** A message's text, or null when it has none. */
    private static String text(JsonObject o) {
        String text = Protocol.plain(Protocol.str(o, TEXT, ""), MAX_MESSAGE_CHARS);
        return text.isEmpty() ? null : text;
    }

    /** Whether a line can be drawn: deleted, or carrying text or a sticker ref. */
    private static boolean drawable(JsonObject o) {
        return Protocol.bool(o, DELETED, false) || text(o) != null || sticker(o) != null;
    }

    private static String sticker(JsonObject o) {
        String s = Protocol.str(o, STICKER, null);
        return stickerRef(s) ? s : null;
    }

    private static List<JsonObject> objects(JsonArray list, int max) {
        if (list == null) return List.of();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list) if (e.isJsonObject() && out.size() < max) out.add(e.getAsJsonObject());
        return out;
    }

    /** The string entries, each made plain, at most {@code max} of them. */
    private static List<String> strings(JsonArray list, int max) {
        if (list == null) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement e : list) {
            if (out.size() >= max) break;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(Protocol.plain(e.getAsString(), MAX_NAME_CHARS));
        }
        return List.copyOf(out);
    }

    private static int count(JsonObject o, String k) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Protocol.num(o, k, 0))); }
    private static String name(JsonObject o, String k) { return Protocol.plain(Protocol.str(o, k, ""), MAX_NAME_CHARS); }
    private static String id(JsonObject o, String k) { return Protocol.plain(Protocol.str(o, k, ""), MAX_ID); }
    private static String word(JsonObject o, String k, String def) { String v = id(o, k); return v.isEmpty() ? def : v; }
    /** The value when the list has it, else the list's first. */
    private static String oneOf(JsonObject o, String k, List<String> known) { String v = id(o, k); return known.contains(v) ? v : known.get(0); }
    private static JsonObject obj(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    private static JsonArray arr(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : null; }
}
