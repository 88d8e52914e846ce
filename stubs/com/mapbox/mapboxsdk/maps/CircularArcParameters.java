// Stand-in for the map renderer (Mapbox GL fork): how a light sector of a nearby feature is drawn.
package com.mapbox.mapboxsdk.maps;

public class CircularArcParameters {

    public float radius;
    public int color;
    public int outlineColor;
    public float startAngle;
    public float endAngle;
    public float outlineThickness;
    public float arcThickness;
    public float sectorRadius;
}
