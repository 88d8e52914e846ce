/*
 * Keeps the list of selectable background map sources as Quartets of key, display name, URL and a
 * marker that is non-null for vector styles. The list is loaded from a bgsources.db text file
 * under the track store base directory. When that file is missing or yields nothing, three bundled
 * styles are used instead, and either way the list ends with a refresh entry.
 * refreshAvailableSources starts a network fetch on a new thread; the text that comes back is
 * parsed, written over the db file and reloaded before the listener gets the new list. Per-source
 * TileJSON is saved as key.json in the same directory.
 */
package milator.backgroundmaps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Quartet;
import milator.util.StringUtil;

class BaseMapSourcesImpl extends BaseMapSources 
	implements PopulateBaseMapSourcesOverNetwork.PopulateBaseMapSourcesOverNetworkListener
{
	private static final String DEFAULT_TERRAIN_BASEMAP_KEY = "blc_bundled_terrain";
	private static final String DEFAULT_TERRAIN_BASEMAP_VIEWNAME = "Default Terrain(Vector)";
	private static final String DEFAULT_TERRAIN_BASEMAP_URL = "asset://styles/nautical-v6.json";
	
	private static final String BRIGHT_TERRAIN_BASEMAP_KEY = "blc_bundled_bright";
	private static final String BRIGHT_TERRAIN_BASEMAP_VIEWNAME = "Bright Terrain(Vector)";
	private static final String BRIGHT_TERRAIN_BASEMAP_URL = "asset://styles/nautical-v6-bright.json";
	
	private static final String HYBRID_SATELLITE_BASEMAP_KEY = "blc_hybrid_satellite";
	private static final String HYBRID_SATELLITE_BASEMAP_VIEWNAME = "Hybrid Satellite";
	private static final String HYBRID_SATELLITE_BASEMAP_URL = "asset://styles/hunt_sat_hybrid.json";
	
	private static final int IS_STYLE_PLAIN = 1;
	/**
	 * Built lazily once; the same Quartet objects are also placed into the available list, so they
	 * are shared rather than copied.
	 */
	private Vector _builtInBaseMaps = null;
	Vector getBuiltInBaseMapsV()
	{
		if (_builtInBaseMaps == null) {
			Vector vv = new Vector();
			_builtInBaseMaps = vv;
			// All three bundled entries carry a non-null marker, so isBaseMapVector treats them as
			// vector styles.
			Integer isStyle = new Integer(IS_STYLE_PLAIN);
			vv.addElement(new Quartet(DEFAULT_TERRAIN_BASEMAP_KEY, DEFAULT_TERRAIN_BASEMAP_VIEWNAME, 
						DEFAULT_TERRAIN_BASEMAP_URL, isStyle));
			vv.addElement(new Quartet(BRIGHT_TERRAIN_BASEMAP_KEY, BRIGHT_TERRAIN_BASEMAP_VIEWNAME, 
						BRIGHT_TERRAIN_BASEMAP_URL, isStyle));
			vv.addElement(new Quartet(HYBRID_SATELLITE_BASEMAP_KEY, HYBRID_SATELLITE_BASEMAP_VIEWNAME, 
						HYBRID_SATELLITE_BASEMAP_URL, isStyle));
		}
		return _builtInBaseMaps;
	}
	
	private static final String REFRESH_AVAIL_SOURCES_NAME = "Refresh Available Sources";

	private Vector _availSourcesV = null;

	private String AVAILSOURCES_DIR = "bgsources";
	
	private String AVAILSOURCES_FILE_NAME = "bgsources.db";

	private static final String SOURCEJSONEXTENSION = ".json";

	private PopulateBaseMapSourcesOverNetwork _pbsn = null;

	private BaseMapSourcesRefreshListener _listener = null;

	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	private static final short URL_INDEX = 2;
	private static final short IS_STYLE_INDEX = 3;

	private boolean isBundledBaseMapStyle(String key)
	{
		// Compares only keys, not URLs; a null key is never bundled.
		boolean isBundledBasemapStyle = false;
		if (key != null) {
			Vector bundledBaseMapsV = getBuiltInBaseMapsV();
			final int numBundle = bundledBaseMapsV.size();
			for (int jj = 0; jj < numBundle; ++jj) {
				Quartet qq0 = (Quartet) bundledBaseMapsV.elementAt(jj);
				if (((String) qq0.first).equals(key)) {
					isBundledBasemapStyle = true;
					break;
				}
			}
		}
		return isBundledBasemapStyle;
	}
	
	@Override
	public boolean isBaseMapVector(String basemapSourceKey) {
		// Unknown keys get a blank Quartet with a null marker, so they and the refresh entry
		// report false.
		Quartet qq = getQuartetForBasemapSource(basemapSourceKey);
		return (qq.fourth != null);
	}

	@Override
	public String getStyleUrl(String basemapSourceKey) {
		String rv = "";
		if (isBaseMapVector(basemapSourceKey))
		{
			rv = getBaseMapJsonUrl(basemapSourceKey);
		} else {
			// Non-vector and unknown sources fall back to the default bundled style.
			rv = "asset://styles/nautical-v6.json";

		}
		return rv;
	}

	BaseMapSourcesImpl()
	{
		_availSourcesV = new Vector();

		prepareAvailableSources();
	}
	
	/**
	 * Rebuilds the list from the db file each time it runs: at construction and again after a
	 * refreshed db is written.
	 */
	private void prepareAvailableSources()
	{
		if (_availSourcesV == null) {
			_availSourcesV = new Vector();
		}
		_availSourcesV.removeAllElements();
		
		String contents = FileUtil.readStringFromFile(getAvailSourcesDbFileUrl());
		
		boolean useBuiltinBasemaps = true;
		Vector tmpAvailSources;
		// The stored list is used only when it parses to at least one source; otherwise the
		// bundled styles are used.
		if (contents != null && (tmpAvailSources = parseKeyValuePairsFromString(contents)) != null &&
			tmpAvailSources.size() > 0) {
			useBuiltinBasemaps = false;
			_availSourcesV = tmpAvailSources;
		}
		if (useBuiltinBasemaps) {
			Vector bundledBaseMapsV = getBuiltInBaseMapsV();
			for (int jj = 0, count = bundledBaseMapsV.size(); jj < count; ++jj) {
				Quartet qq0 = (Quartet) bundledBaseMapsV.elementAt(jj);
				_availSourcesV.addElement(qq0);
			}
			// The refresh entry has an empty URL and a null marker, so getStyleUrl returns the
			// default style for it.
			_availSourcesV.addElement(new Quartet(REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, "", null));
		} else {
			// If the stored list does not begin with a bundled key, the three bundled styles are
			// put in front in their original order by inserting backwards at index 0; e.g. stored
			// [X, Y] becomes [default, bright, hybrid, X, Y] before the refresh entry is appended.
			Quartet qq0 = (Quartet) _availSourcesV.elementAt(0);
			if (!isBundledBaseMapStyle((String) qq0.first)) {
				Vector bundledBaseMapsV = getBuiltInBaseMapsV();
				final int numBundle = bundledBaseMapsV.size();
				for (int jj = numBundle; jj > 0; --jj) {
					qq0 = (Quartet) bundledBaseMapsV.elementAt(jj - 1);
					_availSourcesV.insertElementAt(qq0, 0);
				}
			}
			_availSourcesV.addElement(new Quartet(REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, "", null));
		}
	}
	
	public Vector getAvailableSourceKeys()
	{
		// Returns the live list itself, which prepareAvailableSources may clear or replace on a
		// later refresh.
		return _availSourcesV;
	}
	
	public String getBaseMapJsonUrl(String basemapSourceKey) {
		// Linear search by key; returns the first match's URL, or an empty string when no source
		// has that key.
		String rv = "";
		if (_availSourcesV != null) {
			for (int ii = 0; ii < _availSourcesV.size(); ++ii) {
				Quartet qq0 = (Quartet) _availSourcesV.elementAt(ii);
				if (((String) qq0.first).equals(basemapSourceKey)) {
					rv = (String) qq0.third;
					break;
				}
			}
		}
		return rv;
	}
	
	private boolean isAvailableSourceKey(String basemapSourceKey) {
		boolean rv = false;
		if (_availSourcesV != null) {
			for (int ii = 0; ii < _availSourcesV.size(); ++ii) {
				Quartet qq0 = (Quartet) _availSourcesV.elementAt(ii);
				if (((String) qq0.first).equals(basemapSourceKey)) {
					rv = true;
					break;
				}
			}
		}
		return rv;
	}
	
	public Vector getSourceKeysToDelete()
	{
		// Collects the keys of TileJSON files saved in the sources directory, e.g. abc.json gives
		// abc; a file named just .json gives an empty key and is skipped. Any error returns what
		// was gathered so far.
		Vector rv = new Vector();
		try {
			String adu = getAvailSourcesDirUrl();
			if (!adu.endsWith("/")) { adu += "/";}
			File dir = new File(adu);
			// No directory yields an empty list.
			if (!dir.exists()) {
				return rv;
			}
			String[] sourceJsonFiles = dir.list(new SourceJsonFileNameFilter());
			for (int ii = 0, count = sourceJsonFiles.length; ii < count; ++ii)
			{
				String jsonFileName = sourceJsonFiles[ii];
				int extPos = jsonFileName.lastIndexOf('.');
				if (extPos != -1) {
					String basemapSourceKey = jsonFileName.substring(0, extPos);
					if (basemapSourceKey != null && !basemapSourceKey.equals("")) {
						rv.addElement(basemapSourceKey);
					}
				}
			}
		} catch(Exception e) {
			
		}
		return rv;
	}
	
	class SourceJsonFileNameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			return (name != null && name.endsWith(SOURCEJSONEXTENSION));
		}
		
	}
	private String getAvailSourcesDirUrl()
	{
		// Always ends in a separator, e.g. base /data gives /data/bgsources/.
		String baseDirUrl = TrackStorePreferences.getInstance().getBaseDirUrl();
		if (!baseDirUrl.endsWith("/")) {baseDirUrl += "/";}
		baseDirUrl += AVAILSOURCES_DIR;
		baseDirUrl += "/";
		return baseDirUrl;
	}
	
	private boolean prepareAvailSourcesTopDir()
	{
		return FileUtil.createDir(getAvailSourcesDirUrl());
	}
	
	
	public String getAvailSourcesDbFileUrl()
	{
		String adu = getAvailSourcesDirUrl();
		if (!adu.endsWith("/")) { adu += "/";}
		adu += AVAILSOURCES_FILE_NAME;
		return adu;		
	}
	
	String getFileUrlForBasemapSource(String basemapSourceKey)
	{
		String adu = getAvailSourcesDirUrl();
		if (!adu.endsWith("/")) { adu += "/";}
		adu += (basemapSourceKey + SOURCEJSONEXTENSION);
		return adu;
	}
	
	//returns an empty quartet when the key is not an available source
	Quartet getQuartetForBasemapSource(String basemapSourceKey)
	{
		// A blank default spares callers null checks: its name is empty and its marker null.
		Quartet quartet = new Quartet("", "", "", null);
		if (_availSourcesV != null) {
			for (int ii = 0; ii < _availSourcesV.size(); ++ii) {
				Quartet qq0 = (Quartet) _availSourcesV.elementAt(ii);
				if (((String) qq0.first).equals(basemapSourceKey)) {
					quartet = qq0;
					break;
				}
			}
		}
		return quartet;
	}
	
	String getViewNameForBasemapSource(String basemapSourceKey)
	{
		Quartet quartet = getQuartetForBasemapSource(basemapSourceKey);
		return (String) quartet.second;
	}

	
	void saveJsonForBasemapSource(String contents, String basemapSourceKey) throws IOException
	{
		String basemapSourceDbFileUrl = getFileUrlForBasemapSource(basemapSourceKey);
		// The key goes straight into a file name, so the canonical path must stay inside the
		// sources directory; a key such as ../x resolves outside it and is rejected with an
		// IOException.
		if (!isInsideAvailSourcesDir(basemapSourceDbFileUrl)) {
			throw new IOException("Invalid background map source key: " + basemapSourceKey);
		}
		FileUtil.writeStringToFile(basemapSourceDbFileUrl, contents);
	}

	private boolean isInsideAvailSourcesDir(String fileUrl) throws IOException
	{
		String dirPath = new File(getAvailSourcesDirUrl()).getCanonicalPath();
		String filePath = new File(fileUrl).getCanonicalPath();
		// Appending the separator keeps a sibling such as bgsources2 from passing as inside
		// bgsources.
		return filePath.startsWith(dirPath + File.separator);
	}

	/**
	 * Parses the db text. The first line holds comma-separated field names, and their count sets
	 * how many lines each record takes; fields past the fourth are read and dropped. E.g. header
	 * key,name,url,style followed by k, Name, a URL line and 1 gives one Quartet (k, Name, url,
	 * 1). A record cut short by the end of the text is discarded and parsing stops, and any
	 * exception returns the records parsed so far.
	 */
	private static Vector parseKeyValuePairsFromString(String contents)
	{
		Vector rv = new Vector();
		
		try {
			StringReader sr = new StringReader(contents);
			LineNumberReader lnr = new LineNumberReader(sr);
			//first line has field names
			String firstLine = lnr.readLine();
			String[] fieldNames = StringUtil.split(firstLine, ",");
			final int numFields = fieldNames.length;
			//every following group of numFields lines describes one source
			while (true) {
				String key = "";
				String value = "";
				String url = "";
				// Fields absent from a short header keep these defaults: empty strings and a null
				// marker.
				Integer isStyle = null;
				boolean parseError = false;
				for (int kk0 = 0;  kk0 < numFields; ++kk0) {
					if (kk0 == KEY_INDEX) {
						if ((key = lnr.readLine()) == null) {
							parseError = true;
						}
					} else if (kk0 == VALUE_INDEX) {
						if ((value = lnr.readLine()) == null) {
							parseError = true;
						}
					} else if (kk0 == URL_INDEX) {
						if ((url = lnr.readLine()) == null) {
							parseError = true;
						}
					} else if (kk0 == IS_STYLE_INDEX) {
						String isStyleStr = lnr.readLine();
						if (isStyleStr == null) {
							parseError = true;
						}
						try {
							int isStyleInt = Integer.parseInt(isStyleStr);
							// Zero leaves the marker null, making the source non-vector; any other
							// number is kept as the marker.
							if (isStyleInt != 0) {
								isStyle = new Integer(isStyleInt);
							}
						} catch(Exception e) {
							//non-numeric flag leaves isStyle unset
						}
						
					} else {
						//ignoring subsequent fields
						if (lnr.readLine() == null) {
							parseError = true;
						}
					}
					
				}
				// Only a complete record is added; the first read past the end stops the loop.
				if (parseError) {
					break;
				}
				Quartet quartet = new Quartet(key, value, url, isStyle);
				rv.addElement(quartet);
			}
			
		} catch(Exception e) {
			
		}
		return rv;
	
	}
	

	public void refreshAvailableSources(BaseMapSourcesRefreshListener listener) {
		// Any running fetch is cancelled and the listener replaced before a new fetch starts on
		// its own thread.
		if (_pbsn != null) {
			_pbsn.cancel();
		}
		_listener = listener;
		_pbsn = new PopulateBaseMapSourcesOverNetwork(this);
		new Thread(_pbsn).start();
	}
	
	//returning contents of bgsources.db as text, or error string as argument
	public void availableSourcesAsText(String text, boolean error, String errStr) {
		issueCallback(text, error, errStr);
	}

	
	private void issueCallback(String text, boolean error, String errStr) {
		if (_listener != null) {
			if (error) {
				_listener.basemapSourcesRefreshed(null, true, errStr);
			} else {
				//will work only if parse is successful
				Vector sourceKVPVector = parseKeyValuePairsFromString(text);
				// The text is parsed before anything is written, so a response with no complete
				// record leaves the stored db as it was and reports an error.
				if (sourceKVPVector == null || sourceKVPVector.size() <= 0) {
					_listener.basemapSourcesRefreshed(null, true, "Unable to parse list of available background map sources.");
				} else {

					try {
						//save the sources for future
						String dbFileUrl = getAvailSourcesDbFileUrl();
						prepareAvailSourcesTopDir();
						FileUtil.writeStringToFile(dbFileUrl, text);
						// Reloading after the write gives the listener the list exactly as
						// prepareAvailableSources builds it, with the bundled styles and refresh
						// entry added.
						prepareAvailableSources();
						
						//now return the newly available sources
						_listener.basemapSourcesRefreshed(_availSourcesV, false, "");

					} catch(Exception e) {
						// A write failure is reported as an error with the exception text
						// appended.
						_listener.basemapSourcesRefreshed(null, true, "Unable to update available sources db." + e.toString());
					}
				}
			}
			
		}
	}


	//stops a pending refresh of the available sources
	@Override
	public void cancel() {
		if (_pbsn != null) {
			try {
				_pbsn.cancel();
			} catch(Exception ignore) {
				
			}
			_pbsn = null;
		}
	}

}
