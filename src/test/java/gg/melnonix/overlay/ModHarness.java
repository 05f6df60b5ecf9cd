package gg.melnonix.overlay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gg.melnonix.overlay.bridge.Protocol;
import standin.Game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The mod as the program joins it: the stand-in game boots fabric.mod.json's entrypoint on the
 * test's thread, against a loopback socket that stands for the launcher. One a JVM (Surefire
 * forks a JVM per test class), since Fabric's events are static.
 */
public final class ModHarness {
	/**
	 * Long enough, and of characters that BridgeConfig accepts, to pass its token check.
	 */
	public static final String TOKEN = "test-token-abcdefghijklmnopqrstuvwxyz0123";

	public final Game game;
	public final Path dir;
	/** Every frame the mod sent, in order, until taken. */
	private final BlockingQueue<JsonObject> sent = new LinkedBlockingQueue<>();
	/** What the game printed (its own output and the printed sounds, clipboard, links and payloads). */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Written by the launcher thread and read by the test thread; null until a welcome has gone
	 * out.
	 */
	private volatile OutputStream toMod;
	/**
	 * The latest hello read, replaced on every reconnect.
	 */
	public JsonObject hello;

	/**
	 * Boots the mod with the launcher's properties and {@code props} ("name=value"), and answers
	 * its hello with a welcome carrying {@code welcome}'s fields (none when null).
	 */
	public static ModHarness start(String welcome, String... props) throws Exception {
		return new ModHarness(welcome, props);
	}

	private ModHarness(String welcome, String[] props) throws Exception {
		// Port 0 takes any free port; bound to loopback only.
		ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		// Set before the game boots, because the mod reads them at start and clears the token
		// property once read.
		System.setProperty("projects.overlay.port", String.valueOf(server.getLocalPort()));
		System.setProperty("projects.overlay.token", TOKEN);
		for (String p : props) {
			// Limit 2 keeps any '=' inside the value; every prop must contain one '='.
			String[] kv = p.split("=", 2);
			System.setProperty(kv[0], kv[1]);
		}
		Thread launcher = new Thread(() -> serve(server, welcome), "test launcher");
		// Daemon, so the JVM can exit while this thread still blocks in accept.
		launcher.setDaemon(true);
		launcher.start();
		PrintStream both = new PrintStream(new OutputStream() {
			// Taken before System.setOut below; read after it, writes would loop back into this
			// same stream.
			private final PrintStream console = System.out;

			@Override
			public synchronized void write(int b) {
				printed.write(b);
				console.write(b);
			}
		}, true, StandardCharsets.UTF_8);
		System.setOut(both);
		dir = Files.createTempDirectory("overlay-game");
		game = Game.boot(dir, "Player", both);
	}

	private void serve(ServerSocket server, String welcome) {
		// Accepts again after each disconnect, so a reconnect gets its own welcome; any exception,
		// such as a closed server, ends the thread.
		while (true) {
			try {
				Socket s = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				hello = Protocol.parse(in.readLine());
				JsonObject w = welcome == null ? new JsonObject() : JsonParser.parseString(welcome).getAsJsonObject();
				// Set after the caller's fields, so these two override any t or proto given in
				// welcome.
				w.addProperty("t", "welcome");
				w.addProperty("proto", 1);
				s.getOutputStream().write((w + "\n").getBytes(StandardCharsets.UTF_8));
				// Published only once the welcome is written, so send never writes ahead of it.
				toMod = s.getOutputStream();
				String line;
				while ((line = in.readLine()) != null) sent.add(Protocol.parse(line));
			} catch (Exception e) {
				return;
			}
		}
	}

	/** Runs stand-in game commands, one a line; returns what they printed. */
	public String run(String... commands) {
		// Measured first, so only these commands' output is returned.
		int from = printed.size();
		for (String c : commands) game.run(c);
		return since(from);
	}

	private String since(int from) {
		byte[] all = printed.toByteArray();
		return new String(all, from, all.length - from, StandardCharsets.UTF_8);
	}

	/** How much the game printed so far: where {@link #printedSince} starts reading. */
	public int printedSize() {
		return printed.size();
	}

	/** Ticks until the game printed {@code piece} after {@code from} (a {@link #printedSize()}); false after 3 s. */
	public boolean printedSince(int from, String piece) throws Exception {
		// Ticks each round so the mod can progress; the 3 s limit is wall time, not a tick count.
		for (long end = System.currentTimeMillis() + 3000; !since(from).contains(piece); Thread.sleep(10)) {
			if (System.currentTimeMillis() >= end) return false;
			run("tick");
		}
		return true;
	}

	/** Renders one frame and returns the texts drawn and the open screen. */
	public String show() {
		return run("show");
	}

	/** Sends a frame to the mod as the launcher, and ticks until the mod took it. */
	public void send(String json) throws Exception {
		long until = System.currentTimeMillis() + 5000;
		while (toMod == null && System.currentTimeMillis() < until) run("tick");
		toMod.write((json + "\n").getBytes(StandardCharsets.UTF_8));
		toMod.flush();
		// A fixed five ticks about 20 ms apart, about 100 ms in all; nothing confirms that the
		// frame was handled.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			run("tick");
		}
	}

	/** Ticks until the mod sends a frame of type {@code t} that passes {@code test}, skipping others. */
	public JsonObject expect(String t, Predicate<JsonObject> test) throws Exception {
		long until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until) {
			// Frames that don't match are taken off the queue and dropped, so a later expect never
			// sees them.
			JsonObject f = sent.poll();
			if (f == null) {
				run("tick");
				Thread.sleep(10);
			} else if (t.equals(Protocol.type(f)) && test.test(f)) {
				return f;
			}
		}
		// fail always throws; its generic return type lets it stand as the return value.
		return fail("no " + t + " frame from the mod");
	}

	public JsonObject expect(String t) throws Exception {
		return expect(t, f -> true);
	}

	/** Ticks a little and says whether the mod sent a frame of type {@code t} meanwhile. */
	public boolean sentAny(String t) throws Exception {
		boolean seen = false;
		for (int i = 0; i < 20; i++) {
			run("tick");
			Thread.sleep(10);
			// Drains the whole queue every round, dropping each frame whether it matches or not.
			for (JsonObject f; (f = sent.poll()) != null; ) seen |= t.equals(Protocol.type(f));
		}
		return seen;
	}

	/** Drops the frames sent so far. */
	public void clear() throws Exception {
		// Called only for the draining: about 20 ticks and 200 ms, with the answer ignored.
		sentAny("");
	}
}
