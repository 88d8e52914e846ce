/*
 * Builds the view settings, storage key and tile source for a country's base map. A key is the
 * "_basemap_" prefix plus the server-side country name from RestUrls, with "_gl_" appended for the
 * global-area type; getMapViewParams uses it, and the key parsers read it back. getTileProvider
 * picks a network tile URL by base type and pairs it with a file cache under the
 * TrackStorePreferences base directory, creating that cache's directories.
 * getStartLatLonForCountry supplies the start position put into the view settings.
 */
package milator.storage;

import android.content.Context;

import milator.grid.WGS84Position;
import milator.map.GlobalAreaTileUrl;
import milator.map.MapQuestOsmTileUrl;
import milator.map.NetworkTileUrl;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.view.MapViewParams;

public class 	BaseMap {
	/**
	 * BASE_TYPE_NONE gets no branch of its own: getMapKey treats it like MAPQUEST_BASE_TYPE, and
	 * getTileProvider leaves its tile URL null.
	 */
	public static final int BASE_TYPE_NONE = -1;
	public static final int MAPQUEST_BASE_TYPE  = 0;
	public static final int GLOBAL_AREA_BASE_TYPE = 1;
	private static final String BASE_MAP_KEY_PREFIX = "_basemap_";
	private static final String BASE_VIEW_NAME_PREFIX = "BaseMap";
	private static final String GLOBAL_AREA_BASE_TYPE_SUFFIX = "_gl_";
	private static final String BASE_MAP_CACHE_TOP_DIR = "basemapcache";
        
	public static final int MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER = 4;
	
	public static MapViewParams getMapViewParams(int countryCode, int baseType)
	{
		// getStartLatLonForCountry writes longitude at index 0 and latitude at index 1, the
		// reverse of its internal array, so the two reads below depend on this order.
		float[] startLonLat = new float[2];
		getStartLatLonForCountry(countryCode, startLonLat);
		float startLon = startLonLat[0];
		float startLat = startLonLat[1];
			
		final WGS84Position baseMapStartPosition = new WGS84Position(startLat, startLon);
		String serverSideCountryName = RestUrls.getInstance().getServerSideCountryName(countryCode);
		
		String baseMapKey = getMapKey(countryCode, baseType);
		// The bounds span almost the whole globe, stopping just short of the poles and the
		// antimeridian, rather than the country's own extent.
		WGS84Position topLeft = new WGS84Position(89.99999, -179.99999);
		WGS84Position bottomRight = new WGS84Position(-89.99999, 179.99999);
		// Both the published date and the start time are read from the current clock, so each call
		// yields fresh timestamps.
		long datePublishedInMS = System.currentTimeMillis();
		long startTimeInMS =  System.currentTimeMillis();
		String packageName = AppType.getPackageName();
		return new MapViewParams(baseMapKey, 4, 12,
								baseMapStartPosition,
								topLeft, bottomRight,
								"1.0", 3.1536e8, 3.1536e8,
								".jpg", serverSideCountryName, datePublishedInMS,
								startTimeInMS, packageName);
	}
	
	public static String getMapKey(int countryCode, int baseType)
	{
		// For a server-side name "xyz", MAPQUEST_BASE_TYPE gives "_basemap_xyz" and
		// GLOBAL_AREA_BASE_TYPE gives "_basemap_xyz_gl_"; any other base type gets no suffix.
		String baseMapKey = BASE_MAP_KEY_PREFIX + 
		RestUrls.getInstance().getServerSideCountryName(countryCode);	
		if (baseType == GLOBAL_AREA_BASE_TYPE)
		{
			baseMapKey = baseMapKey + GLOBAL_AREA_BASE_TYPE_SUFFIX;
		}
		
		return baseMapKey;
	}
	
	public static String getViewName(int countryCode)
	{
		// The view name uses a different prefix and never carries the global-area suffix, so both
		// base types of one country share a view name.
		return BASE_VIEW_NAME_PREFIX +
			RestUrls.getInstance().getServerSideCountryName(countryCode);	
	}
        /**
         * One URL object serves every MAPQUEST_BASE_TYPE call, while the global-area URL is built
         * per call because it depends on the country code.
         */
        private static final NetworkTileUrl _mapquestUrl = new MapQuestOsmTileUrl();
        public static TileProvider getTileProvider(int countryCode,
                                                       int baseType, Context context)
        {
            
            NetworkTileUrl tileUrl = null;
            // For any other base type, tileUrl stays null and is passed to the provider
            // constructor as null; if that returns, prepareBaseMapDir fails when asking the null
            // URL for its provider key, catches the exception and returns false, so only a debug
            // line follows.
            if (baseType == MAPQUEST_BASE_TYPE) {
                tileUrl = _mapquestUrl;
            }
            else if (baseType == GLOBAL_AREA_BASE_TYPE) {
                tileUrl = new GlobalAreaTileUrl(countryCode);
            }
                        
            TileProviderFromFile baseMapTileProviderFile =
                new TileProviderFromFile(context, getBaseMapCacheTopDirUrl(), tileUrl);
            // The provider is created before its directories are prepared and is returned even
            // when preparing them fails; the failure is only logged.
            if (!prepareBaseMapDir(tileUrl)) {
                    Dbg.println("Base map dir creation failed.");
            }            
            return baseMapTileProviderFile;
        }
        public static boolean isBaseMapKey(String mapKey)
        {
            // True only for a non-null key starting with the prefix; a null key gives false rather
            // than an exception.
            if ((mapKey == null) || (mapKey.startsWith(BASE_MAP_KEY_PREFIX) == false)) {
                return false;
            }
            return true;
        }
        
        public static boolean isGlobalAreaBaseMapKey(String mapKey)
        {
            // Checks for the suffix only at the end of the key, whereas baseMapKeyToType accepts
            // it anywhere.
            if ((mapKey != null) && (mapKey.endsWith(GLOBAL_AREA_BASE_TYPE_SUFFIX) == true)) {
                return true;
            }
            
            return false;            
        }
        public static int baseMapKeyToCountryCode(String mapKey)
        {
            // 0 is the result for a null key, a key without the prefix, or any exception during
            // parsing.
            int countryCode = 0;
            if ((mapKey == null) || (mapKey.startsWith(BASE_MAP_KEY_PREFIX) == false)) {
                return countryCode;
            }
            try {
                String countryName = "";
                // The startsWith check above makes this index 0, so the name is read from just
                // after the prefix.
                int countryNameIdx = mapKey.indexOf(BASE_MAP_KEY_PREFIX);
                if (countryNameIdx != -1) {
                    int len = BASE_MAP_KEY_PREFIX.length();
                    // Exactly three characters after the prefix are taken as the name:
                    // "_basemap_xyz_gl_" yields "xyz". Fewer than three remaining characters make
                    // substring throw, and the catch returns 0.
                    countryName = mapKey.substring(countryNameIdx + len, countryNameIdx + len + 3);
                    countryCode = RestUrls.getInstance().getCountryCodeFromServerSideCountryName(countryName);                    
                }
            }
            catch (Exception e) {
                countryCode = 0;
            }
            
            return countryCode;
        }
        
        public static int baseMapKeyToType(String mapKey)
        {
            // A null key or one without "_gl_" is read as MAPQUEST_BASE_TYPE, even a key that is
            // not a base map key.
            int baseType = MAPQUEST_BASE_TYPE;
            if ((mapKey != null) && (mapKey.indexOf(GLOBAL_AREA_BASE_TYPE_SUFFIX) != -1)) {
                baseType = GLOBAL_AREA_BASE_TYPE;
            }
            return baseType;
        }
        
        // Fills lonLat with the start longitude (index 0) and latitude (index 1) for a country code.
        public static final void getStartLatLonForCountry(int countryCode, float[] lonLat)
        {
       	   // slat holds latitude at index 0 and longitude at index 1; these starting values
       	   // survive only for AUT_CODE and IEU_CODE, whose case leaves them untouched, while
       	   // unknown codes reach default and get a different point.
       	   float []slat = {48.31608f, 15.41136f};
       	   switch(countryCode)
       	   {
                case RestUrls.CANADA_CODE: {
                    slat[0] = 45.31f;
                    slat[1] = -80.45f;
                    break;
                }
                case RestUrls.NZL_CODE: {
                    slat[0] = -36.842f;
                    slat[1] = 174.7629f;
                    break;
                }
                case RestUrls.GBR_CODE: {
                    slat[0] = 54.66f;
                    slat[1] = -4.17f;
                    break;
                }
                case RestUrls.NLD_CODE: {
                    slat[0] = 52.79f;
                    slat[1] = 5.47f;
                    break;
                }
                case RestUrls.BEL_CODE: {
                    slat[0] = 51.32f;
                    slat[1] = 3.08f;
                    break;
                }
                case RestUrls.ISL_CODE: {
                    slat[0] = 63.86f;
                    slat[1] = -17.1f;
                    break;
                }
                case RestUrls.DEU_CODE: {
                    slat[0] = 54.44f;
                    slat[1] = 10.23f;
                    break;
                }
                case RestUrls.CBN_CODE: {
                    slat[0] = 12.581f;
                    slat[1] = -70.024f;
                    break;
                }
                case RestUrls.ZAF_CODE: {
                    slat[0] = -27.92f;
                    slat[1] = 33.03f;
                    break;
                }
                // Stacked case labels share one start point: OMN_CODE with SAU_CODE here, and
                // MLT_CODE with XMD_CODE below.
                case RestUrls.OMN_CODE:
                case RestUrls.SAU_CODE: {
                    slat[0] = 20.72f;
                    slat[1] = 58.97f;
                    break;
                }
                case RestUrls.HRV_CODE: {
                    slat[0] = 44.11f;
                    slat[1] = 15.2f;
                    break;
                }
                case RestUrls.EST_CODE: {
                    slat[0] = 59.07f;
                    slat[1] = 23.38f;
                    break;
                }
                case RestUrls.ARG_CODE: {
                    slat[0] = -34.66f;
                    slat[1] = -58.32f;
                    break;
                }
                case RestUrls.MLT_CODE:
                case RestUrls.XMD_CODE: {
                    slat[0] = 35.9f;
                    slat[1] = 14.34f;
                    break;
                }
                case RestUrls.ESP_CODE: {
                    slat[0] = 39.45f;
                    slat[1] = -0.42f;
                    break;
                }
                case RestUrls.PRT_CODE: {
                    slat[0] = 39.369f;
                    slat[1] = -9.396f;
                    break;
                }
                case RestUrls.BRA_CODE: {
                    slat[0] = -22.885f;
                    slat[1] = -43.185f;
                    break;
                }
                case RestUrls.LVA_CODE: {
                    slat[0] = 57.06062f;
                    slat[1] = 24.0216f;
                    break;
                }
                case RestUrls.AUT_CODE:
                case RestUrls.IEU_CODE: {
                    break;
                }
                case RestUrls.DNK_CODE: {
                    slat[0] = 55.7066f;
                    slat[1] = 9.5635f;
                    break;
                }
                case RestUrls.FIN_CODE: {
                    slat[0] = 60.166294f;
                    slat[1] = 24.955042f;
                    break;
                }
                case RestUrls.NOR_CODE: {
                    slat[0] = 59.90697f;
                    slat[1] = 10.747649f;
                    break;
                }
                case RestUrls.SWE_CODE: {
                    slat[0] = 59.326485f;
                    slat[1] = 18.060192f;
                    break;
                }
                case RestUrls.UKR_CODE: {
                    slat[0] = 46.154423f;
                    slat[1] = 33.224037f;
                    break;
                }
                case RestUrls.AUS_CODE: {
                    slat[0] = -37.851627f;
                    slat[1] = 144.89966f;
                    break;
                }
                case RestUrls.RUS_CODE: {
                    slat[0] = 55.68824f;
                    slat[1] = 37.712166f;
                    break;
                }
                case RestUrls.IDN_CODE: {
                    slat[0] = 3.726629f;
                    slat[1] = 103.45425f;
                    break;
                }
                case RestUrls.MUS_CODE: {
                    slat[0] = -4.609891f;
                    slat[1] = 55.422276f;
                    break;
                }
                case RestUrls.LKD_CODE: {
                    slat[0] = 4.180267f;
                    slat[1] = 73.507805f;
                    break;
                }
                case RestUrls.FLK_CODE: {
                    slat[0] = -51.503216f;
                    slat[1] = -59.074833f;
                    break;
                }
                case RestUrls.FJI_CODE: {
                    slat[0] = -18.123625f;
                    slat[1] = 178.42404f;
                    break;
                }
                case RestUrls.XSE_CODE: {
                    slat[0] = -54.68334f;
                    slat[1] = -36.378204f;
                    break;
                }
                case RestUrls.GRL_CODE: {
                    slat[0] = 64.42816f;
                    slat[1] = -50.592693f;
                    break;
                }
                case RestUrls.FRO_CODE: {
                    slat[0] = 62.18508f;
                    slat[1] = -6.985422f;
                    break;
                }
                case RestUrls.FRA_CODE: {
                    slat[0] = 43.692795f;
                    slat[1] = 7.2577753f;
                    break;
                }
                case RestUrls.ITA_CODE: {
                    slat[0] = 38.44369f;
                    slat[1] = 15.894464f;
                    break;
                }
                case RestUrls.GRC_CODE: {
                    slat[0] = 37.939262f;
                    slat[1] = 23.622515f;
                    break;
                }
                case RestUrls.TUR_CODE: {
                    slat[0] = 36.802826f;
                    slat[1] = 34.642143f;
                    break;
                }
                case RestUrls.RUR_CODE: {
                    slat[0] = 46.113f;
                    slat[1] = 48.222f;
                    break;
                }
                default: {
                    slat[0] = 45.78843f;
                    slat[1] = -108.49699f;
                    break;
                }
       	   }
       	   // The swap writes longitude then latitude: for CANADA_CODE slat is {45.31, -80.45}, so
       	   // lonLat becomes {-80.45, 45.31}. lonLat needs at least two elements or these writes
       	   // throw ArrayIndexOutOfBoundsException.
       	   lonLat[0] = slat[1];
       	   lonLat[1] = slat[0];
       
       	}
        
		public static String getBaseMapCacheTopDirUrl() 
		{
			// A slash is added only when missing, so "base" and "base/" both give
			// "base/basemapcache/".
			String baseUrl = TrackStorePreferences.getInstance().getBaseDirUrl();
			if (!baseUrl.endsWith("/"))
			{
				baseUrl = baseUrl + "/";
			}
			return baseUrl + BASE_MAP_CACHE_TOP_DIR + "/"; 
		}
        private static String getBaseMapDirUrl(NetworkTileUrl tileUrl) {
            String baseMapDirUrl = getBaseMapCacheTopDirUrl();
            if (!baseMapDirUrl.endsWith("/")) {
                baseMapDirUrl += "/";
            }
            
            // The top directory already ends in "/", so this adds the provider key and a slash:
            // key "k" gives "base/basemapcache/k/", giving each provider key its own cache
            // subdirectory.
            baseMapDirUrl += tileUrl.getProviderKey() + "/";
            return baseMapDirUrl;
        }
        private static boolean prepareBaseMapDir(NetworkTileUrl tileUrl)
        {
            String baseMapCacheDirUrl;
            try {
                baseMapCacheDirUrl = getBaseMapCacheTopDirUrl();
                // The top directory is created first because the provider directory sits inside
                // it; a false result at either step returns false, as does any exception.
                boolean created = FileUtil.createDir(baseMapCacheDirUrl);
                if (!created) {
                    return false;
                }
                String baseMapDirUrl = getBaseMapDirUrl(tileUrl);                
                created = FileUtil.createDir(baseMapDirUrl);
                if (!created) {
                    return false;
                }
            }
            catch (Exception e) {
                return false;
            }
            return true;
        }
}
