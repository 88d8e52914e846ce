package milator.tracker;

/**
 * Draws the track being followed live; RealtimeOverlayProvider tells it when the track grew.
 */
public interface RealtimeTrackRenderer {
    void realtimeTrackUpdated(EdgeUniqueTrack track);
}
