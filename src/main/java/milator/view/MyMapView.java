/*
 * Renders a tiled Mercator map as an Android View, along with a track trail, an assisted route,
 * POI sets, an editable route, overlay layers and an optional chart underlay. It also turns touch,
 * trackball and D-pad input into panning, zooming and tap selection. setViewParamsAndTileProvider
 * builds the shared MapDrawContext (_mdc) and the MercatorMapProvider that all drawing and hit
 * testing go through. Until it is called after construction or reinit, both are null. onDraw first
 * sizes the view rectangle, then paints under a canvas scale and rotation about the screen centre,
 * then paints bubble and location items untransformed. POI loads run on a background thread and
 * come back through poiDbOperResult, which moves the result onto the UI thread.
 */
package milator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.map.MercatorMapProvider;
import milator.map.PoiCreateInfo;
import milator.map.PoiDrawInfo;
import milator.map.TileNumAndPriorityHelper;
import milator.map.TileProvider;
import milator.map.TileProviderListener;
import milator.map.TrackAnimationRenderer;
import milator.map.TrackAnimator;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.HeadingCalculator;
import milator.tracker.TrackManager;

public class MyMapView extends View 
                       implements TileProviderListener, TrackAnimationRenderer, CancellablePoiDbOperListener
{
    // Constants
    private static final short POI_CREATE_CLICK_EPSA = 50; // tight limits for POI selection. 2*EPSA square around choice will be "clicked"

    /**
     * Classic detector for scrolls, taps and double taps; onTouchEvent consults it only after the
     * versioned detector has declined the event.
     */
    GestureDetector _gestureDetector;
    /**
     * Built with the same listener as _gestureDetector and checked first in onTouchEvent, so pinch
     * gestures reach onScale.
     */
    VersionedGestureDetector _versionedGestureDetector;

    static private final int s_globalMinZoom = 4;
    /**
     * Zoom ceiling used by zoomIn, combined with the map's own maximum through Math.max, so the
     * reachable ceiling is never below 18.
     */
    static private final int s_globalMaxZoom = 18;

    /**
     * When true, zoomOut may step below the map's minimum zoom, but only while the provider
     * reports the centre tile available at the lower zoom.
     */
    private static final boolean ALLOW_ZOOMOUT_BELOW_MINZOOM = true; // allow zooming out below the min zoom level of the map view

    /**
     * Wraps the tile provider passed to setViewParamsAndTileProvider; reinit nulls it, and every
     * draw, pan, zoom and hit test goes through it.
     */
    MapProvider _mapProvider;

    /**
     * Read once from the paint's text size in staticInit; it becomes the baseline y of the
     * attribute text, so the text sits just inside the top edge.
     */
    private float _textPaintHeight; // the height of text paint (used when painting the animated object)
    private Paint _textPaint;
    /**
     * Supplies min/max zoom and the map extent; changeCurrentMap can swap it when loaded POIs
     * belong to another map.
     */
    MapViewParams _viewParams;
    /**
     * Shared drawing state (centre, zoom, rotation angle, density scale, screen rectangle, current
     * location, canvas), passed to the provider, layers and animator.
     */
    MapDrawContext _mdc;
    
    /**
     * With 0.2, onScale zooms out at a span factor of 0.8 or less and zooms in at 1.2 or more;
     * anything between is ignored.
     */
    private static final float SCALE_THRESH_DELTA = 0.2f;

    /**
     * Receives speed and heading feedback on each location update.
     */
    private MapViewLayout _parentView;

    /**
     * Opaque ARGB colour shared by the assisted route and the route being edited.
     */
    private static final int AUGMENTED_ROUTE_COLOR = 0xff4b0082;
    private static int  TRAIL_COLOR = 0xff330000;

    /**
     * Milliseconds between runs of the TrackAnimator on its Timer thread.
     */
    private static int ANIMATION_PERIOD = 20;
    /**
     * Starting animation point at (-120, -120), which keeps the ball bitmap off screen until the
     * first setAnimatePoint.
     */
    private static int OUTSIDE_SCREEN_COORDS = -120;

    /**
     * Non-null enables drawing of the assisted route, tap hits on it, and POI stepping even when
     * no POI mode is on.
     */
    private RouteAugmentedWithAssistance _augmentedRoute = null;
    /**
     * Key of the current map; map POIs are reused only when their collection key equals it, and it
     * is sent to the POI loader.
     */
    private String                       _mapKey;
    private String                       _viewName;
    /**
     * Trail drawn (with its POIs) whenever no animation is running; its POIs can be bubbled by a
     * tap.
     */
    private EdgeUniqueTrack              _ut;

    /**
     * While true, onDraw paints the moving ball instead of the trail; the synchronized
     * start/finish methods set and clear it.
     */
    private boolean _animateMode = false;
    Bitmap _animateObject = null;
    /**
     * Timer that runs the animator at a fixed rate; finishAnimation cancels it.
     */
    Timer _animationId = null;
    /**
     * Written by setAnimatePoint, which the animator calls from its timer thread, then read by
     * onDraw on the UI thread.
     */
    private CanvasPoint _currPoint = null;
    private String _currPointAttrs = null;

    /**
     * Created lazily by the first addTrackStoreEntryToAnimate and discarded by finishAnimation, so
     * entries added afterwards start a new animator.
     */
    private TrackAnimator _animator = null;
    /**
     * Created lazily by getPoiDrawInfo; methods that only query or clear it test for null directly
     * so that they do not create it.
     */
    private PoiDrawInfo   _poiDrawInfo = null;

    /**
     * Created lazily; setupAutoRotation resets it when auto-rotation is turned on.
     */
    private HeadingCalculator _headingComputer = null;
    
    /**
     * Single static matrix, reset and rebuilt on every getRotationMatrix call, so a returned
     * matrix is only valid until the next call on any instance.
     */
    private static Matrix _rotationMatrix = null;

    /**
     * Supplied by setupAutoFollow; panning while location following is on re-enables its button.
     */
    private MyLocButtonHelper _mylocHelper = null;

    /**
     * Scratch pair for getCoordinatesWithRespectToRotatedAxis, so the method allocates nothing per
     * call.
     */
    private float  [] _tmp2floats = new float[2];

    /**
     * When true, onDraw draws only search results (set 2) and skips the map POI and way point
     * sets; a tap in this mode is always consumed.
     */
    private  boolean _searchViewMode;
    private  boolean  _wayPointViewMode;
    private  boolean _poiViewMode;
    /**
     * State of the two-tap point pick: _state 0 waits for the first tap, 1 means a screen point is
     * pinned and waits for confirmation.
     */
    private PoiCreateInfo _poiCreateInfo;

    /**
     * Preferences singleton; gives the D-pad movement sensitivity.
     */
    private TrackStorePreferences  _prefs;
    
    /**
     * Tap hit testing on the edited route needs this flag and a non-null route; drawing needs only
     * the route.
     */
    private boolean        _routeEditingMode = false;
    private EditableRoute  _routeBeingEdited = null;
    
    /**
     * While its view is visible, the next single tap only hides it, and moves and zooms are
     * forwarded to it.
     */
    private BubbleViewController _bubbleViewController = null;
    
    /**
     * Also supplies the editor mode passed to the provider when the edited route is drawn.
     */
    private RouteCreationController _routeEditingController = null;     // callback object for tapping on various editable elements

    /**
     * Overlay layers are drawn in insertion order and hit tested in reverse, so the last added
     * layer, drawn on top, gets the first chance at a tap.
     */
    private Vector/*<OverlayLayer>*/ _layers = null;
    
    /**
     * Scratch pair for getLatLonFromPixel.
     */
    private float[] _tmpscreencoords = new float[2];
    
    /**
     * Scratch pair for getScreenCoordinates.
     */
    float [] _2tmpfloats = new float[2]; // for getScreenCoordinates

    /**
     * Static scratch rectangle that setupViewRectangle maps through the inverse matrix.
     */
    static private RectF _rect = new RectF();
    
    /**
     * Created once by setUpUnderlyingChartLayer and then drawn under the map each frame;
     * setOpacity has effect only while it exists.
     */
    private ChartUnderlayLayer _chartUnderlayLayer = null;
    
    /**
     * Opacity handed to the provider when the underlay is first created.
     */
    public static int DEFAULT_OPACITY = 192;
    
    /**
     * Zoom level given to both POI loader operations.
     */
    private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 18;
    /**
     * Controllers told about every move, zoom and rotation, visited from last to first.
     */
    private Vector _overlayViewControllers = null;
    
    /**
     * Click listener for zoom buttons; the direction is fixed at construction and each click calls
     * zoomIn or zoomOut once.
     */
    static public class ZoomControlListener implements View.OnClickListener
    {
        public ZoomControlListener(boolean zoomin, MyMapView mapView)
        { 
            _zoomin = zoomin;
            _mapView = mapView;
        }

        @Override
        public void onClick(View v) {
            if (_zoomin)
            {
                _mapView.zoomIn();
            }
            else
            {
                _mapView.zoomOut();
            }
        }

        boolean _zoomin;
        MyMapView _mapView;
    }

    /**
     * Shared by both detectors: scroll pans, a confirmed single tap selects, a double tap zooms
     * in, and a pinch steps zoom once for each threshold crossing.
     */
    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener
                                          implements VersionedGestureDetector.OnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // distanceX/Y are the movement since the previous scroll callback, passed on as pixel
            // deltas for the map centre.
            return handleMovementForTouch(distanceX, distanceY, false);
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return selectAction(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            zoomIn();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes ACTION_DOWN, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) 
        {
            // A fling is consumed but adds no momentum; the map stops where the last scroll left
            // it.
            return true;
        }

        @Override
        public boolean onScale(float spanFactor) {
            // Example: 0.75 is at most 0.8, so zoom out; 1.25 is at least 1.2, so zoom in; 1.1
            // returns false and changes nothing.
            if (spanFactor <= 1.0f - SCALE_THRESH_DELTA)
            {
                zoomOut();
                return true;
            }
            else if (spanFactor >= 1.0f + SCALE_THRESH_DELTA)
            {
                zoomIn();
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Runs the one-time setup and then clears map state; the view cannot draw a map until
     * setViewParamsAndTileProvider supplies the params and tiles.
     */
    public MyMapView(Context context, MapViewLayout parentView)
    {
        super(context);
        _parentView = parentView;
        staticInit(context);
        reinit();
    }
    /**
     * One-time setup of the gesture detectors, focus, background colour, the animation text paint,
     * the point-pick state and preferences.
     */
    private void staticInit(Context context)
    {
        GestureDetectorListener gdl = new GestureDetectorListener();
        _gestureDetector = new GestureDetector(gdl);

        // The view must be focusable to receive the D-pad key events handled in onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);

        setBackgroundColor(0xffc8ccd4);
        _textPaint = new Paint();
        _textPaint.setColor(Color.RED);
        _textPaint.setAntiAlias(true);
        _textPaint.setTextAlign(Paint.Align.LEFT);
        _textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        _textPaintHeight = _textPaint.getTextSize(); // text paint height used in Animation.

        _poiCreateInfo = new PoiCreateInfo();
        
        _prefs = TrackStorePreferences.getInstance();

        _versionedGestureDetector = VersionedGestureDetector.newInstance(context, gdl);
    }
    /**
     * Drops map-specific state and modes and re-initialises the point-pick state; overlay layers,
     * controllers, the assisted route and any animation are left as they are.
     */
    public void reinit()
    {
        _mdc = null;
        _mapProvider = null;
        _viewParams = null;
        _ut = null;
        _searchViewMode = false;
        _wayPointViewMode = false;     
        _poiViewMode = false;
        _poiDrawInfo = null;
        _mapKey = null;
        _viewName = null;
        
        _poiCreateInfo.init();
    }
    /**
     * Starts a new draw context centred on the view params centre at their minimum zoom, sized to
     * the current view. onDraw re-derives the rectangle each frame, so a zero size here is
     * harmless. The view registers as tile listener so asynchronous tile loads trigger repaints.
     */
    public void setViewParamsAndTileProvider(MapViewParams viewParams, 
                                             TileProvider tileProvider,
                                             boolean     chartUnderlayLayer)
    {
        _viewParams = viewParams;
        _mdc = new MapDrawContext(null,
                                  viewParams.getMapCenter(),
                                  _viewParams.getMinZoomLevel(), 
                                  0, 0, 
                                  getWidth(), getHeight(),
                                  DeviceContext.getDensityScaleFactor());

        _mapProvider = new MercatorMapProvider(tileProvider);

        tileProvider.setTileProviderListener(this);
        // An existing trail is emptied and re-zoomed to the zoom suggested for this map's minimum
        // zoom.
        if (_ut != null)
        {
            _ut.clear();
            int zoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(_viewParams.getMinZoomLevel());
            _ut.setZoom(zoom);
        }
        
        // The underlay is only ever created here; a later call with false leaves an existing one
        // in place.
        if (chartUnderlayLayer)
        {
            setUpUnderlyingChartLayer();
        }
    }
    public void setRegionName(String mapKey, String viewName)
    {
        _mapKey = mapKey;        
        _viewName = viewName;
    }
    /**
     * Swaps only the params; centre and zoom in _mdc stay as they were.
     */
    private void setViewParams(MapViewParams viewParams)
    {
        _viewParams = viewParams;
    }
    public MapViewParams getMapViewParams()
    {
        return _viewParams;
    }
    public MapDrawContext getMapDrawContext()
    {
        return _mdc;
    }
    MapProvider getMapProvider()
    {
        return _mapProvider;
    }
    public String getViewName()
    {
        return _viewName;
    }

    // Sets up the view rectangle of the draw context. When the map is rotated, the rectangle
    // encompassing the rotated view is used.
    private void setupViewRectangle()
    {
        // When rotated, the view rectangle is mapped through the inverse matrix and its bounding
        // box becomes the draw area, so tiles cover the corners that rotation exposes. Example at
        // density 1: a 480x800 view turned 90 degrees about (240,400) yields x -160..640, y
        // 160..640.
        int endx = getWidth();
        int endy = getHeight();

        boolean rotated = (_mdc.rotationAngle != 0.0f);
        
        // The tile helper is sized from the raw view dimensions before any rotation adjustment.
        TileNumAndPriorityHelper.setUpTileNum(endx, endy);
        if (!rotated)
        {
            _mdc.setupViewRectangle(0, 0,
                                    endx, endy);
        }
        else
        {
            // This first call sets the screen corners that getRotationMatrix reads for its pivot;
            // the second call then replaces them with the bounding box. Both boxes share one
            // centre, so the pivot is unchanged.
            _mdc.setupViewRectangle(0, 0, 
                                    endx, endy);
            
            _rect.top = 0.0f; 
            _rect.left = 0.0f;
            _rect.bottom = endy;
            _rect.right = endx;
            getRotationMatrix(true).mapRect(_rect);
            // _rect is the encompassing rectangle 
            _mdc.setupViewRectangle((int) _rect.left, (int) _rect.top, (int) _rect.right, (int) _rect.bottom);
        }
    }
    /**
     * True only while location following is on, the realtime track has at least one point, and
     * course-up is not disabled in preferences.
     */
    private boolean getDrawPredictedPath()
    {
        if (TrackManager.getFollowLocationOn())
        {
            EdgeUniqueTrack track = TrackManager.getRealtimeEdgeUniqueTrack();
            if (track != null && track.getSize() > 0)
            {
                if (!TrackStorePreferences.getInstance().getCourseUpDisabled())
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    @Override public void onDraw(Canvas canvas) {

        boolean rotated = false;
        boolean scaled = false;
        boolean transformCanvas = false;
        // First phase, under the canvas transform: underlay, map, assisted route, then ball or
        // trail and its POIs, POI sets, the pick marker, the edited route and overlay layers, each
        // painting over the earlier ones.
        try 
        {
            setupViewRectangle();
            
            rotated = (_mdc.rotationAngle != 0.0f);
            scaled = _mdc.densityScaleFactor != 1.0f;
            transformCanvas = rotated || scaled;

            // Scale and rotation pivot on the centre of the current screen rectangle, which
            // getRotationMatrix also uses, so drawn positions and hit-test inverses agree.
            if (transformCanvas)
            {
                canvas.save();
                int tlx = _mdc.screentlx;
                int tly = _mdc.screently;
                int brx = _mdc.screenbrx, bry = _mdc.screenbry;
                int centerx = (tlx + brx) / 2;
                int centery = (tly + bry) / 2;
                if (scaled)
                {
                    float scale = _mdc.densityScaleFactor;
                    // Scaling is applied before rotation, giving the canvas the same matrix that
                    // getRotationMatrix(false) builds.
                    canvas.scale(scale, scale, centerx, centery);
                }                           

                if (rotated)
                {
                    canvas.rotate(_mdc.rotationAngle, centerx, centery);                            
                }

            }
            // in case _mapProvider needs to use it.
            _mdc.setCanvas(canvas);
            drawUnderlyingChartLayerIfNecessary();
            
            // Before setup _mapProvider is null, so this throws; the catch below swallows it and
            // the frame shows only the background colour.
            _mapProvider.drawMap(_mdc);
            
            if (_augmentedRoute != null)
            {
                drawAugmentedRoute();
            }
            
            // While animating, the trail and its POIs are not drawn at all.
            if (_animateMode)
            {
                paintAnimatedObject(canvas);
            }
            else if (_ut != null)
            {
                _mapProvider.drawTrail(_mdc, _viewParams, _ut, TRAIL_COLOR, false);
                PoiCollection uniqueTrackPois = _ut.getPois();
                if (uniqueTrackPois != null && uniqueTrackPois.getSize() > 0)
                {
                    int index = uniqueTrackPois.getSize();
                    // Draws indices 0 through size-1, meaning every trail POI.
                    _mapProvider.drawPoiCollection(_mdc, uniqueTrackPois, 0, index - 1, -1);
                }
            }
            
            // The last argument picks the POI set: 2 search results, 1 map POIs, 0 way points; map
            // POIs and way points can both be drawn in one frame.
            if (_searchViewMode)
            {
                _mapProvider.drawPois(getPoiDrawInfo(), _mdc, (short) 2);
            }
            else
            {
                if (_poiViewMode)
                {
                    _mapProvider.drawPois(getPoiDrawInfo(), _mdc, (short) 1);
                }
                if (_wayPointViewMode)
                {
                    _mapProvider.drawPois(getPoiDrawInfo(), _mdc, (short) 0);
                }
            } 
            if (_poiCreateInfo._selectPoiOnMap)
            {
                _mapProvider.paintPoiCreateInfo(_mdc, _poiCreateInfo);
            }

            if (_routeBeingEdited != null)
            {
                // Needs _routeEditingController whenever a route is being edited; if it is null,
                // the exception ends this phase early, skipping overlay layers.
                _mapProvider.drawEditableRoute(_mdc, _viewParams, _routeBeingEdited, AUGMENTED_ROUTE_COLOR, _routeEditingController.getEditorMode());
            }

            if (_layers != null && _layers.size() > 0)
            {
                drawOverlayLayers();
            }
            
        } // clean up in the finally below
        catch (Exception e)            
        {
        }
        finally
        {
            // save() ran only if transformCanvas was already set when any exception hit, so
            // restore is paired exactly with it and the next phase gets an untransformed canvas.
            if (transformCanvas && canvas != null)
            {
                canvas.restore();
            }
        }
        // Draw items that do not need to be transformed (because they inherently are dealing with
        // rotation angles, etc.)
        try
        {
            // Second phase on the plain canvas; the forward matrix is passed so the provider can
            // position items itself while keeping their own orientation.
            Matrix m = transformCanvas ? getRotationMatrix(false) : null;

            // do here, so that the bubble is placed on top of stuff
            // but has to get the matrix here.
            if (_poiDrawInfo != null)
            {
                // Drawn after all map content so the bubble sits on top.
                _mapProvider.drawPoiBubble(_poiDrawInfo, _mdc, _augmentedRoute, _ut, m);
            }
            _mapProvider.drawCurrentLocation(_mdc, m, getDrawPredictedPath());
            _mapProvider.drawCenterCircle(_mdc, _routeEditingMode);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Assist points are loaded into PoiDrawInfo as set 3, the set that queryMapIndex 3 addresses
     * in the POI stepping methods; null clears them.
     */
    public void setUpAugmentedRoute(RouteAugmentedWithAssistance route, int featuredTrackId)
    {
        _augmentedRoute = route;
        if (route != null)
        {
            PoiCollection pois = route.getRouteAssistPoints();
            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
            poiDrawInfo.init(pois, featuredTrackId, (short) 3);
        }
        else
        {
            getPoiDrawInfo().clearAssistPoints();
        }
    }
    private void drawAugmentedRoute()
    {
        _mapProvider.drawAugmentedRoute(_mdc, _viewParams, _augmentedRoute, AUGMENTED_ROUTE_COLOR);
    }

    private void paintAnimatedObject(Canvas canvas)
    {   
        // The bitmap's top-left corner sits at the current point, and the attribute text at x 0
        // with its baseline one text height down.
        canvas.drawBitmap(_animateObject, _currPoint.X, _currPoint.Y, null);   

        // draw text attr like current speed next to the point. 
        canvas.drawText(_currPointAttrs, 0 ,_textPaintHeight, _textPaint);
    }

    public EdgeUniqueTrack getUniqueTrack()
    {
        return _ut;
    }

    /**
     * Replaces the trail outright; passing null removes it from drawing and tap handling.
     */
    public void addUniqueTrack(EdgeUniqueTrack track)
    {		
        _ut = track;
    }

    /**
     * Do the minimum necessary and actual layout is done at the next onDraw
     * So invalidate is enough.
     */
    public void drawTracks()
    {
        // postInvalidate may be called from any thread; layout and drawing happen in the next
        // onDraw.
        postInvalidate();
    }       	
    
    @Override
    public void changeMapCenter(GridPosition mapCenter)
    {
        // Only moves the centre; the caller must trigger a redraw.
        _mdc.setMapCenter(mapCenter);
    }
    public WGS84Position getMapCenter()
    {
        WGS84Position pos = _mdc.getMapCenter().getAsWGS84Position();
        return pos;
    }
    
    public void changeMapCenter(CanvasPoint canvasPoint, int zoom)
    {
        _mdc.setMapCenter(canvasPoint, zoom);

    }
    /**
     * A non-null position also recentres the map; null clears the current location and keeps the
     * centre.
     */
    public void setCurrentLocation(GridPosition pos)
    {
        if (pos != null)
        {
            _mdc.setMapCenter(pos);
        }
        _mdc.setCurrLocation(pos);	
    }

    /**
     * A null location is ignored; otherwise auto-rotation is always requested, with centring left
     * to the caller.
     */
    public void setCurrentLocationWithConditionalCenterUpdate(Location loc, boolean centerOnLocation)
    {
        if (loc != null)
        {
            setCurrentLocationWithAutoRotation(loc.getLatitude(), loc.getLongitude(), loc.getSpeed(),
                                               true, centerOnLocation);
        }
    }
    
    private void rotateMap(float angle)
    {
        _mdc.setAngleRotation(angle);
        handleRotationOverlayViewControllers();
    }
    
    /**
     * The heading comes from successive fixes and goes to the parent view. With course-up enabled
     * and a positive heading the map turns the opposite way, so 90 rotates the map by -90 degrees;
     * a heading of 0 keeps the previous rotation. No redraw is requested here.
     */
    public void setCurrentLocationWithAutoRotation(double lat, double lon, double speed, 
                                                   boolean autoRotate, boolean centerOnLocation)
    {
        boolean courseUpDisabled = TrackStorePreferences.getInstance().getCourseUpDisabled();

        GridPosition pos = new WGS84Position(lat, lon);
        HeadingCalculator calculator = getHeadingCalculator();
        
        // Coordinates are narrowed to float for the heading calculation.
        float rotationAngle = calculator.getHeading((float) lat, (float) lon);        
        _parentView.setSpeedFeedbackView(speed, rotationAngle, true);

        if (rotationAngle > 0 && autoRotate)
        {
        	if (!courseUpDisabled)
        	{
        		rotateMap(-rotationAngle);
        	}
        }
       
        _mdc.setCurrLocation(pos);	
        if (centerOnLocation)
        {
            _mdc.setMapCenter(pos);
        }
        	
    }

    /**
     * Event coordinates have already been remapped in dispatchTouchEvent, so both detectors see
     * positions in the unrotated, unscaled map frame.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // check for scale
        if (_versionedGestureDetector != null && _versionedGestureDetector.onTouchEvent(event))
        {
            return true;
        }
        else if (_gestureDetector.onTouchEvent(event))
        {
            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Direction codes: 1 north, 2 south, 4 east, 8 west, the same codes deltaToDirection
        // produces; any other key returns false without moving.
        int dir = -1;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                dir = 1; // north
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                dir = 4; // east
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                dir = 2; // south
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                dir = 8; // west
                break;
            }
            default:
            {
                return false;
            }
        }

        if (dir != -1)
        {
            int sensitivity = _prefs.getMoveSensitivity();
            // Movement is computed by the provider from the direction and the sensitivity
            // preference; moveToNewCenter returns true, so D-pad arrows are consumed.
            boolean moved = handleMovement(dir, sensitivity);		
            if (moved) 
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else 
        {
            return super.onKeyDown(keyCode,  event);
        }
    }

    @Override
    public void tileLoadedAsynchronously(int zoom, int tilex, int tiley)
    {
        // Tile callbacks can arrive off the UI thread, hence postInvalidate.
        postInvalidate();
    }
    /**
     * Recentres, re-shows the my-location button if following is on, queues a redraw, and returns
     * true.
     */
    private boolean moveToNewCenter(GridPosition newCenter)
    {       
        _mdc.setMapCenter(newCenter);
        showMyLocButtonConditionally();
        postInvalidate();
        return true;
    }
    private  boolean handleMovement(int dir, int sensitivity)
    {
        // Here the bubble controller is told of the move before the centre changes; the touch path
        // tells it afterwards.
        GridPosition newCenter = _mapProvider.getCenterPositionWhenMoving(_mdc, dir, sensitivity);
        handleMovementForBubbleView();
        boolean result =  moveToNewCenter(newCenter);         
        handleMoveOverlayViewControllers(true);
        return result;
    }
    /**
     * Picks the dominant axis and needs at least one pixel on it. Example: (3, -10) gives 1
     * (north); (12, 5) gives 4 (east); (0.5, 0.2) gives -1.
     */
    private int deltaToDirection(float deltax, float deltay)
    {
        int dir = -1;
        float absx = Math.abs(deltax);
        float absy = Math.abs(deltay);
        if (absy > absx) 
        {
            if (absy >= 1.0f)
            {
                dir = deltay > 0 ? 2 : 1; // south : north
            }
        } 
        else
        {
            if (absx >= 1.0f)
            {
                dir = deltax > 0 ? 4 : 8; // east : west
            }
        }
        return dir;
    }

    private boolean handleMovementForTouch(float deltax, float deltay, boolean touchDriven)
    {
        // Deltas are truncated to whole pixels; a 2.7-pixel scroll step moves 2 pixels, and the
        // fractions are not carried over.
        GridPosition newCenter = _mapProvider.getCenterPositionWith2DMovement(_mdc, (int) deltax, (int) deltay);
        boolean result = moveToNewCenter(newCenter);
        handleMovementForBubbleView();
        handleMoveOverlayViewControllers(true);
        return result;
    }

    /**
     * Tap priority: a visible bubble controller is hidden, then point-pick mode, then an early
     * exit when nothing is selectable, then hit tests; a tap hitting nothing clears the current
     * bubble.
     */
    private boolean selectAction(MotionEvent e)
    {

        if (handleSingleTopForBubbleView())
        {
            return true;
        }
        
        if (_poiCreateInfo._selectPoiOnMap)
        {
            // PENDING: Current location support. 
            // Currently if you tap on current location you end up creating a POI at that location.
            
            handleClickInPoiEntryMode((int) e.getX(), (int) e.getY(), _poiCreateInfo, true);
            return true;
        }

        // With no mode, location, route, trail POI or layer to hit, the tap is left unhandled.
        if (!_poiViewMode && !_wayPointViewMode && !_searchViewMode && _mdc.currLocation == null
                && _augmentedRoute == null && !_routeEditingMode
                && (_ut == null || !_ut.hasPois()) && _layers == null)
        {
            return false;
        }

        if (!handleClickInPoiWayPointViewMode((int) e.getX(), (int) e.getY()))
        {
            if (_poiDrawInfo != null && _poiDrawInfo.hasSomethingToBubble())
            {
            	// a tap on nothing clears the current bubble
            	_poiDrawInfo.setNothingToBubble();
            	invalidate();
            	return true;
            }
        }
        
        return false;
    }
    /**
     * Output pair from the provider's route hit tests; [1] is -1 when nothing was hit.
     */
    private int[] _2inttmps = new int[2];
    /**
     * Hit tests run in fixed order and the first match wins: overlay layers, edited route,
     * assisted route, trail POIs, current location, search results, way points, map POIs.
     */
    private boolean handleClickInPoiWayPointViewMode(int clickx, int clicky)
    {
        if (_layers != null && _layers.size() > 0)
        {
            if (handleTapForOverlayLayers(clickx, clicky))
            {
                return true;
            }
        }
        
        if (_routeEditingMode && _routeBeingEdited != null)
        {
            // For the edited route, [0] is the point type (0 route point, 1 along-route way point)
            // and [1] its index.
            _mapProvider.getPointClickedOnEditableRoute(_mdc, _routeBeingEdited,
                                                        clickx, clicky, _2inttmps);
            if (_2inttmps[1] != -1)
            { 
                // index = -1 means nothing was tapped
                handleClickOnRouteBeingEdited(_2inttmps[0], _2inttmps[1]);
                return true;
            }
        }
        
        // bubble the tapped point if it is close to the augmented route
        if (_augmentedRoute != null)
        {
            _mapProvider.getPointClickedOnAugmentedRoute(_mdc, _augmentedRoute, clickx, clicky, _2inttmps);
            int routeid = _2inttmps[1];
            if (routeid != -1)
            {
                int routepointindex = _2inttmps[0];
                getPoiDrawInfo().setRouteAssistPointToBubble(routepointindex, routeid);
                invalidate();
                return true;
            }
        }
        
    	// if there are unique track pois, check if one of them was tapped and
    	// bubble it.
		if (_ut!= null && _ut.hasPois())
		{
			PoiCollection utpois = _ut.getPois();
			int index = _mapProvider.findPointToBubble(_mdc, utpois, clickx, clicky);
			if (index != -1)
			{
				getPoiDrawInfo().setUniqueTrackIndexToBubble(index);
				invalidate();
				return true;
			}
		}
		if (_mdc.currLocation != null)
		{
			if (_mapProvider.isCurrentLocationClicked(_mdc, clickx, clicky))
			{
				getPoiDrawInfo().setBubbleCurrLocation(true);
				invalidate();
				return true;
			}
		}

        // In search mode the tap is always consumed, even on a miss, so the way point and POI
        // tests never run and the bubble is not cleared.
        if (_searchViewMode)
        {
            int index = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 2, clickx, clicky);
            if (index != -1)
            {
                _poiDrawInfo.setSearchResultToBubble(index);
                invalidate();
            }
            
            return true;
        }

        if (_wayPointViewMode)
        {
            int index = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 0, clickx, clicky);
            if (index != -1)
            {
                _poiDrawInfo.setIndexToBubble(index);
                invalidate();
                return true;
            }
        }

        if (_poiViewMode)
        {
            int index = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 1, clickx, clicky);
            if (index != -1)
            {
                _poiDrawInfo.setMapIndexToBubble(index);
                invalidate();
                return true;
            }
        }

        return false;
    }


    /**
     * The first tap pins a screen point; a second tap within 50 pixels on both axes confirms the
     * pinned point, not the second tap. Example: pinned (200,300), tap (240,340) has deltas 40 and
     * 40, so it confirms at (200,300); a tap at (260,300) differs by 60 and resets to state 0.
     */
    private void handleClickInPoiEntryMode(int x, int y, PoiCreateInfo poiCreateInfo, boolean checkDelta)
    {
        if (poiCreateInfo._state == 0)
        {
            // nail down the point on the screen
            poiCreateInfo._state = 1;
            poiCreateInfo._xscreen = x;
            poiCreateInfo._yscreen = y;
            invalidate();
        }
        else if (poiCreateInfo._state == 1)
        {
            if (checkDelta)
            {
                int xscreen = poiCreateInfo._xscreen;
                int yscreen = poiCreateInfo._yscreen;


                int deltax = x - xscreen;
                int deltay = y - yscreen;

                if (Math.abs(deltax) > POI_CREATE_CLICK_EPSA || Math.abs(deltay) > POI_CREATE_CLICK_EPSA)
                {
                    // too far from where they clicked. Road to POI creation needs to start over
                    handleEscapeInPoiEntryMode();
                    return;
                }
            }
            // we have a valid point
            GridPosition pos = _mapProvider.pixelCoordsToGridPosition(_mdc, poiCreateInfo._xscreen, poiCreateInfo._yscreen);
            WGS84Position wgs84Pos = pos.getAsWGS84Position();
            double lat = wgs84Pos.getLatitude();
            double lon = wgs84Pos.getLongitude();
            // Pick mode is reset before the navigator is called, so the marker disappears whatever
            // the navigator does.
            resetPoiCreateInfoMode();
            // The context must be a TrackNavigatorActivity; any other context throws
            // ClassCastException here.
            TrackNavigatorActivity ctx = (TrackNavigatorActivity) getContext();
            ctx._trackNavigator.wayPointFromMapSelect((float) lat, (float) lon);
        }
    }

    private boolean handleEscapeInPoiDrawMode()
    {
        if (_poiDrawInfo != null && _poiDrawInfo.hasSomethingToBubble())
        {
            _poiDrawInfo.setNothingToBubble();
            invalidate();
            return true;
        }
        return false;
    }
    private boolean handleEscapeInPoiEntryMode()
    {
        if (_poiCreateInfo._selectPoiOnMap && _poiCreateInfo._state == 1)
        {
            _poiCreateInfo._state = 0;
            this.invalidate();
            return true;
        }
        return false;
    }
    /**
     * Undoes a pinned pick point first, and clears the bubble only if there was none; returns
     * whether anything was undone.
     */
    public boolean handleEscape()
    {
        return handleEscapeInPoiEntryMode() || handleEscapeInPoiDrawMode();
    }

    /**
     * Steps at most one level up to max(map max zoom, 18): a map max of 16 still allows 18, a map
     * max of 20 allows 20. The bubble and overlay controllers are notified even when the zoom did
     * not change.
     */
    public void zoomIn()
    {    	
        // limit the zooming to the actual max data available
        int unDifferentiatedZoom = _mdc.getZoomLevel();
        int minZoom = _viewParams.getMaxZoomLevel();
        int maxZoom = Math.max(minZoom, s_globalMaxZoom);		
        if (unDifferentiatedZoom < maxZoom)
        {
            unDifferentiatedZoom++;
            _mdc.setZoomLevel(unDifferentiatedZoom);
            postInvalidate();

        }    	

        handleZoomForBubbleView();
        handleZoomOverlayViewControllers();
    }

    /**
     * Steps at most one level down per call; below the map minimum each further step needs the
     * provider to confirm that the centre tile exists at the lower zoom.
     */
    public void zoomOut()
    {
        int unDifferentiatedZoom = _mdc.getZoomLevel();
        int minZoom = _viewParams.getMinZoomLevel();

        if (unDifferentiatedZoom > minZoom)
        {
            unDifferentiatedZoom--;
            _mdc.setZoomLevel(unDifferentiatedZoom);
            postInvalidate();
        }            
        else if (ALLOW_ZOOMOUT_BELOW_MINZOOM && 
                 _mapProvider.isCenterTileAvailableAtLowerZoom(_mdc))
        {
            unDifferentiatedZoom--;
            _mdc.setZoomLevel(unDifferentiatedZoom);
            postInvalidate();
        }
        
        handleZoomForBubbleView() ;
        handleZoomOverlayViewControllers();

    }
    /**
     * Synchronized with start and finish, so entries cannot be added while those methods swap the
     * animator.
     */
    public synchronized void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry)
    {
        if (_animator == null)
        {
            _animator = new TrackAnimator(this, _mapProvider, _mdc);
        }
        _animator.addTrackStoreEntry(entry);
    }

    /**
     * The ball bitmap is decoded once and kept. The Timer starts at once and repeats every
     * ANIMATION_PERIOD ms, but only if an animator exists and initAnimate succeeds.
     */
    public synchronized void startAnimation()
    {
        _animateMode = true;
        _currPoint = new CanvasPoint(OUTSIDE_SCREEN_COORDS, OUTSIDE_SCREEN_COORDS); // put outside screen coordinate. 
        
        _currPointAttrs = "";

        if (_animateObject == null)
        {
            _animateObject = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ball);
        }

        if (_animator != null)
        {
            if (_animator.initAnimate(this, _mapProvider, _mdc))
            {
                _animationId = new Timer();
                _animationId.scheduleAtFixedRate(_animator, 0, ANIMATION_PERIOD);
            }
        }
    }
    
    public void clearMyLocation()
    {
    	_mdc.setCurrLocation(null);
    }
    /**
     * Empties the trail, stops any animation and clears the bubble; overlay layers and POI modes
     * are untouched.
     */
    public void clearTracks()
    {
        if (_ut != null)
        {
            _ut.clear();
        }

        finishAllAnimations();
        
        if (_poiDrawInfo != null)
        {
        	_poiDrawInfo.setNothingToBubble();
        }
    }          
    public void finishAllAnimations()
    {
        if (_animateMode)
        {
            finishAnimation();
        }
    }

    /**
     * Cancels the timer and drops the animator; the stale Timer reference is replaced by the next
     * startAnimation.
     */
    public synchronized void finishAnimation()
    {
        _animateMode = false;

        if (_animationId != null)
        {
            _animationId.cancel();
        }
        if (_animator != null)
        {
            _animator.finishAnimation();
        }
        _animator = null;
    }

    @Override
    public void setAnimatePoint(CanvasPoint currPoint, String currPointAttrs)
    {
        // Called from the timer thread, hence postInvalidate rather than invalidate.
        _currPoint = currPoint;
        _currPointAttrs = currPointAttrs;

        postInvalidate();
    }

    /**
     * Geographic updates are ignored; only canvas points move the ball.
     */
    @Override
    public void setAnimateLonLatPoint(GridPosition pos, String currPointAttrs)
    {
    }


    @Override
    public void animationDone()
    {
        finishAnimation();
    }
    
    public PoiDrawInfo getPoiDrawInfo()
    {
    	if (_poiDrawInfo == null)
    	{
    		_poiDrawInfo = new PoiDrawInfo();	
    	}
    	return _poiDrawInfo;
    }
    /**
     * Leaves the loaded way point collection in PoiDrawInfo, where canReuseWayPointPois can find
     * it.
     */
    public void clearWayPointViewAndCreate()
    {
        resetPoiCreateInfoMode(); //backwards, but this does the reset
        _wayPointViewMode = false; 
    }
    public void clearPoiViewMode()
    {
        _poiViewMode = false;
    }
    
    public void setSearchViewMode(boolean clearSearch)
    {
        // The flag is set to the argument as given; search results are not touched.
        _searchViewMode = clearSearch;
    }
    
    public void clearSearchViewMode()
    {
        _searchViewMode = false;
        getPoiDrawInfo().clearSearchResults();
    }

    /**
     * Reuse needs a loaded collection, a matching key (both null counts as a match), and PoiDb
     * still caching that collection; otherwise null forces a reload.
     */
    private PoiCollection canReuseWayPointPois(String filePath)
    {
    	PoiCollection uicollection = getPoiDrawInfo().getPoiCollection();
    	// uicollection == null => never loaded/used
    	if (uicollection == null)
    	{
    		return null;
    	}
    	else
    	{
    		if (filePath == null)
    		{
    			if (uicollection.getKey() != null)
    			{
    				return null;
    			}
    		}
    		else
    		{
    			if (uicollection.getKey() == null || !uicollection.getKey().equals(filePath))
    			{
    				return null;
    			}
    		}
    		// file path is the same
    		PoiDb db = PoiDb.getInstance();
    		if (!db.isCachedPoiCollection(uicollection))
    		{
    			return null;
    		}
    	}
    	return uicollection;
    }
    
    /**
     * A reusable collection is shown at once; otherwise a loader with operator 0 runs on a new
     * thread behind cancellable dialog 0, and its result comes back through poiDbOperResult.
     */
    public void viewWayPointAction(String poiFileUrl)
    {
        clearSearchViewMode();
        PoiCollection uicollection = canReuseWayPointPois(poiFileUrl);
        
        if (uicollection != null)
        {
            validPoiCollectionAvailable(uicollection);            
        }
        else
        {
            CancellablePoiDbOper oper = new CancellablePoiDbOper(this, 0);
            oper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
            oper.setPoiFileUrl(poiFileUrl);
            
            ActivityWithBuiltInDialogs ctx = (ActivityWithBuiltInDialogs) getContext();            
            ctx.prepareCancellableDialog("Loading WayPoints.", "Please wait while the WayPoints are loaded....", oper);
            ctx.showDialog(0);
            
            Thread loader = new Thread(oper);
            loader.start();
        }
    }
    /**
     * Reuse needs the collection key to equal _mapKey, the collection to still be cached, and the
     * map centre to lie inside the current map extent.
     */
    private PoiCollection canReuseMapPois()
    {
    	PoiCollection uicollection = getPoiDrawInfo().getMapPois();
    	// uicollection == null => never loaded/used
    	if (uicollection == null || !uicollection.getKey().equals(_mapKey))
    	{
    		return null;
    	}
    	else
    	{
    		// region name is the same
    		PoiDb db = PoiDb.getInstance();
    		if (!db.isCachedPoiCollection(uicollection))
    		{
    			return null;
    		}
    		// ensure the center is in the "view" collection 
    		if (!_viewParams.insideMapExtent(_mdc.getMapCenter()))
    		{
    			return null;
    		}
    	}
    	return uicollection;
    }
    
    /**
     * A cached collection goes straight to poisForMapLoaded as operator 3 with no error; otherwise
     * a loader with the map key and centre coordinates runs behind dialog 0.
     */
    public void viewPoisAction()
    {
        clearSearchViewMode();
        PoiCollection poisForView = canReuseMapPois();
        
        if (poisForView != null)
        {
    		poisForMapLoaded(3, "", poisForView, false, "");
    		return;
            
        }
        CancellablePoiDbOper oper = new CancellablePoiDbOper(this, 3);
        oper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
        GridPosition pos = _mdc.getMapCenter();
        WGS84Position wgsPos = pos.getAsWGS84Position();
        float lat = (float) wgsPos.getLatitude();
        float lon = (float) wgsPos.getLongitude();
        
        oper.setLoadMapPoisParams(_mapKey, lat, lon);
        ActivityWithBuiltInDialogs ctx = (ActivityWithBuiltInDialogs) getContext();
        ctx.prepareCancellableDialog("Loading POIs.", "Please wait while the POIs are loaded....", oper);
        ctx.showDialog(0);
        
        Thread loader = new Thread(oper);
        loader.start();

    	
    }
    /**
     * Runs on the loader thread; the work is posted to the UI thread because it changes dialogs,
     * views and mode flags.
     */
    @Override
    public void poiDbOperResult(final int operator, final String poiFileName, final PoiCollection collection, final boolean error, final String errorMesg)
    {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            public void run()
            {
                PostDbOper(operator, poiFileName, collection, error, errorMesg);
            }
        });

    }

    /**
     * Dismisses loading dialog 0, then sends operator 3 to the map POI path and everything else to
     * the way point path; both report problems through info dialog 1.
     */
    private void PostDbOper(int operator, String poiFileName, PoiCollection collection, boolean error, String errorMesg)
    {
        Context ctx = getContext();
        try 
        {
            ActivityWithBuiltInDialogs actctx = (ActivityWithBuiltInDialogs) ctx;
            actctx.dismissDialog(0); // the loading dialog
        } catch (Exception e)
        {
            // ignore. The dialog is likely not visible at this point
        }

        if (operator == 3)
        {                    
            poisForMapLoaded(operator, poiFileName, collection, error, errorMesg);
        }
        else
        {
            if (error)
            {
                _wayPointViewMode = false;
                String errStr = "Error loading Waypoints: " + errorMesg;
                ActivityWithBuiltInDialogs actctx = (ActivityWithBuiltInDialogs) ctx;
                actctx.prepareInfoDialog("Waypoints load Error", errStr, null);
                actctx.showDialog(1);
            }
            else
            {
                validPoiCollectionAvailable(collection);
            }
        }
    }
    /**
     * Moves to the map that owns the loaded POIs by swapping region name and view params; if that
     * map has no params, nothing changes. Centre and zoom in _mdc stay as they are.
     */
    private void changeCurrentMap(String newMapKey)
    {
        if (!newMapKey.equals(_mapKey)) // do nothing for the current map
        {
            MapDb mapDb = MapDb.getInstance();
            String mapDisplayName = (String) mapDb.getMapProperties(newMapKey).first;
            MapViewParams mapView = mapDb.getMapViewParams(newMapKey); 
            if (mapView != null)
            {
                setRegionName(newMapKey, mapDisplayName);
                setViewParams(mapView);
            }
            else
            {
                return;
            }
        }
    }
    private void poisForMapLoaded(int operator, String poiFileName, PoiCollection collection, boolean error, String errorMesg)
    {
        // Emptiness is checked before the error flag, so an empty or null result always shows the
        // no-POIs message.
        if (collection == null || collection.getSize() == 0)
        {
            Context ctx = getContext();
            String infoStr = "No POIs are available for the current map.";
            
            ActivityWithBuiltInDialogs actctx = (ActivityWithBuiltInDialogs) ctx;
            actctx.prepareInfoDialog("No POIs.", infoStr, null);
            actctx.showDialog(1);
            
        }
        else
        {
            if (error)
            {
                _poiViewMode = false;
                String errStr = "Error loading POIs: " + errorMesg;
                ActivityWithBuiltInDialogs actctx = (ActivityWithBuiltInDialogs) getContext();
                actctx.prepareInfoDialog("POI Load Error.", errStr, null);
                actctx.showDialog(1);
            }
            else
            {                       
                // On success: POI mode on, switch to the owning map, load the set as 1, push the
                // category view if it carries a view number tag, and record a rating event.
                _poiViewMode = true;
                String newMapKey = collection.getKey();
                changeCurrentMap(newMapKey);
                getPoiDrawInfo().init(collection, -1, (short) 1);
                TrackNavigatorActivity ctx = (TrackNavigatorActivity) getContext();
                TrackListScreenNavigator nav = ctx._trackNavigator;
                View poiView = nav.getCategoryPoiView(collection);
                Integer viewNum = (Integer) poiView.getTag();
                if (viewNum != null)
                {
                    nav.pushCurrentView(viewNum);
                }
                ctx.significantEventForRating(FeatureFlag.VIEW_POIS, false);
            }
        }
    }
    /**
     * Expects a non-null collection; an empty one turns way point mode off and shows an info
     * dialog instead of the list.
     */
    private void validPoiCollectionAvailable(PoiCollection collection)
    {	
        TrackNavigatorActivity ctx = (TrackNavigatorActivity) getContext();	
        
        if (collection.getSize() == 0)
        {            
            _wayPointViewMode = false;
            String infoStr = "You have not created any Way Points."; 
            ActivityWithBuiltInDialogs actctx =(ActivityWithBuiltInDialogs) ctx;
            actctx.prepareInfoDialog("No Way Points.", infoStr, null);
            actctx.showDialog(1);
        }
        else
        {
            _wayPointViewMode = true;
            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
            poiDrawInfo.init(collection, -1, (short) 0);
            TrackListScreenNavigator nav = ctx._trackNavigator;
            View poiView = nav.getPoiListView(poiDrawInfo, _mdc, true);
            Integer viewNum = (Integer) poiView.getTag();
            if (viewNum != null)
            {
                nav.pushCurrentView(viewNum);
            }
        }
    }
    
    public void setPoiCreateInfoMode()
    {
        _poiCreateInfo._selectPoiOnMap = true;
        _poiCreateInfo.init();
    }

    public void resetPoiCreateInfoMode()
    {
        if (_poiCreateInfo != null)
        {
            _poiCreateInfo._selectPoiOnMap = false;
            _poiCreateInfo.init();
            // Reset redraws so the pick marker disappears at once.
            invalidate();
        }
    }

    
    
    
    
    
    /**
     * queryMapIndex 3 steps through the assist point set, any other value through the default
     * iterator. The chosen POI is made the iterator position and the bubble, and the map is
     * centred on it.
     */
    public void setCurrentPoi(int index, int queryMapIndex)
    {
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        // PENDING: add support for unique track Pois here
        PoiDrawInfo.PoiIterator poiIterator = queryMapIndex == 3 ? 
                                                poiDrawInfo.getPoiIterator(queryMapIndex) : poiDrawInfo.getPoiIterator();
        PoiCollection pois = poiIterator.getUnderlyingCollection();
        if (pois != null)
        {
            Poi poi = pois.elementAt(index);
            if (poi != null)
            {
                poiIterator.reset(index);
                poiIterator.setUnderlyingBubbleIndex(index);
                
                // and also center the map on the current point
                GridPosition pos = new WGS84Position(poi.getLatitude(), poi.getLongitude());
                _mdc.setMapCenter(pos);
                invalidate();
            }
        }            
    }

    public Poi nextPoi(int queryMapIndex)
    {
        // Returns null without touching the iterator unless some POI mode or an assisted route is
        // active.
        if (!_wayPointViewMode && !_poiViewMode && !_searchViewMode && _augmentedRoute == null)
        {
            return null;
        }

        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        // PENDING: add support for unique track Pois here
        PoiDrawInfo.PoiIterator poiIterator = queryMapIndex == 3 ? 
                                                poiDrawInfo.getPoiIterator(queryMapIndex) : poiDrawInfo.getPoiIterator();
        // -1 means there is no next POI; the centre and bubble stay as they are.
        int underlyingIndex = poiIterator.getNextPoi();
        if (underlyingIndex != -1)
        {
            poiIterator.setUnderlyingBubbleIndex(underlyingIndex);
            PoiCollection pois = poiIterator.getUnderlyingCollection();
            Poi poi = pois.elementAt(underlyingIndex);
            GridPosition pos = new WGS84Position(poi.getLatitude(), poi.getLongitude());
            _mdc.setMapCenter(pos);
            invalidate();
            return poi;
        }
        return null;
    }

    public Poi previousPoi(int queryMapIndex)
    {
        if (!_wayPointViewMode && !_poiViewMode && !_searchViewMode && _augmentedRoute == null)
        {
            return null;
        }
        
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        // PENDING: add support for unique track Pois here
        PoiDrawInfo.PoiIterator poiIterator = queryMapIndex == 3 ? 
                                                poiDrawInfo.getPoiIterator(queryMapIndex) : poiDrawInfo.getPoiIterator();
        // Mirrors nextPoi, stepping backwards; -1 means already at the first POI.
        int underlyingIndex = poiIterator.getPreviousPoi();
        if (underlyingIndex != -1)
        {
            poiIterator.setUnderlyingBubbleIndex(underlyingIndex);
            PoiCollection pois = poiIterator.getUnderlyingCollection();
            Poi poi = pois.elementAt(underlyingIndex);
            GridPosition pos = new WGS84Position(poi.getLatitude(), poi.getLongitude());
            _mdc.setMapCenter(pos);
            invalidate();
            return poi;
        }
        return null;
    }
    /**
     * Tests _poiDrawInfo directly so that a query never creates it.
     */
    public boolean hasPreviousPoi(int queryMapIndex)
    {
        
        if (_poiDrawInfo == null)
        {
            return false;
        }
        else
        {
            // PENDING: add support for unique track Pois here
            PoiDrawInfo.PoiIterator poiIterator = queryMapIndex == 3 ? 
                                                    _poiDrawInfo.getPoiIterator(queryMapIndex) : _poiDrawInfo.getPoiIterator();
            return poiIterator.hasPreviousPoi();
        }
    }
    public boolean hasNextPoi(int queryMapIndex)
    {
        if (_poiDrawInfo == null)
        {
            return false;
        }
        else
        {
            // PENDING: add support for unique track Pois here
            PoiDrawInfo.PoiIterator poiIterator = queryMapIndex == 3 ? 
                                                    _poiDrawInfo.getPoiIterator(queryMapIndex) : _poiDrawInfo.getPoiIterator();
            return poiIterator.hasNextPoi();
        }
    }
    /**
     * Centres on the POI and syncs the default iterator but does not redraw; without a PoiDrawInfo
     * it does nothing at all.
     */
    public void setSelectedPoi(Poi selectedPoi, int selectedIndex)
    {
        if (_poiDrawInfo != null)
        {
            GridPosition pos = new WGS84Position(selectedPoi.getLatitude(), selectedPoi.getLongitude());
            _mdc.setMapCenter(pos);
            PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator();
            poiIterator.setUnderlyingBubbleIndex(selectedIndex);
            poiIterator.reset(selectedIndex);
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
     * mylocHelper must be non-null when autoRotate is false, because it is used immediately.
     */
    public void setupAutoFollow(boolean autoRotate, MyLocButtonHelper mylocHelper)
    {
        setupAutoRotation(autoRotate);
        _mylocHelper = mylocHelper;
        if (!autoRotate)
        {
            _mylocHelper.disableMyLocation();
        }
    }
    
    private void showMyLocButtonConditionally()
    {
    	if (_mylocHelper != null && TrackManager.getFollowLocationOn())
    	{
            _mylocHelper.enableMyLocation();
    	}
    }
    
    /**
     * Turning rotation off snaps the map back to north-up; turning it on clears heading history so
     * old fixes do not skew the first heading.
     */
    public void setupAutoRotation(boolean autoRotate)
    {
        if (autoRotate)
        {
            getHeadingCalculator().reset();
        }
        else
        {
            rotateMap(0.0f);
        }
    }
    /**
     * The forward matrix scales by the density factor and rotates, both about the screen centre,
     * matching the canvas transform in onDraw. The inverse uses the reciprocal scale and the
     * negated angle; uniform scale and rotation about one pivot commute, so it is exact. Example:
     * density 2, angle 0, centre (240,400): forward maps (250,400) to (260,400), and inverse maps
     * it back.
     */
    private Matrix getRotationMatrix(boolean inverse)
    {
        if (_rotationMatrix == null)
        {
            _rotationMatrix = new Matrix();
        }
        _rotationMatrix.reset();

        int tlx = _mdc.screentlx;
        int tly = _mdc.screently;
        int brx = _mdc.screenbrx, bry = _mdc.screenbry;
        int centerx = (tlx + brx) / 2;
        int centery = (tly + bry) / 2;
        
        boolean scaled = _mdc.densityScaleFactor != 1.0f;

        if (scaled)
        {
            float scalefactor = (inverse) ?  1.0f / _mdc.densityScaleFactor : _mdc.densityScaleFactor;
        
            _rotationMatrix.preScale(scalefactor, scalefactor, centerx, centery);
        }

        float rotAngle = inverse ? -_mdc.rotationAngle : _mdc.rotationAngle;
        _rotationMatrix.preRotate(rotAngle,
                                  centerx, centery);
        return _rotationMatrix;
    }
    /**
     * Maps a screen point into the unrotated, unscaled map frame; results are truncated to ints in
     * axis[0] and axis[1].
     */
    public void getCoordinatesWithRespectToRotatedAxis(int xpos, int ypos, int[] axis)
    {
        boolean scaled = _mdc.densityScaleFactor != 1.0f;
        
        boolean transform = (_mdc.rotationAngle != 0.0f) || scaled;
        if (transform)
        {
            _tmp2floats[0] = xpos; _tmp2floats[1] = ypos;
            Matrix m = getRotationMatrix(true);
            m.mapPoints(_tmp2floats);

            axis[0] = (int) _tmp2floats[0];
            axis[1] = (int) _tmp2floats[1];
        }
        else
        {
            axis[0] = xpos; axis[1] = ypos;
        }
    }
    private void updateTouchEventForRotation(MapDrawContext mdc, MotionEvent event)
    {
        boolean scaled = _mdc.densityScaleFactor != 1.0f;
        boolean transform = (_mdc.rotationAngle != 0.0f) || scaled;
        if (transform)
        {
            _tmpRotationFloats[0] = event.getX();
            _tmpRotationFloats[1] = event.getY();
            Matrix m = getRotationMatrix(true);
            m.mapPoints(_tmpRotationFloats);
            // The event is changed in place before dispatch, so every later handler sees map-frame
            // coordinates.
            event.setLocation(_tmpRotationFloats[0], _tmpRotationFloats[1]);
       }
    }
    /**
     * Static scratch shared by all instances; touch dispatch runs on the UI thread.
     */
    private static float [] _tmpRotationFloats = new float[2];
    
    
    @Override public boolean dispatchTouchEvent(MotionEvent event) {

        // Remapping before super makes the gesture detectors, tap hit tests and point picking work
        // in map-frame coordinates.
        updateTouchEventForRotation(_mdc, event);
        return super.dispatchTouchEvent(event);
   }

    @Override public boolean dispatchTrackballEvent(MotionEvent event) {
    
        updateTouchEventForRotation(_mdc, event);
        return super.dispatchTrackballEvent(event);
   }
    
    public void testRotation(float angleInDegrees)
    {
        rotateMap(angleInDegrees);
        invalidate();
    }

    public void setUpRouteEditing(boolean routeEditingMode, EditableRoute routeBeingEdited)
    {
        _routeEditingMode = routeEditingMode;
        _routeBeingEdited = routeBeingEdited;
    }

    public void setBubbleViewController(BubbleViewController bubbleViewController)
    {
        _bubbleViewController = bubbleViewController;
    }
    private void handleZoomForBubbleView() 
    {
        if (_bubbleViewController != null && _bubbleViewController.getVisibility() == View.VISIBLE)
        {
                int zoom = _mdc.zoomLevel;
                _bubbleViewController.changeZoom(zoom);
        }
    }
    private void handleMovementForBubbleView()
    {
        if (_bubbleViewController != null && _bubbleViewController.getVisibility() == View.VISIBLE)
        {
            _bubbleViewController.move();
        }
    }
    /**
     * A visible bubble view is hidden and the tap counts as handled, so nothing beneath it is
     * selected.
     */
    private boolean handleSingleTopForBubbleView()
    {
        if (_bubbleViewController != null && _bubbleViewController.getVisibility() == View.VISIBLE)
        {
            _bubbleViewController.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    
    public void setRouteEditingController(RouteCreationController routeEditingController)
    {
        _routeEditingController = routeEditingController;
    }
    private void handleClickOnRouteBeingEdited(int pointType, int index)
    {
        // Only point types 0 and 1 are forwarded; other types and index -1 are ignored.
        if (_routeEditingController != null && index != -1)
        {
            if (pointType == 0) // route point
            {
                _routeEditingController.tappedOnRoutePoint(index);
            }
            else if (pointType == 1) // along route way point
            {
                _routeEditingController.tappedOnAlongRouteWayPoint(index);
            }
        }
    }
    
    /**
     * Appends without a duplicate check, so a layer added twice is drawn and hit tested twice.
     */
    public void addOverlayLayer(OverlayLayer layer)
    {
        if (_layers == null)
        {
            _layers = new Vector();
        }
        _layers.addElement(layer);
    }
    
    public boolean removeOverlayLayer(OverlayLayer layer)
    {
        if (_layers != null)
        {
            return _layers.removeElement(layer);
        }
        return false;
    }
    public boolean containsOverlayLayer(OverlayLayer layer)
    {
        if (_layers != null)
        {
            return _layers.contains(layer);
        }
        return false;
    }

    private void drawOverlayLayers()
    {
        int numLayers = _layers != null ? _layers.size() : 0;
        for (int i = 0; i < numLayers ; i++)
        {
            OverlayLayer layer = (OverlayLayer) _layers.elementAt(i);
            layer.drawLayer(_mdc);
        }
    }
    /**
     * Visits the last added layer first and stops at the first layer that accepts the tap; a
     * redraw follows only if one accepted it.
     */
    final private boolean handleTapForOverlayLayers(int tap_x, int tap_y)
    {
        if (_layers == null)
        {
            return false;
        }
        
        boolean result = false;
        for (int i = _layers.size() - 1;  i >= 0; --i)
        {
            OverlayLayer curr = (OverlayLayer) _layers.elementAt(i);
            if (curr.handleTap(_mdc, tap_x, tap_y)) 
            {
                result = true;
                break;
            }
        }
        if (result)
        {
            invalidate();
        }
        return result;
    }

    /**
     * Clears each layer's contents but keeps the layers attached.
     */
    public void clearLayers()
    {
        if (_layers != null)
        {
            int numLayers = _layers.size();
            for (int i = 0; i < numLayers; i++)
            {
                OverlayLayer layer = (OverlayLayer) _layers.elementAt(i);
                layer.clear();
            }
            invalidate();
        }
    }

    
  /**
   * With forTouch, the input is a raw screen pixel and is first mapped back through the inverse
   * transform; otherwise it must already be in map-frame pixels.
   */
  public GridPosition getLatLonFromPixel(int x_pixel, int y_pixel, boolean forTouch)
{
      if (forTouch)
      {
          boolean scaled = _mdc.densityScaleFactor != 1.0f;
          boolean transform = (_mdc.rotationAngle != 0.0f) || scaled;
          if (transform)
          {
              Matrix m = getRotationMatrix(true);
              if (m != null)
              {
                  _tmpscreencoords[0] = x_pixel; _tmpscreencoords[1] = y_pixel;
                  m.mapPoints(_tmpscreencoords);
                  x_pixel = (int) _tmpscreencoords[0];
                  y_pixel = (int) _tmpscreencoords[1];
              }
          }
      }
      return _mapProvider.pixelCoordsToGridPosition(_mdc, x_pixel, y_pixel);
  }

  /**
   * This function needs to account for the density scale factor and the rotation before returning the value.
   */
  public void getScreenCoordinates(int lat, int lon, int zoom, int[] returnedInts) 
  {
      // This gives map-frame pixels; the forward matrix, identity when there is no scale or
      // rotation, then moves them to actual screen pixels, truncated to ints.
      MapDrawContext.getScreenCoordinates(_mdc, lat, lon, zoom, returnedInts);       
      Matrix m = getRotationMatrix(false);
      _2tmpfloats[0] = returnedInts[0];
      _2tmpfloats[1] = returnedInts[1];
      
      if (m != null)
      {
          m.mapPoints(_2tmpfloats);
          returnedInts[0] = (int) (_2tmpfloats[0]);
          returnedInts[1] = (int) (_2tmpfloats[1]);
      }
  }
  private void setUpUnderlyingChartLayer()
  {
      if (_chartUnderlayLayer == null)
      {
          _chartUnderlayLayer = new ChartUnderlayLayer(this);
          // Sets an initial opacity on the provider when the underlay is first created.
          _mapProvider.setOpacity(DEFAULT_OPACITY); // just so that a value is set
      }      
  }
  void drawUnderlyingChartLayerIfNecessary()
  {
      if (_chartUnderlayLayer != null)
      {
          _chartUnderlayLayer.drawMap(_mdc);
      }
  }
  /**
   * Ignored unless the chart underlay exists; otherwise the provider takes the value and the view
   * redraws.
   */
  public void setOpacity(int opacity)
  {
      if (_chartUnderlayLayer != null)
      {
          _mapProvider.setOpacity(opacity);
          invalidate();
      }
  }
  
  /**
   * Returns the live Vector, which is null until a controller is first added.
   */
  public Vector getOverlayViewControllers()
  {
      return _overlayViewControllers;
  }
  
  public void addOverlayViewController(OverlayViewController controller)
  {
      if (_overlayViewControllers == null)
      {
          _overlayViewControllers = new Vector();
      }
      _overlayViewControllers.addElement(controller);
  }
  
  public boolean removeOverlayViewController(OverlayViewController controller)
  {
      if (_overlayViewControllers != null)
      {
          return _overlayViewControllers.removeElement(controller);
      }
      return false;
  }
  
  void handleMoveOverlayViewControllers(boolean sourceTouch)
  {
      if (_overlayViewControllers !=  null)
      {
          int num = _overlayViewControllers.size();
          // Walking from the end means a controller that removes itself during its callback does
          // not shift the ones still to be visited.
          for (int i = num - 1; i >= 0; --i)
          {
              OverlayViewController oc = (OverlayViewController) _overlayViewControllers.elementAt(i);
              oc.mapMoved(this, sourceTouch);
          }
      }
  }
  
  void handleZoomOverlayViewControllers()
  {
      if (_overlayViewControllers !=  null)
      {
          int num = _overlayViewControllers.size();
          for (int i = num - 1; i >= 0; --i)
          {
              OverlayViewController oc = (OverlayViewController) _overlayViewControllers.elementAt(i);
              oc.changeZoom(this);
          }
      }
  }
  
  void handleRotationOverlayViewControllers()
  {
      if (_overlayViewControllers !=  null)
      {
          int num = _overlayViewControllers.size();
          for (int i = num - 1; i >= 0; --i)
          {
              OverlayViewController oc = (OverlayViewController) _overlayViewControllers.elementAt(i);
              oc.mapRotated(this);
          }
      }
  }
  
}
