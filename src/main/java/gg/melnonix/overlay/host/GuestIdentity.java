package gg.melnonix.overlay.host;

/**
 * One guest login, as the host knows it.
 */
public record GuestIdentity(String id, long conn, String guest, String name,
        boolean premium, String friend) {}
