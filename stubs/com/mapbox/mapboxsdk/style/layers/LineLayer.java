// Stand-in for the map renderer (Mapbox GL fork): a Line layer; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Filter.Statement filter) {
        _filter = filter;
    }
}
