/*
 * Checks fixed inputs against UnitUtil and DateTimeUtil. Distances and speeds are cut off after
 * two decimals, and elapsed time prints as hours, minutes and seconds with hours going past 99.
 * Latitudes format with degrees, minutes, seconds and a hemisphere letter, and typed degrees and
 * minutes take the hemisphere's sign.
 */
package milator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unit, time and coordinate rules that the stats panel, distances and waypoint entry show. */
@RunWith(RobolectricTestRunner.class)
public class UnitTimeRulesTest {

    @Test
    public void distancesAndSpeedsTruncateToTwoDecimals() {
        assertEquals(2.56, UnitUtil.metresToKm(2567), 1e-9);
        // 2500 m is 1.5534 miles, cut to 1.55; 10 m/s is 22.369 mph, cut to 22.36 rather than
        // rounded to 22.37.
        assertEquals(1.55, UnitUtil.metresToMiles(2500), 1e-9);
        assertEquals(36.0, UnitUtil.metrespersecondToKmperhour(10), 1e-9);
        assertEquals(22.36, UnitUtil.metrespersecondTomilesperhour(10), 1e-9);
    }

    @Test
    public void elapsedTimeIsHoursMinutesSecondsWithoutWrapping() {
        assertEquals("01:02:03", DateTimeUtil.getTimeInterval(3723456L));
        assertEquals("100:00:00", DateTimeUtil.getTimeInterval(100L * 3600 * 1000));
    }

    @Test
    public void coordinatesInDegreesMinutesSeconds() {
        assertEquals("33\u00b051'24\"S", UnitUtil.degreesToDegreesMinSec(-33.8568, false, true));
        assertEquals("33\u00b051.4'S", UnitUtil.degreesToDegreesMinSec(-33.8568, true, true));
    }

    @Test
    public void typedDegreesMinutesTakeTheHemisphereSign() throws Exception {
        assertEquals(-45.5, UnitUtil.degreeMinuteStringToDouble("45", "30", UnitUtil.SOUTH_HEMISPHERE, true), 1e-9);
    }
}
