package gg.melnonix.overlay.connect;

import java.util.Locale;

/**
 * A Minecraft server address: a host and a port. The one type that knows what makes an address
 * valid, which hosts belong to the gateway, when two addresses are the same server, what an address
 * looks like as text, and what it is called in the interface.
 *
 * <p>The label is how this target appears in the interface. It is kept apart from equality; two
 * targets that point at the same host and port are the same server whether or not both carry the
 * same label.
 *
 * @param host  the lowercased host
 * @param port  the port, 1-65535
 * @param label the name shown in the interface, or null while equal to the address itself
 */
public record ServerTarget(String host, int port, String label) {

    /** The gateway host. */
    public static final String PROJECTS_HOST = "play.hub.example";

    /** The port a Minecraft server listens on when an address leaves it out. */
    public static final int DEFAULT_PORT = 25565;

    /** The DNS name limit; an address longer than this is never valid. */
    private static final int MAX_HOST_CHARS = 253;

    public ServerTarget(String host, int port) {
        this(host, port, null);
    }

    /** This target under a new label; a blank label falls back to the address. */
    public ServerTarget withLabel(String label) {
        // A blank label is stored as null, so displayName falls back to the gateway name or the
        // address.
        return new ServerTarget(host, port, label == null || label.isBlank() ? null : label);
    }

    /**
     * A target from a host and port; anything out of shape is rejected. A negative port means the
     * host text is a whole address and is parsed as one. A host may be given in brackets, and the
     * port is held to the 1-65535 rule.
     */
    public static ServerTarget of(String host, long port) {
        if (host == null) return null;
        // A negative port hands the whole text to parse, which only ever passes a port of 0 or
        // more back here, so the two never call each other in a loop.
        if (port < 0) return parse(host);
        String h = host.strip();
        // Brackets are stripped only when something sits between them, so "[]" stays as it is and
        // fails the character check.
        if (h.length() > 2 && h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.isEmpty() || h.length() > MAX_HOST_CHARS || !validHost(h)) return null;
        if (port < 1 || port > 65535) return null;
        // Lowercasing under the root locale keeps "I" as "i" whatever the default locale is. The
        // cast is exact after the range check.
        return new ServerTarget(h.toLowerCase(Locale.ROOT), (int) port);
    }

    /** A target from "host" or "host:port" as a person typed it; null when out of shape. */
    public static ServerTarget parse(String address) {
        if (address == null) return null;
        String a = address.strip();
        // A bracketed host is an IPv6 literal. Its colons are not the "host:port" separator.
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            if (close < 0) return null;
            String rest = a.substring(close + 1);
            if (rest.isEmpty()) return of(a.substring(1, close), DEFAULT_PORT);
            // "[::1]:25566" gives host "::1" and port 25566. Any text after the bracket that is
            // not ":port" is rejected.
            return rest.startsWith(":") ? of(a.substring(1, close), portOf(rest.substring(1))) : null;
        }
        int colon = a.indexOf(':');
        // Exactly one colon splits host from port; more than one is a bare IPv6 address.
        if (colon >= 0 && colon == a.lastIndexOf(':')) {
            return of(a.substring(0, colon), portOf(a.substring(colon + 1)));
        }
        return of(a, DEFAULT_PORT);
    }

    /** The port as written, or 0 (which "of" rejects) when it is not a number. */
    private static long portOf(String s) {
        try {
            // Negative and overflowing numbers come back as 0, so "of" rejects them and never
            // parses again. 70000 passes here and fails the range check there.
            return Math.max(0, Long.parseLong(s.strip()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The characters a host may use: letters, digits, dot, dash and underscore for a name; for an
     * IPv6 literal (brackets already stripped) only hex digits, colons and dots. The labels are not
     * inspected further.
     */
    private static boolean validHost(String h) {
        boolean v6 = h.indexOf(':') >= 0;
        // A name may not begin with a dot or a dash. An IPv6 literal is exempt, so "::1" passes.
        if (!v6 && (h.startsWith(".") || h.startsWith("-"))) return false;
        for (int i = 0; i < h.length(); i += Character.charCount(h.codePointAt(i))) {
            int cp = h.codePointAt(i);
            boolean ok = v6
                    ? Character.digit(cp, 16) >= 0 || cp == ':' || cp == '.'
                    : Character.isLetterOrDigit(cp) || cp == '-' || cp == '.' || cp == '_';
            if (!ok) return false;
        }
        return true;
    }

    /** The gateway domain or one of its subdomains. */
    public boolean projects() {
        // The leading dot keeps "myhub.example" out while "play.hub.example" is in.
        return host.equals("hub.example") || host.endsWith(".hub.example");
    }

    /** Whether this and another point at the same server. Any gateway host equals another. */
    public boolean sameServer(ServerTarget other) {
        if (other == null) return false;
        // Two gateway hosts match even when their ports differ.
        if (projects() && other.projects()) return true;
        return host.equals(other.host) && port == other.port;
    }

    /** The text a person types to reach this server: "host" on 25565, otherwise "host:port". */
    public String address() {
        // An IPv6 host is bracketed again so that parse reads the text back to the same host and
        // port, for example "[::1]:25566".
        String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        return port == DEFAULT_PORT ? h : h + ":" + port;
    }

    /**
     * What the interface calls this server: a label it has been given, otherwise the gateway's
     * name for a gateway host, then the address itself for any other host.
     */
    public String displayName() {
        if (label != null) return label;
        return projects() ? "Hub" : address();
    }
}
