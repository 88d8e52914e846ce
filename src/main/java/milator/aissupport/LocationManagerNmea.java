/*
 * Turns GPS sentences from the shared NMEA connection into platform Location updates. One shared
 * instance keeps a single mutable fix. RMC sentences set its position, speed, course and date, and
 * GGA sentences set its position, altitude and accuracy. Each accepted sentence with a new UTC
 * time stamps the fix, copies it and posts the copy to the main thread for every listener. The
 * listener list, the fix and the times are all guarded by the instance lock.
 */
package milator.aissupport;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import dk.dma.ais.message.AisMessage;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

import milator.util.UnitUtil;

/**
 * GPS over NMEA: RMC and GGA fixes from the shared NMEA connection become Location updates. The
 * first listener opens the connection and removing the last one closes it. Each fix (one UTC time)
 * is reported once, with the latest speed/course (RMC) and altitude/accuracy (GGA) known.
 */
class LocationManagerNmea implements LocationManagerInterface, NmeaConnectionManager.NmeaConnectionManagerDelegate {
    private static LocationManagerNmea s_instance = null;

    // A HDOP of 1 is taken as about 5 m horizontal accuracy.
    private static final float METRES_PER_HDOP = 5.0f;

    private Vector _listenersV = new Vector();
    /**
     * Posting to the main looper makes onLocationChanged run on the UI thread, whichever thread
     * delivered the sentence.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fields a sentence does not carry keep their last values, so a GGA fix still reports the
     * speed from the last RMC.
     */
    private Location _fix = null;
    /**
     * A second sentence with the same UTC time, such as a GGA after the RMC of the same second, is
     * dropped here.
     */
    private Time _lastReportedTime = null;
    /**
     * Unlike the fix and time, the date is not cleared when the last listener is removed.
     */
    private net.sf.marineapi.nmea.util.Date _lastDate = null;

    /**
     * Synchronized so that two first callers still share one instance.
     */
    static synchronized LocationManagerInterface getLocationManager() {
        if (s_instance == null)
            s_instance = new LocationManagerNmea();
        return s_instance;
    }

    /**
     * Every fix goes to every listener, whatever provider, interval or distance is passed.
     */
    public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
                                       LocationListener listener) {
        boolean first;
        synchronized (this) {
            // A listener added twice is kept once, so a single removeUpdates drops it.
            if (_listenersV.contains(listener))
                return;
            _listenersV.addElement(listener);
            first = _listenersV.size() == 1;
        }
        // Only the change from no listeners to one joins the connection, so it is joined once
        // however many listeners register.
        if (first)
            NmeaConnectionManager.getInstance().addListener(this);
    }

    public void removeUpdates(LocationListener listener) {
        boolean last;
        synchronized (this) {
            if (!_listenersV.remove(listener))
                return;
            last = _listenersV.size() == 0;
            if (last) {
                // Clearing the fix and time stops the next session from starting with an old
                // position. Its first fix is also not taken as a repeat of the old time.
                _fix = null;
                _lastReportedTime = null;
            }
        }
        if (last)
            NmeaConnectionManager.getInstance().removeListener(this);
    }

    /**
     * Connection events and AIS messages need no handling here; only non-AIS sentences carry
     * fixes.
     */
    public void connectionError(boolean fatal, String error) {
    }

    public void connectionSuccessful(boolean firstConnectionSuccessful) {
    }

    public void readerIsAlive() {
    }

    public void handleAisMessage(AisMessage ais) {
    }

    public void handleNonAisMessage(Sentence msg) {
        Location toReport = null;
        synchronized (this) {
            Time time = null;
            if (msg instanceof RMCSentence) {
                RMCSentence rmc = (RMCSentence) msg;
                // A non-active RMC or an invalid GGA returns before anything is posted, and its
                // time is not recorded either.
                if (rmc.getStatus() != DataStatus.ACTIVE)
                    return;
                Location fix = updatePosition(rmc.getPosition());
                // Each optional field is read in its own try, so a field that fails to read keeps
                // its previous value and the fix is still reported.
                try {
                    fix.setSpeed((float) UnitUtil.knotsTometrespersecond(rmc.getSpeed()));
                } catch (Exception e) {
                }
                try {
                    fix.setBearing((float) rmc.getCourse());
                } catch (Exception e) {
                }
                try {
                    _lastDate = rmc.getDate();
                } catch (Exception e) {
                }
                time = rmc.getTime();
            } else if (msg instanceof GGASentence) {
                GGASentence gga = (GGASentence) msg;
                if (gga.getFixQuality() == GpsFixQuality.INVALID)
                    return;
                Location fix = updatePosition(gga.getPosition());
                try {
                    fix.setAltitude(gga.getAltitude());
                } catch (Exception e) {
                }
                try {
                    // For example, an HDOP of 1.2 gives an accuracy of 6 m.
                    fix.setAccuracy((float) gga.getHorizontalDOP() * METRES_PER_HDOP);
                } catch (Exception e) {
                }
                time = gga.getTime();
            } else {
                return;
            }
            // A sentence without a time is never treated as a repeat.
            if (time != null && time.equals(_lastReportedTime))
                return;
            _lastReportedTime = time;
            // _fix is set by updatePosition in both branches above, so it is not null here.
            _fix.setTime(utcMillis(time));
            // The copy is taken under the lock, so later sentences cannot change what is posted.
            // Each listener then gets its own copy as well.
            toReport = new Location(_fix);
        }
        final Location location = toReport;
        _mainHandler.post(new Runnable() {
            public void run() {
                Object[] listeners;
                synchronized (LocationManagerNmea.this) {
                    // Listeners are snapshotted, so a listener can add or remove itself during
                    // dispatch. A listener removed after the post still receives this fix.
                    listeners = _listenersV.toArray();
                }
                for (Object l : listeners)
                    ((LocationListener) l).onLocationChanged(new Location(location));
            }
        });
    }

    private Location updatePosition(Position p) {
        if (_fix == null)
            _fix = new Location(LocationManager.GPS_PROVIDER);
        _fix.setLatitude(p.getLatitude());
        _fix.setLongitude(p.getLongitude());
        return _fix;
    }

    // The fix time from the sentence's UTC time and the last RMC date (today when none yet).
    private long utcMillis(Time time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // With no time, the fix is stamped with the current instant.
        if (time == null)
            return c.getTimeInMillis();
        // Calendar months count from 0, so the month is shifted down by one. Before any RMC date
        // has arrived, today's UTC date is used.
        if (_lastDate != null)
            c.set(_lastDate.getYear(), _lastDate.getMonth() - 1, _lastDate.getDay());
        c.set(Calendar.HOUR_OF_DAY, time.getHour());
        c.set(Calendar.MINUTE, time.getMinutes());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Fractional seconds are added as milliseconds. For example, 12:34:56.5 becomes 12:34:00
        // plus 56500 ms.
        return c.getTimeInMillis() + Math.round(time.getSeconds() * 1000.0);
    }
}
