package gg.melnonix.overlay.keys;

/** Remembers whether a trigger key is held, so a key held down counts as a single press. */
public final class PressLatch {
  private boolean held;

  /** True while the key is not held, so a key-down may act. */
  public boolean accepts() {
    return !held;
  }

  /**
   * Sets the held flag to the key's current state. Callers check accepts() before acting on a
   * key-down.
   */
  public void toggled(boolean down) {
    held = down;
  }

  /** Forgets any held state. */
  public void released() {
    held = false;
  }

  public boolean held() {
    return held;
  }
}
