// Stand-in for the map renderer (Mapbox GL fork): called on the main looper once the map can take sources, layers and queries.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
