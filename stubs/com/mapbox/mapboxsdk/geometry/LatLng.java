// Stand-in for the map renderer (Mapbox GL fork): a latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    private double _latitude;
    private double _longitude;

    public LatLng(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + _latitude + ", longitude=" + _longitude + "]";
    }
}
