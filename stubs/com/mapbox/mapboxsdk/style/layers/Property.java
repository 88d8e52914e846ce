// Stand-in for the map renderer (Mapbox GL fork): property value constants.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
}
