package milator.tracker;

import milator.util.MathUtil;

/**
 * Heading from successive fixes: the course from the last fix kept to the new one, once the user
 * moved far enough for it to mean something.
 */
public class HeadingCalculator {
    private static final double MIN_MOVE_METRES = 5.0;
    private float _lastLat = Float.NaN;
    private float _lastLon = Float.NaN;
    private float _heading = -1.0f;

    /**
     * Returns the course in degrees (0-360), or a value <= 0 while unknown.
     */
    public float getHeading(float lat, float lon) {
        if (Float.isNaN(_lastLat)) {
            _lastLat = lat;
            _lastLon = lon;
            return _heading;
        }
        if (MathUtil.distanceLatLongAccurate(_lastLat, _lastLon, lat, lon) >= MIN_MOVE_METRES) {
            _heading = (float)getCourse(_lastLat, _lastLon, lat, lon);
            _lastLat = lat;
            _lastLon = lon;
        }
        return _heading;
    }

    /**
     * Initial great-circle course from point 1 to point 2, degrees clockwise from north, 0-360.
     */
    public static double getCourse(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dlam = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dlam) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dlam);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
