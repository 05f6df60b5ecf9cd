package gg.melnonix.overlay.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.Protocol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Voice call state as the site reports it, held for the overlay to draw. Every value read from a frame is
 * trimmed and capped in count.
 */
public final class VoiceState {
    /** The volume levels offered, as percents. */
    public static final int[] VOLUME_STEPS = {25, 50, 75, 100, 125, 150, 200};
    /** How loud any one of them may be made, as a percent. */
    public static final int MAX_VOLUME = 200;

    /* Caps on what a frame may carry. */
    static final int MAX_PEOPLE = 64;
    static final int MAX_WITH = 4;
    static final int MAX_NOTICES = 4;
    static final int MAX_ID = 64;
    static final int MAX_CREWS = 10;
    static final int MAX_CREW_ROOMS = 8;
    static final int MAX_SHARES = 4;
    /** Longest thumbnail base64 that is decoded. */
    static final int MAX_THUMB_CHARS = 240000;

    public record Person(String id, String name, String role, boolean mute, boolean deaf,
                         boolean mutedByModerator, String quality, boolean speaking, int volume,
                         boolean mutedForMe, boolean canMute, boolean canKick, boolean canMod) {
        public boolean leader() { return "leader".equals(role); }
        public boolean moderator() { return "moderator".equals(role); }
        /** Whether their connection quality is anything but good. */
        public boolean weak() { return !"good".equals(quality); }
        /** Same person, talking or not. */
        Person speaking(boolean now) {
            // Returns the same instance when nothing changes, so a speaking frame only allocates
            // for people whose state flipped.
            return now == speaking ? this : new Person(id, name, role, mute, deaf, mutedByModerator,
                    quality, now, volume, mutedForMe, canMute, canKick, canMod);
        }
    }

    public record Me(String role, boolean mute, boolean deaf, boolean mutedByModerator, boolean talking,
                     String quality, boolean needsKey) {
        /** Muted, deafened, or held off. */
        public boolean micOff() { return mute || deaf || closed(); }
        /** Whether the mic is held off: muted by a moderator, or waiting for a key. */
        public boolean closed() { return mutedByModerator || needsKey; }
        public boolean weak() { return !"good".equals(quality); }
        /** Same state, talking or not. */
        Me talking(boolean now) {
            return now == talking ? this : new Me(role, mute, deaf, mutedByModerator, now, quality, needsKey);
        }
    }

    public record Named(String id, String name) {}

    public record Ring(String room, String from, String name, List<String> with, long until) {}

    public record Room(String id, String kind, String name, boolean general, String crew, String phase, int max,
                       Me me, List<Person> people, List<Named> ringing) {
        public boolean crewRoom() { return "crew".equals(kind); }
        public boolean joining() { return "joining".equals(phase); }
        public boolean reconnecting() { return "reconnecting".equals(phase); }
        public Person person(String id) {
            for (Person p : people) if (p.id.equals(id)) return p;
            return null;
        }
        /** Us, the people here and the people still being rung, against what the room may hold. */
        public boolean full() { return people.size() + 1 + ringing.size() >= max; }
    }

    /** A talk room in a crew. The general room carries no name. */
    public record CrewRoom(String id, String name, boolean general, List<Named> people, int max, boolean full) {}

    /** One crew's rooms, keyed by the conversation, and whether a room may be added. */
    public record CrewRooms(String crew, String conv, List<CrewRoom> rooms, boolean add) {}

    /** A notice for the bubble to show. */
    public record Notice(String kind, String reason, String name) {}

    /** The answer to an act that was asked for. */
    public record Result(String act, boolean ok, String reason, String who) {}

    /** One of our own shares. {@code st} and {@code hold} are empty unless the site sent a known value. */
    public record MyShare(int n, String kind, boolean live, int watchers, String st, String hold) {
        public boolean game() { return "game".equals(kind); }
        public boolean paused() { return "paused".equals(hold); }
    }

    /** Someone else's share in this room. */
    public record LiveShare(String person, int n, String kind, int watchers, long th, String st) {
        public boolean held() { return "hold".equals(st); }
        public boolean minimized() { return "min".equals(st); }
    }

    /** A thumbnail answer for a person: an image, locked, or none. {@code at} orders the answers. */
    public record Thumb(String person, String kind, byte[] picture, int at) {
        public boolean image() { return "image".equals(kind) && picture != null && picture.length > 0; }
        public boolean locked() { return "locked".equals(kind); }
    }

    /** What can be offered to a friend against the call we are in. */
    public enum Offer { NONE, CALL, INVITE, RINGING, FULL }

    /** Localized words used when naming a call. */
    public interface Words {
        String general();
        String justYou();
        String someone();
        /** The first names and how many more were left out. */
        String more(String first, int over);
    }

    private boolean heard;
    private boolean on;
    private Room room;
    private Named calling;
    private List<Ring> rings = List.of();
    private List<CrewRooms> crews = List.of();
    private boolean sound;
    private int volumeMax = MAX_VOLUME;
    private int revision;
    /** Bumped only when who is talking (or whether we are) changes. */
    private int speakingRevision;
    private final Deque<Notice> notices = new ArrayDeque<>();
    private Result result;
    private String shareGame = "";
    private String shareWhy = "";
    private List<MyShare> myShares = List.of();
    private boolean shareEdit;
    private Set<String> sharing = Set.of();
    private Map<String, LiveShare> liveShares = Map.of();
    private final Map<String, Thumb> thumbs = new HashMap<>();
    private Map<String, String> crewLive = Map.of();
    private int thumbAnswers;

    /** Returns whether the frame's type was one of ours. */
    public boolean apply(JsonObject frame) {
        switch (Protocol.type(frame)) {
            case "voice" -> putView(frame);
            case "voice-speaking" -> {
                putSpeaking(frame);
                // Speaking frames bump only speakingRevision and return before revision++, so
                // views keyed on revision do not rebuild on every talk change.
                speakingRevision++;
                return true;
            }
            case "voice-notice" -> {
                String kind = id(frame, "kind");
                // A notice with no kind is dropped but still reported as ours, and revision is not
                // bumped.
                if (kind.isEmpty()) return true;
                // Only the newest MAX_NOTICES are kept; the oldest unread notice is dropped first.
                if (notices.size() >= MAX_NOTICES) notices.removeFirst();
                notices.addLast(new Notice(kind, id(frame, "reason"), name(frame, "name")));
            }
            case "voice-result" -> result = new Result(id(frame, "act"),
                    Protocol.bool(frame, "ok", false), id(frame, "reason"), id(frame, "who"));
            case "voice-crews" -> {
                crews = crewsOf(arr(frame, "crews"));
                crewLive = crewLiveOf(arr(frame, "crews"));
            }
            case "voice-share" -> putShare(frame);
            case "voice-thumb" -> putThumb(frame);
            default -> { return false; }
        }
        revision++;
        return true;
    }

    /** Forgets everything heard. */
    public void clear() {
        // Returns without bumping revision when nothing has been heard, so repeated clears do not
        // force a redraw.
        if (!heard && room == null && rings.isEmpty() && notices.isEmpty() && result == null
                && crews.isEmpty() && shareGame.isEmpty() && myShares.isEmpty() && sharing.isEmpty()) return;
        shareGame = "";
        shareWhy = "";
        myShares = List.of();
        shareEdit = false;
        sharing = Set.of();
        liveShares = Map.of();
        thumbs.clear();
        crewLive = Map.of();
        heard = false;
        on = false;
        room = null;
        calling = null;
        rings = List.of();
        crews = List.of();
        sound = false;
        volumeMax = MAX_VOLUME;
        notices.clear();
        result = null;
        revision++;
    }

    public int revision() { return revision; }
    public int speakingRevision() { return speakingRevision; }
    public boolean heard() { return heard; }
    public boolean on() { return on; }
    public Room room() { return room; }
    public boolean inRoom() { return room != null; }
    public Named calling() { return calling; }

    /** Rings that have not run out by {@code now}. */
    public List<Ring> rings(long now) {
        // The stored empty list is returned as is; otherwise a fresh list is built. A ring whose
        // until equals now counts as run out.
        if (rings.isEmpty()) return rings;
        List<Ring> out = new ArrayList<>(rings.size());
        for (Ring r : rings) if (r.until > now) out.add(r);
        return out;
    }

    /** The ring from a room, if any. */
    public Ring ring(String room) {
        for (Ring r : rings) if (r.room.equals(room)) return r;
        return null;
    }

    public boolean sound() { return sound; }
    public int volumeMax() { return volumeMax; }

    /** The crew rooms for a conversation, or null when voice is off or none are known. */
    public CrewRooms crewRooms(String conv) {
        // Crew rooms are hidden while voice is off, even though the crew frame is still stored.
        if (!on || conv == null) return null;
        for (CrewRooms c : crews) if (c.conv.equals(conv)) return c;
        return null;
    }

    /** Whether we are in the room with this id. */
    public boolean inRoom(String id) {
        return room != null && id != null && room.id.equals(id);
    }

    /** Who is speaking in our room right now. */
    public Set<String> speakers() {
        if (room == null) return Set.of();
        Set<String> out = new HashSet<>();
        for (Person p : room.people) if (p.speaking) out.add(p.id);
        return out;
    }

    public String shareGame() { return shareGame; }
    public String shareWhy() { return shareWhy; }
    public List<MyShare> myShares() { return myShares; }
    public boolean shareEdit() { return shareEdit; }

    /** Whether any of our shares is live. */
    public boolean live() {
        for (MyShare m : myShares) if (m.live) return true;
        return false;
    }

    public int watchers() {
        int out = 0;
        for (MyShare m : myShares) out += m.watchers;
        return out;
    }

    /** Whether this person is sharing here. */
    public boolean sharing(String id) { return id != null && sharing.contains(id); }

    /** Their share, if they are sharing here. */
    public LiveShare liveShare(String id) { return id == null ? null : liveShares.get(id); }

    /** The crew room a person marked live is in, if any. */
    public String crewLiveRoom(String person) { return person == null ? null : crewLive.get(person); }

    /** The crew room with this id, from any crew. */
    public CrewRoom crewRoom(String id) {
        // The first crew that lists the id wins.
        for (CrewRooms entry : crews) for (CrewRoom room : entry.rooms) if (room.id.equals(id)) return room;
        return null;
    }

    /** The latest thumbnail answer for a person. */
    public Thumb thumb(String person) { return person == null ? null : thumbs.get(person); }

    public void dropThumb(String person) {
        if (person != null) thumbs.remove(person);
    }

    /**
     * Notices come out oldest first; null once none remain.
     */
    public Notice takeNotice() { return notices.pollFirst(); }
    /**
     * A result is handed out once, and the next call returns null until another arrives.
     */
    public Result takeResult() { Result r = result; result = null; return r; }

    /** What can be offered to this friend, read against the call we are in. */
    public Offer offer(String friendId, String presence) {
        // The checks run in this order: calling them, then not in a room, then already here, then
        // being rung. Crew rooms never offer an invite.
        if (!on || presence == null || friendId == null) return Offer.NONE;
        // We are already calling them.
        if (calling != null && calling.id.equals(friendId)) return Offer.RINGING;
        if (room == null) return Offer.CALL;
        if (room.person(friendId) != null) return Offer.NONE;
        for (Named r : room.ringing) if (r.id.equals(friendId)) return Offer.RINGING;
        if (room.crewRoom()) return Offer.NONE;
        return room.full() ? Offer.FULL : Offer.INVITE;
    }

    /** The volume steps up to {@code max}, with the current level slotted in where it falls. */
    public static List<Integer> volumeChoices(int current, int max) {
        // For example, current 90 with max 150 gives 25, 50, 75, 90, 100, 125, 150. Current 100 is
        // not listed twice. Current 180 with max 200 lands between 150 and 200.
        List<Integer> out = new ArrayList<>(VOLUME_STEPS.length + 1);
        // A current level outside 0..max is not added.
        boolean placed = current < 0 || current > max;
        for (int step : VOLUME_STEPS) {
            if (step > max) break;
            if (!placed && current < step) { out.add(current); placed = true; }
            if (step == current) placed = true;
            out.add(step);
        }
        // A level above every step kept (but not above max) goes last.
        if (!placed) out.add(current);
        return out;
    }

    /** The name, or the word for someone when it is blank. */
    public static String shown(String name, Words words) {
        return name == null || name.isEmpty() ? words.someone() : name;
    }

    /** Up to three names joined, or the first two and a count of the rest. */
    public static String names(List<String> names, Words words) {
        if (names.size() <= 3) return String.join(", ", names);
        // For example, five names give the first two and a count of 3.
        return words.more(String.join(", ", names.subList(0, 2)), names.size() - 2);
    }

    /**
     * What a call is called: general for the general room, else the room's own name, else who is in it, else
     * who we are calling, else just us.
     */
    public static String title(Room room, Named calling, Words words) {
        // The general room uses the general word even when it carries a name.
        if (room.general) return words.general();
        if (room.name != null && !room.name.isEmpty()) return room.name;
        if (!room.people.isEmpty()) {
            List<String> names = new ArrayList<>(room.people.size());
            for (Person p : room.people) names.add(shown(p.name, words));
            return names(names, words);
        }
        if (calling != null) return shown(calling.name, words);
        return words.justYou();
    }

    private void putView(JsonObject frame) {
        on = Protocol.bool(frame, "on", false);
        sound = Protocol.bool(frame, "sound", false);
        // The site's cap is held to 100..200, so volume choices always reach at least 100.
        volumeMax = (int) Math.max(MAX_VOLUME / 2, Math.min(MAX_VOLUME,
                Protocol.num(frame, "volumeMax", MAX_VOLUME)));
        JsonObject r = obj(frame, "room");
        room = r == null ? null : roomOf(r);
        JsonObject c = obj(frame, "calling");
        calling = c == null ? null : named(c);
        List<Ring> next = new ArrayList<>();
        JsonArray list = arr(frame, "rings");
        if (list != null) for (JsonElement e : list) {
            // continue, not break: the rest of the list is still walked, but nothing more is added
            // once the cap is hit.
            if (!e.isJsonObject() || next.size() >= MAX_PEOPLE) continue;
            JsonObject o = e.getAsJsonObject();
            String id = id(o, "room");
            if (id.isEmpty()) continue;
            next.add(new Ring(id, id(o, "from"), name(o, "name"),
                    strings(arr(o, "with"), MAX_WITH, Protocol.MAX_NAME_CHARS),
                    Protocol.num(o, "until", 0)));
        }
        rings = Collections.unmodifiableList(next);
        // Heard stays false until voice is on, a room exists or a ring is live; clear() relies on
        // this.
        heard = on || room != null || !rings.isEmpty();
    }

    private static Room roomOf(JsonObject r) {
        JsonObject m = obj(r, "me");
        // With no "me" object we count as a plain member with good quality and nothing held off.
        Me me = m == null ? new Me("member", false, false, false, false, "good", false)
                : new Me(word(m, "role", "member"), Protocol.bool(m, "mute", false),
                Protocol.bool(m, "deaf", false), Protocol.bool(m, "mutedByModerator", false),
                Protocol.bool(m, "talking", false), word(m, "quality", "good"), Protocol.bool(m, "needsKey", false));
        List<Person> people = new ArrayList<>();
        JsonArray list = arr(r, "people");
        if (list != null) for (JsonElement e : list) {
            if (!e.isJsonObject() || people.size() >= MAX_PEOPLE) continue;
            JsonObject p = e.getAsJsonObject();
            String id = id(p, "id");
            if (id.isEmpty()) continue;
            JsonObject can = obj(p, "can");
            // Volume is clamped to 0..200 and is 100 when not sent.
            int volume = (int) Math.max(0, Math.min(MAX_VOLUME, Protocol.num(p, "volume", 100)));
            people.add(new Person(id, name(p, "name"), word(p, "role", "member"),
                    Protocol.bool(p, "mute", false), Protocol.bool(p, "deaf", false),
                    Protocol.bool(p, "mutedByModerator", false), word(p, "quality", "good"),
                    Protocol.bool(p, "speaking", false), volume, Protocol.bool(p, "mutedForMe", false),
                    can != null && Protocol.bool(can, "mute", false),
                    can != null && Protocol.bool(can, "kick", false),
                    can != null && Protocol.bool(can, "mod", false)));
        }
        List<Named> ringing = new ArrayList<>();
        JsonArray out = arr(r, "ringing");
        if (out != null) for (JsonElement e : out) {
            if (!e.isJsonObject() || ringing.size() >= MAX_PEOPLE) continue;
            Named n = named(e.getAsJsonObject());
            if (!n.id.isEmpty()) ringing.add(n);
        }
        String name = name(r, "name");
        String crew = name(r, "crew");
        // An empty name or crew becomes null, which title() and crewRoom() read as "none". max is
        // held to 2..64 and is 10 when not sent.
        return new Room(id(r, "id"), word(r, "kind", "friend"), name.isEmpty() ? null : name,
                Protocol.bool(r, "general", false), crew.isEmpty() ? null : crew,
                word(r, "phase", "live"), (int) Math.max(2, Math.min(MAX_PEOPLE, Protocol.num(r, "max", 10))),
                me, Collections.unmodifiableList(people), Collections.unmodifiableList(ringing));
    }

    private void putShare(JsonObject frame) {
        String game = id(frame, "game");
        // Only "ready" and "off" are kept. The reason is read only when off, so a stale reason
        // never shows with "ready".
        shareGame = game.equals("ready") || game.equals("off") ? game : "";
        shareWhy = shareGame.equals("off") ? id(frame, "why") : "";
        shareEdit = Protocol.bool(frame, "edit", false);
        List<MyShare> mine = new ArrayList<>();
        JsonArray list = arr(frame, "mine");
        if (list != null) for (JsonElement e : list) {
            if (!e.isJsonObject() || mine.size() >= MAX_SHARES) continue;
            JsonObject o = e.getAsJsonObject();
            int n = (int) Protocol.num(o, "n", 0);
            // Our share numbers must be 1..255, and entries outside that range are skipped.
            // Others' shares are instead forced to 1 below.
            if (n <= 0 || n >= 256) continue;
            mine.add(new MyShare(n, word(o, "kind", "window"), Protocol.bool(o, "live", false),
                (int) Math.max(0, Math.min(999, Protocol.num(o, "watchers", 0))), stOf(o), holdOf(o)));
        }
        myShares = Collections.unmodifiableList(mine);
        Set<String> live = new HashSet<>();
        Map<String, LiveShare> shown = new HashMap<>();
        JsonArray others = arr(frame, "live");
        if (others != null) for (JsonElement e : others) {
            // The cap counts distinct people, since repeats add nothing to the set.
            if (!e.isJsonObject() || live.size() >= MAX_PEOPLE) continue;
            JsonObject o = e.getAsJsonObject();
            String person = id(o, "person");
            if (person.isEmpty()) continue;
            live.add(person);
            int n = (int) Protocol.num(o, "n", 1);
            // A person listed more than once keeps their first share.
            shown.putIfAbsent(person, new LiveShare(person, n > 0 && n < 256 ? n : 1,
                    word(o, "kind", "window"),
                (int) Math.max(0, Math.min(999, Protocol.num(o, "watchers", 0))),
                Math.max(0, Protocol.num(o, "th", 0)), stOf(o)));
        }
        sharing = Collections.unmodifiableSet(live);
        liveShares = Collections.unmodifiableMap(shown);
    }

    /** Only "hold" and "min" are kept; anything else reads as empty. */
    private static String stOf(JsonObject o) {
        String st = id(o, "st");
        return st.equals("hold") || st.equals("min") ? st : "";
    }

    /** Only "paused", "closed" and "game-closed" are kept; anything else reads as empty. */
    private static String holdOf(JsonObject o) {
        String hold = id(o, "hold");
        return hold.equals("paused") || hold.equals("closed") || hold.equals("game-closed") ? hold : "";
    }

    /** Keeps the latest thumbnail answer for a person. */
    private void putThumb(JsonObject frame) {
        String person = id(frame, "u");
        if (person.isEmpty()) return;
        String kind = word(frame, "kind", "none");
        byte[] picture = null;
        if (kind.equals("image")) {
            String data = Protocol.str(frame, "png", "");
            // Empty, oversized or undecodable data turns the answer into "none" instead of failing
            // the frame.
            if (data.isEmpty() || data.length() > MAX_THUMB_CHARS) { kind = "none"; }
            else try { picture = Base64.getDecoder().decode(data); }
            catch (IllegalArgumentException e) { kind = "none"; }
        } else if (!kind.equals("locked")) kind = "none";
        // Numbered so answers can be told apart in order.
        thumbs.put(person, new Thumb(person, kind, picture, ++thumbAnswers));
    }

    /** Who the site marks live in each crew room; a person keeps the first room that lists them. */
    private static Map<String, String> crewLiveOf(JsonArray list) {
        if (list == null) return Map.of();
        Map<String, String> out = new HashMap<>();
        for (JsonElement e : list) {
            JsonArray rooms = e.isJsonObject() ? arr(e.getAsJsonObject(), "rooms") : null;
            if (rooms == null) continue;
            for (JsonElement r : rooms) {
                if (!r.isJsonObject()) continue;
                String room = id(r.getAsJsonObject(), "id");
                JsonArray who = arr(r.getAsJsonObject(), "people");
                if (room.isEmpty() || who == null) continue;
                for (JsonElement p : who) {
                    if (!p.isJsonObject() || !Protocol.bool(p.getAsJsonObject(), "live", false)) continue;
                    // Once MAX_PEOPLE are marked, later live people are skipped even if the list
                    // goes on.
                    if (out.size() >= MAX_PEOPLE) continue;
                    String person = id(p.getAsJsonObject(), "id");
                    if (!person.isEmpty()) out.putIfAbsent(person, room);
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** The site sends who is talking now and we lay that over the people we already hold. */
    private void putSpeaking(JsonObject frame) {
        // Without a room, a speaking frame changes nothing, though apply() still bumps
        // speakingRevision.
        if (room == null) return;
        Set<String> ids = new HashSet<>(strings(arr(frame, "ids"), MAX_PEOPLE, MAX_ID));
        List<Person> people = new ArrayList<>(room.people.size());
        // Anyone missing from the ids stops speaking, and ids not in the room are ignored.
        for (Person p : room.people) people.add(p.speaking(ids.contains(p.id)));
        room = new Room(room.id, room.kind, room.name, room.general, room.crew, room.phase, room.max,
                room.me.talking(Protocol.bool(frame, "me", false)), Collections.unmodifiableList(people),
                room.ringing);
    }

    private static Named named(JsonObject o) {
        return new Named(id(o, "id"), name(o, "name"));
    }

    /** The rooms of each crew, capped in count. The general room carries no name. */
    private static List<CrewRooms> crewsOf(JsonArray list) {
        if (list == null) return List.of();
        List<CrewRooms> out = new ArrayList<>();
        for (JsonElement e : list) {
            if (!e.isJsonObject() || out.size() >= MAX_CREWS) continue;
            JsonObject c = e.getAsJsonObject();
            String crew = id(c, "crew");
            String conv = id(c, "conv");
            if (crew.isEmpty() || conv.isEmpty()) continue;
            List<CrewRoom> rooms = new ArrayList<>();
            JsonArray roomList = arr(c, "rooms");
            if (roomList != null) for (JsonElement r : roomList) {
                if (!r.isJsonObject() || rooms.size() >= MAX_CREW_ROOMS) continue;
                JsonObject o = r.getAsJsonObject();
                List<Named> people = new ArrayList<>();
                JsonArray who = arr(o, "people");
                if (who != null) for (JsonElement p : who) {
                    if (!p.isJsonObject() || people.size() >= MAX_PEOPLE) continue;
                    Named n = named(p.getAsJsonObject());
                    if (!n.id.isEmpty()) people.add(n);
                }
                String id = id(o, "id");
                // Rooms with no id are skipped after their people have been read.
                if (id.isEmpty()) continue;
                boolean general = Protocol.bool(o, "general", false);
                String name = name(o, "name");
                // Room size is held to 0..99; 0 when not sent.
                int max = (int) Math.max(0, Math.min(99, Protocol.num(o, "max", 0)));
                // The general room's name is dropped even if the site sends one.
                rooms.add(new CrewRoom(id, !general && !name.isEmpty() ? name : null,
                        general, Collections.unmodifiableList(people), max, Protocol.bool(o, "full", false)));
            }
            out.add(new CrewRooms(crew, conv, Collections.unmodifiableList(rooms), Protocol.bool(c, "add", false)));
        }
        return Collections.unmodifiableList(out);
    }

    /** The string entries, each made plain and trimmed to {@code chars}, at most {@code max} of them. */
    private static List<String> strings(JsonArray list, int max, int chars) {
        if (list == null) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement e : list) {
            // Non-string entries are skipped and do not count toward max.
            if (out.size() >= max) break;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
                out.add(Protocol.plain(e.getAsString(), chars));
        }
        return List.copyOf(out);
    }

    private static String name(JsonObject o, String k) { return Protocol.plain(Protocol.str(o, k, ""), Protocol.MAX_NAME_CHARS); }
    private static String id(JsonObject o, String k) { return Protocol.plain(Protocol.str(o, k, ""), MAX_ID); }
    /**
     * A value that is blank after cleaning falls back to the default, so roles and kinds are never
     * empty.
     */
    private static String word(JsonObject o, String k, String def) { String v = id(o, k); return v.isEmpty() ? def : v; }
    private static JsonObject obj(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    private static JsonArray arr(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : null; }
}
