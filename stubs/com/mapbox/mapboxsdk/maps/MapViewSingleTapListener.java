// Stand-in for the map renderer (Mapbox GL fork): a single tap that no marker group claimed.
package com.mapbox.mapboxsdk.maps;

public interface MapViewSingleTapListener {

    boolean handleSingleTap(float x, float y);
}
