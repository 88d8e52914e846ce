/*
 * Adapts the platform LocationManager to LocationManagerInterface and forwards both calls
 * unchanged. This lets callers switch between the device receiver and the NMEA source.
 */
package milator.aissupport;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Location updates from the device's own receiver.
 */
class LocationManagerBuiltin implements LocationManagerInterface {
    private LocationManager _locationManager;

    /**
     * Instances come only from getLocationManager, which makes a new wrapper around the context's
     * location service on each call.
     */
    private LocationManagerBuiltin(LocationManager locationManager) {
        _locationManager = locationManager;
    }

    static LocationManagerInterface getLocationManager(Context context) {
        return new LocationManagerBuiltin(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
                                       LocationListener listener) {
        _locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
    }

    public void removeUpdates(LocationListener listener) {
        _locationManager.removeUpdates(listener);
    }
}
