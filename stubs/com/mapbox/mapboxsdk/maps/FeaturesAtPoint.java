// Stand-in for the map renderer (Mapbox GL fork): result of MapView.findNearbyFeatures.
package com.mapbox.mapboxsdk.maps;

import java.util.Vector;

public class FeaturesAtPoint {

    public boolean err;
    public String message;
    /**
     * Long handles, to be passed back to the MapView.nearbyFeature* members.
     */
    public Vector featuresV;

    public FeaturesAtPoint(boolean err, String message, Vector featuresV) {
        this.err = err;
        this.message = message;
        this.featuresV = featuresV;
    }
}
