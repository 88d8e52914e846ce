/*
 * Drives the main map screen's action bar, options menu and runtime-permission flow on top of
 * TrackNavigatorActivity and its _trackNavigator. onCreate always opens the map view first and can
 * then switch to the import manager, depending on intent extras. onPrepareOptionsMenu asks the
 * navigator for the current view type and shows only that view's menu items. The map view also
 * gets a custom bar of record, auto-follow, route manager and distance buttons, whose labels
 * follow recent presses. Record, auto-follow, route assistance, waypoint and AIS actions pass
 * through startOperAfterRequestingPerms, which may ask for notification, location or wake-lock
 * permission before invokeOperAfterPermsReceived runs them; recording and auto-follow then wait on
 * a MapExpiredHelper check.
 */
package milator.mbglintf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import milator.aissupport.NmeaInstrumentsService;
import milator.periodicnotifs.MyAlarmBroadCastReceiver;
import milator.pois.Poi;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.view.R;

// HelloActivity --- constants and actions for the main activity.
public class HelloActivity extends TrackNavigatorActivity 
					       implements MapExpiredHelper.MapExpiredHelperListener {
  
  /**
   * Intent extra values and keys read in onCreate: the MODE extra chooses the start mode, and only
   * IMPORTMANAGERMODE triggers extra work. IMPORTFILEURL names a file to import once the import
   * manager is showing.
   */
  static public final String IMPORTMANAGERMODE = "im";
  static public final String MAPMODE = "mm";
  static public final String TRACKLISTMODE = "tm";
  static public final String MODE = "mode";
  static public final String IMPORTFILEURL = "if";

  // Periodic notification modes
  public static final String PREMIUM_HAS_EXPIRED_MODE = "phe";
  /**
   * Each expiry mode string maps to a small integer through PeriodicNotifModeStringToType and back
   * through PeriodicNotifModeTypeToString, so both methods must change together when a mode is
   * added.
   */
  public static final String LITE_HAS_EXPIRED_MODE = "lhe";
  public static final String PREMIUM_ABOUT_TO_EXPIRE_MODE = "pae";
  public static final String LITE_ABOUT_TO_EXPIRE_MODE = "lae";

  static public final String VIEWNAME = "name";

  static public final String MAPKEY = "key";

  // Key for the static layers to show.
  static final public String STATIC_LAYERS_KEY = "sl";

  /**
   * Layer names that can be joined with LAYER_DELIMITER_STRING into one value stored under
   * STATIC_LAYERS_KEY.
   */
  static final public String SELECTION_AREA_STATIC_LAYER = "sa";
  static final public String STATIONS_STATIC_LAYER = "st";
  // Delimiter for comma separated layer names.
  static final public String LAYER_DELIMITER_STRING = ",";

  /**
   * Views of the custom map action bar. They stay null until prepareCustomActionViewForMapBar
   * runs, and the button-state methods check _recordButton and _autoFollowButton for null before
   * touching the bar.
   */
  private LinearLayout _recordButton = null;
  private ImageView _recordButtonImageView = null;
  private TextView _recordButtonTextView = null;
  
  private LinearLayout _autoFollowButton = null;
  private ImageView _autoFollowButtonImageView = null;
  private TextView _autoFollowButtonTextView = null;
  

  @Override
  public void onCreate(Bundle savedInstanceState) {
  
    // The superclass must run first so that _trackNavigator exists before any of the mode setup
    // below uses it.
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    
    // Map mode is always set up, even when extras is null, and the import manager mode is layered
    // on top afterwards. A null extras is passed through to OnActivityCreate as it is.
    OnCreateMapMode(extras);
    
    if (extras != null) {
      String mode = extras.getString(MODE);
      if (mode != null && mode.equals(IMPORTMANAGERMODE)) {
        OnCreateRouteMode(extras);
      }
    }

  }



  
  /**
   * Shows a long toast and then closes the activity, so the user sees why the screen went away.
   */
  private void issueErrorAndFinish() {
    Toast.makeText(this, "Map name not specified for starting the activity.", 
              Toast.LENGTH_LONG).show();
    this.finish();
  }



  /**
   * Only reschedules the next periodic alarm through MyAlarmBroadCastReceiver. It is called on
   * every map-mode creation, so each launch pushes the alarm to its next time.
   */
  private void startPeriodicNotifService() {
     MyAlarmBroadCastReceiver.resetAlarmToNextTime(this);
  }  

  private void OnCreateMapMode(Bundle extras) {
    _trackNavigator.showMapView();
    _trackNavigator.OnActivityCreate(extras);
    startPeriodicNotifService();
  }
  
  /**
   * Switches the navigator into replay; it is public so that code outside this class can pick the
   * track mode.
   */
  public void OnCreateTrackMode() {
    _trackNavigator.replayAction();
  }

  /**
   * extras must be non-null here; onCreate only calls this after checking it. The import manager
   * view is opened before any file import is started.
   */
  public void OnCreateRouteMode(Bundle extras) {

    _trackNavigator.importManagerAction();
    
    // if importFileUrl is specified, import that right after the 
    // import container view has shown up....
    String importFileUrl = extras.getString(IMPORTFILEURL);
    // Both a missing and an empty URL mean there is nothing to import, so only the import manager
    // view is shown.
    if (importFileUrl != null && !importFileUrl.equals("")) {
      _trackNavigator.importFileUrl(importFileUrl);
    }
  }

  
  @Override
  protected void customizeActionBar() {
    // getSupportActionBar is used without a null check, so this activity needs a theme that
    // provides an action bar.
    ActionBar actionBar = getSupportActionBar();

    // In order for a custom action view to show up without
    // a title, this disable title is needed.
    actionBar.setDisplayShowTitleEnabled(false);
        
    // The custom view replaces the title area; enableCustomViewInActionBar later toggles between
    // it and a plain title, depending on the view type.
    prepareCustomActionViewForMapBar();
  }

  /**
   * The value -1 means no button press has been recorded since the last map menu preparation. In
   * that state the real TrackManager or RouteAssistanceService flags alone decide each button's
   * look. getButtonState also returns -1 for an unknown button.
   */
  private static final int STATE_RESET_TO_UNKNOWN = -1;

  private int _recButtonState = STATE_RESET_TO_UNKNOWN;
  private int _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
  private int _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;

  // Buttons whose last press state is tracked
  private static final int REC_BUTTON = 0;
  private static final int AUTO_FOLLOW_BUTTON = 1;
  static final int ROUTE_ASSISTANCE_BUTTON = 2;

  // States common to buttons
  private static final int START_REC_PRESS = 0;		// Starts recording
  private static final int STOP_REC_PRESS = 1;		// Stops recording
  private static final int START_AUTO_FOLLOW_PRESS = 0;	// Starts auto follow
  private static final int STOP_AUTO_FOLLOW_PRESS = 1;	// Stops auto follow
  static final int START_ROUTE_ASSISTANCE_PRESS = 0;    // Start route assistance
  static final int STOP_ROUTE_ASSISTANCE_PRESS = 1;	// Stops route assistance

  private boolean _startRecCalled = false;

  /**
   * A null message is ignored, so a view without text yields no toast.
   */
  private void showMessageInToast(String messageStr) {

    if (messageStr != null) {
      Toast.makeText(this, messageStr, Toast.LENGTH_SHORT).show();
    }
  

  }


  

  /**
   * Builds the map-mode action bar from a layout and wires click handlers (actions) and long-click
   * handlers (a toast naming the button) for the auto-follow, record, route manager and distance
   * buttons.
   */
  private void prepareCustomActionViewForMapBar() {

    LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated with no parent, so its position comes only from the
        // ActionBar.LayoutParams built next: wrap content, aligned left.
        View customActionView = inflater.inflate(R.layout.action_view_map_bar_hires, null);
    	ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
    																	 LayoutParams.WRAP_CONTENT);
    	layoutParams.gravity = Gravity.LEFT;
    	
	ActionBar actionBar = getSupportActionBar();    
        actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(customActionView, layoutParams);
    
    LinearLayout autoFollowButton = (LinearLayout) customActionView.findViewById(R.id.autoFollowButton); 
    _autoFollowButtonImageView = (ImageView) autoFollowButton.findViewById(R.id.autoFollowImage);
    _autoFollowButtonTextView = (TextView) autoFollowButton.findViewById(R.id.autoFollowText);

    
    LinearLayout recordButton = (LinearLayout) customActionView.findViewById(R.id.recordButton);
    _recordButtonImageView = (ImageView) recordButton.findViewById(R.id.recordButtonImage);
    _recordButtonTextView = (TextView) recordButton.findViewById(R.id.recordButtonText);

    LinearLayout routeManager = (LinearLayout) customActionView.findViewById(R.id.routeManagerButton);
    ImageView routeImage =  (ImageView) routeManager.findViewById(R.id.routeManagerButtonImage);

    // The route manager icon, like the record and auto-follow icons elsewhere, has an alternate
    // drawable set chosen by the app type.
    int resourceId = AppType.isPlaybook() ? R.drawable.bb_route_manager :
                       R.drawable.route_manager;
    routeImage.setImageResource(resourceId);
    
    // Auto-follow goes through autoFollowAction, which runs the permission flow before any
    // toggling happens.
    autoFollowButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
        	{
        		autoFollowAction();
        	}
        }
      });

    // The long click returns true, which consumes the event so that no regular click follows. The
    // toast text is the button's current label, so it reads either start or stop.
    autoFollowButton.setOnLongClickListener(new OnLongClickListener() {

    	@Override
    	public boolean onLongClick (View v) {
    		if (_autoFollowButton != null) {
    			String textStr = _autoFollowButtonTextView.getText().toString();
    			showMessageInToast(textStr);
    		}
    		return true;
    	}

    });
    
    // Recording is toggled only after permission handling and the map expiry check, via
    // recordAction.
    recordButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          recordAction();
        }
      });

    recordButton.setOnLongClickListener(new OnLongClickListener() {

    	@Override
    	public boolean onLongClick (View v) {
    		if (_recordButtonTextView != null) {
    			String textStr = _recordButtonTextView.getText().toString();
    			showMessageInToast(textStr);
    		}
    		return true;
    	}

    });

    // The route manager needs no permissions and opens the import manager view directly.
    routeManager.setOnClickListener(new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		_trackNavigator.importManagerAction();
        }
      });  
    
    routeManager.setOnLongClickListener(new OnLongClickListener() {

    	@Override
    	public boolean onLongClick (View v) {
    		showMessageInToast("Route Manager");
    		return true;
    	}

    });    
    
    LinearLayout distBearing = (LinearLayout) customActionView.findViewById(R.id.distToolButton);
    // The tapped view is passed along to distBearingAction.
    distBearing.setOnClickListener(new OnClickListener() {
    	@Override
    	public void onClick(View v) {
        		_trackNavigator.distBearingAction(v);
        }
    });
 
    distBearing.setOnLongClickListener(new OnLongClickListener() {

    	@Override
    	public boolean onLongClick (View v) {
    		Toast.makeText(HelloActivity.this, 
		            "Distance/Bearing", Toast.LENGTH_SHORT).show();
    		return true;
    	}

    });    

    // White label text is used for the alternate app type.
    if (AppType.isPlaybook()) {
    	_autoFollowButtonTextView.setTextColor(Color.WHITE);
    	_recordButtonTextView.setTextColor(Color.WHITE);

    	TextView rmText = (TextView) routeManager.findViewById(R.id.routeManagerButtonText);
    	rmText.setTextColor(Color.WHITE);
    }
   
    // These fields are set last, after every child view was found. Their being non-null is what
    // the menu preparation methods use to tell that the custom bar exists.
    _recordButton = recordButton;
    _autoFollowButton = autoFollowButton;
  }
  
  

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Nothing extra is done on configuration changes; the superclass handles them.
    super.onConfigurationChanged(newConfig);
  }


  /**
   * Menu item IDs for onCreateOptionsMenu and onOptionsItemSelected. REC_OPER_ID is 0 and is also
   * used as the group argument to menu.add, so every item ends up in group 0. Show and hide
   * decisions go by item ID, not by group.
   */
  private static final int REC_OPER_ID = 0;
  private static final int AUTOFOLLOW_OPER_ID = 1;
  private static final int NEW_WAYPOINT_ID = 16;
  private static final int VIEW_WAYPOINTS_ID = 15;
  private static final int ADD_TRACKS_ID = 48;
  private static final int VIEW_POIS_ID = 18;
  private static final int SEARCH_POIS_ID = 19;
  
  private static final int REANALYZE_ID = 3;
  private static final int EXPORT_TRACK_ID = 8;
  private static final int RE_EXPORT_TRACK_ID = 9;
  private static final int OPTIONS_ID = 11;
  private static final int EDIT_MAP_NAMES_ID = 12;
  private static final int EDIT_DAY_NAMES_ID = 13;
  private static final int DELETE_SPECIFIC_TRACKS_ID = 14;
  private static final int REVERSE_SPECIFIC_TRACKS_ID = 30;
  private static final int SHOW_CURRENT_STATS_ID = 20;
  private static final int HELP_ABOUT_ID = 35;
  private static final int SHOW_NEARBY_QUADS_ID = 21;

  // Operations started after requesting permissions
  static final int GPS_FOR_MY_LOCATION_REGULAR = 0;
  /**
   * These values double as permission request codes for ActivityCompat.requestPermissions and are
   * matched in onRequestPermissionsResult. GPS_FOR_AUTO_FOLLOW shares the value 1 with
   * AUTO_FOLLOW_BUTTON, and GPS_FOR_MY_LOCATION_REGULAR shares 0 with REC_BUTTON, so these pairs
   * behave alike wherever the codes are compared.
   */
  static final int GPS_FOR_AUTO_FOLLOW = 1;
  static final int GPS_FOR_RECORDING = 2;
  static final int ROUTE_ASSISTANCE_OPER = 3;
  static final int GOTO_WAYPOINT_OPER = 4;
  static final int WAYPOINT_FROM_GPS_OPER = 5;
  static final int NMEA_AIS_ACTION = 6;
  static final int REQUEST_NOTIF_PERMS_FOR_OTHER = 7;

  /**
   * Title of the AIS menu item, switched by prepareAISButtonState to match
   * _trackNavigator.isAisOn().
   */
  private static final String AIS_STOP_STR = "Stop AIS";
  private static final String AIS_STR = "Start AIS";

  private static final String REFRESH_HUNT_LAYERS_OVER_NETWORK_STR = "Refresh";

  private static final String SHOW_NEARBY_QUADS_STR = "MAPLIST.TXT";
  
  private static final String ADD_TRACKS_MENU_STR = "AddTracks";
  
  private static final int PURCHASE_CHARTS_ID = 34;
  private static final int REGISTER_ID = 33;
  
  private static final int ROUTE_ASSISTANCE_ID = 29;
  private static final int STOP_ROUTE_ASSIST_ID = 25;
  
  private static final int RENAME_ROUTES_ID = 23;  
  private static final int NEW_ROUTE_ID = 26;
  private static final int EDIT_ROUTE_ID = 27;
  private static final int FOLLOW_ROUTE_ID = 28;
  private static final int SORT_WAY_POINTS_ID = 31;
  private static final int SORT_ROUTES_ID = 32;

  private static final int REFRESH_HUNT_LAYERS_OVER_NETWORK_ID = 47;

  private static final int AIS_ID = 46;
  
  private static final boolean FGSERV_REQ_PERMS = true;

  // All menu items...helpful for specific menu item suppression for each view type
  private int [] s_allMenuItems = null;

  /**
   * The count reflects the cached array, so it is fixed after the first call.
   */
  private int getNumMenuItems() {
    return getAllMenuItems().length;
  }
  /**
   * Built once per activity instance and then cached. The purchase-charts and debug entries depend
   * on the AppType and FileUtil flags at the time of that first call, so later flag changes are
   * not picked up. The list is used to hide every known item before each view shows its own
   * subset.
   */
  private int[] getAllMenuItems() {
    if (s_allMenuItems == null) {
      IntVector menuItems = new IntVector();

      menuItems.addElement(REANALYZE_ID);

      menuItems.addElement(EXPORT_TRACK_ID);
      menuItems.addElement(RE_EXPORT_TRACK_ID);

      menuItems.addElement(OPTIONS_ID);
      menuItems.addElement(EDIT_MAP_NAMES_ID);
      menuItems.addElement(EDIT_DAY_NAMES_ID);

      menuItems.addElement(DELETE_SPECIFIC_TRACKS_ID);

      menuItems.addElement(NEW_WAYPOINT_ID);
      menuItems.addElement(VIEW_WAYPOINTS_ID);
      menuItems.addElement(SEARCH_POIS_ID);

      menuItems.addElement(SHOW_CURRENT_STATS_ID);

      menuItems.addElement(RENAME_ROUTES_ID);
      menuItems.addElement(STOP_ROUTE_ASSIST_ID); 

      menuItems.addElement(NEW_ROUTE_ID);
      menuItems.addElement(EDIT_ROUTE_ID);
      menuItems.addElement(FOLLOW_ROUTE_ID);

      menuItems.addElement(ROUTE_ASSISTANCE_ID);
      menuItems.addElement(REVERSE_SPECIFIC_TRACKS_ID);
      
      menuItems.addElement(SORT_WAY_POINTS_ID);
      menuItems.addElement(SORT_ROUTES_ID);
      menuItems.addElement(REGISTER_ID);
      if (AppType.getShowPurchaseCharts()) {
        menuItems.addElement(PURCHASE_CHARTS_ID);
       }
      
      menuItems.addElement(AIS_ID);
      menuItems.addElement(REFRESH_HUNT_LAYERS_OVER_NETWORK_ID);

      menuItems.addElement(HELP_ABOUT_ID);
      
      // Home item (shows the map view)
      menuItems.addElement(APP_HOME_BUTTON_ID);
      
      if (FileUtil.ALLOW_DEBUG_OPTIONS) {
        menuItems.addElement(ADD_TRACKS_ID);                
      }
      
      // The IntVector is copied into a plain int array so callers can loop over it with for-each.
      int numItems = menuItems.getSize();
      s_allMenuItems = new int[numItems];
      for (int i = 0; i < numItems; i++) {
        s_allMenuItems[i] = menuItems.elementAt(i);
      }
    }

    return s_allMenuItems;
  }  


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    Context context = this;

    // Every item is created here once, and onPrepareOptionsMenu later shows or hides items per
    // view type.
    menu.add(REC_OPER_ID, ROUTE_ASSISTANCE_ID, 0, ViewUtil.getString(context, R.string.route_assistance));
    menu.add(0, STOP_ROUTE_ASSIST_ID , 0, ViewUtil.getString(context, R.string.stop_route_assist));
    menu.add(0, SHOW_CURRENT_STATS_ID, 0, ViewUtil.getString(context, R.string.current_stats));
    menu.add(0, NEW_ROUTE_ID, 0, ViewUtil.getString(this, R.string.new_route));
    menu.add(0, NEW_WAYPOINT_ID, 0, ViewUtil.getString(context,  R.string.new_waypoint));
    menu.add(0, VIEW_WAYPOINTS_ID, 0, ViewUtil.getString(context, R.string.view_waypoints));
    ViewUtil.getString(context, R.string.tide_currents);
    menu.add(0, SEARCH_POIS_ID, 0, "Search");
    menu.add(0, EXPORT_TRACK_ID, 0, ViewUtil.getString(context, R.string.share));
    menu.add(0, OPTIONS_ID, 0, ViewUtil.getString(context, R.string.settings));
    menu.add(0, DELETE_SPECIFIC_TRACKS_ID, 0, ViewUtil.getString(context, R.string.delete));
    menu.add(0, REVERSE_SPECIFIC_TRACKS_ID, 0, ViewUtil.getString(context, R.string.reverse));
    menu.add(0, REANALYZE_ID, 0, ViewUtil.getString(context, R.string.re_analyze));

    menu.add(0, RE_EXPORT_TRACK_ID, 0, ViewUtil.getString(context, R.string.re_share));

    menu.add(0, EDIT_MAP_NAMES_ID, 0, ViewUtil.getString(context, R.string.edit));
    menu.add(0, EDIT_DAY_NAMES_ID, 0, ViewUtil.getString(context, R.string.edit));
    menu.add(0, RENAME_ROUTES_ID, 0, ViewUtil.getString(context, R.string.rename));
    menu.add(REC_OPER_ID, EDIT_ROUTE_ID, 0, ViewUtil.getString(context, R.string.edit_route));
    menu.add(REC_OPER_ID, FOLLOW_ROUTE_ID, 0, ViewUtil.getString(context, R.string.follow_route));
    
    menu.add(0, SORT_WAY_POINTS_ID, 0, ViewUtil.getString(context, R.string.sort));
    menu.add(0, SORT_ROUTES_ID, 0, ViewUtil.getString(context, R.string.sort));

    menu.add(0, REGISTER_ID, 0, ViewUtil.getString(context, R.string.register));
    // This check must match getAllMenuItems and prepareMapViewMenu, or the purchase item could
    // exist in the menu without ever being hidden or shown.
    if (AppType.getShowPurchaseCharts()) {
      menu.add(0, PURCHASE_CHARTS_ID, 0, "Purchase Hunt Maps");
    }

    // The initial title is AIS_STR; prepareAISButtonState corrects it on each map menu
    // preparation.
    menu.add(0,AIS_ID, 0, AIS_STR);
    menu.add(0, REFRESH_HUNT_LAYERS_OVER_NETWORK_ID, 0, REFRESH_HUNT_LAYERS_OVER_NETWORK_STR);

    addHomeButtonToMenu(menu);
    
    if (FileUtil.ALLOW_DEBUG_OPTIONS) {
      menu.add(0, ADD_TRACKS_ID, 0, ADD_TRACKS_MENU_STR);
    }
    
    menu.add(0, HELP_ABOUT_ID, 0, ViewUtil.getString(context, R.string.help_about_us));

    return true;
  }


  // Note order of look at items is such that if a show list overlaps for two 
  // different views, specifying show on the second one would undo the hide on
  // the first one.
  private void setAllMenuItemsVisibility(Menu menu, boolean shouldShow) {

    // Items missing from this menu, for example the purchase item when it was not added, return
    // null from findItem and are skipped.
    int[] allItems = getAllMenuItems();
    for (int i : allItems) {
      MenuItem item = menu.findItem(i);
      if (item != null) {
        item.setVisible(shouldShow);
      }
    }


  }
  /**
   * Only items that exist in the menu are changed, so IDs that were never added are silently
   * ignored.
   */
  private void setMenuItemsVisibility(Menu menu, int [] itemsToShow, boolean shouldShow) {
    for (int i: itemsToShow) {
      MenuItem item = menu.findItem(i);
      if (item != null) {
        item.setVisible(shouldShow);
      }
    }
  }

  private void prepareTrackListViewMenu(Menu menu) {

    // Every item is hidden first and then a fixed list is shown, so nothing from a previous view
    // stays visible.
    setAllMenuItemsVisibility(menu, false);

    int [] showItems = null;
    // The debug build shows the same list plus ADD_TRACKS_ID.
    if (FileUtil.ALLOW_DEBUG_OPTIONS) {
      showItems = new int[] {EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID, 
    											   REVERSE_SPECIFIC_TRACKS_ID,
    											   REANALYZE_ID, RE_EXPORT_TRACK_ID, 
    											   EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, APP_HOME_BUTTON_ID, 
    											   ADD_TRACKS_ID};
    } else {
      showItems = new int []  {EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID, 
			       REVERSE_SPECIFIC_TRACKS_ID,
			       REANALYZE_ID, RE_EXPORT_TRACK_ID, 
			       EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, APP_HOME_BUTTON_ID};
    }
    
    setMenuItemsVisibility(menu, showItems, true);

  }

  private void prepareSelectLayersMenu(Menu menu) {
    setAllMenuItemsVisibility(menu, false);

    int [] showItems = {APP_HOME_BUTTON_ID, REFRESH_HUNT_LAYERS_OVER_NETWORK_ID};
    setMenuItemsVisibility(menu, showItems, true);
  
  }
  
  private void prepareRouteListViewMenu(Menu menu) {
    // Route lists reuse the track list menu and add route renaming and sorting on top. The call
    // order matters, because the track list method hides everything first.
    prepareTrackListViewMenu(menu);
    setMenuItemsVisibility(menu, new int [] {RENAME_ROUTES_ID, SORT_ROUTES_ID}, true);
  }

  private void preparePoiFlatListViewMenu(Menu menu) {
    setAllMenuItemsVisibility(menu, false);
    setMenuItemsVisibility(menu, new int [] {APP_HOME_BUTTON_ID, SORT_WAY_POINTS_ID}, true);
  }

  private void prepareOptionsViewMenu(Menu menu) {
    setAllMenuItemsVisibility(menu, false);
    setMenuItemsVisibility(menu, new int [] {APP_HOME_BUTTON_ID, REGISTER_ID}, true);
  }  

  private void makeAppHomeButtonVisibile(Menu menu) {
    setMenuItemsVisibility(menu, new int [] {APP_HOME_BUTTON_ID}, true);
  }


  /**
   * Reports whether TrackManager is recording; prepareRecordButtonState shows the current stats
   * item inline instead of calling this.
   */
  private boolean needCurrentStats() {
    return TrackManager.getRecordingOn();
  }

  private void prepareAISButtonState(Menu menu) {
    // The item title follows the live AIS state each time the menu is prepared, since
    // onCreateOptionsMenu sets it only once.
    MenuItem menuItem = menu.findItem(AIS_ID);

    if (menuItem != null) {

      if (_trackNavigator.isAisOn()) {
        menuItem.setTitle(AIS_STOP_STR);
      }
      else {
        menuItem.setTitle(AIS_STR);
      }
    }
  }

  private void prepareRecordButtonState(Menu menu) {

    // Nothing is done until the custom map bar exists.
    if (_recordButton != null) {

      Context context = this;

      boolean isRecordingOn = TrackManager.getRecordingOn();

      int lastButtonState = this.getButtonState(REC_BUTTON);

      // A fresh press takes priority over the recorder flag, which may not have caught up yet.
      // Example: right after starting, the state is START_REC_PRESS (0) while getRecordingOn may
      // still be false, and "stop record" shows anyway. Right after stopping, STOP_REC_PRESS (1)
      // forces "record" even if the flag is still true. With the state at -1, only the flag
      // decides.
      if ((isRecordingOn || lastButtonState == START_REC_PRESS) && (lastButtonState != STOP_REC_PRESS)) {

        String text = ViewUtil.getString(context, R.string.stop_record);
        _recordButtonTextView.setText(text);
        _recordButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_stoprec : R.drawable.stoprec);

        // The current stats item becomes visible only while recording is shown as on. This runs
        // after the map view hid all items, so it overrides that hide.
        MenuItem menuItem = menu.findItem(SHOW_CURRENT_STATS_ID);
        if (menuItem != null) {
          menuItem.setVisible(true);
        }          
      } else {
        String text = ViewUtil.getString(context, R.string.record);
        _recordButtonTextView.setText(text);
        _recordButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_startrec : R.drawable.startrec);
      } 
    }

  }

  private void prepareAutoFollowButtonState(Menu menu) {

    // Route assistance and auto-follow share the space on the bar: while assistance is shown as
    // on, the auto-follow button is removed and the stop item replaces the start item.
    boolean isRouteAssistanceOn = RouteAssistanceService.getRouteAssistanceOn();
    int lastButtonState = getButtonState(ROUTE_ASSISTANCE_BUTTON);

    // Show STOP_ROUTE_ASSIST when route assistance is running or was just started,
    // unless it was just stopped.
    if ((isRouteAssistanceOn || lastButtonState == START_ROUTE_ASSISTANCE_PRESS) &&
        lastButtonState != STOP_ROUTE_ASSISTANCE_PRESS) {
      
      MenuItem routeAssistMenuItem = menu.findItem(STOP_ROUTE_ASSIST_ID);
      if (routeAssistMenuItem != null) {
        routeAssistMenuItem.setVisible(true);
      }
      if (_autoFollowButton != null) {
        _autoFollowButton.setVisibility(LinearLayout.GONE);
      }
      
      // This hide must come after prepareMapViewMenu showed ROUTE_ASSISTANCE_ID, since whichever
      // call runs last decides the item's visibility.
      routeAssistMenuItem = menu.findItem(ROUTE_ASSISTANCE_ID);
      if (routeAssistMenuItem != null) {
    	  routeAssistMenuItem.setVisible(false);
      }
      
    }
    else {
      MenuItem routeAssistMenuItem = menu.findItem(ROUTE_ASSISTANCE_ID);
      if (routeAssistMenuItem != null) {
        routeAssistMenuItem.setVisible(true);
      }
    
      if (_autoFollowButton != null) {
        // The auto-follow label uses the same press-overrides-flag rule as the record button, with
        // START_AUTO_FOLLOW_PRESS and STOP_AUTO_FOLLOW_PRESS.
        _autoFollowButton.setVisibility(LinearLayout.VISIBLE);
        boolean followLocationOn = TrackManager.getFollowLocationOn();

        // Determine auto follow state.  
        int autoFollowButtonState = getButtonState(AUTO_FOLLOW_BUTTON);

        if ((followLocationOn || autoFollowButtonState == START_AUTO_FOLLOW_PRESS) && (autoFollowButtonState != STOP_AUTO_FOLLOW_PRESS)) {

          String text = ViewUtil.getString(this, R.string.stop_auto_follow);
          _autoFollowButtonTextView.setText(text);
          _autoFollowButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_stopauto : R.drawable.stopauto);
        } else {
          String text = ViewUtil.getString(this, R.string.auto_follow);
          _autoFollowButtonTextView.setText(text);
          _autoFollowButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_startauto : R.drawable.startauto);
        }
      }
    }   
  }

  
  /**
   * Cached list of items shown in map view, built on first use. Like s_allMenuItems, its
   * conditional entries are fixed by the flags at that moment.
   */
  private int [] s_mapMenuItems = null;

  private void prepareMapViewMenu(Menu menu) {


    // Map view is the one view type that shows the custom button bar instead of a title.
    enableCustomViewInActionBar(true);
    setAllMenuItemsVisibility(menu, false);

    if (s_mapMenuItems == null) {
    	IntVector items = new IntVector();
        items.addElement(ROUTE_ASSISTANCE_ID);
        items.addElement(SEARCH_POIS_ID);
        items.addElement(NEW_WAYPOINT_ID);
        items.addElement(VIEW_WAYPOINTS_ID);
        items.addElement(NEW_ROUTE_ID);        
        items.addElement(OPTIONS_ID);
        if (AppType.getShowPurchaseCharts()) {
          items.addElement(PURCHASE_CHARTS_ID);
        }
        items.addElement(AIS_ID);

        if (FileUtil.ALLOW_DEBUG_OPTIONS) {
          items.addElement(ADD_TRACKS_ID);
        }

        items.addElement(HELP_ABOUT_ID);

        int numItems = items.getSize();
       	s_mapMenuItems = new int[numItems];
        for (int i = 0; i < numItems; i++) {
      	  s_mapMenuItems[i] = items.elementAt(i);
        }
    }
    
    // The button-state methods below run after this general show, so their specific hides and
    // shows are the ones that stick.
    setMenuItemsVisibility(menu, s_mapMenuItems, true);

    prepareAISButtonState(menu);    
    prepareRecordButtonState(menu);
    prepareAutoFollowButtonState(menu);
    // Press states are consumed by one menu preparation. Clearing them here lets later
    // preparations follow only the live TrackManager and RouteAssistanceService flags.
    resetAllButtonStates();
  }

  /**
   * Only the edit toggle and home are shown. The edit title flips to "cancel edit" while the
   * navigator is in edit map names mode, so one item both enters and leaves that mode.
   */
  private void prepareMapNamesMenu(Menu menu) {
    setAllMenuItemsVisibility(menu, false);
    setMenuItemsVisibility(menu, new int [] {EDIT_MAP_NAMES_ID, APP_HOME_BUTTON_ID}, true);
    MenuItem mapItem = menu.findItem(EDIT_MAP_NAMES_ID);
    if (mapItem != null) {
      if (_trackNavigator.isEditMapNamesMode()) {
        mapItem.setTitle(ViewUtil.getString(this, R.string.cancel_edit));
      } else {
        mapItem.setTitle(ViewUtil.getString(this, R.string.edit));
      }
    }

  }

  /**
   * Same edit toggle as the map names menu, but for day names, checking isEditDayNamesMode.
   */
  private void prepareDayNamesMenu(Menu menu) {
    setAllMenuItemsVisibility(menu, false);
    setMenuItemsVisibility(menu, new int [] {EDIT_DAY_NAMES_ID, APP_HOME_BUTTON_ID}, true);
    MenuItem mapItem = menu.findItem(EDIT_DAY_NAMES_ID);
    if (mapItem != null) {
      if (_trackNavigator.isEditDayNamesMode()) {
        mapItem.setTitle(ViewUtil.getString(this, R.string.cancel_edit));
      }
      else {
        mapItem.setTitle(ViewUtil.getString(this, R.string.edit));
      }
    }
  }

  
  /**
   * Turning the custom view off also turns the title on and fills it from getActionBarTitle, so
   * the title always matches the current view type. Turning it on hides the title, so the custom
   * bar has the space.
   */
  private void enableCustomViewInActionBar(boolean enable) {
	    ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowCustomEnabled(enable);
		if (enable) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		else {
			actionBar.setDisplayShowTitleEnabled(true);
            String title = getActionBarTitle();
			actionBar.setTitle(title);
		}
  }

  // View types as returned by the track navigator's getCurrentViewType().
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Each branch hides everything and then shows that view's items. Every branch except the map
    // view also switches the bar to a plain title. Returning true in every branch keeps the menu
    // displayed.
    int currentViewType = _trackNavigator.getCurrentViewType();

    if (currentViewType == TrackListScreenNavigator.MAP_NAMES_VIEW_TYPE) {
      prepareMapNamesMenu(menu);
      enableCustomViewInActionBar(false);
      return true;
    }

    else if (currentViewType == TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE) {
      prepareDayNamesMenu(menu);
      enableCustomViewInActionBar(false);
      return true;      
    }

    else if (currentViewType == TrackListScreenNavigator.POI_LIST_VIEW_TYPE) {
      preparePoiFlatListViewMenu(menu);
      enableCustomViewInActionBar(false);
      return true;      
    }

    else if (currentViewType == TrackListScreenNavigator.STATS_VIEW_TYPE ||	
             currentViewType == TrackListScreenNavigator.NEARBY_QUADS_VIEW_TYPE) {
      // stats view with current track...no options
      setAllMenuItemsVisibility(menu, false);
      makeAppHomeButtonVisibile(menu);
      enableCustomViewInActionBar(false);
      return true;
    }

    else if (currentViewType == TrackListScreenNavigator.TRACK_NAMES_VIEW_TYPE) {
      prepareTrackListViewMenu(menu);
      enableCustomViewInActionBar(false);
      return true;

    }
    
    else if (currentViewType == TrackListScreenNavigator.ROUTE_NAMES_VIEW_TYPE) {
      prepareRouteListViewMenu(menu);
      enableCustomViewInActionBar(false);
      return true;
    }
    else if (currentViewType == TrackListScreenNavigator.OPTIONS_VIEW_TYPE) {
      prepareOptionsViewMenu(menu);
      enableCustomViewInActionBar(false);
      return true;
    }
    else if (currentViewType == TrackListScreenNavigator.SELECT_LAYERS_VIEW_TYPE) {
      prepareSelectLayersMenu(menu);
      enableCustomViewInActionBar(false);
      return true;
    }

    else if (currentViewType == TrackListScreenNavigator.MAP_VIEW_TYPE) {
      prepareMapViewMenu(menu);
      return true;
    }
    else {
      // Any other view...only the home item.
      setAllMenuItemsVisibility(menu, false);
      makeAppHomeButtonVisibile(menu);
      enableCustomViewInActionBar(false);
      return true;     
    }
  }

  /**
   * Returns the plain-bar title for each view type. Map names, POI list and any unlisted type get
   * an empty title.
   */
  private String getActionBarTitle() {

    int  currentViewType = _trackNavigator.getCurrentViewType();

    if (currentViewType == TrackListScreenNavigator.MAP_NAMES_VIEW_TYPE) {
      return "";
    } else if (currentViewType == TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE) {
      return "Select Day";
    }
    else if (currentViewType == TrackListScreenNavigator.POI_LIST_VIEW_TYPE) {
      return "";
    }

    else 
     if (currentViewType == TrackListScreenNavigator.NEARBY_QUADS_VIEW_TYPE) {
      return "Search Results";
    }  

    else if (currentViewType == TrackListScreenNavigator.STATS_VIEW_TYPE) {
      return "Track/Route Stats";
    }

    else if (currentViewType == TrackListScreenNavigator.TRACK_NAMES_VIEW_TYPE) {
      return "Select Tracks";
    }
    
    else if (currentViewType == TrackListScreenNavigator.ROUTE_NAMES_VIEW_TYPE) {
      return "Select Routes";
    } 

    else if (currentViewType == TrackListScreenNavigator.OPTIONS_VIEW_TYPE) {
      return "Settings";
    }
    
    else if (currentViewType == TrackListScreenNavigator.IMPORT_MANAGER_VIEW_TYPE) {
      return "Route Manager";
    }
    
    else if (currentViewType == TrackListScreenNavigator.SELECT_LAYERS_VIEW_TYPE) {
      return "Select Layers";
    }    
    
    else if (currentViewType == TrackListScreenNavigator.SELECT_STATES_VIEW_TYPE) {
      return "Select States";
    }
    
    else if (currentViewType == TrackListScreenNavigator.SEARCH_VIEW_TYPE) {
    	return "Text Search";
    }

    else {
      return "";
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Each handled item returns true. Unhandled IDs fall through to return false, which lets
    // normal menu handling continue.
    switch (item.getItemId()) {

      case android.R.id.home:
          // The action bar's own home/up button, handled by actionBarButtonClick.
          return actionBarButtonClick();
      case APP_HOME_BUTTON_ID: {
    	  _trackNavigator.showMapView();
    	  return true;
      }

      case REANALYZE_ID: {
        statsAction(false, true);
        return true;
      }

      case EXPORT_TRACK_ID: {
        // The first argument is false here and true for RE_EXPORT_TRACK_ID; that flag is the only
        // difference between the two share actions.
        _trackNavigator.exportAction(false, null, null, -1);
        return true;
      }

      case RE_EXPORT_TRACK_ID: {
        _trackNavigator.exportAction(true, null, null, -1);
        return true;  
      }

	    case EDIT_MAP_NAMES_ID: {
	        _trackNavigator.editMapNamesAction();
	        return true;
	      }

	    case EDIT_DAY_NAMES_ID: {
	        _trackNavigator.editDayNamesAction();
	        return true;
	    }

      case SHOW_CURRENT_STATS_ID: {
        _trackNavigator.showCurrentStatsAction();
        return true;
      }

      case SEARCH_POIS_ID: {
        _trackNavigator.searchPoisAction();
        return true;
      }

      case VIEW_WAYPOINTS_ID: {
        {
		      // Waypoints always come from the default POI file of the shared PoiDb instance and
		      // are shown as a list.
		      String poiDbUrl = PoiDb.getInstance().getDefaultPoiFileUrl();
		      _trackNavigator.viewWayPointsAction(poiDbUrl, WayPointLoadHelper.ShowWaypointsAsList);
        }
		      return true;
      }
      
      case ADD_TRACKS_ID: {
          _trackNavigator.addTracksAction();
          return true;
      }
      case NEW_WAYPOINT_ID: {
        _trackNavigator.createWayPointAction();
        return true;
      }

      case OPTIONS_ID: {
        _trackNavigator.optionsAction();
        return true;
      }

      case DELETE_SPECIFIC_TRACKS_ID: {
        _trackNavigator.deleteSpecificTracksAction();
        return true;
      }

      case REVERSE_SPECIFIC_TRACKS_ID: {
    	    _trackNavigator.reverseSpecificTracksAction();
    	    return true;
      }   

      case RENAME_ROUTES_ID: {
        _trackNavigator.renameSpecificRoutesAction();
        return true;
      }

      case EDIT_ROUTE_ID: {
        _trackNavigator.editRoutesAction();
        return true;
      }
      case FOLLOW_ROUTE_ID: {
            _trackNavigator.followRouteAction();
        return true;
      }

      case SORT_WAY_POINTS_ID: {
         _trackNavigator.sortWayPointsAction();
        return true;
      }

      case SORT_ROUTES_ID: {
        _trackNavigator.sortRoutesAction();
        return true;
      }

      case HELP_ABOUT_ID: {
        new AboutScreenHelper(this).aboutAction();
        return true;
      }

      case REGISTER_ID: {
    	    _trackNavigator.registerAction();
    	    return true;
      }
      
      case PURCHASE_CHARTS_ID: {
         // Hands the activity to MapExpiredHelper, which opens a purchase screen or a browser.
         MapExpiredHelper.launchActivityOrBrowserForPurchase(this);
        return true;
      }

      case VIEW_POIS_ID: {
        _trackNavigator.tidesAndCurrentsAction();
        return true;
      }

      case AIS_ID: {
        // Check if we need any perms for this service to work
    	    startOperAfterRequestingPerms(NMEA_AIS_ACTION, null);
        return true;
      }
      
      case REFRESH_HUNT_LAYERS_OVER_NETWORK_ID: {
    	  _trackNavigator.refreshHuntLayersOverNetwork();
      	  return true;
      }
      case STOP_ROUTE_ASSIST_ID: {
          _trackNavigator.stopRouteAssistanceAction();
          
          return true;
      }
      
      case ROUTE_ASSISTANCE_ID: {
    	  _trackNavigator.routeAssistanceAction();
        return true;
      }
      case SHOW_NEARBY_QUADS_ID: {
        _trackNavigator.mapListAction();
        return true;
      }
      case NEW_ROUTE_ID: {
    	  _trackNavigator.newRoutesAction();
    	  return true;
      }	

    }

    return false;
  }

  /**
   * Records which way a button was last pressed so the next menu preparation can show the new
   * state before the underlying flag changes. An unknown button value is ignored.
   */
  public void setButtonState(int button, int state) {
    switch (button) {

      case REC_BUTTON: {
        _recButtonState = state;
        break;
      }
      case AUTO_FOLLOW_BUTTON: {
        _autoFollowButtonState = state;
        break;
      }
      case ROUTE_ASSISTANCE_BUTTON: {
    	  	_routeAssistanceButtonState = state;
          break;
        }
      
    }
  }

  /**
   * Any button value other than the three known ones returns -1, the same value as
   * STATE_RESET_TO_UNKNOWN.
   */
  private int getButtonState(int button) {
    switch (button) {

      case REC_BUTTON: {
        return _recButtonState;
      }
      case AUTO_FOLLOW_BUTTON: {
        return _autoFollowButtonState;
      }
      case ROUTE_ASSISTANCE_BUTTON: {
    	  return _routeAssistanceButtonState;
      }

    }

    return -1;
  }

  /**
   * Called at the end of prepareMapViewMenu, so a press affects exactly one map menu preparation.
   */
  private void resetAllButtonStates() {
    _recButtonState = STATE_RESET_TO_UNKNOWN;
    _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
  }

  /**
   * The permission callback only returns a request code, so the original operation and its
   * argument are kept here between the request and the result. Each new request overwrites both
   * fields.
   */
  private Object _operArgs = null;
  private int _origOper = -9999;
  
  /**
   * The runtime notification permission applies from API level 33, so on lower levels the
   * notification step is skipped.
   */
  private static boolean supportsNotifPerms() {
	  return Build.VERSION.SDK_INT >= 33;
  }
  /**
   * Asks for notification permission only when the operation would start a service that is not
   * already running. Example: GPS_FOR_RECORDING with recording off returns true, while recording
   * on returns false, because that press stops it. Operations not listed return false.
   */
  private boolean shouldRequestNotifPerms(int oper) {
	  boolean shouldReqPerm = false;
	  
      if (oper == AUTO_FOLLOW_BUTTON) {
          if (!TrackManager.getFollowLocationOn()) {
              shouldReqPerm = true;
          }
      } else if (oper == GPS_FOR_RECORDING) {
          if (!TrackManager.getRecordingOn()) {
              shouldReqPerm = true;
          }
      } else if (oper == ROUTE_ASSISTANCE_OPER || oper == GOTO_WAYPOINT_OPER) {
          if (!RouteAssistanceService.getRouteAssistanceOn()) {
              shouldReqPerm = true;
          }
      } else if (oper == NMEA_AIS_ACTION) {
          if (!NmeaInstrumentsService.getNmeaInstrumentsOn()) {
              shouldReqPerm = true;
          }          
      }
	 return shouldReqPerm;
  }
  /**
   * Entry point for every permission-gated action. It stores the original operation and then, on
   * API 33 and up, for an operation needing a foreground service that is not yet running, first
   * routes through REQUEST_NOTIF_PERMS_FOR_OTHER. Example: recording off on a newer device gives
   * intermediate code 7, so notifications are asked first, and the body later runs again with
   * GPS_FOR_RECORDING.
   */
  public void startOperAfterRequestingPerms(int oper, Object args) {
	  _origOper = oper;
	  _operArgs = args;
	  
	  int intermediateOper = oper;
	  
	  if (supportsNotifPerms()) {
		  if (getOperRequireForegroundService(oper)) {
			  if (shouldRequestNotifPerms(oper)) {
				  intermediateOper = REQUEST_NOTIF_PERMS_FOR_OTHER;
			  }
		  }
	  }
	  
      startOperAfterRequestingPermsBody(intermediateOper, args);
  }
  /**
   * Builds the list of permissions this operation needs, requests the ones not yet granted, and
   * otherwise runs the operation at once. REQUEST_NOTIF_PERMS_FOR_OTHER matches neither the
   * location list nor getOperRequireForegroundService, so for it only POST_NOTIFICATIONS is
   * checked.
   */
  public void startOperAfterRequestingPermsBody(int oper, Object args) {
      ArrayList<String> requestPermList = new ArrayList<String>();
      String permStr = null;

      // Location permission for GPS based operations
      if (oper == GPS_FOR_MY_LOCATION_REGULAR || oper == GPS_FOR_AUTO_FOLLOW || oper == GPS_FOR_RECORDING ||
    		  oper == ROUTE_ASSISTANCE_OPER || oper == GOTO_WAYPOINT_OPER || oper == WAYPOINT_FROM_GPS_OPER) {
          permStr = Manifest.permission.ACCESS_FINE_LOCATION;
          requestPermList.add(permStr);
      }
      
      if (getOperRequireForegroundService(oper)) {
          permStr = Manifest.permission.WAKE_LOCK;
          requestPermList.add(permStr);
      }
      
      
      if (oper == REQUEST_NOTIF_PERMS_FOR_OTHER) {
          permStr = Manifest.permission.POST_NOTIFICATIONS;
          requestPermList.add(permStr);
      }
      
      int numberOfPermsRequested = requestPermList.size();
      if (numberOfPermsRequested > 0) {
          ArrayList<String> ungrantedPermList = new ArrayList<String>();
          
          for (int i = 0; i < numberOfPermsRequested; i++) {
              boolean permissionGranted = true;

              String p = requestPermList.get(i);
              int permission = ContextCompat.checkSelfPermission(this, p);

              if (permission != PackageManager.PERMISSION_GRANTED) {
                  permissionGranted = false;
              }

              // If permission was not granted by the context, add it to the ungranted
              // perm list.
              if (!permissionGranted) {
                  ungrantedPermList.add(p);
              }
          }

          // If the list has some ungranted permission, ask for ungranted permission.
          int ungrantedPermListCount = ungrantedPermList.size();
          if (ungrantedPermListCount > 0) {
              String[] ungrantedPerms = new String[ungrantedPermListCount];
              for (int i = 0; i < ungrantedPermListCount; i++) {
                  ungrantedPerms[i] = ungrantedPermList.get(i);
              }

              // The callback of this method will be called on whether the user accepted/rejected.
              ActivityCompat.requestPermissions(this, ungrantedPerms, oper);
          }
          // Notifications already granted: go on to the original operation's own permissions.
          else if (oper == REQUEST_NOTIF_PERMS_FOR_OTHER) {
              // Notification permission was already held, so the flow goes straight on to the
              // original operation's own permissions. This second pass never reaches the
              // notification step again, because only startOperAfterRequestingPerms substitutes
              // that code.
              startOperAfterRequestingPermsBody(_origOper, args);
          }
          // We already have all the permissions granted start the operation
          else {
              invokeOperAfterPermsReceived(oper, args);
          }
      }

      // These operations don't require any perms. Start them right away.
      else {
          invokeOperAfterPermsReceived(oper, args);
      }
  }

  /**
   * Runs the action for an operation whose permissions are settled. The notification
   * pseudo-operation maps back to _origOper, and the route assistance and goto cases read the
   * stored _operArgs rather than the args parameter.
   */
  private void invokeOperAfterPermsReceived(int oper, Object args) {
	  
	  int reqOper = oper;
	  if (oper == REQUEST_NOTIF_PERMS_FOR_OTHER) {
		  reqOper = _origOper;
	  }
	  
      switch (reqOper) {
          // My location needs no expiry wait, so it calls the map view's own expiry-checking
          // action directly.
          case GPS_FOR_MY_LOCATION_REGULAR: {
        	  _trackNavigator.getContainerMapView("").mylocationActionRegularWithMapExpiryCheck();
              break;
          }

          // The case label is AUTO_FOLLOW_BUTTON, but its value also matches GPS_FOR_AUTO_FOLLOW,
          // so both codes reach auto-follow. Auto-follow and recording only start the
          // MapExpiredHelper check here, and mapExpiryCheckResults performs the actual toggle.
          case AUTO_FOLLOW_BUTTON: {
	                  	autoFollowActionWithMapExpiryCheck();
	                  break;
          }

          case GPS_FOR_RECORDING: {
	                recordActionWithMapExpiryCheck(); 
	              break;
	          }
          case ROUTE_ASSISTANCE_OPER: {
                  // Start route assistance
    	      boolean svcNotifExists = false;
    	      // Any argument that is not a Boolean leaves svcNotifExists false.
    	      if (_operArgs != null && (_operArgs instanceof Boolean)) {
    	    	  svcNotifExists = (boolean)_operArgs;
    	      }
    		  _trackNavigator.startRouteAssistActionWithMapExpiryCheck(svcNotifExists);
            break;
          }
          case GOTO_WAYPOINT_OPER: {
              // Goto a waypoint now.
              if (_operArgs != null && _operArgs instanceof Poi) {
                  Poi waypoint = (Poi)_operArgs;
                  _trackNavigator.gotoWayPointWithMapExpiryCheck(waypoint);
              }
            break;
          }
          case WAYPOINT_FROM_GPS_OPER: {
            _trackNavigator.wayPointFromGpsAfterProperPerms();
            return;
          }
          case NMEA_AIS_ACTION: {
              _trackNavigator.toggleAis();
              break;
          }
      }
  }
  /**
   * Operations that start long-running work: auto-follow, recording, route assistance, goto
   * waypoint and AIS. My location, waypoint from GPS and the notification pseudo-operation are not
   * included. The result decides both the notification step and the WAKE_LOCK request.
   */
  private static boolean getOperRequireForegroundService(int oper) {
	  boolean isRequired = false;
      if (oper == AUTO_FOLLOW_BUTTON || oper == GPS_FOR_RECORDING || oper == ROUTE_ASSISTANCE_OPER || oper == GOTO_WAYPOINT_OPER || oper == NMEA_AIS_ACTION) {
    	  isRequired = true;
      }
      
	  return isRequired;
  }
  /**
   * Feature names used in the permission denial dialog and toast. Operations without an entry,
   * such as AIS or waypoint from GPS, read "This Feature".
   */
  private static String requestedFeatureToName(int oper) {
	  String s = "This Feature";
	  switch (oper) {
	  case GPS_FOR_AUTO_FOLLOW:
		  s = "Auto Follow / Moving map with real time track overlay";
		  break;
	  case GPS_FOR_MY_LOCATION_REGULAR:
		  s = "My Location";
		  break;
	  case ROUTE_ASSISTANCE_OPER:
		  s = "Route Assistance";
		  break;
	  case GPS_FOR_RECORDING:
		  s = "Track Recording";
		  break;
	  case GOTO_WAYPOINT_OPER:
		  s = "Goto WayPoint";
		  break;
	  }
	  return s;
  }
  /**
   * Scans the parallel permissions and grantResults arrays for the expected permission and reports
   * the result of its first match. It returns false when the permission is absent, including when
   * the arrays are empty.
   */
  private static boolean isPermissionGranted(String[] permissions, int[] grantResults, String expectedPermission) {
      boolean ret = false;
      int len = grantResults.length;
      for (int i = 0; i < len; i++) {
          int grantResult = grantResults[i];
          String p = permissions[i];
          if (p.equals(expectedPermission)) {
              if (grantResult == PackageManager.PERMISSION_GRANTED) {
            	  ret = true;
                  Dbg.println("mbgl:USER_GRANTED:" + p);
              } else {
                  Dbg.println("mbgl:USER_DENIED:" + p);
              }
              break;
          }
      }
      return ret;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    
      switch (requestCode) {
          // Only the fine location result decides these codes. A request that also asked for
          // WAKE_LOCK goes ahead even if that grant was refused.
          case GPS_FOR_MY_LOCATION_REGULAR:
          case GPS_FOR_AUTO_FOLLOW:
          case GPS_FOR_RECORDING:
          case ROUTE_ASSISTANCE_OPER:
          case GOTO_WAYPOINT_OPER:
          case WAYPOINT_FROM_GPS_OPER: {

              final String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
			  boolean permissionGranted = isPermissionGranted(permissions, grantResults, locationPermission);
		      
		      if (permissionGranted) {
		          invokeOperAfterPermsReceived(requestCode, _operArgs);
		      } else {
		          // Instead of retrying, a denial shows an info dialog naming the feature; the
		          // user has to start the action again.
		          String prompt = "Please retry and tap on Allow when prompted to do so.";
		          String opDesc = requestedFeatureToName(requestCode);

		          String msg = opDesc + " requires location / GPS permissions. " + prompt;

		          prepareInfoDialog("Location Access is needed", msg, null);
		          showDialog(INFO_DIALOG);
		      }
              break;            
          }
          // The original operation continues whether or not notifications were granted; a denial
          // only adds a warning toast. Location and other permissions are then checked in the
          // second pass through the body.
          case REQUEST_NOTIF_PERMS_FOR_OTHER:
    		  {
    		      final String notifPermission = Manifest.permission.POST_NOTIFICATIONS;
				  boolean permissionGranted = isPermissionGranted(permissions, grantResults, notifPermission);
				  int origOper = this._origOper;
				  
				  if (supportsNotifPerms() && !permissionGranted) {
					  String str = requestedFeatureToName(origOper) + " may not work when you switch apps.";
					  showMessageInToast("Notification not granted. " + str);
				  }
				  startOperAfterRequestingPermsBody(origOper, this._operArgs);
    		  }
    		  break;
          // Unknown request codes are only logged.
          default: {
        	  Dbg.println("mbgl:onRequestPermissionsResult for unknown oper" + requestCode);
          }
              break;

      }
  }



  
  
  private void autoFollowAction() {
    // Request location / GPS permissions (if required), then toggle auto follow.
      startOperAfterRequestingPerms(AUTO_FOLLOW_BUTTON, null);
  }
  
  /**
   * The Integer cookie comes back in mapExpiryCheckResults and tells it which action to finish.
   * The activity passes itself both as context and as the listener.
   */
  private void autoFollowActionWithMapExpiryCheck() {
	    final Integer cookie = AUTO_FOLLOW_BUTTON;
	    MapExpiredHelper mapExpiredHelper = new MapExpiredHelper(this, cookie, this);
	    mapExpiredHelper.execute();
	}

  /**
   * Starts or stops following by the live TrackManager flag. It also records the press and
   * invalidates the menu, so onPrepareOptionsMenu redraws the button with its new label at once.
   */
  private void autoFollowActionBody() {

    if (!TrackManager.getFollowLocationOn()) {
	    boolean gotoGpsLocation = false;
        // Following starts without first moving the map to the GPS location.
        _trackNavigator.startAutoFollow(gotoGpsLocation);
        
        setButtonState(AUTO_FOLLOW_BUTTON, START_AUTO_FOLLOW_PRESS);
	    supportInvalidateOptionsMenu();
    }

    else {
      _trackNavigator.stopAutoFollow();
      setButtonState(AUTO_FOLLOW_BUTTON, STOP_AUTO_FOLLOW_PRESS );
      supportInvalidateOptionsMenu();
    }
  }

	private void recordActionWithMapExpiryCheck() {
	    final Integer cookie = REC_BUTTON;
	    MapExpiredHelper mapExpiredHelper = new MapExpiredHelper(this, cookie, this);
	    mapExpiredHelper.execute();
	}

  /**
   * Passes straight through to the navigator's clear action.
   */
  private void clearAction() {
    _trackNavigator.clearAction();
  }
  
  /**
   * Return an integer value that corresponds to the notification mode type....useful in storing
   * intent data for notifications action.
   */
  public static int PeriodicNotifModeStringToType(String mode) {
    // Maps the four expiry modes to 1 through 4. null or any other string gives 0, which
    // PeriodicNotifModeTypeToString turns into "". Example: LITE_HAS_EXPIRED_MODE gives 2, and 2
    // maps back to LITE_HAS_EXPIRED_MODE.
    int type = 0;

    if (mode != null) {
      if (mode.equals(LITE_ABOUT_TO_EXPIRE_MODE)) {
        type = 1;
      }
      else if (mode.equals(LITE_HAS_EXPIRED_MODE)) {
        type = 2;
      }
      else if (mode.equals(PREMIUM_ABOUT_TO_EXPIRE_MODE)) {
        type = 3;
      }
      else  if (mode.equals(PREMIUM_HAS_EXPIRED_MODE)) {
        type = 4;
      }          
    }

    return type;
  }

  private void statsAction(boolean showSummary, boolean forceReAnalyze) {
    // The third argument to showAnalysis is always false from here; REANALYZE_ID calls this with
    // forceReAnalyze set to true.
    _trackNavigator.showAnalysis(showSummary, forceReAnalyze, false);
  }

  /**
   * Map expiry check done; continue with recording or auto follow as requested by the cookie.
   */
  @Override
  public void mapExpiryCheckResults(boolean hasExpired, boolean checkedSinceAtleastOneMapLoaded, Object cookie) {
	  // Nothing runs until a map has been checked at least once, and a null cookie is ignored.
	  // Otherwise the cookie is one of the Integer button keys set by the two map-expiry-check
	  // methods.
	  if (!checkedSinceAtleastOneMapLoaded || cookie == null) {
		  return;
	  }
	  // Unboxing assumes the cookie is an Integer; any other type would throw a
	  // ClassCastException.
	  int reqKey = (Integer) cookie;
	  switch (reqKey) {
        case AUTO_FOLLOW_BUTTON: {
	                  	autoFollowActionBody();
	                  break;
        }

        case REC_BUTTON: {
	                recordActionBody(); 
	              break;
	          }
      }

  }
  /**
   * Toggles GPS tracking by the live recording flag and records the press, so the next menu
   * preparation shows the new button label before the flag updates.
   */
  private void recordActionBody() {

    if (!TrackManager.getRecordingOn()) {
      _trackNavigator.startGpsTracking();
      setButtonState(REC_BUTTON, START_REC_PRESS);
      supportInvalidateOptionsMenu();
    }

    else {
      _trackNavigator.stopGpsTracking();
      setButtonState(REC_BUTTON, STOP_REC_PRESS);
      supportInvalidateOptionsMenu();
    }
    
  }
  private void recordAction() {
	    // Request permissions first, then check for map expiry.
      startOperAfterRequestingPerms(GPS_FOR_RECORDING, null);
  }

  // Let the user pick a GPX/KML file to import.
  public void importGpxKmlFileAction() {
    Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
    pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
    pickFileIntent.setType("*/*");
    Intent destIntent = Intent.createChooser(pickFileIntent, "Pick GPX/gpxgz/KML file");
    startActivityForResult(destIntent, PICKFILE_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled or failed pick is ignored. On success the content Uri from the result intent
    // goes to the navigator for import.
    if (requestCode == PICKFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      Uri uri = data.getData();

      _trackNavigator.importGpxKmlFromUri(uri);

    }
  }

  /**
   * Used only with startActivityForResult. Its value 0 also equals a permission request code, but
   * those results arrive through a different callback.
   */
  private static final int PICKFILE_REQUEST_CODE = 0;

  /**
   * Return the notification mode string that corresponds to the notification mode type, or ""
   * for an unknown type.
   */
  public static String PeriodicNotifModeTypeToString(int type) {
    // Reverse of PeriodicNotifModeStringToType: 1 through 4 give the four mode strings, and any
    // other value, including 0, gives "".
    String mode = "";

    if (type == 1) {
      mode = LITE_ABOUT_TO_EXPIRE_MODE;
    }
    else if (type == 2) {
      mode = LITE_HAS_EXPIRED_MODE;
    }
    else if (type == 3) {
      mode = PREMIUM_ABOUT_TO_EXPIRE_MODE;
    }
    else if (type == 4) {
      mode = PREMIUM_HAS_EXPIRED_MODE;
    }          

    return mode;
  }


  
}
