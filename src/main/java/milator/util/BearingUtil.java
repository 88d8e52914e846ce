/*
 * Turns headings and pairs of latitude/longitude positions into bearings in degrees and into
 * 16-point compass sectors. Bearings come either from a flat angle on raw coordinate differences
 * or from the great-circle initial-bearing formula normalised to 0 up to 360.
 */
package milator.util;

public class BearingUtil
{
	private static final double RADIANS_IN_DEGREE = 0.0174532925;
	private static final double DEGREES_IN_RADIAN = 57.2957795;

    // This is 22.5 degrees sector boundaries (i.e. a full circle divided into 16 sectors)
    static final double sector = 360.0 / 16;

    /**
     * The trailing 0 is the seventeenth slot, reached by headings from 348.75 up to 360, so those
     * headings wrap back to north.
     */
    static final int [] compass = new int [] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,0 };
    static String [] compassString = new String [] {
        "N", "NNE", "NE", "ENE",
        "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW",
        "W", "WNW", "NW", "NNW",
        "N"
    };

    // 0=N 1=NNE 2=NE 3=ENE 4=E 5=ESE 6=SE 7=SSE 8=S ....
    public static int getCourseIndex(final double heading)
    {
        // Shifting by half a sector centres each sector on its compass point: heading 30 gives
        // floor(18.75/22.5)+1 = 1 (NNE), and heading 350 gives 16, which maps to 0.
        double f = Math.floor((heading - (sector / 2)) / sector) + 1;
        int compassIndex = compass[(int) f];
        return compassIndex;
    }

    /**
     * Return heading based upon two GPS co-ordinates.
     */
    public static  double getCourseFromPosition(double prevLat, double prevLon, double currentLat, double currentLon)
    {
        double heading = 0;
        // Equal positions return 0 without dividing by a zero distance.
        if (prevLon != currentLon || prevLat != currentLat)
        {
            double a = currentLat - prevLat;
            double b = currentLon - prevLon;
            double c = Math.sqrt(MathUtil.pow(a, 2) + MathUtil.pow(b, 2));
            double angle = MathUtil.acos(a / c);
            angle = 180 * angle / Math.PI;
            // The angle from north spans only 0 to 180, so westward steps are mirrored into 180 to
            // 360.
            if (prevLon > currentLon)
                angle = 360 - angle;
            heading = angle;
        }
        return heading;
    }

    public static String getHeadingString(double heading)
    {
        double f = Math.floor((heading - (sector / 2)) / sector) + 1;
        // Results outside the table, such as those from negative headings, return an empty string
        // instead of indexing the array.
        if (f < 0 || f >= compassString.length)
            return "";
        return compassString[(int)f];
    }

    /** Compute Course to steer to reach given waypoint.
     */
    public static double getCourseFromPositionAccurate(double lat1, double lon1, double lat2, double lon2, double unused)
    {
        // Adding 360 before the modulo moves negative atan2 results into range, so -90 becomes
        // 270.
        lat1 *= Math.PI / 180;
        lat2 *= Math.PI / 180;

        double  phi1 = lat1;
        double  phi2 = lat2;
        double  lam1 = lon1 * (Math.PI / 180);
        double  lam2 = lon2 * (Math.PI / 180);

        // compute course from start to waypoint
        return ((Math.atan2(Math.sin(lam2-lam1)*Math.cos(phi2),
            (Math.cos(phi1)*Math.sin(phi2) - Math.sin(phi1)*Math.cos(phi2)*Math.cos(lam2-lam1)) ) *
            DEGREES_IN_RADIAN + 360) ) % 360;
    }
    public static double bearing(double startLat, double startLng, double endLat, double endLng){
        double latitude1 = Math.toRadians(startLat);
        double latitude2 = Math.toRadians(endLat);
        double longDiff= Math.toRadians(endLng - startLng);
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);
        return  radToBearing( Math.atan2(y, x));
    }

    public static double radToBearing(double rad){
        // Example: -PI/2 gives (-90+360)%360 = 270, and PI/2 gives 450%360 = 90.
        return (Math.toDegrees(rad)+360)%360;
    }
}
