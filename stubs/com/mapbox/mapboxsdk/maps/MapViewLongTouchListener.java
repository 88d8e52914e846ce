// Stand-in for the map renderer (Mapbox GL fork): a long press on the map.
package com.mapbox.mapboxsdk.maps;

public interface MapViewLongTouchListener {

    boolean handleLongTouch(float x, float y);
}
