/*
 * Feeds a ListView with the features found near a map point. Each feature handle gets one row, or
 * a single row holds the error message when the query failed. The FeaturesAtPoint set through
 * setFeaturesAtPoint is the only data source, and getCount, getItem and getView all read it, so
 * the list must be refreshed after it changes. Each row's text and icon come from static helpers
 * that query the MapView by the feature's long handle: the type string, a depth, elevation or text
 * detail, a description looked up by type, and an icon built from the feature's image, color, line
 * style or arc.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.CircularArcParameters;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.view.R;

class NearbyFeaturesAdapter extends BaseAdapter {
    /**
     * Query result currently shown; while it is null, getCount reports zero rows.
     */
    private FeaturesAtPoint _fap;
    private LayoutInflater _inflater;
    /**
     * Taken from the layout and used both for per-feature queries and as the Context for icon
     * assets and type descriptions.
     */
    private MapView _mapView;

    NearbyFeaturesAdapter(MapViewLayout mapViewLayout, LayoutInflater inflater) {
        super();
        _mapView = mapViewLayout._mapView;
        _inflater = inflater;
    }

    void setFeaturesAtPoint(FeaturesAtPoint fap) {
        _fap = fap;
    }

    /**
     * Row count is 0 with no result and 1 when the result is an error, so its message can be
     * shown. Otherwise it is the size of featuresV, or 0 if that vector is null.
     */
    public int getCount() {
        int nEntries = 0;
        if (_fap != null) {
            if (_fap.err) {
                nEntries = 1;
            } else {
                if (_fap.featuresV != null)
                    nEntries = _fap.featuresV.size();
            }
        }
        return nEntries;
    }

    /**
     * Returns the error message string on error. Otherwise it returns the element of featuresV at
     * position, which this class unboxes as a Long feature handle. It returns null for an
     * out-of-range position or missing data.
     */
    public Object getItem(int position) {
        if(_fap != null) {
            if(_fap.err) {
                return _fap.message;
            } else {
                Vector featuresVector = _fap.featuresV;
                if(featuresVector != null) {
                    int nObjs = featuresVector.size();
                    if(position>= 0 && position < nObjs)
                        return featuresVector.elementAt(position);
                }
            }
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Reuses convertView when the ListView offers one and inflates a row otherwise. Both the text
     * and the icon are rewritten every time, so nothing from a recycled row survives.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.nearby_object_entry, parent, false);
        }    
    
        TextView textView = (TextView) convertView.findViewById(R.id.textOnRight);
        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.icon);
        String strObjectDesc;
        Bitmap bmp;   
        
        // A null result is also treated as an error so the row still gets a fixed message; error
        // rows get no icon.
        boolean haveError = ((_fap == null) || (_fap.err));       
        
        if(haveError) {
            if(_fap == null)
                strObjectDesc = "An error ocurred in detecting nearby features.";
            else
                strObjectDesc = _fap.message;
            bmp = null;
        } else {
            // Only reached without an error, where getItem yields a Long feature handle.
            long feature = ((Long)getItem(position)).longValue();
            strObjectDesc = getTypeWithShortDescriptionString(this._mapView.getContext(), _mapView, feature);
            bmp = imageForObjectAtIndex(position);
        }
        
        textView.setText(strObjectDesc);
        imageView.setImageBitmap(bmp);
        
        return convertView;
    }

    /**
     * Looks the handle up again by index and builds its icon, which may be null when the feature
     * has nothing drawable.
     */
    Bitmap imageForObjectAtIndex(int index) {
        long feature = ((Long)getItem(index)).longValue();
        return imageForNearbyFeature(_mapView, feature, _mapView.getContext());
    }

    /**
     * Builds the row text as the type, then an optional detail in parentheses, then the type's
     * description in brackets. For example, type X with detail S and description D gives "X (S)
     * [D]", and with no detail it gives "X [D]".
     */
    static String getTypeWithShortDescriptionString(Context context, MapView mv, long feature) {
        String shortDesc = getShortDescriptionString(mv, feature);
        String typeStr = getObjectType(mv, feature);
        
        StringBuilder strObjectDesc = new StringBuilder();
        if(shortDesc != null)
            strObjectDesc.append(typeStr).append(" (").append(shortDesc).append(")");
        else
            strObjectDesc.append(typeStr);

        strObjectDesc.append(" [").append(getTypeDescriptionString(context, typeStr)).append("]");
        return strObjectDesc.toString();
    }
    private static String getObjectType(MapView mv, long feature) {
        return mv.nearbyFeatureGetObjType(feature);
    }
    /**
     * Maps a type string to its description through S57TypeToDescription. It falls back to the
     * type string itself when the type is null or empty, the map is null, or the entry is missing
     * or empty.
     */
    private static String getTypeDescriptionString(Context context, String typeStr) {
        if(typeStr != null && !typeStr.equals("")) {
            Hashtable<String,String> mapTypeToDescription = S57TypeToDescription.getS57TypeToDescriptionMap(context);
            if(mapTypeToDescription != null) {
                String retStr = mapTypeToDescription.get(typeStr);
                if(retStr != null && !retStr.equals(""))
                    return retStr;
            }
        }
        return typeStr;
    }
    /**
     * Chooses the detail by feature kind, checked in this order. Soundings and contours show one
     * depth, depth and Drg areas show a depth range, land elevations show a height, and anything
     * else shows its formatted text if it has any. Returns null when the needed values are absent.
     */
    private static String getShortDescriptionString(MapView mv, long feature) {
        String shortDesc = null;
        if(mv.nearbyFeatureIsSounding(feature) || mv.nearbyFeatureIsContour(feature)) {
            if(mv.nearbyFeatureHasReal0(feature)) {
                float depth = mv.nearbyFeatureGetReal0(feature);
                TrackStorePreferences preferences = TrackStorePreferences.getInstance();
                boolean bNonZeroOffset;
                float offset = (float)preferences.getDepthOffset();
                // The user's depth offset counts only when its magnitude is at least
                // DEPTH_OFFSET_EPSA; then it is added to the depth and also shown. With depth 5.0
                // and offset 0.5 the text is the formatted 5.5 followed by ", Offset = " and the
                // formatted 0.5. With offset 0.00005 it is just the formatted 5.0.
                bNonZeroOffset = (Math.abs(offset) >= DEPTH_OFFSET_EPSA);
                if(bNonZeroOffset)
                    depth += offset;
                shortDesc = preferences.getDepthWithUnit(depth);
                if(bNonZeroOffset)
                    shortDesc += ", Offset = " + preferences.getDepthWithUnit(offset);
            } else
            shortDesc = null;
        } else if(mv.nearbyFeatureIsDepthArea(feature) || mv.nearbyFeatureIsDrgArea(feature)) {
            boolean hasReal0 = mv.nearbyFeatureHasReal0(feature);
            boolean hasReal1 = mv.nearbyFeatureHasReal1(feature);
            // A range needs both bounds, and if either is missing no detail is shown. The offset
            // is added to both ends, so 2.0 to 5.0 with offset 1.0 shows 3.0 - 6.0 plus the offset
            // note.
            if(hasReal0 && hasReal1) {
                float depth0 = mv.nearbyFeatureGetReal0(feature);
                float depth1 = mv.nearbyFeatureGetReal1(feature);
                TrackStorePreferences preferences = TrackStorePreferences.getInstance();
                boolean bNonZeroOffset;
                float offset = (float)preferences.getDepthOffset();
                bNonZeroOffset = (Math.abs(offset) >= DEPTH_OFFSET_EPSA);
                if(bNonZeroOffset) {
                    depth0 += offset;
                    depth1 += offset;
                }
                shortDesc = preferences.getDepthWithUnit(depth0) + " - " + 
                            preferences.getDepthWithUnit(depth1);
                if(bNonZeroOffset)
                    shortDesc += ", Offset = " + preferences.getDepthWithUnit(offset);
            } else {
                shortDesc = null;
            }
        } else if(mv.nearbyFeatureIsLandElevation(feature)) {
            if(mv.nearbyFeatureHasReal0(feature)) {
                // Elevation is formatted as a height, and the depth offset is not applied to it.
                float elev = mv.nearbyFeatureGetReal0(feature);
                TrackStorePreferences preferences = TrackStorePreferences.getInstance();
                shortDesc = preferences.getHeightWithUnit(elev);
            } else
                shortDesc = null;
        } else if(mv.nearbyFeatureHasFormattedText(feature)) {
            shortDesc = mv.nearbyFeatureGetFormattedText(feature);
        }
        return shortDesc;
    }
    
    /**
     * Depth offsets smaller than this in magnitude are treated as zero.
     */
    private static final double DEPTH_OFFSET_EPSA = 0.0001;
    /**
     * Width and height in pixels for polygon and line icons.
     */
    private static final int IMAGE_DIMENSION = 32;
    /**
     * Loads the named icon from the app assets using the path from GetIconPaths. Returns null if
     * opening fails or the data cannot be decoded, and closes the stream whenever it was opened.
     */
    private static Bitmap getImakImage(Context context, String imakName) {
        AssetManager assetManager = context.getAssets();
        InputStream stream = null;
        Bitmap retVal = null;
        try {
            String strPath = GetIconPaths.get_imak_icon_path(imakName);
            
            stream = assetManager.open(strPath);
            retVal = BitmapFactory.decodeStream(stream);
        } catch(IOException e) {
        } finally {
            try {
                if(stream != null)
                    stream.close();
            } catch(IOException e) {
            }
        }
        return retVal;
    }
    /**
     * Builds the row icon according to the geometry type; any other type, or a feature with
     * nothing drawable, yields null.
     */
    private static Bitmap imageForNearbyFeature(MapView mv, long feature, Context context) {
        Bitmap bmp = null;
        int geomType = mv.nearbyFeatureGetGeometryType(feature);
        // geometry types: 2 = polygon, 1 = line, 0 = point
        if(geomType == 2) {
            boolean bHasColor = mv.nearbyFeatureHasColor(feature);
            int color = -1;
            if(bHasColor) {
                color = mv.nearbyFeatureGetColor(feature);
            }
            String imakName = null;
            Bitmap imageFromImak = null;
            if(mv.nearbyFeatureHasImage(feature)) {
                imakName = mv.nearbyFeatureGetImage(feature);
                imageFromImak = getImakImage(context, imakName);
            }
            // A polygon icon is made when there is a fill color, a loaded image, or both. Both are
            // passed to createImage together with the flag saying whether the color applies.
            if(bHasColor || imageFromImak != null) {
                bmp = BitmapUtil.createImage(IMAGE_DIMENSION, IMAGE_DIMENSION, bHasColor, color, imageFromImak);
            }
        } else if(geomType == 1) {
            // For lines an image takes precedence, and the line is drawn from color, width and
            // dash settings only when there is no image.
            if(mv.nearbyFeatureHasImage(feature)) {
                String imakName = mv.nearbyFeatureGetImage(feature);
                bmp = getImakImage(context, imakName);
            } else if(mv.nearbyFeatureHasColor(feature))  {
                int color = mv.nearbyFeatureGetColor(feature);
                float lineWidth = mv.nearbyFeatureGetLineWidth(feature);
                float dashLenInPixels, dashGapInPixels;
                boolean bDashed = mv.nearbyFeatureIsDashed(feature);
                if(bDashed) {
                    dashLenInPixels = mv.nearbyFeatureGetDashLen(feature);
                    dashGapInPixels = mv.nearbyFeatureGetDashGap(feature);
                } else {
                    // Solid lines pass -1 for both dash values alongside bDashed set to false.
                    dashLenInPixels = dashGapInPixels = -1.0f;
                }

                bmp = BitmapUtil.imageForLine(-1,
                                              IMAGE_DIMENSION,
                                              IMAGE_DIMENSION,
                                              color,
                                              lineWidth,
                                              bDashed,
                                              dashLenInPixels,
                                              dashGapInPixels);
            }
        } else if(geomType == 0) {
            // Points also prefer an image, then a circular arc drawn from its parameters; a null
            // parameter object leaves no icon.
            if(mv.nearbyFeatureHasImage(feature)) {
                String imakName = mv.nearbyFeatureGetImage(feature);
                bmp = getImakImage(context, imakName);
            } else if(mv.nearbyFeatureHasCircularArc(feature)) {
                CircularArcParameters params = mv.nearbyFeaturePopulateCircularArcParams(feature);
                if(params != null) {
                    bmp = MapView.createBitmapForArcFromPbfData(params.radius,
                                                         params.color,
                                                         params.outlineColor,
                                                         params.startAngle,
                                                         params.endAngle,
                                                         params.outlineThickness,
                                                         params.arcThickness,
                                                         params.sectorRadius,
                                                         context);
                }
            }
        }
        return bmp;
    }
}
