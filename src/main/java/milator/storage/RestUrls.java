/*
 * Builds the request URLs, query-parameter lists and local paths the app uses to reach its map,
 * catalog, station, search, tile and export endpoints, plus the country lookup tables shared by
 * index. Most builders gather key/value Pair objects in a Vector and add shared fields such as the
 * device id captured by getInstance, the default-locale language and a millisecond timestamp. Map,
 * catalog and station requests also append an MD5 signature from getSignature, computed over the
 * sorted pairs. UrlUtil.buildUrl turns each list into a string against the static base host, and
 * setBaseDomain changes that host for every later call. The *Parameters and *Base methods expose
 * the same signed lists and bare URLs separately, for callers that send the parameters themselves.
 */
package milator.storage;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import milator.util.ByteUtilities;
import milator.util.Pair;
import milator.util.UrlUtil;

/**
 * The base host and device id are static and shared by all instances. An instance created with new
 * instead of getInstance leaves _deviceId unset, and its builders then send the text null as the
 * id, because ""+null yields that text.
 */
public class 
RestUrls
{
	/**
	 * Created lazily by getInstance and then returned by every later call.
	 */
	private static RestUrls _singleton = null;
	/**
	 * Read from DeviceContext once, when the singleton is first created, and reused by every
	 * builder afterwards. Later changes on the DeviceContext side are not picked up.
	 */
	private static String _deviceId;
	
	public static final String MY_SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
    
    /**
     * Country codes are indexes into _countryNames, _serverSideCountryNames and _twoLetterCodes.
     * All three hold 43 entries in the same order, so code 3 reads United Kingdom, GBR and GB.
     */
    public static final int USA_CODE = 0;
    public static final int CANADA_CODE = 1;
    public static final int NZL_CODE = 2;
    public static final int GBR_CODE = 3;
    public static final int NLD_CODE = 4;
    public static final int BEL_CODE = 5;
    public static final int ISL_CODE = 6;
    public static final int DEU_CODE = 7;
    public static final int CBN_CODE = 8;
    public static final int ZAF_CODE = 9;
    public static final int OMN_CODE = 10;
    public static final int HRV_CODE = 11;
    public static final int EST_CODE = 12;
    public static final int ARG_CODE = 13;
    public static final int MLT_CODE = 14;
    public static final int ESP_CODE = 15;
    public static final int PRT_CODE = 16;
    public static final int BRA_CODE = 17;
    public static final int LVA_CODE = 18;
    public static final int AUT_CODE = 19;
    public static final int DNK_CODE = 20;
    public static final int IEU_CODE = 21;
    public static final int FIN_CODE = 22;
    public static final int NOR_CODE = 23;
    public static final int SWE_CODE = 24;
    public static final int UKR_CODE = 25;
    public static final int AUS_CODE = 26;
    public static final int RUS_CODE = 27;
    public static final int SAU_CODE = 28;
    public static final int IDN_CODE = 29;
    public static final int XMD_CODE = 30;
    public static final int MUS_CODE = 31;
    public static final int LKD_CODE = 32;
    public static final int FLK_CODE = 33;
    public static final int FJI_CODE = 34;
    public static final int XSE_CODE = 35;
    public static final int GRL_CODE = 36;
    public static final int FRO_CODE = 37;
    public static final int FRA_CODE = 38;
    public static final int ITA_CODE = 39;
    public static final int GRC_CODE = 40;
    public static final int TUR_CODE = 41;
    public static final int RUR_CODE = 42;

    /**
     * Equals the length of each of the three country tables, so isValidCountryCode accepts exactly
     * 0 through 42.
     */
    public static final int NUM_COUNTRY_CODES = 43;
    /**
     * The reverse lookups below return a literal -1 for no match, which equals this value.
     */
    public static final int UNKNOWN_CODE = -1;
    
	/**
	 * Display names shown to the user. getCountryName and createStatesForCountry read from this
	 * array.
	 */
	public static final String[] _countryNames = new String[] {
        "USA", "Canada", "New Zealand", "United Kingdom", "Netherlands",
        "Belgium", "Iceland", "Germany", "Caribbean", "South Africa", "Oman",
        "Croatia", "Estonia", "Argentina", "Malta", "Spain", "Portugal", "Brazil", "Latvia", "Austria" ,"Denmark", "Europe Rivers(Inland)", "Finland", "Norway", "Sweden", "Ukraine(Black Sea)", "Australia", "Russia", "Persian / Arabian Gulf & Red Sea",
        "Malaysia / South China Sea", "Malta, Cyprus, Crete and South Mediterranean", "Seychelles / Mauritius", "Maldives/Sri Lanka", "Falklands Islands", "Fiji/Vanuatu", "Scotia Sea", "Greenland", "Faroe Islands", "France", "Italy", "Greece", "Turkey", "Russia(RR)"
    };

    /**
     * Three-letter names sent to the server. Lowercased, they also form the stem of catalog zip
     * and tile interval file names, so GBR gives gbrcatalog.zip.
     */
    public static final String[] _serverSideCountryNames = new String[] {
       "USA", "CAN", "NZL", "GBR", "NLD", "BEL", "ISL", "DEU", "CBN", "ZAF", "OMN", "HRV", "EST", "ARG", "MLT", "ESP", "PRT", "BRA", "LVA", "AUT", "DNK", "IEU", "FIN", "NOR", "SWE", "UKR", "AUS", "RUS", "SAU", "IDN", "XMD", "MUS", "LKD",
    		"FLK", "FJI", "XSE", "GRL", "FRO", "FRA", "ITA", "GRC", "TUR", "RUR"
    };

    /**
     * Used for tile paths and subscription names. getServerSideSubscriptionName appends marine to
     * the lowercase form, so index 3 yields gbmarine.
     */
    public static final String[] _twoLetterCodes = new String[] {
    		  "US", "CA", "NZ", "GB", "NL", "BE", "IS", "DE", "CB", "ZA", "OM", "HR", "EE", "AR", "MT", "ES", "PT", "BR", "LV", "AT" ,"DK","II", "FI", "NO", "SE", "UA", "AU", "RU", "SA", "ID", "XM", "MU", "LK", "FK", "FJ", "XS", "GL", "FO", "FR", "IT", "GR", "TR", "RR"
    };
    
    /**
     * Holds only three entries, read by country codes 0 to 2. getResortListHttpUrl maps any other
     * code to entry 0.
     */
    private static final String[] _featuredByCountryHttp = new String[] {"maps.t", "ca_maps.t", "nz_maps.t", };
    
    /**
     * Query path for update checks, combined with the base host by getUpdateCheckUrl.
     */
    private static String CHECK_VERSION_REST_PATH = "/main/software/";
	/**
	 * Not final: setBaseDomain replaces it, which changes the host of every URL built afterwards,
	 * on any instance.
	 */
	private static String BASE_DOMAIN_HOST = "api.outdoor-maps.example";
	
	private static final String SEARCH_BASE_DOMAIN = "find.marine-maps.example";
	/**
	 * Passed as the port argument to UrlUtil.buildUrl for the search hosts, the same way the
	 * literal -1 is passed for the base host.
	 */
	private static final int SEARCH_PORT = -1;  // means default
	private static final String TILE_SERVER_HOST = "203.0.113.10";

	private static String PLATFORM_TYPE_VALUE = "android";
	private static String APP_TYPE_VALUE = "hunting";

	/**
	 * Creates the instance on the first call and captures the device id at that moment. Every
	 * later call returns the same object and leaves the captured id unchanged.
	 */
	public static RestUrls getInstance()
	{
		if (_singleton == null) {
			_singleton = new RestUrls();
			_deviceId = DeviceContext.getDeviceId();
		}

		return _singleton;
	}
	    
    /**
     * Short query names shared by many builders. SUPER_PART_KEY further down reuses the same p as
     * PLATFORM_TYPE_KEY, so the server sees both under one name.
     */
    private static String KEY_KEY = "k";
    private static String PLATFORM_TYPE_KEY = "p";
    private static String VERSION_KEY = "v";
    private static String DEVICEID_KEY = "i"; 
    private static String APP_TYPE_KEY = "app";
    private static String RAND_KEY = "rand";
    private static String FILENAME_KEY = "f";
    private static String RESORTID_KEY = "r";
    private static String SIZE_KEY = "s";
    private static String PACKAGE_NAME_KEY = "package";
    private static final String SIGNATURE_KEY = "sig";
    private static String NEXT_STREAMING_PART_KEY = "n";
    // the two parts are joined as the signing prefix
    private static final String CONST1 = "<signing-salt-part1>";
    private static final String CONST2 = "<signing-salt-part2>";
    private static String VERIFY_KEY_REST_PATH = "/stores/get_maps_status/";
    private static final String ORDERS_KEY = "orders";
    /**
     * Public so callers can send or read the country field under the same name that
     * getSearchUrlParameters uses.
     */
    public static final String COUNTRY_CODE_KEY = "country";
    private static final String LOCALE_KEY = "lang";
    private static final String IN_APP_KEY = "inapp";
    private static final String IN_APP_VALUE = "1";
    private static final String RENDER_KEY = "render";
    private static final String RENDER_VALUE = "vector";
    private static final String STATE_KEY = "state";
    private static final String TOKENURLS_KEY = "tokenurls";
    /**
     * Sent as 1 by search, catalog and other builders that want the server to work out the country
     * itself.
     */
    private static final String DERIVE_COUNTRY_KEY = "intelligent";
    private static final String ZOOM_KEY = "zoom";
    private static final String STORE_NAME_KEY = "store";
    
    private static String SOFTWARE_TYPE_KEY = "t";
    
    private static final String PACKAGE_NAME_CLIENT_KEY = "packcli";
    
    /**
     * Shared by the static-file, catalog and grid requests. RATING_PARAMS_RESTPATH holds the same
     * path.
     */
    private static String STATIC_FILE_RESTPATH = "/stores/get_static_file_hunting/";
    private static final String SEND_STATS_RESTPATH = "/main/update_event/";
    private static final String UPGRADE_TO_PAID_RESTPATH = "/i-hunting/upgrade_from_trial/";
    private static final String EQUIVALENT_QUADS_RESTPATH = "/stores/get_dsns_for_migration/";
    
    private static String SERVER_API_KEY = "ver";
    // bump this up when we change something in the server-client rest API
    private static String SERVER_API_KEY_VALUE = "1";
    
    // map parts serving    
    private static String MAP_PARTS_FILE = "map.xml";
    /**
     * Path for map-part file requests. The f parameter picks the file, and map-part requests use
     * map.xml.
     */
    private static String MAP_PARTS_RESTPATH = "/stores/get_new_map_file_hunting/";
	private static final String XML_VALUE = "xml";
	private static String SUPER_PART_KEY = "p";
    private static final String SUBMIT_KEY = "Submit";

    private static final String CATALOG_FILE_NAME = "catalog.xml";
    /**
     * Local file name used by getCatalogFileUrl. It differs from CATALOG_FILE_NAME, which is the
     * remote f value, even though both read catalog.xml.
     */
    private static String CATALOG_LIST_FILENAME = "catalog.xml";
	
    /**
     * Per-country catalog zip names. They follow the same pattern that getCatalogZipFileName
     * derives: the lowercase server-side name plus catalog.zip.
     */
    private static final String MLT_CATALOG_ZIPFILE = "mltcatalog.zip";
    private static final String ESP_CATALOG_ZIPFILE = "espcatalog.zip";
    private static final String EST_CATALOG_ZIPFILE = "estcatalog.zip";
    private static final String ARG_CATALOG_ZIPFILE = "argcatalog.zip";
    private static final String HRV_CATALOG_ZIPFILE = "hrvcatalog.zip";
    private static final String OMN_CATALOG_ZIPFILE = "omncatalog.zip";
    private static final String ZAF_CATALOG_ZIPFILE = "zafcatalog.zip";
    private static final String CBN_CATALOG_ZIPFILE = "cbncatalog.zip";
    private static final String DEU_CATALOG_ZIPFILE = "deucatalog.zip";
    private static final String ISL_CATALOG_ZIPFILE = "islcatalog.zip";
    private static final String BEL_CATALOG_ZIPFILE = "belcatalog.zip";
    private static final String NLD_CATALOG_ZIPFILE = "nldcatalog.zip";
    private static final String GBR_CATALOG_ZIPFILE = "gbrcatalog.zip";
    private static final String CAN_CATALOG_ZIPFILE = "cancatalog.zip";
    private static final String NZL_CATALOG_ZIPFILE = "nzlcatalog.zip";
    private static final String USA_CATALOG_ZIPFILE = "usacatalog.zip";
    /**
     * High/low tide station catalogs exist only for the countries named here and in the NLD and
     * NOR constants declared further down. getHighLowTideStaionCatalogHttpUrl sends an empty file
     * name for every other country.
     */
    private static final String CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE 
    	= "cantidestns.zip";
    private static final String GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE 
    	= "gbrtidestns.zip"; 
    private static final String NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE 
	= "nzltidestns.zip"; 
 
private static final String AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE 
	= "austidestns.zip";
    
private static final String USA_HIGHLOW_TIDE_STATION_CATALOG_FILE 
    = "usatidestns.zip";

private static final String DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE 
    = "deutidestns.zip";
   
    private static String SEARCH_RESTPATH = "/stores/searchhunting";
    
    /**
     * Codes out of range, including UNKNOWN_CODE, fall back to entry 0 instead of throwing, so -1
     * returns USA.
     */
    public String getCountryName(int countryCode)
    {
    	if ( !( countryCode < 0 || countryCode >= _countryNames.length ) )
    		return _countryNames[countryCode];
    	else
    		return _countryNames[0];
    }

    
    /**
     * Uses the same fallback as getCountryName: an invalid code such as -1 or 43 returns USA.
     */
    public String getServerSideCountryName(int code)
    {
    	if ( !( code < 0 || code >= _serverSideCountryNames.length ) )
    		return _serverSideCountryNames[code];
    	else
    		return _serverSideCountryNames[0];   	
    	
    	
    }

    /**
     * The bound comes from _serverSideCountryNames, which has the same 43 entries as
     * _twoLetterCodes. Invalid codes give US.
     */
    public String getServerSideTwoLetterCode(int code)
    {
    	if ( !( code < 0 || code >= _serverSideCountryNames.length ) )
    		return _twoLetterCodes[code];
    	else
    		return _twoLetterCodes[0];   	
    	
    	
    }
    
    /**
     * Lowercases the two-letter code and appends marine, so code 1 gives camarine. Codes out of
     * range give unknown, which getCountryCodeFromServerSideSubscriptionName maps back to -1.
     */
    public String getServerSideSubscriptionName(int code)
    {
    	if ( ( code >= 0 && code < _serverSideCountryNames.length ) ) {
    		return _twoLetterCodes[code].toLowerCase(Locale.ENGLISH)+"marine";
    	}
    	else
    		return "unknown";
    }

    /**
     * Inverse of getServerSideSubscriptionName, found by rebuilding each name in a linear scan.
     * The match is exact and case-sensitive, so gbmarine returns 3 while GBmarine or null returns
     * -1.
     */
    public int getCountryCodeFromServerSideSubscriptionName(String name)
    {
    	int len = _twoLetterCodes.length;
    	for(int i=0;i<len;i++) {
    		String subsName = _twoLetterCodes[i].toLowerCase(Locale.ENGLISH)+"marine";
    		if (subsName.equals(name)) {
    			return i;
    		}
    	}

		return -1;
   	
    }
    
    /**
     * Linear exact-match search that returns the first matching index. Lowercase input such as
     * gbr, null, or an unknown name returns -1.
     */
    public int getCountryCodeFromServerSideCountryName(String countryName)
    {
    	int len = _serverSideCountryNames.length;

    	for(int i=0;i<len;i++) {
    		if(_serverSideCountryNames[i].equals(countryName) ) {
    			return i;
    		}
    	}
		return -1;
   	
    }
    
    /**
     * Shared guard for optional fields. A null or empty value leaves the list unchanged, so the
     * field is absent from both the URL and any signature computed later.
     */
    static void addParameterIfNotEmpty(Vector params, String key, String value)
    {
    	if (value != null && !value.equals("")) {
	       Pair pair = new Pair(key, value);
	       params.addElement(pair);
    	}
    	
    }

    /**
     * Adds lang with the default locale's language code, for example en. Any exception is
     * swallowed, and the request then goes out without lang. In signed builders this runs before
     * signing, so the language is part of the signed set.
     */
    private static final void addLocaleParam(Vector params)
    {
      try {
	     String langCode = java.util.Locale.getDefault().getLanguage();
	     
	     addParameterIfNotEmpty(params, LOCALE_KEY, langCode); 
      }
      catch (Exception e) {
    	  
      }
    	
    }
    
    
    //List resorts
    public String getResortListHttpUrl(int countryCode)
	{
    	// Clamps the code to 0 when it is not 0, 1 or 2, which keeps the array read in range. Code
    	// 2 reads nz_maps.t, while code 5 falls back to maps.t.
    	if (countryCode < 0  || countryCode >= _featuredByCountryHttp.length)
    		countryCode = 0;
    	
    	// Built by plain concatenation instead of UrlUtil and left unsigned. The rand timestamp
    	// makes each URL differ from the previous one.
    	return "http://" + BASE_DOMAIN_HOST + "/static_html/" +
    				_featuredByCountryHttp[countryCode] + "?" +
    				RAND_KEY + "=" + System.currentTimeMillis();
	}
    
    //used for maps/resort keys registration    
	public String getKeyVerifyHttpUrl(String key, String packageName)
	{
		
		// Every pair must be in params before getSignature runs. getSignature sorts the vector in
		// place, so the sig pair appended afterwards is the only pair outside sorted order and the
		// only one left out of the hash.
		Vector params = new Vector();
		
	       Pair pair = new Pair(KEY_KEY, key);
	       
	       params.addElement(pair);
    	
		// Concatenating onto an empty string turns a null id into the text null instead of
		// throwing.
		String deviceId=""+_deviceId;
	       pair = new Pair(DEVICEID_KEY, deviceId);
	       params.addElement(pair);
	       
	       pair = new Pair(APP_TYPE_KEY, APP_TYPE_VALUE);
	       params.addElement(pair);
	       
	       String rnd=""+System.currentTimeMillis();
	       
	       pair = new Pair(RAND_KEY, rnd);
	       
	       params.addElement(pair);
	       
	       pair = new Pair(PACKAGE_NAME_KEY, packageName);
	       
	       params.addElement(pair);
		
	       addLocaleParam(params);
	       
	       String signature;
			// On any signing failure, the exception text becomes the sig value, so a URL is still
			// built. The server then receives that error text instead of a digest.
			try {
				signature = getSignature(CONST1 + CONST2,
				      		params);
				
			} catch (Exception e) {
				signature = "Signing error " + e.toString();
			}
		       pair = new Pair(SIGNATURE_KEY, signature);
			params.addElement(pair);
			
	    String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, VERIFY_KEY_REST_PATH, 
	    			 params);
	    //For garbage collection
		params.removeAllElements();
	   
		return url;
		

	}

	/**
	 * Unsigned version check. It sends the app type under t, not under app, and it sends no device
	 * id.
	 */
	public String getUpdateCheckUrl(String version)
	{
		Vector params = new Vector();

		Pair pair = new Pair(VERSION_KEY, version);
		params.addElement(pair);

		pair = new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE);
		params.addElement(pair);

		pair = new Pair(SOFTWARE_TYPE_KEY, APP_TYPE_VALUE);
		params.addElement(pair);

		String rnd=""+System.currentTimeMillis();
		pair = new Pair(RAND_KEY, rnd);
		params.addElement(pair);

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, CHECK_VERSION_REST_PATH, 
					 params);
		//For garbage collection
		params.removeAllElements();

		return url;
	}

   
	//get a list of maps for a key
	public Vector getFileHttpUrlParameters(String resortId, Vector keys, String fname, boolean fetchSize, int size, String superPart, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states)
	{
		// Returns the signed list instead of a URL. Every pair except sig ends sorted by key then
		// value, because getSignature reorders it; sig comes last. Callers that send the
		// parameters themselves get exactly the set that getFileHttpUrl places in the URL.
		Vector params = new Vector();

		// Each key becomes its own k pair, so several keys repeat the same query name. Duplicates
		// are kept, and when signed they are ordered by value.
		if (keys != null) {

			Enumeration iter = keys.elements();
			while (iter.hasMoreElements()) {
					String aKey = (String)iter.nextElement();
				       	Pair pair = new Pair(KEY_KEY, aKey);
				       	params.addElement(pair);
			}
		}
		
		// addParameterIfNotEmpty drops both null and empty entries, so only non-empty states
		// become state pairs.
		if (states != null) {
			Enumeration iter = states.elements();
			while (iter.hasMoreElements()) {
				//also allow null, but not empty strings
				String aState = (String)iter.nextElement();
				addParameterIfNotEmpty(params,STATE_KEY, aState);
			}
		}		
		
		String deviceId=""+_deviceId;
		Pair pair = new Pair(DEVICEID_KEY, deviceId);
	       
	    params.addElement(pair);
	
	    pair = new Pair(FILENAME_KEY, fname);
	    
	    params.addElement(pair);
	    
		pair = new Pair(RESORTID_KEY, resortId);
		params.addElement(pair);

		addLocaleParam(params);
		
		// The size goes in only when fetchSize is true, as its decimal text (2048 gives s=2048).
		// Otherwise size is ignored.
		if (fetchSize) {

			String sizeStr=""+size;
			
			pair = new Pair(SIZE_KEY, sizeStr);
			params.addElement(pair);
			
		}
		
		// Sent under p. getMapPartsHttpUrl passes null here, so map-part requests never carry it.
		if (superPart != null && !superPart.equals("")) 
		{
			pair = new Pair(SUPER_PART_KEY, superPart);
			params.addElement(pair);
		}
	
		if (nextPart != null && !nextPart.equals("")) 
		{
			pair = new Pair(NEXT_STREAMING_PART_KEY, nextPart);
			params.addElement(pair);
		}

		//for server api changes
		pair = new Pair(SERVER_API_KEY, SERVER_API_KEY_VALUE);
		params.addElement(pair);

		String rnd=""+System.currentTimeMillis();
		
	    pair = new Pair(RAND_KEY, rnd);
	    
	    params.addElement(pair);

	    pair = new Pair(APP_TYPE_KEY, APP_TYPE_VALUE);
	    
	    params.addElement(pair);
	    
	    pair = new Pair(IN_APP_KEY, IN_APP_VALUE);
	    
	    params.addElement(pair);

		// tokenurls=1 is added only for master-only requests. The render=vector line below is
		// always added, because its value is a non-empty constant.
		if (masterOnly) {
			addParameterIfNotEmpty(params, TOKENURLS_KEY, "1");
		}
		addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);
		
	    // Optional here, unlike the static-file parameters, which add the package name even when
	    // it is null.
	    if (packageName != null && !packageName.equals("")) {
		    pair = new Pair(PACKAGE_NAME_KEY, packageName);
		    
		    params.addElement(pair);
	    }
	  
		if (orders != null && !orders.equals("")) {
		    pair = new Pair(ORDERS_KEY, orders);
		    
		    params.addElement(pair);
	    } 
		    
	    //Dont want to die with empty signature
			String signature;
			// Signing comes last so that every field above, including lang and the timestamp, is
			// covered by the hash.
			try {
				signature = getSignature(CONST1 + CONST2,
				      		params);
				
			} catch (Exception e) {
				signature = "Signing error " + e.toString();
			}
			
		pair = new Pair(SIGNATURE_KEY, signature);
		params.addElement(pair);
		
	    return params;
	}

	
	//get a list of maps for a key
	    public String getFileHttpUrl(String resortId, Vector keys, String fname, boolean fetchSize, int size, String superPart, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states)
		{
	    	// Builds the signed list, turns it into a URL on the map-parts path, then clears the
	    	// list.
	    	Vector params = getFileHttpUrlParameters(resortId, keys, fname, fetchSize, size, superPart, nextPart, packageName, orders, includeRect, masterOnly, states);
		    String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MAP_PARTS_RESTPATH, 
		    			 params);
		    //For garbage collection
			params.removeAllElements();

			return url;
		}

		/**
		 * Bare map-parts URL with no query. It is meant to be paired with a list from
		 * getFileHttpUrlParameters.
		 */
		public String getFileHttpUrlBase()
		{
			return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MAP_PARTS_RESTPATH, null);
			
		}

		/**
		 * Fixes the file to map.xml and passes null for the super part, so p is left out.
		 */
		public String getMapPartsHttpUrl(String resortId, Vector keys, boolean fetchSize, int size, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states) 
		{
			return getFileHttpUrl(resortId, keys, MAP_PARTS_FILE, fetchSize, size, null, nextPart, packageName, orders, includeRect, masterOnly, states);
		}

		/**
		 * Same list as getMapPartsHttpUrl builds, returned unencoded and signed.
		 */
		public Vector getMapPartsHttpUrlParameters(String resortId, Vector keys, boolean fetchSize, int size, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states) 
		{
			return getFileHttpUrlParameters(resortId, keys, MAP_PARTS_FILE, fetchSize, size, null, nextPart, packageName, orders, includeRect, masterOnly, states);
		}

		public String getMapPartsHttpUrlBase() 
		{
			return getFileHttpUrlBase();
		}

		/**
		 * Unsigned probe URL on the current base host. The timestamp makes each request distinct.
		 */
		public String getTestUrl()
		{
			
			 return "http://" + BASE_DOMAIN_HOST +  "/static_html/test.txt?" +
		    			RAND_KEY + "=" + System.currentTimeMillis();
		}

		/**
		 * Uses a fixed host, so setBaseDomain does not affect it.
		 */
		public String getTosUrl()
		{
			
			 return "http://marine-maps.example" +  "/main/tos?" +
		    			RAND_KEY + "=" + System.currentTimeMillis();
		}
	    /**
	     * Unsigned URL on the current base host, with a timestamp.
	     */
	    public String getRenewUrl()
		{
			
			 String url = "http://" + BASE_DOMAIN_HOST +  "/main/renew?" +
		    			RAND_KEY + "=" + System.currentTimeMillis();
			
			return url;
		}

		/**
		 * Mutates a static field, so it changes the host for all instances and all later calls.
		 * URLs built before the call keep the old host, and methods with fixed hosts (terms,
		 * tiles, search) ignore it.
		 */
		public void setBaseDomain(String domain)
		{
			BASE_DOMAIN_HOST = domain;
		}
		
		/**
		 * Bare upload URL with no parameters, built on the current base host.
		 */
		public String getGpxPostUrl()
		{
			return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, "/stores/upload_tracks_hunting", null);
		}
		
		/**
		 * Returns the 16-byte MD5 digest of the input. NoSuchAlgorithmException propagates if MD5
		 * is unavailable, and callers turn it into a Signing error value.
		 */
		private static byte[] sampleMD5Digest(byte[] input)
	    			throws NoSuchAlgorithmException, NullPointerException {

			byte[] raw = null;

			//First compute the MD5 digest
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.reset();
			md.update(input);
			raw = md.digest();
			
			return raw;
		}

		// sorts the pairs, then hashes the prefix followed by every key and value (UTF-8)
	    public static String getSignature(String prefix, Vector params) throws NoSuchAlgorithmException, NullPointerException, UnsupportedEncodingException
	    {
			// Sorts the caller's vector in place with _nameComparator. After this call the
			// caller's list is in key/value order, which is why a pair appended afterwards, such
			// as sig, stays last.
			Collections.sort(params, _nameComparator);
	    	
	    	StringBuffer inBuf = new StringBuffer();
	    	inBuf.append(prefix);
	    	
	    	Enumeration iter = params.elements();
			while (iter.hasMoreElements()) {
				Pair pair = (Pair)iter.nextElement();
				String key = (String)pair.first;
				String val = (String)pair.second;
				
				
				// Key and value are concatenated with no separators. With prefix P and pairs
				// (rand,5),(k,A), sorting gives k before rand, so the hashed text is PkArand5. A
				// null value appends the text null.
				inBuf.append(key);
				
				inBuf.append(val);
				
			}
	    	// UTF-8 is always supported by the platform; the checked exception exists only because
	    	// getBytes declares it.
	    	byte[] md5Bytes = sampleMD5Digest(inBuf.toString().getBytes("UTF-8")); 
			
			return ByteUtilities.toHexString(md5Bytes);
	    	
	    	

	    }

	    /**
	     * Orders by key, then by value for equal keys, using String.compareTo, so uppercase sorts
	     * before lowercase. A null key, or a null value under a tied key, throws
	     * NullPointerException when compared, and callers turn that into a Signing error value.
	     */
	    private static Comparator _nameComparator = new Comparator() {
	    	  public int compare(final Object o1, final Object o2) {
	    		  Pair p1 = (Pair)o1;
	    		  Pair p2 = (Pair)o2;
	    		  
	    		  int result =  ((String)p1.first).compareTo(((String)p2.first));
	    		  
	    		  result = ( result == 0 )?((String)p1.second).compareTo(((String)p2.second) ):result;
	    		  
	    		  return result;
	    	  }
	    };
	    
	    /**
	     * Like addParameterIfNotEmpty, but wraps the values of fname and state in single quotes,
	     * so state Texas is stored as 'Texas'. The quoted form is also what gets signed.
	     */
	    private void addParameter(Vector params, String key, String aValue) 
	    {
	    	
	    	if (aValue != null && !aValue.equals("")) {
	    		String mappedValue;
	    		if (key.equals("fname") || key.equals("state")) {
	    			mappedValue = "'" + aValue + "'";
	    		}
	    		else {
	    			mappedValue = aValue;
	    		}
		    	Pair param1 = new Pair(key, mappedValue);
		    	
		   		params.addElement(param1);
	    	}
	    }
	    
	    /**
	     * Every search field goes through addParameter, so null or empty arguments are left out.
	     * Although lang is added first, getSignature sorts the list, so insertion order does not
	     * affect the hash.
	     */
	    public Vector getSearchUrlParameters(String searchField, String state, 
	    			String op, String cnty, String cell, String x1, 						  							String y1, 
	  					String x2, String y2, String fid, String lat,							
	  					String lon,  String zoom, String country,
	  					String resortId, Vector keys, String tllon, 
	  					String tllat, String brlon, String brlat, String orders)
	    {
	    	
	    	Vector params = new Vector();
	    	
	    	addLocaleParam(params);

	    	addParameter(params, "fname", searchField);
	    	
	    	addParameter(params, "state", state);
	    	
	    	addParameter(params, "op", op);
	    	
	    	addParameter(params, "cnty", cnty);
	    	
	    	addParameter(params, "cell", cell);
	    	
	    	addParameter(params, "x1", x1);
	    	
	    	addParameter(params, "y1", y1);
	    	
	    	addParameter(params, "x2", x2);
	    	
	    	addParameter(params, "y2", y2);
	    	
	    	addParameter(params, "fid", fid);
	    	
	    	addParameter(params, "lat", lat);
	    	
	    	addParameter(params, "lon", lon);
	    	
	    	addParameter(params, ZOOM_KEY, zoom);
	    	
	    	addParameter(params, COUNTRY_CODE_KEY, country);
	    	
	    	addParameter(params, APP_TYPE_KEY, APP_TYPE_VALUE);
			
		    if (resortId != null && !resortId.equals("")) {
				addParameter(params, RESORTID_KEY, resortId);
			}

		    // intelligent=1 is always sent, asking the server to derive the country.
		    addParameter(params, DERIVE_COUNTRY_KEY, "1");

		       //For maps/states/resorts registrations - will parse this key on the server side
			if (keys != null) {

				// Each key becomes its own k pair. Empty keys are skipped by addParameter.
				Enumeration iter = keys.elements();
				while (iter.hasMoreElements()) {
						String aKey = (String)iter.nextElement();

						addParameter(params, KEY_KEY, aKey);
				}
			}

			String packageName;
			// Looked up from AppType on every call rather than passed in, unlike in
			// getFileHttpUrlParameters.
			packageName = AppType.getPackageName();

		    if (packageName != null && !packageName.equals("")) {
		    	addParameter(params, PACKAGE_NAME_KEY, packageName);
		    }
		    
		    String rnd=""+System.currentTimeMillis();

		    addParameter(params, RAND_KEY, rnd);
		    
			String deviceId=""+_deviceId;

			addParameter(params, DEVICEID_KEY, deviceId);
			
			// Corners of the search box. Any null corner is omitted on its own, so a partial box
			// can be sent.
			addParameter(params, TOP_LEFT_LONGITUDE_KEY, tllon);
			addParameter(params, TOP_LEFT_LATITUDE_KEY, tllat);
			addParameter(params, BOTTOM_RIGHT_LONGITUDE_KEY, brlon);
			addParameter(params, BOTTOM_RIGHT_LATITUDE_KEY, brlat);

			addParameter(params, ORDERS_KEY, orders);
			
		       
	      	String signature;
			try {
				signature = getSignature(CONST1 + CONST2, params);
			} catch (Exception e) {
				signature = "Signing error " + e.toString();
			}
			// Goes through addParameter, and the sig value is never empty (either hex text or the
			// Signing error text), so sig is always appended after the sorted pairs.
			addParameter(params, SIGNATURE_KEY, signature);

	    	return params;
	    }
	    
	    public String getSearchUrl(String searchField, String state, 
			String op, String cnty, String cell, String x1, 						  							String y1, 
				String x2, String y2, String fid, String lat,							
				String lon,  String zoom, String country,
				String resortId, Vector keys, String tllon, 
				String tllat, String brlon, String brlat, String orders)
	{
	    	// Builds the signed list, makes the URL on the search path, then clears the list.
	    	Vector params = getSearchUrlParameters(searchField, state, 
	    			op, cnty, cell, x1, y1, x2, y2, fid, lat, lon, zoom, country, resortId, 
	    			keys, tllon, tllat, brlon, brlat, orders);
	   
    	    String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, SEARCH_RESTPATH, 
    			 params);
    	    
	    //For garbage collection
	    params.removeAllElements();

	    return url;
		}    

    /**
     * Bare search URL with no query, for callers that send getSearchUrlParameters themselves.
     */
    public String getSearchUrlBase()
    {
            
            return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, SEARCH_RESTPATH, 
                            null);
            
    }

	
	/**
	 * Region pickers. Entry 0 is the prompt shown first, and single-region countries offer only
	 * the All entry.
	 */
	private static final String[] NOR_STATES = { "<pick Region>", "All Norway",
		};

	private static final String[] FIN_STATES = { "<pick Region>", "All Finland",
			};

	
	 private static final String[] IEU_STATES = { "<pick Region>", "All Europe",
	 };

	
	 private static final String[] DNK_STATES = { "<pick Region>", "All Denmark",
	 };

	
	 private static final String[] AUT_STATES = { "<pick Region>", "All Austria",
	 };


	 private static final String[] LVA_STATES = { "<pick Region>", "All Latvia",
	 };

	
	 private static final String[] BRA_STATES = { "<pick Region>", "All Brazil",
	 };

	
	 private static final String[] PRT_STATES = { "<pick Region>", "All Portugal",
	 };
	
	 
	 private static final String[] ESP_STATES = { "<pick Region>", "All Spain",
	 };

	
	 private static final String[] MLT_STATES = { "<pick Region>", "All Malta",
	 };

	
	 private static final String[] ARG_STATES = { "<pick Region>", "All Argentina",
	 };

	
	 private static final String[] EST_STATES = { "<pick Region>", "All Estonia",
	 };

	
	 private static final String[] OMN_STATES = { "<pick Region>", "All Oman",
	 };

	
	 private static final String[] HRV_STATES = { "<pick Region>", "All Croatia",
	 };

	
	 private static final String[] ZAF_STATES = { "<pick Region>", "All South Africa",
	 };

	
	 private static final String[] CBN_STATES = { "<pick Region>", "All Caribbean",
	 };

	
	 private static final String[] DEU_STATES = { "<pick Region>", "All Germany",
	 };

	
	 private static final String[] ISL_STATES = { "<pick Region>", "All Iceland",
	 };

	
	 private static final String[] BEL_STATES = { "<pick Region>", "All Belgium",
	 };

	private static final String[] NLD_STATES = { "<pick Region>", "All Netherlands",
   };
	
	/**
	 * The only non-USA list with named sub-regions, followed by an OTHERS entry.
	 */
	private static final String[] GBR_STATES = { "<pick Region>",
        "BRISTOL CHANNEL & SOUTH IRELAND",  
        "ENGLAND S COAST & SCILLIES",
        "IRELAND W C-KENMARE R-FORELAND",
        "IRISH SEA",
        "N&E SCOTLAND-LEWIS-FORTH-N ISLES",
        "NORTH SEA-FORTH-THAMES ENTRANCE",
        "SCOTLAND KINTYRE-LOCH BROOM",
        "THAMES-MEDWAY & APPROACHES",
        "OTHERS",
  };
	
  private static final String[] CANADA_STATES = { "<pick Region>", "All Canada",
  };
	
	private static final String[] NEW_ZEALAND_STATES = { "<pick Region>", "All New Zealand",
    };
 
  /**
   * US picker list. Entry 0 is a prompt, not a state.
   */
  private static final String[] STATE_NAMES_ARRAY = { "<pick state>", "Alabama",
    "Alaska", "California", "Connecticut", "Delaware", "Florida", "Georgia", "Hawaii",
    "Idaho", "Illinois", "Indiana", "Louisiana", "Maine",  "Maine",
    "Maryland",  "Massachusetts", "Michigan", "Mississippi",
    "Nevada", "New Hampshire", "New Jersey",
    "New York", "North Carolina", "Ohio", "Oregon", "Pacific Ocean", "Pennsylvania", "Puerto Rico",
    "Rhode Island", "South Carolina", "Texas", "Vermont", "Virgnia", "Washington", "Wisconsin",
    };

  /**
   * The listed codes return shared static arrays, so callers must not write into them, or later
   * calls would see the change. Every other code, including valid ones such as FRA 38, gets a new
   * two-entry array from createStatesForCountry.
   */
  public String[] getStates(int countryCode)
  {
	  if (countryCode == USA_CODE)
		  return STATE_NAMES_ARRAY;
	  else if ( countryCode == GBR_CODE) {
		  return GBR_STATES;
	  }
	  else if ( countryCode == NLD_CODE) {
		  return NLD_STATES;
	  }
	  else if ( countryCode == BEL_CODE) {
		  return BEL_STATES;
	  }
	  else if ( countryCode == ISL_CODE) {
		  return ISL_STATES;
	  }
	  else if ( countryCode == CANADA_CODE) {
		  return CANADA_STATES;
	  }
	  else if ( countryCode == DEU_CODE) {
		  return DEU_STATES;
	  }
	  else if ( countryCode == CBN_CODE) {
		  return CBN_STATES;
	  }
	  else if ( countryCode == ZAF_CODE) {
		  return ZAF_STATES;
	  }
	  
	  else if ( countryCode == OMN_CODE) {
		  return OMN_STATES;
	  }
	  else if ( countryCode == HRV_CODE) {
		  return HRV_STATES;
	  }
	  else if ( countryCode == EST_CODE) {
		  return EST_STATES;
	  }
	  else if ( countryCode == ARG_CODE) {
		  return ARG_STATES;
	  }
	  else if ( countryCode == MLT_CODE) {
		  return MLT_STATES;
	  }
	  else if ( countryCode == ESP_CODE) {
		  return ESP_STATES;
	  }
	  else if ( countryCode == PRT_CODE) {
		  return PRT_STATES;
	  }
	  else if ( countryCode == BRA_CODE) {
		  return BRA_STATES;
	  }
	  else if ( countryCode == LVA_CODE) {
		  return LVA_STATES;
	  }
	  else if ( countryCode == AUT_CODE) {
		  return AUT_STATES;
	  }
	  else if ( countryCode == DNK_CODE) {
		  return DNK_STATES;
	  }
	  else if ( countryCode == NZL_CODE) {
		  return NEW_ZEALAND_STATES;
	  }
	  else if ( countryCode == IEU_CODE) {
		  return IEU_STATES;
	  }
	  else if ( countryCode == FIN_CODE) {
		  return FIN_STATES;
	  }
	  else if ( countryCode == NOR_CODE) {
		  return NOR_STATES;
	  } 
	  else {
		  return createStatesForCountry(countryCode);
	  } 
  }
  
/**
 * Code 38 gives {<pick Region>, All France}. An invalid code such as 99 gives All USA, through the
 * fallback in getCountryName.
 */
private String[] createStatesForCountry(int countryCode)
{
	String countryName = getCountryName(countryCode);
	
	String[] res = {"<pick Region>", "All " + countryName};
	return res;

}
 
	/**
	 * Returns an unsigned list. The catalog and rating builders extend it, and the catalog builder
	 * then signs it. The package name is added even when null, and the same platform value is sent
	 * under both platform and device.
	 */
	private Vector getStaticFileHttpUrlParameters(String fname)
	{
		Vector params = new Vector();

		String deviceId=""+_deviceId;
		Pair pair = new Pair(DEVICEID_KEY, deviceId);
	       
	    params.addElement(pair);
	
	    pair = new Pair(FILENAME_KEY, fname);
	    
	    params.addElement(pair);
	    
		addLocaleParam(params);
		
		String rnd=""+System.currentTimeMillis();
		
	    pair = new Pair(RAND_KEY, rnd);
	    
	    params.addElement(pair);

		pair = new Pair(APP_TYPE_KEY, APP_TYPE_VALUE);
		params.addElement(pair);
		
		String packageName = AppType.getPackageName();

		pair = new Pair(PACKAGE_NAME_KEY, packageName);

		params.addElement(pair);
		
		String platformTypeValueUnif = getPlatformTypeValueUnif();
		pair = new Pair(PLATFORM_TYPE_KEY_UNIF, platformTypeValueUnif);
		params.addElement(pair);
		
		//Also ios device id
		pair = new Pair(PLATFORM_TYPE_KEY_IN_IOS, platformTypeValueUnif);
		
	    params.addElement(pair);
		addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);
	    
	    return params;
	}

	  private String getStaticFileHttpUrlBase()
		{
				
			return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, STATIC_FILE_RESTPATH, 
						 null);
			
		}	
		  
		/**
		 * Clears the list once the URL string exists, and prints the URL to standard output.
		 */
		private String getStaticFileHttpUrlForDomain(String domain, String fname)
		{
				Vector params = getStaticFileHttpUrlParameters(fname);
		    String url = UrlUtil.buildUrl(domain, -1, STATIC_FILE_RESTPATH, 
		    			 params);
			//For garbage collection
		   params.removeAllElements();
		   
		   System.out.println(url);

		   return url;
	   		
		}

		/**
		 * Static-file URL on the current base host. Grid, layer, state and source-list requests go
		 * through here, unsigned.
		 */
		private String getStaticFileHttpUrl(String fname)
		{
			
			return getStaticFileHttpUrlForDomain(BASE_DOMAIN_HOST, fname);
	   		
		}

		
		/**
		 * SWE_CODE 24 gives swecatalog.zip. An invalid code gives usacatalog.zip, through the
		 * fallback in getServerSideCountryName.
		 */
		private String getCatalogZipFileName(int code)
		{
			String countryName = getServerSideCountryName(code);
			return countryName.toLowerCase(Locale.ENGLISH)+"catalog.zip";
			
		}
		/**
		 * Listed codes take the named constants and the rest are derived by getCatalogZipFileName.
		 * Both paths produce the same lowercase-name-plus-catalog.zip pattern. The URL is
		 * unsigned.
		 */
		public String getRncCatalogHttpUrl(int countryCode)
		{
			return getStaticFileHttpUrl(countryCode ==  USA_CODE? USA_CATALOG_ZIPFILE:
				countryCode == CANADA_CODE? CAN_CATALOG_ZIPFILE:
					countryCode == GBR_CODE? GBR_CATALOG_ZIPFILE:
					countryCode == NLD_CODE? NLD_CATALOG_ZIPFILE:
					countryCode == BEL_CODE? BEL_CATALOG_ZIPFILE:
				countryCode == ISL_CODE? ISL_CATALOG_ZIPFILE:
				countryCode == DEU_CODE? DEU_CATALOG_ZIPFILE:
				countryCode == CBN_CODE? CBN_CATALOG_ZIPFILE:	
				countryCode == ZAF_CODE? ZAF_CATALOG_ZIPFILE:	
				countryCode == OMN_CODE? OMN_CATALOG_ZIPFILE:							
				countryCode == HRV_CODE? HRV_CATALOG_ZIPFILE:
				countryCode == EST_CODE? EST_CATALOG_ZIPFILE:
				countryCode == ARG_CODE? ARG_CATALOG_ZIPFILE:
				countryCode == MLT_CODE? MLT_CATALOG_ZIPFILE:
				countryCode == ESP_CODE? ESP_CATALOG_ZIPFILE:
				countryCode == PRT_CODE? PRT_CATALOG_ZIPFILE:
				countryCode == BRA_CODE? BRA_CATALOG_ZIPFILE:
				countryCode == LVA_CODE? LVA_CATALOG_ZIPFILE:
				countryCode == AUT_CODE? AUT_CATALOG_ZIPFILE:		
				countryCode == DNK_CODE? DNK_CATALOG_ZIPFILE:				
				countryCode == NZL_CODE? NZL_CATALOG_ZIPFILE:
				countryCode == IEU_CODE? IEU_CATALOG_ZIPFILE:
				countryCode == FIN_CODE? FIN_CATALOG_ZIPFILE:
				countryCode == NOR_CODE? NOR_CATALOG_ZIPFILE:
				getCatalogZipFileName(countryCode));
	}
				      
    /**
     * Only USA has an active-current station list. Any other code requests a static file with an
     * empty f value.
     */
    public String getCurrentStationListHttpUrl(int countryCode)
	{
    	return getStaticFileHttpUrl(
            countryCode == USA_CODE?USA_CURRENT_STATION_FILE:"");
	}
    
    private static final String USA_CURRENT_STATION_FILE = "usaactistns.zip";
    private static final String NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE 
        = "nldtidestns.zip";

	private static final String AUT_CATALOG_ZIPFILE = "autcatalog.zip";
	private static final String DNK_CATALOG_ZIPFILE = "dnkcatalog.zip";
	private static final String IEU_CATALOG_ZIPFILE = "ieucatalog.zip";	
	private static final String BRA_CATALOG_ZIPFILE = "bracatalog.zip";
	private static final String PRT_CATALOG_ZIPFILE = "prtcatalog.zip";
	private static final String FIN_CATALOG_ZIPFILE = "fincatalog.zip";
	private static final String NOR_CATALOG_ZIPFILE = "norcatalog.zip";
	
    private static final String NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE 
        = "nortidestns.zip";
    
	
    private static final String LVA_CATALOG_ZIPFILE = "lvacatalog.zip";
	    
    private static final String USA_TIDAL_CURRENTS_CATALOG_FILE = "usacurrstns.zip";
    private static final String CAN_TIDAL_CURRENTS_CATALOG_FILE = "cancurrstns.zip";
    
    /**
     * Eight countries have tide station catalogs. Any other code sends an empty file name, and
     * getStaticFileHttpUrlParameters keeps it as an empty f pair.
     */
    private String getHighLowTideStaionCatalogHttpUrl( int countryCode)
	{
    	return getStaticFileHttpUrl(
            countryCode == USA_CODE?USA_HIGHLOW_TIDE_STATION_CATALOG_FILE:
    	    	countryCode == DEU_CODE?DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE:	
    	    	countryCode == GBR_CODE?GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE:	
    	    	countryCode == NZL_CODE?NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE:	
                countryCode == CANADA_CODE?CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE:
                countryCode == AUS_CODE?AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE:
    	    	countryCode == NLD_CODE?NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE:
    	    countryCode == NOR_CODE?NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE:""
                );
	}
 
    /**
     * Only USA and Canada have tidal-current catalogs; other codes send an empty file name.
     */
    private String getTidalCurrentsStationCatalogHttpUrl( int countryCode)
	{
    	return getStaticFileHttpUrl(
                countryCode == USA_CODE ? USA_TIDAL_CURRENTS_CATALOG_FILE
                        : countryCode == CANADA_CODE ? CAN_TIDAL_CURRENTS_CATALOG_FILE
                                : "");
	}

    /**
     * catalogType selects the builder: 0 for high/low tides, 1 for tidal currents, 2 for active
     * currents. Any other value returns an empty string without building a URL.
     */
    public String getWeatherCatalogHttpUrl(int countryCode, int catalogType)
    {
    	if (catalogType == 0) { // high/low tide stations
    		return getHighLowTideStaionCatalogHttpUrl(countryCode);
    	}
    	else if (catalogType == 1){ // tidal current stations
    		return getTidalCurrentsStationCatalogHttpUrl(countryCode);
    	}
    	else if (catalogType == 2){ // active current stations
    		return getCurrentStationListHttpUrl(countryCode);
    	}
    	else {
    		return "";
    	}
    		
    }
    
    /**
     * Sent under stationinfo to choose the kind of station data. The active-current value also
     * suppresses the date fields.
     */
    private static final String STATION_TYPE_VALUE_TIDAL_CURRENT = "currentsprediction";
    private static final String STATION_TYPE_VALUE_ACTIVE_CURRENT = "currentsactivestation";
    private static final String STATION_TYPE_VALUE_HIGH_LOW_TIDE = "tideprediction";
    private static final String STATION_TYPE_KEY = "stationinfo";
    
    /**
     * CamelCase names used by the external currents service. The lowercase _OUR variants below are
     * sent to this app's own station path.
     */
    private static final String STATIONID_KEY = "stationId";
    private static final String BEGINDATE_KEY = "beginDate";
    private static final String ENDDATE_KEY = "endDate";

    private static final String STATIONID_KEY_OUR = "stationid";
    private static final String BEGINDATE_KEY_OUR = "begindate";
    private static final String ENDDATE_KEY_OUR = "enddate";
    
    /**
     * Targets the external currents service with its own field names, format xml, and a Submit
     * field. The request is unsigned and carries no device id. The URL is printed to standard
     * output.
     */
    public String getCurrentStationUrlOrig(String stationId, String beginDate,
    		String endDate)
    {
    	Vector params = new Vector();

    	Pair pair = new Pair(STATIONID_KEY, stationId);
    	params.addElement(pair);
    	
    	pair = new Pair(BEGINDATE_KEY, beginDate);
    	params.addElement(pair);

    	pair = new Pair(ENDDATE_KEY, endDate);
    	params.addElement(pair);

	     pair = new Pair("format", "xml");
	     params.addElement(pair);

   		pair = new Pair(SUBMIT_KEY, SUBMIT_KEY);
   		params.addElement(pair);
   		
	    String rnd=""+System.currentTimeMillis();
	    pair = new Pair(RAND_KEY, rnd);
	    
	    params.addElement(pair);

	    // The host string carries the full path, so the path argument is empty.
	    String url = UrlUtil.buildUrl("opendap.co-ops.nos.noaa.gov/axis/webservices/currents/response.jsp", -1, "", 
   			 params);
   	   
	    //For garbage collection
		params.removeAllElements();
		
		System.out.println(url);

	    return url;
    }
    
    public String getCurrentStationUrlBase()
    {
    	return getStationDataHttpUrlBase();
    }
    
    /**
     * Passes empty dates, which the parameter builder then leaves out because the type is
     * active-current.
     */
    public Vector getCurrentStationUrlParameters(Vector keys, String stationId, String orders)
    {
        return getStationDataHttpUrlParameters(keys, stationId, "", "", STATION_TYPE_VALUE_ACTIVE_CURRENT, orders);   	
    }    

    private String getCurrentStationUrl(Vector keys,String stationId, String orders)
    {
        return getStationDataHttpUrl(keys, stationId, "", "", STATION_TYPE_VALUE_ACTIVE_CURRENT, orders); 	
    }
	
    /**
     * Shared by the three station kinds. The stationType argument must be non-null, since it is
     * compared with equals. Every caller shown here passes one of the constant values.
     */
    private Vector getStationDataHttpUrlParameters(Vector keys, String stationId, String beginDate,
    		String endDate, String stationType, String orders)
    {
		Vector params = new Vector();
		
	       //For maps/states/resorts registrations - will parse this key on the server side
		if (keys != null) {

			Enumeration iter = keys.elements();
			while (iter.hasMoreElements()) {
					String aKey = (String)iter.nextElement();
					Pair pair = new Pair(KEY_KEY, aKey);
					params.addElement(pair);
			}
		}	
		
		
		String deviceId=""+_deviceId;
		Pair pair = new Pair(DEVICEID_KEY, deviceId);	       
	    params.addElement(pair);

       pair = new Pair(STATION_TYPE_KEY, stationType);
	    params.addElement(pair);

       pair = new Pair(STATIONID_KEY_OUR, stationId);
	    params.addElement(pair);

	    addLocaleParam(params);
	    
        // Dates are sent only for prediction types. For active currents, the empty dates passed by
        // callers never reach the list.
        if (!stationType.equals(STATION_TYPE_VALUE_ACTIVE_CURRENT)) {
 		    pair = new Pair(BEGINDATE_KEY_OUR, beginDate);
       	    params.addElement(pair);

           pair = new Pair(ENDDATE_KEY_OUR, endDate);
       	    params.addElement(pair);
        }

	    String rnd=""+System.currentTimeMillis();  
	    pair = new Pair(RAND_KEY, rnd);
	    params.addElement(pair);
       	
		pair = new Pair(APP_TYPE_KEY, APP_TYPE_VALUE);
		params.addElement(pair);

	    pair = new Pair(IN_APP_KEY, IN_APP_VALUE);
	    params.addElement(pair);

		// Added unconditionally, so a null package name is both sent and signed as the text null.
		String packageName = AppType.getPackageName();
		pair = new Pair(PACKAGE_NAME_KEY, packageName);
		params.addElement(pair);
	    if (orders != null && !orders.equals("")) {
		    pair = new Pair(ORDERS_KEY, orders);
		    
		    params.addElement(pair);
	    }
	    
		// Signed last, after the optional orders pair, so all station fields are covered by the
		// hash.
		String signature;
		try {
			signature = getSignature(CONST1 + CONST2,
			      		params);
			
		} catch (Exception e) {
			signature = "Signing error " + e.toString();
		}
	    pair = new Pair(SIGNATURE_KEY, signature);
	    
	    params.addElement(pair);

	    return params;
    }
    
    /**
     * Bare station-data URL with no query, for callers that send one of the station parameter
     * lists themselves.
     */
    private String getStationDataHttpUrlBase()
    {
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MARINE_WEATHER_PARTS_RESTPATH, 
    			 null);
    }
    
    
    private String getStationDataHttpUrl(Vector keys, String stationId, String beginDate,
    		String endDate, String stationType, String orders)
    {
    	// Builds the signed list, turns it into a URL, then clears the list.
    	Vector params = getStationDataHttpUrlParameters(keys, stationId, beginDate, endDate, stationType, orders);
    	
	    String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MARINE_WEATHER_PARTS_RESTPATH, 
    			 params);
	    
	    params.removeAllElements();

	    return url;
    }
    
    /**
     * The three public *Base methods return the same station path. Only the stationinfo value in
     * the parameters separates the kinds.
     */
    public String getHighLowTideStationDataHttpUrlBase()
    {
    	return getStationDataHttpUrlBase();
    }
    
    public Vector getHighLowTideStationDataHttpUrlParameters(Vector keys, String stationId, String beginDate,
    		String endDate, String orders)
    {
    	return getStationDataHttpUrlParameters(keys, stationId, beginDate, endDate, STATION_TYPE_VALUE_HIGH_LOW_TIDE, orders);   	
    }    
    
    
	 private String getHighLowTideStationDataHttpUrl(Vector keys, String stationId, String beginDate,
	    		String endDate, String orders)
	 {
		 return getStationDataHttpUrl(keys, stationId, beginDate, endDate, STATION_TYPE_VALUE_HIGH_LOW_TIDE, orders);		 
	 }
	 
	 public String getTidalCurrentStationDataHttpUrlBase()
    {
    	return getStationDataHttpUrlBase();
    }
    
    public Vector getTidalCurrentStationDataHttpUrlParameters(Vector keys, String stationId, String beginDate,
    		String endDate, String orders)
    {
    	return getStationDataHttpUrlParameters(keys, stationId, beginDate, endDate, STATION_TYPE_VALUE_TIDAL_CURRENT, orders);   	
    }  
    
    private String getTidalCurrentStationDataHttpUrl(Vector keys, String stationId, String beginDate,
    		String endDate, String orders)
    {
    	return getStationDataHttpUrl(keys, stationId, beginDate, endDate, STATION_TYPE_VALUE_TIDAL_CURRENT, orders);   	
    }    

    /**
     * Unsigned. The name device appears twice: once with the platform value
     * (PLATFORM_TYPE_KEY_IN_IOS) and once with the device metadata (DEVICE_META_KEY_EXPORT),
     * because both constants hold the same text.
     */
    public String getUpdateToPaidUrl(String resortId, String packageName)
    {
    	Vector params = new Vector();

    	if (resortId != null && !resortId.equals("")) {
    		Pair pair = new Pair(RESORTID_KEY, resortId);
    		params.addElement(pair);
    	}

    	Pair pair = new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif());
    	params.addElement(pair);

    	addParameterIfNotEmpty(params, PACKAGE_NAME_CLIENT_KEY, AppType.getClientPackageName());
    	addParameterIfNotEmpty(params, STORE_NAME_KEY, AppType.getStoreName());

    	pair = new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif());
    	params.addElement(pair);

    	addParameterIfNotEmpty(params, APP_TYPE_KEY, APP_TYPE_VALUE);

    	String deviceMeta = getDeviceMetaStringForExport();
    	addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT, deviceMeta);

    	String deviceId=""+_deviceId;
    	// Because of the concatenation, the id is never empty here, so it is always added, even
    	// when it reads null.
    	addParameterIfNotEmpty(params, DEVICEID_KEY, deviceId);

    	addParameterIfNotEmpty(params, PACKAGE_NAME_KEY, packageName);

    	String rnd=""+System.currentTimeMillis();
    	pair = new Pair(RAND_KEY, rnd);
    	params.addElement(pair);

    	addLocaleParam(params);
    	addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);

    	String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, UPGRADE_TO_PAID_RESTPATH, 
    			params);
    	//For garbage collection
    	params.removeAllElements();

    	// Prints the URL to standard output before returning it.
    	System.out.println(url);

    	return url;
    }

    /**
     * Starts from the unsigned static-file fields for catalog.xml, then adds intelligent, orders
     * and the keys. Null or empty orders and keys are skipped.
     */
    public Vector getCatalogHttpUrlParameters(String orders, Vector keys)
    {
    	Vector params = getStaticFileHttpUrlParameters(CATALOG_FILE_NAME);

    	addParameterIfNotEmpty(params, DERIVE_COUNTRY_KEY, "1");
    	addParameterIfNotEmpty(params, ORDERS_KEY, orders);

    	if (keys != null) {
    		Enumeration iter = keys.elements();
    		while (iter.hasMoreElements()) {
    			String aKey = (String)iter.nextElement();
    			addParameterIfNotEmpty(params, KEY_KEY, aKey);
    		}
    	}

    	// getSignaturePair signs a copy, so params keeps its insertion order and the sig pair is
    	// simply appended last.
    	params.addElement(getSignaturePair(params, null));

    	return params;
    }

    public String getCatalogHttpUrlBase()
    {
    	return getStaticFileHttpUrlBase();
    }

    public String getCatalogHttpUrl(String orders, Vector keys)
    {
    	Vector params = getCatalogHttpUrlParameters(orders, keys);

    	// Uses the current base host and the static-file path, then clears the list after the URL
    	// string exists.
    	String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, STATIC_FILE_RESTPATH, 
    			params);
    	//For garbage collection
    	params.removeAllElements();

    	return url;
    }

	/**
	 * Levels passed to getGridTileJsonUrl. Only Low and Medium have their own files; every other
	 * value reads the high file.
	 */
	public static final int GridLevelNone = -1;
	public static final int GridLevelLow = 0;
	public static final int GridLevelMedium = 1;
	public static final int GridLevelHigh = 2;

	private static final String GRID_FILE_LOW_NAME = "grid_hunting_low.json";
	private static final String GRID_FILE_HIGH_NAME = "grid_hunting_high.json";
	
	private static final String GRID_FILE_MEDIUM_NAME = "grid_hunting_medium.json";
    
	private static final String SOURCE_LIST_FILE_NAME = "hunt_bgmaps.txt";
	
	/**
	 * Returns a local file path, not a network URL. A slash is appended only when missing, so a
	 * directory path ending in files becomes files/catalog.xml with exactly one slash.
	 */
	public String getCatalogFileUrl(Context context)
	{
		String filesDir = context.getFilesDir().getAbsolutePath();
		if (!filesDir.endsWith("/")) {
			filesDir = filesDir + "/";
		}

		return filesDir + CATALOG_LIST_FILENAME;
		
	}

	/**
	 * Appends to the caller's vector and does not clear it, so reusing one vector across calls
	 * accumulates repeated pairs. The request is unsigned, and the URL is printed.
	 */
	public String getSendAppRateStatsUrl(Vector params)
	{
		Pair pair = new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE);
		params.addElement(pair);

		String packageName = AppType.getPackageName();
		if (packageName != null && !packageName.equals("")) {
			pair = new Pair(PACKAGE_NAME_KEY, packageName);
			params.addElement(pair);
		}

		addLocaleParam(params);

		String deviceId=""+_deviceId;
		addParameter(params, DEVICEID_KEY, deviceId);

		String rnd=""+System.currentTimeMillis();
		pair = new Pair(RAND_KEY, rnd);
		params.addElement(pair);

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, SEND_STATS_RESTPATH, 
				params);

		System.out.println(url);

		return url;
	}

	/**
	 * Joins model, display and product with a comma and a space. Each null becomes empty, so three
	 * nulls give a comma, a space, a comma and a space.
	 */
	private static String getDeviceMetaStringForExport()
	{
		String model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		String display = Build.DISPLAY;
		if (display == null) {
			display = "";
		}
		String product = Build.PRODUCT;
		if (product == null) {
			product = "";
		}
		return model + ", " + display + ", " + product;
	}

	/**
	 * Chooses between two fixed platform values based on AppType.isPlaybook.
	 */
	private static String getPlatformTypeValueUnif()
	{
		if (AppType.isPlaybook()) {
			return PLATFORM_TYPE_VALUE_UNIF_BBX;
		}
		return PLATFORM_TYPE_VALUE_UNIF_ANDROID;
	}

	/**
	 * Form fields for a track upload. The request is unsigned, and the email and uuid values are
	 * passed through even when null.
	 */
	public Vector getParametersForExport(String emailAddr, boolean forcedReexport, String uuid)
	{
		Vector params = new Vector();

		params.addElement(new Pair(CONST_M, CONST_ZERO));
		// 2097152 is 2 × 1024 × 1024 bytes.
		params.addElement(new Pair("MAX_FILE_SIZE", "2097152"));
		params.addElement(new Pair(EMAIL_ADDR, emailAddr));
		params.addElement(new Pair(EMAIL_ONLY, CONST_ONE));
		params.addElement(new Pair(MPROPERTY_KEY, MPROPERTY_VALUE_NAUTICAL));
		params.addElement(new Pair(BATCHEND, CONST_ZERO));
		params.addElement(new Pair(EXTENSION_KEY, EXTENSION_VALUE));
		params.addElement(new Pair("Action", "Upload"));
		params.addElement(new Pair(TRACK_SOURCE_KEY, TRACK_SOURCE_VALUE));
		params.addElement(new Pair(UUID_KEY, uuid));
		params.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
		params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));

		String deviceMeta = getDeviceMetaStringForExport();
		params.addElement(new Pair(DEVICE_META_KEY_EXPORT, deviceMeta));

		addLocaleParam(params);

		String deviceId=""+_deviceId;
		params.addElement(new Pair(DEVICEID_KEY, deviceId));

		String packageName = AppType.getPackageName();
		params.addElement(new Pair(PACKAGE_NAME_KEY, packageName));

		String rnd=""+System.currentTimeMillis();
		params.addElement(new Pair(RAND_KEY, rnd));

		// Always sent, as 1 for a forced re-export and 0 otherwise.
		if (forcedReexport) {
			params.addElement(new Pair(FORCED_REEXPORT, CONST_ONE));
		}
		else {
			params.addElement(new Pair(FORCED_REEXPORT, CONST_ZERO));
		}

		return params;
	}

	// signs a copy of both parameter lists, the given vectors are left unsorted
	public Pair getSignaturePair(Vector params, Vector extraParams)
	{
		// Signs a combined copy, so neither input is reordered. Pairs from extraParams are rebuilt
		// as new Pair objects. Because getSignature sorts, the order in which the two lists are
		// merged does not change the hash. The returned pair is not added to either list.
		Vector allParams = new Vector();

		if (params != null) {
			Enumeration iter = params.elements();
			while (iter.hasMoreElements()) {
				allParams.addElement((Pair)iter.nextElement());
			}
		}

		if (extraParams != null) {
			Enumeration iter = extraParams.elements();
			while (iter.hasMoreElements()) {
				Pair pair = (Pair)iter.nextElement();
				String key = (String)pair.first;
				String val = (String)pair.second;
				allParams.addElement(new Pair(key, val));
			}
		}

		String signature;
		try {
			signature = getSignature(CONST1 + CONST2, allParams);
		} catch (Exception e) {
			signature = "Signing error " + e.toString();
		}

		return new Pair(SIGNATURE_KEY, signature);
	}

	/**
	 * Code 3, zoom 5, x 10, y 12 gives /tiles/gb/5/10/12.png on the fixed tile host. Note that
	 * zoom comes first in the path, even though it is the last argument. An invalid code falls
	 * back to us.
	 */
	public String getGlobalAreaTileUrl(int countryCode, int x, int y, int zoom)
	{
		return "http://" + TILE_SERVER_HOST + "/tiles/" + getServerSideTwoLetterCode(countryCode).toLowerCase(Locale.ENGLISH)
				+ "/" + zoom + "/" + x + "/" + y + ".png";
	}

	/**
	 * NZL_CODE gives static_html/global_area_gen_nzl.zip on the tile host.
	 */
	public String getTileIntervalHttpUrl(int countryCode)
	{
		String countryName = getServerSideCountryName(countryCode).toLowerCase(Locale.ENGLISH);
		return "http://" + TILE_SERVER_HOST + "/static_html/" + PREFIX_FOR_INTERVAL_FILE + countryName + ".zip";
	}

	public String getDsnToMapKeyUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, DSN_TO_MAP_RESTPATH, null);
	}

	/**
	 * Must be called after every caller field is in params. It signs whatever params holds,
	 * sorting it in place, and then appends sig, so any pair added afterwards would be unsigned.
	 */
	void addCommonParameters(Vector params)
	{
		addParameterIfNotEmpty(params, PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif());
		addParameterIfNotEmpty(params, APP_TYPE_KEY, APP_TYPE_VALUE);

		String deviceMeta = getDeviceMetaStringForExport();
		addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT, deviceMeta);

		String deviceId=""+_deviceId;
		addParameterIfNotEmpty(params, DEVICEID_KEY, deviceId);

		String packageName = AppType.getPackageName();
		addParameterIfNotEmpty(params, PACKAGE_NAME_KEY, packageName);

		String rnd=""+System.currentTimeMillis();
		addParameterIfNotEmpty(params, RAND_KEY, rnd);

		addLocaleParam(params);
		addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);

		String signature;
		try {
			signature = getSignature(CONST1 + CONST2, params);
		} catch (Exception e) {
			signature = "Signing error " + e.toString();
		}
		addParameterIfNotEmpty(params, SIGNATURE_KEY, signature);
	}

	/**
	 * Each DSN and each key becomes its own repeated pair, with empty entries skipped.
	 * addCommonParameters then adds the shared fields and signs the whole list.
	 */
	public Vector getDsnToMapKeyUrlParameters(Vector dsns, Vector keys, String orders)
	{
		Vector params = new Vector();

		if (dsns != null) {
			Enumeration iter = dsns.elements();
			while (iter.hasMoreElements()) {
				String aDsn = (String)iter.nextElement();
				addParameterIfNotEmpty(params, DSN_KEY, aDsn);
			}
		}

		if (keys != null) {
			Enumeration iter = keys.elements();
			while (iter.hasMoreElements()) {
				String aKey = (String)iter.nextElement();
				addParameterIfNotEmpty(params, KEY_KEY, aKey);
			}
		}

		addParameterIfNotEmpty(params, ORDERS_KEY, orders);
		addCommonParameters(params);

		return params;
	}

	/**
	 * Goes to the debug host, not the base host, so setBaseDomain has no effect on it.
	 */
	public String getTestMapListUrl()
	{
		return getStaticFileHttpUrlForDomain(DEBUG_DOMAIN_NAME, TEST_MAPLIST_FILENAME);
	}

	/**
	 * Reuses the map-parts list, including f=map.xml, with states set to null.
	 * getPurchasedSubsHttpUrlBase supplies the different path.
	 */
	public Vector getPurchasedSubsHttpUrlParameters(String resortId, Vector keys, boolean fetchSize, int size, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly)
	{
		return getMapPartsHttpUrlParameters(resortId, keys, fetchSize, size, nextPart, packageName, orders, includeRect, masterOnly, null);
	}

	public String getPurchasedSubsHttpUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, GET_SUBSCRIPTIONS_RESTPATH, null);
	}

	/**
	 * Extra pairs are appended as given. Nothing in this list is signed. The path equals the
	 * static-file path. The URL is printed.
	 */
	public String getRatingParamsHttpUrl(Vector extraParams)
	{
		Vector params = getStaticFileHttpUrlParameters("rparams.txt");

		if (extraParams != null) {
			Enumeration iter = extraParams.elements();
			while (iter.hasMoreElements()) {
				params.addElement((Pair)iter.nextElement());
			}
		}

		String deviceMeta = getDeviceMetaStringForExport();
		addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT, deviceMeta);

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, RATING_PARAMS_RESTPATH, 
				params);

		System.out.println(url);

		return url;
	}

	/**
	 * Uses the legacy device id instead of _deviceId, and leaves it out when empty. The list is
	 * signed through a copy, so sig comes last.
	 */
	private Vector getEquivalentQuadsForLegacyMapsUrlParameters()
	{
		Vector params = new Vector();

		String legacyDeviceId = DeviceContext.getLegacyDeviceId();
		addParameterIfNotEmpty(params, DEVICEID_KEY, legacyDeviceId);

		String packageName = AppType.getPackageName();
		Pair pair = new Pair(PACKAGE_NAME_KEY, packageName);
		params.addElement(pair);

		addLocaleParam(params);

		String rnd=""+System.currentTimeMillis();
		pair = new Pair(RAND_KEY, rnd);
		params.addElement(pair);

		String platformTypeValueUnif = getPlatformTypeValueUnif();
		pair = new Pair(PLATFORM_TYPE_KEY_UNIF, platformTypeValueUnif);
		params.addElement(pair);

		pair = new Pair(PLATFORM_TYPE_KEY_IN_IOS, platformTypeValueUnif);
		params.addElement(pair);

		pair = new Pair(APP_TYPE_KEY, APP_TYPE_VALUE);
		params.addElement(pair);

		addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);

		params.addElement(getSignaturePair(params, null));

		return params;
	}

	public String getEquivalentQuadsForLegacyMapsUrl()
	{
		Vector params = getEquivalentQuadsForLegacyMapsUrlParameters();

		// Builds the URL on the base host, then clears the list.
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, EQUIVALENT_QUADS_RESTPATH, 
				params);
		//For garbage collection
		params.removeAllElements();

		return url;
	}

	public String getAvailableBaseMapSourcesUrl()
	{
		return getStaticFileHttpUrl(SOURCE_LIST_FILE_NAME);
	}

	public String getAvailableHuntLayersHttpUrl()
	{
		return getStaticFileHttpUrl("huntlayers.zip");
	}

	public String getStatesAvailabletoSubscribeHttpUrl()
	{
		return getStaticFileHttpUrl(HUNT_SUBSCR_STATES);
	}

	/**
	 * Any level other than Low or Medium, including GridLevelNone, fetches the high-detail file.
	 */
	public String getGridTileJsonUrl(int gridLevel)
	{
		if (gridLevel == GridLevelLow) {
			return getStaticFileHttpUrl(GRID_FILE_LOW_NAME);
		}
		else if (gridLevel == GridLevelMedium) {
			return getStaticFileHttpUrl(GRID_FILE_MEDIUM_NAME);
		}
		else {
			return getStaticFileHttpUrl(GRID_FILE_HIGH_NAME);
		}
	}

	/**
	 * The public-service host receives only q, limit and the optional location. The app's own
	 * search host also receives the extra flag, the platform under device, and the device id as
	 * session.
	 */
	private String getAutoSuggestSearchUrl(String query, double lon, double lat, boolean usePublicService)
	{
		String host = usePublicService ? "photon.komoot.io" : SEARCH_BASE_DOMAIN;

		Vector params = new Vector();
		params.addElement(new Pair("q", query));
		params.addElement(new Pair("limit", "10"));

		if (!usePublicService) {
			params.addElement(new Pair("blc_bumpwater", "1"));
		}

		// Location is sent only when both coordinates are numbers. If either is NaN, lon, lat and
		// the fixed zoom of 10 are all left out.
		if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
			params.addElement(new Pair("lon", String.valueOf(lon)));
			params.addElement(new Pair("lat", String.valueOf(lat)));
			params.addElement(new Pair(ZOOM_KEY, String.valueOf(10)));
		}

		if (!usePublicService) {
			params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
			String deviceId=""+_deviceId;
			params.addElement(new Pair("session", deviceId));
		}

		return UrlUtil.buildUrl(host, SEARCH_PORT, "/api", params);
	}

	/**
	 * Always passes false, so these requests go to SEARCH_BASE_DOMAIN with the session fields
	 * included.
	 */
	public String getAutoSuggestSearchUrl(String query, double lon, double lat)
	{
		return getAutoSuggestSearchUrl(query, lon, lat, false);
	}

	/**
	 * The tag is prefixed with a colon, so water is sent as :water. The search radius and the
	 * result count are both fixed at 50.
	 */
	private String getReverseQueryUrl(String osmTag, double lon, double lat, boolean usePublicService)
	{
		String host = usePublicService ? "photon.komoot.io" : SEARCH_BASE_DOMAIN;

		Vector params = new Vector();
		String tagValue = ":" + osmTag;
		params.addElement(new Pair("osm_tag", tagValue));
		params.addElement(new Pair("limit", "50"));
		params.addElement(new Pair("radius", "50"));
		params.addElement(new Pair("distance_sort", "true"));

		if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
			params.addElement(new Pair("lon", String.valueOf(lon)));
			params.addElement(new Pair("lat", String.valueOf(lat)));
		}

		if (!usePublicService) {
			params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
			String deviceId=""+_deviceId;
			params.addElement(new Pair("session", deviceId));
		}

		return UrlUtil.buildUrl(host, SEARCH_PORT, "/reverse", params);
	}

	/**
	 * Always passes false, so reverse queries go to SEARCH_BASE_DOMAIN.
	 */
	public String getReverseQueryUrl(String osmTag, double lon, double lat)
	{
		return getReverseQueryUrl(osmTag, lon, lat, false);
	}

	/**
	 * Reports the chosen search result. When info is null, the distance and coordinate fields are
	 * omitted. The session and device pairs are always sent.
	 */
	public String getSelectedSearchItemUrl(String type, int index, String query, SelectedSearchResultInfo info)
	{
		Vector params = new Vector();
		params.addElement(new Pair("type", type));
		params.addElement(new Pair("index", String.valueOf(index)));
		params.addElement(new Pair("query", query));

		if (info != null) {
			params.addElement(new Pair("distance", String.valueOf(info.distance)));
			params.addElement(new Pair("from_lat", String.valueOf(info.from_lat)));
			params.addElement(new Pair("from_lon", String.valueOf(info.from_lon)));
			params.addElement(new Pair("to_lat", String.valueOf(info.to_lat)));
			params.addElement(new Pair("to_lon", String.valueOf(info.to_lon)));
		}

		String deviceId=""+_deviceId;
		params.addElement(new Pair("session", deviceId));
		params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));

		return UrlUtil.buildUrl(SEARCH_BASE_DOMAIN, SEARCH_PORT, "/searchdetail", params);
	}
     
    private static String MARINE_WEATHER_PARTS_RESTPATH = "/stores/get_marine_station/";
	 
	 /**
	  * True exactly for 0 through 42, which covers every index of the three country tables.
	  */
	 public static boolean isValidCountryCode(int countryCode)
	 {
		 return (countryCode >= 0 && countryCode < NUM_COUNTRY_CODES);
	 }

	/**
	 * Both names are used for the same platform value. The device name also collides with
	 * DEVICE_META_KEY_EXPORT, so some requests carry device twice.
	 */
	private static String PLATFORM_TYPE_KEY_UNIF = "platform";
	private static String PLATFORM_TYPE_KEY_IN_IOS = "device";
		
	private static String PLATFORM_TYPE_VALUE_UNIF_ANDROID = "android";
	private static String PLATFORM_TYPE_VALUE_UNIF_BBX = "blackberry";
	private static final String TOP_LEFT_LONGITUDE_KEY = "tllon";
	private static final String TOP_LEFT_LATITUDE_KEY = "tllat";
	private static final String BOTTOM_RIGHT_LONGITUDE_KEY = "brlon";
	private static final String BOTTOM_RIGHT_LATITUDE_KEY = "brlat";

	private static String PREFIX_FOR_INTERVAL_FILE = "global_area_gen_";

	// track export
	private static String EMAIL_ADDR = "emailaddr";
	private static String EMAIL_ONLY = "emailonly";
	private static String MPROPERTY_KEY = "mproperyty";
	private static String MPROPERTY_VALUE_NAUTICAL = "marinemaps";
	private static String BATCHEND = "batchend";
	private static String CONST_M = "m";
	private static String CONST_ZERO = "0";
	private static String CONST_ONE = "1";
	private static String TRACK_SOURCE_KEY = "track_source";
	private static String TRACK_SOURCE_VALUE = "6528743564";
	private static String FORCED_REEXPORT = "forcedreexport";
	private static String EXTENSION_KEY = "extension";
	private static String EXTENSION_VALUE = "gpxgz";
	private static String UUID_KEY = "uuid";
	private static String DEVICE_META_KEY_EXPORT = "device";

	static String DSN_KEY = "dsn";
	static String TEST_MAPLIST_FILENAME = "maplist.txt";
	static String DEBUG_DOMAIN_NAME = "devbox.example";
	static String GET_SUBSCRIPTIONS_RESTPATH = "/stores/get_subscriptions_hunting/";
	private static final String RATING_PARAMS_RESTPATH = "/stores/get_static_file_hunting/";
	static String HUNT_SUBSCR_STATES = "hunt_states.txt";
	String DSN_TO_MAP_RESTPATH = "/stores/hunting_dsn_to_map_id";
	
	/**
	 * Plain holder of the origin and target coordinates and the distance, read only by
	 * getSelectedSearchItemUrl.
	 */
	public static class SelectedSearchResultInfo
	{
		public double from_lat;
		public double from_lon;
		public double to_lat;
		public double to_lon;
		public double distance;
	}
	
	public String getApplicationName()
	{
		return "OutdoorMaps";
	}
	   
	public String getSupportEmail()
	{
		return "help@marine-maps.example";
	}
	 
	public String getWebsite()
	{
		return "http://marine-maps.example";
	}

}
