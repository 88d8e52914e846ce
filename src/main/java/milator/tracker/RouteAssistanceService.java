/*
 * Runs a foreground Android service that feeds GPS fixes, or simulated fixes replayed from a
 * stored track entry, into a RouteAssist worker thread and turns its callbacks into UI updates, an
 * ongoing notification and spoken prompts. A client binds through LocalBinder, sets the region
 * with setRegionName, registers a RouteAssistUIListener and then calls startRouteAssistance;
 * stopRouteAssistance or onDestroy undoes it. Fixes flow from the LocationListener through
 * fireLocationEvents and handleLocationForRouteAssist into RouteAssist, which reports back through
 * goingForwardUpdate, goingBackwardUpdate, offRouteUpdate and gpsSignalLost. The started flag,
 * satellite lock, last location and last shown lines live in static fields, so other code can read
 * them through static getters without binding.
 */
package milator.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.pois.Poi;
import milator.routeassist.RouteAssist;
import milator.routeassist.RouteAssistListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.NotificationUtil;
import milator.view.R;

public class RouteAssistanceService extends ServiceCommon
         implements RouteAssistListener, TrackEntryLocationProvider.TrackEntryLocationProviderListener  {
	
	/**
	 * Region key and view name are placed into the notification's tap intent; startRouteAssistance
	 * refuses to start while either is null.
	 */
	private static String _mapKey = null;
	private static String _viewName = null;
	
	/**
	 * Set once a fix arrives or the provider reports AVAILABLE, and cleared on signal loss and on
	 * provider shutdown; static so getLockedToSats works without an instance.
	 */
	private static boolean _lockedToSats = false;
	
	// This is the object that receives interaction from clients.
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Set when GPS updates are requested and nulled when they are removed; setupProvider registers
	 * only while it is null, so a repeated start does not register twice.
	 */
	private LocationManagerInterface _locationManager = null;
	private static boolean _serviceStarted = false;
	/**
	 * Tracks whether assistance is running, separate from _serviceStarted, which follows onCreate
	 * and onDestroy.
	 */
	private static boolean _started = false;
	private static RouteAugmentedWithAssistance _augmentedRoute = null;
	/**
	 * Most recent non-null fix, cleared whenever the provider is set up or shut down, so
	 * getLastKnownLocation returns null until the first fix after each start.
	 */
	private static Location _lastLocation = null;
	
	public static short ROUTE_ASSIST_MODE = 1;
	private static short RESET_MODE;
	
	/*
	 * Fields for data for UI.
	 */
	private static int _targetPoiIndex = -1;
	/**
	 * Time to end from the last update; -1 means none, and handleEnd stores Integer.MIN_VALUE to
	 * mark arrival.
	 */
	private static long _savedTimeToEnd = -1L;
	/**
	 * Last top and bottom lines shown, kept so a UI attaching later can redraw what the
	 * notification already shows.
	 */
	private static String _savedTopLine = "";
	private static String _savedBottomLine = "";
	
	/**
	 * Interval in ms and minimum distance passed to requestLocationUpdates; getIntervalForUpdate
	 * and getMinimumDistanceForUpdate pick between these and the Playbook values by AppType.
	 */
	private static long UPDATE_INTERVAL = 1000L;
	private static long UPDATE_INTERVAL_PLAYBOOK;
	
	private static float MIN_DISTANCE_FOR_UPDATE = 1f;
	private static float MIN_DISTANCE_FOR_UPDATE_PLAYBOOK;
	
	private NotificationManager mNM;
	
	private RouteAssist _routeAssist = null;
	private RouteAssistUIListener _routeAssistUI = null;
	private TrackEntryLocationProvider _debugLocationProvider = null;
	
	/* 
	 * Fields for prompts.
	 */
	private static final int PROMPT_NONE = -1;
	private static final int PROMPT_SIGNAL_LOST = 0;
	private static final int PROMPT_OFF_ROUTE = 1;
	private static final int PROMPT_BACKWARDS = 2;
	private static final int PROMPT_APPROACHING = 3;
	private static final int PROMPT_CONTINUE = 4;
	private static final int PROMPT_DESTINATION_ARRIVED = 5;
	/**
	 * Shared by warning and forward prompts to suppress repeats: a prompt is spoken only when its
	 * type, or for forward prompts its POI index, differs from the previous one.
	 */
	private int _lastPromptGiven = PROMPT_NONE;
	private int _lastPoiIndexPrompt = -1;
	/**
	 * Inclusive distance at or below which forward prompts say "Approaching" and the last assist
	 * point counts as arrived.
	 */
	private float DISTANCE_THRES_FOR_ARRIVED = 60f;
	/**
	 * Cached last assist point index; -1 means not yet computed, and startRouteAssistance resets
	 * it for each new route.
	 */
	private int _endPoiIndex = -1;
	
	
	/*
	 * Objects for Text prompts
	 */
	private TtsHelper _tts = null;
	private SoundManager _soundManager = null;
	 
	/**
	 * Class for clients to access.
	 */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so a client bound in the same process calls its
         * methods directly.
         */
        public RouteAssistanceService getService() {
            return RouteAssistanceService.this;
        }
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Static fields outlive a service instance, so the lock flag and manager reference are
		// reset here for a fresh service.
		_lockedToSats = false;
		_locationManager = null;
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		/*
		 * Use new version of setForeground and keep backward compatibility
		 */
		prepareForeGroundCompat();
		// A foreground start needs a notification up front; it reads as scanning because no fix
		// has been seen yet.
		Notification notification =
		        getNotification("Scanning for Satellites",
						"SCAN",
						"Scanning for GPS Signal...");
		
		startForegroundCompat(getNotifId(), notification);
		// Posts the same content under the same ID through the NotificationManager, the path that
		// every later notification update uses.
		showNotification("Scanning for Satellites",
				"SCAN",
				"Scanning for GPS Signal...");
		
		setServiceStarted(true);
		return;
	}
  
    @Override
    public void onDestroy() {
            
    	// Assistance is stopped before the notification is cancelled, which also removes GPS
    	// updates, releases the wake lock and shuts down TTS and sound.
    	setServiceStarted(false);
    	if (getRouteAssistanceOn()) {
    		stopRouteAssistance();
    	}
    	mNM.cancel(getNotifId());
    	return;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
            return mBinder;
    }
    
    public static boolean getRouteAssistanceOn() {
    	return _started;
    }
    
    private static void setRouteAssistanceOn(boolean newState) {
    	_started = newState;
    }
    
    public static boolean getLockedToSats() {
    	return _lockedToSats;
    }
    
    public static void setRegionName(String mapKey, String viewName) {
		_mapKey = mapKey;
		_viewName = viewName; 
	}
    
    /*
     * Channel ID is used for android devices above or equal to 8.0 API.
     */
    private String mChannelId = null;
    
    /**
     * The channel is created once per instance and its ID reused; NotificationCompat needs a
     * channel on Android 8.0 and above.
     */
    private void createNotifcationChannelifNecessary() {
    	if (mChannelId == null) {
    		mChannelId = NotificationUtil.createNotificationChannelTrackRecording(this);
    	}
    }
    
    Notification getNotification(String ticker,
             String title,
             String text) {       
        
    	createNotifcationChannelifNecessary();
    	
    	// Tapping the notification opens HelloActivity on the current region; FLAG_UPDATE_CURRENT
    	// with the fixed request code 0 makes the one PendingIntent pick up the latest extras on
    	// each rebuild.
    	Intent i = new Intent(this, HelloActivity.class);
        i.putExtra("mode", "mm");
        i.putExtra("key", _mapKey);
        i.putExtra("name", _viewName);
    	PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, NotificationUtil.addImmutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    	
    	 NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannelId);
         builder.setSmallIcon(R.drawable.berryski_icon_notif);
         builder.setTicker(ticker);
         builder.setContentTitle(title);
         builder.setContentText(text);
         builder.setContentIntent(pi);
         // Ongoing, so the user cannot swipe it away while the service runs.
         builder.setOngoing(true);
         builder.setColor(0xFF1F75FE);
         return builder.getNotification();
    }
    
    private void showNotification(String ticker, String title, String text) {
        Notification notification = getNotification(ticker,
        		title,
        		text);
        // Reusing getNotifId replaces the foreground notification in place instead of adding a
        // second one.
        mNM.notify(getNotifId(), notification);
    }
    
    public static boolean getServiceStarted() {
		return _serviceStarted;
	}

    public static void setServiceStarted(boolean _serviceStarted) {
		RouteAssistanceService._serviceStarted = _serviceStarted;
	}
    
    /**
     * Switches to the ROUTE-ASSIST text only when a lock already exists; otherwise the scanning
     * text stays up.
     */
    private void updateNotificationIfLockedToSats() {
		if (_lockedToSats) {
			updateNotifMessageWhenLockedToSats();
		}  
    }

	private void updateNotifMessageWhenLockedToSats() {
		showNotification("Locked to Satellites", getNotifTitleWhenLockedToSats(), getNotifMessageWhenLockedToSats());
	}
		
    /*
     * Below are the methods related to RouteAssist.
     * 
     */
    
	public void startRouteAssistance(RouteAugmentedWithAssistance augmentedRoute, TrackStore.TrackEntry dataEntryForDebugging)
	throws TrackManagerException {
		// A second start while running does nothing, keeping the original route, thread and
		// listener.
		if (getRouteAssistanceOn()) {
			return;
		}
		
		if (_mapKey == null || _viewName == null) {
			throw new TrackManagerException
			("Region name should be set before starting tracking.");
		}
		// GPS is registered even when a debug entry is given; fireLocationEvents then drops real
		// fixes for as long as the debug provider is set.
		setupProvider();
		
		if (dataEntryForDebugging != null) {
			setupDebugLocationProvider(dataEntryForDebugging);
		}
		// RouteAssist and its thread are created only when a location manager was obtained; the
		// TTS, sound and status steps below run either way.
		if (_locationManager != null) {
			setRouteAssistanceOn(true);
		
			_augmentedRoute = augmentedRoute;
			// Forces getEndPoiIndex to recompute against the new route's assist points.
			_endPoiIndex = -1;
			_routeAssist = new RouteAssist(_augmentedRoute, this);
		
			// RouteAssist runs as a Runnable on its own thread; this service hands it fixes
			// through setLonLatToAssist and receives its RouteAssistListener callbacks.
			Thread raThread = new Thread(_routeAssist);
			raThread.start();
		}
		
		updateNotificationIfLockedToSats();
		setUpTts();
		
		/*
		 * Setup the SoundManager for getting initial ting sound when there is a voice prompt.
		 */
		setUpSoundManager();
		
		// Shows the initial "Please follow route..." text before RouteAssist has reported
		// anything.
		startingAssistanceUpdate();
		
	}
	
	public void stopRouteAssistance() {
		
		// GPS updates and foreground state go first, so no new real fixes reach RouteAssist while
		// it is being cancelled below.
		shutdownProvider(ROUTE_ASSIST_MODE);
		if (_debugLocationProvider != null) {
			shutdownDebugLocationProvider();
		}
		
		// The listener is cleared before cancelling; each callback checks it for null, so later
		// callbacks skip the UI.
		_routeAssistUI = null;
		setRouteAssistanceOn(false);
		updateNotificationIfLockedToSats();
		
		/*
		 * save the last seen lines.
		 */
		saveLastTopBottomLines("", "");
		// Resets the UI fields to their -1 "none" values; the route's stored index is cleared too,
		// because _augmentedRoute is still set.
		setTargetAssistIndex(-1);
		setLastTimeToEnd(-1);
		
		if (_routeAssist != null) {
			_routeAssist.cancel();
			_routeAssist = null;
		}
		
		shutDownTts();
		shutDownSoundManager();
	}
	
	public void setRouteAssistUIListener(RouteAssistUIListener listener) {
		_routeAssistUI = listener;
	}
	
	/******************** Internal methods *************************/
	
	
	private void setupProvider() {
		// Lock and last location are reset because the new registration has not produced a fix
		// yet.
		if (_locationManager == null) {
		
			getNotification("Scanning for Satellites",
					"SCAN",
					"Scanning for GPS Signal...");
		
			showNotification("Scanning for Satellites",
					"SCAN",
					"Scanning for GPS Signal...");
			
			_lockedToSats = false;
			_lastLocation = null;
			_locationManager = LocationManagerFactory.getLocationManager(this);
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					getIntervalForUpdate(), getMinimumDistanceForUpdate(),
					_locationListener);
			// Keeps the device awake for updates; balanced by releaseWakeLock in shutdownProvider.
			acquireWakeLock();
		}
	}
	
	public static boolean okayToShutDown(int caller) {
		if (caller != RESET_MODE) {
			return true;
		} else {
			return true;
		}
	}
	
	private void shutdownProvider(int caller) {
		
		if (!okayToShutDown(caller)) {
			return;
		}
		// Removal is skipped when no manager exists, but the flags, wake lock, foreground state
		// and notification are reset regardless.
		if (_locationManager != null) {
			_locationManager.removeUpdates(_locationListener);
		}
		_lockedToSats = false;
		_lastLocation = null;
		_locationManager = null;
		releaseWakeLock();
		stopForegroundCompat(getNotifId());
		
		/* Since the notification associated with the service has been cancelled,
		 * it is not sacred as a foreground service anymore.
		 */
		mNM.cancel(getNotifId());
		return;
	}
	
	public static Location getLastKnownLocation() {
		return _lastLocation;
	}
	
	
	// Define a listener that responds to location updates
    private LocationListener _locationListener = new LocationListener() {
        // Null fixes are ignored; the first fix after a loss flips the lock flag and swaps in the
        // ROUTE-ASSIST text before the fix is forwarded.
        public void onLocationChanged(Location location) {
              if (location != null) {
            	  _lastLocation = location;
            	  if (!_lockedToSats) {
            		  setLockedToSatsFlag();
            	  }
            	  fireLocationEvents(location, false);
              }
        }

		public void onProviderDisabled(String provider) {
			// Only the notification changes; the lock flag and RouteAssist state wait for a status
			// change.
			showNotification("GPS Disabled", 
					"GPS Disabled",
					"Please enable GPS for Tracking...");
		}

		public void onProviderEnabled(String provider) {
			showNotification("GPS Enabled", 
					"SCAN",
					"Scanning for GPS Signal...");

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
              // AVAILABLE sets the flag directly, without setLockedToSatsFlag's transition check,
              // so the notification is reposted each time this status arrives.
              if (status == LocationProvider.AVAILABLE) {
            	  _lockedToSats = true;
            	  updateNotificationIfLockedToSats();
              } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            	  setNotLockedToSatsFlag();
            	  showNotification("GPS Signal Lost",
            			  	"SCAN",
            			  	"Scanning for GPS Signal...");
                  fireLocationEvents(null, true);
              }
	  		else if (status == LocationProvider.OUT_OF_SERVICE) {
	  			setNotLockedToSatsFlag();
	  			fireLocationEvents(null, true);
	  		}     
        }
    };
    
    /**
     * The notification is updated only on the false-to-true transition, so a stream of fixes does
     * not repost it every second.
     */
    private void setLockedToSatsFlag() {
  	  if (!_lockedToSats) {
  		  _lockedToSats = true;
  		
			updateNotifMessageWhenLockedToSats();
  	  }
    }
    
    private void setNotLockedToSatsFlag() {
  	  if (_lockedToSats) {
  		  _lockedToSats = false;
  	  }
    }
    
    private static long getIntervalForUpdate() {
    	return AppType.isPlaybook() ? UPDATE_INTERVAL_PLAYBOOK : UPDATE_INTERVAL;
    }
    
    private static float getMinimumDistanceForUpdate() {
    	return AppType.isPlaybook() ? MIN_DISTANCE_FOR_UPDATE_PLAYBOOK :  MIN_DISTANCE_FOR_UPDATE;
    }
    
    /**
     * While a debug provider runs, real GPS events, signal loss included, are dropped, so only
     * simulated fixes from simulatedLocationUpdate reach RouteAssist.
     */
    void fireLocationEvents(Location location, boolean signalLost) {
        if (_debugLocationProvider != null) {
        	return;
        }
        handleLocationForRouteAssist(location, signalLost);
    }
    
    /**
     * Fixes that arrive before RouteAssist exists or after it is cancelled are discarded; signal
     * loss is sent as NaN longitude, latitude and speed with the flag set, and the UI gets a
     * position only for real fixes.
     */
    private void handleLocationForRouteAssist(Location location, boolean signalLost) {
    	if (_routeAssist != null)  {
    		
    		if (signalLost) {
    			_routeAssist.setLonLatToAssist(Float.NaN, Float.NaN, Float.NaN, true);
    		} else {
    			// Doubles are narrowed to float to match setLonLatToAssist.
    			float lon = (float)location.getLongitude();
    			float lat = (float)location.getLatitude();
    			float speed = location.getSpeed();
    			_routeAssist.setLonLatToAssist(lon, lat, speed, false);
    			if (_routeAssistUI != null) {
    				_routeAssistUI.currentUserLocation(lon, lat, speed);
    			}
    		}
    	} 
    }

	public static RouteAugmentedWithAssistance getAugmentedRoute() {
		return _augmentedRoute;
	}

	public static int getLastKnownTargetAssistIndex() {
		return _targetPoiIndex;
	}
	
	/**
	 * Also stored as the route's user int data, so the route object carries the current target.
	 */
	private void setTargetAssistIndex(int targetPoiIndex) {
		_targetPoiIndex = targetPoiIndex;
		/*
		 * Also save it in the augmented route
		 */
		
		if (_augmentedRoute != null) {
			_augmentedRoute.setUserIntData(targetPoiIndex);
		}
	}

	public static String getLastTopLine() {
		return _savedTopLine;
	}

	public static String getLastBottomLine() {
		return _savedBottomLine;
	}
	
	private static void saveLastTopBottomLines(String _savedTopLine, String _savedBottomLine) {
		RouteAssistanceService._savedTopLine = _savedTopLine;
		RouteAssistanceService._savedBottomLine = _savedBottomLine;
	}

	private void setLastTimeToEnd(long timeToEnd) {
		_savedTimeToEnd = timeToEnd;
	}
	
	public static long getLastTimeToEnd() {
		return _savedTimeToEnd;
	}
	
	/*************************** RouteAssistListener methods ************************/
	private void startingAssistanceUpdate() {
		if (_routeAssistUI != null) {
			// Uses -1 for index and time, the same "none" values that stopRouteAssistance stores.
			_routeAssistUI.currentAssistanceInfo(-1, "Please follow route...", "", -1);
		}
		saveLastTopBottomLines("Please follow route...", "");
	}

	
	@Override
	public void goingForwardUpdate(int edge, int nextAssistPointIndex, int poiIndex,
			float distance, long timeToEnd, float bearing) {
		// The target is saved first because the POI lookup below reads the static _targetPoiIndex
		// just set.
		setTargetAssistIndex(poiIndex);
		setLastTimeToEnd(timeToEnd);
			
			Poi poi = _augmentedRoute.getRouteAssistPoints().elementAt(_targetPoiIndex);
			String topLine = "";
			if (poi != null) {
				topLine = poi.getName();
			}
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String distanceWithUnitsForNav = prefs.getDistanceWithUnitsForNav(distance);
			
			// Built from distance, an optional bearing and the target name; with a NaN bearing it
			// becomes the distance, " to " and the name, with no bearing part.
			String bottomLineBase = distanceWithUnitsForNav
				+ (!Float.isNaN(bearing) ? (", " +prefs.getBearing(bearing)) : "")
				+ " to " + topLine;
			
			if (_routeAssistUI != null) {
				_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, bottomLineBase, timeToEnd);
			}
			saveLastTopBottomLines(topLine, bottomLineBase);
			showNotification("", topLine, bottomLineBase);
			// The forward prompt runs first; at the last POI within the threshold, handleEnd then
			// overwrites the lines, notification and UI with the arrival message.
			voicePromptForward(poiIndex, distance, distanceWithUnitsForNav, topLine);
			if (handleEnd(poiIndex, distance, timeToEnd, distanceWithUnitsForNav, topLine)) {
				// On arrival RouteAssist is asked to pause assistance; GPS stays registered until
				// stopRouteAssistance.
				_routeAssist.pauseAssistance(true);
			}
	}

	@Override
	public void goingBackwardUpdate(int edge, int nextAssistPointIndex,
			int targetPoiIndex, float distance, long timeToEnd, float bearing) {
		setTargetAssistIndex(targetPoiIndex);
		setLastTimeToEnd(timeToEnd);
		
		Poi poi = _augmentedRoute.getRouteAssistPoints().elementAt(_targetPoiIndex);
		String poiName = "";
		if (poi != null) {
			poiName = poi.getName();
		}
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		
		String bottomLineBase = prefs.getDistanceWithUnitsForNav(distance)
				+ (!Float.isNaN(bearing) ? (", " +prefs.getBearing(bearing)) : "")
				+ " to " + poiName;
		// The top line flags the direction while the bottom line still names the target POI.
		String topLine = "GOING BACKWARDS";
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, bottomLineBase, timeToEnd);
		}
		saveLastTopBottomLines(topLine, bottomLineBase);
		showNotification("", topLine, bottomLineBase);
		// voicePromptWarning speaks only if the previous prompt was of another type, so a run of
		// backward updates gives one warning.
		voicePromptWarning(PROMPT_BACKWARDS, poiName);
	}

	@Override
	public void offRouteUpdate(float lon, float lat) {
		
		// Off route clears the target but passes the last saved time to end to the UI.
		setTargetAssistIndex(-1);
		String topLine =  "OFF ROUTE";
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, "", getLastTimeToEnd());
		}
		saveLastTopBottomLines(topLine, "");
		showNotification("", topLine, "");
		voicePromptWarning(PROMPT_OFF_ROUTE, "");
	}

	@Override
	public void gpsSignalLost() {
			setTargetAssistIndex(-1);
			String topLine =  "GPS SIGNAL LOST";
			if (_routeAssistUI != null) {
				_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, "GPS SIGNAL LOST",
					 "", getLastTimeToEnd());
			}
			saveLastTopBottomLines(topLine, "");
			showNotification("", topLine, "");
			voicePromptWarning(PROMPT_SIGNAL_LOST, "");
	}
	
	/**
	 * The debug provider replays the stored track on its own thread and reports each fix through
	 * simulatedLocationUpdate.
	 */
	private void setupDebugLocationProvider(TrackStore.TrackEntry dataEntryForDebugging) {
		this._debugLocationProvider = new TrackEntryLocationProvider(dataEntryForDebugging, 
				this);
		new Thread(_debugLocationProvider).start();
	}

	private void shutdownDebugLocationProvider() {
		if (_debugLocationProvider != null) {
			_debugLocationProvider.cancel();
			_debugLocationProvider = null;
		}
	}

	/***************** TrackEntryLocationProviderListener methods ***************/
	@Override
	public void simulatedLocationUpdate(Location location, boolean signalLost) {
		// Goes straight to handleLocationForRouteAssist, since fireLocationEvents drops every
		// event while a debug provider is set.
		handleLocationForRouteAssist(location, signalLost);
	}
	
	/*
	 * Voice prompts methods
	 */
	
	private void voicePromptWarning(int promptType, String poiName) {
		// Example: off-route updates arriving every second give one spoken warning; once a forward
		// prompt has replaced _lastPromptGiven, the next off-route update speaks again.
		if (promptType == _lastPromptGiven) {
			return;
		}
		_lastPromptGiven = promptType;
		switch (promptType) {
			case PROMPT_BACKWARDS:
				sayText("You are moving away from " + poiName + 
						" . Check if you are going in opposite direction.");
				break;
			
			case PROMPT_DESTINATION_ARRIVED:
				sayText("Your destination is " + poiName + " ahead.");
				break;
				
			case PROMPT_OFF_ROUTE:
				sayText("You are off route. Please get back on route.");
				break;
				
			case PROMPT_SIGNAL_LOST:
				sayText("Gps Signal Lost.");
				break;
		}
	}
	
	private void voicePromptForward(int poiIndex, float distance, String distanceWithUnitsForNav,
			String poiName) {
			
			// Example with the threshold of 60: at distance 100 to POI 3 it says "Continue to"; at
			// 55 it says "Approaching" once; later updates for POI 3 on the same side of the
			// threshold stay silent.
			if (okayToGiveApproachingPrompt(distance, Float.NaN)) {
				if (_lastPromptGiven == PROMPT_APPROACHING &&
						_lastPoiIndexPrompt == poiIndex) {
					return;
				} else {
					_lastPromptGiven = PROMPT_APPROACHING;
					_lastPoiIndexPrompt = poiIndex;
					sayText("Approaching " + poiName + " in " + distanceWithUnitsForNav + ".");
				}
			} else {
				if (_lastPromptGiven == PROMPT_CONTINUE &&
					_lastPoiIndexPrompt == poiIndex) {
					return;
				} else {
					_lastPromptGiven = PROMPT_CONTINUE;
					_lastPoiIndexPrompt = poiIndex;
					sayText("Continue to " + poiName + " in " + distanceWithUnitsForNav + ".");
				}
			}

	}

	/**
	 * The angle argument is not read; the result rests on distance alone and is inclusive, so 60
	 * gives true and 60.5 false.
	 */
	private boolean okayToGiveApproachingPrompt(float distance,
			float angle) {
		
		if (distance <= DISTANCE_THRES_FOR_ARRIVED) {
			return true;
		} else {
			return false;
		}
	}
	
	private int getEndPoiIndex() {
		// Computed on first use and kept until assistance starts on a new route. With 5 assist points the
		// end index is 4.
		if (_endPoiIndex == -1) {
			_endPoiIndex = _augmentedRoute.getRouteAssistPoints().getSize() - 1; 
		}
		return _endPoiIndex;
	}
	
	private boolean handleEnd(int poiIndex, float distance, long timeToEnd,
			String distanceWithUnitsForNav, String poiName) {
		// Only the last assist point can trigger arrival, and only within the approach threshold;
		// any other call returns false and assistance goes on.
		if (poiIndex == getEndPoiIndex()) {
			if (okayToGiveApproachingPrompt(distance, Float.NaN)) {
				// Integer.MIN_VALUE as time to end marks arrival for the UI and for readers of
				// getLastTimeToEnd.
				setLastTimeToEnd(Integer.MIN_VALUE);
				String bottomLine = "Arrived at : " + DateTimeUtil.currentTimeInAmPm();
				String topLine = "Destination Arrived!!";
				saveLastTopBottomLines(topLine, bottomLine);
				showNotification("", topLine, bottomLine);
				if (_routeAssistUI != null) {
					_routeAssistUI.currentAssistanceInfo(poiIndex, "Destination Arrived!!",
							bottomLine, Integer.MIN_VALUE);
				}
				voicePromptWarning(PROMPT_DESTINATION_ARRIVED, distanceWithUnitsForNav);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The helper is created once and kept until shutDownTts; it is skipped below API level 4.
	 */
	private void setUpTts() {
		if (!isTextToSpeechClassAvailable()) {
			return;
		}
		if (_tts == null) {
			_tts = TtsHelper.newInstance(this);
		}
	}
	
	private void shutDownTts() {
		if (_tts != null) {
			_tts.shutdown();
			_tts = null;
		}
	}
	
	private void sayText(String textToSay) {
		// The preference is read on every prompt, so toggling voice prompts takes effect at once;
		// the ting plays before the speech when a SoundManager exists.
		if (!TrackStorePreferences.getInstance().getVoicePromptsEnabled()) {
			return;
		}
		
		if (_soundManager != null) {
			_soundManager.playTingSound();
		}
		if (_tts != null) {
			_tts.sayText(textToSay);
		}
	}
	
	private static boolean isTextToSpeechClassAvailable() {
		try {
			// Build.VERSION.SDK is a string; a value that fails to parse counts as unavailable.
			int androidVersion = Integer.parseInt(Build.VERSION.SDK);
			if (androidVersion < 4) {
				return false;
			}
		} catch(Exception ex) { return false; }
		return true;
	}
	
	private void setUpSoundManager() {
		if (_soundManager == null) {
			_soundManager = SoundManager.newInstance(this);
		}
	}
	
	private void shutDownSoundManager() {
		if (_soundManager != null) {
			_soundManager.shutdown();
			_soundManager = null;
		}
	}

	private int getNotifId() {
		// The fixed ID 5 is used by the foreground start, every update and every cancel, so they
		// all act on one notification.
		return MY_NOTIF_ID;
	}
	
	/*
	 * Handle the 2 sets of top line / bottom line notication messages.
	 * The set depends on whether locked to satellites or not.
	 */
	private String getNotifTitleWhenLockedToSats() {
		return "ROUTE-ASSIST";
	}

	private String getNotifMessageWhenLockedToSats() {
		return "Route Assistance in progress...";
	}
	
	private final static int MY_NOTIF_ID = 5;
	
        
}
