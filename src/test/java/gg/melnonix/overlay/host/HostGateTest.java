/*
 * Tests the host gate on Netty EmbeddedChannels. Before each test, the gate is set up with a key
 * derived from the test token and a listener that records only refusals, and a session is opened
 * for publication pub1 with empty bindings. Each guest channel runs through GateInitializer and
 * receives one buffer: a header built from a JSON identity, then the bytes of a login. The gate
 * strips the header and passes the rest on. At login, hello and verify decide by the name given
 * whether a guest is admitted, refused or treated as a plain vanilla connection.
 */
package gg.melnonix.overlay.host;

import com.mojang.authlib.GameProfile;

import gg.melnonix.overlay.host.net.GateHandler;
import gg.melnonix.overlay.host.net.GateInitializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.server.IntegratedServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HostGateTest {
    private static final String TOKEN = "launcher-token-0123456789-abcdefghijkl";
    private static final String FRIEND = "F".repeat(22);

    /**
     * Each refusal the listener hears is recorded as name:reason.
     */
    private final List<String> refused = new ArrayList<>();
    /**
     * The host profile is named Host, whatever case a guest uses for it.
     */
    private final IntegratedServer server = new IntegratedServer(Path.of("run", "world"), new GameProfile(UUID.randomUUID(), "Host"));
    private HostSession session;

    @BeforeEach
    void open() {
        HostGate.init(PlgHeader.gateKey(TOKEN), new HostGate.Listener() {
            @Override public void guestIn(HostSession s, GuestIdentity guest, String name) {}
            @Override public void guestOut(HostSession s, GuestIdentity guest, String name, boolean kicked) {}
            @Override public void refused(HostSession s, GuestIdentity guest, String name, String reason) { refused.add(name + ":" + reason); }
            @Override public void endedByGame(HostSession s, String reason) {}
        });
        session = new HostSession(new HostSession.Publish("pub1", "survival", false, 4, "key00001"), "Host", GuestBindings.empty("key00001"));
        HostGate.open(session, null);
    }

    /** A guest's connection through the gate, its first bytes the header signed by {@code token} and a login after it. */
    private static EmbeddedChannel guest(String token, long conn, String name) {
        EmbeddedChannel channel = new EmbeddedChannel(new GateInitializer(new ChannelInboundHandlerAdapter()));
        String json = "{\"v\":1,\"conn\":" + conn + ",\"id\":\"pub1\",\"guest\":\"g" + conn + "\",\"name\":\"" + name
                + "\",\"premium\":false,\"friend\":\"" + FRIEND + "\"}";
        // The header and the login go in one buffer, so the gate must split them where the header
        // ends.
        channel.writeInbound(Unpooled.wrappedBuffer(PlgHeader.build(PlgHeader.gateKey(token), json), "login".getBytes(StandardCharsets.UTF_8)));
        return channel;
    }

    @Test
    void aGuestWithTheTokensHeaderIsAdmittedAndLogsInUnderItsName() {
        EmbeddedChannel channel = guest(TOKEN, 1, "Kira");
        assertTrue(channel.isOpen());
        assertEquals("Kira", HostGate.identity(channel).name());
        ByteBuf rest = channel.readInbound();
        assertEquals("login", rest.toString(StandardCharsets.UTF_8), "the game gets what follows the header");
        // The login name differs from the header's only in case: hello answers OFFLINE, verify
        // returns null, and the session then holds the guest as ADMITTED.
        assertEquals(HostGate.Hello.OFFLINE, HostGate.hello(server, channel, "kira", new String[1]));
        assertNull(HostGate.verify(server, channel, new GameProfile(UUID.randomUUID(), "Kira")));
        assertEquals(HostSession.Stage.ADMITTED, session.guest(HostGate.identity(channel)).stage());
    }

    @Test
    void aGuestUnderAnotherNameOrTheHostsIsRefused() {
        EmbeddedChannel channel = guest(TOKEN, 1, "Mira");
        String[] line = new String[1];
        // A header naming Mira with a login as Kira is refused at hello, which fills line[0], and
        // again at verify. Both refusals reach the listener with reason name.
        assertEquals(HostGate.Hello.REFUSE, HostGate.hello(server, channel, "Kira", line));
        assertNotNull(line[0]);
        assertNotNull(HostGate.verify(server, channel, new GameProfile(UUID.randomUUID(), "Kira")));
        assertEquals(List.of("Kira:name", "Kira:name"), refused);
        // Without the gate, only the host's own name is turned away.
        EmbeddedChannel plain = new EmbeddedChannel();
        assertEquals(HostGate.Hello.REFUSE, HostGate.hello(server, plain, "HOST", line));
        assertEquals(HostGate.Hello.VANILLA, HostGate.hello(server, plain, "Kira", line));
        assertNull(HostGate.verify(server, plain, new GameProfile(UUID.randomUUID(), "Kira")));
    }

    @Test
    void aWrongKeyOrNoHeaderInTimeClosesTheConnection() {
        // A header signed under another token's key closes the channel.
        assertFalse(guest("another-token-0123456789-abcdefghijk", 1, "Kira").isOpen());
        EmbeddedChannel silent = new EmbeddedChannel(new GateInitializer(new ChannelInboundHandlerAdapter()));
        // Only three bytes arrive, so the gate keeps waiting. One second short of
        // HEADER_WAIT_SECONDS the channel is still open, and at the full wait it is closed.
        silent.writeInbound(Unpooled.wrappedBuffer("PLG".getBytes(StandardCharsets.US_ASCII)));
        silent.advanceTimeBy(GateHandler.HEADER_WAIT_SECONDS - 1, TimeUnit.SECONDS);
        silent.runScheduledPendingTasks();
        assertTrue(silent.isOpen());
        silent.advanceTimeBy(1, TimeUnit.SECONDS);
        silent.runScheduledPendingTasks();
        assertFalse(silent.isOpen());
    }
}
