package milator.routeassist;

import milator.util.MathUtil;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.ProjectionUtil;
import milator.util.Rolling;

/**
 * Worker that takes one pending location at a time and turns it into guidance callbacks. It moves
 * between INIT, ON_ROUTE and OFF_ROUTE; it stops only through cancel().
 */
public class RouteAssist implements Cancellable, Runnable {
	
	/* signal gps lost */
	public static final int GPS_SIGNAL_LOST = 0;
	
	/* Going backwards */
	public static final int GOING_BACKWARDS = 2;
	
	/* Going forward */
	public static final int GOING_FORWARD = 3;
	
	/* temporarily off route */
	public static final int TEMPORARILY_OFF_ROUTE = 1;
	
	/* possible state values */
	private static final int INIT = 0;
	/**
	 * State values overlap numerically with the callback codes above. _state is only switched on
	 * states and issueCallback only on callback codes, so the two sets are never mixed.
	 */
	private static final int ON_ROUTE = 1;
	private static final int ON_ROUTE_BACKWARD = 2;
	private static final int OFF_ROUTE = 3;

	
	/**
	 * Both distances are in the units returned by MathUtil.distanceLatLongAccurate.
	 */
	private static final int BACKWARD_DISTANCE_THRESHOLD = 25;
	private static final int MINIMIM_DIST_FOR_ANALYSIS = 10;
	
	/* Number of consecutive lookups without a nearby edge before we are definitely off route. */
	private static final int MIN_CONSECUTIVE_THRES_FOR_OFFROUTE = 3;
	
	/* Possible states includes initializing and off route. */
	private int _state;
	
	/* Preferred route or edge that is next*/
	private int _preferredEdge;
	
	private volatile boolean _paused = false;
	
	private void initStateAction(float lon, float lat, boolean gpsSignalLost) {		
		actionsInInitOrOnRouteState(lon, lat, gpsSignalLost, INIT);
	}
		
	public void actionsInInitOrOnRouteState(float lon, float lat, boolean gpsSignalLost, int stateIfNotOffRoute) {
		
		if (gpsSignalLost) {
			issueCallback(GPS_SIGNAL_LOST);
			resetAllParams();
			_state = INIT;
		} else {
			
			/* Cache this result so we know how distant we are from the route in the past few queries */
			_augmentedRoute.findNearestEdge(lon, lat, _rtreeresults);
			updateCacheForLastFewQueries(_rtreeresults);
			
			/* If we are truly off route, issue a callback and set assist to off route state. */
			if (_rtreeresults.numresults == 0) { 
				// Only the third empty lookup in a row moves to OFF_ROUTE. With one or two empty
				// lookups the state is kept and no callback is issued.
				if (isDefinitelyOffRoute(lon, lat)) {
					// The listener receives the last snap point found on the route. This is NaN if
					// nothing was snapped since the last reset.
					issueCallback(TEMPORARILY_OFF_ROUTE);
					_state = OFF_ROUTE;
					// With _nextAssistPointIndex at -1, the next on-route update recomputes the
					// next assist point from scratch.
					clearAssistanceCache();
				} else {	
					_state = stateIfNotOffRoute;
				}
				
			} else {
				// The order matters: setExpectedEdgeAndNode and isDefinitelyGoingBackward both
				// read the _snappedEdge and snap point set here.
				snapToEdge(_rtreeresults);
				setExpectedEdgeAndNode(_rtreeresults, lon, lat);
				printSnappedEdge(_rtreeresults);
				
				
				if (isDefinitelyGoingBackward()) {
					_state = ON_ROUTE;
					
					/* Update assistance cache for going backward routing info */
					updateAssistanceCache(lon, lat, true);	
					issueCallback(GOING_BACKWARDS);
				} else {
					_state = ON_ROUTE;
					
					/* Update assistance cache for going forward routing info */	
					updateAssistanceCache(lon, lat, false);
					issueCallback(GOING_FORWARD);
				}
				// These must be saved after updateAssistanceCache, which compares _snappedEdge
				// with _lastSnapEdge. Saving them earlier would make the two always equal, so an
				// edge change would never trigger a recompute.
				_lastSnapPointLon = _snapPointLon;
				_lastSnapPointLat = _snapPointLat;
				_lastSnapEdge = _snappedEdge;				
			}
		}
	}
	public void onRouteStateAction(float lon, float lat, boolean gpsSignalLost) {
		
		actionsInInitOrOnRouteState(lon, lat, gpsSignalLost, ON_ROUTE);
		
	}
	
	private void offRouteStateAction(float lon, float lat, boolean gpsSignalLost) {
		if (gpsSignalLost) {
			issueCallback(GPS_SIGNAL_LOST);
			resetAllParams();
			_state = INIT;
		} else {
			
			/* Cache this result so we know how distant we are from the route in the past few queries */
			_augmentedRoute.findNearestEdge(lon, lat, _rtreeresults);
			updateCacheForLastFewQueries(_rtreeresults);
			
			if (_rtreeresults.numresults == 0) { 
				//rtreelookupresults has no results, we are still off route
				_state = OFF_ROUTE;
				return;
			}
			// Any nearby edge returns to ON_ROUTE without snapping here. The next processed
			// location does the snap and callbacks.
			_state = ON_ROUTE;			
		}
	}
	
	/* Some parameters required to tell which direction we are going. */
	private float _lastSnapPointLon;
	private float _lastSnapPointLat;
	private int _lastSnapEdge;
	private float _snapPointLon;
	private float _snapPointLat;
	private int _snappedEdge;
	private float _backwardDistance;
	private int _backwardCount;
	private static final int N_MIN_BACKWARDCOUNT = 4;
	
	/* Distance threshold to complete and transition "from previous edge" to new edge. */
	private final static int DISTANCE_THRESHOLD_TO_COMPLETE_EDGE = 35;
	
	/* Keeps track of the number of consecutive off route measurements. */	
	private int _numConsecutiveOffRoute;
	
	RouteAugmentedWithAssistanceImpl  _augmentedRoute;
	
	RouteAssistListener _listener;
	
	private volatile boolean _cancelled;
	
	private RtreeLookupResults _rtreeresults;
	
	/** Whether the first snap without history picks the edge with the smallest id. */
	private boolean _pickMinimumIdIfNoHistory = true;

	/**
	 * Bearing to the next assist point is only calculated if the route is marked for arrows to be shown.
	 */
	private boolean _computeBearingForThisRoute = false;
	
	/**
	 * Statistics related to next assist points.
	 */
	private int _nextAssistPointIndex;
	private int _assistPoiIndex;
	private float _totalDistToNextAssistPoint;
	private float _distCoveredToNextAssistPoint;
	
	private int _lastSourceVertexIndex;	
	
	/**
	 * Distance to the last loc - useful for updating distance to the assist point. 
	 */
	private float _lastLon;
	private float _lastLat;
	private boolean _lastLocSet;
	private float _distToLastLoc;
	
	private float _lastKnownLonOnRoute;
	private float _lastKnownLatOnRoute;
	
	/* Rolling calculator for average of 10 samples, initiated with a calculated "initial speed value" */
	private static final int NUM_SAMPLES_FOR_SPEED_AVERAGE = 10;
	private Rolling _rollingAverageCalculator;
	
	/**
	 * ETA is recomputed at most once per interval, and only when the average speed is not too low.
	 */
	private static final long UPDATE_ETA_INTERVAL_IN_MILLIS = 10000L;	//10 seconds
	private static final float MINIMUM_SPEED_TO_UPDATE_ETA = 0.01f;
	private long _timeToEnd;
	private long _lastTimeWhenEtaComputed;
	
	/**
	 * When there is nothing to process, the assistance thread sleeps for this long before checking again.
	 */
	
	private static long TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS = 1000;
	
	/**
	 * Bearing to the next assist point, NaN if not available.
	 */
	private float _bearingToNextAssistPoint = Float.NaN;
	
	/**
	 * A reusable vector that stores results of projection.
	 */
	private int[] _tmpints = new int[2];
	
	private static final float THRESH_TO_COMPUTE_DIST_FROM_SCRATCH = 120;
	
	private float[] _tmpfloats;
	private boolean[] _boolevents;
	private boolean _gpsSignalLost;
	private float _nextlongitudetoprocess;
	private float _nextlatitudetoprocess;
	private float _nextspeedtoprocess;
	private boolean _latlonEmpty;
	
	public RouteAssist(RouteAugmentedWithAssistance route, RouteAssistListener listener) {
		// The route must be a RouteAugmentedWithAssistanceImpl, otherwise this cast throws
		// ClassCastException.
		_augmentedRoute = (RouteAugmentedWithAssistanceImpl)route;
		_computeBearingForThisRoute = _augmentedRoute.getShowBearingToNextAssistPoint();
		_listener = listener;
		_cancelled = false;
		_rtreeresults = new RtreeLookupResults();
		_nextAssistPointIndex = -1;
		_assistPoiIndex = -1;
		// MAX_VALUE together with index -1 means that no assist point is known yet.
		_totalDistToNextAssistPoint = Float.MAX_VALUE;
		_distCoveredToNextAssistPoint = 0;
		_lastSourceVertexIndex = -1;
		_lastLon = Float.NaN;
		_lastLat = Float.NaN;
		_lastLocSet = false;
		_distToLastLoc = 0;
		
		_lastKnownLonOnRoute = Float.NaN;
		_lastKnownLatOnRoute = Float.NaN;
		
		float initialSpeed = TrackStorePreferences.getInstance().getAverageSpeedForInitETA();
		_rollingAverageCalculator = new Rolling(NUM_SAMPLES_FOR_SPEED_AVERAGE, initialSpeed);
		_timeToEnd = -1;
		// Backdating by four intervals (40000 ms) makes the first ETA check pass at once.
		_lastTimeWhenEtaComputed = System.currentTimeMillis() - (4*UPDATE_ETA_INTERVAL_IN_MILLIS);
		resetAllParams();
		_tmpfloats = new float[3];
		_boolevents = new boolean[1];
		_nextlongitudetoprocess = Float.NaN;
		_nextlatitudetoprocess = Float.NaN;
		_nextspeedtoprocess = Float.NaN;
		_latlonEmpty = true;
	}
	
	public void pauseAssistance(boolean pause) {
		_paused = pause;
	}
	
	/**
	 * Whether callbacks to the listener are currently suppressed.
	 * @return
	 */
	private boolean isAssistancePaused() {
		return _paused;
	}
	
	/**
	 * Processes one location according to the current state.
	 * Locations too close to the last processed one are skipped, except in the init state.
	 * 
	 * NB: When we display a route, we display the original navigated points.
	 * Assisted points are just used for guidance, stats.
	 */
	public void getAssistanceStateBased(float lon, float lat, float speed, boolean gpsSignalLost) {
		
		/* Update rolling calculator for average speed */
		if (!Float.isNaN(speed)) {
			// NaN speeds are left out so they cannot affect the rolling average.
			_rollingAverageCalculator.add(speed);
		}
		
		if (_lastLocSet && !gpsSignalLost) {
			// If the two points are very very close, just return.
			if (TrackAnalyzerBasic.getTooCloseToLastPoint(_lastLat, _lastLon, lat, lon)) {
				return;				
			} else {
				// Kept for updateAssistanceCache, which advances or rolls back the covered
				// distance by this step.
				_distToLastLoc = (float)MathUtil.distanceLatLongAccurate(_lastLat, _lastLon, lat, lon);
				
				// Steps under 10 are skipped except in INIT. The last location is not updated on a
				// skip, so the next processed step measures from the last processed point and no
				// distance is lost.
				if (_distToLastLoc < MINIMIM_DIST_FOR_ANALYSIS && 
						(!(_state == INIT))) {
					return;
				}
			}
		}
		
		
		switch(_state) {
			case INIT:
				initStateAction(lon, lat, gpsSignalLost);
				break;
			case ON_ROUTE:
				onRouteStateAction(lon, lat, gpsSignalLost);
				break;
			case OFF_ROUTE:
				offRouteStateAction(lon, lat, gpsSignalLost);
				break;
		}
		
		// Recorded only for processed locations, which is what makes the skip above lossless.
		_lastLon = lon;
		_lastLat = lat;
		_lastLocSet = true;			
	}
	
	private void resetAllParams() {
		_state = INIT;
		_preferredEdge = -1;
		_lastSnapPointLon = Float.NaN;
		_lastSnapPointLat = Float.NaN;
		_lastSnapEdge = -1;
		_snapPointLon = Float.NaN;;
		_snapPointLat = Float.NaN;;
		_snappedEdge = -1;
		_backwardDistance = 0;
		_backwardCount = 0;		
		_lastLon = Float.NaN;
		_lastLat = Float.NaN;
		_lastLocSet = false;
		_distToLastLoc = 0;
		
		clearAssistanceCache();
			
		_numConsecutiveOffRoute = 0;
		_timeToEnd = -1;
		_lastTimeWhenEtaComputed = System.currentTimeMillis() - (4*UPDATE_ETA_INTERVAL_IN_MILLIS);
	}
	
	private int edgeInList(int edgeid, int[] edgelist, int nEdges) {
		for (int i = 0; i < nEdges; i++) {
			if (edgelist[i] == edgeid) {
				return i;
			}
		}
		return -1;
	}
	
	private void updateCacheForLastFewQueries(RtreeLookupResults rtreelookupresults) {
		if (rtreelookupresults.numresults > 0) {
			_numConsecutiveOffRoute = 0;
		} else {
			_numConsecutiveOffRoute++;
		}
	}	
	
	/** 
	 * Off route once enough consecutive lookups found no nearby edge.
	 */
	private boolean isDefinitelyOffRoute(float lon, float lat) {
		// Any lookup with a result resets the counter, so for example two misses followed by a hit
		// start the count again.
		return (_numConsecutiveOffRoute >= MIN_CONSECUTIVE_THRES_FOR_OFFROUTE);
	}
	
	/** Compute stats, is this snap farther from from its edge endpoint 
	 */
	private boolean isCurrentSnapPointMovingBackwards() {
		boolean isGoingBackward = false;
		boolean eitherNaN = Float.isNaN(_lastSnapPointLon) || Float.isNaN(_lastSnapPointLat);
		if (!eitherNaN) {
			float lastDistanceToFinal = _augmentedRoute.distanceToNextVertex(_lastSnapPointLon, _lastSnapPointLat, _snappedEdge);
			float currentDistanceToFinal = _augmentedRoute.distanceToNextVertex(_snapPointLon, _snapPointLat, _snappedEdge);
			if (currentDistanceToFinal > lastDistanceToFinal) {
				isGoingBackward = true;				
			}	
		}
		return isGoingBackward;
	}
	
	/**
	 * Essentially matching with the last route OR MOVING AWAY FROM THE NEXT VERTEX OF THE CURR EDGE.
	 * Say N consecutive.
	 * NB: This code is for "definitely" backward.
	 */
	private boolean isDefinitelyGoingBackward() {
		boolean isGoingBackward = false;
		
		// Edge ids are compared as route order: a snapped id lower than the last one counts as a
		// backward step.
		if ((_lastSnapEdge != -1 && _lastSnapEdge > _snappedEdge)
				|| isCurrentSnapPointMovingBackwards()) {				
			_backwardCount++;
			_backwardDistance += (float)MathUtil.distanceLatLongAccurate(_lastSnapPointLat, _lastSnapPointLon, 
					_snapPointLat, _snapPointLon);
			// Both limits must be reached: at least 4 consecutive backward steps summing to 25 or
			// more. A single forward step resets both.
			if (_backwardCount >= N_MIN_BACKWARDCOUNT && _backwardDistance >= BACKWARD_DISTANCE_THRESHOLD) {
				isGoingBackward = true;
			}							
		} else {
			_backwardCount = 0;
			_backwardDistance = 0;
			isGoingBackward = false;
		}
		return isGoingBackward;
	}	
	
	/**
	 * Updates the edge expected next.
	 * @param lon
	 * @param lat
	 */
	private void setExpectedEdgeAndNode(RtreeLookupResults rtreelookupresults, float lon, float lat) {
			/* Unless the preferred edge is the one right after the snapped edge, prefer the snapped edge,
			 * or the edge after it when we are close to the end of the snapped edge.
			 */
			if (_preferredEdge == -1  || (_preferredEdge-_snappedEdge != 1)) {
				_preferredEdge = _snappedEdge;
				float dist = _augmentedRoute.distanceToNextVertex(lon, lat, _preferredEdge);
				if (dist <= DISTANCE_THRESHOLD_TO_COMPLETE_EDGE) {
					_preferredEdge = _augmentedRoute.getNextEdgeId(_preferredEdge);
				}
			}
	}
	
	/**
	 * IRRESPECTIVE of whether going backward, we must pick an edge.
	 * 
	 */
	private void snapToEdge(RtreeLookupResults rtreelookupresults) {
		
		int n = rtreelookupresults.numresults;
		int matchingIndexPreferred = -1;
		boolean preferredEdgePresent = false;
		
		// Callers only call this when the lookup found at least one edge.
		if (n == 0) {
			throw new IllegalStateException("Should be called when at least one intersecting edge");
		}
		
		int idxToPick = 0;
		
		if (_lastSnapEdge != -1) {
			int lastSnapEdge = _lastSnapEdge;
			boolean lastSnapEdgePresent = false; 
			int matchingIndexLastSnapEdge = -1;
			
			
			/* Prefer the preferred edge, then the last snapped edge, else the first result */
			for (int i = 0; i < n; i++) {
				if (_preferredEdge == rtreelookupresults.edgeids[i]) {
					preferredEdgePresent = true;
					matchingIndexPreferred = i;
					break;
				} else if (lastSnapEdge == rtreelookupresults.edgeids[i]){
					lastSnapEdgePresent = true;
					matchingIndexLastSnapEdge = i;
				}
			}
			
			
			if (preferredEdgePresent) {
				idxToPick = matchingIndexPreferred;
			} else if (lastSnapEdgePresent) {
				idxToPick = matchingIndexLastSnapEdge;
			}		
			
			_snappedEdge = rtreelookupresults.edgeids[idxToPick];
			// Coordinates are interleaved lon/lat pairs, so for example result 1 is at [2] and
			// [3].
			_snapPointLon = rtreelookupresults.coordinates[idxToPick*2];
			_snapPointLat = rtreelookupresults.coordinates[idxToPick*2+1];

		} else { //No history of snapped edges yet
			// The flag is never set back, so the minimum-id pick happens once per instance. After
			// a reset the first result is taken instead.
			if (_pickMinimumIdIfNoHistory) {
				_pickMinimumIdIfNoHistory = false;
				int minId = Integer.MAX_VALUE;
				int minIndex = 0;
				for (int k = 0;k < n; k++) {
					if (rtreelookupresults.edgeids[k] < minId) {
						minId = rtreelookupresults.edgeids[k] ;
						minIndex = k;
					}
				}
				idxToPick = minIndex;
			} else {
				idxToPick = 0;
			}
			_snappedEdge = rtreelookupresults.edgeids[idxToPick];
			_snapPointLon = rtreelookupresults.coordinates[idxToPick*2];;
			_snapPointLat = rtreelookupresults.coordinates[idxToPick*2+1];
		}
	}
	
	/**
	 * Debug print of the candidate edges, the snapped edge and the preferred edge.
	 * @param rtreelookupresults
	 */	
	private void printSnappedEdge(RtreeLookupResults rtreelookupresults) {
		
		String s = "[";
		for (int i = 0, n = rtreelookupresults.numresults; i < n; i++) {
			s += "," + rtreelookupresults.edgeids[i];
		}
		s = s + "]";
		Dbg.println("PICKW:" + _snappedEdge + "," + s + _preferredEdge);	
	}
	
	/**
	 * Private method. Get the course value from the given location to the next assist poi.
	 * This is the bearing in degrees to next assist poi, NaN if not available.
	 * @param lon
	 * @param lat
	 * @return
	 */
	private float getBearingToNextAssistPoint(float lon, float lat) {
		
		if (!_computeBearingForThisRoute) {
			return Float.NaN;
		}
		
		// -1 means no assist poi is cached, for example after a reset or going off route.
		if (_assistPoiIndex == -1) {
			return Float.NaN;
		}
						
		PoiCollection coll = _augmentedRoute.getRouteAssistPoints();
		Poi poi = coll.elementAt(_assistPoiIndex);
		if (poi != null) {
			int zoom  = coll.getZoom();
			int tmpx, tmpy;
			// The poi x/y are compared with the position projected at the collection's zoom.
			// Without a zoom (-1) no bearing is given.
			if (zoom != -1) {
				ProjectionUtil.toMercXYCoords(lat, lon, zoom, _tmpints); 
				tmpx = _tmpints[0];
				tmpy = _tmpints[1];
				
				double course = BearingUtil.getCourseFromPosition(-tmpy, tmpx, -poi.getY(), poi.getX());
				return (float)(course);
			}
		}
		return Float.NaN;
	}
	
	private void updateBearingToNextAssistPoint(float lon, float lat) {
		_bearingToNextAssistPoint = getBearingToNextAssistPoint(lon, lat);
	}
	
	private void updateEtaToEnd() {
		long timeNow = System.currentTimeMillis();
		
		if ((timeNow - _lastTimeWhenEtaComputed) >= UPDATE_ETA_INTERVAL_IN_MILLIS ) {
			if (_assistPoiIndex != -1) {
				float distToEnd = _augmentedRoute.getDistanceFromEnd(_assistPoiIndex);
				// Remaining distance to the next assist point plus that point's distance from the
				// end, divided by the average speed. For example, (300 + 1700) / 5 gives 400.
				float distLeftToNAssistV = _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint;
				float distFromCurrentToEnd = distLeftToNAssistV + distToEnd;
				float averageSpeed = (float)(_rollingAverageCalculator.getAverage());
				
				
				// Below this speed the previous _timeToEnd is kept and the interval timer is not
				// restarted. It is -1 until the first computation.
				if (averageSpeed >= MINIMUM_SPEED_TO_UPDATE_ETA) {					
					_timeToEnd = (long)(double)(distFromCurrentToEnd / averageSpeed);
					_lastTimeWhenEtaComputed = timeNow;					
				}
			}
		}		
	}
	
	/**
	 * Update the the state variables used to update the listener of guidance information.
	 */
	private void updateAssistanceCache(float lon, float lat, boolean goingBackward) {
		if (_nextAssistPointIndex == -1) {
			setNextAssistPointFromScratch(lon, lat, _snappedEdge);
		} else {
			if (_snappedEdge != _lastSnapEdge) {
				setNextAssistPointFromScratch(lon, lat, _snappedEdge);
			} else {
				if (goingBackward) {
					// Moving backward shrinks the covered distance, so the remaining distance
					// grows.
					_distCoveredToNextAssistPoint -= _distToLastLoc;
				} else {
					_distCoveredToNextAssistPoint += _distToLastLoc;
				}
				
				/*
				 * Close to the next assist point, recompute the distance from scratch.
				 */
				if (_totalDistToNextAssistPoint - _distCoveredToNextAssistPoint <= THRESH_TO_COMPUTE_DIST_FROM_SCRATCH) {
					setNextAssistPointFromScratch(lon, lat, _snappedEdge);
				}
			}
		}
		updateBearingToNextAssistPoint(lon, lat);		
		updateEtaToEnd();
	}
		
	/**
	 * Initialize the cached variables to the most basic. Used on reset and when going off route.
	 */
	private void clearAssistanceCache() {
		_nextAssistPointIndex = -1;
		_assistPoiIndex = -1;
		_distCoveredToNextAssistPoint = 0;
		_totalDistToNextAssistPoint = Float.MAX_VALUE;			
		_bearingToNextAssistPoint = Float.NaN;
	}
	
	/*
	 * Whether or not this thread has been cancelled.
	 */
	private boolean getCancelled() {
		return _cancelled;
	}
		
	public void cancel() {
		_cancelled = true;
	} 
	
	/**
	 * Do the callback guidance from here.
	 */
	private void issueCallback(int stateOfCallback) {
		
		// Pausing suppresses only callbacks. States, caches and the ETA still advance.
		if (isAssistancePaused()) {
			return;
		}
		
		if (!getCancelled()) {
			if (_listener != null) {
				switch(stateOfCallback) {
				case GPS_SIGNAL_LOST:
					_listener.gpsSignalLost();
					break;
				case GOING_BACKWARDS:
					_listener.goingBackwardUpdate(_snappedEdge, _nextAssistPointIndex, _assistPoiIndex, _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint, _timeToEnd, _bearingToNextAssistPoint);
					break;
				case TEMPORARILY_OFF_ROUTE:
					_listener.offRouteUpdate(_lastSnapPointLon, _lastSnapPointLat);
					break;
				case GOING_FORWARD:
					_listener.goingForwardUpdate(_snappedEdge, _nextAssistPointIndex, _assistPoiIndex, _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint, _timeToEnd, _bearingToNextAssistPoint);
					break;
				}
			}
		}
	}
	
	private void prepareForAssistance(){};
	
	
	
	private void setUpDistToNextAssistPointFromScratch(float lon, float lat, int sourceVertexIdx, int nextAssistPointIdx) {
		_totalDistToNextAssistPoint = _augmentedRoute.distanceToAssistPointIndex(lon, lat, sourceVertexIdx, _nextAssistPointIndex);
		_distCoveredToNextAssistPoint= 0;			
	}
	
	/**
	 * Looks up the next assist point for the given edge and computes the distance to it.
	 * @param lon
	 * @param lat
	 * @param sourceVertexIdx
	 */
	private void setNextAssistPointFromScratch(float lon, float lat, int sourceVertexIdx) {
		_nextAssistPointIndex = _augmentedRoute.getNextAssistPointIndex(sourceVertexIdx);
		_assistPoiIndex = _augmentedRoute.getAssistPoiIndex(_nextAssistPointIndex);
		
		if (_nextAssistPointIndex == -1) {
			throw new IllegalStateException("Every source vertex index must a next assist point.");
		}
		setUpDistToNextAssistPointFromScratch(lon, lat, sourceVertexIdx, _nextAssistPointIndex);		
	}
	
	
	/**
	 * Single-slot handoff to the worker thread. A fix is accepted only when the slot is empty;
	 * otherwise false is returned and the fix is not stored. A signal-lost call never stores its
	 * fix and always returns true.
	 */
	public synchronized boolean setLonLatToAssist(float lon, float lat, float speed, boolean gpsSignalLost) {
		_gpsSignalLost = gpsSignalLost;
		if (_gpsSignalLost) {
			return true;
		}
		if (_latlonEmpty) {
			_nextlongitudetoprocess = lon;
			_nextlatitudetoprocess = lat;
			_nextspeedtoprocess = speed;
			_latlonEmpty = false;
			return true;			
		}
		return false;
	}
	
	/**
	 * Takes the pending location (lon, lat, speed) and the signal lost flag, if there is something to process.
	 * @param latlon
	 * @param gpsSignalLost
	 * @return
	 */
	public synchronized boolean getLonLatToAssist(float[] latlon, boolean[] gpsSignalLost) {
		// Signal lost takes priority over a pending fix and does not empty the slot. The flag
		// stays set until the next setLonLatToAssist call.
		gpsSignalLost[0] = _gpsSignalLost;
		if (_gpsSignalLost) {
			return true;
		}
		if (!_latlonEmpty) {
			// latlon needs room for three values: lon, lat and speed.
			latlon[0] = _nextlongitudetoprocess;
			latlon[1] = _nextlatitudetoprocess;
			latlon[2] = _nextspeedtoprocess;
			_latlonEmpty = true;
			return true;
		}
		return false;
	}
	
	/**
	 * This is the work function of the thread.
	 */
	public void execute() {
			
		Dbg.println("STARTING ASSISTANCE");
		// An interrupt during sleep is swallowed, so only cancel() ends this loop.
		while (!_cancelled) {
			if (getLonLatToAssist(_tmpfloats, _boolevents)) {
				getAssistanceStateBased(_tmpfloats[0], _tmpfloats[1], _tmpfloats[2], _boolevents[0]);
				Dbg.println("PROCESS");				
			} else {
				Dbg.println("SLEEP");
				try {
					Thread.sleep(TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS);
				} catch (InterruptedException ex) {
					/* devnull */
				}
			}
		}
	}	
	
	public void run() {
		execute();
	}
}
