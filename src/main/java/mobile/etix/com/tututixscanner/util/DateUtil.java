package mobile.etix.com.tututixscanner.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ISO-8601 UTC form, in whole seconds, in which scan times go to the server and come back.
 */
public class DateUtil {

    private static DateFormat format() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    /**
     * Null or unreadable text gives null.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toString(Date date) {
        return format().format(date);
    }
}
