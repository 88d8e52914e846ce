// Stand-in for the map renderer (Mapbox GL fork): a Mercator world point (512-px tiles) at integer zoom z.
package com.mapbox.mapboxsdk.maps;

public class DoubleCoordAndInt {

    public double x;
    public double y;
    public int z;

    public DoubleCoordAndInt(double x, double y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
