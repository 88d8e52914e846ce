/*
 * Does all its work in run, on the calling thread: opens a temporary track named after the
 * waypoint, saves two positions, ties route points to vertices 0 and 1, and commits. The listener
 * hears at most once, and an entry left behind by a failure is deleted.
 */
package milator.routeassist;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.IntVector;

/**
 * Saves a straight two-point route from a position to a waypoint in the route DB, both points
 * being route points ("Start" and the waypoint's name). A cancelled run reports nothing and
 * removes the route.
 */
public class CreateTrackEntryToWayPoint implements Runnable, Cancellable {
    public interface CreateTrackEntryToWayPointListener {
        void trackEntryToWayPointCreated(boolean err, String errStr, TrackStore.TrackEntry te);
    }

    private float _lat;
    private float _lon;
    private Poi _endPoi;
    private CreateTrackEntryToWayPointListener _listener;
    /**
     * Volatile so that a cancel called from another thread is seen by run.
     */
    private volatile boolean _cancelled = false;

    public CreateTrackEntryToWayPoint(float lat, float lon, Poi endPoi, CreateTrackEntryToWayPointListener listener) {
        _lat = lat;
        _lon = lon;
        _endPoi = endPoi;
        _listener = listener;
    }

    public void cancel() {
        _cancelled = true;
    }

    public void run() {
        RouteDb db = RouteDb.getInstance();
        TrackStore.TrackEntry te = null;
        try {
            te = db.startTempTrack("Goto " + _endPoi.getName(), false);
            Track track = new Track();
            track.addPosition(new GpsPosition(_lat, _lon, 0, 0, 0, 0));
            track.addPosition(new GpsPosition(_endPoi.getLatitude(), _endPoi.getLongitude(), 0, 1000, 0, 0));
            db.saveTempTrack(te, track);

            // Vertex 0 gets Start and vertex 1 the waypoint, so the addPoi order below must match.
            IntVector indices = new IntVector();
            indices.addElement(0);
            indices.addElement(1);
            PoiCollection pois = PoiDb.createPoiCollection();
            Poi start = pois.makePoi(_lat, _lon, Float.NaN, 0, -1);
            start.setName("Start");
            pois.addPoi(start);
            Poi end = pois.makePoi(_endPoi.getLatitude(), _endPoi.getLongitude(), Float.NaN, 0, -1);
            end.setName(_endPoi.getName());
            pois.addPoi(end);
            db.commitTempTrack(te, indices, pois, null);

            // Cancellation is checked only after the commit, so a cancelled run still writes the
            // route and then deletes it.
            if (_cancelled)
                db.deleteTrack(te);
            else
                _listener.trackEntryToWayPointCreated(false, "", te);
        } catch (Exception ex) {
            // te stays null only when startTempTrack threw; a failing delete is ignored so that
            // the original error is the one reported.
            if (te != null) {
                try { db.deleteTrack(te); } catch (Exception e) {}
            }
            // A failure after cancel is not reported either.
            if (!_cancelled)
                _listener.trackEntryToWayPointCreated(true, ex.toString(), null);
        }
    }
}
