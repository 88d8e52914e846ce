/*
 * Holds the app's user preferences as one lazily created shared instance. It loads them from an
 * XML options file and a separate persistent map-state file, and writes them back when asked. The
 * constructor and reload both run initFromScratch, which assigns built-in defaults, overlays any
 * values parsed from the options file, and then loads the map state, so a value that is missing or
 * unreadable on disk keeps its default. savePreferences writes the fields as attributes and CDATA
 * child elements of one options element, leaving out many values that equal their defaults. Most
 * other methods format distances, speeds, depths, coordinates, pace and calories as text for the
 * chosen unit indices, or build file paths under the track directory.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.CalorieCalculator;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.MathUtil;
import milator.util.UnitUtil;

public class TrackStorePreferences
{
			
	/* constants */
	private static final double DEFAULT_CRUISING_SPEED = 1.28611; // m/sec.
	/**
	 * Default fuel consumption. savePreferences writes the fc attribute only when the current
	 * value is not exactly equal to this.
	 */
	private static final double DEFAULT_FUEL_CONSUMPTION = 4.0;
	
	/**
	 * Attribute name for the digital-zoom flag. The flag is written as 1 or 0, and only when it
	 * differs from DEFAULT_DIGITAL_ZOOM_VALUE.
	 */
	private static String DIGITAL_ZOOM_KEY = "dz";

	/**
	 * Public scroll bounds for callers; nothing in this class reads them.
	 */
	public static final int MAX_SCROLL = 128;
	public static final int MIN_SCROLL = 4;
	public static final int FLING_SCROLL = 64;

	/*
	 * Depth unit choices feet, metres, fathoms.
	 */
	static String[] _supportedDepthUnits =
	{ "ft", "m", "fathom" };

	/**
	 * Default boundaries in metres for the three depth-shading bands. resetShadingDepthDefaults
	 * copies them back, and savePreferences omits any band that still equals its default.
	 */
	private static final double DEFAULT_SHALLOW_SHADING_DEPTH = 3.0; // m
	private static final double DEFAULT_SAFETY_SHADING_DEPTH = 8.0; // m
	private static final double DEFAULT_DEEP_SHADING_DEPTH = 20.0; // m

	/**
	 * Starting _sizeValue. The sv attribute is saved only together with sp, when _useSizeParam
	 * differs from DEFAULT_USE_SIZE_PARAM.
	 */
	private static final int DEFAULT_SIZE_TO_TRY = 32;

	
	/**
	 * Fallback that getMetric returns for an out-of-range _metric. Because KM_UNIT is 0, an
	 * invalid stored unit reads back as kilometres, while a fresh instance starts at MI_UNIT from
	 * getDefaultDistanceUnit.
	 */
	private static final int DEFAULT_METRIC_UNIT = 0;
	/**
	 * Starting fuel unit index. savePreferences writes fu only when the current unit differs from
	 * this.
	 */
	private static final int DEFAULT_VOLUME_UNIT = 1;

	/**
	 * Starting _shallowDepth in metres. It passes through getDefaultShallowDepth as a float before
	 * it is stored in the double field.
	 */
	private static final double DEFAULT_SHALLOW_DEPTH = 5; // m

	private static boolean DEFAULT_USE_SIZE_PARAM = false;

	/**
	 * An empty email means savePreferences writes no email element. Load falls back to this value
	 * when the element is missing or has no content.
	 */
	private static final String DEFAULT_EMAIL_ADDRESS = "";
	private static final boolean DEFAULT_EXPORT_TO = false;


	/**
	 * persstate.db and mgldir are joined to the track directory; the waypoint file is joined to
	 * the export directory in getWayPointExportFileUrl.
	 */
	private static String PERS_STATE_FILE_NAME = "persstate.db";
	private static String WAYPT_EXPORT_FILE = "waypt.gpx.gz";
	private static String MGL_TOPDIR_NAME = "mgldir";

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	static TrackStorePreferences _singleton;

	/**
	 * Display names indexed by the distance-unit values KM_UNIT 0, MI_UNIT 1 and NM_UNIT 2, so
	 * their order must match those constants.
	 */
	private static String[] _supportedMetrics =
	{ "km (Kilo Metres)", "mi (Miles)", "NM (Nautical Miles)" };
	
	/**
	 * When true, savePreferences writes sp and also the current _sizeValue as sv.
	 */
	boolean _useSizeParam;

	/**
	 * Persisted as negelev. The public accessors that reach it are
	 * setDisableEdgeDistDirectionDisplay and getDisableEdgeDistDirectionDisplay.
	 */
	boolean _handleNegativeElevVals;

	/**
	 * Persisted as the do attribute only when it is nonzero.
	 */
	double _depthOffset = 0.0;
	boolean _backLitOnAllowed;
	boolean _courseUpDisabled;
	boolean _disableRealtimeTrackOverlay;

	
	/**
	 * savePreferences never writes this field, so every initFromScratch resets it to false.
	 */
	boolean _productExpired;

	int _sizeValue;
	/**
	 * Persisted as interval on every save. Load parses it with Short.parseShort outside any inner
	 * try, so a value outside the short range ends the rest of the parse.
	 */
	private short _interval;
	
	// Movement sensitivity.
	int _movementSensitivity;
	
	/**
	 * Coordinate display format, compared against UnitUtil.DEGREES, DEGREES_MIN_SEC and
	 * DEGREES_MIN; any other value formats like plain degrees.
	 */
	int _coordinatesType;
	/**
	 * Index into _supportedMetrics. setMetric rejects values outside 0 to 2, but load assigns the
	 * parsed kph value unchecked, so getMetric checks the range when it reads.
	 */
	private int _metric;
	/**
	 * Depth unit index: 0 feet, 1 metres, 2 fathoms. Load assigns it unchecked, getDepthUnit
	 * checks the range, and getDepth and getDepthUnitName read it raw.
	 */
	private int _depthUnit;
	private int _fuelUnit = DEFAULT_VOLUME_UNIT;
	/**
	 * Body weight fed to the calorie calculation. getCaloriesBurned treats it as pounds unless the
	 * distance unit is kilometres.
	 */
	private double _weight;
	/**
	 * Activity type passed as the last argument to CalorieCalculator.getCaloriesBurned; saved as
	 * type.
	 */
	private int _milatorType;
	/**
	 * Saved as sd and read back on load. Only the private accessors touch it.
	 */
	private double _shallowDepth;
	boolean _exportToFile;
	/**
	 * Cached result of getExportDirectory. Null means it has not been resolved yet, or the last
	 * attempt to create the directory failed.
	 */
	String _exportDirectory;
	String _emailAddress;
	/**
	 * Base directory for most paths built here. It is set from DeviceContext.getTopDirectory on
	 * every init and is not persisted.
	 */
	String _trackDirectory;

	/**
	 * Unit count shared by distance and depth units. The setters, getters and getNumDepthUnits use
	 * it as the exclusive upper bound.
	 */
	private static final int NUM_SUPPORTED_UNITS = 3;
	
	/**
	 * rparams.db is joined to the base directory; TrkExports is joined to the external storage
	 * root.
	 */
	private static final String RPARAMS_FILE_NAME = "rparams.db";
	private static final String EXPORTED_TRACKS = "TrkExports";

	// XML tag.
	private static final String BASEMAPKEY_TAG = "bsk";
	// XML attributes for options.
	private static final String NMEA_LINK_TYPE_KEY = "nl";
	/**
	 * Attribute names on the options element. Renaming one orphans values saved under the old
	 * name, which load then treats as absent and replaces with defaults.
	 */
	private static final String DEPTH_UNIT_KEY = "du";
	private static final String SHALLOW_DEPTH_KEY = "sd";
	private static final String VOICE_PROMPTS_KEY = "vp";
	
	// Map Netowkr mode key.
	private static final String MAP_NETWORK_MODE_KEY = "mnm";
	
	/**
	 * The fuel unit, cruising speed and fuel consumption attributes are written only when their
	 * values differ from the defaults.
	 */
	private static final String FUEL_UNIT_KEY = "fu";
	private static final String CRUISING_SPEED_KEY = "cs";
	private static final String FUEL_CONSUMPTION_KEY = "fc";
			
	// boolean flags bit positions.
	private static final int USING_LITEVER_SPLASH_SCREEN = 1;
	/**
	 * This and the other masks are distinct powers of two, so each occupies its own bit in
	 * _boolFlags and can be tested with getBooleanFlag.
	 */
	private static final int CUSTOM_DEPTH_SHADING_ENABLED = 2;

	private static final int DISABLE_ELEVATION_CONTOURS = 4;
	private static final int MAPCENTER_OBJECT_QUERY_DISABLED = 8;
	private static final int OBJECT_QUERY_HIGHLIGHT_ALL_OBJECTS = 16;
	private static final int USE_HTTP_URLS = 32;
	private static final boolean HTTPS_FLOW_IS_ENABLED = true;
	
	/**
	 * AIS_HOST_KEY names a child element that holds the host in CDATA, while the port and
	 * lost-threshold keys are attributes.
	 */
	private static final String AIS_HOST_KEY = "ah";
	private static final String AIS_LOST_THRESHOLD_KEY = "al";
	private static final String AIS_PORT_KEY = "ap";

	/**
	 * An empty host name means no ah element is saved, and a port of -1 means the ap attribute is
	 * left out.
	 */
	private static final String DEFAULT_AIS_HOST_NAME = "";
	private static final int DEFAULT_AIS_PORT = -1;
	private static final double DEFAULT_AIS_LOST_THRESHOLD = 5.0;

	/**
	 * Keys for the depth offset and geolocator provider attributes; each is written only when its
	 * value differs from zero, the default.
	 */
	private static final String DEPTH_OFFSET_KEY = "do";
	private static final String GEO_LOCATOR_PROVIDER_TYPE_KEY = "gt";

	/**
	 * Both defaults are zero, and savePreferences skips the matching attribute while the field is
	 * still zero.
	 */
	private static final int DEFAULT_GEOLOCATOR_PROVIDER = 0;
	private static final int DEFAULT_NMEA_LINK_TYPE = 0;

	/**
	 * Digital zoom starts enabled, so only false produces a dz attribute.
	 */
	private static boolean DEFAULT_DIGITAL_ZOOM_VALUE = true;
	private static final double DEFAULT_DEPTH_OFFSET = 0;

	/**
	 * Attribute names for the three shading boundaries, each written only when its value differs
	 * from the matching default.
	 */
	private static final String SHALLOW_SHADING_DEPTH_KEY = "sdsh";
	private static final String SAFETY_SHADING_DEPTH_KEY = "sfsh";
	private static final String DEEP_SHADING_DEPTH_KEY = "dpsh";


	/**
	 * Construction reads both files from disk. Callers normally go through getInstance so this
	 * happens once.
	 */
	public TrackStorePreferences()
	{
		initFromScratch();
	}

	public void setInterval(short interval)
	{
		_interval = interval;
	}

	public short getInterval()
	{
		return _interval;
	}

	public void setTosAccepted(boolean tosAccepted)
	{
		_tosAccepted = tosAccepted;
	}

	public boolean getTosAccepted()
	{
		return _tosAccepted;
	}

	public void setUseSizeParam(boolean useSizeParam)
	{
		_useSizeParam = useSizeParam;
	}

	public boolean getUseSizeParam()
	{
		return _useSizeParam;
	}

	public void setSizeValue(int sizeValue)
	{
		_sizeValue = sizeValue;
	}

	public int getSizeValue()
	{
		return _sizeValue;
	}


	/**
	 * Private backing accessors for the negelev field; the public edge-distance methods below are
	 * their only callers.
	 */
	private void setHandleNegativeElevVals(boolean handleNegativeElevations)
	{
		_handleNegativeElevVals = handleNegativeElevations;
	}

	private boolean getHandleNegativeElevVals()
	{
		return _handleNegativeElevVals;
	}
	
	/**
	 * Stores into the negelev field, so this setting and getDrawEdgeDistAndDirection share one
	 * value.
	 */
	public void setDisableEdgeDistDirectionDisplay(boolean handle)
	{
		setHandleNegativeElevVals(handle);
	}
	
	public boolean getDisableEdgeDistDirectionDisplay()
	{
		return getHandleNegativeElevVals();
	}

	/**
	 * Inverse view of the same flag. It returns true when the edge display is not disabled, which
	 * is the fresh state because negelev starts false.
	 */
	public boolean getDrawEdgeDistAndDirection()
	{
		return !getDisableEdgeDistDirectionDisplay();
	}
	
	/**
	 * Saved as statsexport 1 or 0 on every save.
	 */
	public void setDisableStatsExport(boolean disable)
	{
		_disableStatsExport = disable;
	}

	public boolean getDisableStatsExport()
	{
		return _disableStatsExport; 
	}

	/**
	 * Controls whether getAltitude and getLocationString include altitude. Saved as showvert on
	 * every save.
	 */
	public void setShowVertical(boolean showVertical)
	{
		_showVertical = showVertical;
	}

	public boolean getShowVertical()
	{
		return _showVertical;
	}

	public void setLifeLongSummary(boolean lifeLongSummary)
	{
		_lifeLongSummary = lifeLongSummary;
	}

	public boolean getLifeLongSummary()
	{
		return _lifeLongSummary;
	}

	/**
	 * Writes the same _lifeLongSummary field as setLifeLongSummary, so enabling debug options also
	 * turns on the lifelong setting, and both persist as the lifelong attribute.
	 */
	public void setEnableDebugOpts(boolean enabled)
	{
		_lifeLongSummary = enabled;
	}

	/**
	 * Reads _lifeLongSummary, the same value getLifeLongSummary returns.
	 */
	public boolean getEnableDebugOpts()
	{
		return _lifeLongSummary;
	}
	
	public void setDigitalZoom(boolean digitalZoom)
	{
		_digitalZoom = digitalZoom;
	}

	public boolean getDigitalZoom()
	{
		return _digitalZoom;
	}

	public boolean getShowLatLon()
	{
		return _showLatLon;
	}
	
	public void setShowLatLon(boolean showLatLon)
	{
		_showLatLon = showLatLon;
	}

	public boolean getBackLitOnAllowed()
	{
		return _backLitOnAllowed;
	}

	public void setBackLitOnAllowed(boolean backLitOnAllowed)
	{
		_backLitOnAllowed = backLitOnAllowed;
	}
	
	
	public boolean getCourseUpDisabled()
	{
		return _courseUpDisabled;
	}
	
	public void setCourseUpDisabled(boolean courseUpDisabled)
	{
		_courseUpDisabled = courseUpDisabled;
	}
	
	
	public boolean getDisableRealtimeTrackOverlay()
	{
		return _disableRealtimeTrackOverlay;
	}
	
	
	public void setDisableRealtimeTrackOverlay(boolean disableRealtimeTrackOverlay)
	{
		_disableRealtimeTrackOverlay = disableRealtimeTrackOverlay;
	}

	/**
	 * Not persisted, so the value lasts only until the next reload.
	 */
	public void setProductExpired(boolean productExpired)
	{
		_productExpired = productExpired;
	}

	public boolean getProductExpired()
	{
		return _productExpired;
	}


	
	/**
	 * Saved as uploadproxy 1 or 0 on every save.
	 */
	public void setDisableUploadProxy(boolean disableUploadProxy)
	{
		_disableUploadProxy = disableUploadProxy;
	}

	public boolean getDisableUploadProxy()
	{
		return _disableUploadProxy;
	}

	/**
	 * Private accessors for _bearingToCenter, which the public zoom-control methods reuse.
	 */
	private void setBearingToCenter(boolean bearingToCenter)
	{
		_bearingToCenter = bearingToCenter;
	}

	private boolean getBearingToCenter()
	{
		return _bearingToCenter;
	}
		
	/**
	 * Zoom-control visibility is stored in _bearingToCenter and persisted as bc only when true.
	 */
	public void setZoomControls(boolean showZoomControls)
	{
		setBearingToCenter(showZoomControls);
	}

	public boolean getZoomControls()
	{
		return getBearingToCenter();
	}
	
	
	/**
	 * Order matters. Defaults are assigned first so setPreferencesFromFile overwrites only the
	 * values present in the file, and the map state loads last. _voicePromptsEnabled is not
	 * assigned here, so on reload it keeps its current value unless the file holds vp.
	 */
	private void initFromScratch()
	{
		// Every path method builds on this directory, so DeviceContext must be able to supply it
		// before the first getInstance call.
		_trackDirectory = DeviceContext.getTopDirectory();

		_metric = getDefaultDistanceUnit();
		_depthUnit = getDefaultDepthUnit();
		_shallowDepth = getDefaultShallowDepth();

		// The weight of 70 is in the unit implied by the current distance unit, which starts as
		// miles, so getCaloriesBurned reads it as pounds until the user switches to kilometres.
		_milatorType = 0;
		_weight = 70;
		_tosAccepted = false;
		_interval = 1;
		// Clearing the cache makes getExportDirectory resolve the storage path again after a
		// reload.
		_exportDirectory = null;
		_emailAddress = TrackStorePreferences.DEFAULT_EMAIL_ADDRESS;
		_exportToFile = TrackStorePreferences.DEFAULT_EXPORT_TO;

		_useSizeParam = DEFAULT_USE_SIZE_PARAM;
		_sizeValue = TrackStorePreferences.DEFAULT_SIZE_TO_TRY;
		_handleNegativeElevVals = false;

		_productExpired = false;
		_disableStatsExport = false;
		_disableUploadProxy = false;
		_showVertical = false;
		_lifeLongSummary = false;
		
		_digitalZoom = DEFAULT_DIGITAL_ZOOM_VALUE;
		_showLatLon = false;
		_backLitOnAllowed = true;
		_courseUpDisabled = false;
		_disableRealtimeTrackOverlay = false;
		// -1 marks the unset state; savePreferences writes move only for other values.
		_movementSensitivity = -1;
		
		_coordinatesType = UnitUtil.DEGREES;
		_bearingToCenter = false;

		_geolocatorProvider = DEFAULT_GEOLOCATOR_PROVIDER;
		
		// Clears all bit flags, including USE_HTTP_URLS, which has no setter call there but is
		// still zeroed by the first assignment.
		setDefaultBoolFlags();
		_aisHostName = DEFAULT_AIS_HOST_NAME;
		_aisPort = DEFAULT_AIS_PORT;
		_aisLostThreshold = DEFAULT_AIS_LOST_THRESHOLD;
		
		_nmeaLinkType = DEFAULT_NMEA_LINK_TYPE;
		_depthOffset = TrackStorePreferences.DEFAULT_DEPTH_OFFSET;
		
		_baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
		
		// setDefaultBoolFlags has already reset these through setCustomDepthShadingEnabled(false);
		// this call sets the same three values again.
		resetShadingDepthDefaults();
		
		_fuelUnit = DEFAULT_VOLUME_UNIT;
		_cruisingSpeed = DEFAULT_CRUISING_SPEED;
		_fuelConsumption = DEFAULT_FUEL_CONSUMPTION;
		
		_mapNetworkMode = 0;
		
		// Runs after all defaults so file values override them. If the parse stops early, every
		// later field keeps the value assigned above.
		setPreferencesFromFile();
		loadPersistentStateFromFile();
		
	}
	
	/**
	 * True only when Android reports an external storage directory and its state equals
	 * MEDIA_MOUNTED. getExportDirectory checks this before creating the export folder.
	 */
	private static boolean getSdCardExists()
	{
		if (android.os.Environment.getExternalStorageDirectory() != null &&
        	android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Re-runs full initialisation on this instance, discarding unsaved changes and re-reading both
	 * files.
	 */
	public void reload()
	{
		initFromScratch();
	}

	/**
	 * Creates the single shared instance on the first call and returns that same object on later
	 * calls.
	 */
	public static TrackStorePreferences getInstance()
	{
		if (_singleton == null)
		{
			_singleton = new TrackStorePreferences();
		}

		return _singleton;
	}

	public String[] getSupportedMetrics()
	{
		return _supportedMetrics;
	}

	public void setTrackDirectory(String trackDirectory)
	{
		_trackDirectory = trackDirectory;
	}

	public String getTrackDirectory()
	{
		return _trackDirectory;
	}
	
	/**
	 * Returns the raw directory string, the same as getTrackDirectory. The path helpers below add
	 * a trailing slash when it is missing.
	 */
	public String getTrackDirectoryUrl()
	{
		return _trackDirectory;
	}

	public String getBaseDirUrl()
	{
		return getTrackDirectoryUrl();
	}
	
	/**
	 * Adds a slash only when it is missing: tracks becomes tracks/test.ser, and tracks/ also
	 * becomes tracks/test.ser.
	 */
	public String getTestSerializeFileUrl()
	{
		String targetDirectory = getTrackDirectoryUrl();

		String testFileName = "test.ser";
		if (!targetDirectory.endsWith("/"))
		{
			targetDirectory = targetDirectory + "/";
		}

		testFileName = targetDirectory + testFileName;
		return testFileName;
	}

	/**
	 * Same slash handling as getTestSerializeFileUrl, for run.ser.
	 */
	public String getTestSerializeRunFileUrl()
	{
		String targetDirectory = getTrackDirectoryUrl();

		String testFileName = "run.ser";
		if (!targetDirectory.endsWith("/"))
		{
			targetDirectory = targetDirectory + "/";
		}

		testFileName = targetDirectory + testFileName;
		return testFileName;
	}


	/**
	 * Same slash handling, for the temporary gzip track file.
	 */
	public String getTmpGzipFileUrl()
	{
		String targetDirectory = getTrackDirectoryUrl();

		String tmpFileName = "track.gpx.gz";
		if (!targetDirectory.endsWith("/"))
		{
			targetDirectory = targetDirectory + "/";
		}

		tmpFileName = targetDirectory + tmpFileName;
		return tmpFileName;
	}

	
	/**
	 * Same slash handling, for the temporary gzip stats file.
	 */
	public String getTmpStatsFileUrl()
	{
		String targetDirectory = getTrackDirectoryUrl();

		String tmpFileName = "stats.gpx.gz";
		if (!targetDirectory.endsWith("/"))
		{
			targetDirectory = targetDirectory + "/";
		}

		tmpFileName = targetDirectory + tmpFileName;
		return tmpFileName;
	}

	private String getOptionsFileUrl()
	{
		return DeviceContext.getOptionsFileUrl();
	}

	
    
	/**
	 * The attributes kph, du, sd, mnm, weight, type, tos, boolflags, negelev, statsexport,
	 * showvert, uploadproxy and interval are written on every call. Most others are written only
	 * when they differ from their defaults, which works because load keeps the default for any
	 * absent attribute. Any exception from the file write is swallowed, so callers get no sign of
	 * failure.
	 */
	public void savePreferences()
	{		
		StringBuffer buffer = new StringBuffer();

		// Attribute values are inserted without XML escaping. Numbers and 0/1 flags need none, and
		// free text goes into CDATA sections after the start tag.
		buffer.append("<options ");
		// The distance unit index is stored under the attribute name kph.
		buffer.append(" kph=\"" + _metric + "\"");
		buffer.append(" " + TrackStorePreferences.DEPTH_UNIT_KEY + "=\"" + _depthUnit + "\"");
		buffer.append(" " + TrackStorePreferences.SHALLOW_DEPTH_KEY + "=\"" + _shallowDepth + "\"");
		
		buffer.append(" " + TrackStorePreferences.MAP_NETWORK_MODE_KEY + "=\"" + _mapNetworkMode + "\"");
		
		buffer.append(" weight=\"" + _weight + "\"");
		buffer.append(" type=\"" + _milatorType + "\"");
		// tos is written on every save because setPreferencesFromFile parses it without a guard.
		buffer.append(" tos=\"" + (_tosAccepted ? "1" : "0") + "\"");
		// All bit-mask flags travel as one decimal integer. For example, custom shading plus
		// disabled contours gives 2 | 4 = 6.
		buffer.append(" boolflags=\"" + _boolFlags + "\"");

		if (_geolocatorProvider != DEFAULT_GEOLOCATOR_PROVIDER)
		{
			buffer.append(" " + TrackStorePreferences.GEO_LOCATOR_PROVIDER_TYPE_KEY + "=\"" + _geolocatorProvider + "\"");
		}
		
		if (_fuelUnit != DEFAULT_VOLUME_UNIT)
		{
			buffer.append(" " + TrackStorePreferences.FUEL_UNIT_KEY + "=\"" + _fuelUnit + "\"");
		}
		
		// Exact double comparison, so any value other than exactly the default is written.
		if (_cruisingSpeed != DEFAULT_CRUISING_SPEED)
		{
			buffer.append(" " + TrackStorePreferences.CRUISING_SPEED_KEY + "=\"" + _cruisingSpeed + "\"");
		}

		if (_fuelConsumption != DEFAULT_FUEL_CONSUMPTION)
		{
			buffer.append(" " + TrackStorePreferences.FUEL_CONSUMPTION_KEY + "=\"" + _fuelConsumption + "\"");
		}

		buffer.append(" negelev=\"" + (_handleNegativeElevVals ? "1" : "0") + "\"");
		buffer.append(" statsexport=\"" + (_disableStatsExport ? "1" : "0") + "\"");
		buffer.append(" showvert=\"" + (_showVertical ? "1" : "0") + "\"");
		
		if (_aisPort != DEFAULT_AIS_PORT)
		{
			buffer.append(" " + TrackStorePreferences.AIS_PORT_KEY + "=\"" + _aisPort  + "\"");
		}
		
		if (_aisLostThreshold != DEFAULT_AIS_LOST_THRESHOLD)
		{
			buffer.append(" " + TrackStorePreferences.AIS_LOST_THRESHOLD_KEY + "=\"" + _aisLostThreshold  + "\"");
		}
		
		if (_depthOffset != DEFAULT_DEPTH_OFFSET)
		{
			buffer.append(" " + TrackStorePreferences.DEPTH_OFFSET_KEY + "=\"" + _depthOffset  + "\"");
		}

		if (_shallowShadingDepth != DEFAULT_SHALLOW_SHADING_DEPTH)
		{
			buffer.append(" " + TrackStorePreferences.SHALLOW_SHADING_DEPTH_KEY + "=\"" + _shallowShadingDepth  + "\"");
		}
		
		if (_safetyShadingDepth != DEFAULT_SAFETY_SHADING_DEPTH)
		{
			buffer.append(" " + TrackStorePreferences.SAFETY_SHADING_DEPTH_KEY + "=\"" + _safetyShadingDepth  + "\"");
		}
		
		if (_deepShadingDepth != DEFAULT_DEEP_SHADING_DEPTH)
		{
			buffer.append(" " + TrackStorePreferences.DEEP_SHADING_DEPTH_KEY + "=\"" + _deepShadingDepth  + "\"");
		}
		
		
		if (_nmeaLinkType != DEFAULT_NMEA_LINK_TYPE)
		{
			buffer.append(" " + TrackStorePreferences.NMEA_LINK_TYPE_KEY + "=\"" + _nmeaLinkType  + "\"");
		}
		
		
		
			/* This attribute is persisted only if it differs from the
			 * default value lifeLongSummary = false. */
		if (_lifeLongSummary)
		{
			buffer.append(" lifelong=\"" + (_lifeLongSummary ? "1" : "0") + "\"");
		}
		
		/* This attribute is persisted only if it differs from the
		 * default value. */
		if (_digitalZoom != TrackStorePreferences.DEFAULT_DIGITAL_ZOOM_VALUE)
		{
			buffer.append(" " + TrackStorePreferences.DIGITAL_ZOOM_KEY + "=\"" + (_digitalZoom ? "1" : "0") + "\"");
		}

		/* This attribute is persisted only if it differs from the
		 * default value. */
		if (!_voicePromptsEnabled)
		{
			buffer.append(" " + TrackStorePreferences.VOICE_PROMPTS_KEY + "=\"" + (_voicePromptsEnabled ? "1" : "0") + "\"");
		}

		/* The below attributes are persisted only if it differs from the
		 * default value. */
		if (_showLatLon)
		{
			buffer.append(" sl=\"" + (_showLatLon ? "1" : "0") + "\"");
		}
		// Backlight is allowed by default, so only the false case is written, as bl=0.
		if (!_backLitOnAllowed)
		{
			buffer.append(" bl=\"" + (_backLitOnAllowed ? "1" : "0") + "\"");
		}
		if (_courseUpDisabled)
		{
			buffer.append(" cd=\"" + (_courseUpDisabled ? "1" : "0") + "\"");
		}
		
		if (_disableRealtimeTrackOverlay)
		{
			buffer.append(" rt=\"" + (_disableRealtimeTrackOverlay ? "1" : "0") + "\"");
		}

		if (_bearingToCenter)
		{
			buffer.append(" bc=\"" + (_bearingToCenter ? "1" : "0") + "\"");
		}
		buffer.append(" uploadproxy=\"" + (_disableUploadProxy ? "1" : "0" ) + "\"");

		buffer.append(" interval=\"" + _interval + "\"");
		if (_exportToFile != DEFAULT_EXPORT_TO)
		{
			buffer.append(" exportfile=\"" + (_exportToFile ? "1" : "0") + "\"");
		}
		// sp and sv travel together. While _useSizeParam is at its default, a custom _sizeValue is
		// not saved.
		if (_useSizeParam != DEFAULT_USE_SIZE_PARAM)
		{
			buffer.append(" sp=\"" + (_useSizeParam ? "1" : "0") + "\"");
			buffer.append(" sv=\"" + _sizeValue + "\"");
		}

		if (_movementSensitivity != -1)
		{
			buffer.append(" move=\"" + _movementSensitivity + "\"");
		}

		if (_coordinatesType != UnitUtil.DEGREES)
		{
			buffer.append(" coords=\"" + _coordinatesType + "\"");
		}



		// Closes the start tag; the optional child elements follow.
		buffer.append(" >");

		// The email, AIS host and base-map key go inside CDATA, so characters such as < and & need
		// no escaping.
		if (!_emailAddress.equals(""))
		{
			buffer.append("<email><![CDATA["
					+ _emailAddress
					+ "]]></email>");
		}		
		
		if (_aisHostName != null && !_aisHostName.equals(""))
		{
			buffer.append("<" + TrackStorePreferences.AIS_HOST_KEY + "><![CDATA["
						+ _aisHostName
						+ "]]></" + TrackStorePreferences.AIS_HOST_KEY + ">");
		}		
		
		// The base-map key is left out when it is null, empty or equal to
		// DEFAULT_BASEMAP_SOURCEKEY, and load restores that default when the element is absent.
		if (_baseMapSourceKey != null && !_baseMapSourceKey.equals(DEFAULT_BASEMAP_SOURCEKEY)
				&& !_baseMapSourceKey.equals(""))
		{
			buffer.append("<" + TrackStorePreferences.BASEMAPKEY_TAG + "><![CDATA["
						+ _baseMapSourceKey
						+ "]]></" + TrackStorePreferences.BASEMAPKEY_TAG + ">");
		}
		
		buffer.append("</options>");

		String str = buffer.toString();

		try
		{
			FileUtil.writeStringToFile(getOptionsFileUrl(), str);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * A null read leaves every default in place. getAttribute returns an empty string for a
	 * missing attribute, which is why each optional value is checked against empty before parsing,
	 * and each guarded parse has its own catch so a bad value keeps only that field's default.
	 */
	private void setPreferencesFromFile()
	{
		String str = FileUtil.readStringFromFile(getOptionsFileUrl());
		if (str != null)
		{
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Encodes the string as UTF-8 bytes because the DOM parser reads from a byte
				// stream.
				InputStream instr = new ByteArrayInputStream(str
						.getBytes("UTF-8"));
				Document doc = db.parse(instr);
				Element docElement = doc.getDocumentElement();
				docElement.normalize();

				String metric = docElement.getAttribute("kph");
				String boolFlags = docElement.getAttribute("boolflags");
				String depthUnitStr = docElement.getAttribute(TrackStorePreferences.DEPTH_UNIT_KEY);

				String shallowDepthStr = docElement.getAttribute(TrackStorePreferences.SHALLOW_DEPTH_KEY);

				String weightStr = docElement.getAttribute("weight");
				String type = docElement.getAttribute("type");
				String interval = docElement.getAttribute("interval");
				String tosAccepted = docElement.getAttribute("tos");
				
				
				String exportfile = docElement.getAttribute("exportfile");
				String sizeParam = docElement.getAttribute("sp");
				String sizeValue = docElement.getAttribute("sv");
				String handleNegativeElevations = docElement
						.getAttribute("negelev");
				String disableStatsExportStr = docElement.getAttribute("statsexport");
				
				String showVertical = docElement.getAttribute("showvert");
				String lifeLongNumbers = docElement
						.getAttribute("lifelong");
				String disableUploadProxy = docElement
						.getAttribute("uploadproxy");

				String movementSensitivity = docElement.getAttribute("move");
				String coordinatesType = docElement.getAttribute("coords");
				String digitalZoom = docElement.getAttribute(TrackStorePreferences.DIGITAL_ZOOM_KEY);
				String showVoicePrompts = docElement.getAttribute(TrackStorePreferences.VOICE_PROMPTS_KEY);

				String courseOffFlag = docElement.getAttribute("cd");
				String disableRealtimeTrackOverlayFlag = docElement.getAttribute("rt");
				String showLatLonFlag = docElement.getAttribute("sl");
				String bckLitFlag = docElement.getAttribute("bl");
				String bearingToCenterFlag = docElement.getAttribute("bc");

				String aisPort = docElement.getAttribute(TrackStorePreferences.AIS_PORT_KEY);
				String aisLostThresholdStr = docElement.getAttribute(TrackStorePreferences.AIS_LOST_THRESHOLD_KEY);
				String nmeaLinkType = docElement.getAttribute(TrackStorePreferences.NMEA_LINK_TYPE_KEY);
				String geoLocatorProviderType = docElement.getAttribute(TrackStorePreferences.GEO_LOCATOR_PROVIDER_TYPE_KEY);
				
				String depthOffsetStr = docElement.getAttribute(TrackStorePreferences.DEPTH_OFFSET_KEY);
				
				String shallowShadingDepthStr = docElement.getAttribute(TrackStorePreferences.SHALLOW_SHADING_DEPTH_KEY);
				String safetyShadingDepthStr = docElement.getAttribute(TrackStorePreferences.SAFETY_SHADING_DEPTH_KEY);
				String deepShadingDepthStr = docElement.getAttribute(TrackStorePreferences.DEEP_SHADING_DEPTH_KEY);
				
				String fuelUnitStr = docElement.getAttribute(TrackStorePreferences.FUEL_UNIT_KEY);
				String cruisingSpeedStr = docElement.getAttribute(TrackStorePreferences.CRUISING_SPEED_KEY);
				String fuelConsumptionStr = docElement.getAttribute(TrackStorePreferences.FUEL_CONSUMPTION_KEY);
				String mapNetworkModeStr = docElement.getAttribute(TrackStorePreferences.MAP_NETWORK_MODE_KEY);
								
				// Unguarded: if tos is missing or not an integer, parseInt throws, the outer catch
				// ends the method, and every field assigned after this line keeps its default.
				_tosAccepted = (Integer.parseInt(tosAccepted, 10) > 0);

				if (boolFlags != null && !boolFlags.equals(""))
				{
					try
					{
						// Replaces every bit at once. A stored 6 sets custom shading and disabled
						// contours and clears the splash, query and http bits.
						_boolFlags = Integer.parseInt(boolFlags, 10);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (aisPort != null && !aisPort.equals(""))
				{
					try
					{
						_aisPort = Integer.parseInt(aisPort, 10);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (aisLostThresholdStr != null && !aisLostThresholdStr.equals(""))
				{
					try
					{
						_aisLostThreshold = Double.parseDouble(aisLostThresholdStr);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (depthOffsetStr != null && !depthOffsetStr.equals(""))
				{
					try
					{
						_depthOffset = Double.parseDouble(depthOffsetStr);
					}
					catch (Exception ex)
					{
					}
				}
				
				if (nmeaLinkType != null && !nmeaLinkType.equals(""))
				{
					try
					{
						_nmeaLinkType = Integer.parseInt(nmeaLinkType);
					}
					catch (Exception ex)
					{
					}
				}
				
				if (metric != null && !metric.equals(""))
				{
					// Has no try of its own, so a non-numeric kph ends the remaining parse through
					// the outer catch. Out-of-range numbers are accepted here and masked later by
					// getMetric.
					_metric = Integer.parseInt(metric, 10);
				}
				
				if (geoLocatorProviderType != null && !geoLocatorProviderType.equals(""))
				{
					try
					{
						_geolocatorProvider = Integer.parseInt(geoLocatorProviderType, 10);
					}
					catch (Exception ex)
					{						
					}
				}
				
				if (depthUnitStr != null && !depthUnitStr.equals(""))
				{
					try
					{
						_depthUnit = Integer.parseInt(depthUnitStr, 10);
					}
					catch (Exception ex)
					{
						
					}
				}

				if (shallowDepthStr != null && !shallowDepthStr.equals(""))
				{
					try
					{
						_shallowDepth = Double.parseDouble(shallowDepthStr);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (shallowShadingDepthStr != null && !shallowShadingDepthStr.equals(""))
				{
					try
					{
						_shallowShadingDepth = Double.parseDouble(shallowShadingDepthStr);
					}
					catch (Exception ex)
					{
					}
				}

				if (safetyShadingDepthStr != null && !safetyShadingDepthStr.equals(""))
				{
					try
					{
						_safetyShadingDepth = Double.parseDouble(safetyShadingDepthStr);
					}
					catch (Exception ex)
					{
					}
				}

				if (deepShadingDepthStr != null && !deepShadingDepthStr.equals(""))
				{
					try
					{
						_deepShadingDepth = Double.parseDouble(deepShadingDepthStr);
					}
					catch (Exception ex)
					{
					}
				}

				
				
				// weight and type are parsed unguarded as well. A missing or malformed value stops
				// the parse here, leaving interval and every field after it at its default.
				_weight = Double.parseDouble(weightStr);
				_milatorType = Integer.parseInt(type, 10);
				if (interval != null && !interval.equals(""))
				{
					_interval = Short.parseShort(interval, 10);
				}
				if (exportfile != null && !exportfile.equals(""))
				{
					// Any positive number enables export to file; 0 or a negative value disables
					// it.
					_exportToFile = (Short.parseShort(exportfile, 10) > 0);
				}
				if (handleNegativeElevations != null
						&& !handleNegativeElevations.equals(""))
				{
					try
					{
						// Any positive integer counts as true, and zero or a negative number as
						// false, matching the 1 or 0 that savePreferences writes. The flag parses
						// below follow the same rule.
						_handleNegativeElevVals = Integer
								.parseInt(handleNegativeElevations, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				if (disableStatsExportStr != null
						&& !disableStatsExportStr.equals(""))
				{
					try
					{
						_disableStatsExport = Integer
								.parseInt(disableStatsExportStr, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				if (showVertical != null
						&& !showVertical.equals(""))
				{
					try
					{
						_showVertical = Integer
								.parseInt(showVertical, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}

				if (lifeLongNumbers != null
						&& !lifeLongNumbers.equals(""))
				{
					try
					{
						_lifeLongSummary = Integer
								.parseInt(lifeLongNumbers, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (digitalZoom != null
						&& !digitalZoom.equals(""))
				{
					try
					{
						_digitalZoom = Integer
								.parseInt(digitalZoom, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (showVoicePrompts != null
						&& !showVoicePrompts.equals(""))
				{
					try
					{
						// Because savePreferences writes vp only as 0, a saved file can only turn
						// voice prompts off here.
						_voicePromptsEnabled = Integer
								.parseInt(showVoicePrompts, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}

				if (courseOffFlag != null
						&& !courseOffFlag.equals(""))
				{
					try
					{
						_courseUpDisabled = Integer
								.parseInt(courseOffFlag, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (disableRealtimeTrackOverlayFlag != null
						&& !disableRealtimeTrackOverlayFlag.equals(""))
				{
					try
					{
						_disableRealtimeTrackOverlay= Integer
								.parseInt(disableRealtimeTrackOverlayFlag, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}

				if (showLatLonFlag != null
						&& !showLatLonFlag.equals(""))
				{
					try
					{
						_showLatLon = Integer
								.parseInt(showLatLonFlag, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (bckLitFlag != null
						&& !bckLitFlag.equals(""))
				{
					try
					{
						_backLitOnAllowed = Integer
								.parseInt(bckLitFlag, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (bearingToCenterFlag != null
						&& !bearingToCenterFlag.equals(""))
				{
					try
					{
						_bearingToCenter = Integer
								.parseInt(bearingToCenterFlag, 10) > 0;
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (disableUploadProxy != null && !disableUploadProxy.equals(""))
				{
					try
					{
						_disableUploadProxy = Integer.parseInt(disableUploadProxy, 10) > 0;
					}
					catch (Exception ex)
					{						
					}
				}				
				


				if (sizeParam != null && !sizeParam.equals(""))
				{
					try
					{
						_useSizeParam = Integer.parseInt(sizeParam, 10) > 0;
					}
					catch (Exception ex)
					{
						// _useSizeParam remains at its default value.
					}
				}
				if (sizeValue != null && !sizeValue.equals(""))
				{
					try
					{
						_sizeValue = Integer.parseInt(sizeValue, 10);
					}
					catch (Exception ex)
					{
						// _sizeValue remains at its default value.
					}
				}
				if (movementSensitivity != null
						&& !movementSensitivity.equals(""))
				{
					try
					{
						_movementSensitivity = Integer.parseInt(
								movementSensitivity, 10);
					}
					catch (Exception ex)
					{
						// _movementSensitivity remains at its default
						// value.
					}
				}
				if (coordinatesType != null
						&& !coordinatesType.equals(""))
				{
					try
					{
						_coordinatesType = Integer.parseInt(
								coordinatesType, 10);
					}
					catch (Exception ex)
					{
						// _coordinatesType remains at its default
						// value.
					}
				}
				
				if (fuelUnitStr != null && !fuelUnitStr.equals(""))
				{
					try
					{
						_fuelUnit = Integer.parseInt(fuelUnitStr, 10);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				if (cruisingSpeedStr != null && !cruisingSpeedStr.equals(""))
				{
					try
					{
						_cruisingSpeed = Double.parseDouble(cruisingSpeedStr);
					}
					catch (Exception ex)
					{
						
					}
				}

				if (fuelConsumptionStr != null && !fuelConsumptionStr.equals(""))
				{
					try
					{
						_fuelConsumption = Double.parseDouble(fuelConsumptionStr);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				
				if (mapNetworkModeStr != null && !mapNetworkModeStr.equals(""))
				{
					try
					{
						_mapNetworkMode = Integer.parseInt(mapNetworkModeStr);
					}
					catch (Exception ex)
					{
						
					}
				}
		
				// A missing email element gives null, which is replaced by the empty default so
				// savePreferences can call equals on it.
				_emailAddress = getTextFieldOfATag(docElement, "email");
				if (_emailAddress == null)
				{
					_emailAddress = TrackStorePreferences.DEFAULT_EMAIL_ADDRESS;
				}				
				
				_aisHostName = getTextFieldOfATag(docElement, TrackStorePreferences.AIS_HOST_KEY);
				if (_aisHostName == null)
				{
					_aisHostName = DEFAULT_AIS_HOST_NAME;
				}
				
				// A missing bsk element falls back to the default key, matching what
				// savePreferences omits.
				_baseMapSourceKey = getTextFieldOfATag(docElement, TrackStorePreferences.BASEMAPKEY_TAG);
				if (_baseMapSourceKey == null)
				{
					_baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Checks the range on read because load stores the parsed value unchecked. For example, a
	 * stored kph of 5 reads back as 0, kilometres.
	 */
	public int getMetric()
	{
		if (_metric < 0 || _metric >= NUM_SUPPORTED_UNITS)
		{
			return DEFAULT_METRIC_UNIT;
		}

		return _metric;
	}

	/**
	 * Values outside 0 to 2 are ignored, and the previous unit stays.
	 */
	public void setMetric(int m)
	{
		if (m >= 0 && m < NUM_SUPPORTED_UNITS)
		{
			_metric = m;
		}
	}

	/**
	 * Out-of-range values fall back to feet through getDefaultDepthUnit, while getMetric falls
	 * back to DEFAULT_METRIC_UNIT.
	 */
	public int getDepthUnit()
	{
		if (_depthUnit < 0 || _depthUnit >= NUM_SUPPORTED_UNITS)
		{
			return getDefaultDepthUnit();
		}

		return _depthUnit;
	}

	public void setDepthUnit(int d)
	{
		if (d >= 0 && d < NUM_SUPPORTED_UNITS)
		{
			_depthUnit = d;
		}
	}

	
	public double getWeight()
	{
		return _weight;
	}

	public void setWeight(double weightArg)
	{
		_weight = weightArg;
	}

	private int getMilaTorType()
	{
		return _milatorType;
	}

	private void setMilaTorType(int type)
	{
		_milatorType = type;
	}	
	
	
	/**
	 * Short unit label taken from the range-checked metric. Nautical miles appear as nmi here,
	 * while getPace says NM.
	 */
	public String getDistanceUnits()
	{
		String ret = "";
		int metric = getMetric();
		if (metric == KM_UNIT)
		{
			ret = "km";
		}
		else if (MI_UNIT == metric)
		{
			ret = "mi";
		}
		else if (NM_UNIT == metric)
		{
			ret = "nmi";
		}

		return ret;
	}

	/**
	 * Metres only in kilometre mode; miles and nautical miles both use feet, matching getVertical.
	 */
	public String getVerticalUnits()
	{
		String ret = "";
		int metric = getMetric();
		if (metric == KM_UNIT)
		{
			ret = "m";
		}
		else
		{
			ret = "ft";
		}

		return ret;
	}

	public String getSpeedUnits()
	{
		return getSpeedUnitsForMetric(getMetric());
	}

	/**
	 * Converts metres to the chosen unit and returns the unformatted double as text, with no unit
	 * label.
	 */
	public String getDistance(double distance)
	{
		String ret = "";
		int metric = getMetric();
		if (metric == KM_UNIT)
		{
			ret = "" + UnitUtil.metresToKm(distance);
		}
		else if (MI_UNIT == metric)
		{
			ret = "" + UnitUtil.metresToMiles(distance);
		}
		else if (NM_UNIT == metric)
		{
			ret = "" + UnitUtil.metresToNauticalMiles(distance);
		}

		return ret;
	}

	/**
	 * Reads _metric directly rather than through getMetric, so an out-of-range unit gives an empty
	 * string. Below 0.01 of the large unit it switches to a two-decimal small unit: in kilometre
	 * mode 7 m is 0.007 km, so the result is 7.00 m; the mile and nautical modes switch to feet.
	 */
	public String getDistanceWithUnits(double distance)
	{
		String ret = "";
		double dist = 0;

		if (_metric == KM_UNIT)
		{
			dist = UnitUtil.metresToKm(distance);
			if (dist < 0.01)
			{
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				ret = String.format(Locale.US, "%.2f", distance) + " m";
			}
			else
				ret = dist + " km";
		}
		else if (MI_UNIT == _metric)
		{
			dist = UnitUtil.metresToMiles(distance);
			if (dist < 0.01)
			{
				dist = UnitUtil.metresToFeet(distance);
				ret = String.format(Locale.US, "%.2f", dist) + " ft";
			}
			else
				ret = dist + " mi";
		}
		else if (NM_UNIT == _metric)
		{
			dist = UnitUtil.metresToNauticalMiles(distance);
			if (dist < 0.01)
			{
				dist = UnitUtil.metresToFeet(distance);
				ret = String.format(Locale.US, "%.2f", dist) + " ft";
			}
			else
				ret = dist + " nmi";
		}

		return ret;
	}

	/**
	 * In kilometre mode the value is truncated toward zero to two decimals before the absolute
	 * value is taken: 12.349 becomes 1234, then 12.34, and -3.456 becomes -345, then 3.45. Other
	 * modes give the absolute value in feet with no rounding.
	 */
	public String getVertical(double distance)
	{
		String ret = "";
		int metric = getMetric();
		if (metric == KM_UNIT)
		{
			long l = (long) (distance * 100);
			double dl = ((double) l);
			ret = "" + (Math.abs(dl) / 100);
		}
		else
		{
			ret = "" + Math.abs(UnitUtil.metresToFeet(distance));
		}

		return ret;
	}

	/**
	 * Static so callers can format a speed for a unit other than the current one. An unknown
	 * metric gives an empty string.
	 */
	public static String getSpeedAsTextForMetric(double speed, int metric)
	{
		String ret = "";
		if (metric == KM_UNIT)
		{
			ret = "" + UnitUtil.metrespersecondToKmperhour(speed);
		}
		else if (MI_UNIT == metric)
		{
			ret = "" + UnitUtil.metrespersecondTomilesperhour(speed);
		}
		else if (NM_UNIT == metric)
		{
			ret = "" + UnitUtil.metrespersecondToKnots(speed);
		}

		return ret;
	}

	public String getSpeed(double speed)
	{
		return getSpeedAsTextForMetric(speed, getMetric());
	}

	/**
	 * @param speed
	 *            km/hr, mi/hr, Kts
	 * @param metric
	 * @return speed in m/sec.
	 */
	public static double getSpeedInMetersPersecForMetric(double speed, int metric)
	{
		// Stays 0 when the metric is outside the three known units.
		double ret = 0;

		if (metric == KM_UNIT)
		{
			ret = UnitUtil.kphTometrespersecond(speed);
		}
		else if (MI_UNIT == metric)
		{
			ret = UnitUtil.mphTometrespersecond(speed);
		}
		else if (NM_UNIT == metric)
		{
			ret = UnitUtil.knotsTometrespersecond(speed);
		}

		return ret;
	}

	public double getSpeedInMetersPersec(double speed)
	{
		return getSpeedInMetersPersecForMetric(speed, getMetric());
	}


	/**
	 * Pace is milliseconds per unit of distance: time divided by metres gives milliseconds per
	 * metre, which is then multiplied by the metres in one unit. A zero distance keeps pace at 0
	 * instead of dividing, and an unknown metric returns an empty string.
	 */
	public String getPace(double distance, long time)
	{
		String ret = "";
		long pace = 0;
		int metric = getMetric();
		if (metric == KM_UNIT)
		{

			if (distance != 0)
			{
				pace = (long) (((double) time) / distance * UnitUtil.METERS_IN_KM);
			}
			ret = DateTimeUtil.getTimeInterval(pace) + " per km";

		}
		else if (MI_UNIT == metric)
		{
			if (distance != 0)
			{
				pace = (long) (((double) time) / distance
						* UnitUtil.METERS_IN_MILE);
			}
			ret = DateTimeUtil.getTimeInterval(pace) + " per mile";
		}
		else if (NM_UNIT == metric)
		{
			if (distance != 0)
			{
				pace = (long) (((double) time) / distance
						* UnitUtil.METERS_IN_NAUTICALMILE);
			}
			ret = DateTimeUtil.getTimeInterval(pace)
					+ " per NM";
		}

		return ret;
	}

	/**
	 * Returns the average-speed text from getAvgSpeed rather than a time per distance.
	 */
	public String getPaceAsSpeed(double distance, long time)
	{
		return getAvgSpeed(distance, time);
	}


	/**
	 * t is in ms and is converted to fractional seconds, so 2500 ms counts as 2.5 s, and 100 m then
	 * gives 40 m/s. A t of 0 leaves speed at 0.
	 */
	public String getAvgSpeed(double d, long t)
	{
		String ret = "";
		double speed = 0;

		int metric = getMetric();

		if (t != 0)
		{
			speed = d / (t / 1000.0);

		}

		// Converts metres per second to the display unit; no unit label is appended.
		if (metric == KM_UNIT)
		{
			ret = "" + UnitUtil.metrespersecondToKmperhour(speed);
		}
		else if (MI_UNIT == metric)
		{
			ret = "" + UnitUtil.metrespersecondTomilesperhour(speed);
		}
		else if (NM_UNIT == metric)
		{
			ret = "" + UnitUtil.metrespersecondToKnots(speed);
		}

		return ret;
	}

	
	/**
	 * @param d
	 *            distance
	 * @param time
	 *            in milliseconds.
	 * @return calories
	 */
	public String getCaloriesBurned(double d, long time)
	{
		double w = getWeight();
		// convert to kg if in pounds.
		int metric = getMetric();
		// If I am not in KM mode, the weight must be in pounds.
		if (metric != KM_UNIT)
		{
			// In mile and nautical-mile modes the stored weight is read as pounds and converted,
			// so the calculator always receives kilograms.
			w = UnitUtil.poundsToKg(w);
		}

				
		int skitype = getMilaTorType();

		double calories = 0.0f;

		calories = CalorieCalculator.getInstance()
				.getCaloriesBurned(d, time, w, skitype);

		// convert to two decimal places.
		long l = (long) (calories * 100.0);
		// Truncates to two decimals: 123.4567 becomes 12345, then 123.45.
		double temp = (double) l;

		temp = temp / 100.0;

		return "" + (calories = temp) + " cal";
	}



	/**
	 * Resolves lazily and caches the result: the storage root, then a slash if missing, then
	 * TrkExports/. If storage is not mounted it returns null without caching. If creating the
	 * directory fails, the cache is set back to null so the next call tries again.
	 */
	private String getExportDirectory()
	{
		if (_exportDirectory != null)
		{
			return _exportDirectory;
		}

		boolean sdCardExists = getSdCardExists();
		if (sdCardExists)
		{
			_exportDirectory = android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath();
			if (!_exportDirectory.endsWith("/"))
			{
				_exportDirectory += "/";
			}

			_exportDirectory += EXPORTED_TRACKS + "/";

			boolean bret = FileUtil.createDirectory(_exportDirectory);
			if (!bret)
			{
				_exportDirectory = null;
			}
		}

		return _exportDirectory;

	}

	/**
	 * Directory where exported files go.
	 * @throws IOException the directory couldn't be created.
	 */
	public String getExportDirectoryUrl() throws IOException
	{
		// Turns the null from getExportDirectory into an IOException, so callers get either a
		// usable path or an exception.
		String exportDirUrl = getExportDirectory();
		if (exportDirUrl == null)
		{
			throw new IOException("Error creating export directory.");
		}

		return exportDirUrl;
	}
	
	/**
	 * Appends waypt.gpx.gz to the export directory, adding a slash only when needed.
	 */
	public String getWayPointExportFileUrl() throws IOException
	{
		String exportDirUrl = getExportDirectoryUrl(); 
		if (exportDirUrl == null)
		{
			throw new IOException("Error creating export directory.");
		}
		
		String wayPtFile = exportDirUrl;
		if (!wayPtFile.endsWith("/"))
		{
			wayPtFile += "/";
		}
		
		wayPtFile += TrackStorePreferences.WAYPT_EXPORT_FILE;
		
		return wayPtFile;
	}


	public boolean getExportToFile()
	{
		return _exportToFile;
	}

	public void setExportToFile(boolean ex)
	{
		_exportToFile = ex;
	}

	
	public String getEmailAddress()
	{
		return _emailAddress;
	}

	public void setEmailAddress(String e)
	{
		_emailAddress = e;
	}

	/**
	 * Returns the same field that getShowBaseMapType and setShowBaseMapType use; it is -1 while
	 * unset.
	 */
	public int getMoveSensitivity()
	{
		return _movementSensitivity;
	}
	
	public void setCoordinateType(int type)
	{
		_coordinatesType = type;
	}
	
	public int getCoordinateType()
	{
		return _coordinatesType;
	}
	
	
	/**
	 * Searches all descendants for the first element with this tag and returns the node value of
	 * its first child, which for a CDATA section is its raw text. Returns null when no such
	 * element exists or it has no children. Only the first child is read.
	 */
	public static String getTextFieldOfATag(Element docElement, String tag)
	{
		String textField = null;
		NodeList nl = docElement.getElementsByTagName(tag);
		if (nl != null && nl.getLength() > 0)
		{
			Node el1 = nl.item(0);
			Node firstChild = el1.getFirstChild();
			if (firstChild != null)
			{
				textField = firstChild.getNodeValue();
			}
		}

		return textField;
	}
	
	/**
	 * The second flag to degreesToDegreesMinSec is true for the degrees-minutes format and false
	 * for degrees-minutes-seconds. The third is true here for latitude and false in getLongitude.
	 */
	public String getLatitude(float latitude)
	{
		String s = "";

		int type = getCoordinateType();
		
		if (type == UnitUtil.DEGREES)
		{
			s = MathUtil.formatDouble(latitude);
		}
		else if (type == UnitUtil.DEGREES_MIN_SEC)
		{
			s = UnitUtil.degreesToDegreesMinSec(latitude, false, true);
		}
		else if (type == UnitUtil.DEGREES_MIN)
		{
			s = UnitUtil.degreesToDegreesMinSec(latitude, true, true);
		}
		else
		{
			s = MathUtil.formatDouble(latitude);
		}

		return s;
	}
	
	/**
	 * Mirrors getLatitude, passing false as the third flag to mark a longitude.
	 */
	public String getLongitude(float longitude)
	{
		String s = "";

		int type = getCoordinateType();
		
		if (type == UnitUtil.DEGREES)
		{
			s = MathUtil.formatDouble(longitude);
		}
		else if (type == UnitUtil.DEGREES_MIN_SEC)
		{
			s = UnitUtil.degreesToDegreesMinSec(longitude, false, false);
		}
		else if (type == UnitUtil.DEGREES_MIN)
		{
			s = UnitUtil.degreesToDegreesMinSec(longitude, true, false);
		}
		else
		{
			s = MathUtil.formatDouble(longitude);
		}
		
		return s;
	}
	
	/**
	 * Empty unless vertical display is on and the altitude is not NaN. Negative altitudes are
	 * shown by magnitude.
	 */
	public String getAltitude(float altitude)
	{
		String s = "";
		
		if (getShowVertical() && !Float.isNaN(altitude))
		{
			s += getVertical(Math.abs(altitude));
			s += " " + getVerticalUnits();
		}
		
		return s;
	}
	
	
	/**
	 * Plain-degree mode joins the raw floats, whereas getLatitude uses MathUtil.formatDouble.
	 * Altitude is appended after a comma only when getShowVertical is true and the value is not
	 * NaN.
	 */
	public String getLocationString(float latitude, float longitude, float altitude)
	{
		String s = "";

		int type = getCoordinateType();
		
		if (type == UnitUtil.DEGREES)
		{
			s = "" + latitude + ", " + longitude;
		}
		else if (type == UnitUtil.DEGREES_MIN_SEC)
		{
			s = UnitUtil.degreesToDegreesMinSec(latitude, false, true) + ", " +
					UnitUtil.degreesToDegreesMinSec(longitude, false, false);
		}
		else if (type == UnitUtil.DEGREES_MIN)
		{
			s = UnitUtil.degreesToDegreesMinSec(latitude, true, true) + ", " +
					UnitUtil.degreesToDegreesMinSec(longitude, true, false);
		}
		else
		{
			s = "" + latitude + ", " + longitude;
		}
		
		if (getShowVertical() && !Float.isNaN(altitude))
		{
			s += ", ";
			s += getVertical(Math.abs(altitude));
			s += " " + getVerticalUnits();
		}
		
		return s;
	}
	

	/**
	 * Truncates to two decimals and appends a degree sign: 123.456 gives 123.45°.
	 */
	public String getBearing(double bearing)
	{
		String s = "";
		long l = (long) (bearing * 100);
		double bear = ((double) l) / 100;
		
		s += bear + "\u00b0";
		
		return s;
	}
	
	

	/**
	 * In kilometre mode, distances above 400 m are given in kilometres, and shorter ones in whole
	 * metres cut down by the int cast, so 250.9 gives 250 metres. Mile and nautical modes switch
	 * to the large unit above 303 m and otherwise give whole feet.
	 */
	public String getDistanceWithUnitsForNav(float distance)
	{
		String ret = "";
		int metric = getMetric();
		if (metric == KM_UNIT)
		{
			if (distance > 400.0F)
			{
				ret = "" + UnitUtil.metresToKm(distance) + " kilo metres";
			}
			else
				ret = "" + (int) distance + " metres";
		}
		else if (MI_UNIT == metric)
		{
			if (distance > 303.0F)
			{
				ret = "" + UnitUtil.metresToMiles(distance) + " miles";
			}
			else
				ret = "" + (int) UnitUtil.metresToFeet(distance) + " feet";
		}
		else if (NM_UNIT == metric)
		{
			if (distance > 303.0F)
			{
				ret = ""
						+ UnitUtil.metresToNauticalMiles(distance)
						+ " nautical miles";
			}
			else
				ret = ""
						+ (int) UnitUtil.metresToFeet(distance) + " feet";
		}

		return ret;
	}

	
	/**
	 * Converts centimetres to metres and then formats with the depth unit, so tidal heights follow
	 * the depth-unit setting rather than the distance unit.
	 */
	public String getTidalHeight(float heightCm)
	{
		return getDepth(UnitUtil.centimetresToMetres(heightCm));
	}
	
	public String getTidalHeightUnits()
	{
		return getDepthUnitName();
	}

	public boolean getVoicePromptsEnabled()
	{
		return _voicePromptsEnabled;
	}
	
	public void setVoicePromptsEnabled(boolean enabled)
	{
		_voicePromptsEnabled = enabled;
	}
	

	
	/**
	 * Stores into _movementSensitivity, so base-map type and movement sensitivity are one value,
	 * persisted as move.
	 */
	public void setShowBaseMapType(int type)
	{
		_movementSensitivity = type;
	}

	public int getShowBaseMapType()
	{
		return _movementSensitivity;
	}
	
	/**
	 * Joins the base directory, a slash if missing, and mgldir/, so the result always ends in a
	 * slash.
	 */
	public String getTopDirForMGLMapFiles()
	{
		String baseDirUrl = getBaseDirUrl();
		String mglTopDir = baseDirUrl;
		if (!mglTopDir.endsWith("/"))
		{
			mglTopDir  = mglTopDir  + "/";
		}

		mglTopDir = mglTopDir + TrackStorePreferences.MGL_TOPDIR_NAME + "/";
		return mglTopDir;
	}
	
	


	/**
	 * Heights reuse the depth formatting and the depth unit.
	 */
	String getHeight(double height)
	{
		return getDepth(height);
	}
	
	String getHeightUnitName()
	{
		return getDepthUnitName();
	}
	
	public String getHeightWithUnit(double distance)
	{
		return getHeight(distance) + " " + getHeightUnitName();
	}
	
	public String[] getSupportedDepthUnits()
	{
		return _supportedDepthUnits;
	}
	
	public int getNumDepthUnits()
	{
		return TrackStorePreferences.NUM_SUPPORTED_UNITS;
	}
	
	/**
	 * Names come from _supportedDepthUnits, so fathoms appear as fathom here but as ftm in
	 * getDepthUnitName(). An out-of-range index gives an empty string.
	 */
	String getDepthUnitName(int index)
	{
		String unit = "";

		if (index >= 0 && index < getNumDepthUnits())
		{
			unit = _supportedDepthUnits[index];
		}
		
		return unit;
	}

	
	/**
	 * Reads _depthUnit directly, so an out-of-range value gives an empty string. Feet are
	 * unformatted; metres and fathoms get two decimals with a dot separator, so 3.456 m gives
	 * 3.46.
	 */
	public String getDepth(double distance)
	{
		String ret = "";

		int depthUnit = _depthUnit;
		
		if (depthUnit == DEPTH_FEET_UNIT)
		{
			ret = "" + UnitUtil.metresToFeet(distance);
		}
		else if (DEPTH_M_UNIT == depthUnit)
		{
			ret = String.format(Locale.US, "%.2f", distance);
		}
		else if (DEPTH_FATHOM_UNIT == depthUnit)
		{
			double fav = UnitUtil.metresToFathom(distance);
			ret = String.format(Locale.US, "%.2f", fav);
		}

		return ret;
	}

	String getDepthUnitName()
	{
		String units = "";
		if (_depthUnit == DEPTH_FEET_UNIT)
		{
			units = "ft";
		}
		else if (DEPTH_M_UNIT == _depthUnit)
		{
			units = "m";
		}
		else if (DEPTH_FATHOM_UNIT == _depthUnit)
		{
			units = "ftm";
		}
		
		return units;
	}

	public String getDepthWithUnit(double depth)
	{
		return getDepth(depth) + " " + getDepthUnitName();
	}

	
    /**
     * Joins the base directory and persstate.db, adding a slash between them only if it is
     * missing.
     */
    private String getPersMapStateFileUrl()
    {
        String targetDirectory = getBaseDirUrl();

        if (!targetDirectory.endsWith("/"))
        {
        	targetDirectory = targetDirectory + "/";
        }
        
        targetDirectory = targetDirectory + TrackStorePreferences.PERS_STATE_FILE_NAME + "/"; 
        
        return targetDirectory;
    }
	

	/**
	 * Default state used before the saved state is parsed.
	 */
	private PersistentMapState getDefaultPersistentMapState()
	{
		int startCountry = AppType.getStartCountryWhenAppIsLaunched();
		
		if (startCountry == -1)
		{
			/* No start country configured, fall back to country 0. */
			startCountry = 0;
		}
				
		return PersistentMapState.DefaultPersistentMapStateForCountry(startCountry);
	}
	
	/**
	 * Assigns the default state before reading, so _persMapState is non-null after init even
	 * without a file. parseFromString then updates that same object in place.
	 */
	private void loadPersistentStateFromFile()
	{
        /* Set default persistent state first. */
        PersistentMapState mstate = getDefaultPersistentMapState();
		_persMapState = mstate;
		
		String instr = FileUtil.readStringFromFile(getPersMapStateFileUrl());

		if (instr != null)
		{
			mstate.parseFromString(instr);
		}
	}

	/**
	 * Does nothing before a state exists, and write errors are swallowed.
	 */
	public void savePersistentMapState()
 	{
 		if (_persMapState != null)
 		{
			try
			{
				String str = _persMapState.toString();
				FileUtil.writeStringToFile(getPersMapStateFileUrl(), str);
			}
			catch (Exception ex)
			{							
			}
 		}
 	}
	
	
	public PersistentMapState getPersistentMapState()
	{
		return _persMapState;
	}

	private double getShallowDepth()
	{
		return _shallowDepth;
	}

	private void setShallowDepth(double shallowDepth)
	{
		_shallowDepth = shallowDepth;
	}

	/**
	 * Unlike getPersMapStateFileUrl, the result has no trailing slash after the file name.
	 */
	public String getRatingParamsDbFileUrl()
	{
		String targetDirectory = getBaseDirUrl();

		if (!targetDirectory.endsWith("/"))
		{
			targetDirectory = targetDirectory + "/";
		}

		return targetDirectory + TrackStorePreferences.RPARAMS_FILE_NAME;
	}

	/**
	 * A constant; no stored setting affects it.
	 */
	public float getAverageSpeedForInitETA()
	{
		return 2.5722F;
	}

	/**
	 * Half the side of a square search area, so the full square is 100 m across.
	 */
	public int getHalfSquareWidthForRectSearchInMetres()
	{
		return 50;
	}

	/**
	 * Distance unit indices; they also index _supportedMetrics.
	 */
	private static final int KM_UNIT = 0;
	private static final int MI_UNIT = 1;
	private static final int NM_UNIT = 2;

	/**
	 * Depth unit indices in the order of _supportedDepthUnits: feet, metres, fathoms.
	 */
	private static final int DEPTH_FEET_UNIT = 0;
	private static final int DEPTH_M_UNIT = 1;
	private static final int DEPTH_FATHOM_UNIT = 2;

	
	/**
	 * Static so a speed label can be built for any unit index. Unknown values give an empty
	 * string.
	 */
	public static String getSpeedUnitsForMetric(int metric)
	{
		String ret = "";
		if (metric == KM_UNIT)
		{
			ret = "kph";
		}
		else if (MI_UNIT == metric)
		{
			ret = "mph";
		}
		else if (NM_UNIT == metric)
		{
			ret = "knots";
		}

		return ret;
	}
	
	/**
	 * Uses the same 0 to 2 range that setMetric and getMetric enforce.
	 */
	public static boolean isValidMetricUnit(int metric)
	{
		if (metric < 0 || metric >= NUM_SUPPORTED_UNITS)
		{
			return false;
		}
		
		return true; 
	}

	/**
	 * New instances start in miles, while getMetric falls back to kilometres for invalid stored
	 * values.
	 */
	private static int getDefaultDistanceUnit()
	{
		return MI_UNIT;
	}
	

	private static int getDefaultDepthUnit()
	{
		return DEFAULT_DEPTH_UNIT;
	}

	
	
	private static float getDefaultShallowDepth()
	{
		return (float) DEFAULT_SHALLOW_DEPTH;
	}
	

	/**
	 * Declared after its use in getDefaultDepthUnit. As a compile-time constant it already holds
	 * its value when that method runs.
	 */
	private static final int DEFAULT_DEPTH_UNIT = DEPTH_FEET_UNIT;


	public int getNumMapNetworkModes()
	{
		return getSupportedMapNetworkModes().length;
	}
	

	/**
	 * With FileUtil.ALLOW_DEBUG_OPTIONS the list has three modes, otherwise two. setMapNetworkMode
	 * accepts 2 in both cases.
	 */
	public String[] getSupportedMapNetworkModes()
	{
		return (FileUtil.ALLOW_DEBUG_OPTIONS)? TrackStorePreferences._supportedMapNetworkModes_debug : 
			TrackStorePreferences._supportedMapNetworkModes;
	}
	
	
	/*
	 * Map Network mode. 
	 */
	private static final String[] _supportedMapNetworkModes = {"Offline+Net", "Offline (Strict)"};	

	/*
	 * Map Network mode. 
	 */
	private static final String[] _supportedMapNetworkModes_debug = {"Offline+Net", "Offline", "Net Only"};	
	
	
	/**
	 * Returns a new Vector on each call, holding four fixed source keys.
	 */
	public Vector getSourceKeysToDelete()
	{
		Vector sourceKeysToDelete = new Vector();
						
		sourceKeysToDelete.addElement("openmaptiles");
		sourceKeysToDelete.addElement("blchires");
		sourceKeysToDelete.addElement("blclowres"); 
	    sourceKeysToDelete.addElement("contours");
		
		return sourceKeysToDelete;
	}
	

	


	/**
	 * Shading boundaries in metres. initFromScratch and setCustomDepthShadingEnabled(false) both
	 * reset them.
	 */
	private double _shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH; // in meters.
	private double _safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
	private double _deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;
	
	
	/**
	 * Compared exactly against DEFAULT_CRUISING_SPEED when saving.
	 */
	private double _cruisingSpeed = DEFAULT_CRUISING_SPEED; // in meters/sec.
	private double _fuelConsumption = DEFAULT_FUEL_CONSUMPTION;
	
	
    private void resetShadingDepthDefaults()
    {
    	_shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH;
    	_safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
    	_deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;    
    }
    
    public double getShallowShadingDepth()
    {
    	return _shallowShadingDepth;
    }

    public void setShallowShadingDepth(double shallowDepth)
    {
    	_shallowShadingDepth = shallowDepth;
    }

    public double getSafetyShadingDepth()
    {
    	return _safetyShadingDepth;
    }

    public void setSafetyShadingDepth(double safetyShallowDepth)
    {
    	_safetyShadingDepth = safetyShallowDepth;
    }

    public double getDeepShadingDepth()
    {
    	return _deepShadingDepth;
    }

    public void setDeepShadingDepth(double deepShadingDepth)
    {
    	_deepShadingDepth = deepShadingDepth;
    }
    
    /**
     * Only indices from 0 up to UnitUtil.NUM_VOLUME_UNITS minus one are accepted; others leave the
     * current unit unchanged.
     */
    public void setFuelUnit(int unit)
    {
    	if (unit >= 0 && unit < UnitUtil.NUM_VOLUME_UNITS)
    	{
    		_fuelUnit = unit;
    	}
    }
    
    
    public int getFuelUnit()
    {
    	return _fuelUnit;
    }

    /**
     * 
     * @param speed in meters/sec.
     */
    public void setCruisingSpeed(double speed)
    {
    	_cruisingSpeed = speed;
    }
    
    /**
     * 
     * @return speed in meters/sec.
     */
    public double getCruisingSpeed()
    {
    	return _cruisingSpeed;
    }
    
    public void setFuelConsumption(double fuelConsumption)
    {
    	_fuelConsumption = fuelConsumption;
    }

    
    public double getFuelConsumption()
    {
    	return _fuelConsumption;
    }
    
    /**
     * The volume argument is in gallons and is converted only when the liter unit is selected. Any
     * other unit prints the input unchanged; both cases use two decimals.
     */
    public String getFuelVolumeAsText(double volume)
    {
    	double val = volume;
    	
    	if (_fuelUnit == UnitUtil.LITER_UNIT)
    	{
    		val = UnitUtil.gallonToLiters(volume);
    	}
    	
    	return String.format(Locale.US, "%.2f", val);
    }
    
    
    /**
     * Combines the number with the label that UnitUtil gives for the current fuel unit.
     */
    public String getFuelVolumeWithUnits(double volume)
    {
    	return getFuelVolumeAsText(volume) + " " + UnitUtil.getFuelUnitAsText(_fuelUnit);
    }

    /**
     * Network mode.
     * @param mode - 0 offline plus net, 1 offline, 2 net only.
     *
     */
    public void setMapNetworkMode(int mode)
    {
    	// Only 0, 1 and 2 are accepted; other values leave the mode unchanged.
    	if ((mode == 0) ||
    			(mode == 1) ||
    			(mode == 2))
    	{
    		_mapNetworkMode = mode;
    	}
    }
    
    public int getMapNetworkMode()
    {
    	return _mapNetworkMode;
    }
    
    
    public boolean getLiteVerSplashScreenShown()
    {
    	return getBooleanFlag(USING_LITEVER_SPLASH_SCREEN);
    }


    /**
     * Disabling also resets the three shading depths to their defaults, so custom values are lost.
     * Enabling keeps the current values.
     */
    public void setCustomDepthShadingEnabled(boolean enable)
    {
    	setBooleanFlag(enable, CUSTOM_DEPTH_SHADING_ENABLED);
    	
    	if (!enable)
    	{
    		resetShadingDepthDefaults();
    	}
    }
    
    public boolean getCustomDepthShadingEnabled()
    {
    	return getBooleanFlag(CUSTOM_DEPTH_SHADING_ENABLED);
    }
    
	/**
	 * pos is a bit mask, not a bit index: with _boolFlags 6, pos 2 gives true and pos 8 gives
	 * false. A mask of several bits is true only when all of them are set.
	 */
	public boolean getBooleanFlag(int pos)
	{
		return ((_boolFlags & pos) == pos);
	}



    /**
     * Setting ORs the mask in, and clearing ANDs with its complement: 6 with mask 4 cleared
     * becomes 2.
     */
    public void setBooleanFlag(boolean set, int pos)
    {
    	if (set)
    	{
    		_boolFlags |= pos;
    	}
    	else
    	{
    		_boolFlags &= (~pos);
    	}
    }


	public void setLiteVerSplashScreenShown(boolean liteVerSplashScreenShownVal)
	{
		setBooleanFlag(liteVerSplashScreenShownVal, USING_LITEVER_SPLASH_SCREEN);
	}

	/**
	 * Zeroes every bit first, then calls setters that clear their bits again. The custom-shading
	 * call also resets the shading depths.
	 */
	void setDefaultBoolFlags()
	{
		_boolFlags = 0;
		
		setLiteVerSplashScreenShown(false);
		setCustomDepthShadingEnabled(false);
		setDisableElevationContours(false);
		
		setHuntObjectQueryDisabled(false);
		setObjectQueryHighlighAllObjects(false);
	}
    
    public void setDisableElevationContours(boolean disable)
    {
    	setBooleanFlag(disable, DISABLE_ELEVATION_CONTOURS);
    }
    
    public boolean getDisableElevationContours()
    {
    	return getBooleanFlag(DISABLE_ELEVATION_CONTOURS);
    }
    
    public boolean getHuntObjectQueryDisabled()
    {
    	return getBooleanFlag(MAPCENTER_OBJECT_QUERY_DISABLED);
    }
    
    public void setHuntObjectQueryDisabled(boolean disable)
    {
    	setBooleanFlag(disable, MAPCENTER_OBJECT_QUERY_DISABLED);
    }
    

    public void setObjectQueryHighlighAllObjects(boolean onOff)
    {
    	setBooleanFlag(onOff, OBJECT_QUERY_HIGHLIGHT_ALL_OBJECTS);
    }
    
    public boolean getObjectQueryHighlighAllObjects()
    {
    	return getBooleanFlag(OBJECT_QUERY_HIGHLIGHT_ALL_OBJECTS);
    }
    
    /**
     * Invoke with true to use http urls.
     */
    public void setUseHttpUrls(boolean useHttp)
    {
    	// Shares the boolflags integer with the other masks, so it persists only through
    	// savePreferences.
    	setBooleanFlag(useHttp, USE_HTTP_URLS);
    }
 
    public boolean getUseHttpUrls()
    {
    	return getBooleanFlag(USE_HTTP_URLS);
    } 
    
    
    public void setAisPort(int port)
    {
    	_aisPort = port;
    }
    
    public int getAisPort()
    {
    	return _aisPort;
    }
    
    public void setAisHostName(String name)
    {
    	_aisHostName = name;
    }

    public String getAisHostName()
    {
    	return _aisHostName;
    }
    
    /**
     * Value in minutes, as the parameter name says. Saved as al only when it differs from
     * DEFAULT_AIS_LOST_THRESHOLD.
     */
    public void setAisTargetLostThreshold(double thresholdMinutes)
    {
    	_aisLostThreshold = thresholdMinutes;
    }
    
    public double  getAisTargetLostThreshold()
    {
    	return _aisLostThreshold;
    }
    
    public void  setGeolocatorType(int type)
    {
    	_geolocatorProvider = type;
    }
    
    public int  getGeolocatorType()
    {
    	return _geolocatorProvider;
    }
    
    public void setNmeaLinkType(int type)
    {
    	_nmeaLinkType = type;
    }
    
    public int getNmeaLinkType()
    {
    	return _nmeaLinkType;
    }
    
    /**
     * A NaN speed or bearing leaves that part out, and the comma goes in only when both parts are
     * present. Speed uses the current distance unit's speed label.
     */
    public String getWindText(double speed, double bearing)
    {
        String text = "";
		boolean kphAdded = false;
        if (!Double.isNaN(speed))
        {
        	kphAdded = true;
        	
        	String unitStr = getSpeedUnits();
        	String speedStr = getSpeed(speed); 
        	text += speedStr + " " + unitStr;
        }
        
        if (!Double.isNaN(bearing))
        {
        
        	if (kphAdded)
        	{
        		text += ", ";
        	}
        	
        	String bearingStr = getBearing(bearing);
        	
        	text += bearingStr;
        }
        
        return text;
    }
    
    /**
     * Truncates to two decimals; no unit preference applies, and the label is fixed to °C. For
     * example, 21.678 gives 21.67 °C.
     */
    public String getTemperatureWithUnit(double temperature)
    {
		long l = (long) (temperature * 100);
		double temp = ((double) l) / 100;
		return "" + temp + " \u00b0C";
    }

    public void setDepthOffset(double depth)
    {
    	_depthOffset = depth;
    }
    
    public double getDepthOffset()
    {
    	return _depthOffset;
    }
    
    public String getBaseMapSourceKey()
    {
    	return _baseMapSourceKey;
    }
    
    /**
     * Null is ignored, so the key can be null only through direct field access.
     */
    public void setBaseMapSourceKey(String key)
    {
    	if (key != null)
    	{
    		_baseMapSourceKey = key;
    	}
    }
    
    /**
     * Returns the URL unchanged.
     */
    public String getModifiedUrl(String url)
    {
    	return url;
    }
    
    /**
     * Base-map key that savePreferences omits and load restores when the bsk element is absent.
     */
    public static final String DEFAULT_BASEMAP_SOURCEKEY = "basemap";
    String _baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
    int _nmeaLinkType;
    int _aisPort;
    String _aisHostName;
    double _aisLostThreshold;
    /**
     * Starts true, and only false is ever persisted, as vp=0.
     */
    private boolean _voicePromptsEnabled = true;
    private PersistentMapState _persMapState = null;
    /**
     * Bit set for the mask constants, persisted as one decimal integer in the boolflags attribute.
     */
    private int _boolFlags = 0;
    boolean _lifeLongSummary;
    boolean _digitalZoom;
    boolean _showLatLon;
    boolean _disableUploadProxy;
    /**
     * Mode index 0, 1 or 2, persisted as mnm on every save.
     */
    private int _mapNetworkMode = 0;
    int _geolocatorProvider;
    private boolean _tosAccepted;
    boolean _showVertical;
    boolean _disableStatsExport;
    boolean _bearingToCenter; 
}
