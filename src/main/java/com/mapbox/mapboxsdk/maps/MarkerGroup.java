/*
 * Keeps one group of markers in a list and shows them on the map as one GeoJSON source drawn by
 * one symbol layer. Adding, moving, changing or removing a marker only edits the list; the change
 * reaches the map when updateRenderingBucket runs, either at once through the update flag or in a
 * later call. That method first turns queued file-path icons into sprite ids through the owning
 * OverlayManager. It then rebuilds every feature from the list, creating the source and layer on
 * first use or replacing the source's data after that. Each feature stores its list index, which
 * getMarkerClicked reads back from a rendered-feature query to find the tapped marker.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.*;

/**
 * The source and layer ids stay null until the first update that has at least one marker, and tap
 * queries are skipped while they are null.
 */
public class MarkerGroup {
    // Grouping of markers that are rendered ontop of each other and can be manipulated together.

    private int _id;
    /**
     * Starts at 1 and only grows, so a marker id is never reused within the group even after
     * removals, unlike list indices, which shift.
     */
    private int _nextMarkerId;
    /**
     * Holds UserMarker objects in insertion order; a marker's position here is the "i" value
     * written into its feature, so removing one shifts the indices of later markers until the next
     * rebuild rewrites them.
     */
    private Vector _userMarkersV;
    /**
     * Markers whose image id is still a file path or url waiting to become a sprite id; emptied by
     * updateRenderingBucket unless the owner is paused.
     */
    private Vector _markersToUploadToSpriteV;
    private String _sourceID;
    private String _layerID;
    private boolean _hidden = false;
    boolean _rotateWithMap;
    private MapView _mapView;
    MarkerTapListener _listener;
    private OverlayManager _owningMananger;
    static short HALF_CENTER_RECTANGLE_WIDTH = 16;  // Half the size of the rectangle used to detect user taps.
    static short HALF_CENTER_RECTANGLE_HEIGHT = 16;
    static short CENTER_RECTANGLE_WIDTH = 32;
    static short CENTER_RECTANGLE_HEIGHT = 32;
    /**
     * Pixel width of one tile, the base scale for pixel and lon/lat conversion: at zoom z the
     * world spans 512 * 2^z pixels.
     */
    static int mbgl_util_tileSize = 512;


    /**
     * Touches nothing on the map; the source and layer are created by the first
     * updateRenderingBucket that has markers.
     */
    public MarkerGroup(MapView mapView, int id, OverlayManager owningManager) {
        _mapView = mapView;
        _userMarkersV = new Vector();
        _markersToUploadToSpriteV = new Vector();
        _layerID = null;
        _sourceID = null;
        _rotateWithMap = false;
        _listener = null;
        _id = id;
        _nextMarkerId = 1;
        _owningMananger = owningManager;
    }

    int getID() {
        return _id;
    }

    void setRotateWithMap(boolean state) {
        //Note: only takes effect when the symbol layer is created
        _rotateWithMap = state;
    }

    /**
     * Gives the marker the next id and appends it, without queuing an icon upload or rendering.
     */
    private UserMarker addNewMarker(double longitude,
                             double latitude,
                             String imageId,
                             int anchor,
                             float initialAngle,
                             float imageDensity,
                             String textToShow,
                             Object userData) {

        UserMarker userMarker = new UserMarker(longitude, latitude, imageId, anchor, initialAngle, imageDensity, textToShow, _nextMarkerId, userData);
        _nextMarkerId += 1;

        _userMarkersV.addElement(userMarker);

        return userMarker;
    }

    private void addMarkersToUploadToSprite(UserMarker userMarker) {
        _markersToUploadToSpriteV.addElement(userMarker);
    }

    /**
     * Takes pixel coordinates at the given zoom and converts them to lon/lat first. At zoom 0 the
     * point (256, 256) is the world centre and becomes longitude 0, latitude 0.
     */
    UserMarker addMarker(boolean update,
                         double longitudeMercator,
                         double latitudeMercator,
                         int zoomLevel,
                         String imageId,
                         boolean makeTextureMipMap,
                         int anchor,
                         float imageDensity,
                         float initialAngle,
                         int iconIDOrFile,
                         String textToShow,
                         Object userData) {

        double[] gridCoordinate = new double[2];
        toGridPosition(longitudeMercator, latitudeMercator, zoomLevel, mbgl_util_tileSize, gridCoordinate);

        return addMarkerAtLonLat(update, gridCoordinate[0], gridCoordinate[1], imageId, makeTextureMipMap, anchor, imageDensity, initialAngle, iconIDOrFile, textToShow, userData);
    }

    UserMarker addMarkerAtLonLat(boolean update,
                                 double longitude,
                                 double latitude,
                                 String imageIdOrFile,
                                 boolean makeTextureMipMap,
                                 int anchor,
                                 float imageDensity,
                                 float initialAngle,
                                 int iconIDOrFile,
                                 String textToShow,
                                 Object userData) {
        UserMarker userMarker = addNewMarker(longitude,
                latitude,
                imageIdOrFile,
                anchor,
                initialAngle,
                imageDensity,
                textToShow,
                userData);

        // Only file-path icons are queued; with IconIsImageId the string is used directly as the
        // sprite icon name.
        if (iconIDOrFile == UserMarker.IconIsFileUrl)
            addMarkersToUploadToSprite(userMarker);

        // Passing false lets a caller add many markers and rebuild only once at the end.
        if (update)
            updateRenderingBucket();

        return userMarker;
    }

    /**
     * Rebuilds the whole feature collection from all markers on every call, so its cost grows with
     * the number of markers in the group.
     */
    void updateRenderingBucket() {

        // Upload new images/icons to the sprite cache if needed
        if (_owningMananger.getPausedForStyleReset()) {
            // Returns before touching the upload queue, so pending icons stay queued and are
            // handled by the first call after the pause ends.
            return;
        }

        if (!_markersToUploadToSpriteV.isEmpty()) {
            int count = _markersToUploadToSpriteV.size();
            for (int i = 0; i < count; i++) {
                UserMarker userMarker = (UserMarker) _markersToUploadToSpriteV.elementAt(i);
                String imageName = userMarker.getImageId();
                float imageDensity = userMarker.getImageDensity();
                // The owner resolves the path and density into a sprite image id, which replaces
                // the path stored on the marker.
                String id = _owningMananger.addOrGetImageIdFromMapSprite(_mapView, imageName,imageDensity) ;
                if (id == null) {
                    Log.d("mbgl", "Upload url to sprite failed:" + imageName);
                    // On failure the marker's image id becomes an empty string rather than staying
                    // as the path, and it is not queued again.
                    id = "";
                }

                userMarker.setImageId(id);
            }

            // The queue holds the same objects as _userMarkersV, so the resolved ids are already
            // in place for the feature loop below.
            _markersToUploadToSpriteV.clear();
        }

        List<Feature> features = new ArrayList<Feature>();

        int count = _userMarkersV.size();
        for (int i = 0; i < count; i++) {
            UserMarker userMarker = (UserMarker) _userMarkersV.elementAt(i);
            double latitude = userMarker.getLatitude();
            Feature feature = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(userMarker.getLongitude(), latitude)));

            String iconID = userMarker.getImageId();
            int anchorType = userMarker.getAnchorType();

            // "i" is the marker's list index at this rebuild; getMarkerClicked maps it back
            // through markerAtIndex.
            feature.addNumberProperty("i", new Integer(i));
            // Read by the layer through the iconImage("{imak}") token.
            feature.addStringProperty("imak", iconID);

            // Only BOTTOM_CENTER markers carry the xx/yy offsets used by iconOffsetXPerc and
            // iconOffsetYPerc; CENTER markers get neither property.
            if (anchorType == UserMarker.BOTTOM_CENTER) {
                feature.addNumberProperty("xx", new Float(0.0));
                feature.addNumberProperty("yy", new Float(-0.5));
            }
            float initialAngle = userMarker.getInitialAngle();
            // A zero angle leaves out "an", so unrotated markers carry no angle property.
            if (initialAngle != 0.0)
                feature.addNumberProperty("an", new Float(initialAngle));

            String textToShow = userMarker.getTextToShow();
            // Null or empty text leaves out "t", so no label is drawn for that marker.
            if ((textToShow != null) && (!textToShow.equals(""))) {
                feature.addStringProperty("t", textToShow);
            }
            features.add(feature);
        }

        if (features.size() > 0) {
            FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
            MapboxMap mapboxMap = _mapView.getMapboxMap();

            // Made once and kept across updates; only removeFromMap resets it, after which a new
            // UUID is made.
            if (_sourceID == null) {
                // First create a new unique ID for the source.
                _sourceID = UUID.randomUUID().toString();

            }

            GeoJsonSource markerSource = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
            // If the map has no source under this id, the source is added again under the same id
            // and the layer is recreated with a fresh UUID.
            if (markerSource == null) {

                GeoJsonSource shapesource = new GeoJsonSource(_sourceID, featureCollection);
                mapboxMap.addSource(shapesource);

                _layerID = UUID.randomUUID().toString();

                SymbolLayer symbolLayer = new SymbolLayer(_layerID, _sourceID);
                // Icons may overlap and ignore placement, so every icon is drawn even when
                // stacked, while labels may not overlap and can be dropped. Rotation alignment and
                // visibility are read from the fields only here, at creation.
                symbolLayer.setProperties(
                                iconImage("{imak}"),
                                iconOffsetXPerc("{xx}"),
                                iconOffsetYPerc("{yy}"),
                                iconPadding(new Float(0.0)),
                                iconAllowOverlap(new Boolean(true)),
                                iconIgnorePlacement(new Boolean(true)),
                                iconOptional(new Boolean(true)),
                                textOptional(new Boolean(true)),

                                iconAngle("{an}"),
                                iconRotationAlignment(_rotateWithMap ? "map" : "viewport"),
                                visibility(_hidden ? Property.NONE : Property.VISIBLE),

                                textField("{t}"),
                                textAllowOverlap(new Boolean(false)),
                                textIgnorePlacement(new Boolean(false)),
                                disableIntlVertChar(new Boolean(true)),
                                textHaloColor(Color.BLACK),
                                textHaloWidth(new Float(1.0)),
                                textColor(Color.WHITE),
                                textFont(new String[] {"osb"}),
                                textSize(new Float(12.0)),
                                textOffset(new Float[] {new Float(0.0), new Float(1.0)})
                        );

                mapboxMap.addLayer(symbolLayer);
            } else {
                // Only the data is replaced; layer properties such as rotation alignment are not
                // set again.
                markerSource.setGeoJson(featureCollection);
            }
        } else {
            // With no markers, an existing source gets an empty collection so removed markers
            // vanish, but the source and layer stay on the map; with no source id nothing is
            // created.
            if (_sourceID != null) {
                MapboxMap mapboxMap = _mapView.getMapboxMap();

                GeoJsonSource markerSource = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
                if (markerSource != null) {
                    FeatureCollection featureCollection = FeatureCollection.fromFeatures(features); //created from the empty list
                    markerSource.setGeoJson(featureCollection);
                }
            }
        }
    }

    /**
     * The layer is removed first because it refers to the source. The marker list is kept, so the
     * next update with markers rebuilds both under new ids.
     */
    void removeFromMap() {
        if (_sourceID != null) {
            MapboxMap mapboxMap = _mapView.getMapboxMap();

            if (_layerID != null) {
                mapboxMap.removeLayer(_layerID);
            }
            mapboxMap.removeSource(_sourceID);

            _sourceID = null;
            _layerID = null;
        }
    }

    static class Point2D {
        private double x;
        private double y;

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Maps lon/lat to Web Mercator coordinates in 0..1 with y growing southwards. A longitude
     * above 180 is wrapped once by subtracting 360. Example: longitude 90, latitude 0 gives (0.75,
     * 0.5).
     */
    private static Point2D toNormalisedPixelCoords(double latitude, double longitude) {
        if (longitude > 180)
            longitude -= 360;

        double normalisedX = (longitude / 360.0) + 0.5 ;

        double latitudeRad = latitude * (Math.PI / 180);
        double mercatorLatRad = Math.log(Math.tan((Math.PI / 4.0) + (latitudeRad/2.0))) ;

        double normalisedY = 0.5 - (mercatorLatRad/Math.PI)/2.0;

        return new Point2D(normalisedX, normalisedY);
    }

     /**
      * Scales the normalised point to pixels at the zoom; destXY must hold at least two values and
      * zoom must stay below 31 for the int shift. Example at zoom 1, scale 1024: longitude 90,
      * latitude 0 gives (768, 512).
      */
     static void getMercatorCoordinatesAtZoom(double longitude, double latitude, int zoom,  double[] destXY) {

        Point2D normalisedCoords = toNormalisedPixelCoords(latitude, longitude);

        double pixelScale = (1 << zoom) * mbgl_util_tileSize;

        destXY[0] = normalisedCoords.getX() * pixelScale;
        destXY[1] = normalisedCoords.getY() * pixelScale;
    }

    /**
     * Inverse of getMercatorCoordinatesAtZoom: divides by the world size in pixels, then undoes
     * the Mercator y. Example at zoom 0 with tile size 512: (384, 256) gives 384/512 - 0.5 = 0.25,
     * times 360 is longitude 90; y gives atan(e^0) = pi/4, so 90 - 90 is latitude 0.
     */
    static void toGridPosition(double longitudeMercator, double latitudeMercator, int zoom, float tileSize, double destLongLat[]) {
        double d1 = (1 << zoom) * tileSize;
        double x1 =  ((longitudeMercator/d1) - 0.5) * 360;
        double y1 =   ((Math.atan(Math.exp(((1.0 - (latitudeMercator / d1)) - 0.5) * 2.0 * Math.PI)) / Math.PI) * 360 ) - 90;

        destLongLat[0] = x1;
        destLongLat[1] = y1;
    }

    /**
     * Linear search by marker id; returns -1 when no marker has that id.
     */
    private int findMarkerIndexWithId(int markerId) {
        int result = -1;
        int count = _userMarkersV.size();
        int i;
        for (i = 0; i < count; i++) {
            UserMarker candidate = (UserMarker) _userMarkersV.elementAt(i);
            if (markerId == candidate.getID()) {
                result = i;
                break;
            }
        }
        return result;
    }

    private UserMarker findMarker(int markerId) {
        UserMarker result = null;
        int index = findMarkerIndexWithId(markerId);
        if (index != -1) {
            result = (UserMarker) _userMarkersV.elementAt(index);
        }
        return result;
    }

    private boolean removeExistingMarker(int markerId) {
        // Returns true if found and removed or false if not found.
        boolean result = false;
        int index = findMarkerIndexWithId(markerId);
        if (index != -1) {
            _userMarkersV.removeElementAt(index);
            result = true;
        }
        return result;
    }

    /**
     * An unknown id returns at once, so no rebuild happens even when updateRendering is true.
     */
    void removeMarker(int markerID, boolean updateRendering) {
        boolean result = removeExistingMarker(markerID);
        if (!result) {
            return;
        }
        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    /**
     * Always queues the marker for sprite upload, whatever markerIconIDOrFile says, so the new
     * string is treated as a file path at the next update; until then the raw path is the marker's
     * image id.
     */
    void changeMarkerTextOrIcon(int markerID,
                                boolean updateRendering,
                                String imageIDOrFilePath,
                                boolean makeMipMap,
                                float imageDensity,
                                int markerIconIDOrFile) {

        UserMarker userMarker = findMarker(markerID);
        if (userMarker == null) {
            return;
        }
        userMarker.setImageId(imageIDOrFilePath);
        addMarkersToUploadToSprite(userMarker);

        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    void moveMarkerToLonLat(int markerID, double longitude, double latitude, boolean updateRendering) {
        UserMarker userMarker = findMarker(markerID);
        if (userMarker == null) {
            return;
        }
        userMarker.setLongitude(longitude);
        userMarker.setLatitude(latitude);

        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    /**
     * Same pixel-to-lon/lat conversion as addMarker, then delegates.
     */
    void moveMarker(int markerID, double longitudeMercator, double latitudeMercator, int zoom, boolean updateRendering) {
        double[] gridCoordinate = new double[2];
        toGridPosition(longitudeMercator, latitudeMercator, zoom, mbgl_util_tileSize, gridCoordinate);
        moveMarkerToLonLat(markerID, gridCoordinate[0], gridCoordinate[1], updateRendering);
    }

    void changeMarkerInitialAngle(int markerID, float angleInDegs, boolean updateRendering) {
        UserMarker userMarker = findMarker(markerID);
        if (userMarker == null) {
            return;
        }
        userMarker.setInitialAngle(angleInDegs);

        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    void changeMarkerTextToShow(int markerID, String textToShow, boolean updateRendering) {
        UserMarker userMarker = findMarker(markerID);
        if (userMarker == null) {
            return;
        }
        userMarker.setTextToShow(textToShow);

        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    void setVisibility(boolean visible) {
        // The setting is kept, so a layer created later (after a style reset) starts with it.
        _hidden = !visible;
        if (_layerID == null) {
            return;
        }
        // The layer is looked up each time; if the map no longer has it, only the stored flag
        // changes.
        MapboxMap mapboxMap = _mapView.getMapboxMap();

        SymbolLayer layer = (SymbolLayer) mapboxMap.getLayerAs(_layerID);

        if (layer != null) {
            layer.setProperties(visibility(visible ? Property.VISIBLE : Property.NONE));
        }
    }

    /**
     * Reports the live layer's state, so it returns false before the layer exists even when the
     * group is not hidden.
     */
    boolean getVisibility() {
        if (_layerID == null) {
            return false;
        }
        MapboxMap mapboxMap = _mapView.getMapboxMap();

        SymbolLayer layer = (SymbolLayer) mapboxMap.getLayerAs(_layerID);
        if (layer != null) {
            return layer.getVisibility().getValue().equals(Property.VISIBLE);
        }

        return false;
    }

    /**
     * Holds one marker's position, icon, anchor, angle, label and user data; the group reads these
     * when it builds features.
     */
    public static class UserMarker implements BLCMarker {

        private double _longitude;
        private double _latitude;
        private String _imageid;     // Should be a sprite id or a url;
        /**
         * Stored as a char cast from the int argument; getAnchorType widens it back to int.
         */
        private char _anchorType; // one of UserMarker.BOTTOM_CENTER, UserMarker.CENTER
        private float _initialAngle;
        private String _textToShow;
        private float _imageDensity;
        private int _id;
        private Object _data;

        /**
         * Anchor constants are compared with getAnchorType; BOTTOM_CENTER (0) is the default of
         * the short constructor.
         */
        public static int CENTER = 1;
        public static int BOTTOM_CENTER = 0;
        /**
         * Tells addMarkerAtLonLat whether the image string must be uploaded to the sprite first or
         * is already a sprite id.
         */
        public static int IconIsFileUrl = 0;
        public static int IconIsImageId = 1;


        int getID() {
            return _id;
        }

        /**
         * Bottom-centre anchor, no rotation, density 1, empty label and no user data.
         */
        UserMarker(double longitude, double latitude, String imageid, int id) {
            this(longitude, latitude, imageid, BOTTOM_CENTER, 0.0f,1.0f, "", id, null);
        }

        public UserMarker(double longitude,
                   double latitude,
                   String imageid,
                   int anchorType,
                   float initialAngle,
                   float imageDensity,
                   String textToDraw,
                   int id,
                   Object userData) {
            super();
            _longitude = longitude;
            _latitude = latitude;
            _imageid = imageid;
            _anchorType = (char) anchorType;
            _initialAngle = initialAngle;
            _imageDensity = imageDensity;
            _textToShow = textToDraw;
            _id = id;
            _data = userData;
        }

        @Override
        public void setUserData(Object userObject) {
            _data = userObject;
        }


        @Override
        public Object getUserData() {
            return _data;
        }

        double getLongitude() {
            return _longitude;
        }

        double getLatitude() {
            return _latitude;
        }

        int getAnchorType() {
            return _anchorType;
        }

        float getInitialAngle() {
            return _initialAngle;
        }

        String getImageId() { return _imageid; }

        void setImageId(String imageId) { _imageid = imageId; }

        void setInitialAngle(float initialAngle) { _initialAngle = initialAngle; }

        float getImageDensity() { return _imageDensity; }

        void setLongitude(double longitude) { _longitude = longitude; }

        void setLatitude(double latitude) { _latitude = latitude; }

        String getTextToShow() { return _textToShow; }

        void setTextToShow(String textToShow) { _textToShow = textToShow; }
    }

    /**
     * Returns null for any index outside the list, including indices left over from a rebuild made
     * before removals.
     */
    UserMarker markerAtIndex(int index) {
        UserMarker result = null;
        int count = _userMarkersV.size();
        if ((index >= 0) && (index < count)) {
            result = (UserMarker) _userMarkersV.elementAt(index);
        }
        return result;
    }

    /**
     * Marker ids keep counting from _nextMarkerId; with rendering, the empty list makes the source
     * show nothing while the layer stays.
     */
    void clear(boolean updateRendering) {
        _userMarkersV.clear();

        if (updateRendering) {
            updateRenderingBucket();
        }
    }

    void setTapCallback(MarkerTapListener listener) {
        _listener = listener;
    }

    /**
     * Without a listener it returns -1 at once and makes no map query. It searches a 32 by 32
     * pixel box centred on the tap, in this group's layer only.
     */
    int getMarkerClicked(float screenX, float screenY) {
        // Returns the marker index
        if (_listener == null) {
            return -1;
        }

        int foundIndex = -1;
        UserMarker userMarker = null;

        // We search for any markers near to the users click point.
        if ((_sourceID != null) && (_layerID != null)) {
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            RectF rect = new RectF(screenX - MarkerGroup.HALF_CENTER_RECTANGLE_WIDTH, screenY - MarkerGroup.HALF_CENTER_RECTANGLE_HEIGHT, screenX + MarkerGroup.HALF_CENTER_RECTANGLE_WIDTH, screenY + MarkerGroup.HALF_CENTER_RECTANGLE_HEIGHT);
            List<Feature> features = mapboxMap.queryRenderedFeatures(rect, _layerID);

            if ((features != null) && (!features.isEmpty())) {
                Iterator<Feature> iterator = features.iterator();
                while (iterator.hasNext()){
                    Feature feature = iterator.next();
                    if (feature == null)
                        continue;
                    Number index = feature.getNumberProperty("i");
                    if (index != null) {
                        foundIndex = index.intValue();
                        // The index comes from the last rebuild; if markers were removed since, it
                        // may name another marker or lie past the end, which yields -1.
                        userMarker = markerAtIndex(foundIndex);
                        if (userMarker == null)
                            foundIndex = -1;
                    }
                    // Stops at the first non-null feature, whether or not it has an "i" property,
                    // so only one marker is ever reported per tap.
                    break;
                }
            }
        }


        if ((foundIndex != -1) && (_listener != null)) {
            // Send the event to whoever is listening.
            long uniqueMarkerId = OverlayManager.pack_ints_to_long(getID(), userMarker.getID());
            _listener.onMarkerClick(getID(), uniqueMarkerId, foundIndex);
        }

        return foundIndex;
    }
}
