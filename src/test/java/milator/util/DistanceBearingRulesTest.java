package milator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The distance and bearing rules that the distance tool, stats and route assistance show. */
@RunWith(RobolectricTestRunner.class)
public class DistanceBearingRulesTest {

    @Test
    public void oneDegreeOfLatitudeIsAbout111Km() {
        assertEquals(111195, MathUtil.distanceLatLongAccurate(45, 10, 46, 10), 50);
        assertEquals(111195, MathUtil.distanceLatLong(45f, 10f, 46f, 10f), 50);
    }

    @Test
    public void flatDistanceShrinksLongitudeWithLatitude() {
        double atEquator = MathUtil.distanceLatLong(0f, 10f, 0f, 11f);
        double at60 = MathUtil.distanceLatLong(60f, 10f, 60f, 11f);
        assertEquals(atEquator / 2, at60, 100);
    }

    // The distance tool and route assistance take courses from map coordinates this way.
    @Test
    public void courseGoesClockwiseFromNorth() {
        assertEquals(0, BearingUtil.getCourseFromPosition(0, 0, 1, 0), 1e-9);
        assertEquals(90, BearingUtil.getCourseFromPosition(0, 0, 0, 1), 1e-9);
        assertEquals(180, BearingUtil.getCourseFromPosition(0, 0, -1, 0), 1e-9);
        assertEquals(225, BearingUtil.getCourseFromPosition(0, 0, -1, -1), 1e-9);
    }
}
