package gg.melnonix.overlay.settings;

import java.util.List;

/**
 * The <b>complete</b> set of user-tunable overlay settings &mdash; one
 * immutable record, so the settings window always edits a consistent snapshot.
 *
 * <p>
 * Volumes are integers 0..100. Everything here round-trips through
 * {@link SettingsStore}, and missing/invalid keys in a file fall back to
 * {@link #DEFAULTS} instead of failing the load.
 */
public record OverlaySettings(
        // what earns a toast at all
        boolean messageToasts,
        boolean callToasts,
        boolean inviteToasts,
        /** System notices. Default ON. */
        boolean infoToasts,
        boolean showMessageText,
        // presentation
        Duration duration,
        Corner corner,
        /** User-forced reduced motion. */
        boolean reduceMotion,
        // sound
        boolean messageSound,
        int messageVolume,
        boolean callSound,
        int callVolume,
        // learned flags and history
        boolean keyUsed,
        List<String> recentStickers,
        /** Recent custom emoji names, newest first. */
        List<String> recentEmojis,
        boolean showSpeakers,
        /** Recent unicode emoji, newest first; kept apart from {@link #recentEmojis}, which holds custom emoji names. */
        List<String> recentChatEmojis,
        boolean showKeyHint,
        boolean fnNeeded,
        /**
         * The card groups currently switched <b>off</b>. A group with no id
         * here is ON. Only ids in {@link #CARD_GROUPS} are kept.
         */
        List<String> cardsOff) {

    /** Sound-volume ceiling: the volume fields are 0..MAX. */
    public static final int MAX_VOLUME = 100;

    /**
     * Stable ids go to the settings file; factor is relative to NORMAL at 1.0, so SHORT is 0.65 of
     * it and LONG 1.6 times it.
     */
    public enum Duration {
        SHORT("short", 0.65f),
        NORMAL("normal", 1.0f),
        LONG("long", 1.6f);

        /** Stable id written to the settings file — never the display name. */
        public final String id;
        public final float factor;

        Duration(String id, float factor) {
            this.id = id;
            this.factor = factor;
        }

        /**
         * A null, empty or unknown id matches no constant and returns fallback, because
         * d.id.equals(null) is false. This is how a missing or edited "duration" key degrades to
         * the default.
         */
        static Duration byId(String id, Duration fallback) {
            for (Duration d : values()) {
                if (d.id.equals(id)) {
                    return d;
                }
            }
            return fallback;
        }
    }

    /**
     * Only the ids are persisted, so renaming a constant is harmless but changing an id orphans
     * saved files, which then fall back to the default.
     */
    public enum Corner {
        BOTTOM_RIGHT("bottom-right"),
        TOP_RIGHT("top-right");

        public final String id;

        Corner(String id) {
            this.id = id;
        }

        /**
         * Same lookup as Duration.byId: a null or unknown id gives fallback and never throws.
         */
        static Corner byId(String id, Corner fallback) {
            for (Corner c : values()) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return fallback;
        }
    }

    /** The card groups that can be switched off on their own. */
    public static final List<String> CARD_GROUPS = List.of("request", "online", "plan", "missed");

    /** The toast categories and card groups together. */
    public static final List<String> ALL_CARDS = List.of(
            "message", "call", "invite", "request", "online", "plan", "missed");

    /** Every toast on, sounds on at their default volumes, nothing learned yet. */
    public static final OverlaySettings DEFAULTS = new OverlaySettings(
            true, true, true, true, true, Duration.NORMAL, Corner.BOTTOM_RIGHT,
            /* reduceMotion */ false, /* messageSound */ true, /* messageVolume */ 70, /* callSound */ true,
            /* callVolume */ 85, false, List.of(), List.of(), /* showSpeakers */ true, List.of(), /* showKeyHint */ true, /* fnNeeded */ false, List.of());

    /**
     * Sticker palette bound. Loading, the constructor and withStickerUsed all cut to this many,
     * keeping the newest first.
     */
    public static final int RECENT_STICKERS = 8;
    /** Custom-emoji palette bound. */
    public static final int RECENT_EMOJIS = 16;
    /** Unicode-emoji palette bound. */
    public static final int RECENT_CHAT_EMOJIS = 24;

    /**
     * Every construction passes through here, including each with* setter and the parser, so these
     * rules hold for every instance. The three recents lists must not contain null: List.copyOf
     * rejects null elements and throws.
     */
    public OverlaySettings {
        // be strict about volumes so an old/edited file can never hand the
        // player garbage, and keep the recents list bounded for the save file
        duration = duration == null ? Duration.NORMAL : duration;
        // A null duration or corner is replaced by the same value DEFAULTS uses, so a null never
        // reaches rendering.
        corner = corner == null ? Corner.BOTTOM_RIGHT : corner;
        // Clamped, not rejected: withMessageVolume(250) stores 100 and -5 stores 0.
        messageVolume = clampVolume(messageVolume);
        callVolume = clampVolume(callVolume);
        // subList keeps the front of the list, which is the newest end. For example, 30 entries
        // keep the first 8, and the 22 oldest are dropped.
        recentStickers = recentStickers == null ? List.of()
                : List.copyOf(recentStickers.subList(0, Math.min(RECENT_STICKERS, recentStickers.size())));
        recentEmojis = recentEmojis == null ? List.of()
                : List.copyOf(recentEmojis.subList(0, Math.min(RECENT_EMOJIS, recentEmojis.size())));
        recentChatEmojis = recentChatEmojis == null ? List.of()
                : List.copyOf(recentChatEmojis.subList(0, Math.min(RECENT_CHAT_EMOJIS, recentChatEmojis.size())));
        // unknown group ids are dropped rather than rejected; the rest is
        // deduplicated and sorted
        cardsOff = cardsOff == null ? List.of()
                : cardsOff.stream().filter(CARD_GROUPS::contains).distinct().sorted().toList();
    }

    /** Keep a volume in its domain without inventing a throw for every caller. */
    public static int clampVolume(int volume) {
        // For example, 150 gives 100, -3 gives 0 and 70 is unchanged.
        return Math.max(0, Math.min(MAX_VOLUME, volume));
    }

    /** Does this kind earn a toast surface at all? Card kinds follow their
     *  group's switch; anything unlisted counts as a message. */
    public boolean showsKind(String kind) {
        // kind must not be null, because a switch on a null String throws NullPointerException.
        // Several kinds map to one switch, and any kind not listed here follows messageToasts.
        return switch (kind) {
            case "call" -> callToasts;
            case "invite", "world", "crew-invite" -> inviteToasts;
            case "info" -> infoToasts;
            // The "request" card group covers these four kinds, so switching it off hides all of
            // them.
            case "request", "friend", "crew-ask", "crew-in" -> !cardsOff.contains("request");
            case "online", "projects" -> !cardsOff.contains("online");
            case "plan" -> !cardsOff.contains("plan");
            case "missed" -> !cardsOff.contains("missed");
            // New or unknown kinds land here, so turning message toasts off also hides them.
            default -> messageToasts;
        };
    }

    /**
     * Any id not in cardsOff counts as on. This includes unknown ids and the toast categories such
     * as "message", whose switches live in separate fields.
     */
    public boolean showsCards(String group) {
        return !cardsOff.contains(group);
    }

    /** The switched-off toast categories followed by the switched-off card
     *  groups. */
    public List<String> offGroups() {
        // The order is fixed: message, call, invite, then the card groups already sorted by the
        // constructor. The result is a new mutable list that callers may change.
        List<String> off = new java.util.ArrayList<>();
        if (!messageToasts) off.add("message");
        if (!callToasts) off.add("call");
        if (!inviteToasts) off.add("invite");
        // info toasts never land in the off list
        off.addAll(cardsOff);
        return off;
    }

    /**
     * Removing first, then re-adding, means switching a group off twice never duplicates it. The
     * constructor re-sorts, so with cardsOff [plan], withCards("missed", false) gives [missed,
     * plan]. An id outside CARD_GROUPS is dropped, so the call changes nothing.
     */
    public OverlaySettings withCards(String group, boolean on) {
        List<String> next = new java.util.ArrayList<>(cardsOff);
        next.remove(group);
        if (!on) {
            next.add(group);
        }
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, next);
    }

    /** True when no tunable knob differs from the defaults. The learned flags
     *  ({@code keyUsed}, {@code fnNeeded}) and the recents are ignored. */
    public boolean isDefault() {
        // Copies DEFAULTS' learned flags and recents onto this snapshot before comparing, so only
        // the knobs can differ. showKeyHint and showSpeakers are not carried over, so they count
        // as knobs here.
        return keptFrom(DEFAULTS).equals(DEFAULTS);
    }

    /** The tunable knobs back at their defaults — and ONLY those. The learned
     *  flags and the recents are carried over unchanged. */
    public OverlaySettings reset() {
        // showKeyHint and showSpeakers are not carried over, so a reset sets them back to true as
        // well.
        return DEFAULTS.withKeyUsed(keyUsed).withFnNeeded(fnNeeded)
                .withRecentStickers(recentStickers).withRecentEmojis(recentEmojis).withRecentChatEmojis(recentChatEmojis);
    }

    /** This snapshot's knobs, carrying another snapshot's learned flags and
     *  recents. */
    public OverlaySettings keptFrom(OverlaySettings other) {
        // Carries exactly keyUsed, fnNeeded and the three recents lists. Each step builds a new
        // record, so the other snapshot is not changed.
        return withKeyUsed(other.keyUsed)
                   .withFnNeeded(other.fnNeeded)
                   .withRecentStickers(other.recentStickers)
                   .withRecentEmojis(other.recentEmojis)
                   .withRecentChatEmojis(other.recentChatEmojis);
    }

    /** A custom emoji was used: its name goes to the front, deduplicated and
     *  bounded; a re-pick floats instead of growing the save file. Same shape
     *  as {@link #withStickerUsed}. */
    public OverlaySettings withEmojiUsed(String emoji) {
        // The pick goes first, then earlier entries in order, skipping the pick, until the bound.
        // [a,b,c] with b gives [b,a,c]. A full list of 16 with a new x keeps x plus the first 15,
        // so the oldest falls off. emoji must not be null, or the record's List.copyOf throws.
        List<String> next = new java.util.ArrayList<>(RECENT_EMOJIS);
        next.add(emoji);
        for (String e : recentEmojis) {
            if (!e.equals(emoji) && next.size() < RECENT_EMOJIS) {
                next.add(e);
            }
        }
        return withRecentEmojis(next);
    }

    /** A unicode emoji was used: the glyph goes to the front, deduplicated
     *  and bounded; a re-pick floats instead of growing the save file. Same
     *  shape as {@link #withEmojiUsed}. */
    public OverlaySettings withChatEmojiUsed(String emoji) {
        // Same algorithm as withEmojiUsed, bounded by RECENT_CHAT_EMOJIS. A null glyph throws in
        // the record's List.copyOf.
        List<String> next = new java.util.ArrayList<>(RECENT_CHAT_EMOJIS);
        next.add(emoji);
        for (String e : recentChatEmojis) {
            if (!e.equals(emoji) && next.size() < RECENT_CHAT_EMOJIS) {
                next.add(e);
            }
        }
        return withRecentChatEmojis(next);
    }

    /** A sticker was used: it goes to the front, deduplicated and bounded. */
    public OverlaySettings withStickerUsed(String sticker) {
        // Same algorithm with an 8-entry bound. No stickerRef check happens here; that filter runs
        // only when the file is loaded.
        List<String> next = new java.util.ArrayList<>(RECENT_STICKERS);
        next.add(sticker);
        for (String s : recentStickers) {
            if (!s.equals(sticker) && next.size() < RECENT_STICKERS) {
                next.add(s);
            }
        }
        return withRecentStickers(next);
    }

    // --- copy-on-write setters ---

    public OverlaySettings withMessageToasts(boolean v) {
        return new OverlaySettings(v, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withCallToasts(boolean v) {
        return new OverlaySettings(messageToasts, v, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withInviteToasts(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, v, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withInfoToasts(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, v, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withShowMessageText(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, v, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withDuration(Duration v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, v, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withCorner(Corner v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, v, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withReduceMotion(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, v,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withMessageSound(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                v, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    /**
     * Goes through the constructor, so out-of-range volumes are clamped, not stored as given.
     */
    public OverlaySettings withMessageVolume(int v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, v, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withCallSound(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, v, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withCallVolume(int v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, v, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    /**
     * Only the bound is enforced here. Duplicates in v are kept, and v must hold no nulls.
     */
    public OverlaySettings withRecentStickers(List<String> v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, v, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withRecentEmojis(List<String> v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, v, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withShowSpeakers(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, v, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withRecentChatEmojis(List<String> v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, v, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withKeyUsed(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, v, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, fnNeeded, cardsOff);
    }

    public OverlaySettings withShowKeyHint(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, v, fnNeeded, cardsOff);
    }

    public OverlaySettings withFnNeeded(boolean v) {
        return new OverlaySettings(messageToasts, callToasts, inviteToasts, infoToasts, showMessageText, duration, corner, reduceMotion,
                messageSound, messageVolume, callSound, callVolume, keyUsed, recentStickers, recentEmojis, showSpeakers, recentChatEmojis, showKeyHint, v, cardsOff);
    }
}
