package gg.melnonix.overlay.chat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The time rules chat lines are judged by — pure functions of instants,
 * zones and calendars.
 *
 * <p>Every day reckoning is a {@link LocalDate} — day subtraction in
 * milliseconds across a DST jump silently loses an hour.
 *
 * <p>{@link Words} is the only translation seam.
 */
public final class ChatTime {

    /** Lines this close in time, on the same calendar day, sit in one group. */
    public static final long GROUP_GAP_MS = 5L * 60L * 1000L;

    /** Up to this many days ago a line's day is counted in words; past it, a date. */
    public static final int DAYS_IN_WORDS = 6;

    /** The one translation seam. */
    @FunctionalInterface
    public interface Words {
        /**
         * Looks up a key and formats it with the given args.
         */
        String get(String key, Object... args);
    }

    private ChatTime() {}

    /** The calendar day a line's instant falls on. */
    public static long day(long epochMs, ZoneId zone) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMs), zone).toEpochDay();
    }

    /** Whole calendar days the line has waited as of {@code now}. */
    public static long daysAgo(long lineMs, long nowMs, ZoneId zone) {
        // Counts calendar days, not elapsed time. A line at 23:59 seen at 00:01 is 1 day ago. A
        // line stamped in the future gives a negative count.
        return day(nowMs, zone) - day(lineMs, zone);
    }

    /** Would two lines group into one run (small gap, same calendar day)? */
    public static boolean together(long aMs, long bMs, ZoneId zone) {
        return Math.abs(bMs - aMs) <= GROUP_GAP_MS && day(aMs, zone) == day(bMs, zone);
    }

    /** The coming midnight in the zone. */
    public static long nextDay(long nowMs, ZoneId zone) {
        // atStartOfDay(zone) gives the first valid instant of the day, even where a DST jump skips
        // midnight.
        return LocalDate.ofInstant(Instant.ofEpochMilli(nowMs), zone)
                .plusDays(1)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli();
    }

    /** A line's day label — today, yesterday, days ago, past the week a date. */
    public static String dayLine(long lineMs, long nowMs, ZoneId zone, Words words) {
        long ago = daysAgo(lineMs, nowMs, zone);
        // Lines with a future stamp (ago < 0) also read as today.
        if (ago <= 0) {
            return words.get("chat.day.today");
        }
        if (ago == 1) {
            return words.get("chat.day.yesterday");
        }
        // Days 2 to 6 are spoken in words. From 7 days on, a date is shown.
        if (ago <= DAYS_IN_WORDS) {
            return words.get("chat.day.ago", ago);
        }
        LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(lineMs), zone);
        String month = words.get("month." + d.getMonthValue());
        // The year is compared in the zone, so the year is omitted only for lines from the current
        // year there.
        boolean sameYear = d.getYear() == LocalDate.ofInstant(Instant.ofEpochMilli(nowMs), zone).getYear();
        return sameYear
                ? words.get("chat.day.date", d.getDayOfMonth(), month)
                : words.get("chat.day.date_year", d.getDayOfMonth(), month, d.getYear());
    }

    /** The clock of a line — 24-hour HH:MM in the zone. */
    public static String clock(long epochMs, ZoneId zone) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone);
        return two(t.getHour()) + ":" + two(t.getMinute());
    }

    /** The full label: date + weekday + clock. */
    public static String full(long epochMs, ZoneId zone, Words words) {
        LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(epochMs), zone);
        // The full label always carries the year.
        String date = words.get("chat.day.date_year", d.getDayOfMonth(),
                words.get("month." + d.getMonthValue()), d.getYear());
        return words.get("chat.time.full", date,
                words.get("chat.weekday." + d.getDayOfWeek().getValue()), clock(epochMs, zone));
    }

    private static String two(int n) {
        // Zero-pads 0 to 9, so 9:05 becomes "09:05".
        return (n < 10 ? "0" : "") + n;
    }
}
