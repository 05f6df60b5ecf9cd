/*
 * Tracks who is or recently was speaking, in first-heard order, and gives each person an opacity.
 * Opacity fades in over IN_MS, holds for HOLD_MS after they stop, then fades out over OUT_MS, and
 * the entry is dropped after that. update() is fed the current set of speaking ids. idle(),
 * shown() and beyond() all prune expired entries before answering, so they reflect the time passed
 * in.
 */
package gg.melnonix.overlay.voice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Who is speaking and their fade envelope: easing in, holding, easing out. */
public final class Speakers {

    public static final long IN_MS = 100;
    public static final long HOLD_MS = 1_000;
    public static final long OUT_MS = 300;
    public static final int MAX_ROWS = 4;

    public record Shown(String id, float alpha) {
    }

    private static final class Entry {
        /**
         * Time the fade-in is measured from; it can be set back in time so a fade-in resumes
         * partway.
         */
        long since;
        /**
         * Time the person stopped speaking; 0 means they are still speaking.
         */
        long stopped;

        Entry(long since) {
            this.since = since;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public void update(Collection<String> speaking, long now) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            boolean speaks = speaking.contains(e.getKey());
            if (!speaks && entry.stopped == 0) {
                entry.stopped = now;
            } else if (speaks && entry.stopped != 0) {
                // Resuming mid-fade sets since back so the fade-in continues from the current
                // alpha. Stopping at t=0 and resuming at t=1150 gives alpha 1-150/300=0.5, so
                // since=now-50 and the row is fully opaque 50 ms later.
                float a = alpha(entry, now);
                entry.stopped = 0;
                entry.since = now - Math.round(a * IN_MS);
            }
        }
        for (String id : speaking) {
            // Existing entries keep their place in the linked map, and new speakers are appended,
            // so rows never reorder.
            entries.computeIfAbsent(id, k -> new Entry(now));
        }
    }

    public void clear() {
        entries.clear();
    }

    public boolean idle(long now) {
        prune(now);
        return entries.isEmpty();
    }

    public List<Shown> shown(long now) {
        prune(now);
        List<Shown> out = new ArrayList<>(Math.min(MAX_ROWS, entries.size()));
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            // Only the first MAX_ROWS entries become rows; beyond() counts the rest.
            if (out.size() >= MAX_ROWS) break;
            out.add(new Shown(e.getKey(), alpha(e.getValue(), now)));
        }
        return out;
    }

    public int beyond(long now) {
        prune(now);
        return Math.max(0, entries.size() - MAX_ROWS);
    }

    private void prune(long now) {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // An entry is removed once hold and fade-out have both passed, 1300 ms after it
            // stopped.
            if (e.stopped != 0 && now - e.stopped >= HOLD_MS + OUT_MS) it.remove();
        }
    }

    private static float alpha(Entry e, long now) {
        float in = Math.min(1F, Math.max(0F, (now - e.since) / (float) IN_MS));
        if (e.stopped == 0) return in;
        // The fade-out starts HOLD_MS after stopping. Taking the minimum with the fade-in keeps a
        // short burst from flashing to full opacity.
        float out = 1F - Math.min(1F, Math.max(0F, (now - e.stopped - HOLD_MS) / (float) OUT_MS));
        return Math.min(in, out);
    }
}
