/*
 * Exercises world hosting inside the harness. hosting() opens a named world and has the launcher
 * publish it. join() feeds a signed header through the gate's Netty pipeline, then logs a guest in
 * through HostGate and the server's player list, and fires the Fabric join event. The tests check
 * the frames sent to the launcher, the page text and the pause screen, and the static session that
 * HostGate keeps. Each test opens a world of its own name, so guest files land in separate save
 * folders.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.host.GuestBindings;
import gg.melnonix.overlay.host.HostGate;
import gg.melnonix.overlay.host.PlgHeader;
import gg.melnonix.overlay.host.net.GateInitializer;
import gg.melnonix.overlay.ui.Texts;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Hosting: the open world told to the launcher, opening it to friends, guests coming and going, managing and stopping. */
class HostingTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"host\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Hosty\"}");
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Bob\",\"where\":\"launcher\"},"
				+ "{\"id\":\"f2\",\"name\":\"Cara\",\"where\":\"launcher\"}]}");
	}

	/** Opens a fresh world and has the launcher publish it. */
	private static void hosting(String world) throws Exception {
		mod.run("key ESCAPE", "world " + world, "tick");
		mod.clear();
		// The publish id is built from the world name, so hosting("Gamma") publishes as "pGamma",
		// with at most three guests.
		mod.send("{\"t\":\"host-publish\",\"id\":\"p" + world + "\",\"mode\":\"survival\",\"max\":3,\"binding\":\"abcd1234\"}");
		assertTrue(Protocol.bool(mod.expect("host-published"), "ok", false));
	}

	/** A guest through the gate (signed with the launcher's token) who logs in and joins the world. */
	private static EmbeddedChannel join(String name, long conn) {
		// Call this only after hosting(): the header below reads
		// HostGate.session().publish().id(), and that chain throws if no session is open.
		MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
		// An embedded channel lets the test push bytes into the gate's pipeline without a socket;
		// the inner handler does nothing.
		EmbeddedChannel channel = new EmbeddedChannel(new GateInitializer(new ChannelInboundHandlerAdapter()));
		// The guest id is "g" plus the connection number, so join("Bob", 5) produces the g5
		// checked by the guest test.
		String json = "{\"v\":1,\"conn\":" + conn + ",\"id\":\"" + HostGate.session().publish().id() + "\",\"guest\":\"g" + conn
				+ "\",\"name\":\"" + name + "\",\"premium\":false,\"friend\":\"" + "F".repeat(22) + "\"}";
		// The header is keyed from the harness's TOKEN and written inbound, as if these were the
		// first bytes from the connecting client.
		channel.writeInbound(Unpooled.wrappedBuffer(PlgHeader.build(PlgHeader.gateKey(ModHarness.TOKEN), json)));
		GameProfile profile = new GameProfile(UUID.randomUUID(), name);
		assertEquals(HostGate.Hello.OFFLINE, HostGate.hello(server, channel, name, new String[1]));
		// For a guest admitted through the gate, verify is expected to return null.
		assertNull(HostGate.verify(server, channel, profile));
		ServerPlayer player = new ServerPlayer(profile, new ClientInformation("en_us"));
		server.getPlayerList().placeNewPlayer(player);
		// There is no real connection, so the join event is fired by hand. The host-guest frame
		// that the tests expect follows this event; a player who never passed the gate gets no
		// frame.
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(server, player), null, server);
		return channel;
	}

	@Test
	void theOpenWorldIsToldAndItsClosing() throws Exception {
		mod.run("world Alpha");
		// The predicate skips host-world frames until one with open true arrives.
		JsonObject world = mod.expect("host-world", f -> Protocol.bool(f, "open", false));
		assertEquals("Alpha", Protocol.str(world, "folder", null));
		assertEquals("survival", Protocol.str(world, "mode", null));
		// lan false: the world has not been opened over LAN.
		assertFalse(Protocol.bool(world, "lan", true));
		mod.run("leave");
		mod.expect("host-world", f -> !Protocol.bool(f, "open", true));
	}

	@Test
	void invitingFromThePauseScreenOpensTheWorldOnLoopback() throws Exception {
		mod.run("key ESCAPE", "world Beta", "tick", "pause");
		OnScreen.click(mod, "Invite friends");
		OnScreen.click(mod, "Bob");
		OnScreen.click(mod, "Invite");
		JsonObject request = mod.expect("host-request");
		// The invite carries the friend ids of the chosen friends, so picking Bob gives ["f1"].
		assertEquals("[\"f1\"]", request.get("invite").toString());
		mod.send("{\"t\":\"host-publish\",\"id\":\"p1\",\"mode\":\"creative\",\"max\":2,\"binding\":\"abcd1234\",\"commands\":true}");
		JsonObject published = mod.expect("host-published");
		// The published answer reports a real port number and protocol 1.
		assertTrue(Protocol.num(published, "port", 0) > 0);
		assertEquals(1, Protocol.num(published, "proto", 0));
		// The launcher's host-view is what fills the page with the open state, the guest list and
		// the mode line.
		mod.send("{\"t\":\"host-view\",\"open\":true,\"max\":2,\"guests\":[{\"friend\":\"f1\",\"guest\":\"g1\",\"label\":\"Bob\",\"name\":\"Bob\",\"state\":\"invited\"}]}");
		String page = OnScreen.settled(mod);
		assertTrue(page.contains("Your world is open") && page.contains("Bob") && page.contains("Creative, commands on"), page);
		// Back on the pause screen, the vanilla LAN share is off while friends are invited, and says so.
		mod.run("key ESCAPE");
		// This is the vanilla LAN-share button on the pause screen.
		assertFalse(OnScreen.widget("menu.multiplayerOptions.button").active);
		assertEquals("LAN stays closed while your world is open to friends.", Texts.str("host.lan_off"));
		// Out of any world the launcher's publish is answered with the reason.
		mod.run("leave");
		mod.send("{\"t\":\"host-publish\",\"id\":\"p2\",\"mode\":\"survival\",\"max\":2,\"binding\":\"abcd1234\"}");
		JsonObject refused = mod.expect("host-published");
		assertFalse(Protocol.bool(refused, "ok", true));
		assertEquals("not-world", Protocol.str(refused, "reason", null));
	}

	@Test
	void aGuestJoiningAndLeavingIsReportedShownAndRemembered() throws Exception {
		hosting("Gamma");
		EmbeddedChannel bob = join("Bob", 5);
		JsonObject in = mod.expect("host-guest");
		assertEquals("in", Protocol.str(in, "state", null));
		assertEquals("g5", Protocol.str(in, "guest", null));
		OnScreen.at(mod, "joined your world");
		// The world's guest-bindings file, stored in its save folder, now records the guest's
		// name.
		assertTrue(Files.readString(mod.dir.resolve("saves/Gamma").resolve(GuestBindings.FILE)).contains("\"Bob\""));
		// Closing the channel is the guest's disconnect, which is reported with the reason "left".
		bob.close();
		assertEquals("left", Protocol.str(mod.expect("host-guest"), "reason", null));
		OnScreen.at(mod, "left your world");
		// A player the gate never admitted (a plain LAN login) is no guest.
		MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
		ServerPlayer stranger = new ServerPlayer(new GameProfile(UUID.randomUUID(), "Zed"), new ClientInformation("en_us"));
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(server, stranger), null, server);
		assertFalse(mod.sentAny("host-guest"));
	}

	@Test
	void invitingMoreRemovingAndStoppingFromThePageAndTheLauncher() throws Exception {
		hosting("Delta");
		EmbeddedChannel bob = join("Bob", 6);
		mod.send("{\"t\":\"host-view\",\"open\":true,\"max\":3,\"guests\":[{\"friend\":\"f1\",\"guest\":\"g6\",\"label\":\"Bob\",\"name\":\"Bob\",\"state\":\"in\"}]}");
		mod.run("key F7", "tick 2");
		OnScreen.click(mod, "Manage");
		OnScreen.click(mod, "Invite");
		OnScreen.click(mod, "Cara");
		OnScreen.click(mod, "Invite");
		assertEquals("[\"f2\"]", mod.expect("host-invite").get("invite").toString());
		// The guest row's remove button sits at its right edge.
		mod.run("click 940 " + OnScreen.at(mod, "Bob")[1], "tick 2");
		// The printed output of the click carries the disconnect of the guest who was removed.
		assertTrue(OnScreen.click(mod, "Remove").contains("disconnected Bob: You were removed"));
		assertEquals("g6", Protocol.str(mod.expect("host-remove"), "guest", null));
		bob.close();
		mod.send("{\"t\":\"host-view\",\"open\":true,\"max\":3,\"guests\":[]}");
		// Stopping from the page unpublishes the world and reports the stop with the reason
		// "player".
		assertTrue(OnScreen.click(mod, "Stop sharing").contains("world: unpublished"));
		assertEquals("player", Protocol.str(mod.expect("host-stop"), "reason", null));
		// The launcher's stop unpublishes without a stop frame back; an unknown guest's removal does nothing.
		hosting("Delta2");
		mod.send("{\"t\":\"host-remove\",\"guest\":\"g9\"}");
		assertNotNull(HostGate.session());
		mod.send("{\"t\":\"host-stop\"}");
		assertNull(HostGate.session());
		assertFalse(Minecraft.getInstance().getSingleplayerServer().isPublished());
		assertFalse(mod.sentAny("host-stop"));
		// Leaving the world ends a session.
		hosting("Delta3");
		// Leaving a world while it is shared sends host-stop with the reason "left-world".
		mod.run("leave");
		assertEquals("left-world", Protocol.str(mod.expect("host-stop"), "reason", null));
	}
}
