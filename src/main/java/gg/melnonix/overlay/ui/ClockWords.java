package gg.melnonix.overlay.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

/** "Until" phrases for a clock time, in Turkish (with the dative ending) or English. */
public final class ClockWords {

    private ClockWords() {
    }

    /** Dative endings by last digit, and by tens digit for round numbers. */
    private static final String[] ONES = {"a", "e", "ye", "e", "e", "e", "ya", "ye", "e", "a"};
    /**
     * TENS is indexed by the tens digit, 0 to 5. Minutes are at most 59 and hours at most 23, so
     * the index stays in range.
     */
    private static final String[] TENS = {"a", "a", "ye", "a", "a", "ye"};

    private static final Locale TR = Locale.forLanguageTag("tr");

    /** The Turkish dative ending for a clock time, read by the minute, or by the hour on the full hour. */
    public static String dative(int h, int m) {
        int number = m == 0 ? h : m;
        int ones = number % 10;
        // Only at 00:00 is the number read zero.
        if (number == 0) return "a";
        // For example, 14:30 reads 30, whose last digit is 0, so it uses TENS[3]. 09:00 reads the
        // hour 9, so it uses ONES[9].
        return ones != 0 ? ONES[ones] : TENS[number / 10 % 10];
    }

    public static String until(long expiresAt, long now) {
        return until(expiresAt, now, ZoneId.systemDefault(), Texts.turkish());
    }

    /** As above, with the zone and language given. */
    static String until(long expiresAt, long now, ZoneId zone, boolean tr) {
        ZonedDateTime end = Instant.ofEpochMilli(expiresAt).atZone(zone);
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        LocalDate endDay = end.toLocalDate();

        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        String time = String.format(Locale.ROOT, "%02d:%02d", end.getHour(), end.getMinute());
        String dative = dative(end.getHour(), end.getMinute());

        // An end that is today, or already past, shows the time alone.
        if (!endDay.isAfter(today)) {
            return tr ? time + "'" + dative + " kadar" : "until " + time;
        }
        if (endDay.equals(today.plusDays(1))) {
            return tr ? "yarın " + time + "'" + dative + " kadar" : "until " + time + " tomorrow";
        }

        // Later days add the day of the month and the full month name in the chosen language; the
        // year is never shown.
        String date = endDay.getDayOfMonth() + " " + endDay.getMonth().getDisplayName(TextStyle.FULL, tr ? TR : Locale.ENGLISH);
        return tr ? date + " " + time + "'" + dative + " kadar" : "until " + date + ", " + time;
    }
}
