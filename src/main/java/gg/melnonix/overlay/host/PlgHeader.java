package gg.melnonix.overlay.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and checks the PLG1 header: the magic "PLG1", a two-byte big-endian JSON length, the JSON, and an HMAC-SHA256 under
 * the gate key over everything before it. The MAC is checked before the JSON is parsed.
 */
public final class PlgHeader {
    /**
     * Four magic bytes and two length bytes.
     */
    public static final int PREFIX = 6;
    public static final int MAC_BYTES = 32;
    public static final int MAX_JSON = 1024;
    /**
     * 6 + 1024 + 32 = 1062 bytes at most.
     */
    public static final int MAX_BYTES = PREFIX + MAX_JSON + MAC_BYTES;

    private static final byte[] MAGIC = {'P', 'L', 'G', '1'};
    private static final byte[] GATE_PHRASE = "projects host gate v1".getBytes(StandardCharsets.US_ASCII);

    private static final Pattern PUBLISH_ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * "g" followed by 1 to 999 with no leading zero: g1 and g999 pass, g0 and g01 fail.
     */
    private static final Pattern GUEST_ID = Pattern.compile("g[1-9][0-9]{0,2}");
    /**
     * Exactly 22 characters of letters, digits, '_' or '-'.
     */
    private static final Pattern DIGEST = Pattern.compile("[A-Za-z0-9_-]{22}");

    private PlgHeader() {
    }

    /** HMAC-SHA256 of the gate phrase under the bridge token: the key of every MAC below. */
    public static byte[] gateKey(String bridgeToken) {
        return hmac(bridgeToken.getBytes(StandardCharsets.US_ASCII), GATE_PHRASE, GATE_PHRASE.length);
    }

    /** The header's total length read from its first six bytes, or -1 when those bytes cannot start a header. */
    public static int length(byte[] prefix) {
        if (prefix == null || prefix.length < PREFIX) {
            return -1;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (prefix[i] != MAGIC[i]) {
                return -1;
            }
        }
        // Masked so the bytes read as unsigned, e.g. 0x01 0x2C gives 300 and a total of 6 + 300 +
        // 32 = 338.
        int json = ((prefix[4] & 0xFF) << 8) | (prefix[5] & 0xFF);
        return json < 2 || json > MAX_JSON ? -1 : PREFIX + json + MAC_BYTES;
    }

    /** The identity in a header whose length and MAC are right and whose fields are valid, or null. */
    public static GuestIdentity verify(byte[] gateKey, byte[] header) {
        int total = length(header);
        // The array must be exactly the announced length; extra or missing bytes fail.
        if (total < 0 || header.length != total) {
            return null;
        }
        int signed = total - MAC_BYTES;
        // The MAC covers the magic, the length and the JSON.
        byte[] expected = hmac(gateKey, header, signed);
        byte[] given = new byte[MAC_BYTES];
        System.arraycopy(header, signed, given, 0, MAC_BYTES);
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        // JSON is decoded only once the MAC matched.
        return fields(new String(header, PREFIX, signed - PREFIX, StandardCharsets.UTF_8));
    }

    /** The signed header bytes for this JSON. */
    public static byte[] build(byte[] gateKey, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The limit is in UTF-8 bytes, not characters.
        if (body.length < 2 || body.length > MAX_JSON) {
            throw new IllegalArgumentException("a header's JSON is 2 to " + MAX_JSON + " bytes");
        }
        byte[] out = new byte[PREFIX + body.length + MAC_BYTES];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        // High byte first, matching length().
        out[4] = (byte) (body.length >>> 8);
        out[5] = (byte) body.length;
        System.arraycopy(body, 0, out, PREFIX, body.length);
        byte[] mac = hmac(gateKey, out, PREFIX + body.length);
        System.arraycopy(mac, 0, out, PREFIX + body.length, MAC_BYTES);
        return out;
    }

    static GuestIdentity fields(String json) {
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                return null;
            }
            o = e.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }

        Long v = integer(o, "v");
        Long conn = integer(o, "conn");
        String id = string(o, "id");
        String guest = string(o, "guest");
        String name = string(o, "name");
        String friend = string(o, "friend");
        JsonElement premium = o.get("premium");

        // Every field must be present with its exact type. v must be 1 and conn above zero. name
        // is 1 to 64 UTF-16 units. premium must be a JSON boolean, so the string "true" fails.
        if (v == null || v != 1
                || conn == null || conn <= 0
                || id == null || !PUBLISH_ID.matcher(id).matches()
                || guest == null || !GUEST_ID.matcher(guest).matches()
                || name == null || name.isEmpty() || name.length() > 64
                || friend == null || !DIGEST.matcher(friend).matches()
                || !(premium instanceof JsonPrimitive p) || !p.isBoolean()) {
            return null;
        }
        return new GuestIdentity(id, conn, guest, name, premium.getAsBoolean(), friend);
    }

    private static String string(JsonObject o, String key) {
        return o.get(key) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    /** The value as a whole number, or null when it is missing, not a number, or has a fractional part. */
    private static Long integer(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonPrimitive p) || !p.isNumber()) {
            return null;
        }
        try {
            double d = p.getAsDouble();
            long l = p.getAsLong();
            // Rejects fractions: 1.5 reads as 1.5 and 1, so it gives null, while 1.0 gives 1.
            return d == l ? l : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
