package gg.melnonix.overlay.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bookkeeping for player pictures, kept apart from rendering: which ones are held, asked for and released. {@code T} is an uploaded texture, {@code P} a decode in flight. */
final class AvatarBook<T, P> {

    /**
     * Most entries held. Past this, trim drops the least recently drawn entry and its textures.
     */
    static final int CAP = 256;
    /** How long a picture's textures stay held after it was last drawn. */
    static final long KEEP_MS = 10 * 60_000;
    /** Wait before asking again after the server answered without a picture. */
    static final long RETRY_MS = 10 * 60_000;
    /** Wait before repeating an ask that got no answer. */
    static final long ASK_AGAIN_MS = 30_000;

    /** Minimum gap between sweeps. */
    static final long SWEEP_MS = 1_000;

    /** Version meaning the player has no picture; such an answer is not retried. */
    static final String NONE = "-";

    /** Takes back what the book lets go of. */
    interface Sink<T, P> {
        /** Frees an uploaded texture. */
        void release(T texture);

        /** Disposes of a decode that is no longer wanted. */
        void abandon(P pending);
    }

    /**
     * One player's picture: the ask state, the newest answer, and the texture or decode held for
     * it.
     */
    static final class Entry<T, P> {
        final String id;
        /**
         * Set when a draw queues the first ask. Cleared only by unask and offline, so until then
         * further draws queue only repeats and retries.
         */
        boolean asked;
        /** Whether the current ask has been taken for sending. */
        boolean sent;
        long askedAt;
        /**
         * Value of n when the ask was taken. While n still equals it, no newer answer has come,
         * and drawn may repeat the ask.
         */
        long askN;
        /** Sequence number of the newest answer seen. */
        long n;
        /** Version of the picture held. */
        String version;
        /** The encoded picture for this version, or null. */
        String png;
        /** When the server last answered without a picture, or zero for none. */
        long missedAt;

        T texture;
        /**
         * When the texture was uploaded; the fade-in counts from here.
         */
        long readyAt;
        /** The decode in flight, if any. */
        P pending;

        /**
         * Last draw time. Sweep uses it to release textures, and trim uses it to choose which
         * entry to remove.
         */
        long drawnAt;

        Entry(String id) {
            this.id = id;
        }
    }

    private final Map<String, Entry<T, P>> entries = new LinkedHashMap<>();
    /**
     * Ids queued for asking, oldest first.
     */
    private final List<String> wants = new ArrayList<>();

    boolean isEmpty() {
        return entries.isEmpty();
    }

    int size() {
        return entries.size();
    }

    Entry<T, P> entry(String id) {
        return entries.get(id);
    }

    /** A picture has been drawn: keep its entry and queue an ask when one is due. */
    Entry<T, P> drawn(String id, long now, Sink<T, P> sink) {
        Entry<T, P> e = entries.get(id);
        if (e == null) {
            e = new Entry<>(id);
            // Set before trim runs. The new entry is last in order with the newest time, and
            // trim's strict comparison keeps the first minimum, so the new entry is never the one
            // removed.
            e.drawnAt = now;
            entries.put(id, e);
            trim(sink);
        }
        e.drawnAt = now;

        // First draw queues an ask. A sent ask with no newer answer after ASK_AGAIN_MS is
        // repeated. A miss is retried after RETRY_MS.
        if (!e.asked) {
            e.asked = true;
            e.sent = false;
            wants.add(id);
        } else if (e.sent && e.n == e.askN && now - e.askedAt >= ASK_AGAIN_MS) {
            e.sent = false;
            wants.add(id);
        } else if (e.missedAt != 0 && now - e.missedAt >= RETRY_MS) {
            e.missedAt = 0;
            e.sent = false;
            wants.add(id);
        }
        return e;
    }

    /** Takes a server answer; answers no newer than the last one seen are ignored. */
    void answered(String id, String version, long n, String png, long now, Sink<T, P> sink) {
        // Only drawn creates entries, so answers for unknown ids are dropped. Because n starts at
        // zero, an answer must carry n of at least one.
        Entry<T, P> e = entries.get(id);
        if (e == null || n <= e.n) return;  // not newer than what we have; keep ours
        e.n = n;
        if (!version.equals(e.version)) {
            // A new version makes the held texture and any decode stale. A null png here leaves
            // nothing to show until a picture comes.
            drop(e, sink);
            e.version = version;
            e.png = png;
        } else if (png != null && e.png == null && e.texture == null && e.pending == null) {
            e.png = png;  // same version, now with the picture we lacked
        }
        // A miss is recorded only for a real version that has no picture and no texture held. NONE
        // or a held texture clears it, so drawn never retries those.
        e.missedAt = png == null && !NONE.equals(version) && e.texture == null ? now : 0;
    }

    /** Takes up to {@code max} queued asks, oldest first, and marks them as sent. */
    List<String> takeWants(int max, long now) {
        if (wants.isEmpty()) return List.of();
        int n = Math.min(max, wants.size());
        List<String> out = new ArrayList<>(wants.subList(0, n));
        wants.subList(0, n).clear();
        for (String id : out) {
            Entry<T, P> e = entries.get(id);
            if (e != null) {
                e.sent = true;
                e.askedAt = now;
                // Remembers the newest answer at send time, so drawn can tell whether anything
                // came back since.
                e.askN = e.n;
            }
        }
        return out;
    }

    /** The asks could not be sent: mark them unasked, so the next draw queues them again. */
    void unask(List<String> ids) {
        for (String id : ids) {
            Entry<T, P> e = entries.get(id);
            if (e != null) {
                e.asked = false;
                e.sent = false;
            }
        }
    }

    /** Releases the textures of pictures not drawn for {@link #KEEP_MS}. */
    void sweep(long now, Sink<T, P> sink) {
        // At most one pass per SWEEP_MS, however often tick calls this.
        if (now - lastSweep < SWEEP_MS) return;
        lastSweep = now;
        for (Entry<T, P> e : entries.values()) {
            if (now - e.drawnAt < KEEP_MS) continue;
            // The entry, version and png stay. A later draw decodes the picture again without a
            // new ask.
            drop(e, sink);
        }
    }

    /** Connection lost: pending asks are dropped and every picture is asked for afresh; textures stay. */
    void offline() {
        wants.clear();
        for (Entry<T, P> e : entries.values()) {
            e.asked = false;
            e.sent = false;
            // Zeroed so answers after reconnecting are taken even if their numbers restart lower.
            e.n = 0;
            e.missedAt = 0;
        }
    }

    /** Every texture held, given back. */
    void releaseTextures(Sink<T, P> sink) {
        for (Entry<T, P> e : entries.values()) drop(e, sink);
    }

    private void trim(Sink<T, P> sink) {
        while (entries.size() > CAP) {
            Entry<T, P> oldest = null;
            // Least recently drawn, not least recently added.
            for (Entry<T, P> e : entries.values()) {
                if (oldest == null || e.drawnAt < oldest.drawnAt) oldest = e;
            }
            entries.remove(oldest.id);
            // Its queued ask goes too, so no ask is sent for an entry no longer held.
            wants.remove(oldest.id);
            drop(oldest, sink);
        }
    }

    private long lastSweep;

    /**
     * Nulls what it frees, so dropping twice releases nothing twice.
     */
    private static <T, P> void drop(Entry<T, P> e, Sink<T, P> sink) {
        if (e.texture != null) {
            sink.release(e.texture);
            e.texture = null;
        }
        if (e.pending != null) {
            sink.abandon(e.pending);
            e.pending = null;
        }
    }

    /** Whether every {@code block}-by-{@code block} square has a single colour, ignoring alpha. */
    static boolean blocky(int[] px, int side, int block) {
        for (int y = 0; y < side; y++) {
            // Start index of the block's top row. For example, with block 8 and side 64, y=10
            // gives 8*64.
            int row = y / block * block * side;
            for (int x = 0; x < side; x++) {
                if (((px[y * side + x] ^ px[row + x / block * block]) & 0x00FFFFFF) != 0) return false;
            }
        }
        return true;
    }

    /** Averages four pixels into one, weighting colour by alpha. */
    static int halve(int p, int q, int r, int s) {
        // The alpha sum runs from 0 to 1020. Adding a/2 rounds each colour to nearest, and the
        // worst sum, 1020*255+510, fits in an int.
        int a = (p >>> 24) + (q >>> 24) + (r >>> 24) + (s >>> 24);
        if (a == 0) return 0;
        int red = ((p >> 16 & 0xFF) * (p >>> 24) + (q >> 16 & 0xFF) * (q >>> 24) + (r >> 16 & 0xFF) * (r >>> 24) + (s >> 16 & 0xFF) * (s >>> 24) + a / 2) / a;
        int green = ((p >> 8 & 0xFF) * (p >>> 24) + (q >> 8 & 0xFF) * (q >>> 24) + (r >> 8 & 0xFF) * (r >>> 24) + (s >> 8 & 0xFF) * (s >>> 24) + a / 2) / a;
        int blue = ((p & 0xFF) * (p >>> 24) + (q & 0xFF) * (q >>> 24) + (r & 0xFF) * (r >>> 24) + (s & 0xFF) * (s >>> 24) + a / 2) / a;
        // Alpha is the rounded mean. Two opaque pixels and two clear ones give a=510, so alpha
        // (510+2)/4=128, and the colour is the two opaque pixels' average.
        return (a + 2) / 4 << 24 | red << 16 | green << 8 | blue;
    }
}
