package gg.melnonix.overlay.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import gg.melnonix.overlay.state.OverlayState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay settings, in a one-purpose JSON file.
 *
 * <p>
 * Reads are strict about the FILE as a whole (not parseable → defaults) and
 * TOLERANT about individual VALUES: a key edited to nonsense costs that one
 * key, not its neighbours.
 *
 * <p>
 * Writes are atomic (temp + move) and funnelled through one single-thread
 * writer that coalesces bursts of changes.
 */
public final class SettingsStore {

    /**
     * Renaming this file loses every user's saved settings, because the old name is no longer
     * read.
     */
    public static final String FILE_NAME = "projects-overlay.json";

    /** The on-disk format version written into the file. */
    static final int FORMAT = 1;

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");

    /** Changes coalesce for this long, so a volume drag hits the disk once,
     *  not per tick. */
    private static final long WRITE_DELAY_MS = 300L;

    private final Path file;
    /**
     * Non-null means a flush is already queued; the slot holds the latest value to write. set puts
     * values in and flushPending takes them out, across threads.
     */
    private final AtomicReference<OverlaySettings> pending = new AtomicReference<>();
    private final ExecutorService writer;
    /**
     * Volatile, so a get() on any thread sees the latest set() even before it is written to disk.
     */
    private volatile OverlaySettings current;

    public SettingsStore(Path directory) {
        this.file = directory.resolve(FILE_NAME);
        // The file is read synchronously at construction. A missing or damaged file yields
        // defaults instead of failing.
        this.current = read(file);
        // This is a daemon thread and will not keep the JVM alive. A change still waiting out the
        // delay is lost unless close() runs.
        this.writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Projects Overlay settings");
            t.setDaemon(true);
            return t;
        });
    }

    public Path file() {
        return file;
    }

    /** The current settings — a record, so whoever holds this reference is
     *  looking at one consistent version. */
    public OverlaySettings get() {
        return current;
    }

    /** Adopts {@code next} and schedules a coalesced write. Null and equal
     *  values never reach the disk. */
    public void set(OverlaySettings next) {
        // Record equality compares every component, lists element by element, so re-setting
        // identical settings schedules nothing.
        if (next == null || next.equals(current)) {
            return;
        }
        current = next;
        // Only the set that finds the slot empty queues a flush, so a burst of changes costs one
        // task and one write of the last value.
        OverlaySettings was = pending.getAndSet(next);
        if (was == null) {
            // first change of a burst schedules the flush; later ones just
            // replace what gets written
            try {
                writer.execute(this::flushSoon);
            } catch (RejectedExecutionException e) {
                // shutting down — the final state still goes out, one last time
                flushPending();
            }
        }
    }

    private void flushSoon() {
        try {
            // An interrupt only shortens the wait. The interrupt flag is restored and the pending
            // value is still written.
            Thread.sleep(WRITE_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        flushPending();
    }

    /** Stops the writer and flushes any pending change right away. */
    public void close() {
        // shutdown() does not wait for a sleeping flushSoon. The flush here takes the pending
        // value first, so that task later finds null and writes nothing.
        writer.shutdown();
        flushPending();
    }

    private void flushPending() {
        // Clearing the slot reopens it, so the next set() after this point queues a new flush.
        OverlaySettings next = pending.getAndSet(null);
        if (next != null) {
            try {
                write(file, next);
            } catch (IOException e) {
                // the in-memory settings still hold, and the next change retries
                LOG.warn("Could not save the overlay settings: {}", e.toString());
            }
        }
    }

    // --- the pure file logic ---

    /** Reads {@code file}: absent → defaults (the first run, the expected
     *  case); unreadable → defaults and a warning. */
    public static OverlaySettings read(Path file) {
        // A missing file is the quiet first-run path. Other I/O errors log, but never throw to the
        // caller.
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return OverlaySettings.DEFAULTS;
        } catch (IOException e) {
            LOG.warn("Could not read the overlay settings, using defaults: {}", e.toString());
            return OverlaySettings.DEFAULTS;
        }
        return parse(text);
    }

    /** Pure {@code String → settings}: text that is not a JSON object gives
     *  the defaults, and each missing or mistyped value falls back to its
     *  default on its own. */
    static OverlaySettings parse(String text) {
        JsonObject root;
        try {
            // Text that parses but is not an object, such as an array or number, gives defaults
            // with no warning. Only text that cannot be parsed logs.
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return OverlaySettings.DEFAULTS;
            }
            root = element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            LOG.warn("The overlay settings file is damaged, using defaults");
            return OverlaySettings.DEFAULTS;
        }
        OverlaySettings d = OverlaySettings.DEFAULTS;
        // A missing or non-object section becomes an empty object, so every lookup below falls
        // back instead of throwing.
        JsonObject toasts = object(root, "toasts");
        JsonObject sounds = object(root, "sounds");
        return new OverlaySettings(
                bool(toasts, "message", d.messageToasts()),
                bool(toasts, "call", d.callToasts()),
                bool(toasts, "invite", d.inviteToasts()),
                bool(toasts, "info", d.infoToasts()),
                bool(root, "showMessageText", d.showMessageText()),
                OverlaySettings.Duration.byId(string(root, "duration"), d.duration()),
                OverlaySettings.Corner.byId(string(root, "corner"), d.corner()),
                bool(root, "reduceMotion", d.reduceMotion()),
                bool(sounds, "message", d.messageSound()),
                number(sounds, "messageVolume", d.messageVolume()),
                bool(sounds, "call", d.callSound()),
                number(sounds, "callVolume", d.callVolume()),
                bool(root, "keyUsed", d.keyUsed()),
                stickers(root, "recentStickers"),
                emojis(root, "recentEmojis"),
                bool(root, "showSpeakers", d.showSpeakers()),
                chatEmojis(root, "recentChatEmojis"),
                bool(root, "showKeyHint", d.showKeyHint()),
                bool(root, "fnNeeded", d.fnNeeded()),
                // unknown group ids are dropped by the record itself
                cardsOff(toasts));
    }

    /** The string entries of {@code toasts.off}; anything else is skipped. */
    private static List<String> cardsOff(JsonObject toasts) {
        List<String> out = new ArrayList<>();
        // Non-string entries are skipped. Unknown strings pass here and are dropped later by the
        // record.
        if (toasts != null && toasts.get("off") instanceof JsonArray list) {
            for (JsonElement el : list) {
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                    out.add(el.getAsString());
                }
            }
        }
        return out;
    }

    /** Serialises {@code settings} into the file format: pretty-printed,
     *  stable ids, and the version field. */
    static String format(OverlaySettings s) {
        // parse never reads "version"; it is written only to label the format.
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT);
        JsonObject toasts = new JsonObject();
        toasts.addProperty("message", s.messageToasts());
        toasts.addProperty("call", s.callToasts());
        toasts.addProperty("invite", s.inviteToasts());
        toasts.addProperty("info", s.infoToasts());
        com.google.gson.JsonArray off = new com.google.gson.JsonArray();
        for (String group : s.cardsOff()) {
            off.add(group);
        }
        toasts.add("off", off);
        root.add("toasts", toasts);
        root.addProperty("showMessageText", s.showMessageText());
        root.addProperty("duration", s.duration().id);
        root.addProperty("corner", s.corner().id);
        root.addProperty("reduceMotion", s.reduceMotion());
        JsonObject sounds = new JsonObject();
        sounds.addProperty("message", s.messageSound());
        sounds.addProperty("messageVolume", s.messageVolume());
        sounds.addProperty("call", s.callSound());
        sounds.addProperty("callVolume", s.callVolume());
        root.add("sounds", sounds);
        root.addProperty("keyUsed", s.keyUsed());
        root.addProperty("fnNeeded", s.fnNeeded());
        root.addProperty("showKeyHint", s.showKeyHint());
        root.addProperty("showSpeakers", s.showSpeakers());
        com.google.gson.JsonArray recent = new com.google.gson.JsonArray();
        for (String sticker : s.recentStickers()) {
            recent.add(sticker);
        }
        root.add("recentStickers", recent);
        com.google.gson.JsonArray emojis = new com.google.gson.JsonArray();
        for (String emoji : s.recentEmojis()) {
            emojis.add(emoji);
        }
        root.add("recentEmojis", emojis);
        com.google.gson.JsonArray chatEmojis = new com.google.gson.JsonArray();
        for (String emoji : s.recentChatEmojis()) {
            chatEmojis.add(emoji);
        }
        root.add("recentChatEmojis", chatEmojis);
        // The trailing newline ends the file on a line break.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n";
    }

    static void write(Path file, OverlaySettings settings) throws IOException {
        // toAbsolutePath gives a bare relative name a parent directory to create.
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        // The temp file sits beside the target, so the move stays inside one directory and can be
        // atomic.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // writeString truncates an existing .tmp, so leftovers from a failed save are overwritten.
        Files.writeString(tmp, format(settings), StandardCharsets.UTF_8);
        try {
            // With the atomic move, a reader sees either the whole old file or the whole new one,
            // never a half-written one.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // some filesystems refuse the atomic hint
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- per-value readers: a bad value falls back, never fails the load ---

    private static JsonObject object(JsonObject o, String key) {
        var e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        var e = o.get(key);
        // Only JSON booleans count; a string such as "true" falls back.
        return e instanceof com.google.gson.JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : fallback;
    }

    /** Clamps to a sane domain first: Gson will happily hand back 1e308. */
    private static int number(JsonObject o, String key, int fallback) {
        var e = o.get(key);
        if (e instanceof com.google.gson.JsonPrimitive p && p.isNumber()) {
            // The value is pre-clamped because Math.round gives a long and the int cast keeps only
            // its low bits. 1e308 would become Long.MAX_VALUE, then -1, then volume 0. With the
            // clamp it becomes 1000000, and the record then makes it 100. 42.6 rounds to 43.
            double v = p.getAsDouble();
            // A non-finite number has no sensible int, so that key alone falls back.
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return fallback;
            }
            return (int) Math.round(Math.max(-1_000_000, Math.min(1_000_000, v)));
        }
        return fallback;
    }

    /** Valid sticker refs only, deduplicated; the bound is applied to what
     *  survives. */
    private static List<String> stickers(JsonObject o, String key) {
        // Entries rejected by OverlayState.stickerRef, duplicates and non-strings are skipped
        // before counting. An 8-slot list can therefore be filled from later valid entries, with
        // file order kept.
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            return List.of();
        }
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item instanceof JsonPrimitive p) {
                if (p.isString() && OverlayState.stickerRef(p.getAsString())
                        && !out.contains(p.getAsString()) && out.size() < OverlaySettings.RECENT_STICKERS) {
                    out.add(p.getAsString());
                }
            }
        }
        return out;
    }

    /** Custom emoji names: non-empty, at most 64 chars, deduplicated and
     *  bounded. */
    private static List<String> emojis(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            return List.of();
        }
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item instanceof JsonPrimitive p) {
                // The 64 is counted in UTF-16 chars, so names of 65 or more chars are skipped one
                // by one, not truncated.
                if (p.isString() && !p.getAsString().isEmpty() && p.getAsString().length() <= 64
                        && !out.contains(p.getAsString()) && out.size() < OverlaySettings.RECENT_EMOJIS) {
                    out.add(p.getAsString());
                }
            }
        }
        return out;
    }

    /** Unicode emoji glyphs: non-empty, at most 8 UTF-16 units, deduplicated
     *  and bounded. */
    private static List<String> chatEmojis(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            return List.of();
        }
        List<String> out = new java.util.ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            // length() counts UTF-16 units, so a glyph outside the BMP costs 2 of the 8. A longer
            // sequence is skipped, not cut.
            if (item instanceof JsonPrimitive p && p.isString()
                    && !p.getAsString().isEmpty() && p.getAsString().length() <= 8
                    && !out.contains(p.getAsString()) && out.size() < OverlaySettings.RECENT_CHAT_EMOJIS) {
                out.add(p.getAsString());
            }
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        var e = o.get(key);
        // A missing or non-string value gives "", which matches no Duration or Corner id, so byId
        // returns the fallback.
        return e instanceof com.google.gson.JsonPrimitive p && p.isString() ? p.getAsString() : "";
    }
}
