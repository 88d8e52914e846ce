// Stand-in for the map renderer (Mapbox GL fork): a Symbol layer; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
