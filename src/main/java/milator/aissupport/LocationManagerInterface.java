package milator.aissupport;

import android.location.LocationListener;

/**
 * A source of location updates: the built-in receiver or GPS over NMEA.
 */
public interface LocationManagerInterface {
    public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
                                       LocationListener listener);

    public void removeUpdates(LocationListener listener);
}
