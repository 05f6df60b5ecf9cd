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
 * Vets the connections that reach the shared world while it is published, and tracks the host
 * session and the server it was published on.
 */
public final class HostGate {
    /** The vouched identity stamped on an accepted guest's connection. */
    public static final AttributeKey<GuestIdentity> IDENTITY = AttributeKey.valueOf("projects_host_identity");

    /** Marks a connection that came in through this mod's own path. */
    public static final AttributeKey<Boolean> OURS = AttributeKey.valueOf("projects_host_ours");

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay host");
    private static final String UNVERIFIED = "multiplayer.disconnect.unverified_username";
    private static final String AUTH_DOWN = "multiplayer.disconnect.authservers_down";

    /** {@code true} on the thread inside {@link #publish}. */
    private static final ThreadLocal<Boolean> PUBLISHING = ThreadLocal.withInitial(() -> false);
    /** {@code true} on the thread inside {@link #unpublish}. */
    private static final ThreadLocal<Boolean> UNPUBLISHING = ThreadLocal.withInitial(() -> false);

    /** The session in flight, set by {@link #open}. */
    private static volatile HostSession session;
    /** The gate key handed over at {@link #init}. */
    private static volatile byte[] gateKey;
    /**
     * Null until init. Every report checks it first, so events before init are dropped.
     */
    private static volatile Listener listener;
    /** Where the session's guest names are saved. */
    private static volatile java.nio.file.Path bindingFile;
    /** The server this gate published. */
    private static volatile MinecraftServer publishedOn;

    /** Told when guests come and go, are turned away, or the game ends the session. */
    public interface Listener {
        void guestIn(HostSession session, GuestIdentity guest, String name);

        void guestOut(HostSession session, GuestIdentity guest, String name, boolean kicked);

        void refused(HostSession session, GuestIdentity guest, String name, String reason);

        void endedByGame(HostSession session, String why);
    }

    /** How a login is handled: as a vanilla login, as an offline login, or refused. */
    public enum Hello {
        VANILLA,
        OFFLINE,
        REFUSE
    }

    private HostGate() {}

    /**
     * A later call replaces both values. The key array is stored as passed, not copied.
     */
    public static void init(byte[] key, Listener l) {
        gateKey = key;
        listener = l;
    }

    /** The session, if one is open. */
    public static HostSession session() {
        // Reads the volatile field once, so the closed check and the return see the same session.
        HostSession s = session;
        return s != null && !s.closed() ? s : null;
    }

    public static byte[] gateKey() {
        return gateKey;
    }

    /** Open the gate for a session whose guest names live in {@code file}. */
    static void open(HostSession s, java.nio.file.Path file) {
        // The server is not recorded here. markPublished does that separately.
        session = s;
        bindingFile = file;
    }

    /** Record that this gate published {@code server}. */
    static void markPublished(MinecraftServer server) {
        publishedOn = server;
    }

    /** Forget {@code s} if it is still the current session. */
    static void clear(HostSession s) {
        // The reference comparison means a stale session's clear cannot wipe a newer session
        // opened since.
        if (session == s) {
            session = null;
        }
    }

    static MinecraftServer publishedServer() {
        return publishedOn;
    }

    /** True iff this gate published {@code server}. */
    public static boolean publishedBy(MinecraftServer server) {
        // Null never matches, even while nothing is published.
        return server != null && publishedOn == server;
    }

    /** {@code true} only on the thread inside {@link #publish}. */
    public static boolean publishing() {
        return PUBLISHING.get();
    }

    /** {@code true} only on the thread inside {@link #unpublish}. */
    public static boolean unpublishing() {
        return UNPUBLISHING.get();
    }

    /** Publish the server under the publishing marker. */
    static boolean publish(MinecraftServer server, String mode, boolean commands, int port) {
        // The flag is per thread, so only code running inside this call sees it. The finally block
        // resets it even when publishing throws.
        PUBLISHING.set(true);
        try {
            return HostCompat.publish(server, mode, commands, port);
        } finally {
            PUBLISHING.set(false);
        }
    }

    /** Unpublish the server under the unpublishing marker. */
    static void unpublish(MinecraftServer server) {
        UNPUBLISHING.set(true);
        try {
            HostCompat.unpublish(server);
        } finally {
            UNPUBLISHING.set(false);
        }
    }

    /** The game is unpublishing {@code server}: report the session's end and forget the server. */
    public static void vanillaUnpublishing(MinecraftServer server) {
        // The end is reported before publishedOn is cleared, because publishedBy would be false
        // afterwards.
        HostSession s = session();
        Listener l = listener;
        if (s != null && l != null && publishedBy(server)) {
            l.endedByGame(s, "player");
        }
        // This is cleared even with no session or listener, so the server is no longer treated as
        // published by this gate.
        if (publishedOn == server) {
            publishedOn = null;
        }
    }

    /** An accepted guest's vouched identity, {@code null} for everyone else. */
    public static GuestIdentity identity(Channel channel) {
        return channel == null ? null : channel.attr(IDENTITY).get();
    }

    /**
     * Decide how a login under {@code requested} is handled. A plain connection is refused only when
     * it asks for the host's own name; a guest must pass the session's check. On refusal the kick
     * text is put in {@code refusalText[0]}.
     */
    public static Hello hello(MinecraftServer server, Channel channel, String requested, String[] refusalText) {
        GameProfile owner = server.getSingleplayerProfile();
        String hostName = owner == null ? null : owner.name();
        // An unset attribute reads as null, which counts as false here.
        boolean ours = channel != null && Boolean.TRUE.equals(channel.attr(OURS).get());
        GuestIdentity identity = identity(channel);
        // A connection that neither came through this mod's path nor carries an identity is a
        // normal login. It is refused only when it claims the host's name.
        if (!ours && identity == null) {
            if (hostName != null && Names.same(requested, hostName)) {
                refusalText[0] = KickText.atLogin(KickText.Refusal.NAME, null);
                return Hello.REFUSE;
            }
            return Hello.VANILLA;
        }
        HostSession s = session;
        // A connection marked as ours without an identity, or one arriving with no open session,
        // is refused as closed. The refusal is not reported.
        if (identity == null || s == null || s.closed()) {
            refusalText[0] = KickText.atLogin(KickText.Refusal.CLOSED, null);
            return Hello.REFUSE;
        }
        // The session needs to know whether the name is already in the world, so it can spot a
        // clash with a player who is online.
        boolean online = server.getPlayerList().getPlayerByName(requested) != null;
        KickText.Refusal why = s.hello(identity, requested, online);
        if (why != null) {
            refuse(s, identity, requested, why);
            refusalText[0] = KickText.atLogin(why, null);
            return Hello.REFUSE;
        }
        // A premium guest goes through the normal authenticated login. Everyone else is let in
        // offline.
        return identity.premium() ? Hello.VANILLA : Hello.OFFLINE;
    }

    /** Check a guest's authenticated profile. Returns the kick reason, or {@code null} to proceed. */
    public static String verify(MinecraftServer server, Channel channel, GameProfile profile) {
        GuestIdentity identity = identity(channel);
        boolean ours = channel != null && Boolean.TRUE.equals(channel.attr(OURS).get());
        // Plain connections pass with null. A connection from this mod's path that lacks an
        // identity is refused.
        if (identity == null) return ours ? KickText.atLogin(KickText.Refusal.CLOSED, null) : null;
        HostSession s = session;
        if (s == null || s.closed()) return KickText.atLogin(KickText.Refusal.CLOSED, null);
        boolean online = server.getPlayerList().getPlayerByName(profile.name()) != null;
        KickText.Refusal why = s.verify(identity, profile.name(), profile.id(), online);
        if (why != null) {
            refuse(s, identity, profile.name(), why);
            return KickText.atLogin(why, null);
        }
        return null;
    }

    /** A guest's login was dropped; an authentication failure is reported as a refusal. */
    public static void loginDisconnect(Channel channel, net.minecraft.network.chat.Component reason) {
        GuestIdentity identity = identity(channel);
        HostSession s = session;
        if (identity == null || s == null) return;
        // Only the two authentication-failure kick keys are reported. Other drop reasons pass
        // silently here.
        if ((Object) reason.getContents() instanceof TranslatableContents t
                && ("multiplayer.disconnect.unverified_username".equals(t.getKey())
                || "multiplayer.disconnect.authservers_down".equals(t.getKey()))) {
            HostSession.Guest g = s.guest(identity);
            // Falls back to the identity's own name when the session holds no guest for it.
            refuseQuietly(s, identity, g == null ? identity.name() : g.name(), "auth");
        }
    }

    /** Report a refusal; a closed session is not reported. */
    private static void refuse(HostSession s, GuestIdentity identity, String name, KickText.Refusal why) {
        // CLOSED maps to null, so that refusal still gets kick text but is never reported to the
        // listener.
        String reason = switch (why) {
            case NAME -> "name";
            case NAME_TAKEN -> "name-taken";
            case FULL -> "full";
            case REMOVED -> "removed";
            case CLOSED -> null;
        };
        if (reason != null) refuseQuietly(s, identity, name, reason);
    }

    private static void refuseQuietly(HostSession s, GuestIdentity identity, String name, String reason) {
        // Only the reason is logged, never the guest's name.
        LOG.info("A connection to the shared world was turned away ({})", reason);
        Listener l = listener;
        if (l != null) l.refused(s, identity, name, reason);
    }

    /** A guest's connection closed: report the leave if the guest had got in. */
    public static void connectionClosed(HostSession s, GuestIdentity identity) {
        HostSession.Left left = s.closedConnection(identity);
        Listener l = listener;
        // A guest who never got in is not reported as leaving.
        if (left != null && left.wasIn() && l != null) l.guestOut(s, identity, left.name(), left.kicked());
    }

    /** A player joined the world: record a guest's join, saving the names if they changed. */
    public static void joined(MinecraftServer server, ServerPlayer player) {
        HostSession s = session();
        if (s == null) return;
        HostSession.Guest g = s.byUuid(player.getUUID());
        // The host and any player not bound to this session are ignored.
        if (g == null) return;
        // The timestamp is in whole seconds, e.g. 12_345 ms becomes 12. Names are saved only when
        // joined reports a change.
        if (s.joined(player.getUUID(), System.currentTimeMillis() / 1000L)) writeBindings(s);
        HostCompat.guestJoined(server, player, s.publish().mode());
        Listener l = listener;
        if (l != null) l.guestIn(s, g.identity, g.name());
    }

    private static void writeBindings(HostSession s) {
        java.nio.file.Path file = bindingFile;
        // Without a file from open, changes stay in memory only.
        if (file == null) return;
        try {
            s.bindings().save(file);
        } catch (java.io.IOException e) {
            // A write failure is logged, and the join is still reported.
            LOG.warn("Could not write the world's guest names: {}", e.getMessage());
        }
    }

    /** The server is stopping: report the session's end if this gate published it. */
    public static void serverStopping(MinecraftServer server) {
        HostSession s = session();
        Listener l = listener;
        // This must run before serverStopped, which closes and drops the session. After that,
        // session() returns null.
        if (s != null && l != null && publishedBy(server)) {
            l.endedByGame(s, "left-world");
        }
    }

    /** The server stopped: close the session if this gate published it. */
    public static void serverStopped(MinecraftServer server) {
        // Only a stop of the server this gate published closes the session. Any other server
        // stopping leaves it open.
        if (publishedOn == server) {
            publishedOn = null;
            HostSession s = session;
            if (s != null) {
                s.close();
                session = null;
            }
        }
    }

    /** The open world's directory. */
    static java.nio.file.Path worldDir(MinecraftServer server) {
        // An absolute, normalized path lets equal directories compare equal however the world path
        // was given.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }
}
