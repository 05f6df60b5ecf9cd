package gg.melnonix.overlay.connect;

import java.util.regex.Pattern;

/**
 * The server the lobby should switch to once it is ready.
 *
 * <p>On the lobby's ready the switch command is sent and the travel toast shown; the next join,
 * a disconnect or a timeout ends the route.</p>
 */
public final class Route {

    /** The JVM system property that carries the server to switch to. */
    public static final String PROPERTY = "projects.overlay.route";

    /** How long a sent switch may take before the travel toast is taken down. */
    public static final long TRAVEL_MS = 30_000L;

    /** A server name as the lobby knows it; it goes into a command, so nothing else is accepted. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    private final String name;
    private long sentAt = -1;
    private boolean finished;

    private Route(String name) {
        this.name = name;
    }

    /** Consume the launcher property; null when there is none or it is not a server name. */
    public static Route fromSystemProperty() {
        String raw = System.getProperty(PROPERTY);
        System.clearProperty(PROPERTY);
        return raw == null || !NAME.matcher(raw).matches() ? null : new Route(raw);
    }

    public String name() {
        return name;
    }

    public boolean finished() {
        return finished;
    }

    /** The lobby is ready: ask it for the switch, once, and only on Projects. */
    public void ready(Game game, long now) {
        if (finished || sentAt >= 0 || !game.onProjects()) return;
        sentAt = now;
        game.sendCommand("server " + name);
        game.showTravel(name);
    }

    /** A join after the switch was asked for is the arrival; the join into the lobby is not. */
    public void joined(Game game) {
        if (sentAt >= 0) end(game);
    }

    public void disconnected(Game game) {
        end(game);
    }

    /** Advance the route by one client tick. */
    public void tick(Game game, long now) {
        if (sentAt >= 0 && now - sentAt > TRAVEL_MS) end(game);
    }

    private void end(Game game) {
        if (finished) return;
        finished = true;
        if (sentAt >= 0) game.endTravel();
    }

    /** The game facts and actions the route needs. */
    public interface Game {
        boolean onProjects();
        /** A chat command, without the leading slash. */
        void sendCommand(String command);
        void showTravel(String name);
        void endTravel();
    }
}
