/*
 * Runs the screen that opens as a map, a track list or the route manager, chosen by the "mode"
 * intent extra, and hands most work to the inherited _trackNavigator. The options menu is built
 * once with every item, and onPrepareOptionsMenu then shows only the subset that fits the
 * navigator's current view type. Record, auto-follow and my-location actions first pass through a
 * MapExpiredHelper check, which calls back into mapExpiryCheckResults with an operation id that
 * selects the real action. Button press states bridge the gap between a tap and the next menu
 * preparation. The class also holds test helpers for tracks, spatial indexes, decryption and map
 * downloads, with download progress posted to a progress dialog on the UI thread.
 */
package milator.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ie.tcd.cs.dsg.hermes.gis.geometry.Point;
import ie.tcd.cs.dsg.hermes.gis.index.IndexEntry;
import ie.tcd.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;
import ie.tcd.cs.dsg.hermes.gis.index.spatial.RTreeTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.network.FileDownloader;
import milator.network.MapDownloader;
import milator.network.MapDownloaderRunner;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.GpsPosition;
import milator.tracker.RouteAssistanceService;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.StringUtil;

public class HelloActivity extends TrackNavigatorActivity 
								implements FileDownloader, UniqueTrackLoaderListener, 
								MapDownloaderRunner, MapExpiredHelper.MapExpiredHelperListener {
	/**
	 * Intent extra keys and values read by onCreate and OnCreateMapMode; MODE must hold one of
	 * MAPMODE, TRACKLISTMODE or IMPORTMANAGERMODE, or the activity finishes with an error toast.
	 */
	public static final String MODE = "mode";
	public static final String MAPMODE = "mm";
	public static final String TRACKLISTMODE = "tm";
	public static final String IMPORTMANAGERMODE = "im";
	public static final String MAPKEY = "key";
	public static final String VIEWNAME = "name";
	
	/**
	 * Extra holding a route file URL that OnCreateRouteMode imports after opening the route
	 * manager; empty or missing means no import.
	 */
	public static final String IMPORTFILEURL = "if";
	
	/**
	 * Extra holding a comma-separated list of static layer codes for map mode, for example "sa,st"
	 * sets up both the selection-area and station layers.
	 */
	public static final String STATIC_LAYERS_KEY = "sl";
	public static final String LAYER_DELIMITER_STRING = ",";
	public static final String SELECTION_AREA_STATIC_LAYER = "sa";
	public static final String STATIONS_STATIC_LAYER = "st";
	
		
	/**
	 * Map view used by the animation and unique-track drawing helpers; it is never assigned in
	 * this class.
	 */
	MyMapView _mapView;
	
	/**
	 * Menu item ids; each is matched in onOptionsItemSelected and must also appear in
	 * getAllMenuItems so that setAllMenuItemsVisibility can hide it. REPLAY_ID is 0, the same
	 * value as Menu.NONE, which is how getAllMenuItems covers it.
	 */
	private static final int REPLAY_ID = 0;
	private static final String REPLAY_MENU_STR = "Replay";
	private static final int VIEW_TRACK_ID = 6;
	private static final String VIEW_TRACK_STR = "View";
	private static final int EXPORT_TRACK_ID = 8;
	private static final String EXPORT_TRACK_STR = "Share";
	private static final int EDIT_ROUTE_ID = 27;
	private static final String EDIT_ROUTE_STR = "Edit Route";
	
	private static final int NEW_ROUTE_ID = 26;
	private static final String NEW_ROUTE_STR = "New Route";
	private static final int FOLLOW_ROUTE_ID = 28;
	private static final String FOLLOW_ROUTE_STR = "Follow Route";
	
	private static final int MY_LOCATION_ID = 10;
	private static final String MY_LOCATION_STR = "My-Location";
	
	private static final String IMPORT_MANAGER_STR = "Route Mgr";
	private static final int EDIT_MAP_NAMES_ID = 12;
	private static final String EDIT_MAP_NAMES_STR = "Edit";
	/**
	 * The same menu item toggles its title between edit and cancel-edit, depending on whether the
	 * navigator is already in edit mode.
	 */
	private static final String CANCEL_EDIT_MAP_NAMES_STR = "Cancel-Edit";
	private static final int EDIT_DAY_NAMES_ID = 13;
	private static final String EDIT_DAY_NAMES_STR = "Edit";
	private static final String CANCEL_EDIT_DAY_NAMES_STR = "Cancel-Edit";
	private static final int DELETE_SPECIFIC_TRACKS_ID = 14;
	private static final String DELETE_SPECIFIC_TRACKS_STR = "Delete";
	
	private static final int REVERSE_SPECIFIC_TRACKS_ID = 30;
	private static final String REVERSE_SPECIFIC_TRACKS_STR = "Reverse";
	
	private static final int RENAME_ROUTES_ID = 23;
	private static final String RENAME_ROUTES_STR = "Rename";

	private static final int SORT_WAY_POINTS_ID = 31;
	private static final String SORT_WAY_POINTS_STR = "Sort";
	private static final int SORT_ROUTES_ID = 32;
	private static final String SORT_ROUTES_STR = "Sort";
	
	private static final int VIEW_WAYPOINTS_ID = 15;
	private static final String VIEW_WAYPOINTS_STR = "View WayPoints";
	private static final int NEW_WAYPOINT_ID = 16;
	private static final String NEW_WAYPOINT_STR = "New WayPoint";
	private static final int DIST_BEARING_ID = 17;
	private static final String DIST_BEARING_STR = "Dist/Bearing";
	private static final int VIEW_POIS_ID = 18;
	private static final String VIEW_POIS_STR = "View POIs";
	private static final int SEARCH_POIS_ID = 19;
	private static final String SEARCH_POIS_STR = "Search POIs";

	private static final int PLAY_TRACK_ID = 7;
	private static final String PLAY_TRACK_STR = "Play";
	private static final int STATS_ID = 4;
	private static final String STATS_STR = "Stats";
	private static final int SUMMARY_ID = 5;
	private static final String SUMMARY_STR = "Summary";
	private static final int OPTIONS_ID = 11;
	private static final String OPTIONS_STR = "Options";
	private static final int REANALYZE_ID = 3;
	private static final String REANALYZE_STR = "Re-Analyze";
	private static final int RE_EXPORT_TRACK_ID = 9;
	private static final String RE_EXPORT_TRACK_STR = "Re-Share";
	
	private static final int ADD_TRACKS_ID = 33;
	private static final String ADD_TRACKS_MENU_STR = "AddTracks";
	
	private static final int CLEAR_ID = 1;
	private static final String CLEAR_STR = "Clear";
	
	/**
	 * Indexes passed to setButtonState and getButtonState to select one of the three press-state
	 * fields.
	 */
	private static final int REC_BUTTON = 0;
	private static final int AUTO_FOLLOW_BUTTON = 1;
	/**
	 * Package-visible, unlike the other button indexes, so that callers outside this class can set
	 * the route assistance press state through setButtonState.
	 */
	static final int ROUTE_ASSISTANCE_BUTTON = 2;
	
	private static final int ROUTE_ASSISTANCE_ID = 29;
	private static final String ROUTE_ASSISTANCE_STR = "Route Assistance";
	private static final int STOP_ROUTE_ASSIST_ID = 25;
	private static final String STOP_ROUTE_ASSIST_STR = "Stop Route Assist";
	private static final int SHOW_CURRENT_STATS_ID = 20;
	private static final String SHOW_CURRENT_STATS_STR = "Current Stats";
	private static final int SHOW_NEARBY_QUADS_ID = 21;
	private static final String SHOW_NEARBY_QUADS_STR = "Nearby Charts";
	
	/**
	 * Press values stored by setButtonState; 0 means a start was pressed and 1 a stop, while
	 * STATE_RESET_TO_UNKNOWN (-1) means no press is pending.
	 */
	static final int START_ROUTE_ASSISTANCE_PRESS = 0;
	static final int STOP_ROUTE_ASSISTANCE_PRESS = 1;

	private static final String RECORD_STR = "Record";
	private static final String STOP_STR = "Stop Record";
	private static final int START_REC_PRESS = 0;
	private static final int STOP_REC_PRESS = 1;
	private static final String AUTO_FOLLOW_STR = "AutoFollow";
	private static final String STOP_AUTO_FOLLOW_STR = "Stop Follow";
	private static final int START_AUTO_FOLLOW_PRESS = 0;
	private static final int STOP_AUTO_FOLLOW_PRESS = 1;
	
	/**
	 * Action bar buttons kept by prepareCustomActionViewForMapBar; they stay null until that runs,
	 * so the button preparation methods check for null first.
	 */
	private Button _recordButton = null;
	private Button _autoFollowButton = null;
	/**
	 * Lazily built list of every menu item id; it is an instance field despite its prefix, so each
	 * activity instance builds its own.
	 */
	private int[] s_allMenuItems = null;
	
	/**
	 * Dialog ids handled by onCreateDialogOld.
	 */
	private static final int DOWNLOAD_IN_PROGRESS = 0;
	private static final int KEYINPUT_DIALOG = 1;
	private Dialog _keyInputDialog = null;
	
	/**
	 * Press states survive only until prepareMapViewMenu calls resetAllButtonStates. Until then
	 * they override what TrackManager reports, so a label reflects a tap even before the tracking
	 * state changes.
	 */
	private int    _recButtonState = STATE_RESET_TO_UNKNOWN;
	private final static int STATE_RESET_TO_UNKNOWN = -1;
	private int	   _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
	private int    _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
	
	/**
	 * Operation ids boxed as the data object handed to MapExpiredHelper; mapExpiryCheckResults
	 * switches on them to run the matching action body.
	 */
	private static final int AUTOFOLLOW_OPER_ID = 1;
	private static final int MY_LOCATION_OPER_ID = 2;
	private static final int REC_OPER_ID = 0;
	
	private boolean _startRecCalled = false;
	
	/**
	 * Altitude given to every generated test position.
	 */
	private static float CONST_ALITUDE_FOR_TEST = (float) 1024.0;
	
    /**
     * Reads the mode from the intent extras and runs the matching setup. Any other mode value
     * shows an error toast and finishes the activity.
     */
    @Override public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        
        Bundle extras = getIntent().getExtras();
    	
    	String mode = extras.getString(MODE);
    	if(mode.equals(MAPMODE)) {
    		OnCreateMapMode(extras);
    	} else if(mode.equals(TRACKLISTMODE)) {
    		OnCreateTrackMode();
    	} else if(mode.equals(IMPORTMANAGERMODE)) {
    		OnCreateRouteMode(extras);
    	} else {
    		issueErrorAndFinish();
    	}
    }
    
    /**
     * Shows a long toast and then closes the activity; it is used both for an unknown mode and for
     * missing map key or name.
     */
    private void issueErrorAndFinish() {
    	Context context = this;
    	String msg = "Map name not specified for starting the activity.";
    	int duration = Toast.LENGTH_LONG;

    	Toast toast = Toast.makeText(context, msg, duration);
    	toast.show();
    	finish();
    }

    /**
     * Needs both a non-empty map key and a non-empty view name, otherwise the activity finishes.
     * The map view is shown before any static layer is set up, and tile intervals are loaded last,
     * after the layers.
     */
    private void OnCreateMapMode(Bundle extras)  {
    	String mapkey = extras.getString(MAPKEY);
    	String mapName = extras.getString(VIEWNAME);
    	if(mapkey == null || mapkey.equals("") || mapName == null || mapName.equals("")) {
    		issueErrorAndFinish();
    		return;
    	}
    	
    	_trackNavigator.showMapView(mapkey, mapName);
    	String layerNamesString = extras.getString(STATIC_LAYERS_KEY);
    	if(layerNamesString != null && ! layerNamesString.equals("")) {
    		String[] layerNames = StringUtil.split(layerNamesString, LAYER_DELIMITER_STRING);
    		if(layerNames != null) {
    			// Unknown layer codes and null entries are skipped without error.
    			for(String thisName : layerNames) {
    				if(thisName != null) {
    					if(thisName.equals(SELECTION_AREA_STATIC_LAYER)) {
    						_trackNavigator.setupSelectionLayerForBaseMap(mapkey);
    					} else if(thisName.equals(STATIONS_STATIC_LAYER)) {
    						_trackNavigator.setupStationLayer(mapkey, false);
    					}
    				}
    			}
    		}
    	}
		_trackNavigator.loadTileIntervalsIfNecessary();
    }

    /**
     * Track list mode opens the replay list directly.
     */
    public void OnCreateTrackMode() {
		_trackNavigator.replayAction();

    }
    
    /**
     * The route manager is opened before the optional file import, so the imported route lands in
     * an open manager.
     */
    public void OnCreateRouteMode(Bundle extras) {
		_trackNavigator.importManagerAction();
		String routeUrl = extras.getString(IMPORTFILEURL);
		if(routeUrl != null && !routeUrl.equals("")) {
			_trackNavigator.importFileUrl(routeUrl);
		}
    }

    @Override
	protected void customizeActionBar() {
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	prepareCustomActionViewForMapBar();
	}
    
	/**
	 * A null message shows nothing.
	 */
	private void showMessageInToast(String message) {
		Context context = this;
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast;
    	
		if(message != null) {
			toast = Toast.makeText(context, message, duration);
			toast.show();
		}
	}
	
    /**
     * Inflates the map bar layout and places it at the right of the action bar with wrap-content
     * size. It wires short clicks to the actions and long clicks to a toast naming the button,
     * then stores the record and auto-follow buttons for later relabeling.
     */
    private void prepareCustomActionViewForMapBar() {
    	LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.action_view_map_bar, null);
		
		// set a custom layout and gravity
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
		ActionBar.LayoutParams.WRAP_CONTENT, 
		ActionBar.LayoutParams.WRAP_CONTENT);

		lp.gravity = Gravity.RIGHT;


		// assumes this is in an Activity
		ActionBar myActionBar = getSupportActionBar();

		// we need to customize a view ourselves
		myActionBar.setDisplayShowCustomEnabled(true);
		myActionBar.setCustomView(v, lp);
    
		Button autoFollowButton = (Button)v.findViewById(R.id.autoFollowButton);
		Button recordButton = (Button)v.findViewById(R.id.recordButton);
		Button routeManagerButton = (Button)v.findViewById(R.id.routeManagerButton);
		int routeMgrDrawableId;
		// The route manager icon, and later the white text color, depend on the app type reported
		// by AppType.
		if(AppType.isPlaybook()) {
			routeMgrDrawableId = R.drawable.bb_route_manager;
		} else {
			routeMgrDrawableId = R.drawable.route_manager;
		}		
		routeManagerButton.setCompoundDrawablesWithIntrinsicBounds(0, routeMgrDrawableId, 0, 0);
		
        autoFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                	autoFollowAction();
            }
        });
        
        // A long press toasts the button's current label, which changes with its state, so the
        // user sees "AutoFollow" or "Stop Follow" as it stands at that moment.
        autoFollowButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(_autoFollowButton != null) {
					CharSequence label = _autoFollowButton.getText();
					String message = label.toString();
					showMessageInToast(message);
				}
				return true;
			}
        });
        
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                	recordAction();
            }
        });

		recordButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(_recordButton != null) {
					CharSequence label = _recordButton.getText();
					String message = label.toString();
					showMessageInToast(message);
				}
				return true;
			}
        });
		
        // The route manager button goes straight to the navigator, with no map expiry check,
        // unlike the other two buttons.
        routeManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                	_trackNavigator.importManagerAction();
            }
        });
		routeManagerButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String message = "Route Manager";
				showMessageInToast(message);
				return true;
			}
        });
        
        if(AppType.isPlaybook()) {
        	autoFollowButton.setTextColor(Color.WHITE);
        	recordButton.setTextColor(Color.WHITE);
        	routeManagerButton.setTextColor(Color.WHITE);
        }
     
        // These fields are set only after the listeners are in place; the prepare methods read
        // them to change labels and icons.
        _recordButton = recordButton;
        _autoFollowButton = autoFollowButton;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


	/**
	 * Builds the id list once and caches it. Menu.NONE (0) stands in for REPLAY_ID, and 9999 is
	 * the home item id also handled in onOptionsItemSelected. The debug-only item is included only
	 * when FileUtil.ALLOW_DEBUG_OPTIONS is set, matching onCreateOptionsMenu.
	 */
	private int[] getAllMenuItems() {
		if(s_allMenuItems == null) {
			IntVector allItems = new IntVector();
			allItems.addElement(Menu.NONE);
			allItems.addElement(CLEAR_ID);
			allItems.addElement(REANALYZE_ID);
			allItems.addElement(STATS_ID);
			allItems.addElement(SUMMARY_ID);
			allItems.addElement(VIEW_TRACK_ID);
			allItems.addElement(PLAY_TRACK_ID);
			allItems.addElement(EXPORT_TRACK_ID);
			allItems.addElement(RE_EXPORT_TRACK_ID);
			allItems.addElement(MY_LOCATION_ID);
			allItems.addElement(OPTIONS_ID);
			allItems.addElement(EDIT_MAP_NAMES_ID);
			
			allItems.addElement(EDIT_DAY_NAMES_ID);
			allItems.addElement(DELETE_SPECIFIC_TRACKS_ID);
			allItems.addElement(NEW_WAYPOINT_ID);
			allItems.addElement(VIEW_WAYPOINTS_ID);
			allItems.addElement(DIST_BEARING_ID);
			allItems.addElement(VIEW_POIS_ID);
			allItems.addElement(SEARCH_POIS_ID);
			allItems.addElement(SHOW_CURRENT_STATS_ID);
			allItems.addElement(SHOW_NEARBY_QUADS_ID);
			allItems.addElement(RENAME_ROUTES_ID);
			allItems.addElement(STOP_ROUTE_ASSIST_ID);
			allItems.addElement(NEW_ROUTE_ID);
			allItems.addElement(EDIT_ROUTE_ID);
			allItems.addElement(FOLLOW_ROUTE_ID);
			allItems.addElement(ROUTE_ASSISTANCE_ID);
			allItems.addElement(REVERSE_SPECIFIC_TRACKS_ID);
			allItems.addElement(SORT_WAY_POINTS_ID);
			allItems.addElement(SORT_ROUTES_ID);
			// app home item
			allItems.addElement(9999);
			if(FileUtil.ALLOW_DEBUG_OPTIONS) {
				allItems.addElement(ADD_TRACKS_ID);
			}
		
			// Copies the IntVector into a plain int array so that callers can iterate it with a
			// for-each loop.
			int numItems = allItems.getSize();
			s_allMenuItems = new int[numItems];
			for(int i = 0; i < numItems; i++) {
				s_allMenuItems[i] = allItems.elementAt(i);
			}
		}
		return s_allMenuItems;	
	}
	
	@SuppressWarnings("unused")
	private int getNumMenuItems() {
		int[] itemIds = getAllMenuItems(); 
		return itemIds.length;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CLEAR_ID, 0, CLEAR_STR);
		menu.add(0, ROUTE_ASSISTANCE_ID, 0, ROUTE_ASSISTANCE_STR);
		menu.add(0, STOP_ROUTE_ASSIST_ID, 0, STOP_ROUTE_ASSIST_STR);
		menu.add(0, SHOW_CURRENT_STATS_ID, 0, SHOW_CURRENT_STATS_STR);
		menu.add(0, SHOW_NEARBY_QUADS_ID, 0, SHOW_NEARBY_QUADS_STR);
		menu.add(0, NEW_ROUTE_ID, 0, NEW_ROUTE_STR);
		menu.add(0, MY_LOCATION_ID, 0, MY_LOCATION_STR);
		menu.add(0, NEW_WAYPOINT_ID, 0, NEW_WAYPOINT_STR);
		menu.add(0, VIEW_WAYPOINTS_ID, 0, VIEW_WAYPOINTS_STR);
		menu.add(0, DIST_BEARING_ID, 0, DIST_BEARING_STR);
		
		menu.add(0, REPLAY_ID, 0, REPLAY_MENU_STR);
		menu.add(0, VIEW_POIS_ID, 0, VIEW_POIS_STR);
		menu.add(0, SEARCH_POIS_ID, 0, SEARCH_POIS_STR);
		
		menu.add(0, PLAY_TRACK_ID, 0, PLAY_TRACK_STR);
		
		menu.add(0, VIEW_TRACK_ID, 0, VIEW_TRACK_STR);
		menu.add(0, STATS_ID, 0, STATS_STR);
		menu.add(0, SUMMARY_ID, 0, SUMMARY_STR);
		menu.add(0, EXPORT_TRACK_ID, 0, EXPORT_TRACK_STR);
		menu.add(0, OPTIONS_ID, 0, OPTIONS_STR);
		menu.add(0, DELETE_SPECIFIC_TRACKS_ID, 0, DELETE_SPECIFIC_TRACKS_STR);
		menu.add(0, REVERSE_SPECIFIC_TRACKS_ID, 0, REVERSE_SPECIFIC_TRACKS_STR);
		menu.add(0, REANALYZE_ID, 0, REANALYZE_STR);
		menu.add(0, RE_EXPORT_TRACK_ID, 0, RE_EXPORT_TRACK_STR);
		menu.add(0, EDIT_MAP_NAMES_ID, 0, EDIT_MAP_NAMES_STR);
		menu.add(0, EDIT_DAY_NAMES_ID, 0, EDIT_DAY_NAMES_STR);
		menu.add(0, RENAME_ROUTES_ID, 0, RENAME_ROUTES_STR);
		menu.add(0, EDIT_ROUTE_ID, 0, EDIT_ROUTE_STR);
		menu.add(0, FOLLOW_ROUTE_ID, 0, FOLLOW_ROUTE_STR);
		menu.add(0, SORT_WAY_POINTS_ID, 0, SORT_WAY_POINTS_STR);
		menu.add(0, SORT_ROUTES_ID, 0, SORT_ROUTES_STR);
		addHomeButtonToMenu(menu);
		if(FileUtil.ALLOW_DEBUG_OPTIONS) {
			menu.add(0, ADD_TRACKS_ID, 0, ADD_TRACKS_MENU_STR);
		}
		return true;
	}
	
	/**
	 * Ids not present in the menu are skipped, so the list may hold ids that were never added,
	 * such as the debug item when debug options are off.
	 */
	private void setAllMenuItemsVisibility(Menu menu, boolean visible) {
		int[] itemIds = getAllMenuItems(); 
		for(int anId : itemIds) {
			MenuItem foundItem = menu.findItem(anId);
			if(foundItem != null) {
				foundItem.setVisible(visible);
			}
		}
	}

	private void setMenuItemsVisibility(Menu menu, int[] itemIds, boolean visible) {
		for(int anId : itemIds) {
			MenuItem foundItem = menu.findItem(anId);
			if(foundItem != null) {
				foundItem.setVisible(visible);
			}
		}
	}
	
	/**
	 * Hides everything and then shows the track list set: export, options, delete, reverse,
	 * re-analyze, re-export, edit route, follow route and home, plus the debug add-tracks item
	 * when allowed.
	 */
	private void prepareTrackListViewMenu(Menu menu) {
		setAllMenuItemsVisibility(menu, false);

		int[] menuItemsToShow;
		
		if(FileUtil.ALLOW_DEBUG_OPTIONS) {
			menuItemsToShow = new int[] {EXPORT_TRACK_ID, OPTIONS_ID, DELETE_SPECIFIC_TRACKS_ID, 
					REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID, RE_EXPORT_TRACK_ID, 
					EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, 9999, ADD_TRACKS_ID};
		} else {
			menuItemsToShow = new int[] {EXPORT_TRACK_ID, OPTIONS_ID, DELETE_SPECIFIC_TRACKS_ID, REVERSE_SPECIFIC_TRACKS_ID, 
					REANALYZE_ID, RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, 9999};
		}
		setMenuItemsVisibility(menu, menuItemsToShow, true);
	}

	/**
	 * Builds on the track list menu and adds rename and sort for routes, so a route list shows the
	 * track list items as well.
	 */
	private void prepareRouteListViewMenu(Menu menu) {
		prepareTrackListViewMenu(menu);
		
		int[] menuItemsToShow = new int[] {RENAME_ROUTES_ID, SORT_ROUTES_ID};
		setMenuItemsVisibility(menu, menuItemsToShow, true);
	}

	/**
	 * The way point list shows only home and sort.
	 */
	private void preparePoiFlatListViewMenu(Menu menu) {
		setAllMenuItemsVisibility(menu, false);

		int[] menuItemsToShow;
		
		menuItemsToShow = new int[] {9999, SORT_WAY_POINTS_ID};

		setMenuItemsVisibility(menu, menuItemsToShow, true);
	}
		
	private void makeAppHomeButtonVisibile(Menu menu) {
		int[] menuItemsToShow = {9999};
		setMenuItemsVisibility(menu, menuItemsToShow, true);
	}
	
	/**
	 * Current stats are wanted only while TrackManager reports recording on.
	 */
	private boolean needCurrentStats() {
		boolean recordingOn =  TrackManager.getRecordingOn();
		if(recordingOn) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows "Stop Record" when recording is on or a start press is pending, unless a stop press is
	 * pending; it also reveals the current stats item in that case. Example: recording on with a
	 * pending stop press gives "Record", and recording off with a pending start press gives "Stop
	 * Record".
	 */
	private void prepareRecordButtonState(Menu menu) {
		if(_recordButton == null) {
			return;
		}

		boolean recordingOn =  TrackManager.getRecordingOn();
		int recButtonState = getButtonState(REC_BUTTON);
		
		if(recordingOn || recButtonState == START_REC_PRESS) {
			if(recButtonState != STOP_REC_PRESS) {
				_recordButton.setText(STOP_STR);
				_recordButton.setCompoundDrawablesWithIntrinsicBounds(0, 
						(AppType.isPlaybook())?R.drawable.bb_stoprec:R.drawable.stoprec, 0, 0);
				MenuItem currentItem = menu.findItem(SHOW_CURRENT_STATS_ID);
				if(currentItem != null) {
					currentItem.setVisible(true);
				}
				return;
			}
		}
		_recordButton.setText(RECORD_STR);		
		_recordButton.setCompoundDrawablesWithIntrinsicBounds(0, 
				(AppType.isPlaybook())?R.drawable.bb_startrec:R.drawable.startrec, 0, 0);
	}

	/**
	 * While route assistance is active, or its start press is pending and no stop press is, the
	 * stop-assist item is shown and the auto-follow button and route assistance item are hidden.
	 * Otherwise the route assistance item shows, and the auto-follow button is labeled from the
	 * follow state using the same press-override rule as the record button.
	 */
	private void prepareAutoFollowButtonState(Menu menu) {
		boolean routeAssistanceOn =  RouteAssistanceService.getRouteAssistanceOn();
		int routeAssistanceButtonState = getButtonState(ROUTE_ASSISTANCE_BUTTON);

		if(routeAssistanceOn || routeAssistanceButtonState == START_ROUTE_ASSISTANCE_PRESS) {
			if(routeAssistanceButtonState != STOP_ROUTE_ASSISTANCE_PRESS) {
				MenuItem foundItem = menu.findItem(STOP_ROUTE_ASSIST_ID);
				if(foundItem != null) {
					foundItem.setVisible(true);
				}
				if(_autoFollowButton != null) {
					_autoFollowButton.setVisibility(View.GONE);
				}
				MenuItem foundItem2 = menu.findItem(ROUTE_ASSISTANCE_ID);
				if(foundItem2 != null) {
					foundItem2.setVisible(false);
				}
				return;
			}
		}
		MenuItem foundItem = menu.findItem(ROUTE_ASSISTANCE_ID);
		if(foundItem != null) {
			foundItem.setVisible(true);
		}

		if(_autoFollowButton == null) {
			return;
		}
		_autoFollowButton.setVisibility(View.VISIBLE);
		
		boolean followLocationOn =  TrackManager.getFollowLocationOn();
		int autoFollowButtonState = getButtonState(AUTO_FOLLOW_BUTTON);
		
		if(followLocationOn || autoFollowButtonState == START_AUTO_FOLLOW_PRESS) {
			if(autoFollowButtonState != STOP_AUTO_FOLLOW_PRESS) {
				_autoFollowButton.setText(STOP_AUTO_FOLLOW_STR);	
				_autoFollowButton.setCompoundDrawablesWithIntrinsicBounds(0, 
						(AppType.isPlaybook())?R.drawable.bb_stopauto:R.drawable.stopauto, 0, 0);
				return;
			}
		}
		_autoFollowButton.setText(AUTO_FOLLOW_STR);
		_autoFollowButton.setCompoundDrawablesWithIntrinsicBounds(0, 
				(AppType.isPlaybook())?R.drawable.bb_startauto:R.drawable.startauto, 0, 0);
	}
	
	/**
	 * Order matters here: all items are hidden first, then the map set is shown, then the button
	 * methods may reveal current stats or stop-assist. The press states are cleared last, so later
	 * preparations rely on TrackManager and RouteAssistanceService alone.
	 */
	private void prepareMapViewMenu(Menu menu) {
		enableCustomViewInActionBar(true);
		
		setAllMenuItemsVisibility(menu, false);
		int [] visItems = new int[] {ROUTE_ASSISTANCE_ID, REPLAY_ID, CLEAR_ID, MY_LOCATION_ID,
				VIEW_POIS_ID, SEARCH_POIS_ID, NEW_WAYPOINT_ID, VIEW_WAYPOINTS_ID, NEW_ROUTE_ID,
				DIST_BEARING_ID
							};
		setMenuItemsVisibility(menu, visItems, true);
		prepareRecordButtonState(menu);
		prepareAutoFollowButtonState(menu);

		resetAllButtonStates();
	}
	
	/**
	 * The visible set is edit, options and home; the edit title tracks the navigator's edit mode.
	 */
	private void prepareMapNamesMenu(Menu menu) {
		setAllMenuItemsVisibility(menu, false);
		int[] itemsToHide = new int[] { EDIT_MAP_NAMES_ID, OPTIONS_ID, 9999};
		setMenuItemsVisibility(menu, itemsToHide, true);
		MenuItem editItem = menu.findItem(EDIT_MAP_NAMES_ID);
		if(editItem != null) {
			if(_trackNavigator.isEditMapNamesMode()) {
				editItem.setTitle(CANCEL_EDIT_MAP_NAMES_STR);
			} else {
				editItem.setTitle(EDIT_MAP_NAMES_STR);
			}
		}
	}

	private void prepareDayNamesMenu(Menu menu) {
		setAllMenuItemsVisibility(menu, false);
		int[] itemsToHide = new int[] { EDIT_DAY_NAMES_ID, OPTIONS_ID, 9999};
		setMenuItemsVisibility(menu, itemsToHide, true);
		
		MenuItem editItem = menu.findItem(EDIT_DAY_NAMES_ID);
		if(editItem != null) {
			if(_trackNavigator.isEditDayNamesMode()) {
				editItem.setTitle(CANCEL_EDIT_DAY_NAMES_STR);
			} else {
				editItem.setTitle(EDIT_DAY_NAMES_STR);
			}
		}
	}
	
	private void enableCustomViewInActionBar(boolean enable) {
		getSupportActionBar().setDisplayShowCustomEnabled(enable);
	}
	
	/**
	 * Chooses the menu by the navigator's view type. Only the map view keeps the custom action bar
	 * view enabled, and every other branch turns it off. Types 4 and 6, and any unlisted type,
	 * show only the home item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		int currentView = _trackNavigator.getCurrentViewType();
		// map names list
		if(currentView == 1) {
			prepareMapNamesMenu(menu);
			enableCustomViewInActionBar(false);
			return true;
		}
		// day names list
		if(currentView == 0) {
			prepareDayNamesMenu(menu);
			enableCustomViewInActionBar(false);
			return true;
		}

		// way point list
		if(currentView == 5) {
			preparePoiFlatListViewMenu(menu);
			enableCustomViewInActionBar(false);
			return true;
		}
		
		if(currentView == 4 ||
				currentView == 6) {
			setAllMenuItemsVisibility(menu, false);
			makeAppHomeButtonVisibile(menu);
			enableCustomViewInActionBar(false);
			return true;
		}
		
		// track list
		if(currentView == 2) {
			prepareTrackListViewMenu(menu);
			enableCustomViewInActionBar(false);
			return true;
		}

		// route list
		if(currentView == 8) {
			prepareRouteListViewMenu(menu);
			enableCustomViewInActionBar(false);
			return true;
		}
		
		// map view
		if(currentView == 3) {
			prepareMapViewMenu(menu);
			return true;
		} 

		
		setAllMenuItemsVisibility(menu, false);
		makeAppHomeButtonVisibile(menu);
		enableCustomViewInActionBar(false);
		return true;
	}

	
	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case CLEAR_ID:
	        	clearAction(); 
		        return true;
	        case VIEW_TRACK_ID:
	        	_trackNavigator.viewAction();
		        return true;
	        case STATS_ID:
	    		// statsAction maps Stats to (false, false), Summary to (true, false) and
	    		// Re-Analyze to (false, true).
	    		statsAction(false, false); 
		        return true;
	        case SUMMARY_ID:
	    		statsAction(true, false); 
		        return true;
	        case REANALYZE_ID:
	    		statsAction(false, true); 
		        return true;
	        case EXPORT_TRACK_ID:
	        	// false with null and -1 is a plain share, while the next case passes true for a
	        	// re-share.
	        	_trackNavigator.exportAction(false, null, null, -1); 
		        return true;
	        case RE_EXPORT_TRACK_ID:
	        	_trackNavigator.exportAction(true, null, null, -1);
		        return true;
		        
	        case RENAME_ROUTES_ID:
	        	_trackNavigator.renameSpecificRoutesAction();
	        	return true;
	        case SORT_WAY_POINTS_ID:
	        	_trackNavigator.sortWayPointsAction();
	        	return true;
	        case SORT_ROUTES_ID:
	        	_trackNavigator.sortRoutesAction();
	        	return true;

	        case EDIT_MAP_NAMES_ID:
	        	_trackNavigator.editMapNamesAction();
	        	return true;
	        case EDIT_DAY_NAMES_ID:
	        	_trackNavigator.editDayNamesAction();
	        	return true;
	        case DELETE_SPECIFIC_TRACKS_ID:
	        	_trackNavigator.deleteSpecificTracksAction();
	        	return true;
	        case REVERSE_SPECIFIC_TRACKS_ID:
	        	_trackNavigator.reverseSpecificTracksAction();
	        	return true;	            
	        case OPTIONS_ID:
		        _trackNavigator.optionsAction();
		        return true;
	        case 9999:
	        	return goToHomeScreen(this);
	        case android.R.id.home:
	        	return actionBarButtonClick();
	        case NEW_ROUTE_ID:
	        	_trackNavigator.newRoutesAction();
	        	return true;
	        case EDIT_ROUTE_ID:
	        	_trackNavigator.editRoutesAction();
	        	return true;
	        case FOLLOW_ROUTE_ID:
	        	_trackNavigator.followRouteAction();
	        	return true;
	        case ROUTE_ASSISTANCE_ID:
	        	_trackNavigator.routeAssistanceAction();
	        	return true;
	        case STOP_ROUTE_ASSIST_ID:
	        	_trackNavigator.stopRouteAssistanceAction();
	        	return true;
	        case SHOW_CURRENT_STATS_ID:
	        	_trackNavigator.showCurrentStatsAction();
	        	return true;
	        case SHOW_NEARBY_QUADS_ID:
	        	_trackNavigator.showNearbyQuadsAction();
	        	return true;
	        	
	        case MY_LOCATION_ID:
	        	myLocationAction();
	        	return true;
	        case NEW_WAYPOINT_ID:
	        	_trackNavigator.createWayPointAction();
	        	return true;
	        case VIEW_WAYPOINTS_ID:
	        	// Way points are shown from the default POI file that PoiDb reports.
	        	String poiFileUrl;
	        	poiFileUrl = PoiDb.getInstance().getDefaultPoiFileUrl();
				_trackNavigator.viewWayPointsAction(poiFileUrl);
	        	return true;
	        case DIST_BEARING_ID:
	        	_trackNavigator.distBearingAction();
	        	return true;
	        case VIEW_POIS_ID:
	        	_trackNavigator.viewPoisAction();
	        	return true;
	        case SEARCH_POIS_ID:
	        	_trackNavigator.searchPoisAction();
	        	return true;
	        case REPLAY_ID:
	        	_trackNavigator.replayAction();
		        return true;
	        case PLAY_TRACK_ID:
	        	_trackNavigator.playAction();
		        return true;
	        case ADD_TRACKS_ID:
	        	_trackNavigator.addTracksAction();
	        return true;
	    } 
	    return false;
        
	}
	
	private void myLocationActionBody() {
       	_trackNavigator.mylocationAction();
	}
	
    /**
     * When the navigator has no map view parameters, the tap does nothing. Otherwise the expiry
     * check runs and, if the map is valid, mapExpiryCheckResults calls myLocationActionBody.
     */
    private void myLocationAction() {
    	Integer oper = new Integer(MY_LOCATION_OPER_ID);
    	MapViewParams mvp = _trackNavigator.getMapViewParams();
    	if(mvp != null) {
			new MapExpiredHelper(this, mvp, oper, this).execute();    	
    	}
    }
    
    /**
     * Index values other than the three button constants are ignored.
     */
    public void setButtonState(int whichButton, int value) {
    	switch(whichButton) {
    	case REC_BUTTON:
    		_recButtonState = value;
    		break;
    	case AUTO_FOLLOW_BUTTON:
    		_autoFollowButtonState = value;
    		break;
    	case ROUTE_ASSISTANCE_BUTTON:
    		_routeAssistanceButtonState = value;
    		break;
    	}
    }
    
    /**
     * Returns -1 for an unknown index, the same value as STATE_RESET_TO_UNKNOWN, so callers see no
     * pending press.
     */
    private int getButtonState(int whichButton) {
    	int value = -1;
    	switch(whichButton) {
    	case REC_BUTTON:
    		value = _recButtonState;
    		break;
    	case AUTO_FOLLOW_BUTTON:
    		value = _autoFollowButtonState;
    		break;
    	case ROUTE_ASSISTANCE_BUTTON:
    		value = _routeAssistanceButtonState;
    		break;
    	}
    	return value;
    }
    
    private void resetAllButtonStates() {
    	_recButtonState = STATE_RESET_TO_UNKNOWN;
    	_autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    	_routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    }
    
    /**
     * Toggles recording from TrackManager's current state. The press is recorded and the menu
     * invalidated so that onPrepareOptionsMenu runs again and relabels the button, even if
     * TrackManager has not switched yet.
     */
    private void recordActionBody() {
    	boolean recordingOn = TrackManager.getRecordingOn();
		if (recordingOn == false) {
			_trackNavigator.startGpsTracking();
			setButtonState(REC_BUTTON, START_REC_PRESS);
			supportInvalidateOptionsMenu();
    	} else {
    		_trackNavigator.stopGpsTracking();
    		setButtonState(REC_BUTTON, STOP_REC_PRESS);
			supportInvalidateOptionsMenu();
    	}
    }
    
    /**
     * Same expiry-check route as myLocationAction, with REC_OPER_ID as the data.
     */
    private void recordAction() {
    	Integer oper = new Integer(REC_OPER_ID);
    	MapViewParams mvp = _trackNavigator.getMapViewParams();
    	if(mvp != null) {
			new MapExpiredHelper(this, mvp, oper, this).execute();    	
    	}
    }
	
	/**
	 * Starts or stops auto-follow against TrackManager's follow flag, recording the press and
	 * invalidating the menu as recordActionBody does.
	 */
	private void autoFollowActionBody() {
    	boolean followLocationOn = TrackManager.getFollowLocationOn();
		if (followLocationOn == false) {
			_trackNavigator.startAutoFollow(false);
			setButtonState(AUTO_FOLLOW_BUTTON, START_AUTO_FOLLOW_PRESS);
			supportInvalidateOptionsMenu();
		} else {
			_trackNavigator.stopAutoFollow();
			setButtonState(AUTO_FOLLOW_BUTTON, STOP_AUTO_FOLLOW_PRESS);
			supportInvalidateOptionsMenu();
		}
	}
	
    private void autoFollowAction() {
    	Integer oper = new Integer(AUTOFOLLOW_OPER_ID);
    	MapViewParams mvp = _trackNavigator.getMapViewParams();
    	if(mvp != null) {
			new MapExpiredHelper(this, mvp, oper, this).execute();    	
    	}
    }
    
    private void clearAction() {
    	_trackNavigator.clearAction();
	}
	
	/**
	 * The third argument passed to showAnalysis is always false from this class.
	 */
	private void statsAction(boolean analysisIsSummary, boolean alwaysDoStats) {
		_trackNavigator.showAnalysis(analysisIsSummary, alwaysDoStats, false);
	}

	public boolean onOldOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
	}
	
	/**
	 * Builds a test track from a flat array of longitude, latitude pairs. Index 0 copies 4 values,
	 * giving 2 positions; index 1 copies 56, giving 28; index 2 copies 66, giving 33. Sequence
	 * numbers start at 0 and speed starts at 35, rising 0.01 per point, with altitude fixed at
	 * CONST_ALITUDE_FOR_TEST.
	 */
	static Track getTestTrail(int index) {
		Track track = new Track();
		track.clear();
		double[] coords;
		if(index == 0) {
			double[] trailTop10 = {-108.15956,39.06966,-108.16933,39.05283};
			coords =  new  double[4];
			for(int i = 0; i < 4; i++) {
				coords[i] = trailTop10[i];
			}
		} else if(index == 1) {
			double[] triaJKE1 =
				{-108.15509,39.06318,-108.15534,39.06326,-108.15551,39.06339,
					-108.15573,39.06365,-108.15589,39.06382,-108.15612,39.06399,-108.15625,39.06412,
					-108.15628,39.06425,-108.15628,39.06442,-108.15628,39.06468,-108.15625,39.06489,
					-108.15625,39.06506,-108.15633,39.06524,-108.15654,39.06549,-108.15676,39.06567,
					-108.15702,39.06588,-108.15727,39.06605,-108.15766,39.06627,-108.15782,39.06639,
					-108.15795,39.06652,-108.15813,39.06678,-108.15830,39.06717,-108.15851,39.06755,
					-108.15873,39.06781,-108.15895,39.06798,-108.15903,39.06807,-108.15908,39.06815,
					-108.15911,39.06828};
			coords =  new  double[56];
			for(int i = 0; i < 56; i++) {
				coords[i] = triaJKE1[i];
			}
		} else if(index == 2) {
			double[] triaJKE2 = {-108.1434,39.05434,-108.14384,39.05429,
					-108.14444,39.05425,-108.14508,39.05425,-108.14556,39.05425,-108.14603,39.05421,
					-108.14654,39.05421,-108.14701,39.05421,-108.14736,39.05425,-108.14765,39.05429,
					-108.14788,39.05429,-108.14809,39.05425,-108.14821,39.05412,-108.14834,39.05395,
					-108.14847,39.05386,-108.14873,39.05386,-108.14912,39.05399,-108.14955,39.05416,
					-108.14971,39.05429,-108.14981,39.05447,-108.14984,39.05468,-108.14981,39.05494,
					-108.14968,39.05524,-108.14946,39.05554,-108.14925,39.05584,-108.14920,39.05601,
					-108.14920,39.05631,-108.14925,39.05661,-108.14933,39.05687,-108.14946,39.05717,
					-108.14955,39.05747,-108.14963,39.05777,-108.14971,39.05807};
			coords =  new  double[66];
			for(int i = 0; i < 66; i++) {
				coords[i] = triaJKE2[i];
			}
		} else {
			coords = null;
		}
		int count = coords.length;
		int seq = 0;
		float speed = 35;
		// Steps two values per loop, so the value count must be even.
		for (int i = 0; i < count;) {
			double longitude = coords[i];
			i++; 
			// latitude is next
			double latitude = coords[i];
			i++;
			
			GpsPosition curLoc =  new GpsPosition(latitude, longitude, speed, seq, Float.NaN, CONST_ALITUDE_FOR_TEST);
			seq++;
			track.addPosition(curLoc);
			speed += 0.01;
		}
		return track;
	}
	
    /**
     * Saves each of the three test trails under a fresh day key from startTrack. An exception on
     * one trail is logged and toasted, and the loop moves on to the next.
     */
    private void saveTestTrails() {
		TrackStore trackStore = TrackStore.getInstance();
		String mapkey = getTestMapkey(); // "powderhorn";
		String mapName = getTestMapName(); // "PowderHorn";
		getTestMapViewParams();
		for(int i = 0; i < 3; i++) {
			Track trail = getTestTrail(i);
			try {
				String dayKey = trackStore.startTrack(mapkey, mapName);
				trackStore.saveTrackNew(trail, mapkey, dayKey, true, -1);
				Thread.sleep(5);
			} catch (Exception e) {
				Log.e("", e.toString());
				Toast.makeText(this, "Error saving track: ." + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
     * Produces evenly spaced positions on the straight line from start toward end; the end point
     * itself is never reached. Example: start (0,0), end (10,5) with 5 coords gives dx = 2 and
     * slope = 0.5, so positions run at longitudes 0, 2, 4, 6 and 8 with latitudes 0, 1, 2, 3 and
     * 4.
     */
    private Track generateRandomData(double startX, double startY, double endX, double endY,
    		int coordCount) {
    	double xDelta = endX - startX;
    	double yDelta = endY - startY;
    	double slope = yDelta/xDelta;
    	
    	double dx = xDelta/coordCount;
    	
    	Track track = new Track();
    	double lon = startX;
    	int seq = 0;
    	float speed = 35;
    	for(int i = 0; i < coordCount; i++) {
    		double lat = startY + (lon - startX)*slope;
			GpsPosition curLoc =  new GpsPosition(lat, lon, speed, seq, Float.NaN, CONST_ALITUDE_FOR_TEST);
			lon += dx;
			track.addPosition(curLoc);
			seq++;
        	speed += 0.01;
    	}
    	return track;
    }
    
    /**
     * Walks every day, track and segment stored for the test map, queues each segment on the map
     * view for animation, and starts the animation once after all are queued. Any exception is
     * printed and stops the walk.
     */
    public void testAnimation() {
    	String mapkey = getTestMapkey();
    	new CancellableUniqueTrackLoader(null, this, mapkey, true); 

    	TrackStore trackStore = TrackStore.getInstance();
		try {
			Enumeration serial = trackStore.getDayEntries(mapkey).elements();
			System.out.println("DAYS");
			while(serial.hasMoreElements()) {
				TrackStore.DayEntry day = (TrackStore.DayEntry) serial.nextElement();
				System.out.println("n=" + day.getName() + ":url=" + day.getURL());
				Enumeration trackSerial = day.getTrackEntries().elements();
				System.out.println("TRACKS");
		        while(trackSerial.hasMoreElements()) {
		            TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)trackSerial.nextElement();
		            Enumeration segmentSerial = trackEntry.getTrackSegmentEntries().elements(); 
		            while(segmentSerial.hasMoreElements()) {
		            	TrackStore.TrackStoreEntry segment = (TrackStore.TrackStoreEntry) segmentSerial.nextElement();
		            	_mapView.addTrackStoreEntryToAnimate(segment);
		            }
		        }
			}
			_mapView.startAnimation();
		} catch (Exception e) {
			System.out.println("Error " + e.toString());
		}
    }
    
    /**
     * Queues every track entry of every day on one loader and runs it on a new thread. The loader
     * was given this activity, which implements UniqueTrackLoaderListener, and
     * allUniqueTracksLoaded handles the result.
     */
    public void testDrawTracks() {
    	String mapkey = getTestMapkey();
    	CancellableUniqueTrackLoader uniqueTrackLoader = new CancellableUniqueTrackLoader(null, this, mapkey, true); 

    	TrackStore trackStore = TrackStore.getInstance();
		try {
			Enumeration serial = trackStore.getDayEntries(mapkey).elements();
			System.out.println("DAYS");
			while(serial.hasMoreElements()) {
				TrackStore.DayEntry day = (TrackStore.DayEntry) serial.nextElement();
				System.out.println("n=" + day.getName() + ":url=" + day.getURL());
				Enumeration trackSerial = day.getTrackEntries().elements();
				System.out.println("TRACKS");
		        while(trackSerial.hasMoreElements()) {
		            TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)trackSerial.nextElement();
		            uniqueTrackLoader.addTrackEntry(trackEntry);
		        }
			}
			Thread uniqueTrackLoadThread = new Thread(uniqueTrackLoader);
			uniqueTrackLoadThread.start();
		} catch (Exception e) {
			System.out.println("Error " + e.toString());
		}
    }
    
	/**
	 * Does nothing when loading was cancelled or produced no track; the error string is not used.
	 * The map is recentered on the start node at the track's zoom, if there is a start node,
	 * before the track is added and drawn.
	 */
	@Override
	public void allUniqueTracksLoaded(EdgeUniqueTrack edgeUniqueTrack, boolean loadCancelled,
			String error) {
		if(loadCancelled || edgeUniqueTrack == null) {
			return;
		}
		CanvasPoint resortPoint = edgeUniqueTrack.getStartNode();
		int zoomLevel = edgeUniqueTrack.getZoom();
		if(resortPoint != null) {
			_mapView.changeMapCenter(resortPoint, zoomLevel);
		}
		_mapView.addUniqueTrack(edgeUniqueTrack);
		_mapView.drawTracks();
	}

	@Override
	public void allUniqueTracksLoadedIntoArray(Vector allTracks,
			boolean loadCancelled, String errorStr) {
	}
	
	/**
	 * Reads a whole file, decrypts it with EncryptionUtil's key and logs the text; failures are
	 * silently ignored.
	 */
	void testDecryption() {
		try {
			String fileName = "/sdcard/phdata/metadata.xml";
			byte[] encryptedStuff = FileUtil.readBytesFromFile(fileName);
			byte[] decodedStuff = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, encryptedStuff);
			Log.e("Test", new String(decodedStuff));
		} catch (Exception e) {
		}
	}

	/**
	 * Decrypts from a stream instead of a byte array; the stream is closed in finally whether
	 * decryption succeeds or not.
	 */
	void testStreamingDecryption() {
		FileInputStream fis = null;
		try {
			String fileName = "/sdcard/phdata/metadata.xml";
			File inFile = new File(fileName);
			fis = new FileInputStream(inFile);
			byte[] decodedStuff = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, fis, 18);
			Log.e("Test", new String(decodedStuff));
		} catch (Exception e) {
		} finally {
			try {
				if(fis != null) {
					fis.close();
				}
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Shows the progress dialog before checking MapDb. With no map keys it returns and leaves the
	 * dialog showing; otherwise the download reports back through the FileDownloader callbacks
	 * below.
	 */
	void testMapDownload() {
		showDialog(DOWNLOAD_IN_PROGRESS);
		MapDb mdb = MapDb.getInstance();
		Vector mapKeys = mdb.getKeyList();
		if(mapKeys == null || mapKeys.size() == 0) {
			return;
		}
		MapDownloader mapDownloader = new MapDownloader(this, "powderhorn", "PowderHorn", this);
		mapDownloader.startDownloads();
	}
	
	/**
	 * Status, error and completion callbacks all become progress dialog messages through
	 * scheduleUpdate; the error code is not used.
	 */
	@Override
	public void statusUpdate(String status) {
		scheduleUpdate(status);
	}
	
	@Override
	public void errorUpdate(String status, int errorCode) {
		scheduleUpdate(status);
	}
	
	@Override
	public void allFilesDownloaded(String maintainerName) {
		String res = "Download Successful.";
		scheduleUpdate(res);
	}
	
	@Override
	public void downloadFinished(String remoteUrlStr, boolean transferSuccess, String errMessage) {
	}
	
	/**
	 * Carries one message to the UI thread for the progress dialog; a missing dialog means the
	 * message is dropped.
	 */
	private class DownloadResultsProgress implements Runnable {
		
		private String _update;

		public DownloadResultsProgress(String update) {
			_update = update;
		}

		/**
		 * Shows the update text in the progress dialog; runs on the UI thread.
		 */
		@Override
		public void run() {
	        if (_progressDialog != null) {
	            _progressDialog.setMessage(_update);
	        } 
		}
	}

	@Override
	public void onCancelDone() {
	}
	
	public void testExpandable() {
		startActivity(new Intent(this, ExpandableList1.class));
	}
	
	/**
	 * Makes sure the map directory URL ends in a slash so that file names can be appended.
	 * Example: "maps/a" becomes "maps/a/", while "maps/a/" is returned unchanged.
	 */
	private String getGisDirUrl(String mapkey) {
		MapDb mapDb = MapDb.getInstance();
		String origDir = mapDb.getMapDirUrl(mapkey, null, false);
		String gisDir = null; 
		if(origDir.endsWith("/")) {
			gisDir = origDir; 
		} else {
			gisDir = origDir + "/";
		}
		return gisDir;
	}
	
	
	ProgressDialog _progressDialog = null;


	/**
	 * Creates the dialog once, indeterminate and cancelable, and returns the same instance on
	 * every later call.
	 */
	ProgressDialog getProgressDialog() {
		ProgressDialog resultDialog = _progressDialog;
		if(_progressDialog == null) {
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle("Downloading Powderhorn");
			_progressDialog.setMessage("Please wait while loading...");
			_progressDialog.setIndeterminate(true);
			_progressDialog.setCancelable(true);
			resultDialog = _progressDialog;
		}
		return resultDialog;
	}

	/**
	 * Maps a dialog id to its lazily built dialog; an unknown id returns null.
	 */
	protected Dialog onCreateDialogOld(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DOWNLOAD_IN_PROGRESS:
			dialog = getProgressDialog();
			break;
		case KEYINPUT_DIALOG:
			dialog = getKeyInputDialog();
			break;
		}
		return dialog;
	}
	
	/**
	 * For each track point, queries up to three nearest index entries and logs the point when none
	 * are found, when more than 5 are reported, or when the nearest distance is not zero. An
	 * exception on one point is logged and the loop continues.
	 */
	private static void testTrackWithRtree(RTreeSpatialIndex rtree, Track track) {
		Enumeration pointEnum = track.getTrackPointsEnumeration();
		IndexEntry[] closestEntries = new IndexEntry[3];
		double[] distances = new double[3];
		Point gurup = null;
		while(pointEnum.hasMoreElements()) {
			GpsPosition pos = (GpsPosition) pointEnum.nextElement();
			float latitude = (float) pos.latitude;
			float longitude = (float) pos.longitude;
			gurup = new Point(latitude, longitude);
			try {
				int totalFound = rtree.searchNearby(gurup, closestEntries, distances);
				if(totalFound == 0 || totalFound > 5) {
					Log.e("", "Bad query Result?" + " latitude=" +Float.toString(latitude) + " longitude=" + Float.toString(longitude) + "totalFound=" + totalFound);
				} else  {
					if(distances[0] != 0) {
						Log.e("", "Bad query Result?" + " latitude=" +Float.toString(latitude) + " longitude=" + Float.toString(longitude) + "distance=" + distances[0]);
						Log.e("", closestEntries[0].toString());
					}
				}
			} catch (Exception e) {
				Log.e("", e.toString());
			}			
		}
	}
	
	/**
	 * Loads the index twice and logs each load time, so the second figure shows any cost saved by
	 * the first load. It then checks the three test trails against the index and runs the
	 * RTreeTest suite, logging when all tests pass.
	 */
	public void testRtree(String mapkey) {
		String gisDirUrl = getGisDirUrl(mapkey);
		RTreeSpatialIndex rtree = null;
		try {
			long time1 = System.currentTimeMillis();
			rtree = RTreeSpatialIndex.getRtreeforResortPath(gisDirUrl, "l.qix");
			long time2  = System.currentTimeMillis();
			long timeTaken = time2 - time1;
			Log.i("", "FIRST LOAD: =" + timeTaken);
			rtree = null;
			time1 = System.currentTimeMillis();
			rtree = RTreeSpatialIndex.getRtreeforResortPath(gisDirUrl, "l.qix");
			time2  = System.currentTimeMillis();
			timeTaken = time2 - time1;
			Log.i("", "SECOND LOAD: =" + timeTaken);
			for(int i = 0; i < 3; i++) {
				Track trail = getTestTrail(i);
				testTrackWithRtree(rtree, trail);
			}
			if(RTreeTest.runalltests(gisDirUrl, "l.qix", "l.load", "l_all.load")) {
				Log.i("", "All tests passed");
			}			
		} catch (Exception e) {
			Log.e("", e.toString());
		}
	}
	
	/**
	 * Keeps progress dialog updates on the UI thread, whichever thread reports the status.
	 */
	private void scheduleUpdate(String update) {
        // Request the progress bar to be updated in the UI thread by
        // creating a new runnable object and using the Activity.runOnUiThread()
        // method.
        runOnUiThread(new DownloadResultsProgress(update));
            
	}
	
	/**
	 * Builds the activation key dialog once and reuses it. Cancel dismisses it through the dialog
	 * id.
	 */
	private Dialog getKeyInputDialog() {
		if(_keyInputDialog == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Activation Key");
			alert.setMessage("Please enter your activation key.");

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					input.getText().toString();
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if(_keyInputDialog != null) {
						dismissDialog(KEYINPUT_DIALOG);
					}
				}
			});

			_keyInputDialog = alert.create();
		}
		return _keyInputDialog;
	}
	
    /** Callback of the map expiry check; runs the pending action. */
    @Override
    public void mapExpiryCheckResults(boolean cancelled, boolean isValid, Object data){
    	// The cancelled flag is not checked: the action runs only when the map is valid and an
    	// operation id was supplied, and an unknown id does nothing.
    	if (!isValid || data == null) {
    		return;
    	}
    	int operId = ((Integer)data).intValue();
    	switch(operId) {
    	case REC_OPER_ID:
    		recordActionBody();
    		break;
    	case AUTOFOLLOW_OPER_ID:
    		autoFollowActionBody();
    		break;
    	case MY_LOCATION_OPER_ID:
    		myLocationActionBody();
    		break;
    	}
    }
    
    /**
     * Fixed map key and name used by the test helpers.
     */
    private String getTestMapkey() {
    	return "powderhorn";
    }
    
    private String getTestMapName() {
    	return "PowderHorn";  	
    }
    
    private MapViewParams getTestMapViewParams() {
    	return null;
    	
    }
}
