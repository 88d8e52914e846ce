/*
 * Property keys, tag display names and type values shared by the feature helpers. The id and type
 * keys are the properties that highlight filters match and that tag lookups read first.
 */
package milator.huntlayers;

class HuntobjConsts {
    public static final String NS_ID_COL       = "id";
    public static final String NS_TYPE_COL     = "type";
    //tags
    public static final String NS_PARCELID_DISPLAY_NAME         = "Parcelid";
    public static final String NS_GISACRE_DISPLAY_NAME          = "GIS Acre";
    public static final String NS_TOTALVALUE_DISPLAY_NAME       = "Total Value";
    public static final String NS_OWNERNAME_DISPLAY_NAME        = "Owner";
    public static final String NS_OWNERADDR_DISPLAY_NAME        = "Owner Addr";
    public static final String NS_SITEADDR_DISPLAY_NAME         = "Site Addr";

    //specific types
    public static final String NS_PARCEL_TYPE               = "PARCEL";
    public static final String NS_PUBLICLAND                = "PUBLICLAND";
    /**
     * The only type that getTypeNameForDisplay relabels.
     */
    public static final String NS_OTHER_PUBLICLAND          = "OTHER_PUBLICLAND";

}
