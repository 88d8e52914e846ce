package milator.tracker;

import java.io.IOException;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

/**
 * A route being edited: its vertices (lon/lat and Mercator at getZoom()), the named route points
 * on vertices, and the waypoints along the route. Route point arguments are vertex indices.
 */
public interface EditableRoute {
    FloatVector getLongitudeArray();
    FloatVector getLatitudeArray();
    IntVector getMercxArray();
    IntVector getMercyArray();
    int getZoom();
    int getNumLonLats();

    /** Appends a vertex; a non-null name also makes it a route point. */
    void addLonLat(float lon, float lat, String name);
    void deleteLastRoutePoint();
    void deleteRoutePoint(int index);
    boolean canAddPointMidwayPrior(int index);
    boolean canAddPointMidwayAfter(int index);
    void addPointMidwayPrior(int index);
    void addPointMidwayAfter(int index);
    /** Moves a vertex by a Mercator offset measured at zoom. */
    void moveLonLat(int index, double dx, double dy, int zoom);

    Poi getRoutePoint(int index);
    void setRoutePointName(int index, String name);
    PoiCollection getRoutePoints();

    Poi getAlongRouteWayPoint(int index);
    PoiCollection getAlongRouteWayPoints();
    void addAlongRouteWayPoint(float lon, float lat, String name);
    void setAlongRouteWayPointName(int index, String name);
    void deleteAlongRouteWayPoint(int index);
    void moveAlongRouteWayPoint(int index, double dx, double dy, int zoom);

    /** Length (m) and course (deg) of each leg, or null when built without leg labels. */
    FloatVector getEdgeDistances();
    FloatVector getEdgeDirections();

    void serializeTo(String dirUrl) throws IOException;
    void unserializeFrom(TrackStore.TrackEntry te) throws IOException, MaxCapacityExceededException;
}
