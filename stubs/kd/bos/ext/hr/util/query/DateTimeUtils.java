// Host platform stand-in: date formatting of the HR extension.
package kd.bos.ext.hr.util.query;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
