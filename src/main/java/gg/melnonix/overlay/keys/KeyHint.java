package gg.melnonix.overlay.keys;

/**
 * The small decisions behind the open-menu hint, kept pure: which line (if any) to print, and which key events are
 * worth watching on a given platform.
 */
public final class KeyHint {
  /** GLFW key code for a key with no known identity. */
  static final int UNKNOWN = -1;

  /** GLFW action code for a key being pressed. */
  static final int PRESS = 1;

  /** GLFW_KEY_F13, the start of the range watched for media keys. */
  static final int F13 = 302;

  /** GLFW_KEY_F25, the end of that range. */
  static final int F25 = 314;

  /** The scancode macOS gives the Fn key. */
  static final int MAC_FN = 63;

  /** How long after an Fn press the open key still counts as opened with Fn. */
  public static final long FN_HELD_MS = 1500L;

  private KeyHint() {}

  /**
   * What the prompt prints: nothing when not shown, and the key line unless a function key is bound on a laptop. There
   * "Fn + key" is printed when Fn is needed, or on a Mac where the key hasn't been used yet.
   */
  public static Line line(
      boolean shown,
      boolean functionKey,
      boolean laptop,
      boolean mac,
      boolean keyUsed,
      boolean fnNeeded) {
    if (!shown) {
      return Line.NONE;
    }

    if (functionKey && laptop) {
      // Fn is shown when it is needed, or on a Mac until the key has been used once. For example,
      // a laptop with a bound F-key, on a Mac, with the key unused, gets FN.
      return !fnNeeded && (!mac || keyUsed) ? Line.KEY : Line.FN;
    }

    return Line.KEY;
  }

  /** Off a Mac, whether a key press has no known key code or lies in the F13 to F25 range. */
  public static boolean media(int key, int action, boolean mac) {
    // Only presses count, so releases and repeats never match.
    return !mac && action == PRESS && (key == UNKNOWN || key >= F13 && key <= F25);
  }

  /** Whether a key event on a Mac is the Fn key, known only by its scancode. */
  public static boolean macFn(int key, int scancode, boolean mac) {
    // Fn has no GLFW key code here, so it is matched by its scancode alone.
    return mac && key == UNKNOWN && scancode == MAC_FN;
  }

  /** Whether, on a Mac, the open key was pressed within {@link #FN_HELD_MS} after Fn. */
  public static boolean openedWithFn(boolean onMac, long lastMediaAtMs, long nowMs) {
    // A negative gap never counts. For example, with Fn at 1000 ms, an open at 2500 ms counts and
    // one at 2501 ms does not.
    return onMac && nowMs - lastMediaAtMs >= 0 && nowMs - lastMediaAtMs <= FN_HELD_MS;
  }

  /** What the prompt prints: nothing, the key alone, or Fn plus the key. */
  public enum Line { NONE, KEY, FN }
}
