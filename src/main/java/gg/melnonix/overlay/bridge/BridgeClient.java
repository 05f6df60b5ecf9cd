package gg.melnonix.overlay.bridge;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

/**
 * One reconnecting TCP session to the launcher on 127.0.0.1.
 *
 * <p>Inbound frames are handed to {@link Listener#onFrame} on the session thread.
 * One daemon thread does connect, handshake and blocking read; outbound frames go
 * through a single-thread writer.
 */
public final class BridgeClient {
	public enum Status {
		CONNECTING,
		ONLINE,
		OFFLINE,
		ENDED,
		/** The protocol versions do not match. */
		OUTDATED,
		/** The launcher refused the handshake. */
		REJECTED
	}

	/**
	 * Callbacks run on the session thread.
	 */
	public interface Listener {
		/**
		 * Status transitions, in order. Fires only when the status changes.
		 * @param reason the launcher's goodbye tag or a short cause, null otherwise
		 */
		void onStatus(Status status, String reason);

		/**
		 * Inbound frames in order, starting with the welcome frame.
		 */
		void onFrame(JsonObject frame);
	}

	/** Timeout for connecting to the loopback listener. */
	private static final int CONNECT_TIMEOUT_MS = 2000;
	/** Bounds the wait for the handshake reply. */
	private static final int HANDSHAKE_TIMEOUT_MS = 5000;

	/**
	 * Why {@link #session} returned. {@code FAILED} means the session never got
	 * online, {@code STOPPED} that {@code stopped} was set.
	 */
	private enum Outcome {
		/**
		 * LOST means the session was online and then ended by end of stream or an I/O error.
		 */
		LOST,
		FAILED,
		ENDED,
		STOPPED
	}


	private static final InetAddress LOOPBACK = loopback();

	private final BridgeConfig config;
	private final String modVersion;
	private final String minecraftVersion;
	private final Supplier<String> language;
	private final boolean panel;
	private final Listener listener;
	private final Thread thread;
	private final ExecutorService writer;

	/**
	 * Guards the live socket, its writer and the pending flags.
	 * Never held across blocking I/O.
	 */
	private final Object lock = new Object();
	private Socket socket;
	private OutputStream out;
	private boolean wakeRequested;
	private boolean manualRetry;
	private volatile boolean stopped;
	private volatile Status status = Status.CONNECTING;

	/** Same as the full constructor with {@code panel} set to true. */
	public BridgeClient(
			BridgeConfig config,
			String modVersion,
			String minecraftVersion,
			Supplier<String> language,
			Listener listener
	) {
		this(config, modVersion, minecraftVersion, language, true, listener);
	}

	public BridgeClient(
			BridgeConfig config,
			String modVersion,
			String minecraftVersion,
			Supplier<String> language,
			boolean panel,
			Listener listener
	) {
		this.config = config;
		this.modVersion = modVersion;
		this.minecraftVersion = minecraftVersion;
		this.language = language;
		this.panel = panel;
		this.listener = listener;
		// The session thread runs only after start(); both threads are daemons and do not keep the
		// JVM alive.
		this.thread = daemon(this::run, "Projects Overlay bridge");
		this.writer = Executors.newSingleThreadExecutor(
				r -> daemon(r, "Projects Overlay bridge writer")
		);
	}

	public void start() {
		thread.start();
	}

	public Status status() {
		return status;
	}

	/**
	 * Asynchronous: writes serialize onto a single-thread executor, so the caller
	 * never blocks on the socket. False when not online, when the frame is too
	 * large, or when the writer has been shut down.
	 * @param frame serialized as one compact line, built on the calling thread
	 */
	public boolean send(JsonObject frame) {
		if (status != Status.ONLINE) {
			return false;
		}
		// The frame is serialized now, so changes made to it after send() returns are not written.
		byte[] bytes = (frame.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		// The limit counts the trailing newline, so the compact JSON may be at most 16384 bytes;
		// larger frames are refused whole rather than split.
		if (bytes.length > 16385) {
			return false;
		}
		try {
			writer.execute(() -> writeCurrent(bytes));
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}

	/**
	 * Cuts the back-off short so the next attempt happens now. Harmless mid-session.
	 */
	public void retryNow() {
		synchronized (lock) {
			wakeRequested = true;
			manualRetry = true;
			lock.notifyAll();
		}
	}

	/**
	 * Stops the session thread, closes the live socket and shuts the writer down.
	 */
	public void stop() {
		// Set before taking the lock, so session() sees it in its check under the same lock.
		stopped = true;
		Socket s;
		synchronized (lock) {
			s = socket;
			wakeRequested = true;
			// Waking the loop also covers a wait with an unbounded delay.
			lock.notifyAll();
		}
		closeQuietly(s);
		// Queued writes are discarded, and later send() calls return false through the rejected
		// execute().
		writer.shutdownNow();
	}

	/**
	 * Reconnect loop. A lost session retries after the shortest step; failed
	 * connects back off further each time.
	 */
	private void run() {
		int failures = 0;
		while (!stopped) {
			Outcome outcome = session();
			if (stopped || outcome == Outcome.STOPPED) {
				return;
			}

			long waitMs;
			switch (outcome) {
				case LOST -> {
					// Failed connects after a lost session start again from the shortest step.
					failures = 0;
					setStatus(Status.OFFLINE, "lost");
					waitMs = Backoff.delayMs(0, jitter());
				}
				case FAILED -> {
					// A protocol mismatch already set its own status.
					if (status != Status.OUTDATED) {
						setStatus(Status.OFFLINE, "unreachable");
					}

					// OUTDATED waits with no deadline until retryNow() or stop().
					waitMs = status == Status.OUTDATED
							? Long.MAX_VALUE
							: Backoff.delayMs(failures++, jitter());
				}
				// After a goodbye only a manual retry reconnects.
				default -> waitMs = Long.MAX_VALUE;
			}

			// Only a manual retry resets the back-off and shows CONNECTING; a timed retry
			// reconnects while the status stays OFFLINE.
			if (awaitRetry(waitMs)) {
				failures = 0;
				setStatus(Status.CONNECTING, null);
			}
		}
	}

	private Outcome session() {
		Socket s = new Socket();
		boolean online = false;
		try {
			s.setTcpNoDelay(true);
			s.connect(
					new InetSocketAddress(LOOPBACK, config.port()),
					CONNECT_TIMEOUT_MS
			);
			OutputStream o = s.getOutputStream();
			synchronized (lock) {
				// stop() may have run while we were parked in connect(): its close()
				// cannot have interrupted this attempt, so without the check the
				// session would start here and nothing would ever stop it.
				if (stopped) {
					return Outcome.STOPPED;
				}
				socket = s;
				out = o;
			}

			JsonObject hello = Protocol.hello(
					config.token(),
					modVersion,
					minecraftVersion,
					language.get(),
					panel
			);
			o.write((hello + "\n").getBytes(StandardCharsets.UTF_8));
			o.flush();

			s.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
			LineReader reader = new LineReader(s.getInputStream(), Protocol.MAX_INCOMING_FRAME_BYTES);

			JsonObject first = Protocol.parse(reader.readLine());
			if (first == null) {
				return Outcome.FAILED;
			}
			String type = Protocol.type(first);
			if (type.equals("bye")) {
				return goodbye(first);
			}
			if (!type.equals("welcome")) {
				return Outcome.FAILED;
			}
			if (Protocol.num(first, "proto", -1) != Protocol.VERSION) {
				setStatus(Status.OUTDATED, "proto");
				return Outcome.FAILED;
			}
			// Once online, reads block with no timeout; a quiet launcher must not count as a lost
			// session.
			s.setSoTimeout(0);

			online = true;
			synchronized (lock) {
				// A retry asked for before this session is spent with it.
				wakeRequested = false;
				manualRetry = false;
			}
			setStatus(Status.ONLINE, null);
			// The welcome is delivered only after ONLINE is set, so the listener can already
			// send() from inside this callback.
			listener.onFrame(first);

			String line;
			while (!stopped && (line = reader.readLine()) != null) {
				JsonObject frame = Protocol.parse(line);
				if (frame == null) {
					continue;
				}

				if (Protocol.type(frame).equals("bye")) {
					return goodbye(frame);
				}

				listener.onFrame(frame);
			}

			// A null line means the launcher closed the stream.
			return stopped ? Outcome.STOPPED : Outcome.LOST;
		} catch (IOException | RuntimeException e) {
			// Refused, timed out and reset land here alike. A session that was ONLINE died
			// rather than failed to start - the launcher was reachable, so the short first
			// delay is the right one.
			if (stopped) {
				return Outcome.STOPPED;
			}

			return online ? Outcome.LOST : Outcome.FAILED;
		} finally {
			synchronized (lock) {
				// The fields are cleared only while they still hold this attempt's socket and
				// stream.
				if (socket == s) {
					socket = null;
					out = null;
				}
			}

			closeQuietly(s);
		}
	}

	/**
	 * The reason decides the verdict - an unknown reason must not become
	 * an endless reconnect.
	 */
	private Outcome goodbye(JsonObject bye) {
		// A goodbye without a reason ends the session like "launcher-exit".
		String reason = Protocol.str(bye, "reason", "launcher-exit");
		switch (reason) {
			case "auth" -> setStatus(Status.REJECTED, reason);
			case "proto" -> setStatus(Status.OUTDATED, reason);
			default -> setStatus(Status.ENDED, reason);
		}
		return Outcome.ENDED;
	}

	/**
	 * @return whether the wait was ended by {@link #retryNow()}
	 */
	private boolean awaitRetry(long delayMs) {
		// With no deadline, leftMs stays 0 and lock.wait(0) waits until stop() or retryNow()
		// notifies.
		long deadline = delayMs == Long.MAX_VALUE
				? Long.MAX_VALUE
				: System.nanoTime() + delayMs * 1_000_000L;
		synchronized (lock) {
			while (!stopped && !wakeRequested) {
				long leftMs = 0;
				if (deadline != Long.MAX_VALUE) {
					// Rounding down turns a sub-millisecond remainder into 0, and wait(0) would
					// block with no timeout, so the check below must come before the wait.
					leftMs = (deadline - System.nanoTime()) / 1_000_000L;
					if (leftMs <= 0) {
						break;
					}
				}

				try {
					lock.wait(leftMs);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the interrupt is treated as a stop.
					Thread.currentThread().interrupt();
					stopped = true;
					return false;
				}
			}

			// stop() sets only wakeRequested, so a wake from stop, like a timed-out wait, reports
			// false.
			boolean manual = manualRetry;
			wakeRequested = false;
			manualRetry = false;
			return manual;
		}
	}

	/**
	 * The stream is picked up when the task runs, not when it was queued; with no live session the
	 * frame is dropped.
	 */
	private void writeCurrent(byte[] bytes) {
		OutputStream o;
		Socket s;
		synchronized (lock) {
			o = out;
			s = socket;
		}

		if (o == null) {
			return;
		}

		try {
			o.write(bytes);
			o.flush();
		} catch (IOException e) {
			// The read loop observes the closed socket, decides the verdict, and fires
			// the single transition - a second callback here would double the message.
			closeQuietly(s);
		}
	}

	private void setStatus(Status next, String reason) {
		if (status == next) {
			return;
		}

		status = next;
		listener.onStatus(next, reason);
	}

	private static InetAddress loopback() {
		try {
			// The literal form never triggers a DNS lookup.
			return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		} catch (UnknownHostException e) {
			// A 4-byte literal always parses.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Uniform in [-1.0, 1.0).
	 */
	private static double jitter() {
		return ThreadLocalRandom.current().nextDouble(-1.0, 1.0);
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void closeQuietly(Socket s) {
		if (s == null) {
			return;
		}

		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
