// Stand-in for the map renderer (Mapbox GL fork): a screen point in pixels.
package com.mapbox.mapboxsdk.maps;

public class FloatCoord {

    public float x;
    public float y;

    public FloatCoord(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
