/*
 * Tests the bridge client's handshake against a loopback ServerSocket that plays the launcher.
 * Each test accepts the client's connection, reads its one-line JSON hello and writes back a reply
 * line. The client reports through a listener whose status and frame callbacks fill two blocking
 * queues. The tests poll those queues with a timeout, so a missing event fails instead of hanging.
 * A status string is the status name, plus a space and the reason when there is one, and the
 * AfterEach hook stops the client before it closes the server socket.
 */
package gg.melnonix.overlay.bridge;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The launcher handshake, against a loopback server socket standing for the launcher. */
class BridgeClientTest {
	/**
	 * The token is passed to the client's config and must come back unchanged in the hello.
	 */
	private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz012345_-";

	private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
	private final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
	private ServerSocket server;
	private BridgeClient client;

	@AfterEach
	void close() throws Exception {
		if (client != null) client.stop();
		if (server != null) server.close();
	}

	private void start() throws Exception {
		// Port 0 lets the system pick a free port, with a backlog of 4, bound to loopback only;
		// the chosen port goes into the client's config.
		server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		// The supplier returns "tr", which the first test expects as the hello's lang, whatever
		// the welcome later says.
		client = new BridgeClient(new BridgeConfig(server.getLocalPort(), TOKEN), "1.2.3", "26.2",
				() -> "tr", true, new BridgeClient.Listener() {
					@Override
					public void onStatus(BridgeClient.Status status, String reason) {
						statuses.add(status + (reason == null ? "" : " " + reason));
					}

					@Override
					public void onFrame(JsonObject frame) {
						frames.add(frame);
					}
				});
		client.start();
	}

	/** Accepts one connection, reads the hello and answers with {@code reply}; returns the hello. */
	private JsonObject answer(Socket s, String reply) throws Exception {
		// A five-second read timeout keeps a client that never sends its hello from blocking the
		// test forever.
		s.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		JsonObject hello = Protocol.parse(in.readLine());
		PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
		// Autoflush on println sends the reply at once, and a reply holding a newline reaches the
		// client as two separate lines.
		out.println(reply);
		return hello;
	}

	private String nextStatus() throws InterruptedException {
		return statuses.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void welcomeBringsOnlineAndADroppedSocketReconnects() throws Exception {
		start();
		try (Socket s = server.accept()) {
			JsonObject hello = answer(s, "{\"t\":\"welcome\",\"proto\":1,\"lang\":\"en\"}");
			assertEquals("hello", Protocol.type(hello));
			assertEquals(TOKEN, Protocol.str(hello, "token", null));
			assertEquals(1, Protocol.num(hello, "proto", 0));
			assertEquals("1.2.3", Protocol.str(hello, "mod", null));
			assertEquals("26.2", Protocol.str(hello, "mc", null));
			assertEquals("tr", Protocol.str(hello, "lang", null));
			// The features array is read as raw JSON text, so the checks look for the quoted
			// names.
			String features = hello.get("features").toString();
			assertTrue(features.contains("\"connect\"") && features.contains("\"emoji\""), features);
			assertFalse(features.contains("panel-off"), features);

			assertEquals("ONLINE", nextStatus());
			assertEquals("welcome", Protocol.type(frames.poll(5, TimeUnit.SECONDS)));
			assertTrue(client.send(Protocol.emoji(true)));
		}
		// Closing the accepted socket as the try block ends makes the client report OFFLINE with
		// reason lost, and it then connects again with no retry asked for.
		assertEquals("OFFLINE lost", nextStatus());
		try (Socket again = server.accept()) {
			assertEquals("hello", Protocol.type(answer(again, "{\"t\":\"welcome\",\"proto\":1}")));
			assertEquals("ONLINE", nextStatus());
		}
	}

	@Test
	void aRetryAskedDuringTheHandshakeIsSpentAndAGoodbyeStaysDown() throws Exception {
		start();
		// A retry asked before the launcher has answered adds no status of its own: the next two
		// statuses are ONLINE and ENDED, and nothing follows them.
		client.retryNow();
		try (Socket s = server.accept()) {
			answer(s, "{\"t\":\"welcome\",\"proto\":1}\n{\"t\":\"bye\",\"reason\":\"launcher-exit\"}");
			assertEquals("ONLINE", nextStatus());
			assertEquals("ENDED launcher-exit", nextStatus());
			assertNull(statuses.poll(1, TimeUnit.SECONDS), "after a goodbye only a manual retry reconnects");
		}
	}

	@Test
	void refusalsAndVersionMismatches() throws Exception {
		start();
		// Each case pairs a launcher reply with the status it must give: a bye with reason auth
		// gives REJECTED, while a bye with reason proto and a welcome with proto 2 both give
		// OUTDATED.
		for (String[] c : List.of(
				new String[] {"{\"t\":\"bye\",\"reason\":\"auth\"}", "REJECTED auth"},
				new String[] {"{\"t\":\"bye\",\"reason\":\"proto\"}", "OUTDATED proto"},
				new String[] {"{\"t\":\"welcome\",\"proto\":2}", "OUTDATED proto"})) {
			try (Socket s = server.accept()) {
				answer(s, c[0]);
				assertEquals(c[1], nextStatus());
			}
			// poll without a timeout checks the queue at once, showing no frame was passed on for
			// a refused handshake.
			assertNull(frames.poll(), "nothing is handed on before a welcome");
			// After a refusal the client reconnects only when asked, and that retry is reported as
			// CONNECTING before the next accept.
			client.retryNow();
			assertEquals("CONNECTING", nextStatus());
		}
	}
}
