/*
 * Runs the app's screen navigation as a ViewAnimator: screens such as the map, the day, map-name
 * and track lists, stats, waypoints, search, options and layers are created on first use, appended
 * as children tagged with their index, and shown through pushCurrentView and popCurrentView over a
 * ViewStack of those indices. List screens turn the user's checked rows into background jobs
 * (track deletes, track loading, analysis, waypoint saves, route loads and edits), each on its own
 * Thread behind a progress dialog. Their listener callbacks arrive off the UI thread and are
 * re-posted with runOnUiThread before any view is touched. One MapViewLayout is shared by all map
 * work, and Mapbox map readiness gates the resume and map-push steps, which onMapReady runs later
 * when the map is not ready yet. Route following and goto waypoint share a chain of permission
 * request, map expiry check and route preparation before assistance starts.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.aissupport.AisHelper;
import milator.aissupport.NmeaInstrumentsService;
import milator.analyzer.TrackAnalysisListener;
import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.appirater.Appirater;
import milator.appirater.FeatureFlag;
import milator.autosuggest.AutoSearchSuggestBuilder;
import milator.autosuggest.AutoSuggestOverlayController;
import milator.autosuggest.AutoSuggestSearchResultContainer;
import milator.globalarea.TileIntervals;
import milator.huntlayers.SelectLayersViewBuilder;
import milator.huntlayers.SelectStatesFromListBuilder;
import milator.legacysupport.CopyOldDataHelper;
import milator.map.CanvasPoint;
import milator.network.SearchResult;
import milator.periodicnotifs.PeriodicNotifClickHandler;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeassist.AugmentedRouteLoadListener;
import milator.routeassist.RouteAssistForTrackEntry;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.RouteDb;
import milator.routeimport.RouteDbOperation;
import milator.storage.CancellableTrackExporter;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.storage.TestTrackGenerator;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.storage.UniqueTrackLoaderListener;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.util.ViewStack;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.CancellableTrackExporterUtil;
import milator.view.CategoryPoiListAdapter;
import milator.view.DistanceOverlayLayer;
import milator.view.GotoWayPointHelper;
import milator.view.ImportFileUtil;
import milator.view.KeyVerificationUtil;
import milator.view.MapDownloadUtil;
import milator.view.MapViewParams;
import milator.view.MapnameListAdapter;
import milator.view.NearbyQuadsViewBuilder;
import milator.view.OptionsViewBuilder;
import milator.view.PoiAdapter;
import milator.view.R;
import milator.view.RouteAssistController;
import milator.view.RouteDbOperationUtil;
import milator.view.SearchQuadUtil;
import milator.view.SelectAreaOnMapViewBuilder;
import milator.view.StationEntryOverlayLayer;
import milator.view.StationsToShowOnMap;
import milator.view.StatsViewBuilder;
import milator.view.TestActivity;
import milator.view.TrackingController;
import milator.view.VectorBasedListAdapter;
import milator.view.WeatherCountryListActivity;

/** 
 *	@brief This is the core app UI manager.
 *	<br>This class is responsible for managing all core
 *  navigations between the views of the app.
 */


public class  TrackListScreenNavigator extends ViewAnimator implements
	    UniqueTrackLoaderListener, TrackAnalysisListener,
	    TestTrackGenerator.TestTrackGeneratorListener,
	    StorageOpListener, CancellablePoiDbOperListener,
	    CurrentLocationReceiver, TrackAnalysisBasicListener,
	    NearbyQuadsViewBuilder.NearbyQuadClickListener,
	    RouteDbOperationUtil.RouteDbOperationUtilClient, AugmentedRouteLoadListener,
	    EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
        MapExpiredHelper.MapExpiredHelperListener, GotoWayPointHelper.GotoWayPointHelperListener,
        MapDownloadUtil.MapDownloadUtilListener, OnMapReadyCallback
{
	/**
	 * The context also hosts every dialog: it is cast to ActivityWithBuiltInDialogs here and to
	 * TrackNavigatorActivity and HelloActivity elsewhere in this class, so it must be an activity
	 * that satisfies all three casts or those calls throw ClassCastException.
	 */
	public TrackListScreenNavigator(Context context) {
		super(context);
		mInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Kept so that dialogs, the window flags and the options menu can be reached without
		// casting getContext() again each time.
		_activity = (ActivityWithBuiltInDialogs)context;
		// Only the visible child is measured.
		setMeasureAllChildren(false);
	}

	/**
	 * 	@brief Get the map names list view.
	 * 
	 * @param editMode the view is in edit mode if this is true.
	 * @return the top most view.
	 */
	View getMapnameListView(boolean editMode) {
		// The adapter and its container are created only once and reused; later calls just rebuild
		// the adapter rows and switch between browse and edit mode, so repeated calls never add a
		// second copy of this screen to the animator.
		if (_resortNameAdapter == null) {
			Context context = getContext();
			_resortNameAdapter = new MapnameListAdapter(context, MapnameListAdapter.TRACKVIEW_MODE);
		}
		if (_resortNameViewContainer == null) {
			LayoutInflater inflater = getInflater();
			_resortNameViewContainer =  (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
			_resortNameView = (ListView) _resortNameViewContainer.findViewById(R.id.list);
			View emptyView = _resortNameViewContainer.findViewById(R.id.empty);
			_resortNameView.setEmptyView(emptyView);
			addNewView(_resortNameViewContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		// Browse mode: taps open the day list. The edit footer is removed first because a previous
		// edit-mode call may have added it, and setAdapter follows the footer change in both
		// branches, matching ListView's rule on older platform versions that footers be added
		// before an adapter is set.
		if (editMode == false) {
			_resortNameAdapter.setType(0);
			_resortNameAdapter.buildAdapter();
			_resortNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			View footer = getMapnameListViewEditFooter();			
			_resortNameView.removeFooterView(footer);
			_resortNameView.setAdapter(_resortNameAdapter);
			_resortNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					MapnameClickBody((ListView) parent, v, position, id);					
				}
			});
		}
		else {
			// Edit mode: rows become checkable with multiple choice, the Delete/Cancel footer is
			// attached and row taps stop navigating; isEditMapNamesMode later reads this choice
			// mode back to tell which state the list is in.
			_resortNameAdapter.setType(2);
			_resortNameAdapter.buildAdapter();
			_resortNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			View footer = getMapnameListViewEditFooter();
			_resortNameView.addFooterView(footer);
			_resortNameView.setAdapter(_resortNameAdapter);
			_resortNameView.setOnItemClickListener(null);
		}

		return _resortNameViewContainer;
	}

	/**
	 * Any non-null row opens the day list in browse mode. The tag read from the returned view is
	 * the child index assigned by addNewView, which is what pushCurrentView expects; a view
	 * without a tag is not pushed.
	 */
	public void MapnameClickBody(ListView parent, View v, int position, long id) {
		Object o = parent.getAdapter().getItem(position);
		if (o != null) {
			Pair p = (Pair) o;
			String mapKey = (String) p.first;
			String mapName = (String) p.second;

			View view = getDaynameView(false); // false -> don't go to edit mode.
			Integer tag = (Integer) view.getTag();
			if (tag != null)
				pushCurrentView(tag);		
		}
	}
	
	/**
	 * Inflated once and kept, so getMapnameListView adds and removes this same view instance
	 * whenever it toggles edit mode.
	 */
	View getMapnameListViewEditFooter() {
		if (_footerMapNameEdit == null) {
			_footerMapNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons,null);
			
			Button b = (Button) _footerMapNameEdit.findViewById(R.id.leftButton);
			b.setText("Delete");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedMapTracks();
				}
			});
			b = (Button) _footerMapNameEdit.findViewById(R.id.rightButton);
			b.setText("Cancel");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelEditMapTracksMode();					
				}
			});
		}
		return _footerMapNameEdit;
	}

	private View _footerMapNameEdit = null;
	
	private StorageOpWorker _storageWorker = null;

	/**
	 * Deletes the tracks of every checked map on a worker thread, using each row's Pair.first as
	 * the map key. The field is cleared first, so if nothing is checked a late result from an
	 * earlier delete finds it null and is ignored; an empty selection shows an info dialog and
	 * starts nothing.
	 */
	private void deleteSelectedMapTracks() {
		_storageWorker = null;
		int count = _resortNameAdapter.getCount();		
		Vector mapNames = new Vector();
		// Adapter index i is used directly as the list position because this list has no header
		// views; its only extra view is the footer after the rows.
		for (int i = 0; i < count; ++i) {
			if (_resortNameView.isItemChecked(i)) {
				Pair p = (Pair)_resortNameAdapter.getItem(i);
				String mapKey = (String) p.first;
				mapNames.addElement(mapKey);
			}
		}

		if (mapNames.size() == 0) {
			String mesg = "Please select maps whose tracks you want to delete.";
			String title = "Select maps";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}
		
		// The non-cancellable progress dialog stays up until PostDeleteAllTracksForMapsBody
		// dismisses it, so the user cannot start another action while the delete runs.
		_activity.prepareNonCancellableProgressDialog("Deleting tracks for selected maps.",
		    		              "Please wait while we delete all tracks for  the selected maps...");
		_activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);

		// The worker keeps a reference to this object and reports back through operationDone from
		// its own thread.
		_storageWorker = new StorageOpWorker(this, StorageOpWorker.DELETE_ALL_TRACKS_FOR_MAPS);
		_storageWorker.setDeleteAllTracksForMapsArgs(mapNames);
		Thread thread = new Thread(_storageWorker);
		thread.start();
		
		return ;
	}
	
	/**
	 * Runs on the worker thread; the handling is re-posted to the UI thread and routed by
	 * operation type. Map and day deletes share _storageWorker, so starting a second delete before
	 * the first reports replaces the field that both result handlers check.
	 */
	@Override
	public void operationDone(int operationType, boolean err, String errStr) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (operationType == StorageOpWorker.DELETE_ALL_TRACKS_FOR_MAPS)
					PostDeleteAllTracksForMapsBody(operationType, err, errStr);
				else if (operationType == StorageOpWorker.DELETE_ALL_TRACKS_FOR_DAYS)
					PostDeleteAllTracksForDaysBody(operationType, err, errStr);					
			};
		});
	}
	
	/**
	 * Ignores a result when no worker is pending, otherwise consumes the worker, closes the
	 * progress dialog, shows success or the worker's error text and returns the list to browse
	 * mode.
	 */
	private void PostDeleteAllTracksForMapsBody(int operationType, boolean err, String errStr) {
		if (_storageWorker == null)
			return ;
		_storageWorker = null;
		
		// dismissDialog throws when no dialog with that id is showing, so the exception is
		// swallowed to let the result still be reported.
		try {_activity.dismissDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);} catch (Exception e) {}

		String mesg = "";
		String title;
		if (err == false) {
			title = "Deletion successful";
			mesg = "Tracks for selected maps deleted successfully.";
		}
		else {
			title = "Deletion failed";
			mesg = errStr; 
		}

		_activity.prepareInfoDialog(title, mesg, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		
		// editMapNamesAction toggles, so this leaves edit mode only because the list is still in
		// edit mode here; if the map-name list is no longer the displayed screen, the call does
		// nothing.
		cancelEditMapTracksMode();		
	}

	private void cancelEditMapTracksMode() {
		editMapNamesAction();
	}

	/**
	 * Both values are stored as one Pair; startGpsTracking, startAutoFollow, stopAutoFollow and
	 * startRouteAssistance read _currMap.first and .second directly, so this or showMapView must
	 * have run before them.
	 */
	public void setRegionName(String mapKey, String mapName) {
		_currMap = new Pair(mapKey, mapName);
	}

	/**
	 * Return the current mode of the mapnames view.
	 * @return true if in edit mode; false otherwise.
	 */
	public boolean isEditMapNamesMode() {
		// Edit mode is inferred from the list's choice mode: anything other than CHOICE_MODE_NONE
		// counts as editing, and before the list has been built the answer is false.
		boolean editMode = false;
		if (_resortNameView != null)
			editMode = (_resortNameView.getChoiceMode() != ListView.CHOICE_MODE_NONE) ? true : false;

		return editMode;
	}

	/**
	 * 	@brief The action routine for edit map names action.
	 * 
	 */
	public void editMapNamesAction() {
		// Acts only while the map-name list is the displayed screen; it then rebuilds the same
		// list in the opposite mode.
		if (getCurrentViewType() != MAP_NAMES_VIEW_TYPE)
			return ;

		if (isEditMapNamesMode() == true)
			getMapnameListView(false);
		else
			getMapnameListView(true);
	}

	/**
	 * 	@brief Get and build the view where the available days are listed.
	 * 
	 * @param editMode if true, then move it to edit mode. 
	 * @return the top-most picture for this view.
	 */
	View getDaynameView(boolean editMode) {
		// The day adapter is emptied and refilled from TrackStore on every call, so the list
		// reflects deletions made since the last visit. A read failure is reported as a toast and
		// leaves whatever rows were added before the failure.
		Context context = getContext();
		if (_dayNameAdapter == null) {
			_dayNameAdapter = new VectorBasedListAdapter(context);
		}
		
		_dayNameAdapter.removeAllElements();
		
		TrackStore store = TrackStore.getInstance();
		try {
			Vector dayEntries = store.getDayEntries("");
			for (Enumeration e = dayEntries.elements(); e.hasMoreElements();) {
				TrackStore.DayEntry de = (TrackStore.DayEntry)e.nextElement();
				DaynameListElement element = new DaynameListElement(de);
				_dayNameAdapter.addElement(element);
			}
			
		} catch (Exception e) {			
			Toast.makeText(context, "Error getting tracks:" + e.toString(), Toast.LENGTH_LONG).show();
		}

		// The container, list and empty view are created and added to the animator only on the
		// first call; later calls reuse them.
		if (_dayNameContainerView == null) {
			_dayNameContainerView = (FrameLayout) getInflater().inflate(R.layout.list_view_empty_in_frame, null);
			_dayNameView = (ListView) _dayNameContainerView.findViewById(R.id.list);
			View emptyView = _dayNameContainerView.findViewById(R.id.empty);
			_dayNameView.setEmptyView(emptyView);
			addNewView(_dayNameContainerView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		// Same mode switch as the map-name list: plain taps drill into a day's tracks, while edit
		// mode adds the Delete/Cancel footer, multi-selection and no tap handler.
		if (editMode == false) {
			_dayNameAdapter.setType(0);
			_dayNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			View q = getDaynameListViewEditFooter();
			_dayNameView.removeFooterView(q);
			_dayNameView.setAdapter(_dayNameAdapter);
			_dayNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					DaynameClickBody((ListView) parent, v, position, id);
				}
			});
		}
		else {
			_dayNameAdapter.setType(2);
			_dayNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			View q = getDaynameListViewEditFooter();
			_dayNameView.addFooterView(q);
			_dayNameView.setAdapter(_dayNameAdapter);
			_dayNameView.setOnItemClickListener(null);
		}
			
		return _dayNameContainerView;
	}

	View getDaynameListViewEditFooter() {
		if (_footerDayNameEdit == null) {
			_footerDayNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons,null);
			
			Button b = (Button) _footerDayNameEdit.findViewById(R.id.leftButton);
			b.setText("Delete");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					deleteSelectedDayNames();
				}
			});
			b = (Button) _footerDayNameEdit.findViewById(R.id.rightButton);
			b.setText("Cancel");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelEditDayNamesMode();					
				}
			});
		}
		return _footerDayNameEdit;
	}

	/**
	 * Collects the DayEntry of each checked row and deletes its tracks on a worker thread. As with
	 * maps, the list has no header so positions equal adapter indices, an empty selection only
	 * shows a dialog, and the shared _storageWorker field guards the result handler.
	 */
	private	void deleteSelectedDayNames() {
		_storageWorker = null;
		int count = _dayNameAdapter.getCount();		
		Vector dayList = new Vector();
		for (int i = 0; i < count; ++i) {
			if (_dayNameView.isItemChecked(i)) {
				DaynameListElement d = (DaynameListElement)_dayNameAdapter.getItem(i);
				TrackStore.DayEntry dayEntry = d.getDayEntry();
				dayList.addElement(dayEntry);
			}
		}

		if (dayList.size() == 0) {
			String mesg = "Please select days whose tracks you want to delete.";
			String title = "Select days";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);			
			return ;
		}

		_activity.prepareNonCancellableProgressDialog("Deleting tracks for selected days.",
	              							"Please wait while we delete all tracks for  the selected days...");
		_activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
		
		_storageWorker = new StorageOpWorker(this, StorageOpWorker.DELETE_ALL_TRACKS_FOR_DAYS);
		_storageWorker.setDeleteAllTracksForDaysArgs(dayList);
		Thread thread = new Thread(_storageWorker);
		thread.start();
	}
	
	/**
	 * Mirrors the map-name result handler for days: a result with no pending worker is ignored,
	 * otherwise progress is closed, success or the worker's error text is shown and the day list
	 * returns to browse mode.
	 */
	private void PostDeleteAllTracksForDaysBody(int operationType, boolean err, String errStr) {
		if (_storageWorker == null)
			return ;
		_storageWorker = null;
		String mesg = "";
		String title;
		
		try {_activity.dismissDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);} catch (Exception e) {}
		
		if (err == false) {
			title = "Deletion successful";
			mesg = "Tracks for selected days deleted successfully.";
		}
		else {
			title = "Deletion failed";
			mesg = errStr;
		}

		_activity.prepareInfoDialog(title, mesg, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);		
		cancelEditDayNamesMode();		
	}
	
	private void cancelEditDayNamesMode() {
		editDayNamesAction();
		
	}

	/**
	 * 	@brief The action routine for edit days action.
	 * 
	 */
	public void editDayNamesAction() {
		// Toggles the day list between browse and edit, and only while the day list is the
		// displayed screen.
		if (getCurrentViewType() != DAY_NAMES_VIEW_TYPE)
			return ;

		if (isEditDayNamesMode() == true)
			getDaynameView(false);
		else
			getDaynameView(true);
	}

	/**
	 * Same rule as isEditMapNamesMode: any choice mode other than none counts as editing, and
	 * false is returned before the day list exists.
	 */
	public boolean isEditDayNamesMode() {
		boolean editMode = false;
		if (_dayNameView != null)
			editMode = (_dayNameView.getChoiceMode() != ListView.CHOICE_MODE_NONE) ? true : false;

		return editMode;
	}

	/**
	 * 	@brief Called after tapping on a day name in the day names view.
	 * 
	 * @param parent CANNOT BE NULL.
	 * @param v
	 * @param position
	 * @param id
	 */
	public void DaynameClickBody(ListView parent, View v, int position, long id) {
		// Opens the tapped day's tracks in TRACK_MODE and pushes that list; getTracknameListView
		// stores the day entry so postOperBuildView can reread the same day after a delete.
		Object o = parent.getAdapter().getItem(position);
		if (o != null) {
			DaynameListElement d = (DaynameListElement)o;
			TrackStore.DayEntry dayEntry = d.getDayEntry();
			ListView view = getTracknameListView(TRACK_MODE, dayEntry);
			Integer tag = (Integer) view.getTag();
			if (tag != null)
				pushCurrentView(tag);
		 }
	}

	/**
	 * 	@brief The track names view in Track Mode, or the Routes list in Routes mode.
	 * 
	 */
	private final static int TRACK_MODE = 0;
	private final static int ROUTE_MODE = 1;
	private final static int UNKNOWN_MODE = -1;
	/**
	 * Starts as UNKNOWN_MODE and is set by each getTracknameListView call; getCurrentViewType, the
	 * delete and reverse actions, postOperBuildView and sortRoutesAction all branch on it.
	 */
	private int _trackNameViewMode = UNKNOWN_MODE;
	/**
	 * The day entry corresponding to tracks whose names are currently
	 * displayed in _trackNameView.
	 */
	private TrackStore.DayEntry _currDayEntry = null;
	
	/**
	 * Refills the shared adapter with one row per track of the day. A null day entry is turned
	 * into an IOException so it takes the same toast path as a store failure, which leaves the
	 * list empty.
	 */
	void readTrackListTrackMode(TrackStore.DayEntry dayEntry) {
		Context context = getContext();
		_trackNameAdapter.removeAllElements();
		TrackStore store = TrackStore.getInstance();
		try {
			if (dayEntry == null)
				throw new IOException("DayEntry should be set before reading track list.");
			Vector trackEntries = dayEntry.getTrackEntries();
			for (Enumeration e = trackEntries.elements(); e.hasMoreElements();) {
				TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)e.nextElement();
				TracknameListElement element = new TracknameListElement(trackEntry);
				_trackNameAdapter.addElement(element);
			}
			
		} catch (Exception e) {
			Toast.makeText(context, "Error opening store: " + e.toString(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 	@brief Read the list of routes into the adapater used for track names view.
	 * 
	 */
	void readTrackListRouteMode() {
		Context context = getContext();
		_trackNameAdapter.removeAllElements();
		try {
			// Each element is a Pair of a key and an entry name; the row stores both strings and
			// asks RouteDb for the TrackEntry only when one is needed.
			Enumeration e = RouteDb.getInstance().importedTrackKeys();
			while (e.hasMoreElements()) {
				Pair p = (Pair)(e.nextElement());
				String trackKey = (String)p.first;
				String trackEntryKey = (String)p.second;
					
				ImportedTracknameListElement element =
					new ImportedTracknameListElement(trackKey, trackEntryKey);
				_trackNameAdapter.addElement(element);
			}
			
		} catch (Exception e) {
			Toast.makeText(context, "Error opening store: " + e.toString(), Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * 	@brief Get the track names list view.
	 * 
	 * @param mode either TRACK_MODE or ROUTE_MODE.
	 * @param currDayEntry
	 * @return the top most view for track names.
	 */
	ListView getTracknameListView(int mode, TrackStore.DayEntry currDayEntry) {
		// Mode and day entry are stored before anything else because the actions run later from
		// this screen read them to decide what they operate on.
		_trackNameViewMode = mode;
		_currDayEntry = currDayEntry;
		
		Context context = getContext();

		// Both modes share this one adapter and list, and the adapter type is set only once, so
		// switching modes just replaces the rows.
		if (_trackNameAdapter == null) {
			_trackNameAdapter = new VectorBasedListAdapter(context);
			_trackNameAdapter.setType(2);
		}

		if (mode == TRACK_MODE)
			readTrackListTrackMode(currDayEntry);
		else if (mode == ROUTE_MODE)
			readTrackListRouteMode();
		
		//Track view is already existing.
		if (_trackNameView != null) {
			_trackNameView.setAdapter(_trackNameAdapter);
			// The footer holds the route-follow button; INVISIBLE rather than GONE keeps its space
			// in the list when tracks are shown.
			View footerTrack = getTrackViewFooter(_trackNameView);

			// The footer is only shown for routes.
			if (mode == ROUTE_MODE)
				footerTrack.setVisibility(View.VISIBLE);
			else
				footerTrack.setVisibility(View.INVISIBLE);
			return _trackNameView;
		}
		
		// First call only: the list is built with multiple choice from the start, a header with
		// select-all and the Play/View/Stats buttons, and a footer whose first button starts route
		// following.
		_trackNameView = new ListView(context);
		_trackNameView.setItemsCanFocus(false);
		_trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		View headerTrack = getTrackViewHeader(_trackNameView);
		// getTrackViewHeader assigns _selectAll, which is why the header is fetched before this
		// listener is attached. Any change of the box, including one made in code, sets every row
		// to the box's state.
		_selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				selectAllAction();				
			}
		});
			
		// The header takes list position 0, so every selection loop over this list adds
		// getHeaderViewsCount() to the adapter index; with one header, adapter item 2 is checked
		// at list position 3.
		_trackNameView.addHeaderView(headerTrack);

		// add footer
		View footerTrack = getTrackViewFooter(_trackNameView);
		if (mode == ROUTE_MODE)
			footerTrack.setVisibility(View.VISIBLE);
		else
			footerTrack.setVisibility(View.INVISIBLE);
		_trackNameView.addFooterView(footerTrack);

		// The three header buttons each act on the rows currently checked, so they can be pressed
		// in any order and repeated.
		Button playSelected = (Button) headerTrack.findViewById(R.id.playButton);
		Button viewSelected = (Button) headerTrack.findViewById(R.id.viewButton);
		Button statsSelected = (Button) headerTrack.findViewById(R.id.statsButton);
		
		playSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAction();
				}
		});

	    viewSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewAction();
				}
	    	});

	    statsSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statsAction();
				}
	    	});

	    
	    if (footerTrack != null) {
	    	// The footer's first button starts route following for the checked route; since the
	    	// footer is visible only in ROUTE_MODE, it is reachable only from the route list.
	    	Button b = (Button) footerTrack.findViewById(R.id.firstButton);
	    	b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					followRouteAction();					
				}
			});	    	
	    }
	    // The list is added to the animator before its adapter is set; the tag that addNewView
	    // sets is what callers read to push this screen.
	    addNewView(_trackNameView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));

		_trackNameView.setAdapter(_trackNameAdapter);

		return _trackNameView;
	}

	private boolean mapExists(String mapKey) {
		MapDb mdb = MapDb.getInstance();
		return mdb.mapExists(mapKey);
	}
	
	/**
	 * Returns the first key of MapDb's enumeration paired with the first element of its properties
	 * as the name, or null when MapDb holds no keys; which map comes first depends on MapDb's
	 * enumeration order.
	 */
	public Pair getAnyMapPairToShow() {
		MapDb mdb = MapDb.getInstance();
		Enumeration e = mdb.keys();
		Pair retval = null;
		if (e.hasMoreElements()) {
			String mapKey = (String)e.nextElement();
			String mapName = (String)(mdb.getMapProperties(mapKey).first);
			retval = new Pair(mapKey, mapName);
		}
		
		return retval;
	}

	/**
	 * @brief Do the view action.
	 * 
	 */

	public void viewAction() {
		// Builds one loader for all checked tracks. The map view is created on the first checked
		// track, before the loader, and the loader then runs on a new thread under a cancellable
		// dialog; with nothing checked an info dialog asks for a selection instead.
		_cut = null;
		Context context = getContext();
		String mapKey = getCurrMapKey();
		int tracklistCount = _trackNameAdapter.getCount();

		int headerCount = _trackNameView.getHeaderViewsCount();
		for (int i = 0; i < tracklistCount; ++i) {
			// List positions are offset past the header, so adapter item i is tested at position i
			// plus the header count.
			if (_trackNameView.isItemChecked(i+headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					TrackStore.TrackEntry trackEntry = d.getTrackEntry();
					if (_cut == null) {
						getContainerMapView(mapKey);
						_cut = new CancellableUniqueTrackLoader(null, this,
						    mapKey, true, true);
					}
					_cut.addTrackEntry(trackEntry);
				}
			}
		}

		// The same loader object is given to the cancellable dialog and to the thread, so
		// cancelling the dialog acts on the running load.
		if (_cut != null) {
			TrackNavigatorActivity tna = (TrackNavigatorActivity)context;
			tna.prepareCancellableDialog("Loading Tracks",
					"Loading selected tracks.....", _cut);
			tna.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			Thread thread;					
			thread = new Thread(_cut);
			thread.start();
			return ;
		}
		else {
			TrackNavigatorActivity tna = (TrackNavigatorActivity)getContext();
			tna.prepareInfoDialog("Select Tracks", "Please select tracks to view.", null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}	
	}

	/**
	 * Carries the error flag and text so popAllScreensAfterTrackLoad can be run later as a
	 * Runnable.
	 */
	private class ScreenPopper implements Runnable {
		ScreenPopper(boolean err, String errStr) {_err = err; _errStr = errStr;}
		public void run() {
			popAllScreensAfterTrackLoad(_err, _errStr);
		}
		boolean _err;
		String _errStr;
	}
	/**
	 * Closes the loading dialog; on error shows the message and stays on the list, otherwise
	 * pushes the map screen on top of the view stack.
	 */
	private void popAllScreensAfterTrackLoad(boolean err,
	                                        String errStr) {
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		try {tna.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}
		if (err) {
			tna.prepareInfoDialog("Error", errStr, null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);			
		}
		else {
			String mapKey = getCurrMapKey();
			MapViewLayout mvl = getContainerMapView(mapKey);
			Integer tag = (Integer)mvl.getTag();
			if (tag != null)
				pushCurrentView(tag.intValue());

			return ;
		}

	}

	/**
	 * Pending track loader: set by viewAction and cleared by its callback or by a pause, which is
	 * the field cancelBackgroundThreads checks to decide whether a load is running.
	 */
	CancellableUniqueTrackLoader _cut = null;
	private RouteDbOperationUtil _rdboutil = null;
	
	@Override
	public void allUniqueTracksLoaded(EdgeUniqueTrack eut, boolean err,
			                                  String errStr) {
	}

	/**
	 * Arrives on the loader thread. _cut is cleared here so a later pause no longer treats the
	 * load as running, and the result is handed to the UI thread.
	 */
	@Override
	public void allUniqueTracksLoadedIntoArray(Vector eutV, boolean err,
		                                       String errStr) {
		Activity activity = (Activity)getContext();
		_cut = null;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostUniqueTrackLoad(eutV, err, errStr);
			}
		});
	}

	/** All tracks loaded.
	 * Called on the UI thread.
	 * 
	 * @param eutV
	 * @param err
	 * @param errStr
	 */
	public void PostUniqueTrackLoad(Vector eutV, boolean err,
		                            String errStr) {
		// On success with results, centres the map on the first track's start node at that track's
		// zoom and adds every loaded track; an empty vector adds nothing and leaves the map where
		// it was. popAllScreensAfterTrackLoad runs in every case, errors included.
		if (err == false && eutV != null) {
			String mapKey = getCurrMapKey();
			MapViewLayout mvl = getContainerMapView(mapKey);
			if (eutV.size() > 0) {
				EdgeUniqueTrack eut = (EdgeUniqueTrack)eutV.elementAt(0);
				CanvasPoint start = eut.getStartNode();
				int zoom = eut.getZoom();
				if (start != null)
					mvl.moveMapTo(start, zoom);
			}

			mvl.addEdgeUniqueTrackArray(eutV);
		}
		popAllScreensAfterTrackLoad(err, errStr);
	}

	/**
	 * 	@brief Do the 'Play' action.
	 * 
	 */
	public void playAction() {
		// Queues every segment of every checked track for animation. A segment read failure shows
		// an error dialog for that track but the loop continues, so later tracks are still queued;
		// animation starts and the map is pushed only when at least one segment was added.
		MapViewLayout mvl = getContainerMapView();
		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
		boolean trackAdded = false;
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i+headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					TrackStore.TrackEntry trackEntry = d.getTrackEntry();
					Vector trackStoreEntryVector;
					try {
						trackStoreEntryVector = trackEntry.getTrackSegmentEntries();
						for (Enumeration e = trackStoreEntryVector.elements(); e.hasMoreElements();) {
							TrackStore.TrackStoreEntry tse = (TrackStore.TrackStoreEntry)e.nextElement();
							mvl.addTrackStoreEntryToAnimate(tse);
							trackAdded = true;
						}
					} catch (Exception e) {
						String errStr = "Error getting segments for track " + trackEntry.getName();
						TrackNavigatorActivity tna = (TrackNavigatorActivity)getContext();
						tna.prepareInfoDialog("Error", errStr, null);
						tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
					}
				}
			}
		}
		if (trackAdded == true) {
			mvl.startAnimation();
			Integer tag = (Integer) mvl.getTag();
			if (tag != null)
				pushCurrentView(tag);
			return ;
		}
		else {
			TrackNavigatorActivity tna = (TrackNavigatorActivity)getContext();
			tna.prepareInfoDialog("Select Tracks", "Please select tracks to play.", null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}
	}

	/**
	 * Collects the checked TrackEntry objects with the header offset and hands them to
	 * RouteDbOperationUtil: own tracks in TRACK_MODE, imported routes in ROUTE_MODE. The util
	 * reports through postOperBuildView, and the kept reference lets cancelBackgroundThreads pause
	 * it.
	 */
	public void deleteSpecificTracksAction() {
		_rdboutil = null;
		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
			
		Vector arrayList = new Vector();
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i + headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					TrackStore.TrackEntry trackEntry = d.getTrackEntry();
					arrayList.addElement(trackEntry);
				}
			}
		}

		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		_rdboutil = new RouteDbOperationUtil(activity, this);
		if (_trackNameViewMode == TRACK_MODE)
			_rdboutil.deleteMyTracks(arrayList);
		else if (_trackNameViewMode == ROUTE_MODE)
			_rdboutil.deleteImportedRoutes(arrayList);
	}
	
	/**
	 * Accepts one checked row only: the loop stops on the second checked entry and a dialog asks
	 * for a single item. Otherwise the one entry found, or null when nothing is checked, is passed
	 * to rename.
	 */
	public void renameSpecificRoutesAction() {
		_rdboutil = null;
		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
		TrackStore.TrackEntry listedEntry = null;
		boolean multipleNames = false;
		Vector renamedUrlNames = new Vector();
		
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i + headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					if (listedEntry != null) {
						multipleNames = true;
						break;
					}
					listedEntry = d.getTrackEntry();
				}
			}
		}

		// Exit if multiple names are given.
		if (multipleNames == true) {
			String title = "Multiple items selected";
			String msg = "Please select specific item to rename.";
				
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}

		_rdboutil = new RouteDbOperationUtil(_activity, this);
		_rdboutil.rename(listedEntry);		
	}
	
	/**
	 * Same collection as the delete action, but the entries are reversed; the list mode selects
	 * own tracks or imported routes.
	 */
	public void reverseSpecificTracksAction() {
		_rdboutil = null;
		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
		
		Vector arrayList = new Vector();
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i + headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					TrackStore.TrackEntry trackEntry = d.getTrackEntry();
					arrayList.addElement(trackEntry);
				}
			}
		}

		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		_rdboutil = new RouteDbOperationUtil(activity, this);
		if (_trackNameViewMode == TRACK_MODE)
			_rdboutil.reverseMyTracks(arrayList);
		else if (_trackNameViewMode == ROUTE_MODE)
			_rdboutil.reverseImportedRoutes(arrayList);
		
	}

	/**
	 * Refreshes the list the operation changed. After deleting own tracks the remembered day is
	 * reread only if one is set; after deleting, renaming or reversing imported routes the route
	 * list is reread; other types leave the screen unchanged.
	 */
	@Override
	public void postOperBuildView(int operationType) {
		_rdboutil = null;
		/** After an operation on my tracks, refresh the track view. */
		if (operationType == RouteDbOperation.DELETE_MY_TRACK) {
			if (_currDayEntry != null)
				getTracknameListView(TRACK_MODE, _currDayEntry);
		}
		/** After an operation on imported routes, refresh the route view. */
		else if (operationType == RouteDbOperation.DELETE_IMPORTED_ROUTE ||
				 operationType == RouteDbOperation.RENAME_IMPORTED_ROUTE ||
				 operationType == RouteDbOperation.REVERSE_IMPORTED_ROUTE) {
			getTracknameListView(ROUTE_MODE, null);
		}		
	}
	
	/**
	 * 	@brief Do the stats action.
	 * 
	 */
	public void statsAction() {
		// statsAction, reanalyzeAction, summaryAction and showCurrentStatsAction differ only in
		// the three flags they pass to showAnalysis: summary mode, forced re-analysis, or just the
		// track being recorded.
		boolean createSummary = false;
		boolean forceReAnalyze = false;
		boolean onlyTrackInProgress = false;
		
		showAnalysis(createSummary, forceReAnalyze, onlyTrackInProgress);
	}

	public void reanalyzeAction() {
		boolean createSummary = false;
		boolean forceReAnalyze = true;
		boolean onlyTrackInProgress = false;
		
		showAnalysis(createSummary, forceReAnalyze, onlyTrackInProgress);
	}
		
	public void summaryAction() {
		boolean createSummary = true;
		boolean forceReAnalyze = false;
		boolean onlyTrackInProgress = false;
			
		showAnalysis(createSummary, forceReAnalyze, onlyTrackInProgress);
	}

	public void TracknameClickBody(ListView parent, View v, int position, long id) {
		Object o = parent.getAdapter().getItem(position);
		if (o != null) {
			TrackEntryHolder d = (TrackEntryHolder)o;
			TrackStore.TrackEntry trackEntry = d.getTrackEntry();
		 }
	}

	/**
	 * Row for a recorded track; it holds its TrackEntry directly, whereas
	 * ImportedTracknameListElement looks its entry up on each request.
	 */
	class TracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder {
		public TracknameListElement(TrackStore.TrackEntry trackEntry) {
			_entry = trackEntry;
		}
		public String getName() {return _entry.getName();}
		public TrackStore.TrackEntry getTrackEntry() {return _entry;}
		private TrackStore.TrackEntry _entry;
	}
	
	/**
	 * Common view of both row kinds, so the selection loops can fetch a TrackEntry without knowing
	 * which list mode is active.
	 */
	interface TrackEntryHolder {
		public TrackStore.TrackEntry getTrackEntry();		
	}
	
	class ImportedTracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder {
		public ImportedTracknameListElement(String trackKey, String name) {
			_key = trackKey;
			_name = name;
		}
		public String getName() {return _name;}
		/**
		 * Queries RouteDb with the stored key and name on every call, so each result reflects the
		 * database at that moment rather than when the row was built.
		 */
		public TrackStore.TrackEntry getTrackEntry() {
			return RouteDb.getInstance().getTrackEntry(_key, _name);
		}
		
		// The key of the importedTracks Vector in RouteDb.
		String _key;
		
		// The name of this particular entry in the Imported RouteDb.
		String _name;		
	}
	
	/**
	 * Row for a day; getDayEntry is what the click handler and the day delete use to reach the
	 * underlying entry.
	 */
	private class DaynameListElement implements VectorBasedListAdapter.ListElement {
		TrackStore.DayEntry _dayEntry;
		public DaynameListElement(TrackStore.DayEntry dayEntry) {_dayEntry = dayEntry;}
		public String getName() {return _dayEntry.getName();}
		private TrackStore.DayEntry getDayEntry() {return _dayEntry;}
	}

	// --------------- Mechanics-related stuff ---------------
	private LayoutInflater mInflater;
	/**
	 * Second, lazily created inflater used through getInflater; mInflater from the constructor is
	 * used for the edit footers. Both come from the same system service.
	 */
	private LayoutInflater _inflater = null;
	
	/**
	 * Scratch vector reused on every push: ViewStack.pushNewView receives it, and the child
	 * indices it holds afterwards are set GONE by markPoppedViewsAsGone.
	 */
	private Vector _viewsPopped = new Vector();

	private LayoutInflater getInflater() {
		if (_inflater == null)
			_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return _inflater;
	}

	/**
	 * Inflated once against the list so its layout params fit, without attaching it; the caller
	 * adds it as a header. _selectAll is bound here, so this must run before anything uses
	 * _selectAll.
	 */
	View getTrackViewHeader(ViewGroup parent) {
		if (_trackHeaderView == null) {
			_trackHeaderView = getInflater().inflate(R.layout.track_header, parent, false);
			_selectAll = (CheckBox) _trackHeaderView.findViewById(R.id.selectAll);
		}
		return _trackHeaderView;
	}

	/**
	 * Same single inflation for the route-follow footer, shared between track and route mode.
	 */
	View getTrackViewFooter(ViewGroup parent) {
		if (_trackFooterView == null)
			_trackFooterView = getInflater().inflate(R.layout.track_footer, parent, false);
		return _trackFooterView;
	}

	/**
	 * Tags each child with its own index: the child count before the add is the new child's
	 * position. With three children present, the new view lands at index 3 and gets tag 3, which
	 * setDisplayedChild later uses. This class only appends children and removes none, so tags
	 * stay valid.
	 */
	private void addNewView(View v, ViewGroup.LayoutParams params) {
		int count = getChildCount();
		addView(v, params);
		v.setTag(new Integer(count));
	}
	
    private ActivityWithBuiltInDialogs _activity;

    /** Pops the current view and shows the previous one. */
	public int popCurrentView() {
		// The top entry is the current screen and is popped first. If the stack is then empty, -1
		// is returned and the display is left as is; otherwise the screen being left is set GONE,
		// the new top is shown and returning to the map also runs the pending restart check.
		if (_lastViewIndexV.empty() == false) {
			_lastViewIndexV.pop();
			if (_lastViewIndexV.empty())
				return -1;
			/** Hide the view being left. */
			View v = getCurrentView();
			if (v != null) {
				v.setVisibility(GONE);
			}
			
			Integer index = (Integer) _lastViewIndexV.peek();
			if (index != -1) {
				setDisplayedChild(index);
				if (index == _containerMapIndex)
					checkGlobalFlagAndRestart();
				_activity.supportInvalidateOptionsMenu();
			}
			return index;
		}

		return -1; 
	}

	/**
	 * Turning the flag on honours the user's backlight preference and does nothing when it is off;
	 * turning it off always clears the window flag.
	 */
	void keepScreenOn(boolean lockIt) {
		if (lockIt == true) {
            if (TrackStorePreferences.getInstance().getBackLitOnAllowed() == false)
                return ;
			Window mywindow = _activity.getWindow();
			if (mywindow != null)
				mywindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			Window mywindow = _activity.getWindow();
			if (mywindow != null)
				mywindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Every display change also updates the action bar's up arrow, so callers never set it
	 * themselves.
	 */
	@Override
	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);
		showBackButtonIfNecessary(whichChild);
	}
	
	/**
	 * Child 0 is the first screen added to the animator and counts as the root: the home/up arrow
	 * is hidden there and shown on every other child.
	 */
	private void showBackButtonIfNecessary(int tag) {
		ActionBar actionBar = ((ActivityWithBuiltInDialogs)getContext()).getSupportActionBar();

		if (tag == 0) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		else  {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Sets each listed child GONE; an index with no child (getChildAt returns null) is skipped.
	 */
	private void markPoppedViewsAsGone(Vector tagVector) {
		for (Enumeration e = tagVector.elements(); e.hasMoreElements();) {
			Integer i = (Integer) e.nextElement();
			int index = i.intValue();
			View v = this.getChildAt(index);
			if (v != null) {
				v.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Shows the child with the given index and records it on the view stack. When that child is
	 * the map, the map-dependent steps run now if the Mapbox map is ready, or later from
	 * onMapReady through _waitingForPushMapActions.
	 */
	public void pushCurrentView(int tag) {
		int oldTag = getDisplayedChild();
		int oldMapIndex = _containerMapIndex;
		
		/** Append the new view index to the top. */
		_lastViewIndexV.pushNewView(tag, _viewsPopped);
		markPoppedViewsAsGone(_viewsPopped);

		setDisplayedChild(tag);
		// _containerMapIndex is -5 until the map view exists, so this check fails for every tag
		// before then.
		if (_containerMapIndex >= 0 && tag == _containerMapIndex) {
			if (_mapIsReady == false) {
				_waitingForPushMapActions = true;
				MapViewLayout mvl = getContainerMapView(getCurrMapKey());
				mvl._mapView.getMapAsync(this);
			}
			else {
				pushMapActionsThatNeedMapReady();
			}
		}
		
		_activity.supportInvalidateOptionsMenu();
		Dbg.println("mbgl:Number of view on stack." + _lastViewIndexV.size());
	}

	/**
	 * Map-ready steps for a map push: resumes auto-follow and route assistance if their services
	 * report them on, using the last known location to place the map at once, then sets up the
	 * realtime overlay, the pro and rate-me buttons and the pending restart check.
	 */
	private void pushMapActionsThatNeedMapReady() {
		if (TrackManager.getFollowLocationOn() == true) {
			boolean useLastKnownLocation = true;
			startAutoFollow(useLastKnownLocation);
		}
		
		if (RouteAssistanceService.getRouteAssistanceOn() == true) {
			RouteAugmentedWithAssistance aRoute =
				RouteAssistanceService.getAugmentedRoute();
			boolean useLastKnownLocation = true;
			startRouteAssistance(aRoute, null, useLastKnownLocation);
		}

		setupRealtimeTrackOverlayIfNecessary();
		_containerMapView.showProButtonIfNecesary();
		showRateMeButtonIfNecessary();
		checkGlobalFlagAndRestart();
	}
	
	/**
	 * Rate-me button visibility is decided by the activity on each map push, so it can appear or
	 * disappear between visits.
	 */
	private void showRateMeButtonIfNecessary(){
		boolean showRateMeButton = _activity.makePermanentRatingButtonVisible();
		if (showRateMeButton == true)
			_containerMapView.setRateMeButtonVisibility(VISIBLE);
		else
			_containerMapView.setRateMeButtonVisibility(GONE);		
	}
	
	/**
	 * Consumes a one-shot global flag: it is cleared before the restart, so the map restarts once
	 * even though both pushes and pops call this.
	 */
	void checkGlobalFlagAndRestart()
	{
		if (MGLMapHelper.getRestartMapAfterItAppears() == true) {
			MGLMapHelper.setRestartMapAfterItAppears(false);
			_containerMapView.restartMap();
		}
	}

	/**
	 * Stack of child indices whose top is the displayed screen; pushCurrentView adds to it and
	 * popCurrentView walks it back.
	 */
	private ViewStack _lastViewIndexV = new ViewStack();
	/**
	 * Names the displayed screen by comparing the current child with the cached views. The shared
	 * track list yields TRACK_NAMES or ROUTE_NAMES by its mode; in UNKNOWN_MODE it falls through
	 * to -1, as do the waypoint collection, category waypoint, nearby features, map list and
	 * auto-suggest screens.
	 */
	public int getCurrentViewType() {
		View v = getCurrentView();
		if (v == null)
			return -1;
		if (_dayNameContainerView == v)
			return DAY_NAMES_VIEW_TYPE;
		if (_resortNameViewContainer == v)
			return MAP_NAMES_VIEW_TYPE;
		if (_trackNameView == v) {
			if (_trackNameViewMode == TRACK_MODE)
				return TRACK_NAMES_VIEW_TYPE;
			else if (_trackNameViewMode == ROUTE_MODE)
				return ROUTE_NAMES_VIEW_TYPE;
		}
		if (_containerMapView == v)
			return MAP_VIEW_TYPE;
		if (_statsView == v)
			return STATS_VIEW_TYPE;
		if (_nqv == v)
			return NEARBY_QUADS_VIEW_TYPE;
		if (_poiContainerView == v)
			return POI_LIST_VIEW_TYPE;
		if (_scv == v)
			return SEARCH_VIEW_TYPE;
		if (_importManagerView == v)
		    return IMPORT_MANAGER_VIEW_TYPE;
		if (_optionsView == v)
			return OPTIONS_VIEW_TYPE;
		if (_selectLayersView == v)
		    return SELECT_LAYERS_VIEW_TYPE;
        if (_selectStatesView == v)
            return SELECT_STATES_VIEW_TYPE;
		return -1;
	}

	/**
	 * Screen type codes returned by getCurrentViewType; the edit actions, handleEscapeInMapView,
	 * newRoutesAction and others compare against them.
	 */
	public static final short DAY_NAMES_VIEW_TYPE = 0;
	public static final short MAP_NAMES_VIEW_TYPE = 1;
	public static final short TRACK_NAMES_VIEW_TYPE = 2;
	public static final short MAP_VIEW_TYPE = 3;
	public static final short STATS_VIEW_TYPE = 4;
	public static final short POI_LIST_VIEW_TYPE = 5;
    public static final short NEARBY_QUADS_VIEW_TYPE = 6;
    public static final short SEARCH_VIEW_TYPE = 7;

	/** Route related views go here. */
	public static final short ROUTE_NAMES_VIEW_TYPE = 8;
	public static final short IMPORT_MANAGER_VIEW_TYPE = 9;
	
	public static final short OPTIONS_VIEW_TYPE = 10;
	/** Layers+States list from Hunt. */
	public static final short SELECT_LAYERS_VIEW_TYPE = 11;
    public static final short SELECT_STATES_VIEW_TYPE = 12;

	/** Some dummy values to make the navigation code happy. @{ */
	public static final String ANY_QUAD_VIEW_NAME = "Any Quad";
	/** @} */

	/** Operation ids passed through the map expiry check. */
	private static final int ROUTE_ASSISTANCE_OPER_ID = 0;
	private static final int GOTO_WAYPOINT_OPER_ID = 1;
	
	// Relatively "permanent" variables that are used along with ViewStack.
	private FrameLayout _resortNameViewContainer = null;
	private ListView _resortNameView = null;
	private MapnameListAdapter _resortNameAdapter = null;

	Pair _currMap = null;

	private FrameLayout _dayNameContainerView = null;
	private ListView _dayNameView = null;
	private VectorBasedListAdapter _dayNameAdapter = null;
	private View _footerDayNameEdit = null;
	
	// ---------- Track name related stuff. ---------------------
	private ListView _trackNameView = null;
	private VectorBasedListAdapter _trackNameAdapter = null;
	private View _trackHeaderView = null;
	private View _trackFooterView = null;
	private CheckBox _selectAll = null;
	
	// ---------- Main Map view stuff ----------------------
	private MapViewLayout _containerMapView = null;
	/**
	 * -5 means the map view has not been created; it never equals a child index, so the map checks
	 * in pushCurrentView and popCurrentView stay inactive until getContainerMapView stores the
	 * real index.
	 */
	private int _containerMapIndex = -5;

	private TrackingController _controller = null;
	
	
	CancellableTrackAnalysisBasic _cta = null;
	/**
	 * Set by showAnalysis and reset when each analysis completes in allTracksAnalyzed.
	 */
	private boolean _createSummaryMode = false;
	StatsViewBuilder _statsViewBuilder = null;
	View _statsView = null;
	CancellableTrackExporterUtil _cteutil = null;

	/**
	 * Arguments of the last export in order (email flag, entry vector, single waypoint, operation
	 * type), saved when the export util asks for it so retryExportActionIfNecessary can replay the
	 * same call after the options screen is saved.
	 */
	private Vector _savedExportActionArgs = null;
	
	/**
	 * Listener handed to the export util: its dialog button opens the options screen, and export
	 * completion is routed to handleExportOperationDone.
	 */
	CallBackToPushOptionsView _pushOptionsView = 
		new CallBackToPushOptionsView();
		
	
	/** Support for Options screen. */	
	OptionsViewBuilder _optBuilder = null;
	View _optionsView = null;
	
	class CallBackToPushOptionsView implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener {
		/**
		 * The info dialog is closed before the options screen is pushed.
		 */
		public void onClick(DialogInterface dialog, int which) {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			try {tna.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);} catch (Exception e) {}
			optionsAction();
			
		}
		
		public void exportOperationDone(int operationType) {
			handleExportOperationDone(operationType);
		}
	}
	

	/**
	 * Save on the options screen: on success returns to the previous screen and replays a saved
	 * export if one is pending; on failure shows the settings error and stays on options.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsSave =
		new OptionsViewBuilder.OptionsClickListener() {
		public void onClick(View v, boolean err, String errStr) {
			if (err == false) {
				// Go back to the previous view and continue with export.
				TrackNavigatorActivity tna =
					(TrackNavigatorActivity)getContext();
				tna.gotoPreviousView();
				retryExportActionIfNecessary();
			}
			else {
				TrackNavigatorActivity tna =
					(TrackNavigatorActivity)getContext();
				tna.prepareInfoDialog("Settings Error",
					                  errStr, null);
				tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);				
			}
		}		
	};

	/**
	 * Cancel only navigates back; saved export arguments stay until the next export or an export
	 * completion clears them.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsCancel =
		new OptionsViewBuilder.OptionsClickListener() {
		public void onClick(View v, boolean err, String errStr) {

			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			tna.gotoPreviousView();
		}
		
	};
	
	// --------------- View management and UI/Mechanics-related stuff ---------------
	private TrackStore.TrackEntry _debugTrackEntry = null;
	private float rotateTestAngle = 0.0f;
	/**
	 * Map view parameters are not available; always returns null.
	 */
	MapViewParams getMapViewParams() {
		return null;
	}
	private RouteAssistForTrackEntry _raft = null;

	void loadTileIntervalsIfNecessary() {
	}

	void setTileIntervals(TileIntervals tis) {
	}

	/**
	 * _mapIsReady turns true in onMapReady and is never reset in this class; the two waiting flags
	 * record which deferred work onMapReady still owes.
	 */
	private boolean _mapIsReady = false;
	private boolean _waitingToResume = false;
	private boolean _waitingForPushMapActions = false;

	private MapboxMap _mapboxMap = null;
	public MapboxMap getMapboxMap() {
		return _mapboxMap;
	}
	
	/**
	 * Forwards resume to the map view first, then runs the rest of resume handling at once if the
	 * map is ready, or requests the map and defers that work to onMapReady. getContainerMapView
	 * creates the view when missing, so mvl is never null here.
	 */
	public void OnActivityResume() {
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		if (mvl != null)
			mvl._mapView.onResume();
		if (_mapIsReady == false) {
			_waitingToResume = true;
			mvl._mapView.getMapAsync(this);
			Log.i("mbgl", "Wait for map to be ready.");
			
		}
		else {
			OnActivityResumePostMapReady();
			Log.i("mbgl", "Map is already ready.");
		}
	}
	
	/**
	 * Resume work that needs the map. Periodic notifications are handled first, and only if none
	 * ran may the rating helper react to entering the foreground; either of these, or a first-time
	 * legacy data copy, skips the map download prompt for this resume.
	 */
	void OnActivityResumePostMapReady() {
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		if (mvl != null)
			mvl.OnActivityResume();

		boolean didPeriodicHandling = OnActivityResumeHandlePeriodicNotifs();
		
		TrackNavigatorActivity tna = (TrackNavigatorActivity)getContext();
		Appirater aRater = tna.getAppirater();
		boolean justEnteredForeground = false;
		if (aRater != null && didPeriodicHandling == false)
			justEnteredForeground = aRater.appEnteredForeground(true);
		
		if (NmeaInstrumentsService.getNmeaInstrumentsOn() == true)
			getAisHelper().OnActivityResume();

		// Export and download utilities are recreated on every resume and kept only when their
		// OnActivityResume returns true; cancelBackgroundThreads drops them again on pause.
		_cteutil = new CancellableTrackExporterUtil(tna, _pushOptionsView);		
		if (_cteutil.OnActivityResume() == false)
			_cteutil = null;
		
		_mapdutil = new MapDownloadUtil(tna, this);		
		if (_mapdutil.OnActivityResume() == false)
			_mapdutil = null;
		
		boolean didFollow = false;
		// Auto-follow and route assistance resume only when a current map pair is set, since both
		// read _currMap; either one keeps the screen on.
		if (_currMap != null && TrackManager.getFollowLocationOn()) {
			boolean useLastKnownLocation = true;
			startAutoFollow(useLastKnownLocation);
			didFollow = true;
		}

		boolean didRouteAssist = false;
		if (_currMap != null && RouteAssistanceService.getRouteAssistanceOn() == true) {
			boolean useLastKnownLocation = true;
			RouteAugmentedWithAssistance aRoute =
				RouteAssistanceService.getAugmentedRoute();
			startRouteAssistance(aRoute, null, useLastKnownLocation);
			didRouteAssist = true;
		}

		if (_currMap != null && _seol != null) {
			String mapKey = (String)_currMap.first;
			setupStationLayer(mapKey, true);			
		}

		showLatLonLayerIfNecessary();

		if (didFollow || didRouteAssist)
			keepScreenOn(true);

		setupRealtimeTrackOverlayIfNecessary();
		setupStationOverlay();
		
		boolean didLegacyDataCopy = CopyOldDataHelper.attemptLegacyDataCopyOnce(tna);
		
		// For example, if the rating helper returned true, promptForMapDownload becomes false and
		// promptToDownloadIfNecessary is not called.
		boolean promptForMapDownload = true;
		if ((justEnteredForeground == true) || (didLegacyDataCopy == true) ||
			(didPeriodicHandling == true))
			promptForMapDownload = false;

		if (promptForMapDownload == true)
			promptToDownloadIfNecessary();

		return ;
		
	}

	/**
	 * Both deferred paths can be pending at once; resume work runs before the push steps, and each
	 * flag is cleared before its work so it runs once.
	 */
	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		_mapIsReady = true;
		_mapboxMap = mapboxMap;
		if (_waitingToResume == true) {
			_waitingToResume = false;
			OnActivityResumePostMapReady();
			Log.i("mbgl", "Activity Resumed after onMapReady");
		}
		if (_waitingForPushMapActions == true) {
			_waitingForPushMapActions = false;
			Log.i("mbgl", "Calling pushMapActionsThatNeedMapReady");
			pushMapActionsThatNeedMapReady();
		}

		return ;
	}
	
	/**
	 * Stop, destroy and create are forwarded only when the map view already exists; none of these
	 * calls creates it.
	 */
	public void OnActivityStop()
	{
		MapViewLayout mvl = _containerMapView;
		if (mvl != null) {
			if (mvl._mapView != null)
				mvl._mapView.onStop();
		}
	}
	
	public void OnActivityDestroy()
	{
		MapViewLayout mvl = _containerMapView;
		if (mvl != null) {
			if (mvl._mapView != null)
				mvl._mapView.onDestroy();
		}
	}
	
	/**
	 * Besides the map view, reads any periodic-notification mode from the saved state so the next
	 * resume can act on it.
	 */
	public void OnActivityCreate(Bundle savedInstanceState)
	{
		MapViewLayout mvl = _containerMapView;
		if (mvl != null) {
			if (mvl._mapView != null)
				mvl._mapView.onCreate(null);
		}
		OnActivityCreateHandlePeriodicNotifs(savedInstanceState);
	}
	
	/**
	 * The grid is enabled when the preference or the AWS_FARM_TEST flag is set; this method only
	 * ever enables it.
	 */
	private void showLatLonLayerIfNecessary() {
		boolean showLatLonLayer = false;
		if (TrackStorePreferences.getInstance().getShowLatLon() ||
			FileUtil.AWS_FARM_TEST == true)
			showLatLonLayer = true;
		
		if (showLatLonLayer == true)
			enableLatLonLayer(showLatLonLayer);		
	}
	
	// -----------------------Poi Management -----------------------------------
	private FrameLayout _poiContainerView = null;
	private ListView _poiListView = null;
	private PoiAdapter _poiAdapter = null;
	
	/**
	 * The waypoint list screen is built once; each call reloads the adapter from the given
	 * collection and decides whether a long press opens the action menu.
	 */
	public View getPoiListView(PoiCollection pc, boolean addLongClickListener) {
		Context context = getContext();
		if (_poiAdapter == null) {
			_poiAdapter = new PoiAdapter(context);
		}

		_poiAdapter.init(pc);

		if (_poiContainerView == null) {
			_poiContainerView = (FrameLayout) getInflater().inflate(R.layout.list_view_empty_in_frame, null);
			_poiListView = (ListView) _poiContainerView.findViewById(R.id.list);
			TextView emptyView = (TextView) _poiContainerView.findViewById(R.id.empty);
			emptyView.setText("**Empty**");

			_poiListView.setEmptyView(emptyView);

			_poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					PoiClicked((ListView) parent, v, position, id);
				}
			});

			addNewView(_poiContainerView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		// Passing false removes a long-press listener set by an earlier call, since the list view
		// is shared.
		if (addLongClickListener == true)
			_poiListView.setOnItemLongClickListener(_poiLongClickListener);
		else
			_poiListView.setOnItemLongClickListener(null);
		
		_poiListView.setAdapter(_poiAdapter);
		
		return _poiContainerView;
	}
	
	private int _longClickedPoiIndex = -1;
	/**
	 * Remembers the pressed row so both the chosen action and the later edit-save listener apply
	 * to it; returning true consumes the long press so no click follows.
	 */
	private boolean PoiLongClick(AdapterView parent, View v, int position, long id) {
		_longClickedPoiIndex = position;

		_activity.prepareActionsListDialog(_poiLongClickActions, "Select Action", _poiActionListResponder);
		_activity.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
		return true;
	}
	
	/**
	 * Labels share their indices with PoiActionListResponse: 0 View, 1 Edit, 2 Delete, 3 Share, 4
	 * Goto WayPoint; 5 Cancel reaches the default case and does nothing.
	 */
	private String[] _poiLongClickActions = {"View", "Edit", "Delete", "Share", "Goto WayPoint", "Cancel"};
	AdapterView.OnItemLongClickListener _poiLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView parent, View v,
				int position, long id) {
			return PoiLongClick(parent, v, position, id);
		}
		
	};

	AdapterView.OnItemClickListener _poiActionListResponder = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			try {_activity.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);} catch (Exception e) {}
			// Positions outside the label array are ignored after the dialog is closed.
			if (position >= 0 && position < _poiLongClickActions.length)
				PoiActionListResponse(_longClickedPoiIndex, position);
		}
	};
	
	private void PoiActionListResponse(int poiIndex, int selected) {
		switch (selected) {
		case 0: // View
			viewPoiActionFlatList(poiIndex);
			break;

		case 1: // Edit
			editPoiAction(poiIndex);
			break;

		case 2: // Delete
			deletePoiAction(poiIndex);
			break;

		case 3: // Share
			exportWayPointAction(poiIndex);
			break;

		case 4: // Goto Way Point
			gotoWayPointAction(poiIndex);
			break;

		default:
			break;
		}
	}

	/**
	 * 	@brief Goto way point action for flat list..
	 * 
	 */
	private void gotoWayPointAction(int poiIndex) {
		// Goto waypoint does not start at once: gotoWayPoint first hands the waypoint to the
		// activity's permission step.
		if (_poiAdapter == null)
			return ;
		Poi p = (Poi) _poiAdapter.getItem(poiIndex);
		if (p != null) {
			gotoWayPoint(p);			
		}
		return ;		
	}
	/**
	 * Share reuses the export flow with this one waypoint, no email flag, no entry vector and
	 * operation type -1.
	 */
	private void exportWayPointAction(int poiIndex) {
		if (_poiAdapter == null)
			return ;
		Poi p = (Poi) _poiAdapter.getItem(poiIndex);
		exportAction(false, null, p, -1);
	}
	
	/**
	 * Renames the entry at _longClickedPoiIndex in the adapter's current collection, not the index
	 * given to editPoiAction; through the long-press path the two are the same.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi =
		new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		
		@Override
		public void leftButtonClicked(float latitude, float longitude,
				float altitude, String name) {
			if (_poiAdapter == null)
				return ;
			PoiCollection pc = _poiAdapter.getPoiCollection();
			performPoiDbOper(latitude, longitude, altitude, name, CancellablePoiDbOper.EDIT_POI_NAME, pc, _longClickedPoiIndex);
			return ;
		}
	};
	
	/**
	 * The marker is removed from the map overlay first, then the collection is rewritten on a
	 * worker thread. NaN coordinates are passed because the delete branch of performPoiDbOper does
	 * not read them; the name is used only in the progress title.
	 */
	private void deletePoiAction(int poiIndex) {
		if (_poiAdapter != null) {
			MapViewLayout mvl = getContainerMapView(getCurrMapKey());
			PoiIteratorOverlayViewController pivc = mvl.getFlatPoiListIterController();
			if (pivc != null)
				pivc.removePoiFromMap(poiIndex);
			String poiName = ((Poi)_poiAdapter.getItem(poiIndex)).getName();
			PoiCollection pcol = _poiAdapter.getPoiCollection();
			performPoiDbOper(Float.NaN, Float.NaN, Float.NaN, poiName,
							 CancellablePoiDbOper.DELETE_POI_AND_SAVE, pcol, poiIndex);
		}
	}
	
	/**
	 * Selects the waypoint in the map's overlay controller before pushing the map, so the
	 * selection is already in place when the map appears.
	 */
	private void viewPoiAction(Poi p, int poiIndex) {		
		String mapKey = getCurrMapKey();

		MapViewLayout mvl = getContainerMapView(mapKey);
		
		PoiIteratorOverlayViewController pivc = mvl.getFlatPoiListIterController();
		pivc.setSelectedPoi(p, poiIndex);

		showMapView();
	}
	
	private void viewPoiActionFlatList(int poiIndex) {
		if (_poiAdapter == null)
			return ;
		Poi p = (Poi) _poiAdapter.getItem(poiIndex);
		viewPoiAction(p, poiIndex);		
	}
	
	/**
	 * Prefills the POI dialog with the waypoint's coordinates and an empty name; Save goes to
	 * _editSelectedPoi.
	 */
	public void editPoiAction(int poiIndex) {
		if (_poiAdapter == null)
			return ;
		
		Poi p = (Poi) _poiAdapter.getItem(poiIndex);
		float latitude = p.getLatitude();
		float longitude = p.getLongitude();
		float altitude = p.getAltitude();

		String mesg = "Please edit WayPoint name and click Save.";
		_activity.preparePoiInfoDialog(mesg,
		                               "", latitude, longitude, altitude,
		                               "Save", "Cancel", _editSelectedPoi);
		_activity.showDialog(ActivityWithBuiltInDialogs.POI_INFO_DIALOG);
	}
	
	/**
	 * A tap views that waypoint on the map; the list has no header, so the position is the adapter
	 * index.
	 */
	public void PoiClicked(ListView parent, View v, int position, long id) {
		viewPoiActionFlatList(position);
	}
	
	private WayPointLoadHelper _wplh = null;

    /*!
        @brief Load and show the waypoints of a waypoint file.
    */
    
    public void viewWayPointsAction(String poiFileUrl, int viewMode) {
    	// The loader helper is created once, bound to the map view that exists then, and reused
    	// for later files.
    	if (_wplh == null) {
    		String mapKey = getCurrMapKey();
    		MapViewLayout mvl = getContainerMapView(mapKey);
    		_wplh = new WayPointLoadHelper(this, mvl);
    	}
    	_wplh.viewWayPointAction(poiFileUrl, viewMode);
    }
    
	/**
	 * Shows the collection with long-press actions enabled and pushes the list.
	 */
	void showFlatPoiListView(PoiCollection pc) {
		View poiView = getPoiListView(pc, true);	
		Integer tag = (Integer) poiView.getTag();
		if (tag != null)
			pushCurrentView(tag.intValue());		
	}

	/**
	 * Waypoint search opens the chart search screen.
	 */
	public void searchPoisAction() {
		searchChartsAction();                                                                                                                        
	}

	/**
	 * Lets the map view consume back only while the map is displayed; elsewhere, or when the map
	 * view does not handle it, false is returned.
	 */
	public boolean handleEscapeInMapView() {
		boolean didHandle = false;
		if (getCurrentViewType() != MAP_VIEW_TYPE)
			return false;

		if (_containerMapView != null) {
			didHandle = _containerMapView.handleEscape();
		}

		return didHandle;
	}

	/**
	 * Starts waypoint creation with a choice dialog; CreateWayPoint sends the choice to GPS, map
	 * centre or typed coordinates.
	 */
	public void createWayPointAction() {

		ActivityWithBuiltInDialogs tna =
			(ActivityWithBuiltInDialogs)getContext();
		tna.prepareChoicesDialog(ActivityWithBuiltInDialogs.WAY_POINT_CHOICES, "Select how you want to create Way Point",
		                         _choiceSelectedListener, null, 0);
		tna.showDialog(ActivityWithBuiltInDialogs.PICK_CHOICES_DIALOG);
	}

	private void CreateWayPoint(int choice) {
		ActivityWithBuiltInDialogs tna =
		    (ActivityWithBuiltInDialogs)getContext();
		try {tna.dismissDialog(ActivityWithBuiltInDialogs.PICK_CHOICES_DIALOG);} catch (Exception e) {}

		// An unknown choice does nothing beyond closing the dialog.
		if (choice == ActivityWithBuiltInDialogs.WAY_POINT_GPS_MODE)
			wayPointFromGps();
		else if (choice == ActivityWithBuiltInDialogs.WAY_POINT_MANUAL_MODE)
			wayPointFromMap();
		else if (choice == ActivityWithBuiltInDialogs.WAY_POINT_ENTRY_MODE)
			wayPointFromManuallyEnteredLatLongs();
	}

	ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener =
		new ActivityWithBuiltInDialogs.ChoiceSelectedListener() {
			@Override
			public void onSelected(int whichItem) {
				CreateWayPoint(whichItem);
			}
	};

	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _finishedEnteringLatLong =
		new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		
		@Override
		public void leftButtonClicked(float latitude, float longitude,
		                              float altitude, String name) {
			performPoiDbOper(latitude, longitude, altitude,
			                 name, CancellablePoiDbOper.ADD_POI_AND_SAVE, null, -1);
			return ;
		}
	};

	/**
	 * Opens an empty POI dialog; Save goes to _finishedEnteringLatLong, which adds the typed
	 * point.
	 */
	private void wayPointFromManuallyEnteredLatLongs() {
		String mesg = "Please enter way point name, lat-long coordinates and click on Save.";
		String longitude = "", latitude = "", altitude = "";
		_activity.preparePoiInfoDialog(mesg, "", latitude, longitude, altitude,
		                               "Save", "Cancel", _finishedEnteringLatLong, false);
		_activity.showDialog(ActivityWithBuiltInDialogs.POI_INFO_DIALOG);
		// Goes to finishedEnteringLatLong handler.

		return ;
	}

	/**
	 * Asks before using the map centre; Continue runs createWayPointAtMapCenter.
	 */
	private void wayPointFromMap() {
		ActivityWithBuiltInDialogs tna =
			(ActivityWithBuiltInDialogs)getContext();
		tna.prepareCustomAskDialog("WayPoint under Cross Hairs",
				"This will create way point under the map cursor/cross hairs at the center of the map.",
				"Continue", "Cancel", _createWayPointAtMapCenterClick, null);
		tna.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
	}

	private DialogInterface.OnClickListener _createWayPointAtMapCenterClick =
			new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			createWayPointAtMapCenter();
			}
	};

	/**
	 * Reads the map's centre, narrows it to float and offers it with NaN altitude in the name
	 * dialog; Save adds it through _saveOnPoiSelectedFromMap. The ask dialog is removed rather
	 * than dismissed, so it is built anew next time.
	 */
	private void createWayPointAtMapCenter() {
		ActivityWithBuiltInDialogs tna =
			(ActivityWithBuiltInDialogs)getContext();
		try {tna.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);} catch (Exception e) {}
		
		String mapKey = getCurrMapKey();
		MapViewLayout mvl = getContainerMapView(mapKey);

		LatLng latLong = mvl._mapView.getCenterCoordinate();
		
		float longitude = (float)latLong.getLongitude();
		float latitude = (float)latLong.getLatitude();

		String mesg = "Please enter way point name and click" + "on Save.";
		tna.preparePoiInfoDialog(mesg, "", latitude, longitude, Float.NaN,
				                 "Save", "Cancel", _saveOnPoiSelectedFromMap);
		tna.showDialog(ActivityWithBuiltInDialogs.POI_INFO_DIALOG);
        /** Goes to savePoiSelectedFromMap on save. */
	}

	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _saveOnPoiSelectedFromMap =
		new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		
		@Override
		public void leftButtonClicked(float latitude, float longitude,
		                              float altitude, String name) {
			performPoiDbOper(latitude, longitude, altitude, name,
				CancellablePoiDbOper.ADD_POI_AND_SAVE, null, -1);

			return ;
		}
	};

	private CancellablePoiDbOper _oper = null;
    
	/**
	 * Single entry point for waypoint add, rename and delete. Edit and delete need a non-null
	 * collection because its key is used as the POI file URL. The operation runs on a new thread
	 * under a cancellable dialog and reports to poiDbOperResult.
	 */
	private void performPoiDbOper(float latitude, float longitude,
	                              float altitude, String name, int oper, PoiCollection pc,
	                              int selectedEntryIndex) {
		
		// The name is cut at its first newline: "Camp\nNorth" becomes "Camp".
		if (name != null) {
			int index = name.indexOf('\n');
			if (index == -1)
				;
			else
				name = name.substring(0, index);
		}

		// A null or empty name stops here with an info dialog, before any worker is created.
		if (name == null || name.equals("")) {
			_activity.prepareInfoDialog("Invalid POI Name",
					"Please enter a valid name.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			
			return ;
		}
	
		String dialogTitle = "Saving Waypoint";
		String mesg = "Please wait while waypoint is saved";
		if (oper == CancellablePoiDbOper.DELETE_POI_AND_SAVE) {
			dialogTitle = "Deleting " + name + " ...";
			_oper = new CancellablePoiDbOper(this, CancellablePoiDbOper.DELETE_POI_AND_SAVE);
			String poiFileUrl = pc.getKey();

			_oper.setPoiFileUrl(poiFileUrl);
			_oper.setPoiCollection(pc);
			_oper.setPoiEditInfo(selectedEntryIndex, "");
			mesg = "Please wait while the way point is deleted.";
		}
		else if (oper == CancellablePoiDbOper.EDIT_POI_NAME) {
			dialogTitle = "Saving Waypoint";
			mesg = "Please wait while waypoint is saved";

			_oper = new CancellablePoiDbOper(this, CancellablePoiDbOper.EDIT_POI_NAME);
			String poiFileUrl = pc.getKey();

			_oper.setPoiFileUrl(poiFileUrl);
			_oper.setPoiCollection(pc);
			_oper.setPoiEditInfo(selectedEntryIndex, name);
		}
		else if (oper == CancellablePoiDbOper.ADD_POI_AND_SAVE) {
			dialogTitle = "Saving Waypoint";
			mesg = "Please wait while waypoint is saved";

			_oper = new CancellablePoiDbOper(this, CancellablePoiDbOper.ADD_POI_AND_SAVE);
			_oper.setPoiToAdd(latitude, longitude, altitude, 0, name);
		}
		
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		tna.prepareCancellableDialog(dialogTitle,
			                         mesg, _oper);
		tna.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		Thread thread;					
		thread = new Thread(_oper);
		thread.start();

		return ;
	}

	/**
	 * Worker-thread callback: _oper is cleared so a later pause does not cancel a finished job,
	 * then the result is handled on the UI thread.
	 */
	@Override
	public void poiDbOperResult(int opType, String poiFileUrl, PoiCollection resultPc, boolean err, String errStr) {
		_oper = null;
		
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PostDbOper(opType, poiFileUrl, resultPc, err, errStr);				
			}
		});
		
		return ;
	}

	private void updateUiElementsOnWayPtUpdate() {
		if (_poiAdapter != null) {
			_poiAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * When the success dialog for a new waypoint is closed, offers to export the default waypoint
	 * collection with operation type 2, unless the rating call returns true;
	 * handleExportOperationDone then shows those waypoints on the map.
	 */
	private class InfoDialogFromPostDbOper implements DialogInterface.OnClickListener {
		public InfoDialogFromPostDbOper(boolean wayPointAddedSucc) {
			_wayPointAddedSucc = wayPointAddedSucc;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);} catch (Exception e) {}
			
			if (_wayPointAddedSucc == true) {
				if (_activity.significantEventForRating(FeatureFlag.ADD_NEW_WAYPOINT) == false) {
					RouteDb rdb = RouteDb.getInstance();
					RouteDb.WayptCollectionEntry wce = rdb.getWayptCollectionEntry(
						"__default_waypt__", "Default Way Points");
					Vector wceV = new Vector();
					wceV.addElement(wce);

					exportAction(true, wceV, null, 2);
				}
				else {
					Dbg.println("Skipped export prompt because of ralert.");
				}
			}
		}
		private boolean _wayPointAddedSucc = false;
	}	

	/**
	 * Picks title and text from the operation and error flag, and only a successful add sets
	 * wayPointAddedSucc. On success the entry dialog is closed and the waypoint list refreshed; on
	 * failure the entry dialog is not dismissed here.
	 */
	private void PostDbOper(int operator, String poiFileUrl, PoiCollection resultPc, boolean err, String errStr) {
		/** Remove progress. */
		try {_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}

		boolean wayPointAddedSucc = false;
		String mesg = "";
		String title;
		if (err == false) {
			if (operator == CancellablePoiDbOper.DELETE_POI_AND_SAVE) {
				title = "Waypoint deleted.";
				mesg = "The waypoint has been deleted successfully.";
			}
			else {
				if (operator == CancellablePoiDbOper.ADD_POI_AND_SAVE)
					wayPointAddedSucc = true;
				title = "Waypoint saved successfully.";
				mesg = "The waypoint has been saved successfully.";
			}
		}
		else {
			if (operator == CancellablePoiDbOper.DELETE_POI_AND_SAVE) {
				mesg = "Error deleting Waypoint: " + errStr;
				title = "Error deleting Waypoint";
			}
			else {
				mesg = "Error saving Waypoint: " + errStr;
				title = "Error saving Waypoint";
			}
		}

		// Remove the dialog for entering lat lon.
		if (err == false) {
			try {_activity.dismissDialog(ActivityWithBuiltInDialogs.POI_INFO_DIALOG);} catch (Exception e) {}
			
			DialogInterface.OnClickListener ocl = new InfoDialogFromPostDbOper(wayPointAddedSucc);
		
			_activity.prepareInfoDialog(title, mesg, ocl);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);

			// Notify the listviews after saving a waypoint.
			updateUiElementsOnWayPtUpdate();
		}
		else {
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}

		return ;
	}

	
	/**
	 * Goes through the activity's permission step with WAYPOINT_FROM_GPS_OPER instead of locating
	 * directly.
	 */
	private void wayPointFromGps() {
		HelloActivity helloActivity = (HelloActivity)getContext();
		helloActivity.startOperAfterRequestingPerms(HelloActivity.WAYPOINT_FROM_GPS_OPER, null);
		return ;
	}
	
	/**
	 * Shows the POI dialog with Auto in the coordinate fields and starts locating at once;
	 * pressing Locate starts another lookup through _locateListener.
	 */
	void wayPointFromGpsAfterProperPerms() {	
		String mesg = "Please click Locate.";
		String longitude = "Auto", latitude = "Auto", altitude = "Auto";
		_activity.preparePoiInfoDialog(mesg,
		                               "", latitude, longitude, altitude,
		                               "Locate", "Cancel", _locateListener, true);

		_activity.showDialog(ActivityWithBuiltInDialogs.POI_INFO_DIALOG);
		wayPointFromGpsAfterProperPermsBody();
	}

	private void wayPointFromGpsBody() {
	}
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _locateListener =
    	new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		@Override
		public void leftButtonClicked(float latitude, float longitude,
				float altitude, String name) {
			wayPointFromGpsAfterProperPermsBody();
		}    	
    };

	/**
	 * A new GetCurrentLocation is created for each attempt and kept so the cancel dialog and
	 * cancelBackgroundThreads can stop it; the fix arrives through updateLocation.
	 */
	private void wayPointFromGpsAfterProperPermsBody() {
		String message = "Please wait while your location is determined";
		String title = "Locating yourself.";
		
		_locationGetter = new GetCurrentLocation(this,
	    					  getContext());
		_activity.prepareCancellableDialog(title, message, _locationGetter);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		
		_locationGetter.execute();
	}	

	/**
	 * Called by the locating task; the result moves to the UI thread, with an empty error string
	 * when a location was found.
	 */
	@Override
	public void updateLocation(Location loc, String errStr) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loc != null)
					PostGpsQueryResult(loc, "");
				else
					PostGpsQueryResult(null, errStr);
			}
		});
	}

	@Override
	public void locationUpdated(Location l, boolean err) {
	}
	
    /**
     * Closes the progress dialog and clears the getter. With a fix, latitude, longitude and
     * altitude are narrowed to float and the POI dialog is prepared for naming with the add
     * listener; without one, the error text is appended to a fixed message and shown.
     */
    public void PostGpsQueryResult(Location loc, String errStr) {		
		_locationGetter = null;
		float latitude = (float)0.0;
		float longitude = (float)0.0;
		float altitude = (float)0.0;
		String mesg;
		String title;
		/** Remove progressing dialog. */
		try {_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}
		
    	if (loc != null) {
    		longitude = (float)loc.getLongitude();
    		latitude = (float)loc.getLatitude();
    		altitude = (float)loc.getAltitude();

    		mesg = "Please enter WayPoint name and click Save.";
    		_activity.preparePoiInfoDialog(mesg,
                                           "", latitude, longitude, altitude,
    		                               "Save", "Cancel", _saveOnPoiSelectedFromMap);
    	}
    	else {
    		title = "Error detecting current location.";
    		mesg = "Error detecting your current location. ";
			mesg += errStr;
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    	}		
	}
	
	private GetCurrentLocation _locationGetter = null;

	public void distBearingAction(View v) {
		measureDistBearingTool(v);
	}

	// ---------------------------------------------------------------
	private DistanceOverlayLayer _distanceBearingLayer = null;
	
	private ExpandableListView _categoryPoiView = null;
	private CategoryPoiListAdapter _categoryPoiAdapter = null;

	private boolean PoiClickInCategoryView(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}

	/**
	 * The category view is created once; its adapter is rebuilt from the collection on every call.
	 * Child taps return false, leaving the event unconsumed.
	 */
	public ExpandableListView getCategoryPoiView(PoiCollection pc) {
		Context context = getContext();

		if (_categoryPoiAdapter == null)
			_categoryPoiAdapter = new CategoryPoiListAdapter(context);

		_categoryPoiAdapter.buildView(pc);
		
		if (_categoryPoiView == null) {
			_categoryPoiView = new ExpandableListView(context);
			
			addNewView(_categoryPoiView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			
			_categoryPoiView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					return PoiClickInCategoryView(parent, v, groupPosition, childPosition, id);
				}
			});
		}
		_categoryPoiView.setAdapter(_categoryPoiAdapter);

		return _categoryPoiView;
	}


	public void showCurrentStatsAction() {
		boolean createSummary = false;
		boolean forceReAnalyze = false;
		boolean onlyTrackInProgress = true;
		
		showAnalysis(createSummary, forceReAnalyze, onlyTrackInProgress);
	}

	public void showNearbyQuadsAction() {
	}

	NearbyQuadsViewBuilder _nqvb = null;
	View _nqv = null;
	
	/**
	 * Builder and view are created once; each call rebuilds the content from the given vector.
	 */
	View getNearbyQuadsView(Vector quads) {

		if (_nqvb == null) {
			Context context = getContext();
			_nqvb = new NearbyQuadsViewBuilder(context, this);
			_nqv = _nqvb.getView();
			addNewView(_nqv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

		}
		_nqvb.buildView(quads);

		return _nqvb.getView();
	}

	/**
	 * Builds the results list and pushes it.
	 */
	public void showSearchResultsAsList(Vector quads) {

		View v = getNearbyQuadsView(quads);

		Integer tag = (Integer)v.getTag();
		if (tag != null)
			pushCurrentView(tag.intValue());
	}

	/**
	 * Goes back to the previous screen and then centres the map on the tapped result, but only
	 * while a results overlay exists.
	 */
	@Override
	public void tappedSearchResultInList(SearchResult sr) {
		if (_searchResultsOverlay != null) {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			tna.gotoPreviousView();
			_searchResultsOverlay.centerMapOnSearchResult(sr);
		}
	}

	/** search results overlay. */
	private SearchResultsOverlayManager _searchResultsOverlay = null;
	private SearchQuadUtil _snqu = null;
	
	/**
	 * One result overlay at a time: the old one is removed before the new one is added, then the
	 * map is shown.
	 */
	void addChartSearchResultsToMap(Vector searchResults) {
		removeChartSearchResultsFromMap();
		_searchResultsOverlay = new SearchResultsOverlayManager(this);
		_searchResultsOverlay.addUIElementsToMap(searchResults);
		showMapView();
	}

	void removeChartSearchResultsFromMap() {
		if (_searchResultsOverlay != null) {
			_searchResultsOverlay.removeUIElementsFromMap();
			_searchResultsOverlay = null;
		}
	}

	MapDownloadUtil _mapdutil = null;

	/**
	 * A new download util replaces any previous one; its result comes back through
	 * onDownloadFinish.
	 */
	public void downloadChart(String mapKey, String mapName) {
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		_mapdutil = new MapDownloadUtil(tna, this);
		_mapdutil.downloadMapWithAsking(mapKey, mapName);
		return ;
	}
	
	/**
	 * Bulk download prompts for states and caps the selection at MAX_CHARTS_TO_DOWNLOAD_IN_BULK,
	 * which is 6.
	 */
	@Override
	public void downloadAllChartsClicked(Vector mapList) {
		boolean promptForStates = true;
		int maxCanSelect = MAX_CHARTS_TO_DOWNLOAD_IN_BULK;
		downloadAllCharts(mapList,
		                  promptForStates, maxCanSelect);
		return ;
	}
		
    public static final int MAX_CHARTS_TO_DOWNLOAD_IN_BULK = 6;
    public void downloadAllCharts(Vector searchResults, boolean promptToSelectStatesAgain,
                                  int maxAllowedToSelect) {
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		_mapdutil = new MapDownloadUtil(tna, this);
    		_mapdutil.downloadMapListWithPromptToSelectStates(searchResults, promptToSelectStatesAgain,
	                                                  maxAllowedToSelect);		
	}

	/**
	 * Showing the results on the map only returns to the previous screen.
	 */
	@Override
	public void viewResultsOnMap(Vector searchResults) {
		
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		tna.gotoPreviousView();
	}


	// ------------ Routing related stuff goes here. -------------------------------
	// -----------------------------------------------------------------------------

	public void showRoutesAction() {
		// Routes reuse the track list in ROUTE_MODE with no day entry.
		ListView view = getTracknameListView(ROUTE_MODE, null);
		Integer tag = (Integer) view.getTag();
		if (tag != null)
			pushCurrentView(tag);
	}

	/**
	 * Opens the route list only if RouteDb has at least one imported route key; an exception while
	 * reading keys counts as having none.
	 */
	public void routeAssistanceAction() {
		boolean hasImportedRoutes = false;
		try {
			Enumeration e = RouteDb.getInstance().importedTrackKeys();
			hasImportedRoutes = e.hasMoreElements();
		}
		catch (Exception e) {
			;
		}
		
		if (hasImportedRoutes == false) {
			String message = "You have not created or imported any routes.";
			_activity.prepareCustomInfoDialog("No Available Routes.", message,
				                              (DialogInterface.OnClickListener) null,
				                              "Ok");
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			
			return ;
		}
		
		showRoutesAction();
	}

	private WayptCollectionsViewBuilder _wpcBuilder = null;
	private View _wayptCollView = null;
	
	/**
	 * Builder and view are created once; later calls rebuild the same view in the requested mode.
	 */
	private View getWayptCollectionsView(boolean editMode) {
		if (_wpcBuilder == null) {
			_wpcBuilder = new WayptCollectionsViewBuilder(_activity, this);
			_wpcBuilder.buildView(editMode);
			_wayptCollView = _wpcBuilder.getView();
			addNewView(_wayptCollView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));			
		}
		else {
			_wpcBuilder.buildView(editMode);
		}

		return _wayptCollView;
	}
	
	public void showWayptCollectionsAction() {
		Integer tag;

		View wpcView = getWayptCollectionsView(false);
		tag = (Integer)wpcView.getTag();
		if (tag != null)
			pushCurrentView(tag.intValue());
	}

	/**
	 * Sets the current map pair to the fixed map key, used as both key and name, before pushing
	 * the map, which meets the _currMap precondition of the tracking and assistance methods.
	 */
	public void showMapView() {
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		setRegionName(getCurrMapKey(),
						getCurrMapKey());
		Integer tag = (Integer) mvl.getTag();
		if (tag != null)
			pushCurrentView(tag);	
	}	

	private View _importManagerView = null;
	/**
	 * Built once and reused.
	 */
	private View getImportManagerView() {
		if (_importManagerView == null) {
			ImportManagerViewBuilder imvb = new ImportManagerViewBuilder(this);
			_importManagerView = imvb.getView();
			addNewView(_importManagerView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		return _importManagerView;
	}
	
	public void importManagerAction() {
		Integer tag;

		View v = getImportManagerView();
		tag = (Integer)v.getTag();
		if (tag != null)
			pushCurrentView(tag.intValue());
	}	
	
	/**
	 * Created on demand by each import entry point and dropped on pause, so the next import builds
	 * a new one.
	 */
	ImportFileUtil _ifu = null;
	public void importGpxKmlAction() {
		if (_ifu == null) {
			_ifu = new ImportFileUtil(_activity);
		}
		_ifu.importGpxKml();

	}

	public void importFileUrl(String fileUrl) {
		if (_ifu == null) {
			_ifu = new ImportFileUtil(_activity);
		}
		_ifu.importFile(fileUrl);
	}
	
	private RouteAssistController _routeAssistController = null;
	/**
	 * Created on first use; cancelBackgroundThreads pauses and drops it, so the next use builds a
	 * new controller.
	 */
	RouteAssistController getRouteAssistController() {
		if (_routeAssistController == null) {
			_routeAssistController = new RouteAssistController(getContext());
		}

		return _routeAssistController;
	}

	/**
	 * Refuses with a dialog when GPS is off. Otherwise sets the route on the map, keeps the screen
	 * on, updates the activity's button state and menu and only then starts the controller with
	 * the map view's UI listener. _currMap must be set.
	 */
	public void startRouteAssistance(RouteAugmentedWithAssistance aRoute,
		                             TrackStore.TrackEntry assocTrackEntry, boolean useLastKnownLocation) {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		if (!GetCurrentLocation.isGpsEnabled(activity)) {
			_activity.prepareInfoDialog("GPS Disabled",
		      "GPS is disabled. Please enable GPS for Route Assistance.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		
		RouteAssistController rac = getRouteAssistController();
		
		String mapKey = (String)_currMap.first;
		String mapName = (String)_currMap.second;
		
		MapViewLayout mvl = getContainerMapView(mapKey);
		mvl.setUpAugmentedRoute(aRoute, useLastKnownLocation);
		
		keepScreenOn(true);
		HelloActivity helloActivity = (HelloActivity)activity;
		helloActivity.setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.START_ROUTE_ASSISTANCE_PRESS);
		_activity.supportInvalidateOptionsMenu();

		rac.startRouteAssistance(mapKey, mapName, mvl.getRouteAssistUIListener(),
		                         aRoute, assocTrackEntry);
		return ;
	}

	private void removeUIElementsForAisstance() {
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		mvl.doneWithAutoAssistMode();		
	}

	/**
	 * Reverse of startRouteAssistance: stops the controller, releases keep-screen-on, removes
	 * assistance UI from the map and resets the button and menu.
	 */
	private void stopRouteAssistance() {
		RouteAssistController rac = getRouteAssistController();
		rac.stopRouteAssistance();
		
		keepScreenOn(false);
		removeUIElementsForAisstance();

		HelloActivity helloActivity = (HelloActivity)_activity;
		helloActivity.setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.STOP_ROUTE_ASSISTANCE_PRESS);
		_activity.supportInvalidateOptionsMenu();
		
		return ;
	}

	public void stopRouteAssistanceAction() {
		stopRouteAssistance();
		return ;
	}
	
	/**
	 * The footer button always starts a normal run; the debug flag stays false here.
	 */
	public void followRouteAction() {
		boolean debugThisRoute = false;
		startRouteAssistAction(debugThisRoute);
	}


	/**
	 * Allows one assistance session at a time; route following and goto waypoint both stop with a
	 * dialog when assistance is already running.
	 */
	private boolean canDoRouteAssistance() {
		if (RouteAssistanceService.getRouteAssistanceOn() == true) {
			String title = "Already on.";
			String message = "Route assistance is already running. Please switch route assistance off and retry.";

			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return false;
		}

		return true;
	}

	/** The first step. */
	private void startRouteAssistAction(boolean debugThisRoute) {
		// Hands the request to the activity's permission step with ROUTE_ASSISTANCE_OPER, passing
		// the debug flag boxed as its argument.
		HelloActivity helloActivity = (HelloActivity)getContext();
		helloActivity.startOperAfterRequestingPerms(HelloActivity.ROUTE_ASSISTANCE_OPER, new Boolean(debugThisRoute));
		
		/** Goes to startRouteAssistActionWithMapExpiryCheck after perms are obtained.*/
	}
	
	// Map download prompt stuff.
	private PromptToDownloadMaps _downloadMapPropter = null;
	private AisHelper _aisHelper = null;
	/**
	 * Periodic notification type from saved state; 0 means none, and resume consumes it once.
	 */
	private int _notifType = 0;
	
	/**
	 * To be called after proper permission has been obtained.
	 */
	void startRouteAssistActionWithMapExpiryCheck(boolean debugThisRoute) {	

		// After permissions: refuses if assistance is running, then starts a map expiry check
		// whose result returns to mapExpiryCheckResults.
		if (canDoRouteAssistance() == false)
			return ;
		
        String mapKey = getCurrMapKey();

		// Cleared so a debug route from an earlier run does not carry over.
		_debugTrackEntry = null;
		MapViewLayout mvl = getContainerMapView(mapKey);
		/** Continue with our normal thing. */
		if (mvl != null) {
			Integer op = new Integer(ROUTE_ASSISTANCE_OPER_ID);
			Boolean thisRouteDebug = new Boolean(debugThisRoute);
			Pair additionalData = new Pair(op, thisRouteDebug);
			MapViewParams mvp = getMapViewParams();
			new MapExpiredHelper(_activity, additionalData, this).execute();
		}

		/** Goes to mapExpiryCheckResults. */
	}
	
	/**
	 * Will be called only after map expiry has been checked.
	 */
	private void startRouteAssistActionBody(boolean debugThisRoute) {
		// Needs exactly one checked route: with none nothing happens, and with two or more the
		// loop stops at the second and a dialog asks for one.
		int tracklistCount = _trackNameAdapter.getCount();
			TrackStore.TrackEntry listedEntry = null;
			boolean multipleNames = false;

			int headerCount = _trackNameView.getHeaderViewsCount();
			for (int i = 0; i < tracklistCount; ++i) {
				if (_trackNameView.isItemChecked(i + headerCount)) {
					Object o = _trackNameAdapter.getItem(i);
					if (o != null) {
						TrackEntryHolder d = (TrackEntryHolder)o;
						if (listedEntry != null) {
							multipleNames = true;
							break;
						}
						listedEntry = d.getTrackEntry();
					}
				}
			}

			// Exit if multiple names are given.
			if (multipleNames == true) {
				String title = "Multiple items selected";
				String msg = "Please select specific route for assisted follow.";
					
				_activity.prepareInfoDialog(title, msg, null);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
				return ;
			}
			// A debug run keeps the chosen entry so PostAugmentedRoutLoad can pass it to
			// startRouteAssistance.
			if (listedEntry != null) {
				if (debugThisRoute == true)
					_debugTrackEntry = listedEntry;
				startRouteAssistActionBodyForTrackEntry(listedEntry);
			}

            return ;
	}
	
	/**
	 * A common routine used by both assited follow and goto way-point operations. 
	 */
	
	private void startRouteAssistActionBodyForTrackEntry(TrackStore.TrackEntry listedEntry) {
		// Shared by route following and goto waypoint. A track still being recorded is refused;
		// otherwise RouteAssistForTrackEntry prepares the route on a new thread under a
		// cancellable dialog and reports to augmentedRouteLoaded.
		if (listedEntry.isTrackEntryInProgress()) {
			String title = "In Progress Track Selected";
			String msg = "You've selected a track that is currently being recorded. You cannot follow this track.";
				
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else {
			Context context = getContext();
			_raft = new RouteAssistForTrackEntry(listedEntry, this);
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)context;
			tna.prepareCancellableDialog("Loading",
			    "Preparing for assisted follow .....", _raft);
			tna.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			Thread thread;					
			thread = new Thread(_raft);
			thread.start();
		}		
	}

	/**
	 * Continuation after the expiry check. Unusable results or a missing Pair end the flow
	 * silently. The Pair's first element picks the branch: ROUTE_ASSISTANCE_OPER_ID carries a
	 * Boolean debug flag and GOTO_WAYPOINT_OPER_ID carries the Poi.
	 */
	@Override
	public void mapExpiryCheckResults(boolean isMapExpired, boolean resultsCanBeUsed, Object data) {
		if (resultsCanBeUsed == false || data == null) {
			return ;
		}

		Pair p = (Pair) data;
		int op = ((Integer)p.first).intValue();
		switch (op) {
		case ROUTE_ASSISTANCE_OPER_ID:
			boolean thisIsADebugRoute = ((Boolean)p.second).booleanValue();
			startRouteAssistActionBody(thisIsADebugRoute);
			break;

		case GOTO_WAYPOINT_OPER_ID:
			Poi poi = (Poi) p.second;
			gotoWayPointBody(poi);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Worker-thread callback; the preparation job is cleared and handling moves to the UI thread.
	 */
	@Override
	public void augmentedRouteLoaded(boolean err, String errStr, RouteAugmentedWithAssistance aRoute) {
		_raft = null;
		
		Activity a = (Activity)getContext();
		a.runOnUiThread(new Runnable() {
			public void run() {
				PostAugmentedRoutLoad(err, errStr, aRoute);
			}
		});
	}

	/**
	 * On success the map moves to the route start at the route's zoom, the map is pushed and
	 * assistance starts without the last known location. The debug entry is handed on and then
	 * cleared after both success and error.
	 */
	private void PostAugmentedRoutLoad(boolean err, String errStr, RouteAugmentedWithAssistance aRoute) {
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		
		try {tna.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}
		if (err) {
			tna.prepareInfoDialog("Error", errStr, null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else {
			// Auto-follow is stopped first, so it is not left running with the assistance started
			// below.
			if (TrackManager.getFollowLocationOn() == true)
				stopAutoFollow();
			
			String mapKey = (String)_currMap.first;
			MapViewLayout mvl = getContainerMapView(mapKey);
			CanvasPoint startPt = aRoute.getStartNode();
			int zoom = aRoute.getZoom();
			if (startPt != null)
				mvl.moveMapTo(startPt, zoom);				
			Integer tag = (Integer)mvl.getTag();
			if (tag != null) {				
				pushCurrentView(tag.intValue());
				boolean useLastKnownLocation = false;
				startRouteAssistance(aRoute, _debugTrackEntry, useLastKnownLocation);
			}
		}

		_debugTrackEntry = null;
		
		return ;
	}
	
	/**
	 * Result of GotoWayPointHelper: the route to the waypoint enters the same preparation path as
	 * route following; null is ignored.
	 */
	@Override
	public void routeToWayPoint(TrackStore.TrackEntry listedEntry) {
		if (listedEntry != null) {
			startRouteAssistActionBodyForTrackEntry(listedEntry);
		}
	}

	/**
	 * Runs after the expiry check; the helper reports through routeToWayPoint.
	 */
	private void gotoWayPointBody(Poi poi) {
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		new GotoWayPointHelper(tna, poi, this).execute();
	}

	/**
	 * Hands the waypoint to the activity's permission step with GOTO_WAYPOINT_OPER.
	 */
	private void gotoWayPoint(Poi poi) {
		HelloActivity helloActivity = (HelloActivity)getContext();
		helloActivity.startOperAfterRequestingPerms(HelloActivity.GOTO_WAYPOINT_OPER, poi);
	}

	/**
	 * Same single-session check as route following, then an expiry check carrying
	 * GOTO_WAYPOINT_OPER_ID and the Poi.
	 */
	void gotoWayPointWithMapExpiryCheck(Poi poi) {
		if (canDoRouteAssistance() == false)
			return ;

		Integer op = new Integer(GOTO_WAYPOINT_OPER_ID);
		Pair additionalData = new Pair(op, poi);
		new MapExpiredHelper(_activity, additionalData, this).execute();
	}
	
	private EditableRouteSaverLoader _ersu = null;
	
	/**
	 * Refuses while a route is being edited; otherwise ensures the map screen is displayed and
	 * starts editing a new route, with null entry and route.
	 */
	public void newRoutesAction() {
		Context context = getContext();
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		if (mvl.isRouteEditingOn() == true) {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)context;
			tna.prepareInfoDialog("Route editing is on.",
					"A route is currently being edited/created.", null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}

		if (getCurrentViewType() != MAP_VIEW_TYPE) {
			Integer tag = (Integer)mvl.getTag();
			if (tag != null)
				pushCurrentView(tag.intValue());
		}

		mvl.startRouteEditing(null, null);
	}

	/**
	 * 	@brief Edit routes action.
	 * 
	 */
	public void editRoutesAction() {
		// Loads the single checked entry for editing on a worker thread under a non-cancellable
		// dialog; the result returns through editableRouteOperResult. Several checked rows are
		// refused with a dialog.
		Context context = getContext();
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());
		if (mvl.isRouteEditingOn() == true) {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)context;
			tna.prepareInfoDialog("Route editing is on.",
					"A route is currently being edited/created.", null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}

		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
		TrackStore.TrackEntry selectedEntry = null;
		boolean multipleNamesSelected = false;
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i + headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					if (selectedEntry != null) {
						multipleNamesSelected = true;
						break;
					}
					selectedEntry = d.getTrackEntry();
				}
			}
		}

		// Exit if multiple names are given.
		if (multipleNamesSelected == true) {
			String title = "Multiple items selected";
			String msg = "Please select specific route for editing.";
				
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}

		// With nothing checked, no loader starts and nothing is shown.
		if (selectedEntry != null) {
			_ersu = new EditableRouteSaverLoader(EditableRouteSaverLoader.LOAD, this);
			_ersu.setLoadArgs(selectedEntry);

			_activity.prepareNonCancellableProgressDialog("Loading.",
	   			  "Please wait while we load for editing...");
			_activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);

			new Thread(_ersu).start();
		}
		
		return ;		
	}

	/**
	 * Worker-thread callback; clears _ersu and handles the result on the UI thread.
	 */
	@Override
	public void editableRouteOperResult(int operationType, boolean err,
			                             String errStr, TrackStore.TrackEntry trackEntry, EditableRoute retval) {
		_ersu = null;

		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostEditableRouteOperResult(operationType, err, errStr, trackEntry, retval);
			}
		});		
	}

	/**
	 * Closes the progress dialog first. An error shows errStr, or an empty message when errStr is
	 * null. Success needs both the entry and the route; editing then starts on the map and the map
	 * screen is pushed.
	 */
	private void PostEditableRouteOperResult(int operationType, boolean err,
	                                         String errStr, TrackStore.TrackEntry trackEntry, EditableRoute retval) {
		try {_activity.dismissDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);} catch (Exception e) {}
		if (err == true) {
			String msg = "";
			if (errStr != null)
				msg += errStr;
			_activity.prepareInfoDialog("Error", msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		else {
			if (retval != null && trackEntry != null) {
				MapViewLayout mvl = getContainerMapView((String)_currMap.first);
				mvl.startRouteEditing(trackEntry, retval);
				Integer tag = (Integer)mvl.getTag();

				FloatVector lonV = retval.getLongitudeArray();
				FloatVector latV = retval.getLatitudeArray();
				// Centres on the route's last point: with 5 longitudes the index is 4, so the map
				// moves to lon[4], lat[4]. Latitudes are read at the same index, so both arrays
				// are expected to be the same length.
				if (lonV.getSize() > 0) {
					int loc = lonV.getSize() - 1;
					float lon = lonV.elementAt(loc);
					float lat = latV.elementAt(loc);
					mvl.moveMapToLonLat(lon, lat);					
				}
				if (tag != null)
					pushCurrentView(tag.intValue());				
			}		
		}
		
		return ;		
	}

	/**
	 * The lat/lon layer is created once and reused for every show or hide.
	 */
	public void enableLatLonLayer(boolean enable) {
		MapViewLayout mvl = getContainerMapView();
		
		if (_latLonLayer == null) {
			_latLonLayer = new LatLonLayer(mvl);
		}
		
		_latLonLayer.showLatLonLayer(mvl, enable);
	}

	private LatLonLayer _latLonLayer = null;
	
	//-------- Realtime overlay management routines ----------------
	private RealtimeTrackOverlay _rtto = null;
	
	/**
	 * An overlay is needed while auto-follow or recording is on; when TrackManager disables
	 * realtime overlays, nothing is created.
	 */
	private void setupRealtimeTrackOverlayIfNecessary() {
		if (TrackManager.REALTIME_OVERLAY_SUPPORTED == false)
			return ;
		
		boolean needsOverlay = false;
		boolean autoFollowOn = TrackManager.getFollowLocationOn();
		boolean recordingOn = TrackManager.getRecordingOn();
		if (autoFollowOn || recordingOn == true)
			needsOverlay = true;

		if (needsOverlay == true)
			setupRealtimeTrackOverlay();
	}
	
	/**
	 * Creates and resumes the overlay only when none exists, so repeated calls from tracking
	 * start, follow start and map push never stack overlays.
	 */
	private void setupRealtimeTrackOverlay() {
		if (_rtto == null) {
			MapViewLayout mvl = getContainerMapView(getCurrMapKey());
			_rtto = new RealtimeTrackOverlay(mvl);
			_rtto.OnActivityResume();
		}
	}
	
	/**
	 * Pauses, deallocates and drops the overlay, so the next setup creates a fresh one.
	 */
	private void pauseOrStopRealtimeTrackOverlay() {
		if (TrackManager.REALTIME_OVERLAY_SUPPORTED == false)
			return ;
		
		if (_rtto != null) {
			_rtto.OnActivityPause();
			_rtto.deallocObject();
			_rtto = null;
		}
	}
	
	/**
	 * Called when one mode stops; the overlay stays if the other mode still needs it. Stopping
	 * recording while auto-follow is on returns early; stopping recording with auto-follow off
	 * tears it down.
	 */
	void stopRealtimeTrackOverlayIfNecessary(int stoppedMode) {
		if (_rtto != null) {
			boolean autoFollowOn = TrackManager.getFollowLocationOn();
			boolean recOn = TrackManager.getRecordingOn();
		    if (stoppedMode == TrackManager.TRACK_REC_MODE && autoFollowOn == true)
		    	return ;
			if (stoppedMode == TrackManager.FOLLOW_LOCATION_MODE && recOn == true)
				return ;
			
			pauseOrStopRealtimeTrackOverlay();
		}
	}
	
	DialogInterface.OnClickListener _resetRatingsDbClicked =
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {_activity.dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);} catch (Exception e) {}

						Appirater.clearRatingsDatabase(getContext());
					}
	};
	
	DialogInterface.OnClickListener _showRatingsDbClicked =
		new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {_activity.dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);} catch (Exception e) {}
				ActivityWithBuiltInDialogs activity = _activity;
				String titleString = "Rating stats ";
				
				String messageString = Appirater.getUpdateEventUrl(activity);
				activity.prepareInfoDialog(titleString, messageString, null);
				activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
	};
	
	/**
	 * Debug dialog: Yes clears the rating database, No shows the rating event text.
	 */
	private void debugRatingStats() {
		_activity.prepareAskDialog("Reset or Show Stats","Yes to Reset. No to View Stats",
				_resetRatingsDbClicked, _showRatingsDbClicked);
		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);		
	}
	
	/**
	 * Sorts the waypoints by the adapter's own order and redraws the list.
	 */
	void sortWayPointsAction() {
		if (_poiAdapter != null) {
			_poiAdapter.sort();
			_poiAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sorting applies only to the route list, by name ignoring case.
	 */
	void sortRoutesAction() {
		if (_trackNameViewMode == ROUTE_MODE) {
			if (_trackNameAdapter != null) {
				_trackNameAdapter.sort(_trackEntryHolderComparator);
				_trackNameAdapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Null entries sort before non-null ones and two nulls compare equal; otherwise names compare
     * with compareToIgnoreCase, so "alpha" sorts before "Beta".
     */
    private Comparator _trackEntryHolderComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			TrackEntryHolder left = (TrackEntryHolder) lhs;
			TrackEntryHolder right = (TrackEntryHolder) rhs;
			TrackStore.TrackEntry leftEntry = left.getTrackEntry();
			TrackStore.TrackEntry rightEntry = right.getTrackEntry();
			if (leftEntry == null || rightEntry == null) {
				if (leftEntry == null && rightEntry != null)
					return -1;
				else if (leftEntry != null && rightEntry == null)
					return 1;
				else
					return 0;
			}

			String leftName = leftEntry.getName();
			String rightName = rightEntry.getName();
			return leftName.compareToIgnoreCase(rightName);
		}
	};
	
	// Lon Lat measuring "tool" stuff starts here.
	private DistanceBearingView _measureTool = null;
	/**
	 * 	@brief Toggles the lon, lat measuring tool.
	 * 
	 */
	void measureDistBearingTool(View v) {
		// Toggles the measuring overlay: the first call adds it centred over the map and marks the
		// button on; the next removes it and restores the normal background.
		MapViewLayout mvl = getContainerMapView(getCurrMapKey());

		if (_measureTool == null) {
			Context context = getContext();
			_measureTool = new DistanceBearingView(context, mvl);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mvl.addOverlayViewController(_measureTool, params);
			v.setBackgroundResource(R.drawable.button_is_on_selector);
		}
		else {
			mvl.removeOverlayViewController(_measureTool);
			_measureTool = null;
			v.setBackgroundResource(R.drawable.borderless_button_selector);
		}		
	}
	
	/**
	 * End of cursor stuff.
	 */
	void endDistBearingAction() {
		// Removes the measuring overlay if one is present, without touching the button.
		if (_measureTool != null) {
			MapViewLayout mvl = getContainerMapView(getCurrMapKey());
			mvl.removeOverlayViewController(_measureTool);
			_measureTool = null;
		}
	}

	/**
	 * After a download that added maps, ensures the map screen is showing and lets the map view
	 * react.
	 */
	@Override
	public void onDownloadFinish(boolean addedAny) {
		if (addedAny) {
			MapViewLayout mvl = getContainerMapView(getCurrMapKey());
			if (getCurrentViewType() != MAP_VIEW_TYPE) {
				Integer tag = (Integer)mvl.getTag();
				if (tag != null)
					pushCurrentView(tag.intValue());
			}
			mvl.postSuccessfulDownload();
		}
	}

	/**
	 * 	@brief Get a view that shows the features in the map at a point.
	 */
	private NearbyFeaturesViewBuilder _nfvb = null;
	private View _nfv = null;
	/**
	 * Built once with the map view; each call rebuilds it with the features at the tapped point.
	 */
	private View getNearbyFeaturesView(FeaturesAtPoint fap) {
		if (_nfvb == null) {
			MapViewLayout mvl = getContainerMapView(getCurrMapKey());
			_nfvb = new NearbyFeaturesViewBuilder(mvl);
			_nfv = _nfvb.getView();
			addNewView(_nfv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		_nfvb.buildView(fap);
		return _nfv;
	}
	
	/**
	 * 	@brief Show the features at a point.
	 * 
	 * @param fap
	 */
	void nearbyFeaturesAction(FeaturesAtPoint fap) {
		View v = getNearbyFeaturesView(fap);
		
		Integer tag = (Integer) v.getTag();
		if (tag != null) {
			pushCurrentView(tag);
		}
	}

	// ----------------------- Searching for charts -------------------------
	private SearchChartsViewBuilder _scvb = null;
	private View _scv = null;
	/**
	 * Built once and reused by every search tap.
	 */
	View getSearchChartsView() {
		if (_scvb == null) {
			_scvb = new SearchChartsViewBuilder(this);
			_scv = _scvb.getView();
			addNewView(_scv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		return _scv;
	}

	/**
	 * 	@brief The search charts BUTTON action.
	 * 
	 */
	public void searchChartsAction() {
		Integer tag = (Integer) getSearchChartsView().getTag();
		if (tag != null)
			pushCurrentView(tag);
	}

	void tidesAndCurrentsAction() {
		Context context = getContext();
		Intent intent = new Intent(context, WeatherCountryListActivity.class);
		context.startActivity(intent);
	}

	// ---------------------- The Station Overlay stuff. ---------------------
	private StationEntryOverlayLayer _seol = null;
	private SelectAreaOnMapViewBuilder _saom = null;
	
	public void setupSelectionLayerForBaseMap(String mapKey) {
	}

	/**
	 * Hands the station list to the map view only when it has at least one station.
	 */
	private void setupStationOverlay() {
		Vector sl = StationsToShowOnMap.getInstance().getStationV();
		if (sl != null && sl.size() > 0) {
			getContainerMapView().setStationList(sl);
		}
	}

	public void setupStationLayer(String mapKey, boolean newMapLoad) {
	}

	// ------------------------ Base navigation stuff. -------------------------
	/**
	 * Cancels running operations when the activity pauses.
	 */
	public  void cancelBackgroundThreads() {
		// Pause handler: pauses the map view, cancels each background job still referenced and
		// clears its field, pauses and drops helper utilities, tears down the realtime overlay and
		// closes the cancel dialog. The toast names the last job found in check order: with a
		// track load and a waypoint save both running it reports WayPoint Save/Edit.
		MapViewLayout mvl = _containerMapView;
		if (mvl != null)
			mvl.OnActivityPause();
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();
		String opCancelled = "";
		boolean didCancel = false;
		CancellableUniqueTrackLoader cut = _cut;
		if (cut != null) {
			cut.cancel(); // Cancel the operation.
			_cut = null; // Cancel UI, if any.
			opCancelled = " Track view ";
			didCancel = true;
		}
		if (_cta != null) {
			_cta.cancel(); // Cancel the operation
			_cta = null; // Cancel the UI.
			didCancel = true;
			opCancelled = " Track analysis ";
		}
		if (_oper != null) {
			_oper.cancel();
			_oper = null;
			didCancel = true;
			opCancelled = " WayPoint Save/Edit ";
		}
		if (_locationGetter != null) {
			_locationGetter.cancel();
			_locationGetter = null;
			didCancel = true;
			opCancelled = " WayPoint Creation ";
		}

		if (_cteutil != null) {
			_cteutil.OnActivityPause();
			_cteutil = null;
		}
		
		if (_controller != null) {
			_controller.OnActivityPause();
			_controller = null;
		}

		if (_routeAssistController != null) {
			_routeAssistController.OnActivityPause();
			_routeAssistController = null;
			// Assistance UI is removed from the map only when a controller existed.
			removeUIElementsForAisstance();
		}

		if (_snqu != null) {
			_snqu.OnActivityPause();
			_snqu = null;
		}
		
		if (_mapdutil != null) {
			_mapdutil.OnActivityPause();
			_mapdutil = null;
		}

		if (_rdboutil != null) {
			_rdboutil.OnActivityPause();
			_rdboutil = null;
		}

		if (_ifu != null) {
			_ifu.OnActivityPause();
			_ifu = null;
		}
		
		if (_raft != null) {
			_raft.cancel();
			_raft = null;
		}
		
		if (_ersu != null) {
			_ersu.cancel();
			_ersu = null;
		}

		pauseOrStopRealtimeTrackOverlay();
		
		try {tna.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}

		if (NmeaInstrumentsService.getNmeaInstrumentsOn() == true)
			getAisHelper().OnActivityPause();

		// The toast appears only when at least one job was cancelled; paused utilities alone do
		// not trigger it.
		if (didCancel == true) 
			Toast.makeText(tna,  opCancelled + "cancelled due to activity pause by system.",
						   Toast.LENGTH_LONG).show();
		
		keepScreenOn(false);
	}
	
	/**
	 * Runs on the UI thread after analysis: closes the progress dialog, then shows the error or
	 * the stats screen for the merged summary; a null summary leaves the screen unchanged.
	 */
	private class PostAnalysisProcessor implements Runnable {
		PostAnalysisProcessor(TrackAnalysisEntry statsSummary, boolean errFlag,
	                         String errStr) {
			_summary = statsSummary;
			_errFlag = errFlag;
			_errStr = errStr;
		}
		public void run() {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			try {tna.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);} catch (Exception e) {}
			if (_errFlag) {
				tna.prepareInfoDialog("Error", _errStr, null);
				tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
			else {
				if (_summary != null) {
					View v = getStatsView(_summary);
					Integer tag = (Integer) v.getTag();
					if (tag != null)
						pushCurrentView(tag.intValue());
				}
			}

		}
		TrackAnalysisEntry _summary;
		boolean _errFlag;
		String _errStr;
	};
	
	/**
	 * Worker-thread callback. Each Pair's second element is a TrackAnalysisEntry; the first
	 * becomes the summary and later ones are merged into it, so that first object is itself
	 * changed. For entries A, B and C, A ends up holding B and C merged in.
	 */
	@Override
	public void allTracksAnalyzed(Vector statsV, boolean err, String errStr) {	
		TrackAnalysisEntry statsSummary = null;
		if (err == false) {
			for (Enumeration e = statsV.elements(); e.hasMoreElements();) {
				Pair p = (Pair) e.nextElement();
				TrackAnalysisEntry stats = (TrackAnalysisEntry)p.second;
				if (statsSummary == null)
					statsSummary = stats;
				else
					statsSummary.merge(stats);
			}
		}
		
		// The input vector is emptied after merging, then the display is posted to the UI thread.
		if (statsV != null)
			statsV.removeAllElements();
		_cta = null;
		
		Runnable r = new PostAnalysisProcessor(statsSummary, err, errStr);
		_createSummaryMode = false;
		((Activity)getContext()).runOnUiThread(r);
	}

	/**
	 * 	@brief Show the stats or summary screen.
	 * 
	 * @param showSummary If true show summary, if false show
	 * stats of individual entries.
	 * @param forceReAnalyze should analysis be done from scratch.
	 * @param onlyTrackInProgress analyze only the track being recorded.
	 */
	public void showAnalysis(boolean showSummary, boolean forceReAnalyze,
		                     boolean onlyTrackInProgress) {
		_cta = null;
		Context context = getContext();
		String mapKey = getCurrMapKey();
		if (mapKey == null) {
			String mapName = ANY_QUAD_VIEW_NAME;
			String message = "Stats/Summary disabled - please download map of: " + mapName;
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)context;
			tna.prepareInfoDialog("Map not found", message, null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}
		
		_createSummaryMode = showSummary;

		// Only changes the progress message; a fresh analysis is forced by forceReAnalyze alone.
		boolean needAnalysisFromScratch = false;
		int tracklistCount;
		// In in-progress mode the list is not read: tracklistCount is 1 and headerCount 0, but the
		// selection loop is skipped and only the recorded track, if any, is added.
		if (onlyTrackInProgress == false)
			tracklistCount = _trackNameAdapter.getCount();
		else
			tracklistCount = 1;
		int headerCount;
		if (onlyTrackInProgress == false)
			headerCount = _trackNameView.getHeaderViewsCount();
		else {
			headerCount = 0;
			TrackStore.TrackEntry trackInRec = TrackManager.getTrackEntryInProgress();
			if (trackInRec != null) {
				if (TrackManager.getLockedToSats() == false)
					Toast.makeText(getContext(),
							"App not locked to satellites. Stats may be missing/incomplete.",
							Toast.LENGTH_LONG).show();

				// A recorded track whose analysis is incomplete adds the longer-wait note to the
				// message.
				needAnalysisFromScratch = !(trackInRec.isRunAnalysisComplete());

				if (_cta == null)
					_cta = new CancellableTrackAnalysisBasic(this, mapKey);

				_cta.addTrackEntry(trackInRec);
			}
		}

		if (onlyTrackInProgress == false)
		for (int i = 0; i < tracklistCount; ++i) {
			if (_trackNameView.isItemChecked(i+headerCount)) {
				Object o = _trackNameAdapter.getItem(i);
				if (o != null) {
					TrackEntryHolder d = (TrackEntryHolder)o;
					TrackStore.TrackEntry trackEntry = d.getTrackEntry();

					if (needAnalysisFromScratch == false) {
						boolean analysisDone = trackEntry.isRunAnalysisComplete();
						if (analysisDone == false)
							needAnalysisFromScratch = true;
					}
					
					if (_cta == null)
						_cta = new CancellableTrackAnalysisBasic(this, mapKey);

					_cta.addTrackEntry(trackEntry);
				}
			}
		}
		
		// If any track was added, the analyser runs on a new thread under a cancellable dialog and
		// reports to allTracksAnalyzed; otherwise the user is asked to select tracks.
		if (_cta != null) {
			if (forceReAnalyze == true) {
				_cta.setForceAnalysisFromScratch(true);
			}

			String analyzeMesg = "Analyzing selected tracks.....";
			if (needAnalysisFromScratch || forceReAnalyze == true) {
				analyzeMesg += "May take a few minutes to analyze";
			}			
			
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)context;
			tna.prepareCancellableDialog("Track Analysis",
					analyzeMesg, _cta);
			tna.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			Thread thread;					
			thread = new Thread(_cta);
			thread.start();
			return ;
		}
		else {
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			tna.prepareInfoDialog("Select Tracks", "Please select track for analysis.", null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		
	}

	/**
	 * The stats screen is built once; each call sets the new summary and rebuilds it.
	 */
	View getStatsView(TrackAnalysisEntry statsSummary) {
		if (_statsViewBuilder == null) {
			Context context = getContext();
			_statsViewBuilder = new StatsViewBuilder(context);
			_statsView = _statsViewBuilder.getView();
			addNewView(_statsView, new FrameLayout.LayoutParams(
			    FrameLayout.LayoutParams.MATCH_PARENT,
			    FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		_statsViewBuilder.setStatsSummary(statsSummary);
		_statsViewBuilder.buildView();
		return _statsViewBuilder.getView();
	}
	
	/**
	 * Applies the select-all box state to every data row, offset past the header.
	 */
	public void selectAllAction() {
		boolean selectAll = _selectAll.isChecked();

		Context context = getContext();
		int tracklistCount = _trackNameAdapter.getCount();
		int headerCount = _trackNameView.getHeaderViewsCount();
		for (int i = 0; i < tracklistCount; ++i) {
			_trackNameView.setItemChecked(i+headerCount, selectAll);
		}
	}

	/*!	@brief The action routine to export the selected tracks or way points. */
	
	public void exportAction(boolean exportViaEmail, Vector trackEntryV,
	  Poi singlePoi, int exportOperType) {	
		// Sources in priority order: a single waypoint, else the given vector of Exportable items,
		// else the checked rows of the track list. _cteutil is replaced on every call.
		_savedExportActionArgs = null;

		String mapKey = getCurrMapKey();
		if (mapKey == null) {
			String mapName = ANY_QUAD_VIEW_NAME;
			
			String message = "You do not have the map for: " + mapName + ". " +
			               "Please download the map for " + mapName + " to export your tracks.";
			TrackNavigatorActivity tna =
				(TrackNavigatorActivity)getContext();
			tna.prepareInfoDialog("Map not found", message, null);
			tna.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return ;
		}
		
		TrackNavigatorActivity tna =
			(TrackNavigatorActivity)getContext();		
		_cteutil = new CancellableTrackExporterUtil(tna, _pushOptionsView);
		
		int headerCount;
		int trackCount;
		CancellableTrackExporter cte = null;
		Context context = getContext();
		// cte stays null when no source yields an item, and the util receives it as null.
		if (singlePoi != null) {
			cte = new CancellableTrackExporter(null, "",
				                               "", context);
			
			cte.addWayPoint(singlePoi);
		}
		else if (trackEntryV != null) {
			for (Enumeration e = trackEntryV.elements(); e.hasMoreElements();) {
				Exportable exportable = (Exportable)e.nextElement();
				if (cte == null) {
					cte = new CancellableTrackExporter(null, "",
						                               "", context);
				}
				cte.addTrackEntry(exportable);
			} 
		}
		else {
			headerCount = _trackNameView.getHeaderViewsCount();
			trackCount = _trackNameAdapter.getCount();

			for (int i = 0; i < trackCount; ++i) {
				if (_trackNameView.isItemChecked(i+headerCount)) {
					Object o = _trackNameAdapter.getItem(i);
					if (o != null) {
						TrackEntryHolder d = (TrackEntryHolder)o;
						TrackStore.TrackEntry selectedTrackEntry = d.getTrackEntry();
						if (cte == null) {
							cte = new CancellableTrackExporter(null, "",
								                               "", context);
						}
						cte.addTrackEntry(selectedTrackEntry);
					}
				}
			}
		}
		
		// Saved before exporting so that, if the util sends the user to options, the same call can
		// be replayed; boxing keeps all four arguments in one Vector.
		if (_cteutil.shouldSaveExportActionArgs(cte) == true) {
			_savedExportActionArgs = new Vector();
			_savedExportActionArgs.addElement(new Boolean(exportViaEmail));
			_savedExportActionArgs.addElement(trackEntryV);
			_savedExportActionArgs.addElement(singlePoi);
			_savedExportActionArgs.addElement(new Integer(exportOperType));
		}
		else
			_savedExportActionArgs = null;
		_cteutil.exportSelectedTracksAction(cte, exportViaEmail, exportOperType);		
	}

	/** Retries the saved export after the options view. */
	private void retryExportActionIfNecessary() {
		// Replays exportAction with the four saved values in their stored order.
		if (_savedExportActionArgs != null) {
			exportAction(((Boolean)_savedExportActionArgs.elementAt(0)).booleanValue(),
				         (Vector)_savedExportActionArgs.elementAt(1),
				         (Poi)_savedExportActionArgs.elementAt(2),
				         ((Integer)_savedExportActionArgs.elementAt(3)).intValue());
		}
	}

	/**
	 * Operation type 2 is the one used after adding a waypoint: it shows the map and loads the
	 * default waypoint file onto it. Saved export arguments are dropped for every type.
	 */
	private void handleExportOperationDone(int operationType) {
		if (operationType == 2) {
			showMapView();
			String poiFileUrl = PoiDb.getInstance().getDefaultPoiFileUrl();
			viewWayPointsAction(poiFileUrl, WayPointLoadHelper.ShowWaypointsOnMap);
		}

		_savedExportActionArgs = null;
	}
	
	/**
	 * Built once with the save and cancel listeners; buildView runs on every call.
	 */
	View getOptionsView() {
		if (_optBuilder == null) {
			Context context = getContext();
			_optBuilder = new OptionsViewBuilder(context);

			_optBuilder.setSaveClickListener(_continueAfterOptionsSave);
			_optBuilder.setCancelClickListener(_continueAfterOptionsCancel);
			_optionsView = _optBuilder.getView();
			addNewView(_optionsView, new FrameLayout.LayoutParams(
			    FrameLayout.LayoutParams.MATCH_PARENT,
			    FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		_optBuilder.buildView();
		return _optionsView;
	}

	/**
	 * Flips the track list between multiple choice and no choice, only on the track-name screen.
	 */
	private void testToggleMode () {
		if (getCurrentViewType() != TRACK_NAMES_VIEW_TYPE)
			return ;

		if (_trackNameView != null) {
			if (_trackNameView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
				_trackNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			else
				_trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}
	
	public void optionsAction() {
		View optionsView = getOptionsView();
		Integer tag = (Integer) optionsView.getTag();
		if (tag != null)
			pushCurrentView(tag);
	}
	
	public void replayAction() {
		View view = getDaynameView(false); // false -> don't edit mode.
		Integer tag = (Integer) view.getTag();
		if (tag != null)
			pushCurrentView(tag);		
	}

	/**
	 * On the map screen toggles map debug drawing and opens auto-suggest search; on any other
	 * screen opens the test activity.
	 */
	public void addTracksAction() {
		if (getCurrentViewType() == MAP_VIEW_TYPE) {
			toggleDebugAction();
			testAutoSearch();
		}
		else {
			showTestActivityAction();
		}
	}
	
	/**
	 * Creates the single map view on the first call; later calls return it and ignore mapKey, so
	 * this never returns null. Creation adds it as a child, stores its index in _containerMapIndex
	 * and wires the layers button.
	 */
	MapViewLayout getContainerMapView(String mapKey) {
		
		if (_containerMapView != null)
			return _containerMapView;
		
		Dbg.disableAllTimberMessages();
		
		Context context = getContext();
		_containerMapView = new MapViewLayout(context, mapKey);
		SubscrDb.refreshAvailableSubsIfMissing(context);

		_containerMapView.getMapLayersView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						layersButtonTappedAction();
					}
		});

		addNewView(_containerMapView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// From here on pushes and pops can recognise the map screen.
		_containerMapIndex = (Integer)_containerMapView.getTag();

        if (FileUtil.AWS_FARM_TEST)
		    _containerMapView._mapView.toggleDebug();

		return _containerMapView;
	}

	/**
	 * Same map view, with the fixed current key.
	 */
	public MapViewLayout getContainerMapView() {
		String mapKey = getCurrMapKey();
		return getContainerMapView(mapKey);
	}

	public void clearAction() {
		if (_containerMapView != null) {
			_containerMapView.clearAction();
		}
	}

	/** A single fixed map key is used. */
	private String getCurrMapKey() {
	    // Every caller gets this same key, so each mapKey passed around in this class has this
	    // value.
	    return "dummy_map_key";
	}

	private TrackingController getTrackingController() {
		if (_controller == null) {
			_controller = new TrackingController(getContext());
		}

		return _controller;
	}

	/**
	 * Refuses with a dialog when GPS is disabled; otherwise starts recording for _currMap, which
	 * must be set, and ensures the realtime overlay.
	 */
	public void startGpsTracking() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		if (!GetCurrentLocation.isGpsEnabled(activity)) {
			_activity.prepareInfoDialog("GPS Disabled",
		      "GPS is disabled. Please enable GPS for tracking.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		TrackingController tr = getTrackingController();
		String mapKey = (String)_currMap.first;
		String mapName = (String)_currMap.second;
		tr.startTracking(mapKey, mapName);
		setupRealtimeTrackOverlay();
	}
	
	public void stopGpsTracking() {
		// Success and the in-progress entry are read before tracking is stopped.
		boolean statsOK = TrackManager.getRecordingSuccessful();
		TrackStore.TrackEntry trackInProgress = TrackManager.getTrackEntryInProgress();
		
		TrackingController tr = getTrackingController();
		tr.stopTracking();
		stopRealtimeTrackOverlayIfNecessary(TrackManager.TRACK_REC_MODE);
		
		// The export prompt needs a successful recording, a track, a false rating result and
		// ALLOW_PROMPT_EXPORT; it offers an email export of that track with operation type 1.
		if (statsOK == true &&
			_activity.significantEventForRating(FeatureFlag.RECORD) == false &&
			trackInProgress != null && FileUtil.ALLOW_PROMPT_EXPORT) {
			Vector tv = new Vector();
			tv.addElement(trackInProgress);
			exportAction(true, tv, null, 1);
		}
	}

	/**
	 * Refuses with a dialog when GPS is disabled. Otherwise marks the map as not being interacted
	 * with, keeps the screen on, starts following for _currMap and ensures the overlay.
	 */
	public void startAutoFollow(boolean usePreviousLocation) {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		if (!GetCurrentLocation.isGpsEnabled(activity)) {
			_activity.prepareInfoDialog("GPS Disabled",
		      "GPS is disabled. Please enable GPS for AutoFollow.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		
		TrackingController tr = getTrackingController();

		String mapKey = (String)_currMap.first;
		String mapName = (String)_currMap.second;
			
		MapViewLayout mvl = getContainerMapView(mapKey);
		
		// Seeds the map with the last known fix so the position appears before the first new
		// update.
		if (usePreviousLocation == true) {
			Location l = TrackManager.getLastKnownLocation();
			if (l != null)
				mvl.updateLocationForAutoFollow(l);
		}

		mvl._mapView.setInteractingWithMap(false);
		keepScreenOn(true);

		tr.startAutoFollow(mapKey, mapName, mvl);
		setupRealtimeTrackOverlay();
	}
	
	/**
	 * Success is read before stopping. Clears the speed display with NaN values and the location
	 * marker, releases keep-screen-on and reports a rating event only after a successful follow.
	 */
	public void stopAutoFollow() {
		boolean suc = TrackManager.getAutoFollowSuccessful();
		
		TrackingController tr = getTrackingController();
		tr.stopAutoFollow();
		stopRealtimeTrackOverlayIfNecessary(TrackManager.FOLLOW_LOCATION_MODE);
		
		String mapKey = (String)_currMap.first;
		MapViewLayout mvl = getContainerMapView(mapKey);
		mvl.setSpeedFeedbackView(Double.NaN, Double.NaN, false);
		mvl.clearMyLocationAction();
		mvl._mapView.setInteractingWithMap(false);
		keepScreenOn(false);

		if (suc == true)
			_activity.significantEventForRating(FeatureFlag.AUTO_FOLLOW);		
	}

	@Override
	public void allTestTracksGenerated(boolean err, String errStr) {
	}

	public void debugRotation() {
	}

	public boolean displayMapExpiredIfNecessary() {
		return false;
	}
	
	private View _mapListView = null;	

	// ------------------------ MapTestScreen stuff. -----------------------
	private MapTestScreenViewBuilder _mtsvb = null;
	
	/**
	 * 	@brief Build a view that will list all maps supported by the farm,
	 * allowing the users to overlay them.
	 * 
	 */
	
	void mapListAction()	{
		// The builder is kept and reused; each call fetches the list and builds the view again.
		if (_mtsvb == null)
			_mtsvb = new MapTestScreenViewBuilder(this);

		_mtsvb.fetchListAndBuildView();
	}
	
	/**
	 * Only the first view passed in is added as a child and kept; the tag of the given view is
	 * what gets pushed.
	 */
	void showMapListView(View vv) {
		if (_mapListView == null) {
			_mapListView = vv;
			addNewView(_mapListView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));			
		}
		Integer tag = (Integer) vv.getTag();
		if (tag != null)
			pushCurrentView(tag);
	}
	
	void showTestActivityAction() {
		Context context = getContext();
		Intent intent = new Intent(context, TestActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Toggles map debug drawing and shows centre longitude, latitude and zoom joined with no
	 * separators between the fields.
	 */
	void toggleDebugAction() {
		MapViewLayout mvl = getContainerMapView();

		mvl._mapView.toggleDebug();

		String mesg = "";

		LatLng pt = mvl._mapView.getCenterCoordinate();
		double currLonDouble = pt.getLongitude(), currLatDouble = pt.getLatitude();

		mesg += "lon=" + currLonDouble;
		mesg += "lat=" + currLatDouble;
		mesg += "zoom=" + mvl._mapView.getZoomLevel();
		_activity.prepareInfoDialog("Map State", mesg, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);		
	}
	
	void registerAction() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		new KeyVerificationUtil(activity, null).execute();
	}

	// If false is returned, no map downloads were necessary.
	private boolean promptToDownloadIfNecessary() {
		// Returns false without prompting when a prompter already exists, which this class never
		// clears, so prompting happens at most once per instance; also when the download grid is
		// on or PromptToDownloadMaps says not to run. Otherwise returns the prompter's execute
		// result.
		if (_downloadMapPropter != null)
			return false;

		MapViewLayout mvl = getContainerMapView();
		boolean developerGridActive = mvl.isDownloadGridEnabled();
		if (developerGridActive == true)
			return false;

		boolean isAppFresh = PromptToDownloadMaps.shouldRunDownloadPrompter();
		if (!isAppFresh)
			return false;
		
		_downloadMapPropter = new PromptToDownloadMaps(this);
		return _downloadMapPropter.execute();
	}


	/**
	 * Created on first use and kept for the life of this object.
	 */
	private AisHelper getAisHelper() {
		if (_aisHelper == null)
			_aisHelper = new AisHelper(this);
		return _aisHelper;
	}
	
	/**
	 * The menu is refreshed after toggling so items reflect the new AIS state.
	 */
	void toggleAis() {
		AisHelper aisHelper = getAisHelper();
		aisHelper.toggleAis();
		_activity.supportInvalidateOptionsMenu();
	}

	boolean isAisOn() {
		return NmeaInstrumentsService.getNmeaInstrumentsOn();
	}

	/**
	 * Reads the "mode" string from saved state and converts it to a notification type, where 0
	 * means none. A non-zero type is checked again against SubscrDb and replaced by SubscrDb's
	 * current answer when they differ.
	 */
	private void OnActivityCreateHandlePeriodicNotifs(Bundle savedInstanceState) {		
		_notifType = 0;
		if (savedInstanceState != null) {
			String modect = savedInstanceState.getString("mode");
			if (modect != null) {
				_notifType =
					HelloActivity.PeriodicNotifModeStringToType(modect);
				if (_notifType == 0)
					return ;

				Vector periodicNotifsRequired = new Vector();
				Vector messagesVector = new Vector();
				SubscrDb sdb = SubscrDb.getInstance();
				int refreshedType =
					sdb.notificationTypeRequired(periodicNotifsRequired, messagesVector);
				if (refreshedType != _notifType) {
					Dbg.println("mbgl:Change from:" + _notifType + "" + "to:" + refreshedType);
					_notifType = refreshedType;
				}
			}			
		}
		
	}

	/**
	 * 	@brief Handler for periodic notifs.
	 * 
	 * @return true if periodic handling was done & should replace rateme otherwise false (attempt rate me.)
	 */
	private boolean OnActivityResumeHandlePeriodicNotifs() {
		// Runs the handler once and resets the type so later resumes skip it; true tells resume to
		// skip both the rating check and the map download prompt.
		if (_notifType != 0) {
			PeriodicNotifClickHandler pnch =
				new PeriodicNotifClickHandler(_activity,
					                          _notifType);
			_notifType = 0;
			pnch.execute();
			return true;
		}
		
		return false;
	}

	// ------------------- Select Layers related stuff. ---------------
    private  SelectLayersViewBuilder _slvb = null;
    private View _selectLayersView = null;
    View getSelectLayersView() {
	
	// Built once; populateUnCached runs on every call.
	if (_slvb == null) {
	    _slvb = new SelectLayersViewBuilder(this);
	    _selectLayersView = _slvb.getView();
	    addNewView(_selectLayersView, new FrameLayout.LayoutParams(
				       FrameLayout.LayoutParams.MATCH_PARENT,
				       FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	_slvb.populateUnCached();
	return _slvb.getView();
    }

    void layersButtonTappedAction() {
	View view = getSelectLayersView();
	Integer tag = (Integer) view.getTag();
	if (tag != null)
	    pushCurrentView(tag);
    }

    /**
     * Refreshes only after the layers screen has been built at least once.
     */
    void refreshHuntLayersOverNetwork() {
	if (_slvb != null)
	    _slvb.refreshHuntLayersOverNetwork();
    }


    // ---------------------------Select States related stuff -------------------------
    private SelectStatesFromListBuilder _selectStatesBuilder = null;

    private View _selectStatesView = null;
    View getSelectStatesView(int mode, SelectStatesFromListBuilder.ItemsSelectedFromListListener resultReceiver,
			     String title) {
	
	// Builder and view are created once; each call repopulates with the mode, receiver and title.
	if (_selectStatesBuilder == null) {
	    _selectStatesBuilder = new SelectStatesFromListBuilder(this);
	    _selectStatesView = _selectStatesBuilder.getView();
	    addNewView(_selectStatesView, new FrameLayout.LayoutParams(
			       FrameLayout.LayoutParams.MATCH_PARENT,
			       FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	_selectStatesBuilder.populateUnCached(mode, resultReceiver, title);
	return _selectStatesBuilder.getView();
    }

    /**
     * Builds or repopulates the states list and pushes it.
     */
    public void tappedOnSelectStatesAction(int mode, SelectStatesFromListBuilder.ItemsSelectedFromListListener resultReceiver,
					   String title) {
        View view = getSelectStatesView(mode, resultReceiver, title);
	Integer tag = (Integer) view.getTag();
	if (tag != null)
	    pushCurrentView(tag);
    }

    void importGpxKmlFromUri(Uri uri) {
	// Shares the lazily created ImportFileUtil with the other import entry points.
	if (_ifu == null) 
	    _ifu = new ImportFileUtil(_activity);
	_ifu.importGpxKmlFromUri(uri);
	return ;
    }

   // ---------------------------Test code for auto complete map search -------------------------

    private AutoSearchSuggestBuilder _assb = null;

    private View _asscv = null;

    void testAutoSearch() {
   	autoSuggestSearchAction();
    }

    View getAutoSuggestSearchChartsView() {
	// Built once and reused.
	if (_assb == null) {
	    _assb = new AutoSearchSuggestBuilder(this);
	    _asscv = _assb.getView();
	    addNewView(_asscv, new FrameLayout.LayoutParams(
			       FrameLayout.LayoutParams.MATCH_PARENT,
			       FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	return _asscv;
    }

    public void autoSuggestSearchAction() {
	Integer tag = (Integer) getAutoSuggestSearchChartsView().getTag();
	if (tag != null)
	    pushCurrentView(tag);
    }
    
    private AutoSuggestOverlayController _autoSuggestOverlay = null;
    /**
     * One auto-suggest overlay at a time: the old one is removed first; after adding, the map is
     * shown and its clear control enabled.
     */
    public void addAutoSuggestResultsToMap(AutoSuggestSearchResultContainer autoSearchResultsContainer) {
	removeAutoSuggestResultsFromMap();
	_autoSuggestOverlay = new AutoSuggestOverlayController(this);
	_autoSuggestOverlay.addUIElementsToMap(autoSearchResultsContainer);
	showMapView();
	MapViewLayout mvl = getContainerMapView(getCurrMapKey());
	mvl.enableClearControl(true);
    }

    public void removeAutoSuggestResultsFromMap() {
	if (_autoSuggestOverlay != null) {
	    _autoSuggestOverlay.removeUIElementsFromMap();
	    _autoSuggestOverlay = null;
	}
    }

}
