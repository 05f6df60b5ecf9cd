package gg.melnonix.overlay.ui;

/**
 * How long a buddy has been in the game, said coarsely enough that the text rarely changes.
 *
 * <p>Minutes are shown in steps of five and hours as whole hours, so the same bucket, and the
 * same text, holds for minutes at a time.</p>
 */
public final class PlayTime {
  /** Below this many seconds nothing is shown. */
  public static final long FROM = 300;
  private static final long STEP = 300,
    HOUR = 3600,
    HOURS = 1000;

  private PlayTime() {
  }

  /**
   * A stable name for the current range, or {@code -1} when there is nothing to show.
   *
   * <p>Under an hour the bucket is the minutes, rounded down to five; from an hour on it is
   * {@code 1000} plus the whole hours.</p>
   */
  public static long bucket(final long sinceMs, final long nowMs) {
    // A non-positive start means the time is unknown, and nothing is shown.
    if (sinceMs <= 0) {
      return -1;
    }
    // floorDiv rounds a start slightly in the future down to a negative count, which falls below
    // FROM.
    final long elapsed = Math.floorDiv(nowMs - sinceMs, 1000);
    if (elapsed < FROM) {
      return -1;
    }
    // 1020 s gives 1020 / 300 * 5 = 15, and 9000 s gives 1000 + 2 = 1002. Minute buckets top out
    // at 55, so the two ranges never overlap.
    return elapsed < HOUR
      ? elapsed / STEP * (STEP / 60)
      : HOURS + elapsed / HOUR;
  }

  /** The row's text for a bucket, or null when there is nothing to show. */
  public static String text(final long bucket) {
    if (bucket < 0) {
      return null;
    }
    return bucket < HOURS
      ? Texts.str("friend.played.minutes", bucket)
      : Texts.str("friend.played.hours", bucket - HOURS);
  }

  /**
   * The same fact in words for a screen reader, or null when there is nothing to say.
   *
   * <p>A single hour has its own text rather than a count.</p>
   */
  public static String spoken(final long sinceMs, final long nowMs) {
    final long bucket = bucket(sinceMs, nowMs);
    if (bucket < 0) {
      return null;
    }
    if (bucket < HOURS) {
      return Texts.str("friend.played.spoken_minutes", bucket);
    }
    final long hours = bucket - HOURS;
    return hours == 1
      ? Texts.str("friend.played.spoken_hours_one")
      : Texts.str("friend.played.spoken_hours", hours);
  }
}
