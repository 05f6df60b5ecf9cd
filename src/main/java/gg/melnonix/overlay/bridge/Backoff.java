package gg.melnonix.overlay.bridge;

/**
 * Reconnect delays in milliseconds: 1, 2, 4, 8, 15, 30, then 60 seconds forever.
 *
 * <p>{@code jitter} of 1.0 yields +20%, -1.0 yields -20%, so several overlays do
 * not retry in lockstep.
 */
final class Backoff {
	private static final long[] STEPS_MS = {1000, 2000, 4000, 8000, 15000, 30000, 60000};

	private Backoff() {
	}

	/**
	 * Failures of 0 or less get 1 s, 6 or more 60 s. Example: failures 2, jitter 0.5 gives 4000 *
	 * 1.1 = 4400 ms.
	 */
	static long delayMs(int failures, double jitter) {
		long base = STEPS_MS[Math.max(0, Math.min(failures, STEPS_MS.length - 1))];
		double spread = Math.max(-1.0, Math.min(1.0, jitter)) * 0.2;
		return Math.round(base * (1.0 + spread));
	}
}
