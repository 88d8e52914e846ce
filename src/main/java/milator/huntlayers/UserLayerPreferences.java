package milator.huntlayers;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

/**
 * Shared store of per-region object type states and per-type tags. getTagsForObjectType may return
 * null or a Vector of Pair whose first element is the tag name String.
 */
public abstract class UserLayerPreferences
{
    static UserLayerPreferences s_userlayerprefs = null;

    /**
     * Created on first call as UserLayerPreferencesImpl and shared afterwards. The field is
     * package-visible, so this package can replace the instance.
     */
    public static UserLayerPreferences getInstance()
    {
        if(s_userlayerprefs == null) {
            s_userlayerprefs = new UserLayerPreferencesImpl();
        }
        return s_userlayerprefs;
    }

    // Given the objecttype and region, whether it is enabled or disabled.
    public abstract boolean getObjectTypeEnabled(String objectType, String stateName);

    // Update the state of the object type.
    public abstract boolean updateObjectType(String objectType, String stateName, boolean enabled);

    // Get the tags information about the object type.
    public abstract Vector getTagsForObjectType(String objecttype);

    // Set the tags information for the object type.
    public abstract void addTagsForObjectType(String objecttype, Vector tags);

    // Keep the layer preferences of the given regions only.
    public abstract boolean keepLayersInTheseRegionsOnly(Vector regions);

    // Mark the given object as enabled for all states.
    public abstract boolean addObjectEnabledForAllStates(String objectType);

    // Mark the given object as no longer enabled for all states.
    public abstract boolean removeObjectEnabledForAllStates(String objectType);

    // Whether the given object is enabled for all states.
    abstract boolean getObjectEnabledForAllStates(String objectType);

    // Turn off in the map the objects disabled in the preferences.
    public abstract void updateDisabledObjectsInMbglMap(MapView mapView);

    public abstract void savePreferences();
}
