/*
 * Loads translated text for each language from bundled JSON resources, splits each text into
 * literal pieces and argument slots, and fills those slots with values. shared() builds one
 * process-wide instance lazily, while of() builds an instance from maps the caller gives.
 * template() looks up a key and falls back to the other language, parts() caches the split form of
 * a template, and format() joins the two through fill(). Split templates are kept in a concurrent
 * map, so callers on several threads reuse one list for each template string.
 */
package gg.melnonix.overlay.lang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Dictionary {
    private static final String FOLDER = "/assets/projects_overlay/lang/";

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Projects Overlay");

    /**
     * Volatile so that the unlocked read in shared() sees a fully built instance once another
     * thread has stored it.
     */
    private static volatile Dictionary shared;

    private final Map<String, String> turkish;

    private final Map<String, String> english;

    /**
     * Keyed by template text, not by key, so two keys with the same text share one entry; it grows
     * with each distinct template passed to parts().
     */
    private final Map<String, List<Part>> parsed = new ConcurrentHashMap<>();

    private Dictionary(Map<String, String> turkish, Map<String, String> english) {
        // Map.copyOf makes immutable copies and rejects null keys or values, so maps given to of()
        // must have none.
        this.turkish = Map.copyOf(turkish);
        this.english = Map.copyOf(english);
    }

    public static Dictionary shared() {
        Dictionary d = shared;
        if (d == null) {
            synchronized (Dictionary.class) {
                d = shared;
                if (d == null) {
                    // Both files are read under the lock, so only one thread does the resource
                    // reads; a missing or broken file gives an empty map instead of an exception.
                    d = new Dictionary(read(Language.TURKISH), read(Language.ENGLISH));
                    shared = d;
                }
            }
        }
        return d;
    }

    public static Dictionary of(Map<String, String> turkish, Map<String, String> english) {
        return new Dictionary(turkish, english);
    }

    private static Map<String, String> read(Language language) {
        // For example, ENGLISH resolves to /assets/projects_overlay/lang/en_us.json.
        String file = FOLDER + language.gameCode + ".json";
        try (InputStream in = Dictionary.class.getResourceAsStream(file)) {
            if (in == null) {
                LOG.warn("The overlay's {} words are missing", language.code);
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(JsonParser.parseReader(reader));
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            LOG.warn("The overlay's {} words could not be read: {}", language.code, e.toString());
            return Map.of();
        }
    }

    static Map<String, String> parse(JsonElement root) {
        Map<String, String> out = new HashMap<>();
        if (root == null || !root.isJsonObject()) return out;
        com.google.gson.JsonObject o = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Only string values are kept; numbers, booleans, arrays and nested objects are
            // dropped, and nested keys are not flattened.
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    public String template(Language language, String key) {
        Map<String, String> first = language == Language.TURKISH ? turkish : english;
        String found = first.get(key);
        if (found == null) {
            // For example, a key found only in the English file but asked for in Turkish returns
            // the English text; a key found in neither file returns the key itself.
            found = (first == turkish ? english : turkish).get(key);
        }
        return found == null ? key : found;
    }

    public boolean has(Language language, String key) {
        return (language == Language.TURKISH ? turkish : english).containsKey(key);
    }

    public Set<String> keys(Language language) {
        return (language == Language.TURKISH ? turkish : english).keySet();
    }

    public List<Part> parts(String template) {
        // computeIfAbsent on a ConcurrentHashMap runs split at most once for each template string.
        return parsed.computeIfAbsent(template, Dictionary::split);
    }

    public String format(Language language, String key, Object... args) {
        return fill(parts(template(language, key)), args, String::valueOf);
    }

    /**
     * A slot whose index lies past the end of args, or whose argument is null, adds nothing, and a
     * null args leaves every slot empty; asText turns each argument into text.
     */
    public static String fill(List<Part> parts, Object[] args, java.util.function.Function<Object, String> asText) {
        StringBuilder b = new StringBuilder();
        for (Part part : parts) {
            if (!part.argument()) {
                b.append(part.text());
                continue;
            }
            if (args != null && part.index() < args.length && args[part.index()] != null) {
                b.append(asText.apply(args[part.index()]));
            }
        }
        return b.toString();
    }

    /**
     * A null text marks an argument slot; literal pieces carry index -1.
     */
    public record Part(String text, int index) {
        public boolean argument() {
            return text == null;
        }
    }

    /**
     * A plain %s takes the next sequential index, %N$s takes N-1, %% gives a literal percent sign,
     * and any other % is kept as text. For example, "Hi %s, %2$s%%" becomes "Hi ", slot 0, ", ",
     * slot 1, "%".
     */
    static List<Part> split(String template) {
        List<Part> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // A lone % in the last position is kept as text.
            if (c != '%' || i + 1 >= template.length()) {
                text.append(c);
                i++;
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                text.append('%');
                i += 2;
                continue;
            }
            int index = -1;
            int end = -1;
            if (d == 's') {
                // Only plain %s advances next, so positional %N$s slots do not shift the sequence.
                index = next++;
                end = i + 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
                if (j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                    // %0$s gives index -1 and is therefore kept as literal text.
                    index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                    end = j + 2;
                }
            }
            if (index < 0) {
                text.append(c);
                i++;
                continue;
            }
            if (!text.isEmpty()) {
                out.add(new Part(text.toString(), -1));
                text.setLength(0);
            }
            out.add(new Part(null, index));
            i = end;
        }
        // An empty template still gives one empty literal part, so the returned list is never
        // empty.
        if (!text.isEmpty() || out.isEmpty()) out.add(new Part(text.toString(), -1));
        return List.copyOf(out);
    }
}
