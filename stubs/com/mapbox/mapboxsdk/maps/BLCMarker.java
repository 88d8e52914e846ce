// Stand-in for the map renderer (Mapbox GL fork): a marker that carries the caller's data.
package com.mapbox.mapboxsdk.maps;

public interface BLCMarker {

    void setUserData(Object userObject);

    Object getUserData();
}
