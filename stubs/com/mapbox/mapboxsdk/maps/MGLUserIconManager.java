// Stand-in for the map renderer (Mapbox GL fork): loads marker icons from the app's assets into the map's images.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class MGLUserIconManager {

    private Hashtable<String, String> _imageIds = new Hashtable<String, String>();  // path@density -> image id
    private Hashtable<String, Bitmap> _images = new Hashtable<String, Bitmap>();    // image id -> bitmap

    /**
     * The map image id of the asset at the density, loading it on first use; null when it can't be read.
     */
    String addOrGetImageIdFromMapSprite(MapView mv, String assetPath, float density) {
        String key = assetPath + "@" + density;
        String id = _imageIds.get(key);
        if (id != null) {
            return id;
        }
        Bitmap bmp;
        try {
            InputStream in = mv.getContext().getAssets().open(assetPath);
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (bmp == null) {
            return null;
        }
        if (density > 0) {
            bmp.setDensity(Math.round(DisplayMetrics.DENSITY_DEFAULT * density));
        }
        id = "usericon" + (_images.size() + 1);
        _imageIds.put(key, id);
        _images.put(id, bmp);
        mv.getMapboxMap().addImage(id, bmp);
        return id;
    }

    void reuploadAllIcons(MapView mv) {
        Enumeration<String> ids = _images.keys();
        while (ids.hasMoreElements()) {
            String id = ids.nextElement();
            mv.getMapboxMap().addImage(id, _images.get(id));
        }
    }

    void clearCachedImageIDs() {
        _imageIds.clear();
        _images.clear();
    }
}
