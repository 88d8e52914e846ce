package milator.tracker;

import android.location.Location;

/**
 * The track of the fixes received while the location service runs, kept as an EdgeUniqueTrack
 * and handed to the renderer after each fix.
 */
public class RealtimeOverlayProvider {
    private EdgeUniqueTrack.EdgeUniqueTrackCreater _creater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
    private RealtimeTrackRenderer _renderer = null;

    public RealtimeOverlayProvider() {
        _creater.init(true, TrackManager.getZoomLevelForUniqueTrack());
    }

    public void setRealtimeTrackRenderer(RealtimeTrackRenderer renderer) {
        _renderer = renderer;
    }

    public void addPoint(Location location) {
        _creater.getEdgeUniqueTrack().addPosition(location.getLatitude(), location.getLongitude());
        RealtimeTrackRenderer renderer = _renderer;
        if (renderer != null)
            renderer.realtimeTrackUpdated(_creater.getEdgeUniqueTrack());
    }

    public EdgeUniqueTrack getRealtimeEdgeUniqueTrack() {
        return _creater.getEdgeUniqueTrack();
    }
}
