package gg.melnonix.overlay.people;

import gg.melnonix.overlay.state.OverlayState;

import java.util.List;

/** Where a friend stands against an invite into your world, answered in one place so every
 *  screen shows the same state. */
public final class WorldInvites {
    /** Where one friend stands against our world invite. */
    public enum Offer {
        /** There is no world to invite them to (not in one). */
        NONE,
        /** They can be invited. */
        READY,
        /** An invite to them is being opened, or they are already on the open world's list. */
        INVITED,
        /** The open world has no room for another guest. */
        FULL,
        /** They are not online. */
        AWAY,
    }

    private WorldInvites() {}

    /** {@code session} is the hosted world, if any; {@code opening} is that the world is
     *  being opened, and {@code openingFor} the friends it is being opened for. */
    public static Offer offer(boolean inWorld, OverlayState.HostView session, boolean opening,
                              List<String> openingFor, String friendId, boolean online) {
        if (!inWorld) return Offer.NONE;
        // Checked before presence and the open world, so a friend the world is being opened for
        // shows INVITED even while offline.
        if (opening && openingFor != null && openingFor.contains(friendId)) return Offer.INVITED;
        // Already listed on the open world counts as invited.
        boolean open = session != null && session.open();
        // A listed friend is INVITED even when offline or the world is full.
        if (open && entry(session, friendId) != null) return Offer.INVITED;
        // Offline wins over full. FULL needs an open world whose guest count has reached max, e.g.
        // 8 guests with max 8.
        return !online ? Offer.AWAY : open && session.guests().size() >= session.max() ? Offer.FULL : Offer.READY;
    }

    /** The friend's entry on the open world, or null when the world isn't open, they have
     *  no entry, or the entry has no guest. */
    public static OverlayState.HostGuest guest(OverlayState.HostView session, String friendId) {
        OverlayState.HostGuest g = session == null || !session.open() ? null : entry(session, friendId);
        // An entry whose guest is empty counts as no guest.
        return g == null || g.guest().isEmpty() ? null : g;
    }

    private static OverlayState.HostGuest entry(OverlayState.HostView session, String friendId) {
        // The first matching entry wins.
        for (OverlayState.HostGuest g : session.guests()) if (g.friend().equals(friendId)) return g;
        return null;
    }
}
