package gg.melnonix.overlay.connect;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The world to open once the title screen can be trusted.
 *
 * <p>The request is kept until a frame has been drawn after the title screen was observed, and is
 * dropped after a timeout when the game leaves the title screen.</p>
 */
public final class WorldResume {

    /** The JVM system property that carries the requested world. */
    public static final String PROPERTY = "projects.overlay.world";

    /** How long after the title screen was observed a request survives away from it. */
    public static final long WAIT_MS = 120_000L;

    /** The longest world name accepted. */
    private static final int MAX_CHARS = 255;

    /** Monotonic count of frames started by Minecraft in this JVM. */
    private static long frames;

    private String world;
    private long titleFrames = -1;
    private long titleAt = -1;
    private boolean titleDrawn;

    private WorldResume(String world) {
        this.world = world;
    }

    /** Record the first instant of a submitted Minecraft frame. */
    public static void frameStarted() {
        frames++;
    }

    /** Monotonic frame counter; a request must be tested against a later frame. */
    public static long frames() {
        return frames;
    }

    /** Consume the launcher property. It is cleared before the text is decoded. */
    public static WorldResume fromSystemProperty() {
        String raw = System.getProperty(PROPERTY);
        // The property is cleared before decoding, so it is consumed once even when its value is
        // rejected.
        System.clearProperty(PROPERTY);
        return of(raw);
    }

    /**
     * Decode exactly one percent-encoded world segment. Malformed UTF-8 is rejected instead of
     * replaced.
     */
    public static WorldResume of(String raw) {
        String world = decode(raw);
        return world == null ? null : new WorldResume(world);
    }

    /**
     * One non-empty path segment, 255 characters at most, with no decoded control character,
     * separator or dot segment. Spaces are allowed.
     */
    static String decode(String raw) {
        // One decoded character takes at most three UTF-8 bytes, written as three characters each
        // ("%XX%XX%XX"). So 255 × 9 = 2295 characters is the longest input that could still decode
        // to 255.
        if (raw == null || raw.isEmpty() || raw.length() > MAX_CHARS * 9) return null;
        var bytes = new java.io.ByteArrayOutputStream(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%') {
                // A percent sign needs two more characters after it, so "%4" at the end is
                // rejected.
                if (i + 2 >= raw.length()) return null;
                int hi = Character.digit(raw.charAt(i + 1), 16);
                int lo = Character.digit(raw.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) return null;
                bytes.write((hi << 4) | lo);
                i += 2;
            } else {
                // Anything past ASCII must arrive percent-encoded.
                if (c >= 0x80) return null;
                bytes.write(c);
            }
        }
        var data = bytes.toByteArray();
        String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        // The decoder replaces bad sequences with U+FFFD. Re-encoding then no longer equals the
        // bytes, which is how malformed input is caught.
        if (!java.util.Arrays.equals(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), data)) {
            return null;
        }
        if (text.isBlank() || text.length() > MAX_CHARS || text.equals(".") || text.equals("..")) return null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '/' || c == '\\') return null;
        }
        return text;
    }

    /** The world name still waiting, for callers that have no game handle available. */
    public String pending() {
        return world;
    }

    /** Mark the current screen as an observed title screen; only the first observation counts. */
    public void titleScreen(long frames, long now) {
        if (world != null && titleAt < 0) {
            titleFrames = frames;
            titleAt = now;
        }
    }

    /** Mark a frame as drawn by code scheduled after the observed title screen. */
    public void titleFrame() {
        if (world != null && titleAt >= 0) titleDrawn = true;
    }

    /** Advance the launch request by one client tick. */
    public void tick(Game game, long frames, long now) {
        if (world == null) return;
        // Already in a world or on a server: the request is dropped.
        if (game.elsewhere()) {
            world = null;
            return;
        }
        // Until a title screen is observed there is no timeout, and the request keeps waiting.
        if (titleAt < 0) return;
        if (!game.onTitleScreen()) {
            // The timeout runs only while the game is away from the title screen. On the title
            // screen the request waits however long it takes.
            if (now - titleAt > WAIT_MS) world = null;
            return;
        }
        // Wait for a later frame than the one the title screen was observed in, or a drawn title frame.
        if (frames <= titleFrames && !titleDrawn) return;
        String name = world;
        if (!game.exists(name)) {
            // Keep waiting until a title frame has been drawn; only then is the world reported missing.
            if (titleDrawn) {
                // The request is cleared before the callback, so the name is reported at most
                // once.
                world = null;
                game.missing(name);
            }
            return;
        }
        // The request is cleared before opening, so the world is opened at most once, even if open
        // throws.
        world = null;
        game.open(name);
    }

    /** The game facts and actions the resume rule needs. */
    public interface Game {
        boolean onTitleScreen();
        /** In a world or on a server right now; a title screen is not elsewhere. */
        boolean elsewhere();
        boolean exists(String name);
        void open(String name);
        void missing(String name);
    }
}
