package milator.routeassist;

import milator.util.FloatVector;
import milator.util.MathUtil;

/**
 * Finds the route edges within SEARCH_RADIUS_M of a position, with the nearest point on each,
 * by checking every edge.
 */
class RtreeWrapper {
    private static final double SEARCH_RADIUS_M = 50.0;

    private float[] _lons;
    private float[] _lats;
    private int _n;

    RtreeWrapper(FloatVector lons, FloatVector lats) {
        _n = lons.size();
        _lons = new float[_n];
        _lats = new float[_n];
        for (int i = 0; i < _n; i++) {
            _lons[i] = lons.elementAt(i);
            _lats[i] = lats.elementAt(i);
        }
    }

    void findNearestEdge(float lon, float lat, RtreeLookupResults out) {
        out.numresults = 0;
        double cosLat = Math.cos(Math.toRadians(lat));
        for (int i = 0; i + 1 < _n; i++) {
            // Nearest point on the edge, in a local plane scaled so both axes are alike.
            double ax = (_lons[i] - lon) * cosLat, ay = _lats[i] - lat;
            double bx = (_lons[i + 1] - lon) * cosLat, by = _lats[i + 1] - lat;
            double dx = bx - ax, dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : -(ax * dx + ay * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            float snapLon = (float)(_lons[i] + t * (_lons[i + 1] - _lons[i]));
            float snapLat = (float)(_lats[i] + t * (_lats[i + 1] - _lats[i]));
            if (MathUtil.distanceLatLongAccurate(lat, lon, snapLat, snapLon) <= SEARCH_RADIUS_M)
                out.add(i, snapLon, snapLat);
        }
    }
}
