package gg.melnonix.overlay.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The state of a publish session: which guests are connected, what stage each has reached, and which guests were removed.
 *
 * A guest walks LOGIN -> ADMITTED -> IN. Only an admitted guest has a uuid, so {@link #byUuid} and {@code joined} find no
 * one until the verified profile passed the checks.
 */
public final class HostSession {
    /**
     * max is the guest limit that check() compares against; the host is not counted.
     */
    public record Publish(String id, String mode, boolean commands, int max, String bindingKey) {}

    public enum Stage { LOGIN, ADMITTED, IN }

    public static final class Guest {
        public final GuestIdentity identity;
        /**
         * Kept as given; this class never reads it.
         */
        public final Object handle;

        private Stage stage = Stage.LOGIN;
        private String name;
        private UUID uuid;
        private boolean kicked;

        Guest(GuestIdentity identity, Object handle) {
            this.identity = identity;
            this.handle = handle;
        }

        public Stage stage() { return stage; }
        /**
         * Until hello records a name, the header's name stands in.
         */
        public String name() { return name == null ? identity.name() : name; }
        public UUID uuid() { return uuid; }
        public boolean kicked() { return kicked; }
    }

    public record Left(GuestIdentity identity, String name, boolean wasIn, boolean kicked) {}

    private final Publish publish;
    private final String hostName;
    private final GuestBindings bindings;

    /**
     * Connection numbers stay here after the connection closes, so a header cannot be used twice
     * in one session.
     */
    private final Set<Long> conns = new HashSet<>();
    /**
     * Guest ids removed for the rest of this session.
     */
    private final Set<String> removed = new HashSet<>();
    private final Map<Long, Guest> guests = new HashMap<>();
    private boolean closed;

    public HostSession(Publish publish, String hostName, GuestBindings bindings) {
        this.publish = publish;
        this.hostName = hostName;
        this.bindings = bindings;
    }

    public Publish publish() { return publish; }
    public String hostName() { return hostName; }
    public synchronized boolean closed() { return closed; }

    /**
     * Registers a guest for a verified header, or returns null when the session is closed, the header is for another
     * publish, or its connection number was already seen.
     */
    public synchronized Guest admitHeader(GuestIdentity identity, Object handle) {
        // Tested in this order so a closed session or a foreign publish id does not use up a
        // connection number.
        if (closed || !publish.id().equals(identity.id()) || !conns.add(identity.conn())) {
            return null;
        }
        Guest guest = new Guest(identity, handle);
        guests.put(identity.conn(), guest);
        return guest;
    }

    /** The current guest for this identity, or null when there is none or another identity holds its connection. */
    public synchronized Guest guest(GuestIdentity identity) {
        Guest guest = identity == null ? null : guests.get(identity.conn());
        // Another identity holding the same connection number gets null.
        return guest != null && guest.identity.equals(identity) ? guest : null;
    }

    /** Records the name the guest requested at login hello and checks it. */
    public synchronized KickText.Refusal hello(GuestIdentity identity, String requested, boolean online) {
        Guest guest = guest(identity);
        if (guest == null || closed) {
            return KickText.Refusal.CLOSED;
        }
        // Recorded even when the check below refuses, so a refusal is reported under the requested
        // name.
        guest.name = requested;
        return check(guest, requested, online);
    }

    /** Checks the verified profile; on success the guest is admitted under that name and uuid. */
    public synchronized KickText.Refusal verify(GuestIdentity identity, String name, UUID uuid, boolean online) {
        Guest guest = guest(identity);
        if (guest == null || closed) {
            return KickText.Refusal.CLOSED;
        }
        KickText.Refusal refusal = check(guest, name, online);
        if (refusal == null) {
            guest.stage = Stage.ADMITTED;
            guest.name = name;
            guest.uuid = uuid;
        }
        return refusal;
    }

    private KickText.Refusal check(Guest guest, String name, boolean online) {
        // Order matters: a removed guest hears REMOVED before any name problem, and FULL comes
        // last.
        if (removed.contains(guest.identity.guest())) {
            return KickText.Refusal.REMOVED;
        }
        // The name must be valid, equal the header's name, differ from the host's, and not be
        // online or held by another guest.
        if (!Names.valid(name) || !Names.same(name, guest.identity.name()) || Names.same(name, hostName) || online
                || nameInUse(guest, name)) {
            return KickText.Refusal.NAME;
        }
        if (bindings.check(name, guest.identity.friend()) == GuestBindings.Verdict.TAKEN) {
            return KickText.Refusal.NAME_TAKEN;
        }
        // Counts admitted guests other than this one and other connections of the same guest id.
        // With max 2 and two others admitted, the answer is FULL.
        if (admittedBesides(guest) >= publish.max()) {
            return KickText.Refusal.FULL;
        }
        return null;
    }

    /** Whether another guest past LOGIN already holds the name. A pending admission counts. */
    private boolean nameInUse(Guest self, String name) {
        for (Guest other : guests.values()) {
            // LOGIN guests hold no name, so two can ask for it at hello; whichever verifies second
            // is refused.
            if (other != self && other.stage != Stage.LOGIN && Names.same(other.name(), name)) {
                return true;
            }
        }
        return false;
    }

    private int admittedBesides(Guest self) {
        int n = 0;
        for (Guest other : guests.values()) {
            if (other != self && other.stage != Stage.LOGIN && !other.identity.guest().equals(self.identity.guest())) {
                n++;
            }
        }
        return n;
    }

    /** Marks the guest with this uuid as in the world. Returns whether the bindings changed. */
    public synchronized boolean joined(UUID uuid, long nowSeconds) {
        Guest guest = byUuid(uuid);
        if (guest == null) {
            return false;
        }
        // IN even when the bindings did not change.
        guest.stage = Stage.IN;
        return bindings.bind(guest.name(), guest.identity.friend(), nowSeconds);
    }

    public synchronized Guest byUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        for (Guest guest : guests.values()) {
            // The first guest with this uuid is returned; the map is unordered.
            if (uuid.equals(guest.uuid)) {
                return guest;
            }
        }
        return null;
    }

    /** Forgets a closed connection and returns how the guest left, or null when it was not a current guest. */
    public synchronized Left closedConnection(GuestIdentity identity) {
        Guest guest = guest(identity);
        if (guest == null) {
            return null;
        }
        // Its number stays in conns, so the header cannot be used again.
        guests.remove(identity.conn());
        return new Left(identity, guest.name(), guest.stage == Stage.IN, guest.kicked);
    }

    /** Marks a guest as removed and returns its current connections, flagged as kicked. */
    public synchronized List<Guest> remove(String guestId) {
        // Added even with no current connection, so later logins by this guest are refused.
        removed.add(guestId);
        List<Guest> out = new ArrayList<>();
        for (Guest g : guests.values()) {
            if (g.identity.guest().equals(guestId)) {
                g.kicked = true;
                out.add(g);
            }
        }
        return out;
    }

    public synchronized boolean removed(String guestId) {
        return removed.contains(guestId);
    }

    /** The host stopped sharing: nothing more is admitted, and the returned guests are the ones being kicked. */
    public synchronized List<Guest> close() {
        // A second close returns nothing, so no guest is handed back twice.
        if (closed) {
            return List.of();
        }
        closed = true;
        // Closed guests remain in the map until their connections close.
        List<Guest> out = new ArrayList<>(guests.values());
        for (Guest guest : out) {
            guest.kicked = true;
        }
        return out;
    }

    /** The guests currently in the world. */
    public synchronized List<Guest> inWorld() {
        List<Guest> out = new ArrayList<>();
        for (Guest guest : guests.values()) {
            if (guest.stage == Stage.IN) {
                out.add(guest);
            }
        }
        return out;
    }

    /** The current bindings as JSON. */
    public synchronized String bindingsJson() {
        return bindings.toJson();
    }

    /** The bindings, for the host gate that writes them. */
    synchronized GuestBindings bindings() {
        return bindings;
    }
}
