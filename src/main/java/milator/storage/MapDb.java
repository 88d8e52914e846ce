/*
 * Declares the app's storage and URL API for maps, tiles, keys, downloads, tracks, resort trees,
 * the catalog, map properties and the downloaded-map list, and hands out one shared
 * implementation. Callers reach it only through getInstance, which creates a MapDbImpl on first
 * use and returns that same object afterward, so every caller shares whatever state the
 * implementation keeps.
 */
package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

/**
 * Abstract so that callers depend only on these signatures; the one concrete class the code
 * creates is MapDbImpl.
 */
public abstract class MapDb
{
	/**
	 * Stays null until the first getInstance call and is never reset by the code here.
	 */
	static private MapDb _singleton = null;
	
	public static MapDb getInstance()
	{
		// Only the first call constructs the implementation; each later call skips this and
		// returns the stored object.
		if (_singleton == null)
			_singleton = new MapDbImpl();
		return _singleton;
	}

	// Top-level
	public abstract String getBaseDirUrl();
	public abstract String getLegacyBaseDirUrl();
	public abstract String getTopMapDirUrl();
	public abstract String getTmpDirUrlForAnalysis(boolean create);
	public abstract String getLegacyTopTrackDirectory();

	// Map related
	public abstract String getMapDirUrl(String mapKey, String viewName, boolean create);
	public abstract String getTileDirUrl(String mapKey);
	public abstract String getGisDirUrl(String mapKey);
	public abstract String getFeaturNamesFileUrl(String mapKey);
	public abstract String getPoiFileUrl(String mapKey);
	public abstract boolean mapExists(String mapKey);

	// Key (Cookie) related
	public abstract String getKeyVerifyHttpUrl(String mapKey, String legacyDeviceId);	
	/**
	 * Vector and Enumeration are raw types, so the compiler does not check element types and
	 * callers must cast what they read.
	 */
	public abstract Vector getKeyList();
	public abstract void clearKeys();
	public abstract void addKey(String key);
	public abstract Enumeration keys();
	
	// Download map-file related
	public abstract String getFileHttpUrl(String resortId, Vector keys, String fname, boolean fetchSize, int size, String superPart, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states);
	/**
	 * Same parameters as getFileHttpUrl minus fname and superPart, in the same relative order.
	 */
	public abstract String getMapPartsHttpUrl(String resortId, Vector keys, boolean fetchSize, int size, String nextPart, String packageName, String orders, boolean includeRect, boolean masterOnly, Vector states);
	public abstract String getMapZipFileUrl(String mapKey, String viewName);
	public abstract String getUpdateCheckUrl(String version);
	
	// Waypoint-file related
	public abstract String getWayPointFileUrl(String mapKey, String wpFileName);
	
	// Track-related
	public abstract String getTrackDirectory(String mapKey, String viewName, boolean create);
	public abstract String getTrackDirectoryUrl(String mapKey, String viewName, boolean create);
	public abstract Enumeration keysTracks();
	public abstract int numTrackDirs();

	// Resort-Tree related
	public abstract String getResortListFileUrl(int countryCode);
	public abstract String getResortListHttpUrl(int countryCode);
	public abstract void setResortTree(Tree tree, int countryCode);
	public abstract Tree getResortTree(int countryCode);
	
	// Catalog related
	public abstract void setCatalog(Vector catalog);
	public abstract Vector getCatalog();
	
	// Properties related
	public abstract Pair getMapProperties(String mapKey);
	public abstract Pair getTrackProperties(String trackName);
	public abstract MapViewParams getMapViewParams(String mapKey);
	
	// Downloaded-map-list related
	public abstract void saveDownloadedMap(String mapURL,
										   String mapName, 
							               long   mapSize, 
							               double mapScale,
							               boolean isAerial,
							               String  hdURL,
							               int mapReRevision)
				throws MilaTorException;
	
	public abstract void deleteDownloadedMap(String mapKey)
				throws MilaTorException;
	public abstract void deleteTracks(String trackName)
				throws MilaTorException;
	/**
	 * Declares plain Exception, so callers need a broad catch, unlike deleteAllMaps, which
	 * declares only IOException.
	 */
	public abstract void deleteAllBackgroundMaps()
			throws Exception;
	public abstract void deleteAllMaps()
			throws IOException;
	public abstract int numDownloadedMaps();
}
