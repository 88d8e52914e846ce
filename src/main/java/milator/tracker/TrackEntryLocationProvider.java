/*
 * Runs on its own thread. It walks the segments of the stored entry in order, loads each segment's
 * Track and turns each GpsPosition into a "gps" Location for the listener. cancel sets a volatile
 * flag that the loops and the callbacks check.
 */
package milator.tracker;

import android.location.Location;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.util.Cancellable;

/**
 * Replays a stored track's positions as Locations, at the pace they were recorded (at most one
 * second apart); after the last one the signal is reported lost.
 */
public class TrackEntryLocationProvider implements Runnable, Cancellable {
    public interface TrackEntryLocationProviderListener {
        void simulatedLocationUpdate(Location location, boolean signalLost);
    }

    private static final long MAX_WAIT_MS = 1000;

    private TrackStore.TrackEntry _entry;
    private TrackEntryLocationProviderListener _listener;
    /**
     * Volatile because cancel is called from a thread other than the one running run.
     */
    private volatile boolean _cancelled = false;

    public TrackEntryLocationProvider(TrackStore.TrackEntry entry, TrackEntryLocationProviderListener listener) {
        _entry = entry;
        _listener = listener;
    }

    public void cancel() {
        _cancelled = true;
    }

    public void run() {
        try {
            Vector segments = _entry.getTrackSegmentEntries();
            for (int s = 0; s < segments.size() && !_cancelled; s++) {
                Track track = ((TrackStore.TrackStoreEntry)segments.elementAt(s)).loadTrack();
                long start = track.getStartTime();
                // -1 means no earlier point in this segment, so each segment's first point is sent
                // without waiting.
                int lastOffset = -1;
                for (Enumeration e = track.getTrackPointsEnumeration(); e.hasMoreElements() && !_cancelled;) {
                    GpsPosition pos = (GpsPosition)e.nextElement();
                    // Offsets 2000 then 5500 wait min(1000, 3500) = 1000 ms. A backward step
                    // clamps to 0.
                    if (lastOffset != -1)
                        Thread.sleep(Math.max(0, Math.min(MAX_WAIT_MS, pos._timeOffset - lastOffset)));
                    lastOffset = pos._timeOffset;
                    Location loc = new Location("gps");
                    loc.setLatitude(pos.latitude);
                    loc.setLongitude(pos.longitude);
                    loc.setSpeed(pos._speed);
                    loc.setAltitude(pos._altitude);
                    loc.setAccuracy(pos._horizontalAccuracy);
                    // The absolute time is the track's start time plus the point's offset.
                    loc.setTime(start + pos._timeOffset);
                    if (!_cancelled)
                        _listener.simulatedLocationUpdate(loc, false);
                }
            }
        } catch (Exception ex) {
        }
        // This is reached when the points run out or when any exception leaves the try, including
        // an interrupted sleep. An uncancelled run always ends here with a null location and
        // signalLost true.
        if (!_cancelled)
            _listener.simulatedLocationUpdate(null, true);
    }
}
