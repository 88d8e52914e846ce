// Stand-in for the map renderer (Mapbox GL fork): a style source known by its id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private String _id;

    protected Source(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
