// Stand-in for the map renderer (Mapbox GL fork): keeps the runtime sources, layers and images by id and answers
// feature queries from the GeoJSON features of the sources it holds; nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MapboxMap {

    private MapView _mapView;
    private Vector<Source> _sources = new Vector<Source>();
    private Vector<Layer> _layers = new Vector<Layer>();  // drawing order, the last is on top
    private Hashtable<String, Bitmap> _images = new Hashtable<String, Bitmap>();
    private double _minZoom = 0.0;

    MapboxMap(MapView mapView) {
        _mapView = mapView;
    }

    public synchronized void addSource(Source source) {
        // A source whose id is already present is silently replaced in this stub, unlike Mapbox
        // GL, which throws CannotAddSourceException for a duplicate id.
        removeSource(source.getId());
        _sources.addElement(source);
    }

    public synchronized void removeSource(String sourceId) {
        Source s = getSourceAs(sourceId);
        if (s != null) {
            _sources.removeElement(s);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Source> T getSourceAs(String sourceId) {
        for (Source s : _sources) {
            if (s.getId().equals(sourceId)) {
                return (T) s;
            }
        }
        return null;
    }

    public synchronized void addLayer(Layer layer) {
        // A layer whose id is already present is silently replaced in this stub, unlike Mapbox GL,
        // which throws CannotAddLayerException for a duplicate id.
        removeLayer(layer.getId());
        _layers.addElement(layer);
        _mapView.invalidate();
    }

    public synchronized void removeLayer(String layerId) {
        Layer l = getLayerAs(layerId);
        if (l != null) {
            _layers.removeElement(l);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Layer> T getLayerAs(String layerId) {
        for (Layer l : _layers) {
            if (l.getId().equals(layerId)) {
                return (T) l;
            }
        }
        return null;
    }

    public synchronized void addImage(String name, Bitmap image) {
        _images.put(name, image);
    }

    public void setMinZoomPreference(double minZoom) {
        _minZoom = minZoom;
        if (_mapView.getZoomLevel() < minZoom) {
            _mapView.setZoomLevel(minZoom);
        }
    }

    double getMinZoomPreference() {
        return _minZoom;
    }

    /**
     * A new style drops every runtime source, layer and image.
     */
    synchronized void clearStyle() {
        _layers.clear();
        _sources.clear();
        _images.clear();
    }

    /**
     * Features of the named visible layers that lie in the screen box, nearest to its centre first.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        return queryLayers(box, null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(PointF point, Filter.Statement filter, String... layerIds) {
        return queryLayers(new RectF(point.x, point.y, point.x, point.y), filter, layerIds);
    }

    private synchronized List<Feature> queryLayers(RectF box, Filter.Statement filter, String[] layerIds) {
        List<Feature> r = new ArrayList<Feature>();
        // With no layer ids this stub matches no layer and returns an empty list, unlike Mapbox
        // GL, which then queries every layer.
        List<String> ids = Arrays.asList(layerIds);
        for (int i = _layers.size() - 1; i >= 0; i--) {
            Layer layer = _layers.elementAt(i);
            if (!ids.contains(layer.getId()) || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            for (Feature f : sourceFeaturesIn(box, layer.getSourceId(), layer.getFilter())) {
                if ((filter == null || filter.matches(f)) && !r.contains(f)) {
                    r.add(f);
                }
            }
        }
        sortNearestFirst(r, box.centerX(), box.centerY());
        return r;
    }

    /**
     * Features of the GeoJSON source (of all of them when sourceId is null) that pass the filter and whose
     * screen extent meets the box.
     */
    synchronized List<Feature> sourceFeaturesIn(RectF box, String sourceId, Filter.Statement filter) {
        List<Feature> r = new ArrayList<Feature>();
        for (Source s : _sources) {
            if (!(s instanceof GeoJsonSource) || (sourceId != null && !sourceId.equals(s.getId()))) {
                continue;
            }
            for (Feature f : ((GeoJsonSource) s).querySourceFeatures(filter)) {
                RectF extent = screenExtent(f);
                // This stub counts a hit when the bounding box of the feature's projected points
                // meets the query box, not its drawn shape as Mapbox GL does.
                if (extent != null && extent.left <= box.right && extent.right >= box.left
                        && extent.top <= box.bottom && extent.bottom >= box.top) {
                    r.add(f);
                }
            }
        }
        return r;
    }

    void sortNearestFirst(List<Feature> features, final float x, final float y) {
        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature a, Feature b) {
                return Double.compare(distance(screenExtent(a), x, y), distance(screenExtent(b), x, y));
            }
        });
    }

    private static double distance(RectF extent, float x, float y) {
        double dx = Math.max(0, Math.max(extent.left - x, x - extent.right));
        double dy = Math.max(0, Math.max(extent.top - y, y - extent.bottom));
        return Math.hypot(dx, dy);
    }

    private RectF screenExtent(Feature f) {
        List<Position> positions = new ArrayList<Position>();
        if (f.getGeometry() != null) {
            collectPositions(f.getGeometry().getCoordinates(), positions);
        }
        RectF extent = null;
        for (Position p : positions) {
            PointF s = _mapView.lonLatToScreen(p.getLongitude(), p.getLatitude());
            if (extent == null) {
                extent = new RectF(s.x, s.y, s.x, s.y);
            } else {
                extent.union(s.x, s.y);
            }
        }
        return extent;
    }

    private static void collectPositions(Object coordinates, List<Position> out) {
        if (coordinates instanceof Position) {
            out.add((Position) coordinates);
        } else if (coordinates instanceof List) {
            for (Object o : (List<?>) coordinates) {
                collectPositions(o, out);
            }
        }
    }
}
