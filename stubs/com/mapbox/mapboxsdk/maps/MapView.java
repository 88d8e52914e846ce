// Stand-in for the map renderer (Mapbox GL fork): a plain View that keeps the camera, projects screen <-> lat/lon <->
// Mercator on the 512-px Web-Mercator world, turns touches into taps, long touches and pans, and hands markers and
// polylines to the OverlayManager. No tiles, styles or network; it draws only a plain background.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MapView extends View {

    // Marker anchors, the same values as MarkerGroup.UserMarker.
    public static final int BOTTOM_CENTER = 0;
    public static final int CENTER = 1;

    // Tile fetch modes, the same values as milator.util.MapConsts.
    public static final int TILE_FETCH_MODE_HYBRID = 0;
    public static final int TILE_FETCH_MODE_FILE_ONLY = 1;
    public static final int TILE_FETCH_MODE_NETWORK_ONLY = 2;

    public static final String DOWNLOADGRID_SOURCENAME = "downloadgrid";
    public static final String DOWNLOADGRID_SOURCEKEY = "downloadgrid";
    public static final String MARINE_VECTOR_SOURCE_KEY = "nautical";
    public static final String MARINE_VECTOR_SOURCE_NAME = "nautical";
    public static final String NAUTICAL_TILE_JSON_URL = "asset://styles/nautical-v6.json";

    private static final int TILE_SIZE = 512;
    private static final double MAX_ZOOM = 22.0;
    private static final int MAX_MERCATOR_ZOOM = 21;  // 512 * 2^21 still fits in an int
    private static final double MAX_LATITUDE = 85.05112878;
    private static final float NEARBY_HALF_SIZE = 16;  // half the side of the box searched for nearby features

    private MapboxMap _mapboxMap;
    private OverlayManager _overlayManager;
    private Handler _handler = new Handler(Looper.getMainLooper());
    private GestureDetector _gestureDetector;

    // Camera: the map bearing is -_direction.
    private double _latitude = 0.0;
    private double _longitude = 0.0;
    private double _zoom = 0.0;
    private double _direction = 0.0;
    private boolean _interactingWithMap = false;

    private MapViewInteractingListener _interactingListener = null;
    private MapViewUpdatedListener _updatedListener = null;
    private MapViewSingleTapListener _singleTapListener = null;
    private MapViewLongTouchListener _longTouchListener = null;
    private MapViewRotatedListener _rotatedListener = null;

    // Settings that only the real renderer acts on; kept as given.
    private String _accessToken;
    private String _styleUrl;
    private boolean _styleUrlEncrypted;
    private boolean _debug = false;
    private boolean _nauticalFonts = false;
    private String _topDirForFiles;
    private Bundle _savedState;
    private boolean _resumed = false;
    private boolean _centerAfterSourceIsLoaded;
    private boolean _enableForeignBaseMap;
    private Vector _styleLayerIDsToRemove = new Vector();
    private Vector _tmpParsedSources = new Vector();
    private Vector _parsedSources = new Vector();
    private Vector _sourcesDisabledByDefault = new Vector();
    private Vector _enabledObjectsForAllStates = new Vector();
    private Hashtable<String, Vector> _enabledObjectsForState = new Hashtable<String, Vector>();
    private int _lengthUnit = MapViewConsts.NauticalMile;
    private int _depthUnit = MapViewConsts.Metre;
    private int _heightUnit = MapViewConsts.Metre;
    private double _depthOffset = 0.0;
    private boolean _customDepthShadingEnabled = false;
    private double[] _customShadingDepths = new double[3];

    // Download grid cells: names of the selected cells and map keys of the downloaded ones.
    private Vector _selectedQuads = new Vector();
    private Vector _tmpDownloadedQuads = new Vector();
    private Vector _downloadedQuads = new Vector();

    // Features found by the last findNearbyFeatures, by handle.
    private Hashtable<Long, Feature> _nearbyFeatures = new Hashtable<Long, Feature>();
    private long _nextNearbyHandle = 1;

    /**
     * One source staged by addToTmpParsedSourceUpdate.
     */
    static class ParsedSource {
        String sourceId, nameKey, url, incUri;
        boolean disabled;
        int fetchMode;
    }

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE0, 0xEC, 0xF4));
        _mapboxMap = new MapboxMap(this);
        _overlayManager = new OverlayManager(this);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                singleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (_longTouchListener != null) {
                    _longTouchListener.handleLongTouch(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setInteractingWithMap(true);
                double[] lonLat = screenToLonLat(getWidth() / 2.0f + distanceX, getHeight() / 2.0f + distanceY);
                setCenterCoordinate(new LatLng(lonLat[1], lonLat[0]));
                return true;
            }
        });
    }

    public MapboxMap getMapboxMap() {
        return _mapboxMap;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_mapboxMap);
            }
        });
    }

    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    // ---------------------------------------------------------------- lifecycle

    public void onCreate(Bundle savedInstanceState) {
        _savedState = savedInstanceState;
    }

    /**
     * Only a flag changes here. The Mapbox SDK's MapView onResume and onPause resume and pause the
     * map's rendering.
     */
    public void onResume() {
        _resumed = true;
    }

    public void onPause() {
        _resumed = false;
    }

    public void onStop() {
        _resumed = false;
    }

    public void onDestroy() {
        _overlayManager.onMapDestroy();
    }

    // ---------------------------------------------------------------- touches

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps, long presses and one-finger pans are handled here. Unlike the Mapbox SDK's
        // MapView, there is no pinch zoom, rotation or double-tap zoom.
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void singleTap(float x, float y) {
        // Marker groups get the tap first.
        if (!_overlayManager.handleSingleTap(x, y) && _singleTapListener != null) {
            _singleTapListener.handleSingleTap(x, y);
        }
    }

    // ---------------------------------------------------------------- listeners

    public void setMapViewInteractingListener(MapViewInteractingListener listener) {
        _interactingListener = listener;
    }

    public void setMapViewUpdatedListener(MapViewUpdatedListener listener) {
        _updatedListener = listener;
    }

    public void setMapViewSingleTapListener(MapViewSingleTapListener listener) {
        _singleTapListener = listener;
    }

    public void setMapViewLongTouchListener(MapViewLongTouchListener listener) {
        _longTouchListener = listener;
    }

    public void setMapViewRotatedListener(MapViewRotatedListener listener) {
        _rotatedListener = listener;
    }

    public boolean getInteractingWithMap() {
        return _interactingWithMap;
    }

    public void setInteractingWithMap(boolean interacting) {
        setInteractingWithMap(interacting, false);
    }

    public void setInteractingWithMap(boolean interacting, boolean autoFollowMode) {
        _interactingWithMap = interacting;
        if (_interactingListener != null) {
            _interactingListener.interactingWithMap(interacting, autoFollowMode);
        }
    }

    // ---------------------------------------------------------------- camera

    public LatLng getCenterCoordinate() {
        return new LatLng(_latitude, _longitude);
    }

    public void setCenterCoordinate(LatLng center) {
        _latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, center.getLatitude()));
        _longitude = center.getLongitude();
        cameraChanged(false);
    }

    public double getZoomLevel() {
        return _zoom;
    }

    public void setZoomLevel(double zoom) {
        setZoomLevel(zoom, false);
    }

    /**
     * The animated flag is ignored here and the zoom changes at once; in the Mapbox SDK,
     * setZoomLevel with animated true eases to the new zoom.
     */
    public void setZoomLevel(double zoom, boolean animated) {
        _zoom = Math.max(_mapboxMap.getMinZoomPreference(), Math.min(MAX_ZOOM, zoom));
        cameraChanged(false);
    }

    public double getDirection() {
        return _direction;
    }

    public void setDirection(double direction) {
        setDirection(direction, false);
    }

    /**
     * The animated flag is ignored here and the bearing changes at once; in the Mapbox SDK,
     * setDirection with animated true animates the rotation.
     */
    public void setDirection(double direction, boolean animated) {
        _direction = ((direction % 360.0) + 360.0) % 360.0;
        cameraChanged(true);
    }

    public void resetNorth() {
        setDirection(0.0);
    }

    public void cancelTransitions() {
        // camera changes take effect at once, so there is nothing to cancel
    }

    private void cameraChanged(boolean rotated) {
        invalidate();
        if (rotated && _rotatedListener != null) {
            _rotatedListener.handleMapViewRotation(_direction);
        }
        if (_updatedListener != null) {
            _updatedListener.mapViewUpdated();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_updatedListener != null) {
                        _updatedListener.mapViewUpdateFinished();
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- projection

    private static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    private static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(double latitude, double worldSize) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI)) * worldSize;
    }

    /**
     * World pixels at the given zoom -> screen pixels.
     */
    private PointF worldToScreen(double x, double y, double zoom) {
        double scale = Math.pow(2.0, _zoom - zoom);
        double size = worldSize(_zoom);
        double dx = x * scale - worldX(_longitude, size);
        double dy = y * scale - worldY(_latitude, size);
        double a = Math.toRadians(_direction);
        return new PointF((float) (getWidth() / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)),
                (float) (getHeight() / 2.0 + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    /**
     * Screen pixels -> world pixels at the given zoom.
     */
    private double[] screenToWorld(float sx, float sy, int zoom) {
        double ox = sx - getWidth() / 2.0;
        double oy = sy - getHeight() / 2.0;
        double a = Math.toRadians(_direction);
        double size = worldSize(_zoom);
        double x = worldX(_longitude, size) + ox * Math.cos(a) + oy * Math.sin(a);
        double y = worldY(_latitude, size) - ox * Math.sin(a) + oy * Math.cos(a);
        double scale = Math.pow(2.0, zoom - _zoom);
        return new double[] { x * scale, y * scale };
    }

    PointF lonLatToScreen(double longitude, double latitude) {
        double size = worldSize(_zoom);
        return worldToScreen(worldX(longitude, size), worldY(latitude, size), _zoom);
    }

    private double[] screenToLonLat(float sx, float sy) {
        double size = worldSize(0);
        double[] w = screenToWorld(sx, sy, 0);
        double longitude = w[0] / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * w[1] / size))));
        return new double[] { longitude, latitude };
    }

    private int mercatorZoom() {
        return Math.max(0, Math.min(MAX_MERCATOR_ZOOM, (int) Math.floor(_zoom)));
    }

    public DoubleCoordAndInt screenToMercator(float x, float y) {
        int z = mercatorZoom();
        double[] w = screenToWorld(x, y, z);
        return new DoubleCoordAndInt(w[0], w[1], z);
    }

    public DoubleCoordAndInt pixelToMercator(int x, int y) {
        return screenToMercator(x, y);
    }

    public FloatCoord mercatorToScreen(int x, int y, int zoom) {
        PointF p = worldToScreen(x, y, zoom);
        return new FloatCoord(p.x, p.y);
    }

    public void getScreenCoordinates(int x, int y, int zoom, int[] destXY) {
        PointF p = worldToScreen(x, y, zoom);
        destXY[0] = Math.round(p.x);
        destXY[1] = Math.round(p.y);
    }

    // ---------------------------------------------------------------- style and sources

    public void setStyleUrl(String url, boolean needDecrypt) {
        // No style is fetched or parsed here; the URL is only stored. The Mapbox SDK loads the
        // style JSON from the URL and renders its layers.
        _styleUrl = url;
        _styleUrlEncrypted = needDecrypt;
        // A new style drops the runtime layers; the overlays are put back once it has "loaded".
        _overlayManager.pauseForStyleReset();
        _mapboxMap.clearStyle();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _overlayManager.resumeAfterStyleReset();
            }
        });
    }

    /**
     * Only a flag flips here and nothing extra is drawn. In the Mapbox SDK, toggleDebug shows
     * debug overlays such as tile borders.
     */
    public void toggleDebug() {
        _debug = !_debug;
    }

    public void setUpNauticalFonts() {
        _nauticalFonts = true;
    }

    public void setTopDirForFiles(String dir) {
        _topDirForFiles = dir;
    }

    public void addToTmpParsedSourceUpdate(String sourceId, String nameKey, String url, boolean disabled, int fetchMode, String incUri) {
        ParsedSource s = new ParsedSource();
        s.sourceId = sourceId;
        s.nameKey = nameKey;
        s.url = url;
        s.disabled = disabled;
        s.fetchMode = fetchMode;
        s.incUri = incUri;
        _tmpParsedSources.addElement(s);
    }

    public void commitTmpParsedSourceUpdate() {
        _parsedSources = _tmpParsedSources;
        _tmpParsedSources = new Vector();
    }

    public void setCenterAfterSourceIsLoaded(boolean center) {
        _centerAfterSourceIsLoaded = center;
    }

    public void setEnableForeignBaseMap(boolean enable) {
        _enableForeignBaseMap = enable;
    }

    public void clearStyleLayerIDsToRemove() {
        _styleLayerIDsToRemove.clear();
    }

    public void addStyleLayerIDToRemove(String layerId) {
        _styleLayerIDsToRemove.addElement(layerId);
    }

    public void clearSharedTileWorkerData() {
        _sourcesDisabledByDefault.clear();
        _enabledObjectsForAllStates.clear();
        _enabledObjectsForState.clear();
    }

    public void addSourceDisabledByDefault(String sourceId) {
        _sourcesDisabledByDefault.addElement(sourceId);
    }

    public void addEnabledObjectForOneState(String state, String objectType) {
        Vector v = _enabledObjectsForState.get(state);
        if (v == null) {
            v = new Vector();
            _enabledObjectsForState.put(state, v);
        }
        v.addElement(objectType);
    }

    public void addEnabledObjectForAllStates(String objectType) {
        _enabledObjectsForAllStates.addElement(objectType);
    }

    // Unit codes are those of MapViewConsts.
    public void setLengthUnit(int unit) {
        _lengthUnit = unit;
    }

    public void setDepthUnit(int unit) {
        _depthUnit = unit;
    }

    public void setHeightUnit(int unit) {
        _heightUnit = unit;
    }

    public void setDepthOffset(double offset) {
        _depthOffset = offset;
    }

    public void setCustomDepthShadingEnabled(boolean enabled) {
        _customDepthShadingEnabled = enabled;
    }

    public void setCustomShadingDepths(double shallow, double safety, double deep) {
        _customShadingDepths = new double[] { shallow, safety, deep };
    }

    // ---------------------------------------------------------------- download grid

    /**
     * Toggles the selection of the download-grid cell (a feature named by its "name" property in the grid
     * source) under the tap; false when no cell is there.
     */
    public boolean handleGridClickSync(float x, float y) {
        List<Feature> cells = _mapboxMap.sourceFeaturesIn(new RectF(x, y, x, y), DOWNLOADGRID_SOURCENAME, null);
        for (Feature cell : cells) {
            if (cell.hasProperty("name")) {
                String name = cell.getStringProperty("name");
                if (!_selectedQuads.removeElement(name)) {
                    _selectedQuads.addElement(name);
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    public Vector getSelectedQuads() {
        return new Vector(_selectedQuads);
    }

    public void clearSelectedQuads() {
        _selectedQuads.clear();
    }

    public void addToTmpDownloadedQuads(String mapKey) {
        _tmpDownloadedQuads.addElement(mapKey);
    }

    public void commitTmpDownloadedQuads() {
        _downloadedQuads = _tmpDownloadedQuads;
        _tmpDownloadedQuads = new Vector();
    }

    // ---------------------------------------------------------------- nearby features

    /**
     * The features with an object type ("objType" property) in the sources held that lie near the point,
     * nearest first, as handles for the nearbyFeature* members. May run on a worker thread.
     */
    public FeaturesAtPoint findNearbyFeatures(float x, float y) {
        RectF box = new RectF(x - NEARBY_HALF_SIZE, y - NEARBY_HALF_SIZE, x + NEARBY_HALF_SIZE, y + NEARBY_HALF_SIZE);
        List<Feature> features = _mapboxMap.sourceFeaturesIn(box, null, null);
        _mapboxMap.sortNearestFirst(features, x, y);
        Vector handles = new Vector();
        synchronized (_nearbyFeatures) {
            _nearbyFeatures.clear();
            for (Feature f : features) {
                if (f.hasProperty("objType")) {
                    Long handle = Long.valueOf(_nextNearbyHandle++);
                    _nearbyFeatures.put(handle, f);
                    handles.addElement(handle);
                }
            }
        }
        return new FeaturesAtPoint(false, "", handles);
    }

    private Feature nearbyFeature(long handle) {
        return _nearbyFeatures.get(Long.valueOf(handle));
    }

    private boolean nearbyHas(long handle, String key) {
        Feature f = nearbyFeature(handle);
        return f != null && f.hasNonNullValueForProperty(key);
    }

    private float nearbyNumber(long handle, String key) {
        return nearbyHas(handle, key) ? nearbyFeature(handle).getNumberProperty(key).floatValue() : 0.0f;
    }

    private String nearbyString(long handle, String key) {
        return nearbyHas(handle, key) ? nearbyFeature(handle).getStringProperty(key) : "";
    }

    public String nearbyFeatureGetObjType(long handle) {
        return nearbyString(handle, "objType");
    }

    /**
     * 0 point, 1 line, 2 polygon.
     */
    public int nearbyFeatureGetGeometryType(long handle) {
        Feature f = nearbyFeature(handle);
        Geometry g = f != null ? f.getGeometry() : null;
        String type = g != null ? g.getType() : "";
        if (type.endsWith("LineString")) {
            return 1;
        }
        if (type.endsWith("Polygon")) {
            return 2;
        }
        return 0;
    }

    public boolean nearbyFeatureIsSounding(long handle) {
        return nearbyFeatureGetObjType(handle).equals("SOUNDG");
    }

    public boolean nearbyFeatureIsContour(long handle) {
        return nearbyFeatureGetObjType(handle).equals("DEPCNT");
    }

    public boolean nearbyFeatureIsDepthArea(long handle) {
        return nearbyFeatureGetObjType(handle).equals("DEPARE");
    }

    public boolean nearbyFeatureIsDrgArea(long handle) {
        return nearbyFeatureGetObjType(handle).equals("DRGARE");
    }

    public boolean nearbyFeatureIsLandElevation(long handle) {
        return nearbyFeatureGetObjType(handle).equals("LNDELV");
    }

    public boolean nearbyFeatureIsDashed(long handle) {
        Feature f = nearbyFeature(handle);
        return nearbyHas(handle, "dashed") && f.getBooleanProperty("dashed").booleanValue();
    }

    public boolean nearbyFeatureHasReal0(long handle) {
        return nearbyHas(handle, "real0");
    }

    public boolean nearbyFeatureHasReal1(long handle) {
        return nearbyHas(handle, "real1");
    }

    public float nearbyFeatureGetReal0(long handle) {
        return nearbyNumber(handle, "real0");
    }

    public float nearbyFeatureGetReal1(long handle) {
        return nearbyNumber(handle, "real1");
    }

    public boolean nearbyFeatureHasFormattedText(long handle) {
        return nearbyHas(handle, "formattedText");
    }

    public String nearbyFeatureGetFormattedText(long handle) {
        return nearbyString(handle, "formattedText");
    }

    public boolean nearbyFeatureHasColor(long handle) {
        return nearbyHas(handle, "color");
    }

    public int nearbyFeatureGetColor(long handle) {
        return nearbyHas(handle, "color") ? nearbyFeature(handle).getNumberProperty("color").intValue() : 0;
    }

    public boolean nearbyFeatureHasImage(long handle) {
        return nearbyHas(handle, "image");
    }

    public String nearbyFeatureGetImage(long handle) {
        return nearbyString(handle, "image");
    }

    public float nearbyFeatureGetLineWidth(long handle) {
        return nearbyNumber(handle, "lineWidth");
    }

    public float nearbyFeatureGetDashLen(long handle) {
        return nearbyNumber(handle, "dashLen");
    }

    public float nearbyFeatureGetDashGap(long handle) {
        return nearbyNumber(handle, "dashGap");
    }

    public boolean nearbyFeatureHasCircularArc(long handle) {
        return nearbyHas(handle, "startAngle") && nearbyHas(handle, "endAngle");
    }

    /**
     * The arc is read from the properties named as the CircularArcParameters fields.
     */
    public CircularArcParameters nearbyFeaturePopulateCircularArcParams(long handle) {
        if (!nearbyFeatureHasCircularArc(handle)) {
            return null;
        }
        CircularArcParameters p = new CircularArcParameters();
        p.radius = nearbyNumber(handle, "radius");
        p.color = (int) nearbyFeature(handle).getNumberProperty("color").longValue();
        p.outlineColor = nearbyHas(handle, "outlineColor") ? nearbyFeature(handle).getNumberProperty("outlineColor").intValue() : 0;
        p.startAngle = nearbyNumber(handle, "startAngle");
        p.endAngle = nearbyNumber(handle, "endAngle");
        p.outlineThickness = nearbyNumber(handle, "outlineThickness");
        p.arcThickness = nearbyNumber(handle, "arcThickness");
        p.sectorRadius = nearbyNumber(handle, "sectorRadius");
        return p;
    }

    /**
     * A light-sector icon: the arc from startAngle to endAngle (degrees clockwise from north) with its outline,
     * and the two sector legs.
     */
    public static Bitmap createBitmapForArcFromPbfData(float radius, int color, int outlineColor, float startAngle,
            float endAngle, float outlineThickness, float arcThickness, float sectorRadius, Context context) {
        float reach = Math.max(radius + arcThickness / 2 + outlineThickness, sectorRadius);
        int size = Math.max(1, (int) Math.ceil(2 * reach) + 2);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float c = size / 2.0f;
        RectF oval = new RectF(c - radius, c - radius, c + radius, c + radius);
        float sweep = ((endAngle - startAngle) % 360 + 360) % 360;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(outlineColor);
        paint.setStrokeWidth(arcThickness + 2 * outlineThickness);
        canvas.drawArc(oval, startAngle - 90, sweep, false, paint);
        paint.setColor(color);
        paint.setStrokeWidth(arcThickness);
        canvas.drawArc(oval, startAngle - 90, sweep, false, paint);
        paint.setColor(outlineColor);
        paint.setStrokeWidth(Math.max(1, outlineThickness));
        for (float angle : new float[] { startAngle, endAngle }) {
            double a = Math.toRadians(angle - 90);
            canvas.drawLine(c, c, c + (float) (sectorRadius * Math.cos(a)), c + (float) (sectorRadius * Math.sin(a)), paint);
        }
        return bmp;
    }

    // ---------------------------------------------------------------- markers, handed to the OverlayManager

    public long makeAndAddMarkerGroup() {
        return _overlayManager.makeAndAddMarkerGroup();
    }

    public void removeMarkerGroup(long groupId) {
        _overlayManager.removeMarkerGroup(groupId);
    }

    public void setMarkerGroupVisibility(long groupId, boolean visible) {
        _overlayManager.setMarkerGroupVisibility(groupId, visible);
    }

    public boolean getMarkerGroupVisibility(long groupId) {
        return _overlayManager.getMarkerGroupVisibility(groupId);
    }

    public void markerGroupUpdateRenderingBucket(long groupId) {
        _overlayManager.markerGroupUpdateRenderingBucket(groupId);
    }

    public void markerGroupClear(long groupId, boolean update) {
        _overlayManager.markerGroupClear(groupId, update);
    }

    public void markerGroupSetRotateWithMap(long groupId, boolean rotate) {
        _overlayManager.markerGroupSetRotateWithMap(groupId, rotate);
    }

    public void markerGroupSetTapCallback(long groupId, MarkerTapListener listener) {
        _overlayManager.markerGroupSetTapCallback(groupId, listener);
    }

    public long addMarkerAtLonLat(long groupId, boolean update, double longitude, double latitude, String iconPath,
            boolean mipmap, int anchor, float density) {
        return _overlayManager.addMarkerAtLonLat(groupId, update, longitude, latitude, iconPath, mipmap, anchor, density);
    }

    public long addMarkerAtLonLat(long groupId, boolean update, double longitude, double latitude, String iconPath,
            boolean mipmap, int anchor, float density, float angle) {
        return _overlayManager.addMarkerAtLonLat(groupId, update, longitude, latitude, iconPath, mipmap, anchor, density, angle);
    }

    public long addMarker(long groupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath,
            boolean mipmap, int anchor, float density) {
        return _overlayManager.addMarker(groupId, update, mercatorX, mercatorY, zoom, iconPath, mipmap, anchor, density);
    }

    public long addMarker(long groupId, boolean update, double mercatorX, double mercatorY, int zoom, String iconPath,
            boolean mipmap, int anchor, float density, float angle, String text, Object userData) {
        return _overlayManager.addMarker(groupId, update, mercatorX, mercatorY, zoom, iconPath, mipmap, anchor, density, angle, text, userData);
    }

    public void moveMarkerToLonLat(long groupId, long markerId, double longitude, double latitude, boolean update) {
        _overlayManager.moveMarkerToLonLat(groupId, markerId, longitude, latitude, update);
    }

    public void moveMarker(long groupId, long markerId, double mercatorX, double mercatorY, int zoom, boolean update) {
        _overlayManager.moveMarker(groupId, markerId, mercatorX, mercatorY, zoom, update);
    }

    public void removeMarker(long groupId, long markerId, boolean update) {
        _overlayManager.removeMarker(groupId, markerId, update);
    }

    public long markerAtIndex(long groupId, int index) {
        return _overlayManager.markerAtIndex(groupId, index);
    }

    public void changeMarkerInitialAngle(long groupId, long markerId, float angle, boolean update) {
        _overlayManager.changeMarkerInitialAngle(groupId, markerId, angle, update);
    }

    // ---------------------------------------------------------------- polylines, handed to the OverlayManager

    public long makeAndAddPolyline() {
        return _overlayManager.makeAndAddPolyline();
    }

    public void removePolyline(long polylineId) {
        _overlayManager.removePolyline(polylineId);
    }

    public void polylineSetVisibility(long polylineId, boolean visible) {
        _overlayManager.polylineSetVisibility(polylineId, visible);
    }

    public boolean polylineGetVisibility(long polylineId) {
        return _overlayManager.polylineGetVisibility(polylineId);
    }

    public void polylineAddLineSegment(long polylineId, float[] longitudes, float[] latitudes, int nPoints, boolean update, Vector labels) {
        _overlayManager.polylineAddLineSegment(polylineId, longitudes, latitudes, nPoints, update, labels);
    }

    public void polylineAddLineSegment(long polylineId, float[] lonLats, int nFloats, boolean update, Vector labels) {
        _overlayManager.polylineAddLineSegment(polylineId, lonLats, nFloats, update, labels);
    }

    public void polylineSetWidth(long polylineId, float width) {
        _overlayManager.polylineSetWidth(polylineId, width);
    }

    public void polylineSetColor(long polylineId, int color) {
        _overlayManager.polylineSetColor(polylineId, color);
    }

    public void polylineClear(long polylineId, boolean update) {
        _overlayManager.polylineClear(polylineId, update);
    }

    public void polylineUpdateRenderingBucket(long polylineId) {
        _overlayManager.polylineUpdateRenderingBucket(polylineId);
    }
}
