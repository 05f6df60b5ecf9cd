package gg.melnonix.overlay.voice;

import gg.melnonix.overlay.ui.Texts;

import java.util.ArrayList;
import java.util.List;

/**
 * Join a voice-shaped message to the translation table. {@link VoiceState}
 * holds no words; this is where a notice, a roster line, or an error becomes
 * text.
 *
 * <p>The kinds and reasons passed in here are matched by their exact strings:
 * rename one and the match below stops matching.
 */
public final class VoiceWords {

    /** What {@link VoiceState} asks of the words. */
    public static final VoiceState.Words WORDS = new VoiceState.Words() {
        public String general() { return Texts.str("voice.general"); }
        public String justYou() { return Texts.str("voice.just_you"); }
        public String someone() { return Texts.str("voice.someone"); }
        public String more(String names, int count) {
            return Texts.str("voice.names.more", names, count);
        }
    };

    private VoiceWords() {}

    /** A roster as words — names with hidden ones already replaced. */
    public static String names(List<String> names) {
        List<String> shown = new ArrayList<>(names.size());
        // Hidden names are swapped before joining, so the roster never shows one.
        for (String name : names) shown.add(VoiceState.shown(name, WORDS));
        return VoiceState.names(shown, WORDS);
    }

    /** A one-line notice as words; null for a notice we have no words for. */
    public static String notice(VoiceState.Notice notice) {
        String key = noticeKey(notice);
        if (key == null) return null;
        // Only this key takes an argument, so only it receives the name.
        return key.equals("voice.left.no_answer_from") // a name, placed inside another message
                ? Texts.str(key, notice.name()) : Texts.str(key);
    }

    public static String noticeKey(VoiceState.Notice notice) {
        return switch (notice.kind()) {
            case "muted" -> "voice.muted_by_mod";
            case "mic-changed" -> "voice.mic.changed";
            case "moved" -> "voice.moved";
            case "share-audio-off" -> "share.note.audio_off";
            case "left" -> switch (notice.reason()) {
                case "kicked" -> "voice.left.kicked";
                case "alone" -> "voice.left.alone";
                case "closed" -> "voice.left.closed";
                case "crew" -> "voice.left.crew";
                case "elsewhere" -> "voice.left.elsewhere";
                case "idle" -> "voice.left.idle";
                // The empty-name case picks a key without a name slot. The key string must stay
                // equal to the one notice() compares against, or the name is never filled in.
                case "no-answer" -> notice.name().isEmpty()
                        ? "voice.left.no_answer" : "voice.left.no_answer_from";
                case "failed" -> "voice.left.failed";
                // "unavailable" has no case of its own and lands here with any other unrecognised
                // reason.
                default -> "voice.left.unavailable";
            };
            case "mic" -> switch (notice.reason()) {
                case "denied" -> "voice.mic.denied";
                case "missing" -> "voice.mic.missing";
                default -> null; // nothing to say
            };
            case "share-refused" -> switch (notice.reason()) {
                case "not-allowed" -> "share.note.not_allowed";
                case "limited" -> "share.note.limited";
                case "full" -> "share.note.full";
                case "room-full" -> "share.note.room_full";
                case "failed" -> "share.note.failed";
                case "unsupported" -> "share.note.unsupported";
                default -> "share.note.off";
            };
            case "share-closed" -> switch (notice.reason()) {
                case "mod" -> "share.note.mod";
                case "idle" -> "share.note.idle";
                case "source-gone" -> "share.note.source_gone";
                case "game-gone" -> "share.note.game_gone";
                case "network" -> "share.note.network";
                // These two reasons reuse the text of an unrecognised share refusal.
                case "budget", "limit" -> "share.note.off";
                default -> "share.note.stopped";
            };
            // A kind not listed here has no words, so notice() returns null.
            default -> null;
        };
    }

    /**
     * Whether a notice says something went wrong, as opposed to something
     * merely changed.
     */
    public static boolean noticeError(VoiceState.Notice notice) {
        return switch (notice.kind()) {
            case "left" -> switch (notice.reason()) {
                case "kicked", "unavailable", "failed" -> true;
                default -> false;
            };
            // Every "mic" notice counts as an error, even a reason noticeKey has no words for.
            case "muted", "mic" -> true;
            default -> false;
        };
    }

    /** The words for a refused join; null when there is nothing to say. */
    public static String refusal(String reason, String name) {
        String key = refusalKey(reason);
        if (key == null) return null;
        // Same pairing with refusalKey: only the unreachable key carries a name, passed through
        // shown() so a hidden name is replaced.
        return key.equals("voice.refused.unreachable") // a name, placed inside another message
                ? Texts.str(key, VoiceState.shown(name, WORDS)) : Texts.str(key);
    }

    public static String refusalKey(String reason) {
        // A null reason becomes "", since switching on a null String throws NullPointerException;
        // "" then falls to default and reads as a failed join.
        switch (reason == null ? "" : reason) {
            // Only "nothing" yields no words; every unrecognised reason, including null, still
            // gets the failed message.
            case "nothing": return null;
            case "off": return "voice.refused.off";
            case "unreachable": return "voice.refused.unreachable";
            case "account-limited": return "voice.refused.account_limited";
            case "staff-muted": return "voice.refused.staff_muted";
            case "rooms-full": return "voice.refused.rooms_full";
            case "room-full": return "voice.refused.room_full";
            case "not-allowed": return "voice.refused.not_allowed";
            case "not-found": return "voice.refused.not_found";
            case "kicked": return "voice.refused.kicked";
            case "room-gone": return "voice.refused.room_gone";
            case "rate-limited": return "voice.refused.rate_limited";
            case "not-member": return "voice.refused.not_member";
            default: return "voice.refused.failed";
        }
    }
}
