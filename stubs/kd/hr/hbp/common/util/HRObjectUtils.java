/*
 * Stand-in for the HR base platform's object helper.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {
    /**
     * True for null and for an empty text.
     */
    public static boolean isEmpty(Object object) {
        return object == null || (object instanceof CharSequence && ((CharSequence) object).length() == 0);
    }
}
