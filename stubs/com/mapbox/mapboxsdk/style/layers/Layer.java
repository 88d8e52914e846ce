// Stand-in for the map renderer (Mapbox GL fork): a style layer drawing one source; keeps its properties and filter.
package com.mapbox.mapboxsdk.style.layers;

import java.util.Hashtable;

public abstract class Layer {

    private String _id;
    private String _sourceId;
    private Hashtable<String, PropertyValue<?>> _properties = new Hashtable<String, PropertyValue<?>>();
    Filter.Statement _filter = null;

    protected Layer(String id, String sourceId) {
        _id = id;
        _sourceId = sourceId;
    }

    public String getId() {
        return _id;
    }

    public String getSourceId() {
        return _sourceId;
    }

    /**
     * Features of the source that this layer draws; null means all of them.
     */
    public Filter.Statement getFilter() {
        return _filter;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) {
            _properties.put(p.name, p);
        }
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> v = _properties.get("visibility");
        return v != null ? (PropertyValue<String>) v : new PropertyValue<String>("visibility", Property.VISIBLE);
    }
}
