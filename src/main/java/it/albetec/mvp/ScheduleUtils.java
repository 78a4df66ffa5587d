/*
 * Static helpers that turn schedule inputs into stored values and back. Event type choices map to
 * a short type name, and "yyyy-MM-dd" strings become dates, day names and an archived flag.
 * "HH:mm" times are shifted and joined into "start-end" ranges. All time arithmetic goes through
 * minutesFromTime and timeFromMinutes, so every result wraps within one day, and picker contents
 * for times and team counts are rebuilt on each call.
 */
package it.albetec.mvp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ScheduleUtils {
    /**
     * Marker for a date or day that is not set; isValidEventDate rejects it, and dayLabelFromDate
     * returns it when the date does not parse.
     */
    private static final String UNDEFINED = "Da definire";

    private ScheduleUtils() {}

    /**
     * The checks are substring matches in this order, so the first keyword found wins; a choice
     * containing none of them falls back to "Campionato", and "Altro" is stored as "Extra".
     */
    public static String eventTypeFromChoice(String selectedType) {
        if (selectedType.contains("Torneo")) return "Torneo";
        if (selectedType.contains("Amichevole")) return "Amichevole";
        if (selectedType.contains("Visita medica")) return "Visita medica";
        if (selectedType.contains("Altro")) return "Extra";
        return "Campionato";
    }

    /**
     * Quarter-hour steps from 07:00 through 22:45: 16 hours times 4 gives 64 entries.
     */
    public static String[] timeOptions() {
        List<String> values = new ArrayList<>();
        for (int hour = 7; hour <= 22; hour++) {
            values.add(twoDigits(hour) + ":00");
            values.add(twoDigits(hour) + ":15");
            values.add(twoDigits(hour) + ":30");
            values.add(twoDigits(hour) + ":45");
        }
        return values.toArray(new String[0]);
    }

    /**
     * Returns the 23 strings "2" to "24".
     */
    public static String[] teamCountOptions() {
        List<String> values = new ArrayList<>();
        for (int teams = 2; teams <= 24; teams++) values.add(String.valueOf(teams));
        return values.toArray(new String[0]);
    }

    /**
     * An even count gives one less than the teams and an odd count gives the teams themselves: 8
     * teams give 7, 7 teams give 7, and 2 or fewer give 1.
     */
    public static int championshipRoundsFromTeams(int teams) {
        if (teams <= 2) return 1;
        return teams % 2 == 0 ? teams - 1 : teams;
    }

    public static boolean isValidEventDate(String value) {
        if (value == null || value.trim().isEmpty() || UNDEFINED.equals(value)) return false;
        return parseEventDate(value) != null;
    }

    /**
     * A slot is archived only when its date parses and falls before today's midnight, so a slot
     * dated today stays active and an unparsable date is never archived.
     */
    public static boolean isArchivedSlot(Slot slot) {
        Date rawDate = parseEventDate(slot.dateLabel);
        if (rawDate == null) return false;
        return rawDate.before(todayDateOnly());
    }

    public static Date parseEventDate(String value) {
        try {
            // Strict parsing returns null for impossible days such as the 30th of February instead
            // of rolling them into the next month; a new formatter per call means no
            // SimpleDateFormat instance is shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException ignored) {
            return null;
        }
    }

    public static String dayLabelFromDate(String value) {
        Date rawDate = parseEventDate(value);
        if (rawDate == null) return UNDEFINED;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(rawDate);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return "Lunedi";
            case Calendar.TUESDAY: return "Martedi";
            case Calendar.WEDNESDAY: return "Mercoledi";
            case Calendar.THURSDAY: return "Giovedi";
            case Calendar.FRIDAY: return "Venerdi";
            case Calendar.SATURDAY: return "Sabato";
            case Calendar.SUNDAY: return "Domenica";
            default: return UNDEFINED;
        }
    }

    /**
     * Gives the start of the current day in the default time zone, the same midnight that
     * parseEventDate yields for a day, so before() compares whole days.
     */
    public static Date todayDateOnly() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * "18:00 - 19:30" yields "18:00"; null, or a label without a dash, falls back to "10:00".
     */
    public static String startTimeFromRange(String timeLabel) {
        if (timeLabel != null && timeLabel.contains("-")) return timeLabel.split("-")[0].trim();
        return "10:00";
    }

    /**
     * "22:30" with 120 minutes gives 1350 and 1470 minutes, and 1470 wraps to 00:30, so the result
     * is "22:30-00:30".
     */
    public static String timeRange(String startTime, int durationMinutes) {
        int start = minutesFromTime(startTime);
        int end = start + durationMinutes;
        return timeFromMinutes(start) + "-" + timeFromMinutes(end);
    }

    public static String addMinutesToTime(String startTime, int minutes) {
        return timeFromMinutes(minutesFromTime(startTime) + minutes);
    }

    public static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Expects "H:mm" or "HH:mm"; both parts are parsed as integers, so a missing colon or a
     * non-numeric part throws.
     */
    private static int minutesFromTime(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String timeFromMinutes(int totalMinutes) {
        // Wraps around midnight, also for negative values
        int normalized = ((totalMinutes % (24 * 60)) + (24 * 60)) % (24 * 60);
        int hour = normalized / 60;
        int minute = normalized % 60;
        return twoDigits(hour) + ":" + twoDigits(minute);
    }
}
