package app.data.mapping;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times of tickets: the server's date format, countdown parts and display formats.
 */
public class DateUtils {
    /** the server's format of a ticket's creation and activation time */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** the format of Ticket.getActiveExpirationDateTimeFromStringTime */
    public static final SimpleDateFormat ACTIVE_EXPIRATION_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /** the operator's time zone */
    private static final TimeZone HOME_ZONE = TimeZone.getTimeZone("Europe/Oslo");

    public static Date parseDateTime(String dateTime) throws ParseException {
        return DATE_FORMAT.parse(dateTime);
    }

    public static String formatTimestamp(long millis) {
        return DATE_FORMAT.format(new Date(millis));
    }

    public static void addSeconds(Calendar calendar, int seconds) {
        calendar.add(Calendar.SECOND, seconds);
    }

    public static Calendar toCalendar(int utcSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(utcSeconds * 1000L);
        return calendar;
    }

    public static int getDays(int seconds) {
        return seconds / 86400;
    }

    public static int getHours(int seconds) {
        return (seconds / 3600) % 24;
    }

    public static int getMinutes(int seconds) {
        return (seconds / 60) % 60;
    }

    public static int getSeconds(int seconds) {
        return seconds % 60;
    }

    public static String format(Calendar calendar, String pattern) {
        return android.text.format.DateFormat.format(pattern, calendar).toString();
    }

    /** true when the device shows the operator's own time */
    public static boolean isLocal() {
        long now = System.currentTimeMillis();
        return TimeZone.getDefault().getOffset(now) == HOME_ZONE.getOffset(now);
    }
}
