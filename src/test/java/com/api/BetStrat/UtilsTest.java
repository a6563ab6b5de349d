/*
 * Checks that a "home:away" score maps to 1, X or 2 by which side scored more, and to its total
 * goals, so "2:1" gives 3.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.BetStrat.util.Utils;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void finalScoresConvertTo1x2AndToTotalGoals() {
        assertEquals("1", Utils.convertFTResultTo1x2("2:1"));
        assertEquals("X", Utils.convertFTResultTo1x2("1:1"));
        assertEquals("2", Utils.convertFTResultTo1x2("0:2"));
        assertEquals("3", Utils.convertFTResultToTotalGoals("2:1"));
    }
}
