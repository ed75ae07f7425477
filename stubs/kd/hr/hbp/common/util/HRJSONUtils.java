/*
 * Stand-in for the HR base platform's JSON helper: reads a custom parameter as a long.
 */
package kd.hr.hbp.common.util;

public class HRJSONUtils {
    public static long getLongValOfCustomParam(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
