// Stand-in for the map renderer (Mapbox GL fork): feature filters of layers and queries, evaluated on GeoJSON features.
package com.mapbox.mapboxsdk.style.layers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.services.commons.geojson.Feature;

public class Filter {

    public abstract static class Statement {

        public abstract boolean matches(Feature feature);
    }

    /**
     * "$type" compares the geometry type (Point, LineString, Polygon); any other key a property.
     */
    public static Statement eq(final String key, final Object value) {
        return new Statement() {
            @Override
            public boolean matches(Feature feature) {
                if (key.equals("$type")) {
                    String type = feature.getGeometry() != null ? feature.getGeometry().getType() : "";
                    return type.equals(value) || type.equals("Multi" + value);
                }
                JsonElement p = feature.getProperty(key);
                if (p == null || !p.isJsonPrimitive()) {
                    return false;
                }
                JsonPrimitive jp = p.getAsJsonPrimitive();
                if (value instanceof Number) {
                    return jp.isNumber() && jp.getAsDouble() == ((Number) value).doubleValue();
                }
                if (value instanceof Boolean) {
                    return jp.isBoolean() && jp.getAsBoolean() == ((Boolean) value).booleanValue();
                }
                // A number or boolean property whose text equals the value's text passes here, so
                // 2 matches "2"; GL style filters compare strictly by type, where 2 == "2" is
                // false.
                return jp.getAsString().equals(String.valueOf(value));
            }
        };
    }

    public static Statement all(final Statement... statements) {
        return new Statement() {
            @Override
            public boolean matches(Feature feature) {
                for (Statement s : statements) {
                    if (!s.matches(feature)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static Statement any(final Statement... statements) {
        return new Statement() {
            @Override
            public boolean matches(Feature feature) {
                for (Statement s : statements) {
                    if (s.matches(feature)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
