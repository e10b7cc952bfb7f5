// HR base library replacement: date helpers.
package kd.hr.hbp.common.util;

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
}
