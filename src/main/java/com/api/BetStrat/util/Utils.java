package com.api.BetStrat.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    /**
     * Rounds to two decimals, so 10 * 1.9 - 10 gives 9.0.
     */
    public static double beautifyDoubleValue(final double value) {
        // valueOf uses the double's shortest decimal form, so 8.999999999999998 becomes 9.0.
        // HALF_UP turns 0.125 into 0.13.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * "home:away" to "1" (home win), "X" (draw) or "2" (away win).
     */
    public static String convertFTResultTo1x2(final String ftResult) {
        // Expects exactly "home:away" in integers. "2:1 (1:0)" throws NumberFormatException, and a
        // value with no ":" throws ArrayIndexOutOfBoundsException.
        final int home = Integer.parseInt(ftResult.split(":")[0].trim());
        final int away = Integer.parseInt(ftResult.split(":")[1].trim());
        return home > away ? "1" : home == away ? "X" : "2";
    }

    /**
     * "home:away" to the total of goals.
     */
    public static String convertFTResultToTotalGoals(final String ftResult) {
        final int home = Integer.parseInt(ftResult.split(":")[0].trim());
        final int away = Integer.parseInt(ftResult.split(":")[1].trim());
        return String.valueOf(home + away);
    }
}
