/*
 * Tracks which language the overlay uses. An explicitly set language, taken from the start value
 * or from welcome(), wins over the game's setting, which is read through the supplier. welcome()
 * also records whether a valid code was heard, and this gates pick(). pick() limits change
 * requests to one per PICK_GAP_MS, and revision rises on each effective change.
 */
package gg.melnonix.overlay.lang;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class LanguageChoice {
    public static final String PROPERTY = "projects.overlay.lang";

    public static final long PICK_GAP_MS = 500L;

    private final Supplier<String> game;

    private final AtomicInteger revision = new AtomicInteger();
    /**
     * Null means no explicit language, so current() follows the game.
     */
    private volatile Language said;
    private volatile boolean heard;
    private long pickedAt;
    /**
     * pickedAt and picked are only touched inside the synchronized pick(), so they need no
     * volatile.
     */
    private boolean picked;

    public LanguageChoice(String started, Supplier<String> game) {
        this.game = game;
        this.said = Language.ofCode(started);
    }

    public Language current() {
        Language s = said;
        return s != null ? s : Language.ofGame(game.get());
    }

    public boolean managed() {
        return said != null;
    }

    public boolean editable() {
        return heard;
    }

    public int revision() {
        return revision.get();
    }

    public boolean welcome(String lang) {
        Language next = Language.ofCode(lang);
        // An unknown code clears heard but leaves said as it was.
        heard = next != null;
        if (next == null) return false;
        // before is read before said changes, so moving from following the game to the same
        // explicit language does not bump revision.
        Language before = current();
        said = next;
        if (next != before) {
            revision.incrementAndGet();
            return true;
        }
        return false;
    }

    public void offline() {
        heard = false;
    }

    public String helloCode() {
        Language s = said;
        return s != null ? s.gameCode : game.get();
    }

    public synchronized String pick(Language wanted, long nowMs) {
        if (wanted == null || !heard || wanted == current()) return null;
        // For example, a pick at 1000 ms blocks further picks until 1500 ms.
        if (picked && nowMs - pickedAt < PICK_GAP_MS) return null;
        picked = true;
        pickedAt = nowMs;
        return wanted.code;
    }
}
