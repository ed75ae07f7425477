/*
 * Stand-in for the HR base platform's string helper.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {
    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
