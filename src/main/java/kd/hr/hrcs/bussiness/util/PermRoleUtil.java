/*
 * Static conversions used around role permissions: primary-key arrays to a target element type,
 * month arithmetic on dates, date-to-text formatting and tolerant text-to-long parsing.
 */
package kd.hr.hrcs.bussiness.util;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 角色权限的通用转换工具
 */
public class PermRoleUtil {
    private PermRoleUtil() {
    }

    /**
     * 把主键数组转换为指定类型的数组，如 Long 或 String
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertArray(Class<T> clazz, Object[] values) {
        // A null input gives an empty array of the requested type, never null.
        T[] result = (T[]) Array.newInstance(clazz, values == null ? 0 : values.length);
        for (int i = 0; i < result.length; i++) {
            Object value = values[i];
            // Nulls and values already of the target type pass through unchanged. Only Long and
            // String targets can convert other values: Integer 7 becomes 7L, and " 42 " becomes
            // 42L because of the trim.
            if (value == null || clazz.isInstance(value)) {
                result[i] = (T) value;
            } else if (clazz == Long.class) {
                // Non-numeric text throws NumberFormatException here, unlike str2LongWithDefValue.
                result[i] = (T) Long.valueOf(value.toString().trim());
            } else if (clazz == String.class) {
                result[i] = (T) value.toString();
            } else {
                throw new IllegalArgumentException("cannot convert " + value + " to " + clazz.getName());
            }
        }
        return result;
    }

    /**
     * 日期按月递增
     */
    public static Date dateIncreaseByMonth(Date date, int months) {
        // Calendar clamps the day when the target month is shorter: Jan 31 plus one month gives
        // the last day of February. Negative months go back in time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 日期转换为本地时间文本（yyyy-MM-dd HH:mm:ss），空日期为空文本
     */
    public static String date2LocalTime(Date date) {
        // A new formatter is built on each call and uses the JVM default time zone.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 文本转换为长整数，为空或不是数字时取默认值
     */
    public static long str2LongWithDefValue(String value, long defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
