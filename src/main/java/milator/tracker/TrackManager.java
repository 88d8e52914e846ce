/*
 * A foreground service that keeps one GPS subscription shared by two modes, track recording and
 * map auto-follow, and shuts the subscription down only when neither mode still needs it. Each fix
 * is recorded as the last location, appended to the in-progress track under _trackLock, passed to
 * the follower while follow mode is on, and fed to the realtime overlay provider. While recording,
 * a Timer saves the track every 15 minutes by swapping the two track buffers, and stopTracking
 * does a final save. Most state is static, so the UI can query status without binding.
 * setRegionName must be called before either start method, which both throw when the key or name
 * is null.
 */
package milator.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.NotificationUtil;
import milator.view.R;

/**
 * Manages track recording and location following in the background. Also
 * provides facility to communicate with the UI.
 * 
 * This class runs as an Android foreground service.
 */
public class TrackManager extends ServiceCommon
{
    /**
     * Clients that bind get this binder through onBind and call getService to reach the running
     * instance directly.
     */
    public class LocalBinder extends Binder
    {
        public TrackManager getService()
        {
            return TrackManager.this;
        }
    }

    /**
     * Runs on the save Timer's own thread and always asks for a non-final save; because saveTrack
     * is synchronized, it cannot interleave with the final save made from stopTracking.
     */
    private class TrackSaveTask extends TimerTask
    {
        TrackManager _mgr;

        public TrackSaveTask(TrackManager mgr)
        {
            _mgr = mgr;
        }

        @Override
        public void run()
        {
            _mgr.saveTrack(false);
        }
    }

    /**
     * One id serves both the foreground notification and every showNotification call, so each
     * status change replaces the same notification.
     */
    private static final int MY_NOTIF_ID = 4;

    /**
     * Mode codes passed to okayToShutDown and getOperationWasSuccessful; RESET_MODE makes
     * okayToShutDown return true unconditionally.
     */
    private static short RESET_MODE = 0;
    public static short FOLLOW_LOCATION_MODE = 2;
    public static short TRACK_REC_MODE = 1;

    /**
     * 1000 * 60 * 15 = 900000 ms is used as both the initial delay and the period, so the first
     * periodic save happens 15 minutes after startTracking.
     */
    private static int SAVE_INTERVAL = 1000 * 60 * 15; // save every 15 minutes

    private static long UPDATE_INTERVAL = 1000; // updates every second

    /**
     * Never assigned in this class, so it keeps Java's default of 0 and is passed as the update
     * interval when AppType.isPlaybook is true.
     */
    private static long UPDATE_INTERVAL_PLAYBOOK;

    // 1 meter
    private static float MIN_DISTANCE_FOR_UPDATE = 1f;

    // 0 means all updates.
    private static float MIN_DISTANCE_FOR_UPDATE_PLAYBOOK = (float) 0;

    /**
     * Buffer that receives every fix; saveTrack swaps it with _lastTrack, and both the swap and
     * the listener's append hold _trackLock.
     */
    private static Track _currentTrack;
    private static final Object _trackLock = new Object();

    /**
     * Buffer being written out by saveTrack; after the save it is cleared and becomes the next
     * current buffer at the following swap.
     */
    private Track _lastTrack;
    /**
     * Entry returned by TrackStore.startTrack and passed to every save of that recording; null
     * whenever recording is off.
     */
    private static TrackStore.TrackEntry _currTrackEntry;

    private static boolean _started;
    private static boolean _serviceStarted;
    private static boolean _lockedToSats;

    /**
     * Latest fix from the listener; reset to null whenever the provider is set up or shut down.
     */
    private static Location _lastLocation;

    // static members set from the UI before starting up
    private static String _mapKey;
    /**
     * Both values are checked by startTracking and startFollowMode and put into the notification's
     * intent extras.
     */
    private static String _viewName;

    /**
     * Both stay null while not recording; startTracking creates them once and stopTracking cancels
     * and clears them.
     */
    private TrackSaveTask _saveTask;
    private Timer _saveTimer;

    private TrackStore _trackStore;

    /**
     * Non-null only while subscribed to updates; setupProvider checks for null, so a second mode
     * reuses the existing subscription.
     */
    private LocationManagerInterface _locationManager;

    private NotificationManager mNM;

    // Binder handed out to clients
    private final IBinder mBinder = new LocalBinder();

    // follow location mode
    private static boolean _followMapMode;

    /**
     * Gets fixes only while follow mode is on; _firstFix remains true until the first fix is
     * delivered to a follower.
     */
    private CurrentLocationReceiver _follower = null;
    private boolean _firstFix = true;

    /**
     * Start times compared against the 10-minute thresholds (1000 * 60 * 10 = 600000 ms) in
     * getOperationWasSuccessful.
     */
    private static long _beginTimeTracking;
    private static long _beginTimeFollow;
    private static long THRESHOLD_REC_SUCCESS = 1000 * 60 * 10; // 10 minutes
    private static long THRESHOLD_FOLLOW_SUCCESS = 1000 * 60 * 10; // 10
    // minutes

    // Notification channel id used for API 26+ for showing notification
    private String mChannelId = null;

    // REALTIME overlay support

    private static RealtimeOverlayProvider _rtop;
    /**
     * Renderer held here when it arrives before the overlay provider exists; it is applied in
     * setupRealtimeOverlayProvider.
     */
    private static RealtimeTrackRenderer s_rtrenderer;

    /**
     * Recomputed from preferences each time the provider is set up, so a changed preference takes
     * effect at the next setup.
     */
    public static boolean REALTIME_OVERLAY_SUPPORTED = true;

    /**
     * Replaces the static current track with a fresh one whenever the service is created, and
     * posts the scanning notification before any mode starts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        _lockedToSats = false;

        _currentTrack = new Track();
        _currentTrack.setTrackInProgress(true);
        _lastTrack = new Track();
        _currTrackEntry = null;

        _trackStore = TrackStore.getInstance();
        _saveTask = null;
        _saveTimer = null;
        _locationManager = null;

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Called before startForegroundCompat, which relies on the order of these two steps.
        prepareForeGroundCompat();

        startForegroundCompat(MY_NOTIF_ID, getNotification(
                "Scanning for Satellites", "SCAN",
                "Scanning for GPS Signal..."));
        showNotification("Scanning for Satellites", "SCAN",
                "Scanning for GPS Signal...");

        setServiceStarted(true);

    }

    /**
     * Stops each active mode so recording gets its final save; the second stop is the one that
     * shuts the provider down when both modes are on.
     */
    @Override
    public void onDestroy()
    {
        setServiceStarted(false);

        // With follow also on, shutdownProvider(TRACK_REC_MODE) returns early, and stopFollowMode
        // then finds recording off and does shut the provider down.
        if (getRecordingOn())
        {
            stopTracking();
        }
        if (getFollowLocationOn())
        {
            stopFollowMode();
        }
        mNM.cancel(MY_NOTIF_ID);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public static boolean getRecordingOn()
    {
        return _started;
    }

    private static void setRecordingOn(boolean on)
    {
        _started = on;
    }

    public static boolean getLockedToSats()
    {
        return _lockedToSats;
    }

    public static void setRegionName(String key, String name)
    {
        _mapKey = key;
        _viewName = name;
    }

    // the channel is created once and reused for all notifications.
    private void createNotifcationChannelifNecessary()
    {
        if (mChannelId == null)
        {
            mChannelId = NotificationUtil
                    .createNotificationChannelTrackRecording(this);
        }
    }

    Notification getNotification(String tickerText, String title, String text)
    {
        createNotifcationChannelifNecessary();

        Intent notificationIntent = new Intent(this, HelloActivity.class);
        notificationIntent.putExtra("mode", "mm");
        notificationIntent.putExtra("key", _mapKey);
        notificationIntent.putExtra("name", _viewName);

        // Request code 0 with FLAG_UPDATE_CURRENT means each call refreshes the same pending
        // intent with the current key and name extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                NotificationUtil.addImmutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, mChannelId);

        builder.setSmallIcon(R.drawable.berryski_icon_notif);

        builder.setTicker(tickerText);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);

        builder.setColor(0xFF1F75FE);
        return builder.getNotification();
    }

    private void showNotification(String tickerText, String title, String text)
    {
        Notification notif = getNotification(tickerText, title, text);
        mNM.notify(MY_NOTIF_ID, notif);
    }

    public static boolean getServiceStarted()
    {
        return _serviceStarted;
    }

    public static void setServiceStarted(boolean started)
    {
        _serviceStarted = started;
    }

    /**
     * Picks the title from the two mode flags; for example, recording and follow both on gives
     * "REC/AUTO-FOLLOW", and neither gives an empty string, so the initial "SERVICE" is always
     * overwritten.
     */
    private String getNotifTitleWhenLockedToSats()
    {
        boolean recOn = getRecordingOn();
        boolean followOn = getFollowLocationOn();

        String title = "SERVICE";

        if (recOn && followOn)
        {
            title = "REC/AUTO-FOLLOW";
        }
        else if (recOn)
        {
            title = "REC";
        }
        else if (followOn)
        {
            title = "AUTO-FOLLOW";
        }
        else
        {
            // neither mode is on
            title = "";
        }
        return title;
    }

    private String getNotifMessageWhenLockedToSats()
    {
        boolean recOn = getRecordingOn();
        boolean followOn = getFollowLocationOn();

        String message;

        if (recOn && followOn)
        {
            message = "Track recording/Auto Follow in progress...";
        }
        else if (recOn)
        {
            message = "Track recording in progress...";
        }
        else if (followOn)
        {
            message = "Auto Follow in progress...";
        }
        else
        {
            // neither mode is on
            message = "";
        }

        return message;
    }

    /**
     * Until the first fix or an AVAILABLE status sets the lock, the scanning notification stays in
     * place.
     */
    private void updateNotificationIfLockedToSats()
    {
        if (_lockedToSats)
        {
            showNotification("Locked to Satellites",
                    getNotifTitleWhenLockedToSats(),
                    getNotifMessageWhenLockedToSats());
        }
    }

    /**
     * Does work only when no subscription exists; otherwise the call returns without touching the
     * running subscription. Outside playbook mode it requests GPS updates every 1000 ms for at
     * least 1 m of movement.
     */
    private void setupProvider()
    {
        if (_locationManager == null)
        {
            startForegroundCompat(MY_NOTIF_ID, getNotification(
                    "Scanning for Satellites", "SCAN",
                    "Scanning for GPS Signal..."));
            showNotification("Scanning for Satellites", "SCAN",
                    "Scanning for GPS Signal...");
            _lockedToSats = false;
            _lastLocation = null;

            _locationManager = LocationManagerFactory.getLocationManager(this);
            _locationManager.requestLocationUpdates(
                    "gps",
                    getIntervalForUpdate(), getMinimumDistanceForUpdate(),
                    _locationListener);

            acquireWakeLock();
            setupRealtimeOverlayProvider();
        }
    }

    /**
     * Any failure, including the missing region check, is rethrown wrapped in a
     * TrackManagerException; if the save timer already exists, it is neither replaced nor
     * rescheduled.
     */
    public void startTracking() throws TrackManagerException
    {
        try
        {
            if (_mapKey == null || _viewName == null)
            {
                throw new TrackManagerException(
                        "Region name should be set before starting tracking.");
            }

            setupProvider();

            setRecordingOn(true);

            // This entry ties every later periodic and final save to the same stored track.
            _currTrackEntry = _trackStore.startTrack(_mapKey, _viewName);

            if (_saveTask == null)
            {
                _saveTask = new TrackSaveTask(this);
            }

            // save the track periodically while recording

            if (_saveTimer == null)
            {
                _saveTimer = new Timer();
                _saveTimer.scheduleAtFixedRate(_saveTask, SAVE_INTERVAL,
                        SAVE_INTERVAL);
            }

            // Refreshes the notification only if already locked; otherwise the listener refreshes
            // it at the first fix.
            updateNotificationIfLockedToSats();

            // start time used to decide whether recording was successful
            _beginTimeTracking = System.currentTimeMillis();

        }
        catch (Exception ge)
        {
            throw new TrackManagerException(ge);
        }
    }

    /**
     * Example: with follow on, okayToShutDown(TRACK_REC_MODE) returns false; with follow off it
     * returns true; any unknown mode also returns true.
     */
    public static boolean okayToShutDown(int mode)
    {
        if (mode == RESET_MODE)
        {
            return true;
        }

        // The provider stays up while the other mode still needs it.
        if (mode == TRACK_REC_MODE)
        {
            if (getFollowLocationOn())
            {
                return false;
            }
        }
        else if (mode == FOLLOW_LOCATION_MODE)
        {
            if (getRecordingOn())
            {
                return false;
            }
        }

        return true;

    }

    /**
     * Removes the listener and nulls the manager so the next setupProvider subscribes again; it
     * also clears lock state, releases the wake lock, leaves foreground, and drops the overlay
     * provider.
     */
    private void shutdownProvider(int mode)
    {
        // Shut down only if no other mode still needs the provider.

        if (!okayToShutDown(mode))
        {
            return;
        }

        if (_locationManager != null)
        {
            _locationManager.removeUpdates(_locationListener);
        }

        _lockedToSats = false;
        _lastLocation = null;

        _locationManager = null;

        releaseWakeLock();

        stopForegroundCompat(MY_NOTIF_ID);
        mNM.cancel(MY_NOTIF_ID);

        shutdownRealtimeOverlayProvider();

    }

    /**
     * If the provider was shut down, the lock flag is already false and the notification is not
     * refreshed. The final save runs only when a save timer exists, and it comes after cancel so
     * no further periodic saves are scheduled.
     */
    public void stopTracking()
    {
        shutdownProvider(TRACK_REC_MODE);

        setRecordingOn(false);

        updateNotificationIfLockedToSats();

        if (_saveTimer != null)
        {
            _saveTimer.cancel();

            // take care of any final save.
            saveTrack(true);

            _saveTimer = null;
            _saveTask = null;
        }

        _currTrackEntry = null;

    }

    /**
     * Synchronized so the timer thread and stopTracking cannot swap buffers concurrently, while
     * _trackLock keeps the listener from appending mid-swap. The saved buffer is written outside
     * _trackLock, so fixes keep flowing into the other buffer. Any exception, including a missing
     * key, is swallowed.
     */
    public synchronized void saveTrack(boolean finalSave)
    {
        try
        {
            if (_mapKey == null)
            {
                throw new IOException(
                        "Resort name should be set before saving track.");
            }

            // Swap the current track into the last track so new points keep
            // going into a fresh track while the last one is saved.

            synchronized (_trackLock)
            {
                Track temp = _lastTrack;
                _lastTrack = _currentTrack;
                _currentTrack = temp;
                // The swapped-in buffer was cleared after its previous save, or freshly made in
                // onCreate, and is marked in progress before new points arrive.
                _currentTrack.setTrackInProgress(true);
            }
            
            // also pass the zoom level for the unique track.
            _trackStore.saveTrackNew(_lastTrack, _mapKey, _currTrackEntry,
                    finalSave,
                    getZoomLevelForUniqueTrack());
            // Clearing after the save lets this buffer be reused at the next swap.
            _lastTrack.setTrackInProgress(false);
            _lastTrack.clear();            
        }
        catch (Exception e)
        {
            // errors while saving are ignored
        }
    }

    /**
     * Returns the live buffer itself; that object changes role at the next save and is then
     * cleared, so callers should not keep it across saves.
     */
    public static Track getTrackSegmentInProgress()
    {
        return _currentTrack;
    }

    /**
     * Matches only while recording is on and an entry exists; otherwise false.
     */
    public static boolean equalsTrackInProgress(TrackStore.TrackEntry te)
    {
        if ((_currTrackEntry != null) && getRecordingOn())
        {
            return _currTrackEntry.equals(te);
        }
        return false;
    }

    public static TrackStore.TrackEntry getTrackEntryInProgress()
    {
        if (getRecordingOn())
        {
            return _currTrackEntry;
        }
        return null;
    }

    public static Location getLastKnownLocation()
    {
        return _lastLocation;
    }

    // Related to follow location on map

    public static boolean getFollowLocationOn()
    {
        return _followMapMode;
    }

    /**
     * Returns at once if follow is already on. The flag is set only when a location manager exists
     * after setup, and _firstFix is reset so the follower's first fix is flagged.
     */
    public void startFollowMode() throws TrackManagerException
    {

        if (_followMapMode)
        {
            return;
        }

        if (_mapKey == null || _viewName == null)
        {
            throw new TrackManagerException(
                    "Region name should be set before starting tracking.");
        }

        setupProvider();

        if (_locationManager != null)
        {
            _followMapMode = true;

            _firstFix = true;
            
        }

        updateNotificationIfLockedToSats();

        // start time used to decide whether auto follow was successful
        _beginTimeFollow = System.currentTimeMillis();

    }

    /**
     * Drops the follower so no more fixes reach it, and resets _firstFix for the next follow
     * session.
     */
    public void stopFollowMode()
    {
        shutdownProvider(FOLLOW_LOCATION_MODE);
        
        _follower = null;

        _followMapMode = false;

        updateNotificationIfLockedToSats();

        _firstFix = true;

    }

    public void setCurrentLocationFollower(CurrentLocationReceiver cler)
    {
        _follower = cler;
    }

    /**
     * The first delivered fix is passed with true and later ones with false; with no follower set,
     * _firstFix stays true.
     */
    public void fireLocationUpdatedForFollower(Location location)
    {
        if (_follower != null)
        {
            _follower.locationUpdated(location, _firstFix);
            _firstFix = false;
        }
    }

    /**
     * In playbook mode this returns UPDATE_INTERVAL_PLAYBOOK, which is 0.
     */
    private static long getIntervalForUpdate()
    {
        if (AppType.isPlaybook())
        {
            return UPDATE_INTERVAL_PLAYBOOK;
        }
        return UPDATE_INTERVAL;
    }

    /**
     * In playbook mode this returns 0, so updates are not filtered by distance.
     */
    private static float getMinimumDistanceForUpdate()
    {
        if (AppType.isPlaybook())
        {
            return MIN_DISTANCE_FOR_UPDATE_PLAYBOOK;
        }
        return MIN_DISTANCE_FOR_UPDATE;
    }

    
    /**
     * Passes -1 to EdgeUniqueTrack, and each save sends the result along with the track.
     */
    public static int getZoomLevelForUniqueTrack()
    {
        return EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
    }

    /**
     * Null fixes are ignored. The first non-null fix sets the lock and refreshes the notification,
     * and every fix after that only updates state.
     */
    private LocationListener _locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null)
            {
                _lastLocation = location;

                if (_lockedToSats == false)
                {
                    _lockedToSats = true;
                    updateNotificationIfLockedToSats();
                }

                // Appends under _trackLock so the append cannot land between the buffer swap steps
                // in saveTrack.
                synchronized (_trackLock)
                {
                    _currentTrack.addCurrentPosition(location);
                }

                if (_followMapMode)
                {
                    fireLocationUpdatedForFollower(location);
                }

                fireCallbackForRealtimeOverlay(location);

            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            showNotification("GPS Disabled", "GPS Disabled",
                    "Please enable GPS for Tracking...");

        }

        @Override
        public void onProviderEnabled(String provider)
        {
            showNotification("GPS Enabled", "SCAN",
                    "Scanning for GPS Signal...");
        }

        // AVAILABLE sets the lock and TEMPORARILY_UNAVAILABLE clears it and shows the signal-lost
        // notice; OUT_OF_SERVICE clears the lock without changing the notification.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (status == LocationProvider.AVAILABLE)
            {
                _lockedToSats = true;
                updateNotificationIfLockedToSats();
            }
            else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
            {
                _lockedToSats = false;
                showNotification("GPS Signal Lost", "SCAN",
                        "Scanning for GPS Signal...");

            }
            else if (status == LocationProvider.OUT_OF_SERVICE)
            {
                _lockedToSats = false;
            }
        }

    };

    /**
     * If a renderer arrived before this point, it is handed to the new provider, which clears the
     * pending reference.
     */
    private void setupRealtimeOverlayProvider()
    {
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        REALTIME_OVERLAY_SUPPORTED = !tsp.getDisableRealtimeTrackOverlay();

        if (REALTIME_OVERLAY_SUPPORTED)
        {
            _rtop = new RealtimeOverlayProvider();

            if (s_rtrenderer != null)
            {
                setRealtimeTrackRenderer(s_rtrenderer);
            }
        }
    }

    /**
     * Clears the pending renderer too, so a renderer must be set again after the provider is next
     * set up.
     */
    private void shutdownRealtimeOverlayProvider()
    {

        if (REALTIME_OVERLAY_SUPPORTED)
        {
            _rtop = null;
            s_rtrenderer = null;
        }
    }

    private void fireCallbackForRealtimeOverlay(Location location)
    {
        if (REALTIME_OVERLAY_SUPPORTED)
        {
            if (_rtop != null)
            {
                _rtop.addPoint(location);
            }
        }

    }

    /**
     * If a provider exists, the renderer is applied right away and any pending one is cleared;
     * otherwise it is stored for the next setup. When the overlay is unsupported, the call is
     * ignored.
     */
    public static void setRealtimeTrackRenderer(RealtimeTrackRenderer rtrenderer)
    {
        
        if (REALTIME_OVERLAY_SUPPORTED)
        {
            if (_rtop != null)
            {
                _rtop.setRealtimeTrackRenderer(rtrenderer);
                s_rtrenderer = null;
            }
            else
            {
                // keep the renderer until the overlay provider exists
                s_rtrenderer = rtrenderer;
            }
        }
    }

    /**
     * Returns null when the overlay is unsupported or no provider is running.
     */
    public static EdgeUniqueTrack getRealtimeEdgeUniqueTrack()
    {
        if (REALTIME_OVERLAY_SUPPORTED)
        {
            if (_rtop != null)
            {
                return _rtop.getRealtimeEdgeUniqueTrack();
            }
        }

        return null;
    }
    
    /**
     * A mode counts as successful when the service is locked now and the mode started at least 10
     * minutes ago. For example, locked with 660000 ms elapsed gives true, while 540000 ms elapsed
     * gives false. An unknown mode returns false.
     */
    private static boolean getOperationWasSuccessful(int mode)
    {
        boolean result = false;

        long thresholdValue, beginTime;

        if (mode == TRACK_REC_MODE)
        {
            thresholdValue = THRESHOLD_REC_SUCCESS;
            beginTime = _beginTimeTracking;
        }
        else if (mode == FOLLOW_LOCATION_MODE)
        {
            thresholdValue = THRESHOLD_FOLLOW_SUCCESS;
            beginTime = _beginTimeFollow;
        }
        else
        {
            return result;
        }

        long endTime = System.currentTimeMillis();

        if (_lockedToSats && (endTime - beginTime) >= thresholdValue)
        {
            result = true;
        }
        return result;
    }

    public static boolean getRecordingSuccessful()
    {
        return getOperationWasSuccessful(TRACK_REC_MODE);
    }

    public static boolean getAutoFollowSuccessful()
    {
        return getOperationWasSuccessful(FOLLOW_LOCATION_MODE);
    }
}
