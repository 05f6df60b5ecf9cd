/*
 * Tests the connector that turns launcher connect requests into game joins, using a fake game
 * whose join only records the target until the test calls arrive or fail. Requests and ticks take
 * a millisecond time from the test, and every answer the connector sends goes into the sent list
 * in order. The connector answers ok once the game is on the requested server, and answers at once
 * when it is already there. It answers not ok with a reason for a bad request, a busy game, a
 * failed join or a timeout.
 */
package gg.melnonix.overlay.connect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConnectorTest {
    /** A game whose connection finishes when the test says so. */
    static final class Game implements Connector.Game {
        /**
         * on is the server reached and connecting the one being joined; the game counts as busy
         * while connecting is set.
         */
        ServerTarget on;
        ServerTarget connecting;
        final List<String> joins = new ArrayList<>();

        @Override public ServerTarget currentServer() { return on; }
        @Override public boolean busy() { return connecting != null; }
        @Override public void join(ServerTarget target) {
            joins.add(target.address() + " as " + target.displayName());
            connecting = target;
        }

        void arrive() { on = connecting; connecting = null; }
        void fail() { connecting = null; }
    }

    private final Game game = new Game();
    private final List<JsonObject> sent = new ArrayList<>();
    private final Connector connector = new Connector(game, sent::add);

    private static JsonObject connect(String id, String host, long port) {
        return JsonParser.parseString("{\"t\":\"connect\",\"id\":\"" + id + "\",\"host\":\"" + host
                + "\",\"port\":" + port + ",\"label\":\"Kira's world\"}").getAsJsonObject();
    }

    @Test
    void aConnectJoinsTheServerAndAnswersOkOnArrival() {
        connector.request(connect("c1", "Example.org", 25570), 0);
        // The host comes back lower-cased with the port joined on, and the label becomes the
        // display name.
        assertEquals(List.of("example.org:25570 as Kira's world"), game.joins);
        connector.tick(10);
        assertTrue(sent.isEmpty(), "no answer while connecting");
        // go with a new target is refused while the first join is still in flight.
        assertFalse(connector.go(ServerTarget.parse("other.org"), 20), "one join at a time");
        game.arrive();
        connector.tick(30);
        assertEquals("{\"t\":\"connect-result\",\"id\":\"c1\",\"ok\":true}", sent.get(0).toString());
        connector.request(connect("c2", "example.org", 25570), 40);
        // The same host and port, differing only in case, is answered ok with already set, and no
        // second join is made.
        assertEquals("{\"t\":\"connect-result\",\"id\":\"c2\",\"ok\":true,\"already\":true}", sent.get(1).toString());
        assertEquals(1, game.joins.size());
    }

    @Test
    void aBadOrFailedOrBusyConnectAnswersNotOkWithAReason() {
        // Port 0 is invalid while -1 is accepted. c3 arrives while c2's join is in flight and is
        // answered busy at once, which is why it comes before c2. Failing c2's join makes the next
        // tick answer failed. c4 is left in flight past CONNECT_MS, so it times out.
        connector.request(connect("bad", "no host!", 25565), 0);
        connector.request(connect("c1", "example.org", 0), 0);
        connector.request(connect("c2", "example.org", -1), 0);
        connector.request(connect("c3", "other.org", -1), 0);
        game.fail();
        connector.tick(10);
        connector.request(connect("c4", "example.org", -1), 20);
        connector.tick(20 + Connector.CONNECT_MS + 1);
        assertEquals(List.of("bad:invalid", "c1:invalid", "c3:busy", "c2:failed", "c4:timeout"),
                sent.stream().map(o -> {
                    assertFalse(o.get("ok").getAsBoolean());
                    return o.get("id").getAsString() + ":" + o.get("reason").getAsString();
                }).toList());
    }
}
