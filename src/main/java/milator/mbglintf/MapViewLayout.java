/*
 * Builds the main map screen: a RelativeLayout that hosts a Mapbox MapView and stacks buttons,
 * labels and bars around it, each placed by RelativeLayout rules that point at sibling ids
 * assigned by hand. The MapView reports updates, taps, long touches and interaction changes back
 * to this layout, which forwards them to a list of overlay controllers, newest first. The
 * my-location button picks between route-assistance, auto-follow and a one-shot fix that passes a
 * permission request and a map-expiry check before GetCurrentLocation reports back through
 * updateLocation. Map styling stages tile sources from stored preferences, commits them and then
 * sets the style URL. Camera position is saved on pause and restored on resume, with the style
 * applied once.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapViewInteractingListener;
import com.mapbox.mapboxsdk.maps.MapViewLongTouchListener;
import com.mapbox.mapboxsdk.maps.MapViewRotatedListener;
import com.mapbox.mapboxsdk.maps.MapViewSingleTapListener;
import com.mapbox.mapboxsdk.maps.MapViewUpdatedListener;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.appirater.RatingParamsDb;
import milator.backgroundmaps.BaseMapSources;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.huntlayers.HighlightPolygonAtCenter;
import milator.huntlayers.UserLayerPreferences;
import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.HeadingCalculator;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.MGLMapHelper;
import milator.util.NetworkUtil;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.BidirIterController;
import milator.view.OverlayLayer;
import milator.view.R;

/**
 * Listener callbacks arrive from the MapView, the location getter, the expiry helper and the seek
 * bar; the map and location callbacks fan out to the overlay controllers or the location overlay.
 */
public class MapViewLayout extends RelativeLayout implements CurrentLocationReceiver, 
          PoiSearchListener, SeekBar.OnSeekBarChangeListener, MapViewInteractingListener,
          MapViewUpdatedListener, MapViewSingleTapListener, MapViewLongTouchListener,
      MapExpiredHelper.MapExpiredHelperListener 
{
	/**
	 * Point sizes are converted to pixels through MGLMapHelper.PointsToPixels wherever they are
	 * used, so layouts scale with screen density.
	 */
	private final static float MARGIN_IN_PTS = 5.0f;
	private final static float ICON_DIMS_IN_PTS = 40.0f;
	/**
	 * Compile-time switch; while false the constructor never adds the search icon button.
	 */
	private final static boolean SEARCH_ICON_SUPPORTED = false;
    private static int AskDialogForcedOfflineMode;
    private static int AskDialogModeNone = -1;
    private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
    private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!";
    /**
     * Shown in the locate feedback label while a one-shot location request is running.
     */
    private static String LOCATING_STRING = "LOCATING...";
    private int _dialogMode = AskDialogModeNone;
    private TextView _locFeedbackView;
    private TextView _speedBearingFeedbackView;
    private Button _proButton;
    private ImageButton _mapLayersView;
    private ImageButton _mylocButton;
    private ImageButton _rateMeButton;
    private TextView _mylocLabel;
    private ImageView _compassView;
    private Button _clearButton;
    /**
     * Created in the constructor and never replaced, so every helper below assumes it is non-null.
     */
    MapView _mapView = null;
    String _mapKey = null;
    private MyLocationOverlayManager _mylocManager = null;
    /**
     * Non-null only while a one-shot location request is in flight; mylocationActionRegularBody
     * and mylocationActionRegularWithMapExpiryCheck return early while it is set, and
     * updateLocation or clearMyLocationAction reset it to null.
     */
    GetCurrentLocation _locationGetter = null;
    /**
     * Created lazily by getHeadingCalculator so one instance keeps its state across successive
     * auto-follow fixes.
     */
    private HeadingCalculator _headingComputer = null;
    private CrossHairView _centerCrossHairs;
    private RouteStatusBarBuilder _rsbarController;
	private final static int MY_LOC_DIM_IN_PTS = 50;
    private Button _dgcDownloadButton;
    private TextView _dgcInfoLabel;
    private ImageButton _downloadIconButton;
	private int _gridLevel = -1; // -1 means the download grid is disabled
	/**
	 * Guards restorePersistentMapState so the style and sources are applied on the first resume
	 * only; later resumes restore just the camera.
	 */
	private boolean _styleSet = false;
    private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
        }
    };
    private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
        }
    };
    ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
        @Override
        public void onTextEntered(String text) {
            searchPoi(text);
        }
    };
    private SeekBar _opacityControl = null;
    private Vector _overlayViewControllers = null;
    private EdgeUniqueTrackOverlayManager _eutoverlayManager = null;
    /**
     * Non-null exactly while the download grid is shown; downloadGridAction toggles it and
     * isDownloadGridEnabled tests it.
     */
    private DownloadGridController _dgc = null;
    private LinearLayout _dgcTopView;
    /**
     * Last URL passed to setMapViewStyleUrl, including null or empty values that are not
     * persisted.
     */
    private String _cachedStyleUrl = null;
    /**
     * Tag handed to MapExpiredHelper and matched in mapExpiryCheckResults to tell a my-location
     * request apart from other expiry checks.
     */
    private static final int MY_LOCATION_OPER_ID = 2;
    private LinearLayout _objectQuerySummaryView;
    private PoiIteratorOverlayViewController _flatPoiListIterController = null;
    private StationEntryOverlayManager _stationOverlay = null;
    private ObjectsNearbyController _objectsNearbyController;
    private ZoomControls _zoomControls;
    /**
     * Keeps the compass icon turned to the map bearing; rotateImageView hides it when the bearing
     * is within 0.01 of zero.
     */
    private MapViewRotatedListener _mapViewRotatedListener = new MapViewRotatedListener() {
        @Override
        public void handleMapViewRotation(double direction) {
            rotateImageView(_compassView, (float) direction);
        }
    };
    /**
     * A tap on the compass turns the map back to north, hides the icon by rotating it to 0, and
     * marks the map as being interacted with.
     */
    private OnClickListener _compassClickListener = new OnClickListener() {
        public void onClick(View v) {
            _mapView.resetNorth();
            rotateImageView(_compassView, 0);
            _mapView.setInteractingWithMap(true, true);
        }
    };
    private PlayAnimationOverlayViewController _playTrackController = null;
	private HighlightPolygonAtCenter _highlightPoly  = null;
	private BidirIterController _poiIterController;
	private LinearLayout _poiIterView; // part of poiIterController
	private View _routeEditingBar; // part of RCController
	private Button _newRtPtButton; // part of RCController
	private RouteCreationController _routeEditingController;
    private TextView _dummyDistView;
    private LinearLayout _dynamicViewHolder;
    private TextView _latLonLayerView;

    /**
     * Builds every child view in a fixed order: most helpers place their view relative to a view
     * created earlier, so moving a call ahead of the view it refers to leaves that field null and
     * throws on getId.
     */
    MapViewLayout(Context context, String mapKey) {
        super(context);

        _gridLevel = -1;
        // The Mapbox singleton is initialised with the context before the MapView is constructed
        // on the next lines.
        Mapbox.getInstance(context, "YOUR_MAPBOX_ACCESS_TOKEN");
        _mapKey = mapKey;
        _mapView = new MapView(context);
        MapView mapV = _mapView;
        mapV.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        // Fonts and the file directory are set on the core view before any listener is attached or
        // the view is added.
        setUpMbglCoreForNauticalStyle(mapV);
        mapV.setMapViewInteractingListener(this);
        mapV.setMapViewUpdatedListener(this);
        mapV.setMapViewSingleTapListener(this);
        mapV.setMapViewLongTouchListener(this);
        // Ids are set by hand because the layout rules of later children refer to them; each id
        // here must stay unique within this layout.
        mapV.setId(1);
        addView(mapV, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Zero-size anchor at the bottom centre; the object query summary sits directly above it
        // and the zoom controls above that.
        View dummyView = new View(context);
        LayoutParams lp = new LayoutParams(0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dummyView.setId(2);
        addView(dummyView, lp);

        LayoutInflater lifl= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // object query summary
        _objectQuerySummaryView = (LinearLayout)lifl.inflate (R.layout.object_query_summary, null);
        lp = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ABOVE, dummyView.getId());
        _objectQuerySummaryView.setId(3);
        addView(_objectQuerySummaryView, lp);
        _objectQuerySummaryView.setVisibility(View.GONE);

        // zoom control
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ABOVE, _objectQuerySummaryView.getId());

        ZoomControls zoomControls = new ZoomControls(context);
        zoomControls.setId(4);
        _zoomControls = zoomControls;
        // Initial visibility comes from the stored preference; setZoomControlsVisibility can
        // change it later.
        setZoomControlsVisibility(TrackStorePreferences.getInstance().getZoomControls());
        // The same listener class serves both buttons; the boolean chooses zoom in (true) or zoom
        // out (false).
        ZoomControlListener zcl = new ZoomControlListener(false, this);
        _zoomControls.setOnZoomInClickListener(new ZoomControlListener(true, this));
        _zoomControls.setOnZoomOutClickListener(zcl);
        addView(_zoomControls,lp);

        _speedBearingFeedbackView = (TextView) lifl.inflate(
                R.layout.speed_bearing_feedback, null);
        // Ids 1 to 4 are used above, so the speed and bearing label takes 5 and nextId moves on to
        // 6 for the clear button.
        int nextId = 5;
        _speedBearingFeedbackView.setId(nextId++);
        // start with this
        _speedBearingFeedbackView.setVisibility(View.GONE);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, _zoomControls.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(_speedBearingFeedbackView, lp);

        // Each add helper returns the id after the one it used. So idAfterClearButton holds 7 (the
        // clear button itself took 6), the pro button takes 7, and idAfterProButton then holds 8,
        // which the Resume label reuses.
        int idAfterClearButton = addClearButton(this, context, nextId++);
        int idAfterProButton = addProButton(this, idAfterClearButton, lifl);

        // Reuses the speed feedback layout for the Resume hint shown above the zoom controls on
        // the right; setMyLocLabelVisibility decides when it appears.
        _mylocLabel = (TextView) lifl.inflate(R.layout.speed_bearing_feedback, null);
        _mylocLabel.setId(idAfterProButton);
        _mylocLabel.setVisibility(View.GONE);
        _mylocLabel.setText("Resume");
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, _zoomControls.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(_mylocLabel,lp);

        // my location button
        _mylocButton = new ImageButton(context);
        _mylocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mylocationButtonClick();
            }
        });
        _mylocButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _mylocButton.setImageResource(R.drawable.mylocation);
        _mylocButton.setBackgroundResource(R.drawable.borderless_button_selector);
        // With the Resume label at 8 this button takes 9, and the rate-me button below receives
        // 10.
        int _mylocButtonId = idAfterProButton+1;
        _mylocButton.setId(_mylocButtonId);
        _mylocButton.setPadding(0, 0, 0, 0);
        int widthPx = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        int heightPx = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ABOVE, _mylocLabel.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(_mylocButton,lp);

        // addRateMeButton places its button above this one, so it must run after _mylocButton has
        // its id.
        int idAfterRateMeButton = addRateMeButton(this, context, _mylocButtonId + 1);

        lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Zero-size anchor pinned to the top centre; the dynamic view holder hangs below it.
        // idAfterRateMeButton holds the id after the rate-me button's, so this takes 11 and the holder
        // 12.
        _dummyDistView = (TextView) lifl.inflate(
                R.layout.dist_bearing, null);
        _dummyDistView.setId(idAfterRateMeButton);
        addView(_dummyDistView, lp);

        // Called with 12 and returns 13, which the new-point button takes next.
        int nextAvailableId = addViewToHoldDynamicallyAddedViews(this, context, idAfterRateMeButton+1);

        // The iterator controls hang below the dynamic view holder, so that holder must already
        // exist.
        _poiIterController = new BidirIterController(context);
        _poiIterView = _poiIterController.getBidirControls();
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _dynamicViewHolder.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _poiIterController.setVisibility(GONE);
        addView(_poiIterView, lp);

		// route editing
		_newRtPtButton = new Button(context);
		_newRtPtButton.setText("<== New point");
		_newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD); 
		_newRtPtButton.setId(nextAvailableId);
		_newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
		nextAvailableId ++;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
			   RelativeLayout.LayoutParams.WRAP_CONTENT);
		// No placement rules are given, so RelativeLayout puts the new-point button at its top
		// left.
		addView(_newRtPtButton, lp);
		_newRtPtButton.setVisibility(GONE);

        Button deletePointButton = new Button(context);
        deletePointButton.setText("Delete Last");
        deletePointButton.setTypeface(Typeface.DEFAULT_BOLD);
        deletePointButton.setId(nextAvailableId);
        nextAvailableId ++;

        // The context must be an ActivityWithBuiltInDialogs here, otherwise this cast throws.
        _routeEditingController = new RouteCreationController((ActivityWithBuiltInDialogs) context,
                this, _newRtPtButton, deletePointButton);
        _routeEditingBar = _routeEditingController.getTopView();
        _routeEditingBar.setVisibility(GONE);

        _routeEditingBar.setId(nextAvailableId);
        nextAvailableId++;
        lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _poiIterView.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(_routeEditingBar, lp);

        View movePointView = _routeEditingController.getMovePointView();
        movePointView.setVisibility(GONE);
        movePointView.setId(nextAvailableId++);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(movePointView, lp);

        // move deletePointButton to  top right
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(deletePointButton, lp);
        // end route editing
        nextAvailableId = addRouteAssistanceBar(this, context, nextAvailableId);
        // With the status bar at 17 and its ETA button at 18, the download controls take 19 and
        // the download icon 20.
        nextAvailableId = addDownloadGridControllerGridControls(lifl, this, nextAvailableId);
        nextAvailableId = addDownloadIconButton(this, context, nextAvailableId);
        if (SEARCH_ICON_SUPPORTED) {
            nextAvailableId = addSearchIconButton(this, context, nextAvailableId);
        }

        // Placed right of the download icon and below the download controls, so both must already
        // exist.
        _latLonLayerView = (TextView) lifl.inflate(R.layout.lat_lon_layer, null);
        _latLonLayerView.setId(nextAvailableId++);
        _latLonLayerView.setVisibility(GONE);
        lp = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.RIGHT_OF, _downloadIconButton.getId());
        lp.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        addView(_latLonLayerView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, _dgcTopView.getId());

        // The locate feedback label sits at the top right under the download controls; the map
        // layers button is then placed below it.
        _locFeedbackView = (TextView)lifl.inflate (R.layout.map_locating, null);
        _locFeedbackView.setId(nextAvailableId++);
        _locFeedbackView.setVisibility(GONE);
        addView(_locFeedbackView, lp);

        nextAvailableId = addMapLayersButton(this, context, nextAvailableId);
        // The compass is placed under the map layers button, and the full-size crosshair view is
        // added after everything else so it draws above them.
        nextAvailableId = addCompassView(this, context, nextAvailableId);
        nextAvailableId = addCrossHairView(this, context, nextAvailableId);

        // A long touch on the map offers the object query.
        _objectsNearbyController = new ObjectsNearbyController(this);
        addOverlayViewController(_objectsNearbyController, null);
    }

    /**
     * Adds the vertical holder that addViewOnTop fills; it starts hidden and sits below the
     * zero-size top anchor, returning the next free id.
     */
    private int addViewToHoldDynamicallyAddedViews(RelativeLayout parentContainer,
                                                   Context context, int nextAvailableId)
    {
        LinearLayout topView = new LinearLayout(context);
        topView.setId(nextAvailableId);
        topView.setOrientation(LinearLayout.VERTICAL);
        topView.setVisibility(GONE);
        _dynamicViewHolder = topView;
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _dummyDistView.getId());
        parentContainer.addView(topView, lp);
        return nextAvailableId+1;
    }


    /**
     * Inflates the download controller bar, keeps its info label and download button for
     * DownloadGridController, and anchors it below the ETA button, so addRouteAssistanceBar must
     * have run first.
     */
    private int addDownloadGridControllerGridControls(LayoutInflater lifl, 
    		RelativeLayout parentContainer,
			int nextAvailableId)
	{
		LinearLayout topView =  (LinearLayout) lifl.inflate (R.layout.download_controller, null);
        topView.setId(nextAvailableId);
        _dgcTopView = topView;
        topView.setVisibility(GONE);
        _dgcInfoLabel = (TextView) topView.findViewById(R.id.infoLabel);
        _dgcDownloadButton = (Button) topView.findViewById(R.id.downloadButton);
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, _rsbarController.getEtaButton().getId());
        parentContainer.addView(topView, lp);
        return nextAvailableId+1;
	}

	/**
	 * Adds the square download icon under the download bar at the left edge; its click toggles the
	 * download grid through downloadGridAction.
	 */
	private int addDownloadIconButton(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{
        ImageButton dlImgButton = new ImageButton(context);

        dlImgButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View v)
        	{
        		downloadGridAction();
        	}
        });
        dlImgButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dlImgButton.setImageResource(R.drawable.download_arrow);
        dlImgButton.setBackgroundResource(R.drawable.transparent_button_selector_border);
        dlImgButton.setId(nextAvailableId);
        _downloadIconButton = dlImgButton;
        
		int widthPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
		int heightPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        parentContainer.addView(dlImgButton,lp);
        return nextAvailableId+1;
	}
	
	/**
	 * The context must be a HelloActivity; the search itself is delegated to its track navigator.
	 */
	private void autoSuggestSearchAction()
	{
		HelloActivity hactivity = (HelloActivity) this.getContext();
		hactivity._trackNavigator.autoSuggestSearchAction(); 
	}
	
	/**
	 * Same layout as the download icon, one slot lower under it; only added when
	 * SEARCH_ICON_SUPPORTED is true.
	 */
	private int addSearchIconButton(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{
        ImageButton dlImgButton = new ImageButton(context);

        dlImgButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View v)
        	{
        		autoSuggestSearchAction();
        	}
        });
        dlImgButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dlImgButton.setImageResource(R.drawable.mag_glass_in_circle);
        dlImgButton.setBackgroundResource(R.drawable.transparent_button_selector);
        dlImgButton.setPadding(0, 0, 0, 0);
        dlImgButton.setId(nextAvailableId);
        
		int widthPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
		int heightPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, _downloadIconButton.getId());
        parentContainer.addView(dlImgButton,lp);
        return nextAvailableId+1;
	}

	/**
	 * The crosshair view fills the whole layout and is centred, so the mark lands on the map
	 * centre regardless of screen size.
	 */
	private int addCrossHairView(RelativeLayout parentContainer, 
								   Context context,
								   int nextAvailableId)
	{
		CrossHairView xHair = new CrossHairView(context);
		xHair.setId(nextAvailableId);
		_centerCrossHairs = xHair;
		
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        parentContainer.addView(xHair, lp);
		return nextAvailableId+1;
	}
	
	/**
	 * Adds the map layers button at the top right under the locate label; the click listener is
	 * attached elsewhere through getMapLayersView.
	 */
	private int addMapLayersButton(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{
        ImageButton mapLayersBut = new ImageButton(context);
        _mapLayersView = mapLayersBut;
		
        mapLayersBut.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mapLayersBut.setImageResource(R.drawable.maplayers);  
        mapLayersBut.setBackgroundResource(R.drawable.transparent_button_selector_border);
        mapLayersBut.setId(nextAvailableId);
        
		int widthPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
		int heightPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, _locFeedbackView.getId());
        parentContainer.addView(mapLayersBut,lp);

		return nextAvailableId + 1;
	}

    ImageButton getMapLayersView()
    {
        return _mapLayersView;
    }

	/**
	 * Registers the rotation listener on the MapView as well as placing the icon, so compass
	 * updates begin only once this helper has run.
	 */
	private int addCompassView(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{
		ImageView compassView = new ImageView(context);
		_compassView = compassView;
        // rotate compassView
        compassView.setOnClickListener(_compassClickListener);
        _mapView.setMapViewRotatedListener(_mapViewRotatedListener);
        compassView.setId(nextAvailableId);
        compassView.setImageResource(R.drawable.compass_icon);
        int widthPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int heightPx = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, _mapLayersView.getId());
        parentContainer.addView(compassView,lp);
		return nextAvailableId+1;
	}
	
	/**
	 * Adds the clear button above the speed label on the left and hides it at once; it reappears
	 * when an overlay with something to clear is shown.
	 */
	private int addClearButton(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{

        Button clearButton = new Button(context);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAction();
            }
        });
        _clearButton = clearButton;
        clearButton.setText(ViewUtil.getString(context, R.string.clear));
        clearButton.setId(nextAvailableId);
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, _speedBearingFeedbackView.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        parentContainer.addView(clearButton,lp);
        enableClearControl(false);
		return nextAvailableId+1;
	}
	
	/**
	 * Re-runs enableClearControl on the UI thread; the captured flag is the value passed in by the
	 * caller.
	 */
	private void postEnableClearControl(boolean yes)
	{
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				enableClearControl(yes);
			}
		});
	}
	
	/**
	 * Safe to call from any thread: off the main looper it posts itself to the UI thread and
	 * returns, so the visibility change always happens there.
	 */
	void enableClearControl(boolean yes)
	{
		boolean isMainLooper = Looper.myLooper() == Looper.getMainLooper();
		
		if (!isMainLooper)
		{
			postEnableClearControl(yes);
			return;
		}
		
		if (yes == true)
			_clearButton.setVisibility(View.VISIBLE);
		else
			_clearButton.setVisibility(View.GONE);
	}
	
	/**
	 * The context must be an Activity; the purchase flow is handled by MapExpiredHelper.
	 */
	private void proButtonAction()
	{
		MapExpiredHelper.launchActivityOrBrowserForPurchase((Activity) getContext());
	}

	/**
	 * Takes its id from the clear button helper's return value and sits above the clear button; it
	 * starts hidden until showProButtonIfNecesary decides.
	 */
	private int addProButton(RelativeLayout parentContainer,
			int otherId,
							 LayoutInflater lifl)
	{
        Button proButton = (Button) lifl.inflate(R.layout.pro_button,null);
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proButtonAction();
            }
        });
        _proButton = proButton;
        int nextAvailableId = otherId;
        proButton.setId(nextAvailableId);
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
	        
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ABOVE, _clearButton.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        parentContainer.addView(proButton,lp);
        proButton.setVisibility(View.GONE);
		return nextAvailableId+1;
	
	}
	
	/**
	 * Shows the purchase button only when the subscription store reports that the purchase button
	 * should be shown.
	 */
	void showProButtonIfNecesary()
	{
		boolean shouldShowPro = SubscrDb.getInstance().showPurchaseButton();
		if (shouldShowPro)
			_proButton.setVisibility(View.VISIBLE);
		else
			_proButton.setVisibility(View.GONE);
	}
	
	private void rateMeButtonClick()
	{	ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) this.getContext();
		a.userClickedOnPermanentRatemeButton(); 
	}
	
	void setRateMeButtonVisibility(int val)
	{
		_rateMeButton.setVisibility(val);
	}
	
	/**
	 * The rate-me button uses the same 50-point size as the my-location button and stacks directly
	 * above it at the right.
	 */
	private int addRateMeButton(RelativeLayout parentContainer, 
			Context context,
			int nextAvailableId)
	{
        ImageButton rateMeBut = new ImageButton(context);
        _rateMeButton = rateMeBut;
        rateMeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateMeButtonClick();
            }
        });
        rateMeBut.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rateMeBut.setImageResource(R.drawable.rate_me_button);  
        rateMeBut.setBackgroundResource(R.drawable.borderless_button_selector);
        rateMeBut.setId(nextAvailableId);
        rateMeBut.setPadding(0, 0, 0, 0);
		int widthPx = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
		int heightPx = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        LayoutParams lp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(RelativeLayout.ABOVE, _mylocButton.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parentContainer.addView(rateMeBut,lp);
		return nextAvailableId + 1;
	}
	
	/**
	 * Adds the route status bar below the route editing bar, then a hidden ETA button under its
	 * left edge that the status bar controller owns; returns the id after the ETA button's.
	 */
	private int addRouteAssistanceBar(RelativeLayout parentContainer,
                                      Context context,
                                      int nextAvailableId)
	{
		 _rsbarController = new RouteStatusBarBuilder(this);
		 View _rsbar = _rsbarController.getView();
         _rsbar.setId(nextAvailableId);
         nextAvailableId++;
         _rsbarController.setVisibility(View.GONE);
         LayoutParams lp = new RelativeLayout.LayoutParams(
         		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
         lp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
         parentContainer.addView(_rsbar, lp);
         Button etaButton  = new Button(context);
         etaButton.setId(nextAvailableId);
         nextAvailableId++;
         etaButton.setTypeface(Typeface.DEFAULT_BOLD); 
         etaButton.setVisibility(View.GONE);
         
         LayoutParams lpetaButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         lpetaButton.addRule(RelativeLayout.BELOW, _rsbar.getId());
         lpetaButton.addRule(RelativeLayout.ALIGN_LEFT, _rsbar.getId());
         parentContainer.addView(etaButton, lpetaButton);
         
         _rsbarController.setEtaButton(etaButton);
         
		 return nextAvailableId;
	}
	
	/**
	 * Creates the location overlay manager on first use and hands it every fix; bAutoFollow and
	 * the predicted path flag pass through unchanged.
	 */
	void setCurrentLocation(GridPosition gp, boolean bAutoFollow, boolean drawPredictedPath,  float direction)
	{
		if (_mylocManager == null)
		{
			_mylocManager = new MyLocationOverlayManager(this);
		}
		_mylocManager.setCurrentLocation(gp, bAutoFollow, drawPredictedPath, direction);
	}
	/**
	 * Cancels any running one-shot request and hides its label, then clears the drawn location;
	 * both steps are skipped when their object is null.
	 */
	void clearMyLocationAction()
	{
		if (_locationGetter != null)
		{
			_locationGetter.cancel(); 
			_locFeedbackView.setVisibility(View.GONE);
			_locationGetter = null;
		}
		
		if (_mylocManager != null)
		{
			_mylocManager.clearMyLocation();
		}
		
	}
    /**
     * Ignored until a location has been shown once, because the overlay manager is created only by
     * setCurrentLocation.
     */
    public  void updateWindDirection(double direction)
    {
        if (_mylocManager != null)
        {
            _mylocManager.updateWindDirection(direction);
        }
    }

	
	/**
	 * Starts a one-shot location fix unless one is already running; the result comes back through
	 * updateLocation, and the clear button is enabled so the fix can be removed.
	 */
	private void mylocationActionRegularBody()
	{
		if (_locationGetter != null)
		{
			return;
		}
		_locFeedbackView.setVisibility(View.VISIBLE);
		_locFeedbackView.setText(LOCATING_STRING);
		_locationGetter = new GetCurrentLocation(this, getContext());
		_locationGetter.execute();
		enableClearControl(true);
	}
	
	/**
	 * Asks the HelloActivity to request location permission first; the operation constant tells it
	 * which action to run afterwards.
	 */
	private void mylocationActionRegular()
	{
		HelloActivity ha = (HelloActivity) this.getContext();
		ha.startOperAfterRequestingPerms(HelloActivity.GPS_FOR_MY_LOCATION_REGULAR, null); 
	}
	
	/**
	 * Runs the map expiry check with MY_LOCATION_OPER_ID; on success mapExpiryCheckResults starts
	 * the fix. Returns at once while a previous request is still running.
	 */
	public void mylocationActionRegularWithMapExpiryCheck()
	{
		if (_locationGetter != null)
			return;
		
		Integer optIdent = new Integer(MY_LOCATION_OPER_ID);
		MapExpiredHelper mth = new MapExpiredHelper(
				(ActivityWithBuiltInDialogs)this.getContext(), optIdent, this);
		mth.execute(); 
	}
	
	/**
	 * Clearing the interacting flag hands the camera back to the route-assistance controller.
	 */
	private void mylocationActionInRouteAssistanceMode()
	{
		_mapView.setInteractingWithMap(false);
		_rsbarController.mylocationActionInRouteAssistanceMode();
	}
	
	/**
	 * Clearing the interacting flag first makes updateLocationForAutoFollow rotate and center on
	 * the last known fix; with no fix yet only the flag changes.
	 */
	private void mylocationActionInAutoFollowMode()
	{
		_mapView.setInteractingWithMap(false);
    	Location loc = TrackManager.getLastKnownLocation();
    	if (loc != null)
    	{
    		updateLocationForAutoFollow(loc);
    	}
	}
	
	/**
	 * Route assistance takes priority over auto follow, and the regular one-shot fix is used only
	 * when neither is on.
	 */
	private void mylocationButtonClick()
	{
		if (RouteAssistanceService.getRouteAssistanceOn())
		{
			mylocationActionInRouteAssistanceMode(); 
		}
		else if (TrackManager.getFollowLocationOn())
		{
			mylocationActionInAutoFollowMode();
		}
		else
		{
			mylocationActionRegular();
		}
	}
	
	public void mylocationAction()
	{
		mylocationButtonClick();
	}
	
	/**
	 * The abort flag is not read; a failed check or a missing tag does nothing. The Integer tag is
	 * unboxed for the comparison, so tag 2 starts the my-location body.
	 */
	@Override
	public void mapExpiryCheckResults(boolean abort, boolean success, Object optIdent)
	{
		if (success == false || optIdent == null)
			return;
		
		Integer optId = (Integer) optIdent;
		if (optId == MY_LOCATION_OPER_ID)
		{
			mylocationActionRegularBody();
		}
	}
	
	/**
	 * The Resume label shows only while route assistance or auto follow is on. In auto-follow mode
	 * it appears when course-up is enabled; otherwise it follows whether the user is moving the
	 * map, e.g. auto follow on and user panning shows it.
	 */
	private void setMyLocLabelVisibility(boolean autoFollowMode)
	{
		boolean follLocationOn = TrackManager.getFollowLocationOn();
		
		if (RouteAssistanceService.getRouteAssistanceOn() 
				|| follLocationOn)
		{
	    	if (autoFollowMode)
	    	{
				if (TrackStorePreferences.getInstance().getCourseUpDisabled() == false)
					_mylocLabel.setVisibility(View.VISIBLE);
	    	}
			else if (_mapView.getInteractingWithMap())
	    		_mylocLabel.setVisibility(View.VISIBLE);
			else
				_mylocLabel.setVisibility(View.GONE);
		}
		else
		{
			_mylocLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ending an interaction always hides the Resume label; starting one lets
	 * setMyLocLabelVisibility decide.
	 */
	@Override
    public void interactingWithMap(boolean isInteracting, boolean isAutoFollowMode)
	{
		if (isInteracting == false)
		{
			_mylocLabel.setVisibility(View.GONE);
			return;
		}
		setMyLocLabelVisibility(isAutoFollowMode);
		
	}
	
	/**
	 * Callback from GetCurrentLocation, possibly on another thread, so all view work is posted to
	 * the UI thread. A fix is drawn with auto-follow on and bearing 0 and counts as a rating
	 * event; a null location shows the error dialog instead.
	 */
	@Override
	public void updateLocation(final Location loc, final String errMsg)
	{
		ActivityWithBuiltInDialogs _mainActivity = (ActivityWithBuiltInDialogs)this.getContext();
		final ActivityWithBuiltInDialogs finalMainActivity = _mainActivity;

		_mainActivity.runOnUiThread(new Runnable () 
		{
			public void run() {
				if (loc != null)
				{
					double latitude = loc.getLatitude();
					double longitude = loc.getLongitude();
					GridPosition gp = new WGS84Position(latitude, longitude);
					float direction = 0;
					setCurrentLocation(gp, true, false, direction);
					
					finalMainActivity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
				}
				else
				{
					String errMsg1 = "MyLocation Failed: "+errMsg;
					ActivityWithBuiltInDialogs _mainActivity = (ActivityWithBuiltInDialogs)getContext();
					_mainActivity.prepareInfoDialog("GPS Error.", errMsg1, null); 
					_mainActivity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG); 
				}
				_locFeedbackView.setVisibility(View.GONE);
				// Resetting the getter in both branches lets the next my-location tap start a new
				// request.
				_locationGetter = null;
			}
		});
	}

	/**
	 * Called for tracked fixes; the UI work is posted to the UI thread, and the addToList flag is
	 * not read here.
	 */
	@Override
	public void locationUpdated(final Location loc, final boolean addToList)
	{
		((Activity)this.getContext()).runOnUiThread(new Runnable () 
		{
			public void run() 
			{
				updateLocationForAutoFollow(loc);
			}
		});
	}
	
	/**
	 * Rotates and centers only while the user is not interacting with the map, so panning during
	 * auto follow keeps the user's view while the marker still moves.
	 */
	public void updateLocationForAutoFollow(Location loc)
	{
		if (loc != null)
		{
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			double speedMetersPerSec = loc.getSpeed();
			boolean rotateMap =  !_mapView.getInteractingWithMap() ;
			boolean centerMap = rotateMap;
			setCurrentLocationWithAutoRotation(latitude, longitude, 
					speedMetersPerSec, rotateMap, centerMap);
		}
	}
	
	private HeadingCalculator getHeadingCalculator()
	{
		if (_headingComputer == null)
		{
			_headingComputer = new HeadingCalculator();
		}
		return _headingComputer;
	}
	
	/**
	 * The heading comes from successive positions in the shared calculator, not from the Location
	 * bearing. With heading 90 and course-up enabled the map direction becomes -90; a heading of 0
	 * or less leaves the map rotation unchanged.
	 */
	void setCurrentLocationWithAutoRotation(double latitude, double longitude, 
			double speedMetersPerSec, boolean rotateMap, boolean centerMap)
	{
		HeadingCalculator headingComputer = getHeadingCalculator();	
		float fLatitude = (float)latitude;
		float fLongitude =  (float) longitude;
		float direction = headingComputer.getHeading(fLatitude, fLongitude);
		final boolean showOnSpeedFeedback = true;
		setSpeedFeedbackView(speedMetersPerSec, direction, showOnSpeedFeedback);
		if ( direction > 0 && rotateMap == true
				&& TrackStorePreferences.getInstance().getCourseUpDisabled() == false)
		{
			_mapView.setDirection(-direction, false);
		}
		GridPosition gp = new WGS84Position(latitude, longitude);
		// The predicted path is drawn for these tracked fixes, unlike the one-shot fix in
		// updateLocation.
		setCurrentLocation(gp, centerMap, true, direction);
	}

	/**
	 * Removes every kind of map overlay this layout manages, then hides the clear button; each
	 * step is a no-op when its overlay is absent.
	 */
	public void clearAction()
	{
		clearMyLocationAction();
		clearViewTracks();
		clearFlatPOIsAction();
		clearStationOverlay();
		clearPlayTracks();
		clearAutoSuggestSearchResults();
		enableClearControl(false);
	}

	private void clearAutoSuggestSearchResults()
	{
		HelloActivity ha = (HelloActivity) this.getContext();
		ha._trackNavigator.removeAutoSuggestResultsFromMap();
	}

	/**
	 * Shows the previous/next controls used when stepping through a POI list.
	 */
	public void showPoiIterControls()
	{
        _poiIterController.setVisibility(View.VISIBLE);
        showRelevantIterControls();
	}
	
	private void showRelevantIterControls()
	{
	}
	
	public void hidePoiIterControls()
	{
		_poiIterController.setVisibility(GONE);
	}
	
	private void searchPoi(String strTaxonomy)
	{
	}
	private void PostSearchResultOperator(boolean err, String errMsg, PoiCollection results)
	{
	}
	
	/**
	 * Adds or removes the centre highlight polygon controller to match the preference; when the
	 * state already matches it only logs, and an enabled controller has its state reset.
	 */
	void addOrRemoveHighlightPolygonControl()
	{
		TrackStorePreferences tPrefs = TrackStorePreferences.getInstance();
		boolean makeItInvisible = tPrefs.getHuntObjectQueryDisabled();
		
		if (makeItInvisible)
		{
			if (_highlightPoly != null)
			{
				removeOverlayViewController(_highlightPoly);
				_highlightPoly.resetState();
				_highlightPoly = null;
			}
			else
			{
				Log.d("mbgl", "HighlightPolygonAtCenter:Already disabled.");
			}
		}
		else
		{
			if (_highlightPoly == null)
			{
				_highlightPoly = new HighlightPolygonAtCenter(this);
				addOverlayViewController(_highlightPoly, null);
			}
			else
			{
				Log.d("mbgl", "HighlightPolygonAtCenter:Already enabled.");
				_highlightPoly.resetState();
			}
		}
	}

	public LinearLayout getObjectQuerySummaryView()
	{
		return _objectQuerySummaryView;
	}
	
	public TextView getLatLonView()
	{
		return _latLonLayerView;
	}

	/**
	 * The route status bar controller draws the assisted route; the startWithMyloc flag is not
	 * read here.
	 */
	void setUpAugmentedRoute(RouteAugmentedWithAssistance rAug, boolean startWithMyloc) 
	{
        _rsbarController.addUIElementsToMap(rAug);
	}
	/**
	 * NaN speed and direction are passed with visible false, so the speed label is only hidden and
	 * the values are never formatted.
	 */
	void doneWithAutoAssistMode()
	{
		double dontKnowSpeed = Double.NaN;
		double dontKnowDirection = dontKnowSpeed; 
		boolean dontShowOnSpeedFeedback = false;
		setSpeedFeedbackView(dontKnowSpeed, dontKnowDirection, dontShowOnSpeedFeedback);
		_mapView.setInteractingWithMap(false);
		
		_rsbarController.removeUIElementsFromMap();
	}

	RouteAssistUIListener getRouteAssistUIListener()
	{
		return _rsbarController;
	}
	
	public void startRouteEditing( TrackStore.TrackEntry resource,  
			EditableRoute rtBeingEdited)
	{
		_routeEditingController.startRouteEditing( resource, rtBeingEdited);
	}

	public boolean isRouteEditingOn()
	{
		return _routeEditingController.isRouteEditingOn();
	}

    private class PostSearchResult implements Runnable
    {
        private boolean _err;
        private String _errMsg;
        private PoiCollection _results;
        public PostSearchResult(boolean err, String errMsg, PoiCollection results)
        {
            _err = err;
            _errMsg = errMsg;
            _results = results;
        }
        
        @Override
        public void run()
        {
            PostSearchResultOperator(_err, _errMsg, _results);
        }
    }
    
    @Override
    public void searchResults(final boolean err, final String errMsg, final PoiCollection results) {
    }
    
    /**
     * Children are laid out first, then each overlay controller repositions its own views, the
     * most recently added controller first.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
    	
       Vector overlayViewControllers =  getOverlayViewControllers();
       int numControllers = 0;
       boolean iterControllers = false;
       if (overlayViewControllers != null)
       {
           numControllers = overlayViewControllers.size();
           iterControllers = numControllers > 0;
       }
       if (iterControllers )
       {
    	   for (int k = numControllers - 1; k >=0; k--)
    	   {
		        OverlayViewController controller = (OverlayViewController) overlayViewControllers.elementAt(k);
		        controller.reposition_children(changed, left, top, right, bottom);
    	   }
       }
    }

	/**
	 * Fans the map update out to every overlay controller, last added first.
	 */
	@Override
	public void mapViewUpdated()
	{
	       Vector overlayViewControllers =  getOverlayViewControllers();
	       int numControllers = 0;
	       boolean iterControllers = false;
	       if (overlayViewControllers != null)
	       {
	           numControllers = overlayViewControllers.size();
	           iterControllers = numControllers > 0;
	       }
               if (iterControllers )
               {
	    	   for (int k = numControllers - 1; k >=0; k--)
	    	   {
	                OverlayViewController controller = (OverlayViewController) overlayViewControllers.elementAt(k);
	                controller.mapViewUpdated();
			}
		}
	}

	/**
	 * Same fan-out as mapViewUpdated, signalling the end of an update.
	 */
	@Override
	public void mapViewUpdateFinished()
	{
	       Vector overlayViewControllers =  getOverlayViewControllers();
	       int numControllers = 0;
	       boolean iterControllers = false;
	       if (overlayViewControllers != null)
	       {
       	        numControllers = overlayViewControllers.size();
	        iterControllers = numControllers > 0;
	       }
               if (iterControllers )
               {
    	           for (int k = numControllers - 1; k >=0; k--)
    	           {
                           OverlayViewController controller = (OverlayViewController) overlayViewControllers.elementAt(k);
                           controller.mapViewUpdateFinished();
		   }
		}
	}

        /**
         * Offers the tap to controllers from the most recently added back to the first; the first
         * that returns true consumes it and the rest are not asked. With no controllers the tap is
         * not consumed.
         */
        @Override
        public boolean handleSingleTap(float x, float y)
        {
	       Vector overlayViewControllers =  getOverlayViewControllers();
	       int numControllers = 0;
	       boolean iterControllers = false;
	       if (overlayViewControllers != null)
	       {
       	          numControllers = overlayViewControllers.size();
	          iterControllers = numControllers > 0;
	       }
               if (iterControllers )
               {
    	          for (int k = numControllers - 1; k >=0; k--)
    	          {
                     OverlayViewController controller = (OverlayViewController) overlayViewControllers.elementAt(k);
                     if (controller.handleSingleTap(x,y) == true)
                    	 return true;
                  }
         	}
               return false;
        }

	/**
	 * Same ordering as single taps; the objects-nearby controller added in the constructor sits
	 * first in the list, so it is asked last.
	 */
	@Override
	public boolean handleLongTouch(float x, float y)
	{
	       Vector overlayViewControllers =  getOverlayViewControllers();
	       int numControllers = 0;
	       boolean iterControllers = false;
	       if (overlayViewControllers != null)
	       {
	       	   numControllers = overlayViewControllers.size();
	           iterControllers = numControllers > 0;
	       }
               if (iterControllers )
               {
    	           for (int k = numControllers - 1; k >=0; k--)
    	           {
		        OverlayViewController controller = (OverlayViewController) overlayViewControllers.elementAt(k);
                        if (controller.handleLongTouch(x,y) == true)
                            return true;
                  }
                }
                return false;
        
	}
	

	/**
	 * Converts a screen pixel to map Mercator coordinates, rounds them to whole canvas units at
	 * the returned zoom, then projects to latitude and longitude; e.g. x 1234.6 becomes 1235
	 * before projection.
	 */
	public GridPosition getLatLonFromPixel(int xi, int yi)
	{
		DoubleCoordAndInt dci = _mapView.pixelToMercator(xi, yi);
		int xi1 = (int) Math.round(dci.x);
		int yi1 = (int) Math.round(dci.y);
		int zLevel = dci.z;
		CanvasPoint cp = new CanvasPoint(xi1, yi1);
		return ProjectionUtil.toGridPosition(cp, zLevel);
	}

        /**
         * With visible false the label is hidden and the values are ignored. Otherwise the
         * direction is truncated toward zero to two decimals, e.g. 123.4567 gives 12345.67, cast
         * to 12345, shown as 123.45; speed and its unit come from the user's preference.
         */
        public void setSpeedFeedbackView(double lastKnowSpeedInMetersPerSec, 
                double direction,  boolean visible)
        {
            if (visible == false)
            {
                _speedBearingFeedbackView.setVisibility(View.GONE);
                return;
            }
            _speedBearingFeedbackView.setVisibility(View.VISIBLE);
            TrackStorePreferences tPrefs = TrackStorePreferences.getInstance();
            // truncate the direction to two decimals
            float roundedDirection = (float) (((long) (direction * 100.0)) / 100.0);
    		String feedback = 	roundedDirection + "\u00b0, "  + tPrefs.getSpeed(lastKnowSpeedInMetersPerSec) + " " + tPrefs.getSpeedUnits();
            _speedBearingFeedbackView.setText(feedback);
        }


        private SeekBar getOpacityControl(Context context,  String inputId)
        {
            return _opacityControl;
        }

	private Vector getOverlayViewControllers()
        {
            return _overlayViewControllers;
        }

        /**
         * The controller is always appended to the dispatch list; it is added as a child view only
         * when it is a View and layout params are given, and both calls in this class pass null.
         */
        public void addOverlayViewController(OverlayViewController overlayViewController, LayoutParams relLayoutParams )
        {
            if (_overlayViewControllers == null)
                _overlayViewControllers = new Vector();
            _overlayViewControllers.addElement(overlayViewController);
            if (relLayoutParams != null && (overlayViewController instanceof View))
            {
                addView((View)overlayViewController, relLayoutParams);
            }
        }


    @Override
	public void onStopTrackingTouch(SeekBar arg0)
	{
	}
    
    public void redrawLayer(OverlayLayer overlay)
    {

        
    }

    public void addOverlayLayer(OverlayLayer overlay)
    {
    }

    public void removeOverlayLayer(OverlayLayer overlay)
    {
    }

    public boolean containsOverlayLayer(OverlayLayer overlay)
    {
    	return false;
    }

    public boolean handleEscape()
    {
    	return false;
    }

    public void searchPoisAction()
    {
    }

    /**
     * Removes the controller from the dispatch list and, if it was present and is a View, from the
     * layout; returns false when it was not registered or none have been added yet.
     */
    public boolean removeOverlayViewController(OverlayViewController overlayViewController)
    {
        if (_overlayViewControllers != null)
        {
            boolean retval =  _overlayViewControllers.removeElement(overlayViewController);
            if (retval && (overlayViewController instanceof View))
            {
                removeView((View) overlayViewController);
            }
            return retval;
        }
        else return false;
    }

    public boolean containsOverlayViewController(OverlayViewController overlayViewController)
    {
        if (_overlayViewControllers != null)
            return _overlayViewControllers.contains(overlayViewController);
        else return false;

    }
    /**
     * Track arrays accumulate in one manager across calls until clearViewTracks discards it.
     */
    void addEdgeUniqueTrackArray(Vector tracks)
    {
    	if (_eutoverlayManager == null)
    	{
    		_eutoverlayManager = new EdgeUniqueTrackOverlayManager(this);
    	}
    	enableClearControl(true);
    	_eutoverlayManager.addEdgeUniqueTrackArray(tracks);
    }
    
    private void clearViewTracks()
    {
    	if (_eutoverlayManager != null)
    	{
    		_eutoverlayManager.deallocObject();
    		_eutoverlayManager = null;
    	}
    }
    
    /**
     * Arguments come longitude first, but LatLng takes latitude first, so they are swapped here.
     */
    public void moveMapToLonLat(double lon, double lat)
    {
        LatLng coord = new LatLng( lat, lon);
        _mapView.setCenterCoordinate(coord);
    }
    
    /**
     * Converts a canvas point at the given Mercator zoom to latitude and longitude and centres the
     * map there without changing zoom.
     */
    void moveMapTo(CanvasPoint cp,  int mercZoom)
    {
        WGS84Position gp = ProjectionUtil.toGridPosition(cp, mercZoom);
        LatLng coord = new LatLng( gp.latitude, gp.longitude);
        _mapView.setCenterCoordinate(coord);
    }
    


    /**
     * One listener class serves both zoom buttons; buttons zoom by whole steps without snapping to
     * an integer level.
     */
    private static class ZoomControlListener implements android.view.View.OnClickListener
    {
        boolean _zoomin;
        MapViewLayout _mlv;
        public ZoomControlListener(boolean zoomin, MapViewLayout mlv)
        {
            _zoomin = zoomin;
            _mlv = mlv;
        }
        @Override
        public void onClick(View v)
        {
            if (_zoomin)
                _mlv.zoomIn(false);
            else
            	_mlv.zoomOut(false);
            
        }
    }
    
    /**
     * Any running camera transition is cancelled before the current level is read, so the step is
     * taken from where the camera stopped; e.g. 12.4 goes to 13.4 when snapToInteger is false.
     */
    void zoomIn(boolean snapToInteger)
    {
        _mapView.cancelTransitions();
        double curZoomLevel = _mapView.getZoomLevel();
        double nextZoomLevel = curZoomLevel + 1.0f; 
        _mapView.setZoomLevel(nextZoomLevel, snapToInteger);
    }

    void zoomOut(boolean snapToInteger)
    {
        _mapView.cancelTransitions();
        double curZoomLevel = _mapView.getZoomLevel();
        double nextZoomLevel = curZoomLevel - 1.0f; 
        _mapView.setZoomLevel(nextZoomLevel, snapToInteger);
    }


	/**
	 * Returns true when the device is offline, after showing an info dialog, so callers abort on
	 * true.
	 */
	boolean giveMessageIfNotConnectedToNetwork ()
	{
		ActivityWithBuiltInDialogs parentActivity = (ActivityWithBuiltInDialogs) this.getContext();
		boolean connectedToNetwork = NetworkUtil.connectedToNetwork(parentActivity);
		if (connectedToNetwork == true)
			return false;
		
		String msgTitle = "Network Connectivity Issue";
		String msg = "It looks like device is not connected to a Wifi / Data network."
				+" Please make sure that the device has internet connectivity and retry.";
		parentActivity.prepareInfoDialog(msgTitle, msg, null); 
		parentActivity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		return true;
	}

	/**
	 * Toggles the download grid: when off it checks the network, creates and shows the grid
	 * controller, switches the icon to the cancel image and refreshes the rating parameters; when
	 * on it removes the grid and restores the download icon.
	 */
	void downloadGridAction()
	{
		DownloadGridController dgc = _dgc;
		if (dgc == null)
		{
	 		if (this.giveMessageIfNotConnectedToNetwork() == true)
				return;
			_dgc = new DownloadGridController(this, _dgcTopView, _dgcDownloadButton, _dgcInfoLabel);
			_dgc.addToMap();
			_downloadIconButton.setImageResource(R.drawable.cancelmode);
			Activity parentActivity = (Activity) getContext();
			RatingParamsDb.getInstance(parentActivity)
				.refreshParams(parentActivity);	
		}
		else
		{
			dgc.removeFromMap();
			_dgc = null;
			_downloadIconButton.setImageResource(R.drawable.download_arrow);
		}
	}
	
	boolean isDownloadGridEnabled()
	{
		return _dgc != null;
	}

	void downloadUsingGrid()
	{
		downloadGridAction();
	}
	
	/**
	 * Turns the download grid off if it is still on, then reapplies sources and style so the new
	 * files are used.
	 */
	void postSuccessfulDownload()
	{
		if (isDownloadGridEnabled() == true)
		{
			downloadGridAction();
		}		
		setStyleRegular();
	}
	
	boolean shouldShowOpacityControl(String labelKey)
	{
		return false;
	}
	
	void prepareForMap(String mapKey)
	{
	}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        
    }
    
    private static boolean isOfflineBaseMapSourcekey(String baseMapSourceKey)
    {
    	if (baseMapSourceKey == null)
			return true;
		if (baseMapSourceKey.equals("basemap"))
			return true;
		return false;
    }
    
    private static boolean isStyleUrlEncrypted(String styleUrl)
    {
    	return true;	
    }
    

    /**
     * Maps the stored network mode to a fetch mode: 0 hybrid, 1 files only, 2 network only, any
     * other value hybrid. headerOnly overrides this to files only, and the source is only staged;
     * it takes effect when the staged update is committed.
     */
    private void setUpHuntingSource(String sourceId, String namekey, boolean useRawUrl,
    		String basemapSourceUrl, String incURI, boolean headerOnly)
    {
    	int extractionMode = MapView.TILE_FETCH_MODE_HYBRID;
    	
    	// 0: hybrid, 1: offline, 2: online
    	int est = TrackStorePreferences.getInstance().getMapNetworkMode();
    	switch (est)
    	{
    	case 0:
    		extractionMode = MapView.TILE_FETCH_MODE_HYBRID;
    		break;
    	case 1:
    		extractionMode = MapView.TILE_FETCH_MODE_FILE_ONLY;
    		break;
    	case 2:
    		extractionMode = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
    		break;
    	}
    	
    	if (headerOnly == true)
    		extractionMode = MapView.TILE_FETCH_MODE_FILE_ONLY;
    	
    	_mapView.addToTmpParsedSourceUpdate(sourceId, namekey, basemapSourceUrl, 
    			useRawUrl, extractionMode, incURI);
    }
    
	/**
	 * Stages every tile source. Without a base map source, the bundled vector style source is used
	 * and its loading background layer is removed; with one, the bundled source is staged with the
	 * raw-URL flag set, a raster base map is added, and the base map background layer is removed
	 * instead.
	 */
	private void setUpParsedSourceUpdateBaseMap(boolean useBasemapSource, 
			String baseMapSourceKey, String basemapSourceUrl,
            boolean headerOnly)
	{
		if (useBasemapSource == false)
		{
			setUpHuntingSource("openmaptiles", "openmaptiles",
					false, 
					"asset://styles/openmaptiles.json", "asset://styles/openmaptiles.json", headerOnly);
            String newBackgroundLayer = "background_loading";
            _mapView.setEnableForeignBaseMap(false);
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove(newBackgroundLayer);
		}
		else
		{
			setUpHuntingSource("openmaptiles", 
					"openmaptiles", true, "asset://styles/openmaptiles.json", 
					"asset://styles/openmaptiles.json", headerOnly);
			String mbglFileUrl = BaseMapSources.getInstance().getMbglFileUrlForBasemapSource(baseMapSourceKey);
			// the inc uri of the base map always points to the file url
			String incURI = mbglFileUrl;
			// When offline the raster base map is read from its local file URL instead of the
			// network URL.
			if (!NetworkUtil.connectedToNetwork((ActivityWithBuiltInDialogs)
					this.getContext()))
				basemapSourceUrl = mbglFileUrl;
			
			boolean useBasemapRaw = false;
			String sourceId = "basemap_raster";
            setUpHuntingSource(sourceId, baseMapSourceKey, useBasemapRaw, basemapSourceUrl, 
                    incURI, headerOnly);
            
            String basemapSourceBackgroundLayer = "background_basemap";
            _mapView.setEnableForeignBaseMap(true);
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove(basemapSourceBackgroundLayer);
		}
		
		setUpHuntingSource("blchires", "blchires",
				false, 
				"asset://styles/blchires.json", "asset://styles/blchires.json", headerOnly);
		
		setUpHuntingSource("blclowres", "blclowres",
				false, 
				"asset://styles/blclowres.json", "asset://styles/blclowres.json", headerOnly);

		// The stored elevation-contours setting is passed in the useRawUrl position for the
		// contours source.
		boolean disableControlData = TrackStorePreferences.getInstance().getDisableElevationContours();
    	setUpHuntingSource("contours", "contours",
		disableControlData, "asset://styles/contours.json", "asset://styles/contours.json", headerOnly);
		
		// -1 means no grid. Any other value is the grid level passed to
		// getGridTileJsonUrl. The grid source is always network-only, even when headerOnly forced
		// every other source to files.
		if (_gridLevel != -1)
			addGridToParsedSourceUpdate();
		
		// Applies the user's per-layer disable preferences to the map after all sources are
		// staged.
		UserLayerPreferences.getInstance().updateDisabledObjectsInMbglMap(_mapView);
	}
	private void setUpParsedSourceUpdateCustom(String baseMapSourceId, String baseMapSourceKey, String basemapSourceUrl,
			boolean useBasemapSource, int extractionMode, boolean centerOnThisMap)
    {
		_mapView.addToTmpParsedSourceUpdate(baseMapSourceId, baseMapSourceKey, basemapSourceUrl, 
				useBasemapSource, extractionMode, "");
		_mapView.setCenterAfterSourceIsLoaded(centerOnThisMap);
    }
	
	/**
	 * Treats the stored base map as vector either when the source list says so or when it has no
	 * JSON URL (null or empty); only a raster base map with a URL is staged as a separate source.
	 */
	private void setUpParsedSourceUpdateBaseMapSaved(boolean headerOnly)
	{
		String baseMapSourceKey = TrackStorePreferences.getInstance().getBaseMapSourceKey();
		BaseMapSources bmapobj = BaseMapSources.getInstance();
		boolean isBaseMapVector;
		
			isBaseMapVector = bmapobj.isBaseMapVector(baseMapSourceKey);
		
		String baseMapVectorUrl;

		if (isBaseMapVector)
			baseMapVectorUrl = "";
		else
		{
			baseMapVectorUrl = bmapobj.getBaseMapJsonUrl(baseMapSourceKey);
			isBaseMapVector = (baseMapVectorUrl == null) || baseMapVectorUrl.equals("");
		}
		if (isBaseMapVector)
			setUpParsedSourceUpdateBaseMap(false, "", "", headerOnly);
		else
			setUpParsedSourceUpdateBaseMap(true, baseMapSourceKey, baseMapVectorUrl, headerOnly);
	}
	
	private void setUpParsedSourceUpdateSaved(boolean headerOnly)
	{
		setUpParsedSourceUpdateBaseMapSaved(headerOnly);
		
	}
	
	/**
	 * When network maps are not allowed, the dialog is shown and every source is staged as files
	 * only; otherwise normal fetch modes apply.
	 */
	private void setUpParsedSourceUpdateRegular()
	{
		boolean headerOnly = giveForcedOfflineModeMessage();
		setUpParsedSourceUpdateSaved(headerOnly);
	}

	/**
	 * The grid source always uses network-only fetching with the URL for the current _gridLevel,
	 * regardless of headerOnly.
	 */
	private void addGridToParsedSourceUpdate()
	{
		String downloadURI = RestUrls.getInstance().getGridTileJsonUrl(_gridLevel);
		_mapView.addToTmpParsedSourceUpdate(MapView.DOWNLOADGRID_SOURCENAME, 
	    		MapView.DOWNLOADGRID_SOURCEKEY, downloadURI, false, MapView.TILE_FETCH_MODE_NETWORK_ONLY, "");
	}
	
	/**
	 * Only a non-null, non-empty URL is persisted, while the MapView always receives the URL;
	 * isStyleUrlEncrypted returns true, so decryption is always requested.
	 */
	private void setMapViewStyleUrl(String styleUrl)
	{
		_cachedStyleUrl = styleUrl;
		PersistentMapState pstate = TrackStorePreferences.getInstance().getPersistentMapState();
		if (_cachedStyleUrl != null && _cachedStyleUrl.equals("") == false)
			pstate.setStyleUrl(_cachedStyleUrl);
		boolean need_decrypt = isStyleUrlEncrypted(styleUrl);
		_mapView.setStyleUrl(styleUrl, need_decrypt);
	}
	
	private void setSavedStyleUrl()
	{
		String baseMapSourceKey = TrackStorePreferences.getInstance().getBaseMapSourceKey();
		BaseMapSources basemapsources = BaseMapSources.getInstance();
		String mapParamzUrl = basemapsources.getStyleUrl(baseMapSourceKey); 
		setMapViewStyleUrl(mapParamzUrl);
	}
	
	/**
	 * Units are synced first, then sources are staged and committed in one step, then the style
	 * URL is set and the highlight polygon control is matched to its preference.
	 */
	void setStyleRegular()
	{
		MGLMapHelper.syncHDLUnits(_mapView);
		setUpParsedSourceUpdateRegular();
		_mapView.commitTmpParsedSourceUpdate();
		setSavedStyleUrl();
		addOrRemoveHighlightPolygonControl();
	}

    public void setLonLatZoomDirection(double lon, double lat, double zoom, double direction)
    {
		moveMapToLonLat(lon, lat);
		_mapView.setZoomLevel(zoom);
		_mapView.setDirection(direction);
    }
    
	public void restartMap()
	{
		setStyleRegular();
	}
	/**
	 * Restores zoom, centre and direction from saved state on every resume, while the style is
	 * applied only on the first call.
	 */
	private void restorePersistentMapState()
	{
		TrackStorePreferences tPrefs = TrackStorePreferences.getInstance();
		
		PersistentMapState pstate = tPrefs.getPersistentMapState();

		_mapView.setZoomLevel(pstate.getZoom());
		double latitude = pstate.getLatitude();
		double longitude = pstate.getLongitude();
		LatLng coord = new LatLng(latitude, longitude);
		_mapView.setCenterCoordinate(coord);
		double direction = pstate.getDirection();
		_mapView.setDirection(direction);
		
		// the style is set only once
		if (_styleSet == false)
		{
			setStyleRegular();
			_styleSet = true;
		}
		
	}

	/**
	 * Reads the live camera and writes it to the persistent state, then saves it; called from
	 * OnActivityPause.
	 */
	private void savePersistentMapState()
	{
		TrackStorePreferences tPrefs = TrackStorePreferences.getInstance();
		PersistentMapState pstate = tPrefs.getPersistentMapState();

		LatLng coord = _mapView.getCenterCoordinate();

		pstate.setLongitude(coord.getLongitude());
		pstate.setLatitude(coord.getLatitude());
		pstate.setZoom(_mapView.getZoomLevel());
		pstate.setDirection(_mapView.getDirection());
		tPrefs.savePersistentMapState();
	}
	
	/**
	 * Static because it runs in the constructor on the freshly created MapView before it is added
	 * to the layout.
	 */
	private static void setUpMbglCoreForNauticalStyle(MapView mapV)
	{
		mapV.setUpNauticalFonts();
		mapV.setTopDirForFiles(TrackStorePreferences.getInstance().getTopDirForMGLMapFiles());
	}
	
	/**
	 * Longer crosshairs mark the point where new route points go; invalidate forces the view to
	 * redraw with the new length.
	 */
	void setUpRouteEditing(boolean editing)
	{
		if (editing)
			_centerCrossHairs.setLongerCrossHairs(true);
		else
			_centerCrossHairs.setLongerCrossHairs(false);
		_centerCrossHairs.invalidate();
	}
	
	/**
	 * Saves the camera after pausing the MapView and then pauses the objects-nearby controller.
	 */
	void OnActivityPause()
	{
		_mapView.onPause();
		savePersistentMapState();
		_objectsNearbyController.OnActivityPause();
	}
	
	void OnActivityResume()
	{
		restorePersistentMapState();
	}

	void clearFlatPOIsAction()
	{
		if (_flatPoiListIterController != null)
		{
			_flatPoiListIterController.removeUIElementsFromMap();
			_flatPoiListIterController = null;
		}
	}
	
	PoiIteratorOverlayViewController getFlatPoiListIterController()
	{
		return _flatPoiListIterController;
	}
	
	/**
	 * Any previous POI list is removed before the new one is shown, so at most one flat POI
	 * overlay exists.
	 */
	void showFlatPOIsAction(PoiCollection poiList)
	{
		clearFlatPOIsAction();
        _flatPoiListIterController  = new PoiIteratorOverlayViewController (this, 
        		poiList, _poiIterController);
        _flatPoiListIterController.addUIElementsToMap();
        enableClearControl(true);
	}
	
	/**
	 * The holder stays visible while it has at least one child; removeViewFromTop hides it again
	 * when the last one is removed.
	 */
	public void addViewOnTop(View view, LinearLayout.LayoutParams lParams)
	{
		_dynamicViewHolder.addView(view, lParams);
		_dynamicViewHolder.setVisibility(VISIBLE);
    }

	public void removeViewFromTop(View view)
	{
		_dynamicViewHolder.removeView(view);
		if (_dynamicViewHolder.getChildCount() == 0)
			_dynamicViewHolder.setVisibility(GONE);
    }

	/**
	 * A second call while an overlay exists is ignored; clearStationOverlay must run before a new
	 * list can be shown.
	 */
	void setStationList(Vector stations)
	{
		if (_stationOverlay != null)
			return;
		_stationOverlay = new StationEntryOverlayManager(this, stations);
		_stationOverlay.addUIElementsToMap();
		enableClearControl(true);
	}
	
	void clearStationOverlay()
	{
		if(_stationOverlay != null)
		{
			_stationOverlay.removeUIElementsFromMap();
			_stationOverlay = null;
		}
	}
	
	/**
	 * Returns false when network maps are allowed. Otherwise shows the offline dialog with a
	 * message chosen by the disable reason (0 selects the lite-version text) and returns true,
	 * which callers use to force file-only sources.
	 */
	boolean giveForcedOfflineModeMessage()
	{
		SubscrDb.AllowNetworkMapResult allowNetwork = SubscrDb.getInstance().getAllowNetworkMap(null);
	    if (allowNetwork.allowed)
		return false;
	    String disableReason = "";
	    if (allowNetwork.disableReason == 0)
	    {
	    	disableReason = "You are using lite version of the app. The app will "+
	    			"only use data previously downloaded or cached. To enable network access "+
	    			"or new downloads, please upgrade.";
	    }
	    else
	    {
	    	disableReason = "The app will "+
	    			"only use data previously downloaded or cached. To enable network access "+
	    			"or new downloads, please upgrade.";
	    	
	    }
	    String title = "Strict Offline Mode";
	    String posButtonText = "Update";
	    String negButtonText = "Cancel";
	    ActivityWithBuiltInDialogs _mainActivity = (ActivityWithBuiltInDialogs) this.getContext();
	    
	    DialogInterface.OnClickListener dpb = new LaunchBrowserOrInApp(_mainActivity);
	    
	    _mainActivity.prepareCustomAskDialog(title, disableReason, posButtonText, negButtonText, dpb, null);
		// Dialog id 2 is the one LaunchBrowserOrInApp removes before opening the purchase flow.
		_mainActivity.showDialog(2);
	    return true;
	}

    /**
     * Positive-button handler for the offline dialog: it removes managed dialog 2, ignoring any
     * exception from that, then opens the purchase flow.
     */
    static class LaunchBrowserOrInApp implements DialogInterface.OnClickListener
    {
    	ActivityWithBuiltInDialogs _activity;
    	LaunchBrowserOrInApp(ActivityWithBuiltInDialogs activity)
    	{
    		_activity = activity;
    	}
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
        	try {
				_activity.removeManagedDialog(2);
			} catch(Exception whoCares) {}
        	MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity); 
    	}
    	
    }

    public void setZoomControlsVisibility(boolean visible)
    {
    	if (visible)
    	{
    		_zoomControls.setVisibility(VISIBLE);
    	}
    	else
    	{
    		_zoomControls.setVisibility(GONE);
    	}
    }
    
    /**
     * Bearings within 0.01 of zero hide the view instead of rotating it, e.g. 0.005 hides the
     * compass while 15 shows it turned 15 degrees.
     */
    private void rotateImageView(ImageView view, float direction)
    {
    	if ( Math.abs(direction) <= 0.01)
    	{
    		view.setVisibility(INVISIBLE);
    		return;
    	}	
    	view.setVisibility(VISIBLE);
        view.setRotation(direction);
    }
    
    /**
     * Creates the animation controller on first use; entries accumulate until clearPlayTracks
     * discards the controller.
     */
    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry resource)
	{
		if (_playTrackController == null)
		{
			_playTrackController = new PlayAnimationOverlayViewController(this);
		}
		_playTrackController.addTrackStoreEntryToAnimate(resource);
    }
    
    /**
     * Does nothing before any entry has been added, since the controller only exists after
     * addTrackStoreEntryToAnimate.
     */
    public void startAnimation()
    {
    	if (_playTrackController != null)
    	{
    		_playTrackController.startAnimation();
    		enableClearControl(true);
    	}
    }
    
    void clearPlayTracks()
    {
    	if (_playTrackController != null)
    	{
    		_playTrackController.clearAction();
    		_playTrackController = null;
    	}
    }
    
    public MapView getMapView()
    {
        return _mapView;
    }


    /**
     * The stored level is read when sources are next staged, so the grid only changes after the
     * next style setup; disabling with -1 also resets the minimum zoom preference to 0 once the
     * map is ready.
     */
    void setEnableGridSource(int gridLevel)
    {
    	_gridLevel = gridLevel;
    	if (_gridLevel == -1)
    	{
    		_mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                	mapboxMap.setMinZoomPreference(0.0); 
                }
            });
    	}
    }

}
