// Stand-in for the map renderer (Mapbox GL fork): keeps the context and access token; no network.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {

    private static Mapbox s_instance = null;

    private Context _context;
    private String _accessToken;

    private Mapbox(Context context, String accessToken) {
        _context = context;
        _accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (s_instance == null) {
            s_instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            s_instance._accessToken = accessToken;
        }
        return s_instance;
    }
}
