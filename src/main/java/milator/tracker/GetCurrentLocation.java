/*
 * Waits for one location fix from the manager LocationManagerFactory supplies, and reports it or
 * an error text at most once to the receiver's updateLocation. execute posts a timeout on the main
 * looper and then requests updates. Whichever comes first of a fix, a provider-disabled event, the
 * timeout or a failed request goes through finish. finish sets _done under the lock, removes the
 * timeout and the updates, then calls the receiver. cancel sets _done first, so anything arriving
 * afterwards is dropped.
 */
package milator.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;

/**
 * One fix from the location source the settings choose (device GPS or GPS over NMEA), handed to
 * the receiver's updateLocation; after TIMEOUT_MS without one, updateLocation(null, reason).
 * After cancel() the receiver hears nothing.
 */
public class GetCurrentLocation implements Cancellable {
    /**
     * Two minutes.
     */
    private static final long TIMEOUT_MS = 120000;

    private CurrentLocationReceiver _receiver;
    private Context _context;
    private LocationManagerInterface _locationManager = null;
    private Handler _handler = null;
    /**
     * Read and written only while holding this object's lock, so exactly one caller of finish
     * passes.
     */
    private boolean _done = false;

    public GetCurrentLocation(CurrentLocationReceiver receiver, Context context) {
        _receiver = receiver;
        _context = context;
    }

    public static boolean isGpsEnabled(Context context) {
        // When the preference's geolocator type is 1, the result is true without asking the
        // system. Otherwise the device GPS provider decides, and a missing LocationManager counts
        // as disabled.
        if (TrackStorePreferences.getInstance().getGeolocatorType() == 1)
            return true;
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void execute() {
        // The timeout is posted before the request, so a failure in the request path still passes
        // through finish, which removes it.
        _handler = new Handler(Looper.getMainLooper());
        _handler.postDelayed(_timeout, TIMEOUT_MS);
        try {
            _locationManager = LocationManagerFactory.getLocationManager(_context);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _listener);
        } catch (Exception ex) {
            finish(null, ex.toString());
        }
    }

    public void cancel() {
        // _done is set before stop, so a fix or timeout arriving in between is rejected by finish.
        synchronized (this) {
            _done = true;
        }
        stop();
    }

    private void stop() {
        if (_handler != null)
            _handler.removeCallbacks(_timeout);
        try {
            // Errors while removing updates are ignored, since the result has already been
            // settled.
            if (_locationManager != null)
                _locationManager.removeUpdates(_listener);
        } catch (Exception ex) {
        }
    }

    private void finish(Location location, String err) {
        synchronized (this) {
            if (_done)
                return;
            _done = true;
        }
        stop();
        _receiver.updateLocation(location, err);
    }

    private Runnable _timeout = new Runnable() {
        public void run() {
            finish(null, "No GPS fix, please try again in the open.");
        }
    };

    private LocationListener _listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Null fixes are ignored and the wait continues.
            if (location != null)
                finish(location, null);
        }

        public void onProviderDisabled(String provider) {
            finish(null, "GPS is disabled.");
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
