/*
 * Checks server date parsing as UTC and the precise UTC timestamp the app reports.
 */
package com.lanravo.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * The expected instant has zero milliseconds while the parsed text carries .250, so the
     * fraction is not kept.
     */
    private static final long MAY_4_2016_13_02_07_UTC = 1462366927000L;

    @Test
    public void parsesTheServersDatesAsUtc() {
        // Tournament and leaderboard dates have no suffix, match dates end in Z.
        assertEquals(MAY_4_2016_13_02_07_UTC, DateUtils.getServerDate("2016-05-04T13:02:07.250Z").getTime());
        // Text in another format, and null, give null instead of throwing.
        assertNull(DateUtils.getServerDate("May 4, 2016"));
        assertNull(DateUtils.getServerDate(null));
    }

    @Test
    public void heartbeatTimeIsPreciseUtc() {
        long before = System.currentTimeMillis();
        String reportedAt = DateUtils.getPreciseUtcDatetimeAsString();
        // The format is exactly three fraction digits and a Z suffix.
        assertTrue(reportedAt, reportedAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        Date parsed = DateUtils.getServerDate(reportedAt);
        // Two seconds leaves room for the test's own run time and the dropped milliseconds.
        assertTrue(Math.abs(parsed.getTime() - before) < 2000);
    }
}
