/*
 * Static helpers that read GeoJSON feature properties as display strings. Every lookup goes
 * through featureAttributeAsStringValue, which yields null when a property is absent or cannot be
 * read as a string. Tag lookups first read the feature's type property and fetch the (name,
 * property key) pair list that UserLayerPreferences holds for that type. They then read the
 * property named by a pair's second element. The float variants reformat numeric strings and pass
 * anything unparsable through unchanged, and the fixed-key getters join several properties into
 * one trimmed string.
 */
package milator.huntlayers;

import android.util.Log;

import com.google.gson.JsonElement;
import com.mapbox.services.commons.geojson.Feature;

import java.util.Vector;

import milator.util.Pair;

class FeatureQueryHelper {

    /**
     * Returns null when the feature lacks the property or getAsString throws, for instance on a
     * JSON object or array; the failure is only logged.
     */
    static String  featureAttributeAsStringValue(Feature feature, String attrName) {
        if (feature.hasProperty(attrName)) {
            JsonElement prop = feature.getProperty(attrName);
            String val = null;
            boolean success = false;
            try {
                val = prop.getAsString();
                success = true;
            } catch (Exception e) {
                Log.d("mbgl", "Invalid proprety:" + attrName);
            }
            if (success)
                return val;
            else
                return null;
        } else {
            return null;
        }
    }

    // Any numDec other than -1 formats with four decimals
    static String  featureAttributeAsStringFloatValue(Feature feature, String attrName, int numDec) {
        // A missing property gives null, so Float.parseFloat throws and null is returned; a
        // non-numeric string comes back as read. For example, "12.5" becomes "12.5000" with numDec
        // 4 and stays "12.5" with numDec -1.
        String propVal = featureAttributeAsStringValue(feature, attrName);
        try {
            float floatVal = Float.parseFloat(propVal);
            if (numDec != -1) {
                propVal = String.format("%.4f", floatVal);
            }
        } catch (Exception e) {
            ;
        }
        return propVal;
    }

    /**
     * Defaults numDec to 4, so any numeric value is reformatted to four decimals.
     */
    static String  featureAttributeAsStringFloatValue(Feature feature, String attrName) {
        return featureAttributeAsStringFloatValue(feature, attrName, 4);
    }

    /**
     * Used when several properties are concatenated, so a missing one adds an empty slot instead
     * of the text "null".
     */
    static String  featureAttributeAsStringValueEmptyIfNil(Feature feature, String attrName) {
        String val = featureAttributeAsStringValue(feature, attrName);
        if (val == null)
            return "";
        else
            return val;
    }

    /**
     * Walks the type's pair list in order and returns the second element of the first pair whose
     * first equals tagName exactly. Returns null when the type property, the list or a match is
     * missing.
     */
    static String getTagIdForFeature(Feature feature, String tagName) {
        String type = featureAttributeAsStringValue(feature, HuntobjConsts.NS_TYPE_COL);
        if (type == null)
            return null;
        Vector firstSecondV = UserLayerPreferences.getInstance().getTagsForObjectType(type);
        if (null == firstSecondV) {
            return null;
        }
        int numFirst = firstSecondV.size();
        if (numFirst <= 0) {
            return null;
        }
        int i;
        for (i = 0; i < numFirst; i++) {
            Pair<String, String> pVal = (Pair<String, String>) firstSecondV.elementAt(i);
            String first = pVal.first;
            if (first.equals(tagName)) {
                return pVal.second;
            }
        }
        return null;
    }

    /**
     * Two steps: the tag name is mapped to a property key, and that property's string value is
     * returned.
     */
    static String getTagValueForFeature(Feature feature, String tagName) {
        String tagId = getTagIdForFeature(feature, tagName);
        if (tagId != null) {
            return featureAttributeAsStringValue(feature, tagId);
        } else
            return null;
    }

    // Any numDec other than -1 formats with four decimals
    static String getTagValueForFeatureFloat(Feature feature, String tagName, int numDec) {
        // Same parse-and-reformat rule as featureAttributeAsStringFloatValue: a null or
        // non-numeric value comes back unchanged.
        String floatValStr = getTagValueForFeature(feature, tagName);
        try {
            float floatVal = Float.parseFloat(floatValStr);
            if (numDec != -1) {
                floatValStr = String.format("%.4f", floatVal);
            }
        } catch (Exception e) {
            ;
        }
        return floatValStr;
    }

    static String getTagValueForFeatureFloat(Feature feature, String tagName) {
        return getTagValueForFeatureFloat(feature, tagName, 4);
    }

    /**
     * Selects from the type's pair list by position instead of by name; an index at or past the
     * list size gives null.
     */
    static String getTagValueAtIndex(Feature feature, int index) {
        String type = featureAttributeAsStringValue(feature, HuntobjConsts.NS_TYPE_COL);
        if (type == null)
            return null;
        Vector firstSecondV = UserLayerPreferences.getInstance().getTagsForObjectType(type);
        if (null == firstSecondV) {
            return null;
        }
        int numFirst = firstSecondV.size();
        if (numFirst <= index) {
            return null;
        }
        Pair<String, String> pVal = (Pair<String, String>) firstSecondV.elementAt(index);
        String tagId = pVal.second;
        return featureAttributeAsStringValue(feature, tagId);
    }

    /**
     * Reads the char0 property as is.
     */
    static String getParcelId(Feature feature) {
        return featureAttributeAsStringValue(feature, "char0");
    }

    /**
     * Joins five properties with single spaces and trims only the ends, so missing middle values
     * leave doubled spaces. For example, frmtd0 "A", frmtd1 absent and frmtd2 "B" give "A  B".
     * When every value is empty the result is "" rather than null.
     */
    static String getParcelOwnerName(Feature feature) {
        return String.format("%s %s %s %s %s",
                featureAttributeAsStringValueEmptyIfNil(feature, "frmtd0"),
                featureAttributeAsStringValueEmptyIfNil(feature, "frmtd1"),
                featureAttributeAsStringValueEmptyIfNil(feature, "frmtd2"),
                featureAttributeAsStringValueEmptyIfNil(feature, "frmtd3"),
                featureAttributeAsStringValueEmptyIfNil(feature, "frmtd4")
                ).trim();
    }

    /**
     * Seven properties are joined the same way as the owner name, but an all-empty result becomes
     * null so callers can tell that nothing was present.
     */
    static String getParcelOwnerAddress(Feature feature) {
        String retS = String.format("%s %s %s %s %s %s %s",
                featureAttributeAsStringValueEmptyIfNil(feature, "char2"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char3"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char4"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char5"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char6"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char7"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char8")
        ).trim();
        if (retS.equals(""))
            return null;
        else
            return retS;
    }

    /**
     * Three properties are joined; an empty result becomes null.
     */
    static String getParcelSiteAddress(Feature feature) {
        String retS = String.format("%s %s %s",
                featureAttributeAsStringValueEmptyIfNil(feature, "char9"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char10"),
                featureAttributeAsStringValueEmptyIfNil(feature, "char11")
        ).trim();
        if (retS.equals(""))
            return null;
        else
            return retS;
    }

    /**
     * Reads real0, reformatted to four decimals when it parses as a float.
     */
    static String getParcelAcreValue(Feature feature) {
        return featureAttributeAsStringFloatValue(feature, "real0", 4);
    }

    static String getParcelTotalValue(Feature feature) {
        return featureAttributeAsStringFloatValue(feature, "real1", 4);
    }

    /**
     * Collects the first two non-empty property values in the type's pair order and stops at the
     * second. For example, tag values "", "5", "7" give ("5", "7"); a single non-empty value gives
     * ("5", null); none gives null. The first element of a returned pair is therefore never null.
     */
    static Pair<String, String>  getTwoNonEmptyTagValues(Feature feature) {
        String type = featureAttributeAsStringValue(feature, HuntobjConsts.NS_TYPE_COL);
        if (type == null)
            return null;
        Vector firstSecondV = UserLayerPreferences.getInstance().getTagsForObjectType(type);
        if (null == firstSecondV)
            return null;
        int numTags = firstSecondV.size();
        String ret1 = null, ret2 = null;
        for (int i = 0; i < numTags; i++) {
            Pair<String, String> pVal = (Pair<String, String>) firstSecondV.elementAt(i);
            String tagId = pVal.second;
            String tagValue = FeatureQueryHelper.featureAttributeAsStringValue(feature, tagId);
            boolean empty = (tagValue == null || tagValue.equals(""));
            if (!empty) {
                if (ret1 == null) {
                    ret1 = tagValue;
                } else if (ret2 == null) {
                    ret2 = tagValue;
                    break;
                }
            }
        }
        if (ret1 != null || ret2 != null) {
            return new Pair<String, String>(ret1, ret2);
        } else {
            return null;
        }
    }

    /**
     * Only OTHER_PUBLICLAND is relabelled; any other type, including null, is returned unchanged.
     */
    static String getTypeNameForDisplay(String type) {
        String displayName = type;
        if (type != null && type.equals(HuntobjConsts.NS_OTHER_PUBLICLAND))
            displayName = "POSSIBLE_PUBLIC_ACCESS";
        return displayName;
    }

};
