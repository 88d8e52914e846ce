// Stand-in for the map renderer (Mapbox GL fork): a marker of a group was tapped; markerId is the packed id addMarker* returned.
package com.mapbox.mapboxsdk.maps;

public interface MarkerTapListener {

    void onMarkerClick(long groupId, long markerId, int markerIndex);
}
