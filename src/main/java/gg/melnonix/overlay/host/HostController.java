package gg.melnonix.overlay.host;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.BridgeClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.compat.HostCompat;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Texts;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's side of sharing the local world, with everything stateful in one place:
 * whether the world can be shared at all, the pending request, and the live session
 * when it's open. Callers read {@link #canInvite()} and call {@link #inviteFriend} /
 * {@link #removeGuest}.
 *
 * <p>A hosted session ends with its world, with a stop, or when the launcher goes away.
 */
public final class HostController implements HostGate.Listener {

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay host");
    /**
     * A publish id of 1 to 32 characters; anything else can't be answered, because the reply
     * carries the id.
     */
    private static final Pattern PUBLISH_ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * Same shape GuestBindings requires for a file's key. It is checked here, before the binding
     * key reaches GuestBindings.load.
     */
    private static final Pattern KEY_ID = Pattern.compile("[A-Za-z0-9_-]{8}");
    public static final int MAX_INVITE = 7;
    /**
     * The world's folder, mode, LAN and hardcore state are re-read every 20 ticks, not every tick.
     */
    private static final int WORLD_CHECK_TICKS = 20;
    /** How long a request may wait for the launcher's publish before it counts as failed. */
    public static final long OPENING_MS = 20_000;

    /** What the UI needs poked: either the guest list changed or the capability did. */
    public interface View {
        void changed();

        void guest(String label, boolean present);
    }

    /**
     * What inviting a friend into the current world did; {@link #line()} gives the
     * words to show, if any.
     */
    public enum WorldInvite {
        NOT_HERE(null),
        INVITED(null),
        OPENING(null),
        UNAVAILABLE("host.failed.unavailable"),
        LAUNCHER_AWAY("host.launcher_needed");

        /** The line to show, passed through {@link Texts#str(String)}. */
        private final String lineKey;

        WorldInvite(String lineKey) {
            this.lineKey = lineKey;
        }

        /** True when the invite was sent, or will be sent once the world opens. */
        public boolean sent() {
            return this == INVITED || this == OPENING;
        }

        public String line() {
            return lineKey == null ? null : Texts.str(lineKey);
        }
    }

    private final OverlayClient overlay;
    private final View view;
    private IntegratedServer world;

    private String folder = "";
    private String mode = "survival";
    private boolean hardcore;
    private boolean lan;
    private boolean worldSent;
    /**
     * Starts at 0, so the first tick in a new world checks at once.
     */
    private int checkIn;

    /** The live session, if the world is being shared right now. */
    private volatile HostSession session;

    /** When the last request was sent to the launcher. Zero = none pending. */
    private long requestedAt;

    /** The last failure, for the status word only. */
    private String failure;
    private long failedAt;
    private final List<String> waiting = new ArrayList<>();
    private List<String> lastInvite = List.of();
    /** How long a failure keeps colouring the button. */
    private static final long FAILURE_SHOWN_MS = 120_000;

    public HostController(OverlayClient overlay, View view) {
        this.overlay = overlay;
        this.view = view;
    }

    /** A world is loaded, it is not open to LAN, and the launcher offers hosting. */
    public boolean canInvite() {
        return world != null && !lan && overlay.state().has("host");
    }

    /** The launcher is not connected. */
    public boolean launcherAway() {
        return !overlay.state().online();
    }

    public boolean inWorld() {
        return world != null;
    }

    public boolean hosting() {
        HostSession s = session;
        return s != null && !s.closed();
    }

    /** The current world's default game mode. */
    public String worldMode() {
        return mode;
    }

    /** The current world's hardcore flag. */
    public boolean hardcore() {
        return hardcore;
    }

    /** What the live session is sharing: the mode agreed at publish. Survival when idle. */
    public String sessionMode() {
        HostSession s = session;
        return s == null ? "survival" : s.publish().mode();
    }

    /** Whether the live session lets guests use commands. False when idle. */
    public boolean sessionCommands() {
        HostSession s = session;
        return s != null && s.publish().commands();
    }

    /** A world is present enough to invite into. */
    public boolean invitesToWorld() {
        return world != null;
    }

    /**
     * Invites one friend into the world the player is in. Inviting while the world
     * is still opening adds the friend to the same request, sent when it opens.
     */
    public WorldInvite inviteFriend(String friendId) {
        if (world == null) {
            return WorldInvite.NOT_HERE;
        }
        if (launcherAway()) {
            return WorldInvite.LAUNCHER_AWAY;
        }
        if (friendId == null || friendId.isEmpty()) {
            return WorldInvite.UNAVAILABLE;
        }
        if (hosting()) {
            // While hosting, the friend is invited into the live session straight away; a failed
            // send means the launcher isn't reachable.
            return overlay.bridge().send(Protocol.hostInvite(List.of(friendId)))
                    ? WorldInvite.INVITED : WorldInvite.LAUNCHER_AWAY;
        }
        if (requesting()) {
            // A duplicate friend, or any beyond MAX_INVITE, is dropped silently, yet the answer is
            // still OPENING.
            if (!waiting.contains(friendId) && waiting.size() < MAX_INVITE) {
                waiting.add(friendId);
            }
            return WorldInvite.OPENING;
        }
        if (!canInvite()) {
            return WorldInvite.UNAVAILABLE;
        }
        // A single-friend invite uses the world's own default mode with commands off.
        return invite(mode, false, List.of(friendId))
                ? WorldInvite.OPENING : WorldInvite.LAUNCHER_AWAY;
    }

    /** The launcher hasn't answered our request yet. */
    public boolean requesting() {
        // A set requestedAt stops counting once a session is live; publish then zeroes it.
        return requestedAt != 0 && !hosting();
    }

    /** The last failure to show, or null. */
    public String failure() {
        return failure;
    }

    /** Whether a failure should take the button's color: only while it's fresh. */
    public boolean recentFailure() {
        return failure != null && Util.getMillis() - failedAt < FAILURE_SHOWN_MS;
    }

    public List<String> lastInvite() {
        return lastInvite;
    }

    /**
     * Sends an invite for up to {@link #MAX_INVITE} friends. When a session is already
     * open the friends are invited into it; otherwise the launcher is asked to open
     * the world. False when nothing was sent.
     */
    public boolean invite(String guestMode, boolean commands, List<String> friends) {
        List<String> ids = friends.stream()
                .filter(f -> f != null && !f.isEmpty())
                .distinct().limit(MAX_INVITE).toList();
        if (ids.isEmpty()) {
            return false;
        }
        if (hosting()) {
            return overlay.bridge().send(Protocol.hostInvite(ids));
        }
        if (!canInvite()) {
            return false;
        }
        // Any mode other than creative or adventure, including an unknown one, falls back to
        // survival.
        String m = switch (guestMode) { case "creative", "adventure" -> guestMode; default -> "survival"; };
        if (!overlay.bridge().send(Protocol.hostRequest(m, commands, ids))) {
            return false;
        }
        // Request state changes only after the send succeeded, so a failed send leaves any earlier
        // failure and waiting list as they were.
        requestedAt = Util.getMillis();
        failure = null;
        waiting.clear();
        lastInvite = ids;
        overlay.state().hostEnded();
        return true;
    }

    /** Ends sharing at the player's request. */
    public void stopSharing() {
        // A non-null reason makes end() tell the launcher the session stopped.
        end("player", true);
    }

    /** Removes a guest from the live session and tells the launcher. */
    public void removeGuest(String guestId) {
        HostSession s = session;
        if (s == null || guestId == null || guestId.isEmpty()) {
            return;
        }
        // The guest is sent off locally first, then the launcher is told.
        sendOff(s, s.remove(guestId), KickText.Refusal.REMOVED);
        overlay.bridge().send(Protocol.hostRemove(guestId));
        view.changed();
    }

    /** Returns true if the frame was a hosting frame and was handled here. */
    public boolean onFrame(JsonObject frame) {
        switch (Protocol.type(frame)) {
            case "host-publish" -> {
                publish(frame);
                return true;
            }
            case "host-stop" -> {
                requestedAt = 0L;
                waiting.clear();
                // A null reason: the stop came from the launcher, so no stop is sent back.
                end(null, true);
                return true;
            }
            case "host-remove" -> {
                HostSession s = session;
                String guest = Protocol.str(frame, "guest", "");
                if (s != null && !guest.isEmpty()) {
                    // Removed at the launcher's request, so unlike removeGuest no remove frame is
                    // echoed back.
                    sendOff(s, s.remove(guest), KickText.Refusal.REMOVED);
                    view.changed();
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public void onBridgeStatus(BridgeClient.Status status) {
        if (status == BridgeClient.Status.ONLINE) {
            // Clearing this makes the next tick report the current world to the new launcher.
            worldSent = false; // Tell the fresh launcher what world this is.
            return;
        }
        // The launcher is gone: pending requests die and a live session ends.
        requestedAt = 0L;
        waiting.clear();
        if (hosting()) {
            LOG.info("The launcher went away; the world's sharing ends");
            end(null, true);
        }
    }

    /** Called every client tick: times out requests, follows the current world and reports it to the launcher. */
    public void tick(Minecraft mc) {
        if (requestedAt != 0 && !hosting() && Util.getMillis() - requestedAt > OPENING_MS) {
            openingFailed("unavailable");
        }
        // A session that was closed elsewhere is dropped here.
        HostSession s = session;
        if (s != null && s.closed()) {
            session = null;
            overlay.state().hostEnded();
            view.changed();
        }
        IntegratedServer server = mc.getSingleplayerServer();
        // Being in a world needs the local server running, a level and a player. A loading screen
        // or the title menu counts as out.
        boolean in = server != null && mc.level != null && mc.player != null && server.isRunning();
        if (!in) {
            if (world != null) {
                leftWorld();
            }
            return;
        }
        // A different server instance without an observed unload (a quick re-enter)
        // is still a different world: reset.
        if (server != world) {
            if (world != null) {
                leftWorld();
            }
            world = server;
            checkIn = 0;
            worldSent = false;
        }
        // A new world resets checkIn to 0, so this drops to -1 and the check runs that same tick.
        if (--checkIn <= 0) {
            checkIn = WORLD_CHECK_TICKS;
            String folderNow = folderOf(server);
            String modeNow = server.getDefaultGameType().getName();
            boolean lanNow = HostCompat.vanillaLanOpen(server);
            boolean hardcoreNow = server.isHardcore();
            // Any change to these four re-reports the world and refreshes the view.
            if (!folderNow.equals(folder) || !modeNow.equals(mode) || lanNow != lan || hardcoreNow != hardcore) {
                folder = folderNow;
                mode = modeNow;
                lan = lanNow;
                hardcore = hardcoreNow;
                worldSent = false;
                view.changed();
            }
        }
        if (!worldSent && overlay.state().online()) {
            // Keeps the send's result, so a failed send is retried on the next tick.
            worldSent = overlay.bridge().send(Protocol.hostWorld(true, folder, mode, lan));
        }
    }

    private void leftWorld() {
        world = null;
        folder = "";
        lan = false;
        requestedAt = 0L;
        failure = null;
        waiting.clear();
        // Sent without checking online; when the launcher reconnects, onBridgeStatus clears
        // worldSent instead.
        overlay.bridge().send(Protocol.hostWorld(false, null, null, false));
        worldSent = false;
        view.changed();
    }

    /** The world's folder name, which the launcher keys the world by. */
    private static String folderOf(MinecraftServer server) {
        Path dir = HostGate.worldDir(server);
        Path name = dir.getFileName();
        // A path with no file name, such as a root, gives "".
        return name == null ? "" : name.toString();
    }

    private void publish(JsonObject frame) {
        String id = Protocol.str(frame, "id", "");
        if (!PUBLISH_ID.matcher(id).matches()) {
            // Without a usable id there is nothing to answer to.
            LOG.warn("A publish request without a usable id was ignored");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // The world we're standing in must still be the one the request was made for.
        if (server == null || mc.level == null || world != server) {
            requestedAt = 0L;
            overlay.bridge().send(Protocol.hostPublishFailed(id, "not-world"));
            return;
        }
        if (hosting()) {
            // Refused without touching local failure state: a live session stays as it is.
            overlay.bridge().send(Protocol.hostPublishFailed(id, "busy"));
            return;
        }
        // A world already opened to LAN from the game's own menu can't be shared.
        if (HostCompat.vanillaLanOpen(server)) {
            openingFailed("unavailable");
            overlay.bridge().send(Protocol.hostPublishFailed(id, "lan"));
            return;
        }
        String guestMode = Protocol.str(frame, "mode", "survival");
        long max = Protocol.num(frame, "max", 0);
        String binding = Protocol.str(frame, "binding", "");
        // max must be 1 to MAX_INVITE, and the binding key must have the 8-character shape that
        // GuestBindings.load expects.
        if ((!guestMode.equals("survival") && !guestMode.equals("creative") && !guestMode.equals("adventure"))
                || max < 1 || max > MAX_INVITE || !KEY_ID.matcher(binding).matches()) {
            // A malformed request fails locally and is answered with an error.
            openingFailed("unavailable");
            overlay.bridge().send(Protocol.hostPublishFailed(id, "error"));
            return;
        }
        Path file = HostGate.worldDir(server).resolve(GuestBindings.FILE);
        // A bindings file saved under another binding key loads empty, and a malformed one is
        // moved aside.
        GuestBindings bindings = GuestBindings.load(file, binding, LOG::info);
        // The singleplayer profile may be missing; fall back to the local user's name.
        GameProfile owner = server.getSingleplayerProfile();
        String hostName = owner == null ? mc.getUser().getName() : owner.name();
        HostSession s = new HostSession(
                new HostSession.Publish(id, guestMode, Protocol.bool(frame, "commands", false), (int) max, binding),
                hostName, bindings);
        // The gate knows the session before the world is published; if publishing fails, the
        // session is closed and cleared again.
        HostGate.open(s, file);
        boolean ok = false;
        int port = -1;
        // The probed port is free only while its socket is open, and it is closed before publish,
        // so something else can take it; one retry with a fresh port.
        for (int attempt = 0; attempt < 2 && !ok; attempt++) {
            port = freeLoopbackPort();
            ok = port > 0 && HostGate.publish(server, guestMode, s.publish().commands(), port);
        }
        if (!ok) {
            s.close();
            HostGate.clear(s);
            LOG.warn("The world could not be opened for friends");
            openingFailed("unavailable");
            overlay.bridge().send(Protocol.hostPublishFailed(id, "error"));
            return;
        }
        // Marked only after success, so end() unpublishes only a world that this class opened.
        HostGate.markPublished(server);
        requestedAt = 0L;
        failure = null;
        session = s;
        LOG.info("The world is open to friends on loopback");
        // The reply carries the chosen loopback port and the game's network protocol version.
        overlay.bridge().send(Protocol.hostPublished(id, port, SharedConstants.getProtocolVersion()));
        view.changed();
    }

    private void openingFailed(String why) {
        requestedAt = 0L;
        waiting.clear();
        // A null or empty reason is recorded as "unavailable".
        failure = why == null || why.isEmpty() ? "unavailable" : why;
        failedAt = Util.getMillis();
        overlay.showHostFailure(failureLine(failure));
        view.changed();
    }

    /**
     * The line shown for a failure reason: "limit" has its own line, anything else is
     * the generic one.
     */
    public static String failureLine(String why) {
        return Texts.str("limit".equals(why) ? "host.failed.limit" : "host.failed.unavailable");
    }

    /**
     * Reacts to changes in the launcher's host state. Only transitions report: the
     * world opening while we host shows a note and sends any invites that waited for
     * it; a new error while not hosting ends the request and is shown once.
     */
    public void mirrorChanged(OverlayState.HostView before, OverlayState.HostView after) {
        if (after == null) {
            return;
        }
        // Only the change from not open to open counts, and only while our session is live. A
        // repeated open state does nothing.
        if (after.open() && (before == null || !before.open()) && hosting()) {
            overlay.showHostNote(Texts.str("host.opened"), null, true, "toast.hint.manage", "host-open");
            // Friends invited while the world was still opening are invited now.
            if (!waiting.isEmpty()) {
                overlay.bridge().send(Protocol.hostInvite(List.copyOf(waiting)));
                waiting.clear();
            }
            return;
        }
        String error = after.error();
        // Only a new, non-empty error while not hosting counts. The same error seen again is
        // ignored.
        if (!after.open() && error != null && !error.isEmpty() && !hosting()
                && (before == null || !error.equals(before.error()))) {
            // A failure already shown with no request in flight is not shown again.
            boolean told = requestedAt == 0 && failure != null;
            requestedAt = 0L;
            waiting.clear();
            failure = error;
            failedAt = Util.getMillis();
            if (!told) {
                overlay.showHostFailure(failureLine(error));
            }
            view.changed();
        }
    }

    private static int freeLoopbackPort() {
        // Port 0 lets the system choose a free port; backlog 1, bound to loopback only, and closed
        // at the end of the try.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    private void end(String reason, boolean unpublish) {
        HostSession s = session;
        // Cleared before closing, so a nested call or a listener callback sees no session and does
        // nothing.
        session = null;
        if (s == null || s.closed()) {
            return;
        }
        sendOff(s, s.close(), KickText.Refusal.CLOSED);
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // With unpublish false the game has already closed the world, so only the session is torn
        // down.
        if (unpublish && server != null && HostGate.publishedBy(server)) {
            HostGate.unpublish(server);
        }
        HostGate.clear(s);
        if (reason != null) {
            overlay.bridge().send(Protocol.hostStop(reason));
        }
        overlay.state().hostEnded();
        view.changed();
    }

    /**
     * Guests in the world are disconnected with a message; guests still connecting
     * have their channel closed.
     */
    private void sendOff(HostSession s, List<HostSession.Guest> guests, KickText.Refusal why) {
        // The published server, if any, is preferred; otherwise the current singleplayer server.
        MinecraftServer server = HostGate.publishedServer();
        if (server == null) {
            server = Minecraft.getInstance().getSingleplayerServer();
        }
        for (HostSession.Guest g : guests) {
            ServerPlayer player = g.uuid() == null || server == null
                    ? null : server.getPlayerList().getPlayer(g.uuid());
            // Only a guest already in the world, found by UUID, gets a message. Anyone earlier is
            // dropped by closing its channel; a guest with neither is skipped.
            if (g.stage() == HostSession.Stage.IN && player != null) {
                String text = KickText.inWorld(why, hostLabel(),
                        HostCompat.language(player));
                player.connection.disconnect(Component.literal(text));
            } else if (g.handle instanceof Channel channel) {
                channel.close();
            }
        }
    }

    /**
     * The host's name: the launcher's, else the session's, else the local user's.
     */
    private String hostLabel() {
        String me = overlay.state().me();
        if (me != null && !me.isBlank()) {
            return me;
        }
        HostSession s = session;
        return s == null ? Minecraft.getInstance().getUser().getName() : s.hostName();
    }

    @Override
    public void guestIn(HostSession s, GuestIdentity identity, String name) {
        overlay.bridge().send(Protocol.hostGuest(identity.conn(), identity.guest(), name, "in", null));
        // The launcher is told at once, but the view is updated on the client thread, and only if
        // this is still the current session.
        Minecraft.getInstance().execute(() -> {
            if (s == session) {
                view.guest(labelOf(identity.guest(), name), true);
                view.changed();
            }
        });
    }

    @Override
    public void guestOut(HostSession s, GuestIdentity identity, String name, boolean kicked) {
        overlay.bridge().send(Protocol.hostGuest(identity.conn(), identity.guest(), name, "out",
                kicked ? "kicked" : "left"));
        Minecraft.getInstance().execute(() -> {
            // A kicked guest gets no "left" note, but the guest list still refreshes.
            if (s == session && !kicked) {
                view.guest(labelOf(identity.guest(), name), false);
            }
            view.changed();
        });
    }

    @Override
    public void refused(HostSession s, GuestIdentity identity, String name, String reason) {
        overlay.bridge().send(Protocol.hostGuest(identity.conn(), identity.guest(), name, "refused", reason));
    }

    @Override
    public void endedByGame(HostSession s, String reason) {
        if (s != session) {
            return;
        }
        // On the client thread this is a normal end, except the world is not unpublished because
        // the game ended it.
        if (Minecraft.getInstance().isSameThread()) {
            end(reason, false);
            return;
        }
        // Off the client thread, the same teardown runs inline; only the state and view updates
        // are posted to the client thread.
        session = null;
        List<HostSession.Guest> guests = s.close();
        sendOff(s, guests, KickText.Refusal.CLOSED);
        HostGate.clear(s);
        overlay.bridge().send(Protocol.hostStop(reason));
        Minecraft.getInstance().execute(() -> {
            overlay.state().hostEnded();
            view.changed();
        });
    }

    /** The launcher's label for the guest, or the login name when it has none. */
    private String labelOf(String guestId, String name) {
        OverlayState.HostView host = overlay.state().host();
        OverlayState.HostGuest g = host == null ? null : host.byGuest(guestId);
        return g != null && !g.label().isBlank() ? g.label() : name;
    }
}
