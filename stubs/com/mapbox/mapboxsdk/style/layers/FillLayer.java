// Stand-in for the map renderer (Mapbox GL fork): a Fill layer; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Filter.Statement filter) {
        _filter = filter;
    }
}
