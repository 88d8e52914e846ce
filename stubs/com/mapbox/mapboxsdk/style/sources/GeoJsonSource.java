// Stand-in for the map renderer (Mapbox GL fork): a source holding a GeoJSON feature collection.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile FeatureCollection _features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        _features = features;
    }

    public void setGeoJson(FeatureCollection features) {
        _features = features;
    }

    /**
     * The features that pass the filter (all when it is null).
     */
    public List<Feature> querySourceFeatures(Filter.Statement filter) {
        List<Feature> r = new ArrayList<Feature>();
        FeatureCollection fc = _features;
        if (fc != null && fc.getFeatures() != null) {
            for (Feature f : fc.getFeatures()) {
                if (filter == null || filter.matches(f)) {
                    r.add(f);
                }
            }
        }
        return r;
    }
}
