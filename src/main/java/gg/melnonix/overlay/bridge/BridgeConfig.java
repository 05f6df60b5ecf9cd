package gg.melnonix.overlay.bridge;

import gg.melnonix.overlay.host.PlgHeader;

import java.util.regex.Pattern;

/**
 * Where the launcher is listening, read from JVM system properties.
 *
 * <p>The token is consumed on read: it is removed from the process's properties
 * table, so the value lives in exactly one field of one instance.
 */
public final class BridgeConfig {
	public static final String PORT_PROPERTY = "projects.overlay.port";
	public static final String TOKEN_PROPERTY = "projects.overlay.token";
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,128}");

	private final int port;
	private final String token;

	BridgeConfig(int port, String token) {
		this.port = port;
		this.token = token;
	}

	/**
	 * Returns null not only when the properties are absent but when they are
	 * malformed.
	 */
	public static BridgeConfig fromSystemProperties() {
		String portText = System.getProperty(PORT_PROPERTY);
		String token = System.getProperty(TOKEN_PROPERTY);
		// Cleared before parsing, so a rejected token is removed from the properties too.
		System.clearProperty(TOKEN_PROPERTY);
		return parse(portText, token);
	}

	static BridgeConfig parse(String portText, String token) {
		// The token must be 32 to 128 letters, digits, underscores or hyphens.
		if (portText == null || token == null || !TOKEN.matcher(token).matches()) {
			return null;
		}

		int port;
		try {
			// Whitespace around the port is tolerated; the token is never trimmed.
			port = Integer.parseInt(portText.trim());
		} catch (NumberFormatException e) {
			return null;
		}

		// Privileged ports and out-of-range values are refused.
		if (port < 1024 || port > 65535) {
			return null;
		}

		return new BridgeConfig(port, token);
	}

	public int port() {
		return port;
	}

	String token() {
		return token;
	}

	/**
	 * The gate key derived from the token.
	 */
	public byte[] gateKey() {
		return PlgHeader.gateKey(token);
	}

	@Override
	public String toString() {
		// The token never appears in toString output.
		return "BridgeConfig[port=" + port + ", token=<redacted>]";
	}
}
