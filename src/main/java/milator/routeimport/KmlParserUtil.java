package milator.routeimport;

import java.util.StringTokenizer;

import milator.pois.Poi;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

/**
 * Parses KML coordinates: "lon,lat[,alt]" tuples separated by white space.
 */
public class KmlParserUtil {
    private static final String WHITESPACE = " \t\r\n";

    /** Reads one tuple into out {lon, lat, alt}; alt is NaN when absent. */
    private static boolean parseTuple(String tuple, double[] out) {
        String[] parts = tuple.split(",");
        if (parts.length < 2)
            return false;
        try {
            out[0] = Double.parseDouble(parts[0].trim());
            out[1] = Double.parseDouble(parts[1].trim());
            out[2] = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : Double.NaN;
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** Adds a position to the track for each tuple. */
    public static void parseKmlCoordinateString(Track track, String s) {
        double[] t = new double[3];
        StringTokenizer st = new StringTokenizer(s, WHITESPACE);
        while (st.hasMoreTokens()) {
            if (parseTuple(st.nextToken(), t))
                track.addPosition(new GpsPosition(t[1], t[0], 0.0F, 0, 0.0F, Double.isNaN(t[2]) ? 0.0F : (float)t[2]));
        }
    }

    /** Places the POI at the first tuple. */
    public static void parseKmlCoordinateString(Poi poi, String s) {
        double[] t = new double[3];
        StringTokenizer st = new StringTokenizer(s, WHITESPACE);
        while (st.hasMoreTokens()) {
            if (parseTuple(st.nextToken(), t)) {
                poi.setLonLat((float)t[0], (float)t[1]);
                if (!Double.isNaN(t[2]))
                    poi.setAltitude((float)t[2]);
                return;
            }
        }
    }
}
