package gg.melnonix.overlay.state;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Which links the overlay may hand to the browser: http or https, with a host, no user part and nothing
 * but visible characters.
 */
public final class LinkRule {
    private LinkRule() {}

    public static boolean safe(String url) {
        if (url == null || url.isEmpty()) return false;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= ' ' || Character.isISOControl(c) || Character.getType(c) == Character.FORMAT) return false;
        }
        URI uri = parse(url);
        if (uri == null || uri.getScheme() == null || uri.getRawUserInfo() != null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** The link as a URI, or null when it is not safe. */
    public static URI uri(String url) {
        return safe(url) ? parse(url) : null;
    }

    /** The link's host in lower case, or "" when it has none. */
    public static String host(String url) {
        URI uri = url == null ? null : parse(url);
        return uri == null || uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    }

    /** The domain to name: the host without a leading {@code www.}. */
    public static String domain(String host) {
        if (host == null) return "";
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static URI parse(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
