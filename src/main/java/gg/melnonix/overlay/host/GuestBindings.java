package gg.melnonix.overlay.host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The world's record of who owns each name, kept as a small JSON file beside the
 * world.
 *
 * <p>On disk: {@code {"v":1,"key":"<id>","names":[{name, friend, last}, …]}}. The
 * table is capped at {@link #MAX_ENTRIES}; the least recently seen entry is evicted
 * first. A file written under another key loads empty. A file with an unknown
 * version or broken entries is refused whole (renamed aside and logged). Saving
 * writes a temp file and moves it into place.
 */
public final class GuestBindings {

    public static final String FILE = "projects-guests.json";
    public static final int MAX_ENTRIES = 512;

    /**
     * The file's key must be exactly 8 characters from this set, whether or not it matches the
     * current key.
     */
    private static final Pattern KEY_ID = Pattern.compile("[A-Za-z0-9_-]{8}");
    /**
     * A friend value must be exactly 22 characters from this set.
     */
    private static final Pattern DIGEST = Pattern.compile("[A-Za-z0-9_-]{22}");

    public record Entry(String name, String friend, long last) {}

    public enum Verdict { FREE, OURS, TAKEN }

    private final String keyId;
    /** Keyed by {@link Names#key}; initial casing kept for the file. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Names already bound during this run; each is written at most once. */
    private final Set<String> touched = new HashSet<>();

    private GuestBindings(String keyId) {
        this.keyId = keyId;
    }

    public static GuestBindings empty(String keyId) {
        return new GuestBindings(keyId);
    }

    /** Load the world's file; a missing file is a fresh world, a broken one is moved aside. */
    public static GuestBindings load(Path file, String keyId, Consumer<String> log) {
        String json;
        try {
            json = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return empty(keyId);
        } catch (IOException e) {
            log.accept("could not read the guest name file; starting empty");
            return empty(keyId);
        }
        try {
            return parse(json, keyId);
        } catch (IllegalArgumentException e) {
            try {
                // The aside copy always takes the fixed name FILE + ".bad" beside the file, so it
                // replaces any earlier aside copy.
                Files.move(file, file.resolveSibling(FILE + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                log.accept("the guest name file was malformed; kept it as " + FILE + ".bad and started empty");
            } catch (IOException moveFailed) {
                log.accept("the guest name file was malformed and could not be moved aside; starting empty");
            }
            return empty(keyId);
        }
    }

    /** Accepts exactly what {@link #toJson} writes. Anything off refuses the whole file. */
    public static GuestBindings parse(String json, String keyId) {
        JsonObject root;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException("not an object");
            }
            root = e.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("not JSON", e);
        }
        // Compared as a double, so "v":1.0 is accepted too. A string "1" is refused.
        if (!(root.get("v") instanceof JsonPrimitive v) || !v.isNumber() || v.getAsDouble() != 1) {
            throw new IllegalArgumentException("unknown version");
        }
        String fileKey = root.get("key") instanceof JsonPrimitive k && k.isString() ? k.getAsString() : null;
        // This shape check runs before the key comparison, so a broken file under another key is
        // still refused and moved aside, not silently emptied.
        if (fileKey == null || !KEY_ID.matcher(fileKey).matches() || !(root.get("names") instanceof JsonArray names)) {
            throw new IllegalArgumentException("no key or names");
        }
        GuestBindings out = new GuestBindings(keyId);
        for (JsonElement e : names) {
            if (!(e instanceof JsonObject entry)) {
                throw new IllegalArgumentException("an entry is not an object");
            }
            String name = entry.get("name") instanceof JsonPrimitive n && n.isString() ? n.getAsString() : null;
            String friend = entry.get("friend") instanceof JsonPrimitive f && f.isString() ? f.getAsString() : null;
            if (!Names.valid(name) || friend == null || !DIGEST.matcher(friend).matches()
                    || !(entry.get("last") instanceof JsonPrimitive last) || !last.isNumber()
                    // Case-variants in one file can't both be honoured; that's a bad file.
                    || out.entries.containsKey(Names.key(name))) {
                throw new IllegalArgumentException("an entry breaks the rules");
            }
            out.entries.put(Names.key(name), new Entry(name, friend, last.getAsLong()));
        }
        // An oversized file is refused whole rather than trimmed, because every entry was checked
        // before the count.
        if (out.entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("too many entries");
        }
        if (!fileKey.equals(keyId)) {
            // The key differs, so the file was written for another world binding; it loads empty,
            // and the next save overwrites it under our key.
            out.entries.clear();
        }
        return out;
    }

    /** Whose name this is, as far as the world remembers. */
    public Verdict check(String name, String friend) {
        Entry e = entries.get(Names.key(name));
        if (e == null) {
            return Verdict.FREE;
        }
        return e.friend().equals(friend) ? Verdict.OURS : Verdict.TAKEN;
    }

    /**
     * Binds a name to a friend. Refused when another friend holds the name, or when
     * the name was already bound during this run.
     */
    public boolean bind(String name, String friend, long nowSeconds) {
        String key = Names.key(name);
        Entry e = entries.get(key);
        if (e != null && !e.friend().equals(friend)) {
            return false;
        }
        // A name already bound during this run can't be bound again, even by its own friend. A new
        // name is marked too, so only its first bind succeeds.
        if (e != null && touched.contains(key)) {
            return false;
        }
        touched.add(key);
        // An existing entry keeps its stored casing, while the first bind of a name stores the
        // casing given here.
        entries.put(key, new Entry(e == null ? name : e.name(), friend, nowSeconds));
        // One bind adds at most one entry, so this normally evicts once. On equal "last" values,
        // min keeps the first in map order, which is the earliest inserted.
        while (entries.size() > MAX_ENTRIES) {
            String oldest = entries.values().stream()
                    .min(Comparator.comparingLong(Entry::last))
                    .map(x -> Names.key(x.name()))
                    .orElseThrow();
            entries.remove(oldest);
        }
        return true;
    }

    public int size() {
        return entries.size();
    }

    public List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        root.addProperty("key", keyId);
        JsonArray names = new JsonArray();
        for (Entry e : new ArrayList<>(entries.values())) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.name());
            o.addProperty("friend", e.friend());
            o.addProperty("last", e.last());
            names.add(o);
        }
        root.add("names", names);
        return new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(root) + "\n";
    }

    public void save(Path file) throws IOException {
        // The temp name is fixed, so a temp file left by an earlier failed save is simply
        // overwritten.
        Path temp = file.resolveSibling(FILE + ".tmp");
        Files.writeString(temp, toJson(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where an atomic rename isn't supported, the file is still replaced, but a reader
            // could catch it mid-move.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
