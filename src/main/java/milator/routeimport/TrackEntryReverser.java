package milator.routeimport;

import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.Track;
import milator.util.IntVector;

/**
 * Reverses a stored track or route in place: its segments in reverse order, each reversed,
 * written under new ascending names (with their unique tracks) before the old ones are removed;
 * the route points are reversed with their vertex indices, and the analysis is reset.
 */
public class TrackEntryReverser {
    public void reverseOneTrackEntry(TrackStore.TrackEntry te) throws Exception {
        Vector segments = te.getTrackSegmentEntries();
        int n = segments.size();
        Track[] tracks = new Track[n];
        int numPositions = 0;
        for (int i = 0; i < n; i++) {
            tracks[i] = ((TrackStore.TrackStoreEntry)segments.elementAt(i)).loadTrack();
            numPositions += tracks[i].getPositionCount();
        }

        TrackStore ts = TrackStore.getInstance();
        long base = System.currentTimeMillis();
        for (int k = 0; k < n; k++) {
            Track track = tracks[n - 1 - k];
            track.reverse();
            track.setStartTime(base + k);
            ts.saveTrackNew(track, "", te, false, RouteDb.ROUTE_ZOOM_LEVEL_FOR_UNIQUE);
        }
        for (int i = 0; i < n; i++) {
            try {
                ((TrackStore.TrackStoreEntry)segments.elementAt(i)).deleteTrack();
            } catch (Exception ex) {
                // a segment without a directed unique track
            }
        }

        if (te.hasOnRoutePois()) {
            IntVector indices = te.loadOnRoutePoisIndex();
            PoiCollection pois = te.loadOnRoutePois(EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1));
            IntVector reversed = new IntVector();
            for (int i = indices.size() - 1; i >= 0; i--)
                reversed.addElement(numPositions - 1 - indices.elementAt(i));
            pois.reverse();
            te.saveOnRoutePOIs(reversed, pois);
        }
        te.initForReAnalysis();
    }
}
