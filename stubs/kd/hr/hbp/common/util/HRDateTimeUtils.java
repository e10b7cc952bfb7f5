// HR base library replacement: date helpers: today, formatting and parsing.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    /** Today at midnight. */
    public static Date curDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The same day one year from today, at midnight. */
    public static Date curAfter1YearDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate());
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** A date written as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = text == null ? null : format.parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }
}
