/*
 * Highlights the area features under the map's center point and keeps a summary of them current.
 * After each map update, runObjectQuery asks the map for rendered polygon features at the view
 * center in two sets of style layers, hi-res and low-res. Each result is reduced to (type, id)
 * pairs and compared with the pairs applied last time. Only when a set differs are the filters of
 * the matching select_* fill and line layers rewritten and the raw features handed to
 * ShowObjectQuerySummary. The map arrives asynchronously through onMapReady, and queries are
 * skipped until then.
 */
package milator.huntlayers;

import android.graphics.PointF;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.services.commons.geojson.Feature;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

import timber.log.Timber;

public class HighlightPolygonAtCenter extends OverlayViewControllerDefaultImpl implements OnMapReadyCallback {
    /**
     * Filter variants for getFilterPredicate: type and id only; plus ispart equal to 0; plus that
     * and Polygon geometry; or type and id with LineString geometry.
     */
    static private final int TYPE_AND_ID = 0;
    static private final int TYPE_AND_ID_AND_ISPARTEQZERO = 1;
    static private final int TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON = 2;
    static private final int TYPE_AND_ID_AND_LINESTRING = 3;

    /**
     * Polygon-geometry filter, built on first use and then cached by getIsFeaturePolygonPredicate.
     */
    private Filter.Statement _featureIsPolygon = null;
    private MapViewLayout _mlv;
    private MapView _mapView;
    private MapboxMap _mapboxMap;
    /**
     * Reused for every query and overwritten with the view center each time.
     */
    private PointF _queryPoint;
    /**
     * The Curr vectors hold the (type, id) pairs whose filters were last applied. The Next vectors
     * are refilled on each query and compared against them.
     */
    Vector _lowresSelCurr, _highresSelCurr;
    Vector _lowresSelNext, _highresSelNext;
    private ShowObjectQuerySummary _soqs;

    /**
     * Style layers searched by the hi-res query; the low-res query uses the next array.
     */
    private String[] _styleLayerIdentifiersHiRes =  {"__comp__area_style_hires", "__comp__area_parcels_hires_dummy"};
    private String[] _styleLayerIdentifiersLoRes =  {"__comp__area_style_lowres", "__comp__area_parcels_lores_dummy"};

    /**
     * All four vectors start empty, so the first query that finds anything counts as a change.
     * getMapAsync registers this object, and _mapboxMap stays null until onMapReady runs.
     */
    public HighlightPolygonAtCenter(MapViewLayout mlv) {
        _mlv = mlv;
        _mapView = mlv.getMapView();
        _mapboxMap = null;
        _queryPoint = new PointF(-1.0f, -1.0f);
        _lowresSelCurr = new Vector();
        _highresSelCurr = new Vector();
        _lowresSelNext = new Vector();
        _highresSelNext = new Vector();
        _soqs = new ShowObjectQuerySummary(mlv);
        _mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        _mapboxMap = mapboxMap;
    }

    /**
     * Logs the feature count, then for each feature its id, property count, geometry class name
     * and every property.
     */
    private static void debugOutput(List<Feature> features) {
        Timber.i("Got %s features", features.size());
        for (Feature feature : features) {
            if (null != feature) {
                Timber.i("Got feature %s with %s properties and Geometry %s",
                        feature.getId(),
                        (feature.getProperties() != null ? feature.getProperties().entrySet().size() : "<null>"),
                        (feature.getGeometry() != null ? feature.getGeometry().getClass().getSimpleName() : "<null>"));
                if (feature.getProperties() != null) {
                    for (Map.Entry<String, JsonElement> entry : feature.getProperties().entrySet()) {
                        Timber.i("Prop %s - %s", entry.getKey(), entry.getValue());
                    }
                }
            } else {
                Timber.i("Got NULL feature");
            }
        }
    }

    static void printFeatures(List<Feature> features, String prefix) {
        Timber.i(prefix);
        HighlightPolygonAtCenter.debugOutput(features);
    }

    /**
     * Accepts only non-empty strings that Long.parseLong accepts. For example, "1024" and "-3"
     * pass, while "12a" and "1.5" fail. getFilterPredicate converts ids with Long.parseLong, so
     * this check must hold for every stored pair.
     */
    static boolean isFeatureIdValid(String featRefId) {
        if (featRefId == null || featRefId.equals(""))
            return false;
        boolean success = true;
        try {
            Long.parseLong(featRefId);
        } catch(Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Clears the destination first, so a null feature list leaves it empty. A feature is kept only
     * when its id is a valid long string and its type reads as a string; each kept feature becomes
     * Pair(type, id), in query order.
     */
    static void copyQueryResults(List<Feature> features, Vector firstSecond) {
        firstSecond.removeAllElements();
        if (features == null)
            return;
        for (Feature feature : features) {
            if (null != feature) {
                // The "" default makes a missing or unreadable id fail isFeatureIdValid.
                String objType = "", featRefId = "";
                if (feature.hasProperty(HuntobjConsts.NS_ID_COL)) {
                    JsonElement prop = feature.getProperty(HuntobjConsts.NS_ID_COL);
                    try {
                        featRefId = prop.getAsString();
                    } catch (Exception e) {
                        featRefId = "";
                    }
                }
                if (isFeatureIdValid(featRefId)) {
                    if (feature.getProperties() != null) {
                        JsonElement prop;
                        if (feature.hasProperty(HuntobjConsts.NS_TYPE_COL)) {
                            prop = feature.getProperty(HuntobjConsts.NS_TYPE_COL);

                            boolean success = false;
                            try {
                                objType = prop.getAsString();
                                success = true;
                            } catch (Exception e) {
                            }
                            if (success) {
                                firstSecond.addElement(new Pair<String, String>(objType, featRefId));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order-sensitive: returns true only when sizes match and the type and id are equal at every
     * index. The same features returned in another order count as a change. Two empty vectors
     * compare equal.
     */
    static boolean compareTypeIdArray(Vector firstSecondA, Vector firstSecondB) {
        boolean sameVals = false;
        if (firstSecondA.size() == firstSecondB.size()) {
            sameVals = true;
            int size = firstSecondA.size();
            for (int i = 0; i < size; i++) {
                Pair<String, String> pA = (Pair<String, String>) firstSecondA.elementAt(i);
                Pair<String, String> pB = (Pair<String, String>) firstSecondB.elementAt(i);
                if (!pA.first.equals(pB.first) || !pA.second.equals(pB.second)) {
                    sameVals = false;
                    break;
                }
            }
        }
        return sameVals;
    }

    /**
     * Adds references to the same Pair objects; it does not create new pairs.
     */
    static void copyTypeIdArray(Vector source, Vector destination) {
        destination.removeAllElements();
        int size = source.size();
        for (int i = 0; i < size; i++) {
            Pair<String, String> p = (Pair<String, String>)source.elementAt(i);
            destination.addElement(p);
        }
    }

    Filter.Statement getIsFeaturePolygonPredicate() {
        if (_featureIsPolygon == null) {
            _featureIsPolygon = Filter.eq("$type", "Polygon");
        }
        return _featureIsPolygon;
    }

    private static  final  long featureidObject(String featRefId)  {
        return Long.parseLong(featRefId);
    }

    /**
     * For an empty selection, returns an equality filter on a placeholder key and value, so the
     * layer matches nothing unless a feature carries them.
     */
    static  Filter.Statement getFilterPredicate(Vector firstSecondA, int type) {
        int numElements = firstSecondA.size();
        if (numElements  == 0) {
            return Filter.eq("key_does_not_exist","value_does_not_exist");
        } else {
            // Builds one all-of filter per pair, comparing the id as a long. For example, pair
            // (PARCEL, "42") under TYPE_AND_ID becomes all(type == "PARCEL", id == 42L).
            Vector filters = new Vector(numElements);
            for (int i = 0; i < numElements; i++) {
                Pair<String, String> pA = (Pair<String, String>) firstSecondA.elementAt(i);
                String typeVal = pA.first;
                String featRefId = pA.second;
                Filter.Statement singleFilter = null;
                if (type == HighlightPolygonAtCenter.TYPE_AND_ID)
                    singleFilter = Filter.all(Filter.eq(HuntobjConsts.NS_TYPE_COL, typeVal),Filter.eq(HuntobjConsts.NS_ID_COL, HighlightPolygonAtCenter.featureidObject(featRefId)));
                else if (type == HighlightPolygonAtCenter.TYPE_AND_ID_AND_ISPARTEQZERO) {
                    singleFilter = Filter.all(Filter.eq(HuntobjConsts.NS_TYPE_COL, typeVal),Filter.eq(HuntobjConsts.NS_ID_COL, HighlightPolygonAtCenter.featureidObject(featRefId)),Filter.eq("ispart", 0));
                } else if (type == HighlightPolygonAtCenter.TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON) {
                    singleFilter = Filter.all(Filter.eq(HuntobjConsts.NS_TYPE_COL, typeVal),Filter.eq(HuntobjConsts.NS_ID_COL, HighlightPolygonAtCenter.featureidObject(featRefId)),Filter.eq("ispart", 0), Filter.eq("$type", "Polygon"));
                } else if (type == HighlightPolygonAtCenter.TYPE_AND_ID_AND_LINESTRING) {
                    singleFilter = Filter.all(Filter.eq(HuntobjConsts.NS_TYPE_COL, typeVal),Filter.eq(HuntobjConsts.NS_ID_COL, HighlightPolygonAtCenter.featureidObject(featRefId)), Filter.eq("$type", "LineString"));
                }
                if (null != singleFilter)
                    filters.addElement(singleFilter);
            }
            Filter.Statement f;
            // A single pair uses its filter directly; several are combined with any, so a feature
            // matching any pair is highlighted.
            if (numElements == 1)
                f = (Filter.Statement) filters.elementAt(0);
            else {
                Filter.Statement[] filterArray = new Filter.Statement[filters.size()];
                int numFilts = filters.size();
                for (int i = 0; i < numFilts; i++) {
                    filterArray[i] = (Filter.Statement) filters.elementAt(i);
                }
                f = Filter.any(filterArray);
            }
            return f;
        }
    }

    private String[] getStyleLayerIdentifiersHiRes() {
        return _styleLayerIdentifiersHiRes;
    }

    private String[] getStyleLayerIdentifiersLoRes() {
        return _styleLayerIdentifiersLoRes;
    }

    void runObjectQuery() {
        if (_mapboxMap == null)
            return;
        // Integer center in pixels: a 1080 by 1920 view gives the query point (540, 960).
        _queryPoint.x = _mapView.getWidth() /2;
        _queryPoint.y = _mapView.getHeight() /2;

        String[] styleLayersHiRes = getStyleLayerIdentifiersHiRes();
        //the queried features must pass this filter
        Filter.Statement queryFilter = getIsFeaturePolygonPredicate();
        // Both queries use the same polygon-only filter and differ only in the style layers
        // searched.
        List<Feature> featsHiRes = _mapboxMap.queryRenderedFeatures(_queryPoint,  queryFilter, styleLayersHiRes );

        String[] styleLayersLoRes = getStyleLayerIdentifiersLoRes();
        List<Feature> featsLowRes = _mapboxMap.queryRenderedFeatures(_queryPoint,  queryFilter, styleLayersLoRes);

        //update the highlight filters at lowres and hires when the selection has changed
        copyQueryResults(featsLowRes, _lowresSelNext);
        copyQueryResults(featsHiRes, _highresSelNext);
        // Each resolution is compared and updated on its own, so a change at one leaves the
        // other's layer filters untouched.
        boolean lowresHighlightSame = compareTypeIdArray(_lowresSelCurr, _lowresSelNext);
        boolean hiresHighlightSame = compareTypeIdArray(_highresSelCurr, _highresSelNext);
        // This preference gates only the fill layers; the outline line layers are refreshed either
        // way.
        boolean showHighlight = TrackStorePreferences.getInstance().getObjectQueryHighlighAllObjects();
        boolean hasAnyHighlightChanged = false;
        if (!lowresHighlightSame) {
            // The fills and the plain outline match type and id. The area outlines add ispart 0,
            // and the parcels area outline also requires Polygon geometry. The parcels line layer
            // requires LineString geometry.
            Vector firstSecond = _lowresSelNext;
            if (showHighlight && true) {
                ((FillLayer)_mapboxMap.getLayerAs("select_polygon_in_lowres")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
                ((FillLayer)_mapboxMap.getLayerAs("select_polygon_in_parcels_lores")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
            }
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_parcels_area_lores")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_parcels_lores")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_LINESTRING));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_lowres")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_lowres_area")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_ISPARTEQZERO));
            // Records the applied selection, so a later query with the same result skips the
            // filter rewrite.
            copyTypeIdArray(firstSecond, _lowresSelCurr);
            hasAnyHighlightChanged = true;
        }
        if (!hiresHighlightSame) {
            Vector firstSecond = _highresSelNext;
            if (showHighlight && true) {
                ((FillLayer)_mapboxMap.getLayerAs("select_polygon_in_hires")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
                ((FillLayer)_mapboxMap.getLayerAs("select_polygon_in_parcels")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
            }
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_parcels_area")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_parcels")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_LINESTRING));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_hires")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID));
            ((LineLayer)_mapboxMap.getLayerAs("select_line_in_hires_area")).setFilter(getFilterPredicate(firstSecond, TYPE_AND_ID_AND_ISPARTEQZERO));
            // Same bookkeeping for the hi-res selection.
            copyTypeIdArray(firstSecond, _highresSelCurr);
            hasAnyHighlightChanged = true;
        }
        // The summary gets the unreduced feature lists of both resolutions, and only when at least
        // one selection changed.
        if (hasAnyHighlightChanged)
            showOrHideFourTextViewControl(featsHiRes, featsLowRes);
    }

    private void showOrHideFourTextViewControl(List<Feature> featsHiRes, List<Feature> featsLowRes) {
        _soqs.showOrHideSummaryView(featsHiRes, featsLowRes);
    }

    /**
     * Runs the center query after each map view update. Exceptions from it are caught and
     * discarded here, so they do not reach the caller.
     */
    @Override
    public void mapViewUpdateFinished() {
        try {
          runObjectQuery();
        } catch (Exception e) {
            ;
        }
    }

    private void clearChecked(Vector firstSecondA) {
        if (null != firstSecondA)
            firstSecondA.clear();
    }

    /**
     * Empties the current and pending selections and resets the summary, so the next query that
     * finds any feature is treated as a change.
     */
    public void resetState() {
        clearChecked(_lowresSelCurr);
        clearChecked(_lowresSelNext);
        clearChecked(_highresSelCurr);
        clearChecked(_highresSelNext);
        if (_soqs != null) {
            _soqs.resetState();
        }
    }

}
