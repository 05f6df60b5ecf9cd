package gg.melnonix.overlay.emoji;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A list of emojis and the hosts it applies to, read from JSON.
 *
 * <p>Both lists are checked entry by entry. One broken entry is skipped; it
 * never drops the entries around it.
 */
public final class EmojiList {
    /** The copy bundled in the jar. */
    public static final String BUILTIN_RESOURCE = "/assets/projects_overlay/emojis/projects.json";
    /**
     * Counts kept entries only: rejected or colliding entries take no slot, and read stops once
     * this many are kept.
     */
    public static final int MAX_EMOJIS = 256;

    private static final int MAX_HOSTS = 16;
    private static final int MAX_CODE_CHARS = 32;
    private static final int MAX_ALIASES = 4;
    private static final int MAX_RANK_CHARS = 12;
    private static final int MAX_SERVERS = 6;
    private static final int MAX_SERVER_CHARS = 24;
    private static final int MAX_MEANING_CHARS = 60;

    /**
     * Not locked, so two threads may both load at first use; each gets a complete list and the
     * last write stays. A failed load is kept as an empty list and never retried.
     */
    private static volatile EmojiList builtin;

    private final List<String> hosts;
    private final List<Emoji> emojis;

    public EmojiList(List<String> hosts, List<Emoji> emojis) {
        this.hosts = List.copyOf(hosts);
        this.emojis = List.copyOf(emojis);
    }

    /** The bundled list. Read from the jar on first use and then kept. */
    public static EmojiList builtin() {
        EmojiList list = builtin;
        if (list == null) {
            list = load(EmojiList.class.getResourceAsStream(BUILTIN_RESOURCE));
            builtin = list;
        }
        return list;
    }

    /** Reads a list from a stream; a missing or unreadable stream gives an empty list. */
    static EmojiList load(InputStream in) {
        // getResourceAsStream gives null when the resource is absent from the jar.
        if (in == null) return new EmojiList(List.of(), List.of());
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            return root.isJsonObject() ? read(root.getAsJsonObject()) : new EmojiList(List.of(), List.of());
        } catch (IOException | RuntimeException ignored) {
            return new EmojiList(List.of(), List.of());
        }
    }

    /** Shared by the file and the {@code emojis} frame so both read identically. */
    public static EmojiList read(JsonObject object) {
        List<String> hosts = new ArrayList<>();
        Set<String> seenHosts = new HashSet<>();
        // A hosts value that is not an array means no hosts. One non-string item also leaves no
        // hosts, because the marker strings returns fails validHost.
        for (String host : strings(object.get("hosts"))) {
            // Only kept hosts count, so invalid or repeated entries use up none of the sixteen
            // slots.
            if (hosts.size() >= MAX_HOSTS) break;
            // Repeats are found ignoring case, but the first spelling is kept as written.
            if (!validHost(host) || !seenHosts.add(host.toLowerCase(Locale.ROOT))) continue;
            hosts.add(host);
        }

        List<Emoji> emojis = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        JsonElement list = object.get("emojis");
        if (list instanceof JsonArray array) {
            for (JsonElement element : array) {
                if (emojis.size() >= MAX_EMOJIS) break;
                Emoji emoji = element instanceof JsonObject entry ? entry(entry) : null;
                if (emoji == null) continue;
                // A code may only be one thing: the first entry claiming a code or
                // alias keeps it, and an entry repeating its own codes is dropped.
                List<String> mine = new ArrayList<>();
                mine.add(emoji.code().toLowerCase(Locale.ROOT));
                for (String alias : emoji.aliases()) mine.add(alias.toLowerCase(Locale.ROOT));
                if (mine.stream().anyMatch(codes::contains)) continue;
                // Code "gg" with alias "GG" gives ["gg", "gg"], a set of one against a list of
                // two, so the entry is dropped. Codes are recorded only after both checks pass, so
                // a dropped entry claims nothing.
                if (new HashSet<>(mine).size() != mine.size()) continue;
                codes.addAll(mine);
                emojis.add(emoji);
            }
        }
        return new EmojiList(hosts, emojis);
    }

    /** The one entry rule, used by the file and by the {@code emojis} frame. */
    static Emoji entry(JsonObject object) {
        String code = string(object, "code");
        if (!validCode(code)) return null;
        List<String> aliases = strings(object.get("aliases"));
        if (aliases.size() > MAX_ALIASES || !aliases.stream().allMatch(EmojiList::validCode)) return null;

        EmojiKind kind = EmojiKind.read(string(object, "kind"));
        String look = string(object, "look");
        // a look that will not parse drops the whole entry
        if (look != null && Look.spans(look) == null) return null;
        // only a shortcut may go without a look
        if (look == null && kind != EmojiKind.SHORTCUT) return null;

        // -1 means no glyph. Only a PACK entry has one, and a PACK entry must.
        int glyph = -1;
        String glyphText = string(object, "glyph");
        if (glyphText != null) {
            // a glyph is one Private Use code point and nothing else
            if (kind != EmojiKind.PACK || glyphText.codePointCount(0, glyphText.length()) != 1
                    || !Look.isPrivateUse(glyphText.codePointAt(0))) {
                return null;
            }
            glyph = glyphText.codePointAt(0);
        } else if (kind == EmojiKind.PACK) {
            return null;
        }

        String rank = string(object, "rank");
        if (rank != null && !plain(rank, MAX_RANK_CHARS)) return null;
        List<String> servers = strings(object.get("servers"));
        Set<String> seenServers = new HashSet<>();
        // The count is checked first, so seven servers fail even if some repeat.
        if (servers.size() > MAX_SERVERS) return null;
        for (String server : servers) {
            if (!plain(server, MAX_SERVER_CHARS) || !seenServers.add(server.toLowerCase(Locale.ROOT))) return null;
        }

        String tr = null;
        String en = null;
        // A meaning that is not an object counts as absent. A non-shortcut may leave it out, but
        // once present both languages are required.
        if (object.get("meaning") instanceof JsonObject meaning) {
            tr = string(meaning, "tr");
            en = string(meaning, "en");
            // both meanings must be present and plain
            if (tr == null || en == null || !plain(tr, MAX_MEANING_CHARS) || !plain(en, MAX_MEANING_CHARS)) {
                return null;
            }
        } else if (kind == EmojiKind.SHORTCUT) {
            return null;
        }
        return new Emoji(code, aliases, look, glyph, kind, rank, servers, tr, en);
    }

    public List<String> hosts() { return hosts; }
    public List<Emoji> emojis() { return emojis; }

    /** Whether this list applies to the given server address. */
    public boolean appliesTo(String host) { return hostMatches(host, hosts); }

    /**
     * Matches a server address against host entries: case and trailing dots
     * come off, an exact name matches, a subdomain matches, and an IP only
     * matches itself.
     */
    public static boolean hostMatches(String host, List<String> hosts) {
        if (host == null) return false;
        String name = hostName(host);
        if (name.isEmpty()) return false;
        for (String entry : hosts) {
            String e = entry.strip();
            while (e.endsWith(".")) e = e.substring(0, e.length() - 1);
            e = e.toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            if (ipv4(e)) {
                if (name.equals(e)) return true;
            } else if (name.equals(e) || name.endsWith("." + e)) {
                return true;
            }
        }
        return false;
    }

    /** {@code "Mc.Fun.Example:25565 "} → {@code "mc.fun.example"}. */
    private static String hostName(String host) {
        String h = host.strip();
        // one colon and it is a port; a bare IPv6 has several and is left alone
        int colon = h.lastIndexOf(':');
        // colon > 0 leaves a leading ':' alone. An empty port also comes off, so "host:" becomes
        // "host"; "[::1]:25565" has several colons and stays whole.
        if (colon > 0 && h.indexOf(':') == colon && h.substring(colon + 1).chars().allMatch(Character::isDigit)) {
            h = h.substring(0, colon);
        }
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h.toLowerCase(Locale.ROOT);
    }

    private static boolean ipv4(String text) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." has four parts, one empty, and
        // fails.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // The length check keeps parseInt in range; "256" passes it and fails the 255 test.
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    static boolean validHost(String host) {
        if (ipv4(host)) return true;
        // 253 and 63 are the DNS limits for a whole name and for one label.
        if (host.isEmpty() || host.length() > 253) return false;
        String[] labels = host.split("\\.", -1);
        if (labels.length < 2) return false;
        for (String label : labels) {
            // ASCII letters, digits and inner hyphens only
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) return false;
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (c >= 0x80 || (!Character.isLetterOrDigit(c) && c != '-')) return false;
            }
        }
        // the last label must hold a letter
        return labels[labels.length - 1].chars().anyMatch(Character::isLetter);
    }

    /**
     * A code is 1 to {@value #MAX_CODE_CHARS} code points with no whitespace,
     * control characters, section signs or Private Use code points.
     */
    static boolean validCode(String code) {
        if (code == null) return false;
        int count = code.codePointCount(0, code.length());
        if (count < 1 || count > MAX_CODE_CHARS) return false;
        // isSpaceChar also catches no-break spaces, which isWhitespace lets through.
        return code.codePoints().noneMatch(cp -> Character.isWhitespace(cp)
                || Character.isSpaceChar(cp)
                || Character.isISOControl(cp)
                || cp == 0xA7
                || Look.isPrivateUse(cp));
    }

    /** Non-empty, unpadded text of at most {@code max} code points without control or formatting characters. */
    private static boolean plain(String text, int max) {
        int count = text.codePointCount(0, text.length());
        return count >= 1 && count <= max && text.strip().equals(text)
                && text.codePoints().noneMatch(cp -> Character.isISOControl(cp)
                        || cp == 0xA7 || Look.isPrivateUse(cp));
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Numbers, booleans and JSON null count as absent; they are not turned into text.
        return element instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    /**
     * A non-array, including an absent key, gives an empty list. The "\0" marker works because
     * validHost, validCode and plain all refuse it.
     */
    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e instanceof JsonArray array) {
            for (JsonElement item : array) {
                if (item instanceof JsonPrimitive p && p.isString()) out.add(p.getAsString());
                else return List.of("\0"); // one unusable entry fails the list
            }
        }
        return out;
    }
}
