/*
 * Constants for map sources. Three request-mode codes, 0 to 2, select hybrid, file-only or
 * network-only requests. For each bundled style (openmaptiles, blchires, contours, blclowres)
 * there is a source name, a URL, an asset URL and a key. Within each group the URL and asset URL
 * hold the same asset path, and the name equals the key.
 */
package milator.util;

public class MapConsts {

	/**
	 * The three values are distinct, so a mode can be stored as an int and compared directly.
	 */
	public static final int HybridRequestMode	= 0;
	public static final int FileOnlyRequestMode	= 1;
	public static final int NetworkOnlyRequestMode	= 2;

	public static final String RASTER_BASE_SOURCE_NAME = "basemap_raster";

	public static final String OFFLINE_BASE_SOURCE_NAME = "openmaptiles";
	public static final String OFFLINE_BASE_URL = "asset://styles/openmaptiles.json";
	public static final String OFFLINE_ASSET_URL = "asset://styles/openmaptiles.json";
	public static final String OFFLINE_BASE_SOURCE_KEY = "openmaptiles";

	public static final String BLCHIRES_SOURCE_NAME = "blchires";
	public static final String BLCHIRES_URL = "asset://styles/blchires.json";
	public static final String BLCHIRES_ASSET_URL = "asset://styles/blchires.json";
	public static final String BLCHIRES_SOURCE_KEY = "blchires";

	public static final String CONTOURS_SOURCE_NAME = "contours";
	public static final String CONTOURS_URL = "asset://styles/contours.json";
	public static final String CONTOURS_ASSET_URL = "asset://styles/contours.json";
	public static final String CONTOURS_SOURCE_KEY = "contours";

	public static final String BLCLOWRES_SOURCE_NAME = "blclowres";
	public static final String BLCLOWRES_URL = "asset://styles/blclowres.json";
	public static final String BLCLOWRES_ASSET_URL = "asset://styles/blclowres.json";
	public static final String BLCLOWRES_SOURCE_KEY = "blclowres";

	/**
	 * Matches none of the source keys above.
	 */
	public static final String DEFAULTBASEMAP_KEY = "blc_bundled_terrain";

}
