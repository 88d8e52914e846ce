package com.mapbox.mapboxsdk.maps;

/**
 * Callbacks for a map view's update progress.
 */
public interface MapViewUpdatedListener {

    /**
     * Called when the map view has been updated.
     */
    void mapViewUpdated();


    /**
     * Called when a map view update has finished.
     */
    void mapViewUpdateFinished();
}
