/*
 * Formats a byte count for display by dividing by 1024 until the value is under 1024 or the
 * largest unit is reached, then rounding it to the given number of significant digits.
 */
package com.zalvono.lib.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class FileUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * A size for display in binary units with the given number of significant digits, for example
     * 1536 with 3 gives "1.5 KB" and 123456789 gives "118 MB".
     */
    public static String byteCountToDisplaySize(long size, int precision) {
        // Small counts, negative ones included, are returned whole in bytes without rounding.
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        // The loop stops at PB, so Long.MAX_VALUE stays in PB as 8192 before rounding.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // A precision below 1 is treated as 1.
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(Math.max(1, precision), RoundingMode.HALF_UP));
        // Rounding may reach the next unit, as 1023.9 KB to "1020" with 3 digits; that is kept.
        return rounded.stripTrailingZeros().toPlainString() + " " + UNITS[unit];
    }
}
