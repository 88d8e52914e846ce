/*
 * Drives a small summary panel on the map for polygons found by a query, showing up to three lines
 * about the first feature that has a "type" attribute. showOrHideSummaryView builds the lines
 * through findPolygonDetailsToShow, caches both feature lists when something is shown, and hides
 * the panel otherwise. Tapping the panel builds a details view from the cached lists with
 * ObjectQueryDetailsBuilder and shows it in a custom dialog, and resetState hides the panel and
 * clears the cache.
 */
package milator.huntlayers;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mapbox.services.commons.geojson.Feature;

import java.util.List;

import milator.mbglintf.MapViewLayout;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class ShowObjectQuerySummary {
    private ActivityWithBuiltInDialogs _activity;
    private View _summaryView;
    private List<Feature> _cachedHiRes;
    private List<Feature> _cachedLoRes;
    private TextView _line1;
    private TextView _line2;
    private TextView _line3;

    /**
     * The map layout's context must be an ActivityWithBuiltInDialogs. The first line is drawn
     * underlined, and the panel starts hidden until a query result is shown.
     */
    ShowObjectQuerySummary(MapViewLayout mapLayer) {
        _activity = (ActivityWithBuiltInDialogs) mapLayer.getContext();
        _cachedHiRes = null;
        _cachedLoRes = null;

        _summaryView = mapLayer.getObjectQuerySummaryView();
        _line1 = (TextView) _summaryView.findViewById(R.id.first);
        _line1.setPaintFlags(_line1.getPaintFlags()| android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        _line2 = (TextView) _summaryView.findViewById(R.id.second);
        _line3 = (TextView) _summaryView.findViewById(R.id.third);

        _summaryView.setVisibility(View.GONE);

        _summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllObjectDetails();
            }
        });
    }

    /**
     * Returns the first non-null feature whose "type" attribute is non-null, or null when there is
     * none, including for an empty list.
     */
    private static Feature findFeatureWithTypeAttribute(List<Feature> features) {
        Feature resultFeature = null;

        for (Feature feature : features) {
            if (feature != null) {
                String type = FeatureQueryHelper.featureAttributeAsStringValue(feature, "type");
                if (type != null) {
                    resultFeature = feature;
                    break;
                }
            }
        }

        return resultFeature;
    }

    /**
     * Both lists must be non-null, since their sizes are read at once. High-resolution features
     * are searched before low-resolution ones, and null is returned when both lists are empty or
     * no feature has a type, which makes the caller hide the panel.
     */
    String[] findPolygonDetailsToShow(List<Feature> hiResPolygonList,
                                      List<Feature> loResPolygonList) {
        String line1 = "";
        String line2 = "";
        String line3 = "";
        String typeStr;
        Feature feature;
        int numHiRes = hiResPolygonList.size();
        int numLoRes = loResPolygonList.size();

        if (numHiRes == 0 && numLoRes == 0) {
            return null;
        }

        feature = findFeatureWithTypeAttribute(hiResPolygonList);
        if (feature == null) {
            feature = findFeatureWithTypeAttribute(loResPolygonList);
        }

        if (feature == null) {
            Log.d("mbgl", "Did not find any feature with type attribute. Should be IllegalStateException");
            return null;
        }

        // First line is the display name of the object type.
        typeStr = FeatureQueryHelper.featureAttributeAsStringValue(feature, "type");
        line1 = FeatureQueryHelper.getTypeNameForDisplay(typeStr);
        // With more than one feature in total, say 1 high-res and 1 low-res, line1 gets a "+.."
        // suffix to show that other objects were hit.
        if ((numHiRes + numLoRes) >= 2) {
            line1 += "+..";
        }

        // Second line, if any, is the owner name.
        // Third line, if any, is the acrage
        if (typeStr.equals("PARCEL")) {
            String parcelId = FeatureQueryHelper.getParcelId(feature);
            if (parcelId != null) {
                // Appends the parcel id to the type name, so "X+.." with id "42" becomes "X+..
                // :#42".
                line1 = String.format("%s :#%s", line1, parcelId);
            }

            line2 = FeatureQueryHelper.getParcelOwnerName(feature);
            String acreage = FeatureQueryHelper.getParcelAcreValue(feature);
            if (acreage != null) {
                line3 = acreage + " acre";
            }
        } else if ((typeStr.equals("PUBLICLAND")) || (typeStr.equals("OTHER_PUBLICLAND"))) {
            line2 = FeatureQueryHelper.getTagValueForFeature(feature, "Owner");
            // The tag key "Acerage" is used exactly as written.
            String acreage = FeatureQueryHelper.getTagValueForFeatureFloat(feature, "Acerage");
            if (acreage != null) {
                line3 = acreage + " acre";
            }
        } else {
            // Other objects show their first two non-empty tag values, if present.
            Pair strPair = FeatureQueryHelper.getTwoNonEmptyTagValues(feature);
            if (strPair != null) {
                line2 = (String) strPair.first;
                line3 = (String) strPair.second;
            }
        }

        // Helpers may return null; empty strings make showOrHideTextView hide that line.
        if (line1 == null) line1 = "";
        if (line2 == null) line2 = "";
        if (line3 == null) line3 = "";
        String[] details = { line1, line2, line3 };
        return details;
    }

    /**
     * A null or empty message hides the line entirely, so absent details take no space in the
     * panel.
     */
    private static void showOrHideTextView(String msg, TextView tv) {
        if ((msg == null) ||
                msg.equals("")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
        }
    }

    void resetState() {
        _summaryView.setVisibility(View.GONE);
        _cachedHiRes = null;
        _cachedLoRes = null;
    }

    /**
     * The lists are cached only when a summary is shown, so a later tap opens details for the same
     * features the panel describes.
     */
    void showOrHideSummaryView(List<Feature> hiResPolygonList,
                                      List<Feature> loResPolygonList) {
        String[] displayDetails = findPolygonDetailsToShow(hiResPolygonList, loResPolygonList);
        if (displayDetails == null) {
            resetState();
        } else {
            _summaryView.setVisibility(View.VISIBLE);
            _cachedHiRes = hiResPolygonList;
            _cachedLoRes = loResPolygonList;

            String name = displayDetails[0];
            String owner = displayDetails[1];
            String acreage = displayDetails[2];

            showOrHideTextView(name, _line1);
            showOrHideTextView(owner, _line2);
            showOrHideTextView(acreage, _line3);
        }
    }

    /**
     * Sums the cached list sizes, treating a null list as zero; for 2 high-res and 1 low-res
     * features the title reads "Details for 3 objects".
     */
    private void showAllObjectDetails() {
        int totalFeatures = 0;
        if (_cachedHiRes != null)
            totalFeatures += _cachedHiRes.size();
        if (_cachedLoRes != null)
            totalFeatures += _cachedLoRes.size();

        ObjectQueryDetailsBuilder builder = new ObjectQueryDetailsBuilder(
                _activity, _cachedHiRes, _cachedLoRes);

        View view = builder.getView();
        String title  = "Details for " + totalFeatures + " objects";
        _activity.prepareDialogWithCustomView_2(title, view);
        _activity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
    }
}
