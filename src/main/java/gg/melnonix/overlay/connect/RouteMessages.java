package gg.melnonix.overlay.connect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;

/** What the lobby says on the route channel. */
public final class RouteMessages {
    public static final int MAX_BYTES = 1024;

    private RouteMessages() {}

    /** Whether the message is the lobby's {@code {"t":"ready"}}; anything malformed or oversized is not. */
    public static boolean ready(String json) {
        if (json == null || json.isEmpty() || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return false;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            return root.isJsonObject() && "ready".equals(str(root.getAsJsonObject(), "t"));
        } catch (JsonParseException | IllegalStateException e) {
            return false;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive p && p.isString() ? p.getAsString() : "";
    }
}
