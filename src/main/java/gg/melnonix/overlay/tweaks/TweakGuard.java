package gg.melnonix.overlay.tweaks;

import java.util.function.BiConsumer;

/**
 * A client tweak's guarded seam: the tweak runs its work through here, so an error stops the tweak — reported once,
 * off for the rest of the session — and never the game around it. One guard per tweak.
 */
public final class TweakGuard {

    private final String id;
    private final BiConsumer<String, Throwable> report;
    /**
     * run reads this without the lock, from whatever thread fires the hook.
     */
    private volatile boolean off;

    TweakGuard(String id, BiConsumer<String, Throwable> report) {
        this.id = id;
        this.report = report;
    }

    /** The id of the guarded tweak. */
    public String id() {
        return id;
    }

    /** Whether the tweak is still running. */
    public boolean on() {
        return !off;
    }

    /** Runs one guarded step. Skips silently once the tweak is off; a thrown error shuts the tweak and is reported. */
    public void run(Runnable step) {
        // Hooks stay registered once the tweak is off. They just do nothing from then on.
        if (off) {
            return;
        }
        try {
            step.run();
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable problem) {
            fail(problem);
        }
    }

    private void fail(Throwable problem) {
        boolean first;
        synchronized (this) { // shut-and-check as one piece, so a race reports only once
            first = !off;
            off = true;
        }
        if (first) {
            try {
                report.accept(id, problem);
            } catch (RuntimeException ignored) {
                // reporting must never become the game's problem either
            }
        }
    }
}
