/*
 * Tests a route read once from a system property. After the lobby says ready, the route sends a
 * server switch command and shows a travel notice, then ends the travel on the next join or after
 * TRAVEL_MS. A fake game records each command and notice as a string. The first test takes the
 * real payload path: raw strings are received on the route channel with a Minecraft instance built
 * for the test, checked by RouteMessages, and acted on only when the queued tasks run.
 */
package gg.melnonix.overlay.connect;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RouteTest {
    /** A game that records what the route did. */
    static final class Game implements Route.Game {
        boolean projects = true;
        final List<String> did = new ArrayList<>();

        @Override public boolean onProjects() { return projects; }
        @Override public void sendCommand(String command) { did.add("/" + command); }
        @Override public void showTravel(String name) { did.add("travel " + name); }
        @Override public void endTravel() { did.add("arrived"); }
    }

    private static Route route(String value) {
        // Reading the property also checks that the read removes it, so each test starts from its
        // own value.
        System.setProperty(Route.PROPERTY, value);
        Route r = Route.fromSystemProperty();
        assertNull(System.getProperty(Route.PROPERTY), "the property is consumed");
        return r;
    }

    @Test
    void theLobbysReadyOnTheRouteChannelSendsTheSwitchAndTheNextJoinEndsIt() {
        Route r = route("survival");
        Game game = new Game();
        Minecraft mc = new Minecraft(new User("Kira"), new Window(320, 240, 2));
        RoutePayload.registerType();
        RoutePayload.listen(json -> {
            if (RouteMessages.ready(json)) r.ready(game, 1000);
        });
        try {
            // This first join lands in the lobby itself, before any ready, and records nothing.
            r.joined(game); // into the lobby itself
            // The cases are truncated JSON, an array, another message type, and a ready padded
            // past MAX_BYTES, and every one of them is dropped.
            for (String said : List.of("{\"t\":\"ready\"", "[\"ready\"]", "{\"t\":\"other\"}",
                    "{\"t\":\"ready\",\"pad\":\"" + "x".repeat(RouteMessages.MAX_BYTES) + "\"}")) {
                ClientPlayNetworking.receive(RoutePayload.TYPE.id(), said, mc);
            }
            // Received payloads take effect only when the queued tasks run, so the checks come
            // after runAllTasks.
            mc.runAllTasks();
            assertTrue(game.did.isEmpty(), "malformed or oversized: ignored");
            ClientPlayNetworking.receive(RoutePayload.TYPE.id(), "{\"t\":\"ready\"}", mc);
            // A ready received twice still gives one switch command and one travel notice.
            ClientPlayNetworking.receive(RoutePayload.TYPE.id(), "{\"t\":\"ready\"}", mc);
            mc.runAllTasks();
            assertEquals(List.of("/server survival", "travel survival"), game.did, "said twice, asked once");
            assertFalse(r.finished());
            r.joined(game);
            assertTrue(r.finished());
            assertEquals("arrived", game.did.get(2));
        } finally {
            // The listener is removed in finally so it cannot fire in later tests.
            RoutePayload.stopListening();
        }
    }

    @Test
    void offProjectsTheReadyIsIgnored() {
        Route r = route("survival");
        Game game = new Game();
        game.projects = false;
        r.ready(game, 0);
        assertTrue(game.did.isEmpty());
    }

    @Test
    void aSwitchThatNeverArrivesEndsTheTravel() {
        Route r = route("survival");
        Game game = new Game();
        r.ready(game, 0);
        // A ready at time 0 followed by a tick at exactly TRAVEL_MS does not end the travel yet;
        // one millisecond more ends it, recorded after the command and the notice.
        r.tick(game, Route.TRAVEL_MS);
        assertFalse(r.finished());
        r.tick(game, Route.TRAVEL_MS + 1);
        assertTrue(r.finished());
        assertEquals("arrived", game.did.get(2));
    }

    @Test
    void onlyAServerNameIsARoute() {
        // A value holding a space and a semicolon gives no route. The property is consumed even
        // then, so the next read finds nothing.
        assertNull(route("survival; op me"));
        assertNull(Route.fromSystemProperty());
    }
}
