/*
 * Turns AIS messages from the shared NMEA connection into vessel markers on the map, one per MMSI,
 * and shows a details dialog when a marker is tapped. startAis registers this object as a listener
 * and enables callbacks. Each message then passes through handleAisMessage and
 * addAisTargetToOverlay, which update the static-info cache, replace the vessel's marker, mark
 * long-silent vessels stale and evict the oldest entry past a cap. _aisTargetsOnMap, _markerToMmsi
 * and the marker group must change together. stopAis or a fatal connection error tears all three
 * down; pausing the activity only detaches the reader.
 */
package milator.aissupport;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class AisOverlayViewController implements NmeaConnectionManager.NmeaConnectionManagerDelegate, MarkerTapListener {
	
	/**
	 * Cap on cached static info. Entries are updated in place without a new put, so map order
	 * stays first-seen order and eviction drops the vessel first seen, not the one least recently
	 * heard.
	 */
	private static int MAX_STATIC_INFO_TO_TRACK = 1500;
	private boolean _callbacksEnabled = false;
	private LinkedHashMap<String, AisTargetStaticInfo> _aisTargetsStaticInfoMap =  null;  
	
	/**
	 * Insertion-ordered. Each fresh position removes and re-adds its key, so the first key is the
	 * target reported longest ago.
	 */
	private LinkedHashMap<String, AisTargetOverlay> _aisTargetsOnMap =  null;
	/**
	 * Reverse lookup from the marker pointer returned by MapView to the MMSI, used to resolve
	 * taps.
	 */
	private HashMap<Long, String> _markerToMmsi = null;
	private int MAX_TARGETS_TO_TRACK = 750;
	
	/**
	 * Zero means no marker group exists yet; one is created on the first position message.
	 */
	private long _aisMarkerGroup = 0;
	
	private MapView _mapView;
	
	NmeaConnectionManager _reader = null;
	private TrackListScreenNavigator _navigator;
	/**
	 * Run when the user cancels the connecting dialog: it detaches the reader and clears every
	 * marker and cache.
	 */
	private Cancellable _cancelConnectingToAis = new Cancellable() {
		@Override
		public void cancel() {
			disconnectFromAisAndRemoveGLObjects();
		}
	};
	
	private boolean _aisWasPaused = false; // use to track if we stopped ais on pause
	// so that we can start it again on resume
	
	private long _lastOldTargetIdentifyTime = 0;
	
	
	public AisOverlayViewController(TrackListScreenNavigator navigator)
	{
		_navigator = navigator;
		_mapView = _navigator.getContainerMapView().getMapView();
	}
	
	private void setEnableCallbacks(boolean enabled)
	{
		_callbacksEnabled = enabled;
	}
	
	/**
	 * Shares the object lock with onMarkerClick, readerIsAlive and removeGLObjects, so the maps
	 * are not changed during a tap lookup. Messages arriving after stopAisReader clears the flag
	 * are dropped.
	 */
	@Override
	public synchronized void handleAisMessage(AisMessage message) {	
		
		if (!_callbacksEnabled)
			return;
		addAisTargetToOverlay(message);
	}
	
	@Override
	public void handleNonAisMessage(Sentence m) {
	}

	/**
	 * Returns null both before any static info was cached and for an MMSI never seen.
	 */
	private AisTargetStaticInfo getAisTargetStaticInfo(AisMessage m)
	{
		if (_aisTargetsStaticInfoMap == null)
			return null;
		
		String mmsi = ""+ m.getUserId();
		if (_aisTargetsStaticInfoMap.containsKey(mmsi))
			return _aisTargetsStaticInfoMap.get(mmsi);
		else
			return null;
	}
	
	/**
	 * Creates the cache lazily. A known MMSI is updated in place. For a new one, the factory may
	 * return null, and then nothing is stored.
	 */
	private void updateStaticInfo(AisMessage  m)
	{
		if (_aisTargetsStaticInfoMap == null)
			_aisTargetsStaticInfoMap = new LinkedHashMap<String, AisTargetStaticInfo>();
		
		String mmsi = ""+ m.getUserId();
		if (_aisTargetsStaticInfoMap.containsKey(mmsi))
		{
			AisTargetStaticInfo eInfo = _aisTargetsStaticInfoMap.get(mmsi);
			eInfo.updateFromAisMessage(m);
		}
		else
		{
			AisTargetStaticInfo eInfo = AisTargetStaticInfo.AisTargetStaticInfoFromAisMessage(m);
			if (eInfo != null)
				_aisTargetsStaticInfoMap.put(mmsi, eInfo);
		}
		
		// At most one entry is added per call, so removing one first key brings the size back to
		// the cap, e.g. 1501 becomes 1500.
		if (_aisTargetsStaticInfoMap.size() > MAX_STATIC_INFO_TO_TRACK)
		{
			try
			{
			String oldestMmsi = _aisTargetsStaticInfoMap.keySet().iterator().next();
			
			_aisTargetsStaticInfoMap.remove(oldestMmsi);
			}
			catch(Exception e)
			{
				Dbg.println("AIS Static Info Illegal State:" + e.toString());
			}
		}
	}
	
	/**
	 * Static info is cached first, so a message without a valid position still updates it and only
	 * then returns.
	 */
	private void addAisTargetToOverlay(AisMessage  m)
	{
		// even if we decide not to draw the target, add it to the static info
		// map.
		updateStaticInfo(m);
		Position pos = m.getValidPosition();
		if (pos == null)
			return; // not a position message.

		if (_aisTargetsOnMap == null)
		{
			_aisTargetsOnMap = new LinkedHashMap<String, AisTargetOverlay>();
		}
		
		if (_markerToMmsi == null)
		{
			_markerToMmsi = new HashMap<Long, String>();
		}
		
		// The group is created once and reused. Taps on its markers come back to onMarkerClick,
		// and its markers rotate with the map.
		if (_aisMarkerGroup == 0)
		{
			_aisMarkerGroup = _mapView.makeAndAddMarkerGroup();
			_mapView.markerGroupSetTapCallback(_aisMarkerGroup, this);
			_mapView.markerGroupSetRotateWithMap(_aisMarkerGroup, true);
		 }
		
		String mmsi = ""+ m.getUserId();
	
		// if the target already exists on the map, remove it before re-adding.
		if (_aisTargetsOnMap.containsKey(mmsi))
		{
			removeMmsiFromOverlay(mmsi);
		}

		addMmsiToOverlay(mmsi, m, System.currentTimeMillis(), false);
		
		// Runs before eviction, so a stale check can also happen on the message that pushes the
		// count over the cap.
		identifyOldTargetsIfNecessary();

		// Only one target is evicted per message, the first key, meaning the least recently
		// reported vessel.
		if (_aisTargetsOnMap.size() > MAX_TARGETS_TO_TRACK)
		{
			try
			{
			String oldestMmsi = _aisTargetsOnMap.keySet().iterator().next();
			if (oldestMmsi != null)
				removeMmsiFromOverlay(oldestMmsi);
			}
			catch (Exception e)
			{
				Dbg.println("AIS Cache Illegal State:" + e.toString());
			}
		}
		
		Dbg.println("AIS MAP SIZE =" + _aisTargetsOnMap.size() + ", MARKER MAP SIZE=" + _markerToMmsi.size() + ", STATIC SIZE=" + _aisTargetsStaticInfoMap.size());
	}
	
	/**
	 * Creates a marker and registers it in both maps. lastUpdate and stale are passed through so a
	 * stale re-add keeps the original age.
	 */
	private void addMmsiToOverlay(String mmsi, AisMessage m, long lastUpdate, boolean stale)
	{
		Position pos = m.getValidPosition();
		if (pos == null)
			return;
		
		String iconPath = AisUtils.get_ais_target_icon_path(m, stale);
		int anchor = MapView.BOTTOM_CENTER;
		float targetDensity = AisUtils.get_ais_target_density(m, stale);
		float lon = (float)pos.getLongitude();
		float lat = (float)pos.getLatitude();
		// Stays 0 unless the message is a vessel position report with a valid true heading; course
		// over ground is not used.
		float headingOrAngle = 0;
		if (m instanceof IVesselPositionMessage)
		{
			IVesselPositionMessage vpm = (IVesselPositionMessage) m;
			if (vpm.isHeadingValid())
			{
				// heading over cog. look for true heading
				headingOrAngle = (float) vpm.getTrueHeading();
			}
		}
		// The returned pointer identifies the marker for removal and is the key for tap lookup.
		long    markerPtr = _mapView.addMarkerAtLonLat(_aisMarkerGroup, true, lon, lat, iconPath, true,  anchor, targetDensity, headingOrAngle);
		AisTargetOverlay tOverlay = new AisTargetOverlay(m, markerPtr, lastUpdate);

		// The count is taken before the put, so the map is recentered only when it was empty. A
		// stale re-add never recenters.
		int targetCount = _aisTargetsOnMap.size();
		// For a stale re-add the key already exists, so put replaces the value without moving it
		// in insertion order.
		_aisTargetsOnMap.put(mmsi, tOverlay);
		_markerToMmsi.put(new Long(markerPtr), mmsi);
		
		if (targetCount == 0 && !stale)
		{
			// this is the first target.
			// recenter the map to make it visible
			recenterMap(lon, lat);
		}
	}
	
	/**
	 * Expects mmsi to be present in _aisTargetsOnMap; both callers either check containsKey or
	 * take it from the key set.
	 */
	private void removeMmsiFromOverlay(String mmsi)
	{
		AisTargetOverlay tOverlay = _aisTargetsOnMap.get(mmsi);
		long markerPtr = tOverlay.markerPtr;
		Long markerKey = new Long(markerPtr);
		_mapView.removeMarker(_aisMarkerGroup, markerPtr, true);
		_markerToMmsi.remove(markerKey);
		_aisTargetsOnMap.remove(mmsi);
	}
	
	@Override
	public synchronized void onMarkerClick(long groupId, long markerPtr, int reason) {
		Long markerKey = new Long(markerPtr);
		String mmsi = _markerToMmsi.get(markerKey);
		if (mmsi != null)
		{
			AisTargetOverlay tOverlay = _aisTargetsOnMap.get(mmsi);
			if (tOverlay != null)
			{
				handleMarkerClick(tOverlay);
			}
		}
	}
	
	/**
	 * Resetting the group id to 0 makes the next position message create a fresh group. Each clear
	 * is wrapped because a map stays null until its first use.
	 */
	private synchronized void removeGLObjects()
	{
		if (_aisMarkerGroup != 0)
		{
			_mapView.removeMarkerGroup(_aisMarkerGroup);
			_aisMarkerGroup = 0;
		}
		
		try
		{
			_aisTargetsOnMap.clear();
		}
		catch(Exception e)
		{

		}
		
		try
		{
			_aisTargetsStaticInfoMap.clear();
		}
		catch(Exception e)
		{

		}
		
		try
		{
			_markerToMmsi.clear();
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * Casts the navigator context to Activity so the map move can be posted to the UI thread.
	 * Message handling reaches this from the reader's callbacks.
	 */
	private void recenterMap(final double longitude, final double latitude)
	{
		((Activity)_navigator.getContext()).runOnUiThread(new Runnable() {
			public void  run() 
			{
				// ok... the update to the screen map must be done from the UI thread!
				PostRecenterMap(longitude, latitude);
			}  
		});
	}
	
	private void PostRecenterMap(double longitude, double latitude)
	{
		_navigator.getContainerMapView().moveMapToLonLat(longitude, latitude);
	}
	
	/**
	 * The dialog is only shown when at least one key/value pair was produced for the target.
	 */
	private void handleMarkerClick(AisTargetOverlay tOverlay)
	{
		AisMessage aisMessage = tOverlay.aisMessage;
		// show details box
		Vector<Pair<String, String>> details = AisUtils.AisMessageToKeyValuePairs(aisMessage, getAisTargetStaticInfo(aisMessage), tOverlay);
		
		if (details.size() > 0)
		{
			ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _navigator.getContext();
			LayoutInflater li = a.getLayoutInflater();
			View view = li.inflate(R.layout.ais_target_details, null);
			ListView listView = (ListView)view.findViewById(R.id.list);
			KeyValueListAdapter adapter = new KeyValueListAdapter(a, details);
			listView.setAdapter(adapter);
			
			Button dismissButton = (Button)view.findViewById(R.id.dismiss_button);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) 
				{
					dismissAisTargetDetails();
				}
			});

			// The dialog must be prepared with the view before showDialog; dismissAisTargetDetails
			// removes that same managed dialog id.
			a.prepareDialogWithCustomView_1("AIS Target Details", view);
			a.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
		}

	}
	
	private void dismissAisTargetDetails()
	{
		try
		{
			ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _navigator.getContext();
			a.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
		}
		catch(Exception e)
		{
			
		}
	}
	
	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs()
	{
		return (ActivityWithBuiltInDialogs) _navigator.getContext();
	}
	
	private void giveErrorMessage(String s)
	{
		ActivityWithBuiltInDialogs a = getActivityWithBuiltInDialogs();
		a.prepareInfoDialog("Error", s, null);
		a.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);	
	}
	
	/**
	 * Calling this again while a reader is attached only logs. Callbacks are enabled after
	 * addListener, so messages that arrive in between are ignored.
	 */
	private void startAisConnection()
	{
		if (_reader != null)
		{
			Dbg.println("Already connected to AIS Server.");
		    return;
		}
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		
		// Put up a dialog that is cancellable to provide info on connection status
		showConnectingToAisDialog(prefs.getAisHostName(), prefs.getAisPort());
		
		_reader = NmeaConnectionManager.getInstance();
		
		_reader.addListener(this);
		setEnableCallbacks(true);
	}
	
	/**
	 * Non-fatal errors are ignored. On a fatal one the reader is stopped at once on the calling
	 * thread. The posted handler later runs disconnectFromAisAndRemoveGLObjects, whose own
	 * stopAisReader call finds _reader already null, and its try/catch absorbs the failure.
	 */
	@Override
	public void connectionError(boolean fatal, final String errorMessage) {
		if (fatal)
		{
			// UI updates must be done from the UI thread.
			getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
				public void  run() 
				{
					PostConnectionError(errorMessage);
				}  
			});
			stopAisReader();
		}
	}

		
	/**
	 * Only the first successful connection dismisses the connecting dialog; later reconnects
	 * change nothing on screen.
	 */
	@Override
	public void connectionSuccessful(boolean firstConnectionSuccessful) {
		if (firstConnectionSuccessful)
		{
			getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() {
				public void  run() 
				{
					PostConnectionSuccessful();
				}  
			});
		}
	}

	/**
	 * Lets stale marking happen even while no AIS messages arrive.
	 */
	@Override
	public synchronized void readerIsAlive() {
		// mark targets that have not been updated for too long as stale.
		identifyOldTargetsIfNecessary();
	}

	private void PostConnectionSuccessful()
	{
		removeConnectingToAisDialog();
	}
	

	private void PostConnectionError(String errString)
	{
		removeConnectingToAisDialog();
		giveErrorMessage(errString);
		disconnectFromAisAndRemoveGLObjects();
	}
	
	/**
	 * Callbacks are disabled before the listener is removed so any message still in flight is
	 * dropped. _reader is cleared even if removal throws.
	 */
	private void stopAisReader()
	{	
		try{
			setEnableCallbacks(false);
			_reader.removeListener(this);
		}
		catch(Exception e)
		{
			
		}
		_reader = null;
	}
	
	private void removeConnectingToAisDialog()
	{
		try{
			getActivityWithBuiltInDialogs().removeManagedDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		}
		catch (java.lang.Exception e)
		{
		} 
	}
	
	/**
	 * The dialog's cancel action runs _cancelConnectingToAis, which tears down the connection and
	 * all markers.
	 */
	private void showConnectingToAisDialog(String hostname, int port)
	{
		ActivityWithBuiltInDialogs a = getActivityWithBuiltInDialogs();
		a.prepareCancellableDialog("Connecting",
				"Please wait while we connect to " + hostname + ":" + port,
				_cancelConnectingToAis);
		a.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
	}

	/* Detaches from the NMEA reader, removes the "connecting" dialog */
	private void endAisConnection()
	{
		removeConnectingToAisDialog();
		stopAisReader();
	}
	
	/**
	 * Markers and caches are kept while paused; only the reader is detached. The flag is set only
	 * if a reader was attached, so resume does not start AIS that was off.
	 */
	public void  OnAisActivityPause()
	{
		if (_reader != null)
		{
			_aisWasPaused = true;
			endAisConnection();
		}
	}
	
	/**
	 * Restarting shows the connecting dialog again.
	 */
	public void  OnAisActivityResume()
	{
		if (_aisWasPaused)
		{
			_aisWasPaused = false;
			startAisConnection();
		}
	}
	
	boolean isAisOn()
	{
		return _reader != null;
	}
	
	void startAis()
	{
		startAisConnection();
	}
	
	/**
	 * Full teardown: reader and dialog first, then the marker group and all three maps.
	 */
	private void disconnectFromAisAndRemoveGLObjects()
	{
		endAisConnection();
		removeGLObjects();
	}
	
	void stopAis()
	{
		disconnectFromAisAndRemoveGLObjects();
	}

	/**
	 * Converts the preference from minutes to milliseconds; for example 2.5 minutes gives 150000
	 * ms.
	 */
	private long getTooOldTargetThresholdInMillis()
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		double targetLostThresholdInMinutes = prefs.getAisTargetLostThreshold();
		return (long) (targetLostThresholdInMinutes * 60 * 1000);
	}
	
	/**
	 * Collects stale targets first and changes markers only after the key-set loop ends. A stale
	 * target keeps its old lastUpdateTime, so each later check matches it again and rebuilds its
	 * stale marker.
	 */
	private void identifyTooOldTargets()
	{
		Vector<Pair<String, AisTargetOverlay> > mmsiToDelete = new Vector<Pair<String, AisTargetOverlay> >();
		
		try{
			long TOO_OLD_TARGET_THRESHOLD_IN_MS = getTooOldTargetThresholdInMillis();
			
			for (Iterator<String> iter = _aisTargetsOnMap.keySet().iterator(); iter.hasNext();)
			{
				String mmsi = iter.next();
				AisTargetOverlay tOverlay = _aisTargetsOnMap.get(mmsi);
				// With a 600000 ms threshold, a target last updated 700000 ms ago is collected and
				// one updated 500000 ms ago is not.
				if ((System.currentTimeMillis() - tOverlay.lastUpdateTime) >= TOO_OLD_TARGET_THRESHOLD_IN_MS)
				{
					mmsiToDelete.addElement(new Pair<String, AisTargetOverlay>(mmsi, tOverlay));
				}
			}
		}
		catch(Exception e)
		{
			Dbg.println("Exception during identificationloop." + e.toString());
		}
		
		try {
			int nElems = mmsiToDelete.size();
			for (int index = 0; index < nElems; ++index)
			{
				Pair<String, AisTargetOverlay> mToDelete = mmsiToDelete.elementAt(index);
				String mmsi = mToDelete.first;
				AisTargetOverlay tOverlay = mToDelete.second;
				// Only the marker is replaced; the entry keeps its place in insertion order.
				_mapView.removeMarker(_aisMarkerGroup, tOverlay.markerPtr, true);
				_markerToMmsi.remove(new Long(tOverlay.markerPtr));
				// Passing the original lastUpdateTime keeps the target's age, and stale=true
				// selects the stale icon and density and skips recentering.
				addMmsiToOverlay(mmsi, tOverlay.aisMessage, tOverlay.lastUpdateTime, true);
			}
		}
		catch(Exception e)
		{
			Dbg.println("Exception during markloop." + e.toString());
		}
	}
	
	/**
	 * The timestamp starts at 0, so the first call always checks. A 10 minute threshold gives a
	 * 300000 ms interval, and a threshold of 0 checks on every call.
	 */
	private void identifyOldTargetsIfNecessary()
	{
		// Check for stale targets at most once every half threshold.
		long checkIntervalInMillis = getTooOldTargetThresholdInMillis()/2;
		
		if ((System.currentTimeMillis() - _lastOldTargetIdentifyTime) >= checkIntervalInMillis)
		{
			identifyTooOldTargets();
			_lastOldTargetIdentifyTime = System.currentTimeMillis();
		}
	}
}
