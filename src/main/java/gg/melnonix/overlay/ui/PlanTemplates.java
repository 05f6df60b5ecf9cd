package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.state.OverlayState;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The quick plans, and the fill that turns one into a time.
 *
 * <p>A template names a {@code day} and a wall-clock time and no date: {@code fri} is whichever
 * friday the offered days contain.</p>
 */
public final class PlanTemplates {
  // {key, day, minutes after midnight}; each key also has a ".note" text.
  private static final String[][] BUILT_IN = {
    {"tonight", "today", "1260"},
    {"friday", "fri", "1260"},
    {"weekend", "sat", "900"}
  };
  /**
   * Index + 1 is compared to the day's weekday, so "mon" matches 1 and "sun" matches 7.
   */
  private static final List<String> WEEKDAYS = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");

  /** Where a fill lands: the index of the offered day, and the epoch second inside it. */
  public record Fill(int day, long at) {
  }

  private PlanTemplates() {
  }

  /** The built-in templates, with their names and notes localized. */
  public static List<OverlayState.PlanTemplate> builtIn() {
    return builtIn(Texts::str);
  }

  /**
   * The built-in templates with names and notes looked up through {@code words}; the day stays
   * the token, not a localized word.
   */
  static List<OverlayState.PlanTemplate> builtIn(final UnaryOperator<String> words) {
    final List<OverlayState.PlanTemplate> out = new ArrayList<>(BUILT_IN.length);
    for (final String[] one : BUILT_IN) {
      out.add(new OverlayState.PlanTemplate(
        words.apply("plan.template." + one[0]), one[1], Integer.parseInt(one[2]),
        words.apply("plan.template." + one[0] + ".note")
      ));
    }
    return out;
  }

  /** The indices of every offered day that a day token names; empty when it names none. */
  private static List<Integer> daysOf(final String day, final List<PlanWhen.Day> days) {
    final List<Integer> out = new ArrayList<>();
    for (int i = 0; i < days.size(); i++) {
      final PlanWhen.Day d = days.get(i);
      final boolean fits = switch (day) {
        case "today" -> d.offset() == 0;
        case "tomorrow" -> d.offset() == 1;
        // A token that is not a weekday gives indexOf -1, which compares as 0.
        default -> WEEKDAYS.indexOf(day) + 1 == d.weekday();
      };
      if (fits) {
        out.add(i);
      }
    }
    return out;
  }

  /** Fills a template in the system zone; null when it lands on no offered day. */
  public static Fill fill(final OverlayState.PlanTemplate template, final List<PlanWhen.Day> days, final long nowMs) {
    // The result depends on the machine's zone; tests should pass a zone explicitly.
    return fill(template, days, nowMs, ZoneId.systemDefault());
  }

  /**
   * Fills a template in the given zone: the template's exact time on the first named day that
   * still offers it, otherwise the nearest offered slot on the first named day. Null when no
   * offered day fits.
   */
  static Fill fill(final OverlayState.PlanTemplate template, final List<PlanWhen.Day> days, final long nowMs, final ZoneId zone) {
    // Template times are minutes after midnight: 1260 is 21:00 and 900 is 15:00.
    final int hour = template.time() / 60;
    final int minute = template.time() % 60;
    final List<Integer> named = daysOf(template.day(), days);
    // A token such as "fri" can name several offered days; the earliest one that offers the exact
    // time wins.
    for (final int dayIndex : named) {
      final long wanted = at(days.get(dayIndex), hour, minute, zone);
      if (PlanWhen.times(days.get(dayIndex), nowMs, zone).contains(wanted)) {
        return new Fill(dayIndex, wanted);
      }
    }
    // The exact time is not offered: keep the day and let PlanWhen.on pick the slot. "today"
    // falls back to the first offered day when today itself is not among them.
    final int first = !named.isEmpty() ? named.get(0)
      : "today".equals(template.day()) && !days.isEmpty() ? 0 : -1;
    if (first < 0) {
      return null;
    }
    final long at = PlanWhen.on(days.get(first), at(days.get(first), hour, minute, zone), nowMs, zone);
    // PlanWhen.on reports no usable slot with a negative value, which turns into null here.
    return at < 0 ? null : new Fill(first, at);
  }

  /** That day's calendar date at the given hour and minute, in the zone, as an epoch second. */
  private static long at(final PlanWhen.Day day, final int hour, final int minute, final ZoneId zone) {
    // The date comes from the day's start in the same zone, then gets the wall-clock time.
    // java.time shifts a time that falls in a daylight-saving gap forward.
    return java.time.Instant.ofEpochSecond(day.start()).atZone(zone).toLocalDate()
      .atTime(hour, minute).atZone(zone).toEpochSecond();
  }

}
