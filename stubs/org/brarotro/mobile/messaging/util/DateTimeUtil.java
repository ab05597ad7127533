/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String YMD = "yyyy-MM-dd";

    public static String ISO8601DateToString(Date date) {
        return date == null ? null : format(ISO8601, date);
    }

    public static String dateToYMDString(Date date) {
        return date == null ? null : format(YMD, date);
    }

    /** Accepts the ISO 8601 form written above or a plain yyyy-MM-dd date. */
    public static Date parse(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(text.length() > YMD.length() ? ISO8601 : YMD, Locale.US);
        format.setLenient(false);
        return format.parse(text);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
