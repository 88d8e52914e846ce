package milator.tracker;

import android.location.Location;

/**
 * Receives a one-shot fix (GetCurrentLocation) or the fixes of follow mode (TrackManager).
 */
public interface CurrentLocationReceiver {
    /** location is null when err says why no fix was had. */
    void updateLocation(Location location, String err);
    void locationUpdated(Location location, boolean firstFix);
}
