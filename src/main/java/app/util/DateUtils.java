package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts shown in lists and file names.
 */
public class DateUtils {

    /**
     * Date and time of a millisecond timestamp, e.g. "2024-07-20 14:05:09".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Same for a timestamp given as text, such as a folder named by its creation time; text that is
     * not a number is returned as it is.
     */
    public static String formatTime(String millis) {
        try {
            return formatTime(Long.parseLong(millis.trim()));
        } catch (NumberFormatException e) {
            return millis;
        }
    }

    /**
     * A timestamp usable in file names (no ':' or '/'), e.g. "20240720_140509".
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }
}
