// Stand-in for the map renderer (Mapbox GL fork): the user started or stopped moving the map.
package com.mapbox.mapboxsdk.maps;

public interface MapViewInteractingListener {

    void interactingWithMap(boolean isInteracting, boolean isAutoFollowMode);
}
