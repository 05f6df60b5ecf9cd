package gg.melnonix.overlay.toast;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The generic stack-management logic behind the corner popup stacks: identity, ordering, refresh-on-repeat, stagger,
 * auto-dismiss, bounded depth, and animation targets. Domain-free, with injected time, so it knows nothing about
 * toasts, logs, or Minecraft.
 *
 * <p><b>Coordinates are top-left.</b> Each entry has a {@link Entry#y} position in its stack's local (0-based) space,
 * its <em>top</em>. {@link #setAnchoredAtTop} picks the anchor the stack is laid out from, and
 * {@link #laidOutHeight} reports the occupied span. A host picks an anchor and reads tops.</p>
 *
 * <p>Each entry owns a {@link Spring} for its slot position ({@code y}) and {@link Tween}s for its fade and refresh
 * pulse. Logic changes (push, expire, clear) only update targets; {@link #update} advances them each frame.</p>
 *
 * <h2>Updating with time</h2>
 * <p>{@link #update} drives everything: it retires finished entries, retargets each visible entry's {@code y}, and
 * returns whether anything is still animating (so a host can keep requesting frames only while needed). Time is
 * passed in so the model stays deterministic.</p>
 */
public final class ToastStack<T> {

	/** Maximum simultaneous instances; reaching it expels the oldest. */
	public static final int MAX_VISIBLE = 3;
	/** Vertical pixels between stacked entries. */
	public static final float GAP = 5f;
	/** Px above its seat an entry starts from when it first appears. */
	public static final float ENTER_OFFSET = 10f;
	/** Extra px a slot travels when it leaves, so it reads as drifting away rather than snapping. */
	public static final float EXIT_OFFSET = 14f;
	/** Fade-in duration for a new entry (ms). */
	public static final long FADE_IN_MS = 220L;
	/** Fade-out duration for eviction/expiry (ms); shorter = decisive exit. */
	public static final long FADE_OUT_MS = 170L;
	/** Fade-out duration for {@link #clear} (ms). */
	public static final long CLEAR_FADE_MS = 110L;
	/** Duration of a refresh pulse (ms). */
	public static final long REFRESH_MS = 260L;
	/** Minimum gap between consecutive expiries (ms). */
	public static final long STAGGER_MS = 200L;
	/** Delay before the next entry appears next to an existing one (ms). */
	public static final long ENTER_DELAY_MS = 70L;
	/** Spring integrator step clamp (s) — guards a large first dt after a stall. */
	private static final float MAX_STEP_S = 0.05f;

	/** A visible entry: content, repeat-count, fixed layout height, an expiry deadline, plus animated slot value. */
	public static final class Entry<T> {
		/**
		 * Identity: a push with a live key updates that entry rather than adding one.
		 */
		public final String key;
		/** Latest payload; mutable so later pushes and {@link ToastStack#replaceAll} can swap it. */
		private T content;
		private int count = 1;
		/**
		 * Reassigned on every re-push, since new wording may lay out taller or shorter.
		 */
		private float height; // fixed once the entry's content is laid out
		/** Absolute expiry deadline (ms). */
		private long deadline;
		private boolean leaving;
		/**
		 * Pinned entries expire on their own deadline, are never evicted by the auto-stack caps, and keep their
		 * deadline while paused. Re-pushing the key still refreshes them in place.
		 */
		private boolean pinned;
		/** Whether the layout has seated this entry once; first placement snaps, later ones spring. */
		private boolean placed;
		/** Earliest ms this entry may become visible (its fade-in start). */
		private long enterAt;

		// Animated state — targets are set by the model, values advance in update(). One spring drives the slot's
		// position, so an entry travelling to a new seat animates directly from wherever it currently is.
		private final Spring y = Spring.snappy(0f);
		private final Tween alpha = new Tween(0f);
		/**
		 * Starts at 1 so a brand-new entry shows no pulse; only a re-push snaps it to 0.
		 */
		private final Tween refresh = new Tween(1f); // 0→1 accent flash when re-pushed

		Entry(String key, T content, float height, long deadline) {
			this.key = key;
			this.content = content;
			this.height = height;
			this.deadline = deadline;
		}

		public T content() {
			return content;
		}

		public int count() {
			return count;
		}

		public float height() {
			return height;
		}

		public boolean leaving() {
			return leaving;
		}

		/** Vertical slot top, animated. */
		public float y() {
			return y.value();
		}

		/** Fade alpha 0..1 at {@code now}. */
		public float alpha(long now) {
			return alpha.value(now);
		}

		/** Refresh-pulse value 0..1 at {@code now}; restarts from 0 after a re-push. */
		public float refresh(long now) {
			return refresh.value(now);
		}

		public long deadline() {
			return deadline;
		}

		public boolean pinned() {
			return pinned;
		}
	}

	/** What {@link #push} did. */
	public enum Push {
		/** New entry added. */
		ADDED,
		/** An entry with this key was already visible: count++, deadline reset, refresh pulse — no new slot. */
		UPDATED
	}

	/**
	 * The tail is the oldest, which is what every eviction and expiry takes first.
	 */
	private final List<Entry<T>> entries = new ArrayList<>(); // index 0 = newest
	private boolean anchoredAtTop; // newest at the top under a top anchor; oldest at the bottom otherwise
	private boolean reducedMotion; // latest reduced-motion setting
	/**
	 * With this default, the extent loop in push never evicts, and only the depth cap applies.
	 */
	private float room = Float.MAX_VALUE; // usable span in stack-local coords; unknown → manual caps only
	/**
	 * Far enough back that the first expiry is not held by STAGGER_MS, without overflowing the
	 * subtraction.
	 */
	private long lastLeave = Long.MIN_VALUE / 2;
	/**
	 * A sentinel so the first update uses a delta of 0 instead of a huge one.
	 */
	private long lastUpdate = Long.MIN_VALUE; // last update(); Long.MIN_VALUE = first frame

	/** Entries, newest first. */
	public List<Entry<T>> entries() {
		return entries;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Rewrites every entry's content in place — slot, refresh pulse, and expiry stay, so the visible wording can be
	 * re-rendered without tearing the stack down.
	 */
	public void replaceAll(UnaryOperator<T> change) {
		for (Entry<T> e : entries)
			e.content = change.apply(e.content);
	}

	/** Live (non-leaving) entry count. */
	public int visibleCount() {
		int n = 0;
		for (Entry<T> e : entries)
			if (!e.leaving)
				n++;
		return n;
	}

	/** Sets the anchor: {@code true} lays the stack out down from the top, {@code false} up from the bottom. */
	public void setAnchoredAtTop(boolean atTop) {
		this.anchoredAtTop = atTop;
	}

	/** Streams in the room, in stack-local coords, that runtime growth must stay inside. */
	public void setRoom(float usableSpan) {
		this.room = usableSpan;
	}

	/** Occupied span from the first visible top to the last visible bottom, in stack-local coordinates. */
	float laidOutHeight() {
		float height = 0;
		int visible = 0;
		for (Entry<T> entry : entries) {
			if (entry.leaving)
				continue;
			height += entry.height;
			visible++;
		}
		// Worked example: live heights 40 and 50 give 40 + 50 + 5 = 95.
		return visible == 0 ? 0 : height + GAP * (visible - 1);
	}

	/**
	 * Pushes a payload.
	 * <p>
	 * A new key adds a fresh entry. If the same key is already visible, we do <b>not</b> create a second card:
	 * {@code count++}, replace the shown wording with {@code content}, reset {@code deadline}, and trigger the short
	 * refresh pulse.</p>
	 *
	 * @return {@link Push#UPDATED} only when an existing visible entry was refreshed
	 */
	public Push push(String key, T content, float height, long durationMs, long now) {
		return push(key, content, height, durationMs, now, false);
	}

	/** Pushes a pinned entry that the auto-stack caps never evict; an existing visible key refreshes. */
	public Push pin(String key, T content, float height, long durationMs, long now) {
		return push(key, content, height, durationMs, now, true);
	}

	/** Replaces the repetition count of the visible entry with this key (at least 1). */
	public void setCount(String key, int count) {
		for (Entry<T> entry : entries) {
			if (!entry.leaving && entry.key.equals(key)) {
				// Counts below 1 are raised to 1.
				entry.count = Math.max(1, count);
				return;
			}
		}
	}

	/** Dismisses one visible entry without affecting the rest of the stack. */
	public void dismiss(String key, long now) {
		for (Entry<T> entry : entries) {
			if (!entry.leaving && entry.key.equals(key)) {
				leave(entry, now, FADE_OUT_MS, true);
				return;
			}
		}
	}

	private Push push(String key, T content, float height, long durationMs, long now, boolean pinned) {
		for (Entry<T> e : entries) {
			if (!e.leaving && e.key.equals(key)) {
				e.content = content;
				e.count++;
				e.height = height; // a repeat may render a different wording → different height
				e.deadline = now + durationMs; // refresh resets the timer
				// The flag is overwritten, so push() on a pinned key unpins it and pin() on a
				// plain key pins it.
				e.pinned = pinned;
				e.refresh.snap(0f);
				e.refresh.animateTo(1f, now, REFRESH_MS, Ease.OUT);
				return Push.UPDATED;
			}
		}
		// A fresh entry: arm, and (past the first) delay its appearance so it trails the stack rather than
		// blinking in next to an existing toast.
		Entry<T> e = new Entry<>(key, content, height, now + durationMs);
		e.pinned = pinned;
		// Computed before the add, so the new entry does not count itself: the first card never
		// waits.
		long stagger = visibleCount() > 0 && !reducedMotion ? ENTER_DELAY_MS : 0;
		entries.add(0, e); // newest first; its resting slot is assigned each frame by the anchored layout
		e.enterAt = now + stagger;
		// Worked example: now 1,000, duration 5,000 and stagger 70 give enterAt 1,070 and deadline
		// 6,070.
		e.deadline += stagger; // the timer runs from when it appears, not when it was queued
		e.alpha.animateTo(1f, e.enterAt, FADE_IN_MS, Ease.OUT);

		// Depth-based pressure: instances beyond MAX expel the oldest.
		int visible = visibleCount();
		// The count includes the new entry. Pinned entries are never taken, so a stack of pins can
		// stay above MAX_VISIBLE.
		while (visible > MAX_VISIBLE) {
			Entry<T> oldest = bottomUnpinned();
			if (oldest == null)
				break;
			leave(oldest, now, FADE_OUT_MS, true);
			visible--;
		}
		// Extent-based pressure: tall payloads can overflow the room even under the depth cap. Keep at least one
		// visible through this push.
		while (visible > 1 && laidOutHeight() > room) {
			Entry<T> oldest = bottomUnpinned();
			// The new entry never evicts itself; that can only be the oldest unpinned one when
			// every other live entry is pinned.
			if (oldest == null || oldest == e)
				break;
			leave(oldest, now, FADE_OUT_MS, true);
			visible--;
		}
		return Push.ADDED;
	}

	/** Fades every visible entry out quickly, without the exit slide. */
	public void clear(long now) {
		// Leaving entries keep their original fade rather than restarting it.
		for (Entry<T> e : entries)
			if (!e.leaving)
				leave(e, now, CLEAR_FADE_MS, false);
	}

	/** Removes all entries instantly. */
	public void reset() {
		entries.clear();
	}

	/**
	 * Advances every animation to {@code now}. When {@code paused}, the expiry clocks of unpinned entries are shifted
	 * by the elapsed frame delta so they are suspended rather than skipped forward. Arrival delays still continue.
	 * Returns whether anything is still animating (so a host can keep requesting frames only while needed).
	 */
	public boolean update(long now, boolean paused, boolean reducedMotion) {
		this.reducedMotion = reducedMotion;
		// A clock going backwards yields 0 rather than a negative delta.
		long deltaMillis = lastUpdate == Long.MIN_VALUE ? 0 : Math.max(0, now - lastUpdate);
		lastUpdate = now;
		if (paused && deltaMillis > 0) {
			for (Entry<T> e : entries)
				if (!e.leaving && !e.pinned)
					e.deadline += deltaMillis;
			// lastLeave shifts too, so the stagger gap is also held while paused; enterAt does
			// not, so arrivals still happen.
			lastLeave += deltaMillis;
		}

		// One unpinned expiry per tick, but only once it has actually earned it — finished reading (deadline) and
		// waited its turn (STAGGER_MS since the last leave).
		Entry<T> oldest = bottomUnpinned();
		// At most one unpinned entry leaves per update, oldest first, and only after its deadline
		// and STAGGER_MS since any leave.
		if (oldest != null && now >= oldest.deadline && now - lastLeave >= STAGGER_MS)
			leave(oldest, now, FADE_OUT_MS, true);

		// Pinned entries expire on their own clock.
		for (Entry<T> e : entries)
			if (e.pinned && !e.leaving && now >= e.deadline)
				leave(e, now, FADE_OUT_MS, true);

		// Seat every entry on its resting top from the live geometry this frame.
		layout(reducedMotion);

		// Step every spring with the frame's dt (clamped so a stall can't explode it). Under reduced motion every
		// slot snaps to its seat.
		float dt = Math.min(MAX_STEP_S, deltaMillis / 1000f);
		// Worked example: a 200 ms gap between updates steps the springs by only 0.05 s.
		boolean moving = false;
		// Walks backwards so removing index i does not skip the next entry.
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry<T> e = entries.get(i);
			if (reducedMotion) {
				e.y.snap(e.y.target());
			} else if (now < e.enterAt) {
				// The spring is not stepped, so a staged entry waits at its entry offset until its
				// fade begins.
				moving = true; // staged arrival: hold until its fade-in starts
			} else {
				boolean stillMoving = e.y.step(dt);
				if (stillMoving)
					moving = true;
			}
			if (e.leaving && e.alpha.done(now)) {
				entries.remove(i); // fade finished → forget
			} else if (!e.alpha.done(now) || !e.refresh.done(now)) {
				moving = true;
			}
		}
		return moving;
	}

	/**
	 * Assigns each live entry its resting top, GAP apart. A top anchor seats the newest at the top with older ones
	 * below; a bottom anchor seats the oldest at the bottom with newer ones above.
	 */
	private void layout(boolean reducedMotion) {
		// The top anchor gives tops of 0 and up. The bottom anchor gives tops of 0 and below, and
		// the host adds its base edge to either.
		float at = 0;
		if (anchoredAtTop) {
			for (Entry<T> e : entries) {
				if (e.leaving)
					continue;
				place(e, at, reducedMotion);
				at += e.height + GAP;
			}
		} else {
			for (int i = entries.size() - 1; i >= 0; i--) { // oldest (tail) first, packed against the bottom
				Entry<T> e = entries.get(i);
				if (e.leaving)
					continue;
				// Worked example: oldest height 40 sits at -40; a newer 30-tall entry sits at -40
				// - 5 - 30 = -75.
				place(e, at - e.height, reducedMotion);
				at -= e.height + GAP; // the next (newer) entry seats GAP above this one's top edge
			}
		}
	}

	/**
	 * Seats one entry at {@code top}. First placement snaps (ENTER_OFFSET above its seat unless motion is reduced);
	 * every later one springs, so a slot glides between seats instead of teleporting.
	 */
	private void place(Entry<T> e, float top, boolean reducedMotion) {
		if (!e.placed) {
			e.placed = true;
			// A smaller y is higher, so entries come in from above and drift down on exit.
			e.y.snap(reducedMotion ? top : top - ENTER_OFFSET); // starts above, opposite the downward exit
		}
		e.y.setTarget(top);
	}

	private void leave(Entry<T> e, long now, long fadeMs, boolean drift) {
		// The seat moves down from the entry's current target. layout skips leaving entries, so
		// this target is final.
		e.leaving = true;
		e.alpha.animateTo(0f, now, fadeMs, Ease.OUT);
		// Slide the seat down by EXIT_OFFSET as it fades, so the exit reads as motion; no travel under reduced
		// motion or when drift is off.
		e.y.setTarget(e.y.target() + (drift && !reducedMotion ? EXIT_OFFSET : 0f));
		// Every leave, including clear and dismiss, restarts the stagger and delays the next
		// automatic expiry.
		lastLeave = now;
	}

	/**
	 * Applies the user's motion-reduction preference: arrivals skip their stagger and slots snap (movement off,
	 * information intact).
	 */
	public void setReducedMotion(boolean reduced) {
		this.reducedMotion = reduced;
	}

	/**
	 * Scans from the tail, the oldest end, skipping pinned and already-leaving entries.
	 */
	private Entry<T> bottomUnpinned() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry<T> entry = entries.get(i);
			if (!entry.leaving && !entry.pinned)
				return entry;
		}
		return null;
	}
}
