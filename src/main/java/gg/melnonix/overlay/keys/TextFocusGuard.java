package gg.melnonix.overlay.keys;

/**
 * Decides when to report text focus, once asked to: gaining focus is reported at once and repeated no more often than
 * every {@link #REFRESH_MS}; losing it is reported only after it has lasted {@link #OFF_DELAY_MS}.
 */
public final class TextFocusGuard {
  /** How long focus must stay lost before the loss is reported. */
  public static final long OFF_DELAY_MS = 250L;

  /** How long a focus report stands before a still-focused state is reported again. */
  public static final long REFRESH_MS = 20000L;

  private boolean asked;
  private boolean said;
  private long saidAt;
  /**
   * A value of -1 means no loss is being timed.
   */
  private long lostAt = -1L;

  public void ask() {
    asked = true;
  }

  public void reset() {
    asked = false;
    said = false;
    lostAt = -1L;
  }

  /** Whether focus was last reported as gained. */
  public boolean said() {
    return said;
  }

  /** Judges the latest focus state; returns the value to report, or null to stay silent. */
  public Boolean look(boolean focused, long nowMs) {
    if (!asked) {
      return null;
    }

    if (focused) {
      lostAt = -1;

      // A focus already reported within REFRESH_MS stays silent. For example, said at 0, focused
      // at 19999 is silent, and at 20000 it is reported again.
      if (said && nowMs - saidAt < REFRESH_MS) {
        return null;
      }

      said = true;
      saidAt = nowMs;

      return true;
    }

    // A loss is reported only after a gain was.
    if (!said) {
      return null;
    }

    // A loss shorter than OFF_DELAY_MS is absorbed. For example, lost at 1000 and focused again at
    // 1200 clears the timer and sends nothing.
    if (lostAt < 0) {
      lostAt = nowMs;
    }

    if (nowMs - lostAt < OFF_DELAY_MS) {
      return null;
    }

    said = false;
    lostAt = -1;

    return false;
  }
}
