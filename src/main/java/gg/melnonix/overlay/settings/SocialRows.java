package gg.melnonix.overlay.settings;

import gg.melnonix.overlay.state.OverlayState;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the Social tab's toggles are decided: the toast categories, their
 * bundle strings, their "does this row show" test, and the desktop
 * notification toggles on offer.
 */
public final class SocialRows {

    /** The toast categories, in the order the manager draws them. */
    public static final List<String> CARDS = List.of("message", "call", "invite", "request", "online", "plan", "missed");

    /** A desktop-notification toggle: the persisted key and the words it shows under. */
    public record Notify(String key, String words) {}

    private SocialRows() {}

    /** The translation bundle a toast category's toggle and manager read from. */
    public static String words(String group) {
        // The bundle key is the category name under one prefix, so "call" reads from
        // "settings.toasts.call".
        return "settings.toasts." + group;
    }

    /** Does this category show a toast? */
    public static boolean shows(OverlaySettings s, String group) {
        // Only message, call and invite have their own flags; every other name, including one not
        // in CARDS, falls through to showsCards.
        return switch (group) {
            case "message" -> s.messageToasts();
            case "call" -> s.callToasts();
            case "invite" -> s.inviteToasts();
            default -> s.showsCards(group);
        };
    }

    /** This settings object with one category's toasts switched. */
    public static OverlaySettings show(OverlaySettings s, String group, boolean on) {
        // This must stay in step with shows: the same three names get their own setters, and
        // everything else goes through withCards.
        return switch (group) {
            case "message" -> s.withMessageToasts(on);
            case "call" -> s.withCallToasts(on);
            case "invite" -> s.withInviteToasts(on);
            default -> s.withCards(group, on);
        };
    }

    /**
     * The desktop notifications to offer, in order:
     * {@code favoritesOnline, favoritesProjects, crewCalls, crewChat, joinRequests}.
     *
     * The two favourites rows are always offered; crew calls and join requests
     * only with {@code crews}, crew chat only with {@code chat}.
     */
    public static List<Notify> notify(boolean crews, boolean chat) {
        // Five is the most rows offered, when both crews and chat are true.
        var out = new ArrayList<Notify>(5);
        out.add(new Notify("favoritesOnline", "settings.notify.favorites_online"));
        out.add(new Notify("favoritesProjects", "settings.notify.favorites_projects"));
        if (crews) out.add(new Notify("crewCalls", "settings.notify.crew_calls"));
        if (chat) out.add(new Notify("crewChat", "settings.notify.crew_chat"));
        // This is added after crewChat so the list keeps the documented order, even though it is
        // gated by the same flag as crewCalls.
        if (crews) out.add(new Notify("joinRequests", "settings.notify.join_requests"));
        return out;
    }

    /** One desktop-notification toggle's value, by the same key {@link #notify} offers. */
    public static boolean on(OverlayState.Prefs p, String key) {
        // Missing prefs read as every toggle off.
        if (p == null) return false;
        return switch (key) {
            case "favoritesOnline" -> p.favoritesOnline();
            case "favoritesProjects" -> p.favoritesProjects();
            case "crewCalls" -> p.crewCalls();
            case "crewChat" -> p.crewChat();
            case "joinRequests" -> p.joinRequests();
            // An unknown key reads as off rather than throwing.
            default -> false;
        };
    }
}
