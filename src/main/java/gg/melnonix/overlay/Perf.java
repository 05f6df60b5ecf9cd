/*
 * Optional timing counters for toast and panel drawing, turned on by the projects.overlay.perf
 * system property. A caller takes a timestamp from start and then passes it to toast or panel;
 * panel also adds the current thread's bytes allocated since start. drain returns the totals and
 * zeroes them, so each read covers the time since the previous one.
 */
package gg.melnonix.overlay;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public final class Perf {
	public static final boolean ENABLED = Boolean.getBoolean("projects.overlay.perf");
	private static long toastNanos;
	private static long toastCalls;
	private static long panelNanos;
	private static long panelCalls;
	private static long layoutsMade;
	private static long layoutsReused;
	private static long panelBytes;
	private static long startBytes;
	private static ThreadMXBean threads;

	private Perf() {
	}

	/**
	 * Returns 0 when disabled; startBytes is one shared baseline, so another start before panel
	 * replaces it.
	 */
	public static long start() {
		if (!ENABLED) return 0L;
		startBytes = allocated();
		return System.nanoTime();
	}

	public static void toast(long started) {
		if (!ENABLED) return;
		toastNanos += System.nanoTime() - started;
		toastCalls++;
	}

	public static void panel(long started) {
		if (!ENABLED) return;
		panelNanos += System.nanoTime() - started;
		panelCalls++;
		panelBytes += allocated() - startBytes;
	}

	private static long allocated() {
		if (threads == null) {
			threads = ManagementFactory.getThreadMXBean();
		}
		// Allocation counters are only available on JVMs exposing the extended bean.
		return threads instanceof com.sun.management.ThreadMXBean bean ? bean.getCurrentThreadAllocatedBytes() : 0L;
	}

	public static void layoutMade() {
		if (ENABLED) layoutsMade++;
	}

	public static void layoutReused() {
		if (ENABLED) layoutsReused++;
	}

	/**
	 * Order: toastNanos, toastCalls, panelNanos, panelCalls, layoutsMade, layoutsReused,
	 * panelBytes.
	 */
	public static long[] drain() {
		long[] out = new long[] { toastNanos, toastCalls, panelNanos, panelCalls, layoutsMade, layoutsReused, panelBytes };
		toastNanos = 0L;
		toastCalls = 0L;
		panelNanos = 0L;
		panelCalls = 0L;
		layoutsMade = 0L;
		layoutsReused = 0L;
		panelBytes = 0L;
		return out;
	}
}
