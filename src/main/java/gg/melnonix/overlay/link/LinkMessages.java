/*
 * Reads and writes the small JSON messages of the link exchange. read() turns an incoming string
 * into Ask, Question or Other, and treats anything oversized, malformed or of an unknown type as
 * Other. The builders produce compact objects whose "t" field names the message type. Patterns
 * check launcher nonces and server tokens before they are used or echoed.
 */
package gg.melnonix.overlay.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import gg.melnonix.overlay.bridge.Protocol;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public final class LinkMessages {
    /**
     * Measured in UTF-8 bytes, and also used as the payload codec limit.
     */
    public static final int MAX_BYTES = 1024;

    public static final int MAX_NAME = 32;

    /**
     * An "i" followed by exactly 32 characters, 33 in all.
     */
    static final Pattern NONCE = Pattern.compile("^i[A-Za-z0-9_-]{32}$");
    static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{8,32}$");

    private LinkMessages() {}

    public record Question(String token, String displayName, String username) implements FromServer {
        @Override
        public String toString() {
            // Prints only the username and leaves the token out.
            return "Question[@" + username + "]";
        }
    }

    /**
     * Sealed, so a switch over it covers exactly Ask, Question and Other.
     */
    public sealed interface FromServer permits Ask, Question, Other {}

    public record Ask() implements FromServer {}

    public record Other() implements FromServer {}

    private static final Other OTHER = new Other();

    public static FromServer read(String json) {
        // The size is checked in bytes, so 400 two-byte characters (800 bytes) pass but 600 of
        // them (1200 bytes) do not.
        if (json == null || json.isEmpty() || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return OTHER;
        }
        JsonObject o;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return OTHER;
            o = root.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return OTHER;
        }
        // str never returns null, so a missing "t" falls through to default instead of throwing.
        switch (str(o, "t")) {
            case "ask" -> {
                return new Ask();
            }
            case "question" -> {
                String token = str(o, "token");
                String username = Protocol.plain(str(o, "username"), MAX_NAME);
                String displayName = Protocol.plain(str(o, "displayName"), MAX_NAME);
                // Both names pass through Protocol.plain with MAX_NAME, and a question needs a
                // matching token and a non-empty username after that.
                if (!TOKEN.matcher(token).matches() || username.isEmpty()) return OTHER;
                // An empty display name falls back to the username.
                return new Question(token, displayName.isEmpty() ? username : displayName, username);
            }
            default -> {
                return OTHER;
            }
        }
    }

    public static String intent(String nonce) {
        JsonObject o = message("intent");
        o.addProperty("nonce", nonce);
        o.addProperty("ui", 1);
        return o.toString();
    }

    public static String pending() {
        return message("pending").toString();
    }

    public static String none() {
        return message("none").toString();
    }

    public static String answer(String token, boolean yes) {
        JsonObject o = message("answer");
        o.addProperty("token", token);
        o.addProperty("answer", yes ? "yes" : "no");
        return o.toString();
    }

    public static boolean nonce(String nonce) {
        return nonce != null && NONCE.matcher(nonce).matches();
    }

    private static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing or non-string value gives an empty string, so callers need no null checks.
        return e instanceof JsonPrimitive p && p.isString() ? p.getAsString() : "";
    }
}
