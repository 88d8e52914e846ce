/*
 * Builds the map screen as a RelativeLayout: a full-size map view with zoom controls underneath a
 * stack of hidden feedback, route-status, route-editing, POI-iteration and bubble views,
 * positioned by id-based rules, and then binds a tile source for the chosen map key. User actions
 * (my-location, POI search, clear, waypoint creation) and background callbacks (location fixes,
 * search results, route-assistance updates) arrive here. They are moved onto the UI thread with
 * runOnUiThread and forwarded to the map view and the route status bar controller. The
 * _interactingWithNextPrev flag links these paths: while the user steps through route points by
 * hand, assistance text updates are skipped until the my-location button clears it. onLayout
 * pushes the current bounds to the bubble, new-point button and overlay controllers after each
 * layout pass.
 */
package milator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.MapDrawContext;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.pois.CancellablePoiSearch;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.BaseMap;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.IntPair;

// layout class to manage various components on top/on the map in view mode

class MapViewLayout extends RelativeLayout implements
  CurrentLocationReceiver,
  PoiSearchListener,
  RouteStatusBarBuilder.RouteStatusBarClickListener,
  RouteAssistUIListener, SeekBar.OnSeekBarChangeListener {
  /**
   * Status text for the locate feedback view; mylocationAction shows the locating text while a
   * one-shot fix is pending.
   */
  private static String LOCATING_STRING = "LOCATING...";
  private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!";
  private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
  
  // map in the CENTER
  MyMapView _mapView = null;
  /**
   * Key of the map currently bound; set by the constructor and overwritten by both prepare methods
   * once the tile provider is installed.
   */
  String _mapKey = null;
  
  /**
   * Non-null only while a one-shot my-location request is outstanding; mylocationAction uses it as
   * a guard, and updateLocation and clearAction reset it to null.
   */
  GetCurrentLocation _locationGetter = null;

  // poi iteration controls
  private LinearLayout _poiIterView;
  private BidirIterController _poiIterController;

  /**
   * Steps the map view forward with argument -1, the same argument showRelevantIterControls passes
   * to hasNextPoi/hasPreviousPoi, so the arrows' enabled state matches the list being stepped; the
   * arrows are refreshed after every step.
   */
  private BidirIterController.OnClickListener
    _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
      public void OnClick(View v) {

        _mapView.nextPoi(-1);
        showRelevantIterControls();

      }
    };
  /**
   * Mirror of the next listener, stepping backwards with the same -1 argument and refreshing the
   * arrows afterwards.
   */
  private BidirIterController.OnClickListener
    _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
      public void OnClick(View v) {

        _mapView.previousPoi(-1);
        showRelevantIterControls();

      }
    };

  private TextView _locFeedbackView;
  private TextView _dummyDistView;
  private TextView _latLonLayerView;
  private TextView _wayPointHelpView;

  private TextView _speedBearingFeedbackView;

  private Button _newRtPtButton;

  /**
   * Drives the route status bar with its ETA and my-location buttons, and reports whether the user
   * is interacting with the map; also handed out as the MyLocButtonHelper.
   */
  private RouteStatusBarBuilder _rsbarController;
  
  private RouteCreationController _routeEditingController;

  private BubbleViewController _bubbleViewController;
  private View _bubbleView;

  /**
   * Receives the text from the dialog opened by searchPoisAction and starts the search with it.
   */
  ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback =
    new ActivityWithBuiltInDialogs.TextInputListener() {
      public void onTextEntered(String result) {
        searchPoi(result);
      }
    };

  // keeps track of whether user is interacting with the next prev
  // buttons
  private boolean _interactingWithNextPrev = false;
  /**
   * Stays null unless getOpacityControl creates it; whether it is null is what both prepare
   * methods pass to the map view as opacityControlOn.
   */
  private SeekBar _opacityControl = null;
  
  /**
   * Base-map keys go to prepareForBaseMap; any other key is looked up in MapDb for its region name
   * (the first element of its properties pair), view params and tile directory, from which a
   * file-backed tile provider is built. The map view is reinitialised before the new params and
   * provider are installed, and _mapKey changes only after that.
   */
  void prepareForMap(String basemapKey)
  {
    if (BaseMap.isBaseMapKey(basemapKey) == true)
      prepareForBaseMap(basemapKey);
    else {
      MapDb mapDb = MapDb.getInstance();
      String region =
	(String)mapDb.getMapProperties(basemapKey).first;
      _mapView.reinit();
      Context mapContext = getContext();
      MapViewParams mapViewParams =
	mapDb.getMapViewParams(basemapKey);
      String tileDirUrl = mapDb.getTileDirUrl(basemapKey);
      TileProvider tp = new TileProviderFromFile(mapContext, tileDirUrl, null);
      boolean opacityControlOn = (_opacityControl != null);
      _mapView.setViewParamsAndTileProvider(mapViewParams, tp,
					    opacityControlOn);

      _mapView.setRegionName(basemapKey, region);
      _mapKey = basemapKey;
    }
  }
  
  private void prepareForBaseMap(String basemapKey)
  {
    // Country code and map type are both decoded from the key, and together they select the view
    // name, view params and tile provider from BaseMap.
    int countryCode = BaseMap.baseMapKeyToCountryCode(basemapKey);
    String region = BaseMap.getViewName(countryCode);
    _mapView.reinit();

    Context mapContext = getContext();
    int mapType = BaseMap.baseMapKeyToType(basemapKey);
    MapViewParams mapViewParams =
      BaseMap.getMapViewParams(countryCode, mapType);
    TileProvider tp = BaseMap.getTileProvider(countryCode, mapType,
					      mapContext);
    boolean opacityControlOn = (_opacityControl != null);
    _mapView.setViewParamsAndTileProvider(mapViewParams, tp,
					  opacityControlOn);
    _mapView.setRegionName(basemapKey, region);
    _mapKey = basemapKey;
  }
  
  /**
   * Children are created in a fixed order because each RelativeLayout rule refers to the id of a
   * view added earlier. From the top the chain runs distance/bearing, lat/lon, route status bar,
   * then the ETA and my-location buttons with the speed view, waypoint help, POI iteration, route
   * editing, and the move-point and delete-last views. The map is bound last, after every
   * controller exists.
   */
  MapViewLayout(Context context, String mapKey)
  {
    super(context);
    
    _mapKey = mapKey;

    MyMapView mapView = new MyMapView(context, this);
    // Fixed ids 1 and 2 let later rules refer to the map and zoom controls, e.g. the opacity bar
    // is placed ABOVE the zoomer.
    mapView.setId(1);
    _mapView = mapView;

    RelativeLayout.LayoutParams mapViewLayoutParams = 
      new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				      LayoutParams.FILL_PARENT);

    addView(mapView, mapViewLayoutParams);

    // adding zoom controls.
    RelativeLayout.LayoutParams zoomLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    zoomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    ZoomControls zoomer = new ZoomControls(context);
    zoomer.setId(2);
    MyMapView.ZoomControlListener zoomInListener =
      new MyMapView.ZoomControlListener(true, mapView);
    MyMapView.ZoomControlListener zoomOutListener =
      new MyMapView.ZoomControlListener(false, mapView);
    zoomer.setOnZoomInClickListener(zoomInListener);
    zoomer.setOnZoomOutClickListener(zoomOutListener);
    addView(zoomer, zoomLayoutParams);

    // Ids from here on are handed out in sequence; the opacity bar takes id 3 and bumps the
    // counter, so the distance view gets id 3 without the bar and id 4 with it.
    int nextId = 3;

    SeekBar opacityControl = getOpacityControl(context, mapKey);
    if (opacityControl != null) {
      float scale = DeviceContext.getDensityScaleFactor();
      // Width and margin scale with screen density: at a scale of 1.5 the bar is 225 px wide and
      // its bottom margin grows by 55 px (37 * 1.5 = 55.5, truncated by the int cast).
      int opacityWidth = (int)(150 * scale);

      RelativeLayout.LayoutParams opacityLayoutParams =
	new RelativeLayout.LayoutParams(opacityWidth,
					LayoutParams.WRAP_CONTENT);

      opacityLayoutParams.addRule(RelativeLayout.ABOVE, zoomer.getId());
      opacityLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      opacityLayoutParams.bottomMargin += (int)(37 * scale);
      opacityControl.setId(3);
      nextId++;
      addView(opacityControl, opacityLayoutParams);
    }

    // create dummy dist bearing thing
    // create rule for the dummy view.
    RelativeLayout.LayoutParams dummyViewLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    dummyViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    dummyViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // create the dummy view.
    LayoutInflater inflater = (LayoutInflater) context.
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so the layout params given to addView decide its placement; it
    // starts hidden and is handed out through getDistBearingView.
    _dummyDistView = (TextView)inflater.inflate(R.layout.dist_bearing, null);
    _dummyDistView.setId(nextId);
    nextId++;
    _dummyDistView.setVisibility(View.GONE);
    // add the dummy view
    addView(_dummyDistView, dummyViewLayoutParams);

    // create the lat long info layer view.
    _latLonLayerView =
      (TextView)inflater.inflate(R.layout.lat_lon_layer, null);
    _latLonLayerView.setId(nextId);
    nextId++;
    _latLonLayerView.setVisibility(View.GONE);

    // create the lat lon view params
    RelativeLayout.LayoutParams latLonLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    // The lat/lon view sits directly under the distance view, and the route status bar is chained
    // under it in turn.
    latLonLayoutParams.addRule(RelativeLayout.BELOW, _dummyDistView.getId());

    // add the lat lon view
    addView(_latLonLayerView, latLonLayoutParams);

    // feedback view doinking things with locating text view
    RelativeLayout.LayoutParams viewLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    viewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    // Aligned to the right with no vertical rule, so it sits in the top right corner over the map.
    _locFeedbackView = (TextView)inflater.inflate(R.layout.map_locating, null);
    _locFeedbackView.setId(nextId);
    nextId++;
    _locFeedbackView.setVisibility(View.GONE);
    
    addView(_locFeedbackView, viewLayoutParams);
    
    // route status bar thingy.
    _rsbarController = new RouteStatusBarBuilder(context);
    
    // The status bar view gets an id because the my-location, speed, ETA and help views are all
    // positioned relative to it.
    View rsbarView = _rsbarController.getView();
    rsbarView.setId(nextId);
    nextId++;
    
    _rsbarController.setVisibility(View.GONE);
    
    _rsbarController.setRouteStatusBarClickListener(this);

    RelativeLayout.LayoutParams rsbarViewParams =
      new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				      LayoutParams.WRAP_CONTENT);

    rsbarViewParams.addRule(RelativeLayout.BELOW, _latLonLayerView.getId());
    
    addView(rsbarView, rsbarViewParams);

    // my location button during routing
    // mylocation button
    ImageButton rtMylocButton = new ImageButton(context);
    rtMylocButton.setImageResource (R.drawable.mylocation);
    // Fully transparent background so only the icon shows over the map.
    rtMylocButton.setBackgroundColor(0x00000000);
    rtMylocButton.setId(nextId);
    nextId++;

    rtMylocButton.setVisibility(View.GONE);
    RelativeLayout.LayoutParams rtMylocButtonParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    rtMylocButtonParams.addRule(RelativeLayout.BELOW, rsbarView.getId());
    rtMylocButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, rsbarView.getId());
    addView(rtMylocButton, rtMylocButtonParams);
    // The controller is given this button; here it is only created, placed under the right end of
    // the status bar and hidden.
    _rsbarController.setMyLocDuringRoutingButton(rtMylocButton);
    
    // feedback to speed and bearing etc.
    _speedBearingFeedbackView = (TextView)inflater.inflate(R.layout.speed_bearing_feedback, null);
    _speedBearingFeedbackView.setId(nextId);
    nextId++;
    
    _speedBearingFeedbackView.setVisibility(View.GONE);
    
    RelativeLayout.LayoutParams speedBearingViewParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);

    speedBearingViewParams.addRule(RelativeLayout.ALIGN_RIGHT,
				   rsbarView.getId());
    // The speed/bearing text goes under the routing my-location button, right-aligned with the
    // status bar.
    speedBearingViewParams.addRule(RelativeLayout.BELOW, rtMylocButton.getId());
    
    addView(_speedBearingFeedbackView, speedBearingViewParams);

    // button for clicking on a ETA.
    Button etaButton =
      new Button(context);
    etaButton.setId(nextId);
    nextId++;
    
    etaButton.setTypeface(Typeface.DEFAULT_BOLD);
    etaButton.setVisibility(View.GONE);
    
    RelativeLayout.LayoutParams etaButtonParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    etaButtonParams.addRule(RelativeLayout.BELOW, rsbarView.getId());
    etaButtonParams.addRule(RelativeLayout.ALIGN_LEFT, rsbarView.getId());
    
    addView(etaButton, etaButtonParams);
    // The controller is given the ETA button; PostAssistanceCallback feeds it time-to-end values
    // through setEta.
    _rsbarController.setEtaButton(etaButton);

    // help view for route creation.
    RelativeLayout.LayoutParams helpViewLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);

    helpViewLayoutParams.addRule(RelativeLayout.BELOW, rsbarView.getId());
    helpViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    _wayPointHelpView =
      (TextView)inflater.inflate(R.layout.waypoint_help, null);
    _wayPointHelpView.setId(nextId);
    nextId++;
    _wayPointHelpView.setVisibility(View.GONE);

    addView(_wayPointHelpView, helpViewLayoutParams);

    // poi iteration view here.
    _poiIterController = new BidirIterController(context);
    _poiIterView = _poiIterController.getBidirControls();
    _poiIterView.setId(nextId);
    nextId++;

    RelativeLayout.LayoutParams poiIterViewLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);

    poiIterViewLayoutParams.addRule(RelativeLayout.BELOW,
				    _wayPointHelpView.getId());
    poiIterViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // Kept hidden until showPoiIterControls is called; clearAction hides it again.
    _poiIterController.setVisibility(View.GONE);

    // add listeners
    _poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
    _poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);

    addView(_poiIterView, poiIterViewLayoutParams);

    // the new route point thingy
    _newRtPtButton = new Button(context);
    // No placement rules are given here; while the button is not GONE, onLayout forwards the
    // layout bounds to the route editing controller.
    _newRtPtButton.setText("<== New point");
    _newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
    _newRtPtButton.setId(nextId);
    _newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
    nextId++;
    RelativeLayout.LayoutParams buttonLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);

    addView(_newRtPtButton, buttonLayoutParams);
    _newRtPtButton.setVisibility(View.GONE);
    
    Button delLastPtButton = new Button(context);
    delLastPtButton.setText("Delete Last");
    delLastPtButton.setTypeface(Typeface.DEFAULT_BOLD);
    delLastPtButton.setId(nextId);
    nextId++;
    // The context must be an ActivityWithBuiltInDialogs; the controller is given the map view and
    // both buttons, and the map view gets a reference back to it below.
    _routeEditingController =
      new RouteCreationController((ActivityWithBuiltInDialogs)context,
				  _mapView, _newRtPtButton,
				  delLastPtButton);

    View topLevRouteEditingView = _routeEditingController.getTopView();
    topLevRouteEditingView.setVisibility(View.GONE);
    topLevRouteEditingView.setId(nextId);
    nextId++;
    RelativeLayout.LayoutParams topLevLayoutParams =      
      new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				      LayoutParams.WRAP_CONTENT);
    topLevLayoutParams.addRule(RelativeLayout.BELOW, _poiIterView.getId());
    topLevLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    _mapView.setRouteEditingController(_routeEditingController);

    addView(topLevRouteEditingView, topLevLayoutParams);

    View movePointView = _routeEditingController.getMovePointView();
    movePointView.setVisibility(View.GONE);
    movePointView.setId(nextId);
    nextId++;
    RelativeLayout.LayoutParams movePointLayoutParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    movePointLayoutParams.addRule(RelativeLayout.BELOW, topLevRouteEditingView.getId());
    movePointLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    addView(movePointView, movePointLayoutParams);

    RelativeLayout.LayoutParams delLastPtPositioningParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);
    delLastPtPositioningParams.addRule(RelativeLayout.BELOW, topLevRouteEditingView.getId());
    delLastPtPositioningParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // The delete-last button sits under the route editing view at the right edge.
    addView(delLastPtButton, delLastPtPositioningParams);
    
    // bubble view (to show pois etc.)
    _bubbleViewController = new BubbleViewController(context, mapView);
    _bubbleView = _bubbleViewController.getTopView();
    _bubbleView.setId(nextId);

    // The bubble's tag starts as IntPair(-1, -1) before any bubble has been shown.
    _bubbleView.setTag(new IntPair(-1, -1));
    
    RelativeLayout.LayoutParams bubbleViewParams =
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT);

    // No placement rules; the bubble is positioned from onLayout through onLayoutBubbleView.
    addView(_bubbleView, bubbleViewParams);

    // initially bubble view is not visible
    _bubbleViewController.setVisibility(View.GONE);

    // after bubble view added and initialized.
    _mapView.setBubbleViewController(_bubbleViewController);
    _routeEditingController.setBubbleViewController(_bubbleViewController);
    
    // Binding the map runs last because prepareForMap reads _opacityControl, which
    // getOpacityControl has already set or left null above.
    prepareForMap(_mapKey);
    
  }

  /**
   * Starts a one-shot location request unless one is already pending, shows the locating text and
   * registers this layout as receiver; updateLocation clears _locationGetter later, which lets the
   * action run again.
   */
  public void mylocationAction()
  {

    // one mylocation request at a time
    if (null != _locationGetter) {
      
      // the location getter is accessed after unoticing as well
      // possible race condition if usr clicks on this menu item one after
      // another at the right time, but re-visit if problem.
      return;
      
    }

    // give "locating" feedback
    _locFeedbackView.setVisibility(View.VISIBLE);
    _locFeedbackView.setText(LOCATING_STRING);

    // register myslef as the listener to get location info.
    _locationGetter = new GetCurrentLocation(this, getContext());
    // do a one shot get location
    _locationGetter.execute();
    
  }

  // callback after new location has been obtained after pressing "MyLocation" button
  public void updateLocation(final Location loc, final String error)
  {
    // May be called off the UI thread, so all view work runs in runOnUiThread. A fix moves the
    // current-location marker and records a rating event; a null location shows the error in info
    // dialog 1. In both cases the feedback text is hidden and _locationGetter is cleared.
    final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (null != loc) {
	  WGS84Position currentLocation =
	    new WGS84Position(loc.getLatitude(), loc.getLongitude());
	  _mapView.setCurrentLocation(currentLocation);
	  _mapView.invalidate();

	  activity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
        } else {
	  String errorString = "MyLocation Failed: " + error;
	  ActivityWithBuiltInDialogs activity =
	    (ActivityWithBuiltInDialogs)getContext();
	  activity.prepareInfoDialog("GPS Error.", errorString, null);
	  activity.showDialog(1);
        }

	_locFeedbackView.setVisibility(View.GONE);

	// finished with using the location getter
	_locationGetter = null;

      }
    });
  }
	
	// fired from receiver when my location has changed since pressing the my
	// location button.
	public void locationUpdated(final Location loc, final boolean requestedByMenu)
  {
    // Each update is posted to the UI thread and handled by updateLocationForAutoFollow.
    Activity activity = (Activity)getContext();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        updateLocationForAutoFollow(loc);
      }
    });
	}

  // called when loc service has a location or when mylocation required
  // for auto follow mode etc.
	public void updateLocationForAutoFollow(Location loc)
  {
    // A null location is ignored. The map recentres on the fix only when the status bar controller
    // reports that the user is not interacting with the map, so a manual pan isn't undone by the
    // next fix.
    if (null != loc) {
      // if user is not interacting with earlier / next iteration etc.
      boolean useCurrentLocationAsCenter =
        (_rsbarController.getInteractingWithMap() == false);
      _mapView.setCurrentLocationWithConditionalCenterUpdate(loc, useCurrentLocationAsCenter);
      _mapView.invalidate();
	  }
  }

  // remove tracks, hilites etc.
  public void clearAction()
  {
    // deletes current tracks
    _mapView.clearTracks();
    
    // A pending one-shot request is cancelled and the guard reset, so mylocationAction can start
    // again after a clear.
    if (null != _locationGetter) {
      _locationGetter.cancel();
      _locFeedbackView.setVisibility(View.GONE);
      _locationGetter = null;
    }
    
    _mapView.clearMyLocation();
    _mapView.clearWayPointViewAndCreate();
    _mapView.clearPoiViewMode();
    _mapView.clearSearchViewMode();
    hidePoiIterControls();

    // Also leaves waypoint-creation mode and ends any distance/bearing action in the track
    // navigator, before the overlay layers are cleared.
    wayPointFromMapDne();
    endDistBearingAction();
    
    // clear the overlay layers
    _mapView.clearLayers();

    _mapView.invalidate();
  }

  // called when a "+waypoint" like action is about to start
  public void wayPointFromMap()
  {
    // Puts the map into POI-creation mode and shows the help text; wayPointFromMapDne undoes both.
    _mapView.setPoiCreateInfoMode();
    _wayPointHelpView.setVisibility(View.VISIBLE);
  }

  // called when the waypoint creation function is done.
  public void wayPointFromMapDne()
  {
    _mapView.resetPoiCreateInfoMode();
    _wayPointHelpView.setVisibility(View.GONE);
  }

  // depending on the locn of the poi iteration, disable the next or
  // prev button.
  private void showRelevantIterControls()
  {
    // hide whichever arrow button too.
    if (false == _mapView.hasPreviousPoi(-1))
      _poiIterController.setPrevIterEnabled(false);
    else
      _poiIterController.setPrevIterEnabled(true);

    if (false == _mapView.hasNextPoi(-1))
      _poiIterController.setNextIterEnabled(false);
    else
      _poiIterController.setNextIterEnabled(true);
  }

  /**
   * Shows the controls and syncs the arrows at once, so a list positioned at either end starts
   * with the right button disabled.
   */
  public void showPoiIterControls()
  {
    _poiIterController.setVisibility(View.VISIBLE);
    showRelevantIterControls();
  }

  public void hidePoiIterControls()
  {
    _poiIterController.setVisibility(View.GONE);
  }  

  public TextView getDistBearingView()
  {
    return _dummyDistView;
  }

  public TextView getLatLonView()
  {
    return _latLonLayerView;
  }

  /**
   * Requires the context to be a TrackNavigatorActivity; the work is delegated to its track
   * navigator.
   */
  private void endDistBearingAction()
  {
    TrackNavigatorActivity activity =
      ((TrackNavigatorActivity)getContext());
    activity._trackNavigator.endDistBearingAction();
  }

  /**
   * Clears earlier search highlights, then opens text input dialog 4; the entered text comes back
   * through _searchQueryEnteredCallback to searchPoi.
   */
  public void searchPoisAction()
  {
    // reset search mode bits.
    _mapView.clearSearchViewMode();

    ActivityWithBuiltInDialogs activity =
      (ActivityWithBuiltInDialogs)getContext();
    activity.prepareTextInputDialog("Search POIs",
				    "Please enter POI to search below e.g. trail, lake etc.",
				    null, _searchQueryEnteredCallback, null);
    activity.showDialog(4);
  }

  // callback when user completes querying information.
  private void searchPoi(String query)
  {    
    ActivityWithBuiltInDialogs activity =
      (ActivityWithBuiltInDialogs)getContext();
    // A null or empty query shows info dialog 1 and starts no search.
    if ((query == null) || (query.equals(""))) {
      activity.prepareInfoDialog("Empty Query.",
				 "Please enter a valid feature name to search.",
				 null);
      activity.showDialog(1);
      return;
    }

    // The search is centred on the current map centre, narrowed to float latitude and longitude.
    WGS84Position mapCenter =
      _mapView.getMapDrawContext().getMapCenter().getAsWGS84Position();
    float lat = (float)mapCenter.getLatitude();
    float lon = (float)mapCenter.getLongitude();
    
    // The same search object is handed to the cancellable dialog 0 and run on a new thread; its
    // results come back through searchResults.
    CancellablePoiSearch poiSearch = new CancellablePoiSearch(this, lat, lon, query);
    activity.prepareCancellableDialog("Searching POIs",
				      ("Searching for " + query + "..."),
				      poiSearch);
    activity.showDialog(0);
    (new Thread(poiSearch)).start(); 
  }

  //implementation of callback from search
  public void searchResults(boolean err, String errMsg, PoiCollection results){
    // Runs on the search thread: successful results are preprocessed here with the map's minimum
    // zoom level, and only the view updates are posted to the UI thread through PostSearchResult.
    if (err == false && results != null) {
      // Preprocess the pois right here.
      PoiDb.preProcessPoisForView(results,
                                  _mapView.getMapViewParams().getMinZoomLevel());
    }

    Runnable postSearchResult = new PostSearchResult(err, errMsg, results);
    ActivityWithBuiltInDialogs activity =
      (ActivityWithBuiltInDialogs)getContext();
    activity.runOnUiThread(postSearchResult);
  }

  /**
   * Holds the search outcome so PostSearchResultOperator can run with it on the UI thread.
   */
  private class PostSearchResult implements Runnable {
    private boolean _err;
    private String _errMsg;
    private PoiCollection _results;

    public PostSearchResult(boolean err, String errMsg,
                            PoiCollection results)
    {
      _err = err;
      _errMsg = errMsg;
      _results = results;
    }
    
    public void run() {
      PostSearchResultOperator(_err, _errMsg, _results);
    } 
  }
  // This part of initialization has to run on UI thread. 
  private void PostSearchResultOperator(boolean err, String errMsg,
                                        PoiCollection results)
  {
    // Closes progress dialog 0, ignoring the exception raised if it isn't showing, and reports
    // errors in dialog 1. For non-null results it then closes input dialog 4 and pushes the POI
    // list screen built from the map's draw info.
    TrackNavigatorActivity activity =
      (TrackNavigatorActivity)getContext();
    try {
      // dismiss the progress dialog
      activity.dismissDialog(0);
    } catch (Exception e) {
    }

    if (err == true){
      activity.prepareInfoDialog("Search Error.", "Search error: " + errMsg,
                                 null);
      activity.showDialog(1);
      return;
    }

    if (null == results) {
      return;
    }
      
    // With zero hits search mode stays off and the draw info is not reinitialised, yet the list
    // screen below is still built from whatever draw info the map holds.
    if (results.getSize() > 0) {
      // set the search view mode.
      _mapView.setSearchViewMode(true);
      // set the poi show bits for generating search info.
      _mapView.getPoiDrawInfo().init(results, -1, (short)2);
      
    }

    try {
      activity.dismissDialog(4);
    } catch (Exception e ){
    }

    TrackListScreenNavigator navigator =
      activity._trackNavigator;
    MapDrawContext mapDrawContext = _mapView.getMapDrawContext();

    // create the view
    View searchResultView =
      navigator.getPoiListView(_mapView.getPoiDrawInfo(),
                               mapDrawContext, false);
    // push onto the navigator's view stack
    Integer screenType = (Integer)searchResultView.getTag();
    // The list view's tag carries its screen type; the view is pushed onto the navigator's stack
    // only when a type is set.
    if (null != screenType) {
      navigator.pushCurrentView(screenType);
    }
  }

  // function called to setup next/prev interaction i.e. interaction
  // with POIs selected from list which describe turn by turn
  // directions.
  private void setupNextPrevInteraction()
  {
    // The setup runs once per stepping session; the flag is cleared again by onMylocationClicked
    // and setUpAugmentedRoute.
    if (_interactingWithNextPrev == false) {
      _interactingWithNextPrev = true;
      // turn off auto following for the location just like what
      // happens in panning.
      _rsbarController.enableMyLocation();
      // turn off auto rotation of map a la google maps.
      _mapView.setupAutoRotation(false);
    }
  }
  
  //
  // Implementing interface to handle next prev button clicks.
  //

  // callback from main screen when next is clicked
  public void onNextButtonClicked()
  {
    // Steps with argument 3, the same one used by showRelevantRouteStatusBarControls and
    // setCurrentPoi, unlike the -1 of the POI iteration arrows. The point's name replaces the
    // status bar text, and because the flag is now set, PostAssistanceCallback won't overwrite it.
    setupNextPrevInteraction();
    Poi poi = _mapView.nextPoi(3);
    if (null != poi)
    {
      String poiInfoStr = poi.getName();
      _rsbarController.setTextToShow(poiInfoStr, "");
    }

    showRelevantRouteStatusBarControls();
  }

  // callback from main screen when prev is clicked
  public void onPrevButtonClicked()
  {
    // Same as onNextButtonClicked, stepping backwards.
    setupNextPrevInteraction();
    Poi poi = _mapView.previousPoi(3);
    if (null != poi)
    {
      String poiInfoStr = poi.getName();
      _rsbarController.setTextToShow(poiInfoStr, "");
    }
    showRelevantRouteStatusBarControls();
  }

  // enables the status bar arrows depending on the current poi.
  private void showRelevantRouteStatusBarControls()
  {
    // hide whichever arrow is appropriate.
    if (false == _mapView.hasPreviousPoi(3))
      _rsbarController.setPrevButtonEnabled(false);
    else
      _rsbarController.setPrevButtonEnabled(true);

    if (false == _mapView.hasNextPoi(3))
      _rsbarController.setNextButtonEnabled(false);
    else
      _rsbarController.setNextButtonEnabled(true);
  }

  /**
   * An assist index of -1 leaves the current point and the arrows unchanged.
   */
  private void setCurrentPoi(int assistIndex) {
    if (assistIndex != -1) {
      _mapView.setCurrentPoi(assistIndex, 3);
      showRelevantRouteStatusBarControls();
    }
  }
  
  // callback from main screen when my location button is clicked.
  public void onMylocationClicked()
  {
    // While follow-location is on, this only resets the button and recentres on the last known
    // fix. Otherwise it leaves stepping mode, turns auto-rotation back on, and replays the
    // assistance service's last text, ETA, target point and location, so the status bar and map
    // catch up at once without waiting for the next callback.
    if (TrackManager.getFollowLocationOn()) {
      _rsbarController.disableMyLocation();
      Location loc = TrackManager.getLastKnownLocation();
      if (loc != null) {
        updateLocationForAutoFollow(loc);
      }
    } else {
      _interactingWithNextPrev = false;
      _mapView.setupAutoRotation(true);
      // unbutton my location button.
      _rsbarController.disableMyLocation();

      int assistIndex =
        RouteAssistanceService.getLastKnownTargetAssistIndex();
      PostAssistanceCallback(assistIndex,
                             RouteAssistanceService.getLastTopLine(),
                             RouteAssistanceService.getLastBottomLine(),
                             RouteAssistanceService.getLastTimeToEnd());
      setCurrentPoi(assistIndex);
      Location loc =
	RouteAssistanceService.getLastKnownLocation();
      if (loc != null) {
	// Argument order is longitude, latitude, speed, matching PostCurrentUserLocationCallback.
	PostCurrentUserLocationCallback((float)loc.getLongitude(),
				       (float)loc.getLatitude(),
				       (float)loc.getSpeed());
      }
    }
  }

  public void showRouteStatusBarControls()
  {
    // Showing the bar also syncs its next/prev arrows with the current point.
    _rsbarController.setVisibility(View.VISIBLE);
    showRelevantRouteStatusBarControls();
  }

  public void hideRouteStatusBarControls()
  {
    _rsbarController.setVisibility(View.GONE);
  }

  // sets the route in the main map view.
  void setUpAugmentedRoute(RouteAugmentedWithAssistance route,
			   boolean shouldUpdateLocation)
  {
    // Stepping mode is cleared before the route is installed with index 0. When
    // shouldUpdateLocation is set, the last assistance state from RouteAssistanceService is
    // replayed, so a route shown during assistance starts with current text, target point and
    // position.
    _interactingWithNextPrev = false;
    // this pulls in in a new route automatically
    _mapView.setUpAugmentedRoute(route, 0);
    if (shouldUpdateLocation == true) {
      int assistIndex =
        RouteAssistanceService.getLastKnownTargetAssistIndex();
      PostAssistanceCallback(assistIndex,
                             RouteAssistanceService.getLastTopLine(),
                             RouteAssistanceService.getLastBottomLine(),
                             RouteAssistanceService.getLastTimeToEnd());
      setCurrentPoi(assistIndex);
      Location loc =
        RouteAssistanceService.getLastKnownLocation();
      if (loc != null) {
        updateLocationForAutoFollow(loc);
      }
    }
    showRouteStatusBarControls();
    // turn on auto rotation of the map.
    _mapView.setupAutoRotation(true);
  }

  // called when route assistance mode ends.
  void doneWithAutoAssistMode()
  {
    // Undoes the route-assistance view state: the speed view is hidden (the NaN values are never
    // formatted because visible is false), the route is removed with index -1, the status bar is
    // hidden, the my-location button reset, rotation stopped and the marker cleared.
    setSpeedFeedbackView(Double.NaN, Double.NaN, false);
    
    // turn augmented route off in map view.
    _mapView.setUpAugmentedRoute(null, -1);
    
    hideRouteStatusBarControls();
    
    // unbutton my location button.
    _rsbarController.disableMyLocation();

    _mapView.setupAutoRotation(false);
    
    // clear the current location marker from the map view.
    _mapView.clearMyLocation();
    _mapView.invalidate();
  }
  
  // implementation of RouteAssistUIListener
  public void currentUserLocation(final float longitude, final float latitude, final float speed){
    // Called from route assistance and hopped onto the UI thread; both booleans passed on to the
    // map view are true only while the user isn't stepping through points.
    Activity activity = (Activity)getContext();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        // sets current location on the view.
        PostCurrentUserLocationCallback(longitude, latitude, speed);
      }
    });
  }

  // UI thread part of the current user location callback.
  private void PostCurrentUserLocationCallback(float longitude,
                                               float latitude, float speed)
  {
    // sets current location on the view including current location information in the status bar.
    _mapView.setCurrentLocationWithAutoRotation(latitude, longitude, speed,
                                                _interactingWithNextPrev == false,
                                                _interactingWithNextPrev == false);

    _mapView.invalidate();
  }
  
  // implementation of RouteAssistUIListener
  public void currentAssistanceInfo(final int poi, final String topLine, final String bottomLine, final long timeToEnd){
    // Hopped onto the UI thread; PostAssistanceCallback uses the text lines and time-to-end, not
    // the point index.
    Activity activity = (Activity)getContext();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        PostAssistanceCallback(poi, topLine, bottomLine, timeToEnd);
      }
    });
  }

  // UI thread part of the current assistance callback.
  private void PostAssistanceCallback(int targetPoi, String topLine, String bottomLine,
                                      long timeToEnd)
  {
    // Skipped while stepping, so the point name set by the next/prev handlers stays visible.
    if (_interactingWithNextPrev == false) {
      _rsbarController.setTextToShow(topLine, bottomLine);
      _rsbarController.setEta(timeToEnd);
    }
  }

  // use it for new route to edit and stuff
  public void startRouteEditing(TrackStore.TrackEntry trackId,
				EditableRoute editedRoute)
  {
    _routeEditingController.startRouteEditing(trackId, editedRoute);
  }

  public boolean isRouteEditingOn()
  {
    return _routeEditingController.isRouteEditingOn();
  }

  /**
   * Back handling in priority order: the map view consumes it first, then an active route edit is
   * cancelled after asking; false lets the caller handle it.
   */
  public boolean handleEscape()
  {
    if (_mapView.handleEscape()) {
      return true;
    }
    if (isRouteEditingOn() == true) {
      _routeEditingController.cancelRouteCreationWithAsking();
      return true;
    }
    return false;
  }

  protected void onLayout(boolean changed, int left, int top,
			  int right, int bottom)
  {
    // After the normal pass, the map context's view rectangle is refreshed only when a bubble or
    // overlay needs it, and then the bubble, new-point button and overlays are repositioned with
    // the new bounds.
    super.onLayout(changed, left, top, right, bottom);
    // Only GONE counts as inactive; an INVISIBLE bubble is still laid out.
    boolean bubbleIsActive = (_bubbleViewController != null &&
                              _bubbleViewController.getVisibility() != View.GONE);
    int numOverlays=0;
    Vector overlayViewControllers =
      _mapView.getOverlayViewControllers();
    if (overlayViewControllers != null) {
      numOverlays = overlayViewControllers.size();
    }
    boolean overlaysActive = (numOverlays > 0);

    MapDrawContext mapDrawContext =
      _mapView.getMapDrawContext();
    if (overlaysActive || bubbleIsActive) {
      // set the left, top, right, bottom
      mapDrawContext.setupViewRectangle(left, top, right, bottom);
    }
    
    if (bubbleIsActive) {
      _bubbleViewController.onLayoutBubbleView(mapDrawContext);
    }
    // only send the layout thing to the RouteCreationController if the
    // new point button is shown.
    if (_newRtPtButton.getVisibility() != View.GONE) {
      _routeEditingController.onLayoutNewRouteButton(changed, left, top, right, bottom);
    }

    if (overlaysActive) {
      // Overlay controllers are walked from the last registered to the first.
      for (int i=numOverlays-1; i>=0; i--) {
	OverlayViewController ovc =
	  (OverlayViewController)overlayViewControllers.elementAt(i);
	ovc.reposition_children(changed, left, top, right, bottom);
      }
    }
  }

  public void removeOverlayLayer(OverlayLayer layer)
  {
    if (null != _mapView) {
      _mapView.removeOverlayLayer(layer);
    }
  }

  public boolean containsOverlayLayer(OverlayLayer layer)
  {
    if (null != _mapView)
      return _mapView.containsOverlayLayer(layer);

    return false;
  }

  public void addOverlayLayer(OverlayLayer layer)
  {
    if (null != _mapView) {
      _mapView.addOverlayLayer(layer);
    }
  }

  /**
   * The layer argument isn't used to narrow the redraw; the whole map view is invalidated.
   */
  public void redrawLayer(OverlayLayer layer)
  {
    if (null != _mapView) {
      _mapView.invalidate();
    }
  }

  public GridPosition getLatLonFromPixel(int x, int y)
  {
    if (null != _mapView)
      return _mapView.getLatLonFromPixel(x, y, true);
    return null;
  }
  
  public void setSpeedFeedbackView(double speed, double bearing, boolean visible) {
    // this is called by the receiver..
    if (visible != true) {
      _speedBearingFeedbackView.setVisibility(View.GONE);
    } else {
      _speedBearingFeedbackView.setVisibility(View.VISIBLE);
      TrackStorePreferences prefs = TrackStorePreferences.getInstance();
      // Bearing is truncated toward zero at two decimals: 123.456 * 100 = 12345.6, cast to 12345,
      // divided by 100.0 gives 123.45, shown as "123.45°, " followed by the speed and units chosen
      // in the preferences.
      String speedBearingFmtStr = (float)((long)(bearing * 100) / 100.0) +
	"°, " + prefs.getSpeed(speed) + " " + prefs.getSpeedUnits();
      _speedBearingFeedbackView.setText(speedBearingFmtStr);
   }
  }

  /**
   * The status bar controller doubles as the my-location button helper.
   */
  public MyLocButtonHelper getMyLocButtonHelper() {
    return _rsbarController;
  }

  /**
   * Returns null when the map key needs no opacity bar; otherwise the bar is built once, with
   * range 0 to 255 starting at MyMapView.DEFAULT_OPACITY, and reused on later calls.
   */
  private SeekBar getOpacityControl(Context context, String mapKey) {
    boolean shouldShowOpacityControl = shouldShowOpacityControl(mapKey);
    if (shouldShowOpacityControl == false)
      return null;
    if (_opacityControl == null) {
      _opacityControl = new SeekBar(context);
      _opacityControl.setOnSeekBarChangeListener(this);
      _opacityControl.setMax(255);
      _opacityControl.setProgress(MyMapView.DEFAULT_OPACITY);
    }

    return _opacityControl;
  }

  public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser){
    // Only user drags change the map's opacity; programmatic changes such as the initial
    // setProgress don't reach the map here.
    if (fromUser) {
      _mapView.setOpacity(progress);
    }
  }

  /**
   * The controller must also be a View: it is registered with the map view, which onLayout reads
   * back to reposition it, and then added as a child with the given params.
   */
  public void addOverlayViewController(OverlayViewController controller,
				       RelativeLayout.LayoutParams params) {
    _mapView.addOverlayViewController(controller);
    View controllerView = (View)controller;
    addView(controllerView, params);
  }

  public boolean removeOverlayViewController(OverlayViewController controller){
    // The view is removed only if the map view actually held the controller, so the child views
    // and the map's controller list stay in step.
    boolean retVal = _mapView.removeOverlayViewController(controller);
    if (retVal == true) {
      View controllerView = (View)controller;
      removeView(controllerView);
    }

    return retVal;
  }
  
  public void onStopTrackingTouch(SeekBar seekBar){
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  /**
   * Decides per map key whether getOpacityControl builds the bar; as written it returns false for
   * every key.
   */
  boolean shouldShowOpacityControl(String mapKey) {
    return false;
  }
}
