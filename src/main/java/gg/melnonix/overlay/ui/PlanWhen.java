package gg.melnonix.overlay.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * When a plan happens, in words a player reads, and the grid of times a plan can be set to.
 */
public final class PlanWhen {
  /** The grid a plan sits on: fifteen minutes. */
  public static final int STEP = 900;
  /** A week: how far ahead a plan can be set. */
  public static final int DAYS = 7;
  /** The least lead a plan needs: five minutes. */
  public static final int MIN_LEAD = 300;

  private PlanWhen() {
  }

  /** A localized when; {@code inSentence} is the same moment said as a clause inside one. */
  public static String of(final long atMs, final long nowMs, final boolean inSentence) {
    return of(atMs, nowMs, inSentence, ZoneId.systemDefault());
  }

  /** The localized when, read in the given zone. */
  static String of(final long atMs, final long nowMs, final boolean inSentence, final ZoneId zone) {
    final ZonedDateTime at = Instant.ofEpochMilli(atMs).atZone(zone);
    final LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
    final String time = clock(at);
    // This counts calendar days in the zone, not 24-hour spans: 23:50 today to 00:10 tomorrow is
    // 1. Past days also take the weekday form below.
    final long days = ChronoUnit.DAYS.between(today, at.toLocalDate());
    if (days == 0) {
      return Texts.str(inSentence ? "plan.today_in" : "plan.today", time);
    }
    if (days == 1) {
      return Texts.str(inSentence ? "plan.tomorrow_in" : "plan.tomorrow", time);
    }
    // Later days are named by weekday only.
    return Texts.str("plan.on_day", Texts.str("plan.day." + at.getDayOfWeek().getValue()), time);
  }

  /**
   * The time and nothing else, as HH:mm in ASCII digits, the same in every locale.
   */
  public static String clock(final ZonedDateTime at) {
    return String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute());
  }

  /** The wall-clock time of an epoch second in the system zone. */
  public static String clock(final long atSeconds) {
    return clock(Instant.ofEpochSecond(atSeconds).atZone(ZoneId.systemDefault()));
  }

  /**
   * One day the pane offers: the epoch second of its start of day in the zone, how many days out
   * it is, and its ISO weekday (1 is monday).
   */
  public record Day(long start, int offset, int weekday) {
  }

  /**
   * The days from today on that still have a slot to plan into, at most {@link #DAYS} of them.
   */
  public static List<Day> days(final long nowMs) {
    return days(nowMs, ZoneId.systemDefault());
  }

  static List<Day> days(final long nowMs, final ZoneId zone) {
    final List<Day> out = new ArrayList<>(DAYS);
    final LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
    // One day past the week is looked at too, so a today with no slots left still yields seven days.
    for (int offset = 0; offset <= DAYS && out.size() < DAYS; offset++) {
      final LocalDate date = today.plusDays(offset);
      final Day day = new Day(date.atStartOfDay(zone).toEpochSecond(), offset, date.getDayOfWeek().getValue());
      // Days with no open slot are skipped, so offsets can start at 1.
      if (!times(day, nowMs, zone).isEmpty()) {
        out.add(day);
      }
    }
    return out;
  }

  /** The grid slots of that day that can still be planned at this moment, earliest first. */
  public static List<Long> times(final Day day, final long nowMs) {
    return times(day, nowMs, ZoneId.systemDefault());
  }

  static List<Long> times(final Day day, final long nowMs, final ZoneId zone) {
    final long now = nowMs / 1000;
    // The end is taken from the next date's start of day, so days of 23 or 25 hours from DST are
    // covered.
    final long end = Instant.ofEpochSecond(day.start()).atZone(zone).toLocalDate()
      .plusDays(1).atStartOfDay(zone).toEpochSecond();
    final List<Long> out = new ArrayList<>();
    // The start is rounded up to an epoch multiple of 900 s, for example 1000 becomes 1800. In
    // zones offset by whole quarter hours, the start of day already sits on the grid.
    for (long at = (day.start() + STEP - 1) / STEP * STEP; at < end; at += STEP) {
      // Slots must lie at least 300 s after now and 300 s inside the week. With now at 1000, the
      // first slot is 1800.
      if (at >= now + MIN_LEAD && at <= now + DAYS * 86400L - MIN_LEAD) {
        out.add(at);
      }
    }
    return out;
  }

  /** The label of a day's button. */
  public static String dayChip(final Day day) {
    if (day.offset() == 0) {
      return Texts.str("plan.form.today");
    }
    if (day.offset() == 1) {
      return Texts.str("plan.form.tomorrow");
    }
    return Texts.str("plan.day.short." + day.weekday());
  }

  /**
   * Widths for a row of chips sized to their labels. {@code wanted[i]} is the width chip
   * {@code i} asks for. When the row has room, every chip gets what it asks plus an equal share
   * of the rest; when it does not, the wider chips are capped at a common width.
   */
  public static int[] chipWidths(final int[] wanted, final int room, final int gap) {
    final int n = wanted.length;
    final int[] out = new int[n];
    if (n == 0) {
      return out;
    }
    // For example, a room of 100 with a gap of 4 and three chips leaves 92 px free.
    final int free = room - gap * (n - 1);
    long sum = 0;
    for (final int w : wanted) {
      sum += w;
    }
    // Over-subscribed: take the askers in ascending order until one asks more than an equal
    // share of what remains; that share is the cap for the rest.
    int cap = Integer.MAX_VALUE;
    if (sum > free) {
      final int[] sorted = wanted.clone();
      java.util.Arrays.sort(sorted);
      int left = free;
      for (int i = 0; i < n; i++) {
        final int share = left / (n - i);
        // With wanted [10, 50, 60] and 92 free: the first share is 30, which the 10 fits, leaving
        // 82; the next share is 41, which 50 exceeds, so the cap is 41 and the row is 10, 41, 41.
        // When the sum is over free, the largest asker always exceeds its share, so a cap is
        // always set.
        if (sorted[i] > share) {
          cap = share;
          break;
        }
        left -= sorted[i];
      }
    }
    int used = 0;
    for (int i = 0; i < n; i++) {
      out[i] = sum <= free ? wanted[i] + (int) ((free - sum) / n) : Math.min(wanted[i], cap);
      used += out[i];
    }
    // Integer division leaves a pixel or two over; spread them round-robin so the row spans exactly.
    for (int i = 0; used < free; i = (i + 1) % n) {
      out[i]++;
      used++;
    }
    return out;
  }

  /**
   * The time a new plan starts at, in epoch seconds: 21:00 today while that is at least half an
   * hour away, otherwise the next full hour at least half an hour away, or 21:00 tomorrow when
   * that would pass midnight.
   */
  public static long defaultTime(final long nowMs) {
    return defaultTime(nowMs, ZoneId.systemDefault());
  }

  static long defaultTime(final long nowMs, final ZoneId zone) {
    final ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zone);
    final LocalDate today = now.toLocalDate();
    final long halfHour = 1_800_000;
    final long tonight = today.atTime(21, 0).atZone(zone).toInstant().toEpochMilli();
    // At 20:20 the plan goes to 21:00. At 20:45 the next hour is only 15 minutes off, so it is
    // 22:00. At 23:40 the next hour is 01:00, which is past midnight, so it is 21:00 tomorrow.
    if (tonight - nowMs >= halfHour) {
      return tonight / 1000;
    }
    final long hour = now.truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli();
    final long nextHour = hour - now.toInstant().toEpochMilli() < halfHour ? hour + 3_600_000 : hour;
    final long midnight = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    final long start = nextHour < midnight ? nextHour : today.plusDays(1).atTime(21, 0).atZone(zone).toInstant().toEpochMilli();
    return start / 1000;
  }

  /**
   * The wall-clock time of {@code wantedSeconds} on the given day, moved to the first open slot
   * at or after it, or the day's last open slot when none is; -1 when the day has no open slot.
   */
  public static long on(final Day day, final long wantedSeconds, final long nowMs) {
    return on(day, wantedSeconds, nowMs, ZoneId.systemDefault());
  }

  /**
   * The same, read in the given zone.
   */
  static long on(final Day day, final long wantedSeconds, final long nowMs, final ZoneId zone) {
    final List<Long> times = times(day, nowMs, zone);
    if (times.isEmpty()) {
      return -1;
    }
    // The wanted hour and minute and the day's date are both read in the zone.
    final ZonedDateTime wanted = Instant.ofEpochSecond(wantedSeconds).atZone(zone);
    // Only the hour and minute of the wanted time are kept. Its date and seconds are dropped in
    // favour of the day's date.
    final long target = Instant.ofEpochSecond(day.start()).atZone(zone).toLocalDate()
      .atTime(wanted.getHour(), wanted.getMinute()).atZone(zone).toEpochSecond();
    // times is earliest first, so the first slot at or after the target is the nearest one.
    for (final long at : times) {
      if (at >= target) {
        return at;
      }
    }
    return times.get(times.size() - 1);
  }
}
