package gg.melnonix.overlay.host;

import com.mojang.authlib.GameProfile;

import gg.melnonix.overlay.compat.HostCompat;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static hooks for the host side: the open session, the gate key, and the listener that reports guests coming, going and
 * being turned away.
 */
public final class HostGate {
    /** The guest identity a channel carries once its header was verified. */
    public static final AttributeKey<GuestIdentity> IDENTITY = AttributeKey.valueOf("projects_host_identity");
    /** Set on channels the gate has handled. */
    public static final AttributeKey<Boolean> OURS = AttributeKey.valueOf("projects_host_ours");

    /**
     * Named by text rather than by class, so the log lines carry this name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay host");

    /** The disconnect keys an auth refusal comes out as. */
    private static final String UNVERIFIED = "multiplayer.disconnect.unverified_username";
    private static final String AUTH_DOWN = "multiplayer.disconnect.authservers_down";

    /** Set while the gate itself publishes or unpublishes. */
    private static final ThreadLocal<Boolean> PUBLISHING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Per thread: a hook running on another thread during the call still reads false.
     */
    private static final ThreadLocal<Boolean> UNPUBLISHING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Receives the session's events. */
    public interface Listener {
        void guestIn(HostSession session, GuestIdentity guest, String name);
        void guestOut(HostSession session, GuestIdentity guest, String name, boolean kicked);
        void refused(HostSession session, GuestIdentity guest, String name, String reason);
        void endedByGame(HostSession session, String reason);
    }

    /**
     * What the gate tells the game about an arriving login:
     *
     * <ul>
     *   <li>{@code VANILLA}: vanilla handles the login as usual.</li>
     *   <li>{@code OFFLINE}: a non-premium guest; the login continues without vanilla's auth.</li>
     *   <li>{@code REFUSE}: turned away with the line to send.</li>
     * </ul>
     */
    public enum Hello {
        VANILLA, OFFLINE, REFUSE
    }

    /**
     * Readers copy these into locals before use, so a check and the use that follows see the same
     * value.
     */
    private static volatile HostSession session;
    private static volatile byte[] gateKey;
    private static volatile Listener listener;

    /** Where the open session's bindings are written. */
    private static volatile Path bindingFile;

    /** The server the open session was published on. */
    private static volatile MinecraftServer publishedOn;

    private HostGate() {}

    public static void init(byte[] key, Listener l) {
        gateKey = key;
        listener = l;
    }

    public static HostSession session() {
        // A closed session counts as none here; hello and verify read the field directly and test
        // closed() themselves.
        HostSession s = session;
        return s != null && !s.closed() ? s : null;
    }

    public static byte[] gateKey() {
        return gateKey;
    }

    /** Sets the open session and where its bindings are written. Repeat opens overwrite both. */
    static void open(HostSession s, Path file) {
        session = s;
        bindingFile = file;
    }

    /** Records which server object the open session was published on. */
    static void markPublished(MinecraftServer server) {
        publishedOn = server;
    }

    /** Drops the session only if it is still the one given, so a newer session is not erased. */
    static void clear(HostSession s) {
        // Compared by reference, so only that exact session object is dropped.
        if (session == s) {
            session = null;
        }
    }

    static MinecraftServer publishedServer() {
        return publishedOn;
    }

    /** Whether the open session's publish is on {@code server}. */
    public static boolean publishedBy(MinecraftServer server) {
        return server != null && publishedOn == server;
    }

    public static boolean publishing() {
        return PUBLISHING.get();
    }

    public static boolean unpublishing() {
        return UNPUBLISHING.get();
    }

    /** Publishes the world, with {@link #publishing()} true for the duration of the call. */
    static boolean publish(MinecraftServer server, String mode, boolean commands, int port) {
        // Reset in finally, so an exception from the publish does not leave the flag set for later
        // calls on this thread.
        PUBLISHING.set(Boolean.TRUE);
        try {
            return HostCompat.publish(server, mode, commands, port);
        } finally {
            PUBLISHING.set(Boolean.FALSE);
        }
    }

    /** Unpublishes the world, with {@link #unpublishing()} true for the duration of the call. */
    static void unpublish(MinecraftServer server) {
        UNPUBLISHING.set(Boolean.TRUE);
        try {
            HostCompat.unpublish(server);
        } finally {
            UNPUBLISHING.set(Boolean.FALSE);
        }
        // Cleared only after the call returns, and only while it still names this server, so a
        // publish on another server is kept.
        if (publishedOn == server) {
            publishedOn = null;
        }
    }

    /** The world was unpublished by the game rather than the gate: report the ending to the listener. */
    public static void vanillaUnpublishing(MinecraftServer server) {
        HostSession s = session();
        Listener l = listener;
        // Reported before publishedOn is cleared, because publishedBy needs it.
        if (s != null && l != null && publishedBy(server)) {
            l.endedByGame(s, "player");
        }
        // Cleared even when nothing was reported, such as with no listener or no open session.
        if (publishedOn == server) {
            publishedOn = null;
        }
    }

    public static GuestIdentity identity(Channel channel) {
        return channel == null ? null : channel.attr(IDENTITY).get();
    }

    /**
     * The first answer about an arriving login, decided before vanilla's own hello checks run. On {@code REFUSE},
     * {@code refusalText[0]} holds the line to send. A plain connection asking for the host's own name is refused.
     */
    public static Hello hello(MinecraftServer server, Channel channel, String name, String[] refusalText) {
        // With no singleplayer profile there is no host name to keep for the host.
        GameProfile owner = server.getSingleplayerProfile();
        String host = owner == null ? null : owner.name();

        boolean ours = channel != null && Boolean.TRUE.equals(channel.attr(OURS).get());
        GuestIdentity guest = identity(channel);
        // A connection the gate never handled is left to vanilla, except that it may not take the
        // host's name.
        if (!ours && guest == null) {
            if (host != null && Names.same(name, host)) {
                refusalText[0] = KickText.atLogin(KickText.Refusal.NAME, null);
                return Hello.REFUSE;
            }
            return Hello.VANILLA;
        }

        HostSession s = session;
        if (guest == null || s == null || s.closed()) {
            // A handled channel without an identity, or no open session to admit it.
            refusalText[0] = KickText.atLogin(KickText.Refusal.CLOSED, null);
            return Hello.REFUSE;
        }

        // The online test uses the requested name; an online match is refused as NAME by the
        // session.
        boolean online = server.getPlayerList().getPlayerByName(name) != null;
        KickText.Refusal refusal = s.hello(guest, name, online);
        if (refusal != null) {
            refuse(s, guest, name, refusal);
            refusalText[0] = KickText.atLogin(refusal, null);
            return Hello.REFUSE;
        }
        // Premium guests still go through vanilla's auth; the others skip it.
        return guest.premium() ? Hello.VANILLA : Hello.OFFLINE;
    }

    /**
     * Checks the verified profile against the session. Returns the refusal line, or null to let the login continue.
     */
    public static String verify(MinecraftServer server, Channel channel, GameProfile claimed) {
        GuestIdentity guest = identity(channel);
        boolean ours = channel != null && Boolean.TRUE.equals(channel.attr(OURS).get());
        if (guest == null) {
            // An unhandled connection is not the gate's concern; a handled one without an identity
            // is refused.
            return ours
                    ? KickText.atLogin(KickText.Refusal.CLOSED, null)
                    : null;
        }

        HostSession s = session;
        if (s == null || s.closed()) {
            return KickText.atLogin(KickText.Refusal.CLOSED, null);
        }

        // Uses the verified name, which can differ from the name requested at hello.
        ServerPlayer current = server.getPlayerList().getPlayerByName(claimed.name());
        KickText.Refusal refusal = s.verify(guest, claimed.name(), claimed.id(), current != null);
        if (refusal != null) {
            refuse(s, guest, claimed.name(), refusal);
            return KickText.atLogin(refusal, null);
        }
        return null;
    }

    /** Reports a guest's vanilla auth failure to the listener; other disconnects are ignored. */
    public static void loginDisconnect(Channel channel, Component reason) {
        GuestIdentity guest = identity(channel);
        HostSession s = session;
        // Only translatable reasons are inspected, and only for channels with an identity while a
        // session exists.
        if (guest == null || s == null || !(reason.getContents() instanceof TranslatableContents t)) {
            return;
        }
        if (UNVERIFIED.equals(t.getKey()) || AUTH_DOWN.equals(t.getKey())) {
            HostSession.Guest g = s.guest(guest);
            // The name the session recorded is preferred; a guest no longer current falls back to
            // the header's name.
            refuseQuietly(s, guest, g == null ? guest.name() : g.name(), "auth");
        }
    }

    private static void refuse(HostSession s, GuestIdentity guest, String name, KickText.Refusal refusal) {
        // A closed session is not reported.
        String reason = switch (refusal) {
            case NAME -> "name";
            case NAME_TAKEN -> "name-taken";
            case FULL -> "full";
            case REMOVED -> "removed";
            case CLOSED -> null;
        };
        if (reason != null) {
            refuseQuietly(s, guest, name, reason);
        }
    }

    private static void refuseQuietly(HostSession s, GuestIdentity guest, String name, String reason) {
        // Only the reason word is logged, not the guest's name.
        LOG.info("A connection to the shared world was turned away ({})", reason);
        Listener l = listener;
        if (l != null) {
            l.refused(s, guest, name, reason);
        }
    }

    /** A guest connection is gone; if the guest was in the world, the listener hears it left. */
    public static void connectionClosed(HostSession s, GuestIdentity guest) {
        // Null for a connection that is no longer current; only a guest that reached IN is
        // reported as leaving.
        HostSession.Left left = s.closedConnection(guest);
        Listener l = listener;
        if (left != null && left.wasIn() && l != null) {
            l.guestOut(s, guest, left.name(), left.kicked());
        }
    }

    /**
     * A player joined the host's world. If it is an admitted guest, it is marked in the world, the bindings are saved when
     * they changed, and the listener is told.
     */
    public static void joined(MinecraftServer server, ServerPlayer player) {
        HostSession s = session();
        if (s == null) {
            return;
        }
        // Only admitted guests carry a uuid, so the host and other players stop here.
        HostSession.Guest guest = s.byUuid(player.getUUID());
        if (guest == null) {
            return;
        }

        // Milliseconds to whole seconds, e.g. 12_345_678 becomes 12_345.
        long now = System.currentTimeMillis() / 1000;
        // Written only when the bindings changed, so repeat joins do not rewrite the file.
        if (s.joined(player.getUUID(), now)) {
            writeBindings(s);
        }
        HostCompat.guestJoined(server, player, s.publish().mode());

        Listener l = listener;
        if (l != null) {
            l.guestIn(s, guest.identity, guest.name());
        }
    }

    private static void writeBindings(HostSession s) {
        Path file = bindingFile;
        // With no file set, the bindings live only in memory.
        if (file == null) {
            return;
        }
        try {
            s.bindings().save(file);
        } catch (IOException e) {
            // A failed write is only logged; the join still goes on.
            LOG.warn("Could not write the world's guest names: {}", e.getMessage());
        }
    }

    /** The published server is stopping: the listener hears the share ended because the host left the world. */
    public static void serverStopping(MinecraftServer server) {
        HostSession s = session();
        Listener l = listener;
        // Stopping only reports; closing the session waits for serverStopped.
        if (s != null && l != null && publishedBy(server)) {
            l.endedByGame(s, "left-world");
        }
    }

    /** The published server stopped: the open session is closed and dropped. */
    public static void serverStopped(MinecraftServer server) {
        // A session not published on this server is left open.
        if (publishedOn == server) {
            publishedOn = null;
            HostSession s = session;
            if (s != null) {
                // close() flags every guest as kicked; the returned list is not used here.
                s.close();
                session = null;
            }
        }
    }

    /** The world directory of a server, absolute and normalised. */
    static Path worldDir(MinecraftServer server) {
        // Normalised so that two spellings of the same directory compare equal.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }
}
