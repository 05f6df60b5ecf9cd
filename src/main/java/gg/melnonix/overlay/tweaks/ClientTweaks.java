package gg.melnonix.overlay.tweaks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boots the client tweaks the operator named in the system property, and never lets one of them take the game
 * down: a tweak that throws goes silent and leaves a log line naming it.
 */
public final class ClientTweaks {

    /** Comma-separated tweak ids the operator opted into. */
    public static final String PROPERTY = "projects.overlay.tweaks";

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");
    /**
     * An id starts with a lowercase letter or digit, then up to 31 more letters, digits or
     * hyphens, so 1 to 32 characters. "dialog-focus" passes; "-focus" or "dialog focus" is
     * dropped.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");
    private static final int MAX_IDS = 16;

    private ClientTweaks() {
    }

    /**
     * The tweaks this overlay build can install, keyed by id. An id the property names but no entry answers is
     * skipped and named in one info line.
     */
    static Map<String, Supplier<ClientTweak>> tweaks() {
        Map<String, Supplier<ClientTweak>> all = new LinkedHashMap<>();
        all.put(DialogFocus.ID, DialogFocus::new);
        return Collections.unmodifiableMap(all);
    }

    /** Installs the opted-in tweaks; self-guards so it cannot fatal. */
    public static void start() {
        try {
            start(parse(System.getProperty(PROPERTY)), tweaks(), ClientTweaks::report);
        } catch (RuntimeException | LinkageError problem) {
            LOG.warn("The client tweaks did not start; the game goes on without them", problem);
        }
    }

    /** Runs the named tweaks through a guard each; an id with no supplier is skipped and named. Returns what is on. */
    static List<String> start(Set<String> on, Map<String, Supplier<ClientTweak>> tweaks,
                              BiConsumer<String, Throwable> report) {
        List<String> started = new ArrayList<>();
        // Tweaks install in the order tweaks() lists them, not in the order the property names
        // them.
        for (Map.Entry<String, Supplier<ClientTweak>> entry : tweaks.entrySet()) {
            if (!on.contains(entry.getKey())) {
                continue;
            }
            TweakGuard guard = new TweakGuard(entry.getKey(), report);
            // The supplier runs inside the guard, so a throwing constructor retires the tweak the
            // same way a throwing install does. The guard is handed on so later hooks stop with
            // it.
            guard.run(() -> entry.getValue().get().install(guard));
            if (guard.on()) {
                started.add(entry.getKey());
            }
        }
        // Unknown ids keep the order the operator wrote them in.
        List<String> unknown = on.stream().filter(id -> !tweaks.containsKey(id)).toList();
        if (!started.isEmpty()) {
            LOG.info("Client tweaks on: {}", String.join(", ", started));
        }
        if (!unknown.isEmpty()) {
            LOG.info("Client tweaks this overlay does not have (skipped): {}", String.join(", ", unknown));
        }
        return started;
    }

    /**
     * The ids the operator opted into: split on commas, trimmed, lowercased, only words matching the id shape kept,
     * at most {@link #MAX_IDS}. No id means off.
     */
    static Set<String> parse(String property) {
        Set<String> ids = new LinkedHashSet<>();
        if (property == null || property.isBlank()) {
            return ids;
        }
        for (String raw : property.split(",")) {
            // The cap is checked before each add, and duplicates do not grow the set. So "a,a,b"
            // holds two ids, and every word after the 16th kept id is ignored.
            if (ids.size() == MAX_IDS) {
                break;
            }
            // Locale.ROOT keeps the lowercasing the same whatever the machine's default locale is.
            String id = raw.strip().toLowerCase(Locale.ROOT);
            if (ID.matcher(id).matches()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static void report(String id, Throwable problem) {
        LOG.warn("The {} tweak stopped after an error; the game goes on without it", id, problem);
    }
}
