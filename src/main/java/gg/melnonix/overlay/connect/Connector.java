package gg.melnonix.overlay.connect;

import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.Protocol;

import java.util.function.Consumer;

/**
 * Joins servers for the panel and for the launcher's {@code connect}, one at a time.
 *
 * <p>A join is outstanding from the moment it starts until the game is on that server, has given
 * up on it, or {@link #CONNECT_MS} passed; while it is, no other starts. A launcher request is
 * answered with its id once the outcome is known.</p>
 */
public final class Connector {

    /** How long a join may take before it counts as failed. */
    public static final long CONNECT_MS = 60_000L;

    private final Game game;
    private final Consumer<JsonObject> out;

    private ServerTarget going;
    private long since;
    /** The launcher request waiting on the outstanding join; null when the join is the panel's. */
    private String answerId;

    public Connector(Game game, Consumer<JsonObject> out) {
        this.game = game;
        this.out = out;
    }

    /** Start joining the target; false while the game is loading, saving or connecting. */
    public boolean go(ServerTarget target, long now) {
        if (going != null || game.busy()) return false;
        going = target;
        since = now;
        answerId = null;
        game.join(target);
        return true;
    }

    /** The launcher's {@code connect}: {@code id}, {@code host}, {@code port} and {@code label}. */
    public void request(JsonObject frame, long now) {
        String id = Protocol.str(frame, "id", "");
        ServerTarget target = ServerTarget.of(Protocol.str(frame, "host", null), Protocol.num(frame, "port", -1L));
        if (target == null) {
            out.accept(Protocol.connectResult(id, false, "invalid", false));
        } else if (target.sameServer(game.currentServer())) {
            out.accept(Protocol.connectResult(id, true, null, true));
        } else if (!go(target.withLabel(Protocol.str(frame, "label", null)), now)) {
            out.accept(Protocol.connectResult(id, false, "busy", false));
        } else {
            answerId = id;
        }
    }

    /** Follow the outstanding join by one client tick. */
    public void tick(long now) {
        if (going == null) return;
        String reason;
        if (going.sameServer(game.currentServer())) {
            reason = null;
        } else if (!game.busy()) {
            reason = "failed";
        } else if (now - since > CONNECT_MS) {
            reason = "timeout";
        } else {
            return;
        }
        going = null;
        if (answerId != null) out.accept(Protocol.connectResult(answerId, reason == null, reason, false));
        answerId = null;
    }

    /** The game facts and actions joining needs. */
    public interface Game {
        /** The server the game is playing on, or null in singleplayer and the menus. */
        ServerTarget currentServer();
        /** Loading, saving or connecting right now. */
        boolean busy();
        /** Leave what is open, saving a singleplayer world, and start joining the target. */
        void join(ServerTarget target);
    }
}
