// Stand-in for the map renderer (Mapbox GL fork): the map direction changed.
package com.mapbox.mapboxsdk.maps;

public interface MapViewRotatedListener {

    void handleMapViewRotation(double direction);
}
