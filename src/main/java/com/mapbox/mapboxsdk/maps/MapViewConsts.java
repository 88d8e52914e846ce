/*
 * Shared constants: consecutive integer codes for distance units, and the names of map sources.
 */
package com.mapbox.mapboxsdk.maps;

public class MapViewConsts
{
    /**
     * Each unit code is one more than the previous one, running from 0 for Feet to 5 for
     * NauticalMile.
     */
    public static final int Feet            = 0;
    public static final int Metre           = Feet + 1;
    public static final int Fathom          = Metre + 1;
    public static final int KiloMetre       = Fathom + 1;
    public static final int Mile            = KiloMetre + 1;
    public static final int NauticalMile    = Mile + 1;

    public static final String BASE_MAP_SOURCE_NAME     = "openmaptiles";
    public static final String CONTOURS_SOURCE_NAME     = "contours";
    public static final String BLC_LO_RES_SOURCE_NAME   = "blclowres";
    public static final String BLC_HI_RES_SOURCE_NAME   = "blchires";
}
