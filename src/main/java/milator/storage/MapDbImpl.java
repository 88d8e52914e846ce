package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import milator.backgroundmaps.BaseMapSources;
import milator.grid.WGS84Position;
import milator.subscriptions.SubscrDb;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

class MapDbImpl extends MapDb {
    private static final String DEFAULT_POI = "default.poi.gz";
    private static final String DEFAUL_WAYPT = "default.wpt.gz";

    private static String FEATURE_FILE_NAME = "l.xml";
    private static String FEATURE_FILE_NAME_TEXT = "l.txt";
    /**
     * 86400 s per day * 365 = 31,536,000 s. This is the default for both expiry values when the
     * metadata lacks them.
     */
    private static double SECS_IN_YEAR = 86400.0*365.0; // seconds in a year
    private static String MAPS =  "maps/"; // top folder in which to store all the maps
    private static String TRACKS =  "tracks/"; // top folder in which to store all the tracks
    private static final String MAP_DIR_EXTENSION = ".mdir";
    private static final String TRACK_DIR_EXTENSION = ".tdir";
    private static String TMPDIR_FOR_ANALYSIS = "tmp_analysis/";
    private static String MYMAPS = "mymaps.txt"; // file keeping track of downloaded maps
    private static String MYTRACKS = "mytracks.txt"; // file keeping track of downloaded tracks

    private static String METADATA_FILE = "metadata.xml"; // xml file specifying cached data for the resort
    private static String KEY_LIST_FILENAME = "keys.xml"; // stores a list of ski resort keys, verfied with the server

    private static String KEY_TAG = "key";
    private static String NAME_ATTR = "name";

    /**
     * Indexed by country code in getResortListFileUrl. Entry 0 is also the fallback for any
     * unknown code.
     */
    private static final String _featuredByCountryFile[] =
    {
        "resort.list",
        "ca_resort.list",
        "nz_resort.list",
    };

    // list of characters that are allowed in a filename
    private char _allowedChars[] = {
        ',', ' ', '(', ')', ':', '-', '_', '+', '.', '?', ';',
    };
    /**
     * -1 marks that no resort tree has been cached yet.
     */
    private int _cachedCountryCode = -1;
    TrackStorePreferences _prefs = TrackStorePreferences.getInstance(); // track store preferences
    // urls for various files
    RestUrls _restUrls = RestUrls.getInstance();
    private String _topMapDir = null; // cached value of map dir
    private String _topTracksDir = null; // cached value of tracks dir
    private Vector _keyV = null; // cache of key list
    private Tree _resortTree = null; // cache of resort tree
    private Vector _catalog = null; // catalog object
    // entries in this table contain (map display name and the directory where they are stored)
    private Hashtable _resortnameToMapDir;

    private Hashtable _resortnameToTrackDir;

    /**
     * Only the maps index is loaded at construction. The track table starts empty here.
     */
    public MapDbImpl() {
        // initialize data structures
        if(_resortnameToMapDir == null) {
            _resortnameToMapDir = new Hashtable();
        }
        if(_resortnameToTrackDir == null) {
            _resortnameToTrackDir = new Hashtable();
        }
        readDownloadedMapsIndex();
    }
    
    // call whenever base folder preferences changes
    private void resetCachedTopDir() {
        // _topTracksDir is not cleared here, so track paths keep using the previous base folder.
        _topMapDir = null;
    }
    
    private String getTopMapDir() {
        if(_topMapDir == null) {
            String baseTopDir = getBaseDir();
            if(!baseTopDir.endsWith("/")) {
                baseTopDir = baseTopDir + '/';
            }
            // check if the dir exists
            String topDir = baseTopDir + MAPS;
            // The path is cached only when the directory exists or could be created. On failure
            // null is returned, and the next call tries again.
            if(FileUtil.createDirectory(topDir)) {
                _topMapDir = topDir;
            }
        }
        return _topMapDir;
    }
    
    public String getTopMapDirUrl() {
        return getTopMapDir();
    }

    private String getBaseDir() {
        return _prefs.getTrackDirectory();
    }
    
    public String getBaseDirUrl() {
        return getBaseDir();
    }
    
    public String getLegacyBaseDirUrl() {
        return DeviceContext.getLegacyTopDirectory();
    }


    // returns pathToParentDir/baseName<extension>/ and creates it,
    // uses the current time in millis as baseName if none is given; returns null if the dir can't be created
    private String getNextUniqueDir(String parentDir, String baseName, String extension) {
        if(parentDir != null) {
            if(!parentDir.endsWith("/")) {
                parentDir = parentDir + '/';
            }
            // append [/baseName]<extension>/ to this
            String dirNameComp = "";
            if(baseName == null || baseName.equals("")) {
                // With no base name, the folder is named by the current time in millis followed by
                // the extension and '/'. Two calls in the same millisecond give the same path.
                long timeVal = new Date().getTime();
                dirNameComp = timeVal + extension + '/';
            } else {
                dirNameComp = baseName + extension + '/';
            }
            // now create a folder with the name
            parentDir = parentDir + dirNameComp;
            // verify that the folder itself exists
            if(!FileUtil.createDirectory(parentDir)) {
                parentDir = null;
            }
        }
        return parentDir;
    }

    
    // returns pathToMAPSDir/baseName<MAP_DIR_EXTENSION>/
    private String getNextDirForMapDownload(String baseName) {
        String parentDir = getTopMapDir();
        return getNextUniqueDir(parentDir, baseName, MAP_DIR_EXTENSION);
    }

    /**
     * Every key and disambiguator resolves to the same top folder for MGL map files, which is
     * created when asked for.
     */
    public String getMapDirUrl(String _mapKey, String viewName, boolean createDir) {
    	String dir = TrackStorePreferences.getInstance().getTopDirForMGLMapFiles();
    	if (createDir)
    		FileUtil.createDir(dir);
    	return dir;
    }
    
    public String getTileDirUrl(String _mapKey) {
        // the tiles and meta data for the key are both stored in the map dir - so return map dir 
        return getTopMapDirUrl();
    }


    public Pair getMapProperties(String mapNameOrKey) {
        return (Pair) _resortnameToMapDir.get(mapNameOrKey);
    }
    
    // url for the zip file
    public String getMapZipFileUrl(String mapDesignator, String viewName) {
        // first get the map dir
        String mapDir = getMapDirUrl(mapDesignator, viewName, true);
        if(mapDir != null) {
            if(!mapDir.endsWith("/")) {
                mapDir = mapDir + '/';
            }
            // Because getMapDirUrl ignores its arguments, every map designator gets the same
            // map.zip path.
            mapDir += "map.zip";
        }
        return mapDir;
    }

    // constructs and returns an http url for a resource file, computations are handled by RestUrls
    public String getFileHttpUrl(String resortId, Vector keys, String fname, boolean fetchSize,
                                 int size, String superPart, String nextPart,
                                  String packageName, String orders,
                                  boolean includeRect,
                                  boolean masterOnly,
                                  Vector states // each non-empty state is sent as a state parameter
                                 ) {
        return _restUrls.getFileHttpUrl(resortId, keys, fname, fetchSize, size, 
            superPart, nextPart, packageName, orders, includeRect, masterOnly, 
            states);
    }

    // returns an http url to get a list of resort map parts from the server
    public String getMapPartsHttpUrl(String resortId,
                                Vector keys,
                                boolean fetchSize,
                                int size, // sent as the size parameter when fetchSize is set
                                String nextPart, 
                                String packageName,
                                String orders, // sent as the orders parameter
                                boolean includeRect, // passed on to RestUrls, which does not use it
                                boolean masterOnly, // when true, asks for token URLs
                                Vector states // each non-empty state is sent as a state parameter
                            ) {
    	return _restUrls.getMapPartsHttpUrl(resortId, keys,
    			fetchSize, size, nextPart, packageName, orders,
    			includeRect, masterOnly, states);
    	
    }

    // from a list of resorts, return the dir containing metadataData
    public String getMetaDataDirUrl(String mapDesignator) {
        String metaDir = getTopMapDirUrl();
        if(metaDir != null) {
            if(!metaDir.endsWith("/")) {
                metaDir = metaDir + '/';
            }
            // The designator becomes one folder name under the map top dir, for example
            // "maps/powderhorn/".
            metaDir = metaDir + mapDesignator + '/';
        }
        return metaDir;
    }

    // from a list of resorts, return the meta file url
    private String getMetaDataFileUrl(String mapDesignator) {
        String url = null;
        String dir = getMetaDataDirUrl(mapDesignator);
        if(dir != null) {
            if(!dir.endsWith("/")) {
                dir = dir + '/';
            }
            url = dir + METADATA_FILE;
        }
        return url;
    }
    
    // this is only used for MapDownloader to update mapsource info, but not for restoring
    // from a backup (so don't use this to feature map related properties)
    // changeable map related properties are start time millis and download time
    private void saveMapViewParams(String mapKey, MapViewParams params, long startTimeMillis, long downloadTimeMillis, String packageName, double disableExpirySecs, boolean setDisableExpiry) throws IOException {
        try {
            String metaDataUrl = getMetaDataFileUrl(mapKey);
            if(metaDataUrl != null) {
                // get all fields from the existing file - write a new file with
                // modifications
                params.setStartTimeMillis(startTimeMillis);
                params.setDownloadTime(downloadTimeMillis);
                if(setDisableExpiry) {
                    params.setDisableExpirySecs(disableExpirySecs);
                }
                params.setPackageName(packageName);
                byte contents[] = params.toString().getBytes("UTF-8");
                // The metadata file is XOR-encoded with the same key getMapViewParams decrypts
                // with. Changing the key on one side only makes every saved map unreadable.
                byte encrypted[] = EncryptionUtil.encryptXor(EncryptionUtil.xorEncryptionKey, contents);
                FileUtil.writeBytesToFile(metaDataUrl, encrypted);
            }
        } catch(Exception ex) {
            // Every failure, encoding errors included, leaves as an IOException carrying only the
            // original message text.
            throw new IOException(ex.toString());
        }
    }
    
    public MapViewParams getMapViewParams(String mapKey) {
        // get the metadata file from the mapKey
        String metaDataUrl = getMetaDataFileUrl(mapKey);
        if(metaDataUrl != null) {
            FileInputStream metaDataStream = null;
            try {
                File f = new File(metaDataUrl);
                metaDataStream = new FileInputStream(f);
                long byteLen = f.length();
                // following throws an exception if there is a problem, does not return null
                byte contents[] = EncryptionUtil.decryptXor(EncryptionUtil.xorEncryptionKey, metaDataStream, (int) (byteLen+100L));
                String data = new String(contents);
                if(data != null) {
                    ResortMap resortMap = parseResortMapInfo(data);
                    return resortMap.getMapViewParams();
                }
            } catch(Exception ex) {
                // A missing file, wrong key, malformed XML or unparsable number all give null.
                // Callers cannot tell a missing map from a damaged one.
                return null;
            } finally {
                if(metaDataStream != null) {
                    try {
                        metaDataStream.close();
                    } catch(Exception ex) {
                    }
                }
            }
        }
        return null;
    }
    
    // write contents of hashtable into a string and return it
    private String createStringToWrite(Hashtable table) {
        StringBuffer sb = new StringBuffer();
        sb.append("<table>");
        Enumeration topElems = table.keys();
        while(topElems.hasMoreElements()) {
            String key = (String) topElems.nextElement();
            Pair p = (Pair) table.get(key);
            String value = (String) p.first;
            String type = (String) p.second;
            sb.append("<entry ");
            // Key and type go into attributes without escaping, so they must not contain '"', '<'
            // or '&'. The value goes into CDATA, so it must not contain "]]>". Breaking either
            // rule makes readTable drop the whole file. Pair.first is written as the element body
            // and Pair.second as the "value" attribute. readTable builds Pair(body, value
            // attribute), so the round trip keeps both in place.
            sb.append(" key="+'"'+key+'"'+' ');
            sb.append(" value="+'"'+type+'"'+' ');
            sb.append(" >");
            sb.append("<"+"![CDATA["+value+"]]>");
            sb.append("</entry>");
        }
        sb.append("</table>");
        return sb.toString();
    }
    

    private String getDownloadedMapsIndexUrl() {
        String topDir = getBaseDirUrl();
        if(!topDir.endsWith("/")) {
            topDir += '/';
        }
        return topDir + MYMAPS;
    }

    private void writeDownloadedMapsFile() throws IOException {
        String contentStr = createStringToWrite(_resortnameToMapDir);
        String downloadedMapsUrl = getDownloadedMapsIndexUrl();
        FileUtil.writeStringToFile(downloadedMapsUrl, contentStr);
    }

    // saves the mapping from resort name to the top dir containing the map
    // and adds the subscription for the package, if one is given
    // mapKey is the name of map portions etc on the server
    public void saveDownloadedMap(String mapKey, String mapUrl, long expiryTimeMillis, double disableExpirySecs, boolean disableExpirySecsSet, String packageName, int subscriptionGroup) 
        throws MilaTorException {
        try {
            // now update the maps index file
            if(!_resortnameToMapDir.containsKey(mapKey)) { // no entry
                Pair p = new Pair(mapUrl, "");
                _resortnameToMapDir.put(mapKey, p);
            }
            writeDownloadedMapsFile();
            // update the subscription
            String subscriptionId = packageName;
            // A subscription is recorded only for a non-empty package name.
            if(subscriptionId != null && !subscriptionId.equals("")) {
                SubscrDb.getInstance().addSubscriptionToDb(subscriptionId, expiryTimeMillis, disableExpirySecs, subscriptionGroup);
            }
        } catch(Exception ex) {
            // Failures writing the index or adding the subscription both surface as
            // MilaTorException. The in-memory entry stays even if the file write failed.
            throw new MilaTorException(ex);
        }
        // look up the map dir for the downloaded map
        // Note, should be called after the file for the map has been completely written
        try {
            getMapDirUrl(mapKey, null, false);
        } catch(Exception ex) {
            // ignored
        }
    }

    // if this is a known map, returns the map url, else returns null
    private String removeMapFromIndex(String mapDesignator) {
        if(_resortnameToMapDir.containsKey(mapDesignator)) {
            Pair p = (Pair) _resortnameToMapDir.remove(mapDesignator);
            // This returns the Pair's second element, not the first. A null result means only that
            // the name was not in the index.
            return (String) p.second;
        }
        return null;
    }

    public void printNumFilesToDelete(MapViewParams params) {
        // get min zoom
        Enumeration iter = params.getMercatorBound().elements();
        params.getMinZoomLevel();
        int totalNum = 0; // total num of files including list till count
        int totalNum2 = 0; // total num exluding top-level
        while(iter.hasMoreElements()) {
            MapViewParams.MapBoundsMercator b = (MapViewParams.MapBoundsMercator) iter.nextElement();
            int topLeftX = b._topLeftX;
            int topLeftY = b._topLeftY;
            int bottomRightX = b._bottomRightX;
            int bottomRightY = b._bottomRightY;

            // just verify that bottom right >= top left
            if(bottomRightX >= topLeftX && bottomRightY >= topLeftY) {
                // This is an inclusive tile count: a bounds of x 10..12 and y 20..21 gives 3*2 = 6
                // tiles.
                totalNum += (((bottomRightX-topLeftX)+1) * ((bottomRightY-topLeftY)+1));
            }

            // Moving each edge inward by one counts only interior tiles. For the same 10..12 by
            // 20..21 box, y becomes 21..20, which is empty, so nothing is added to totalNum2.
            topLeftX++; topLeftY++; bottomRightX--; bottomRightY--;
            if(bottomRightX >= topLeftX && bottomRightY >= topLeftY) {
                totalNum2 += (((bottomRightX-topLeftX)+1) * ((bottomRightY-topLeftY)+1));
            }
        }
        System.out.println("incl="+totalNum+" excl="+totalNum2);
    }

    // delete a downloaded map with the given name
    public void deleteDownloadedMap(String mapDesignator) throws MilaTorException {
        try {
            // The index is rewritten before any file is touched. The map therefore drops out of
            // the list even if reading its metadata or deleting its tiles fails afterwards.
            removeMapFromIndex(mapDesignator);
            writeDownloadedMapsFile();
            // now remove the folder for the map
            String mapUrl = getTileDirUrl(mapDesignator);
            // get the map view params
            MapViewParams params = getMapViewParams(mapDesignator);
            // Without readable metadata, the tiles and the metadata folder stay on disk and only
            // the index entry is gone.
            if(params == null) {
                return;
            }
            // get min zoom
            Enumeration iter = params.getMercatorBound().elements();
            int minZoomLevel = params.getMinZoomLevel();
            while(iter.hasMoreElements()) {
                MapViewParams.MapBoundsMercator b = (MapViewParams.MapBoundsMercator) iter.nextElement();
                int topLeftX = b._topLeftX;
                int topLeftY = b._topLeftY;
                int bottomRightX = b._bottomRightX;
                int bottomRightY = b._bottomRightY;
                for(int i = topLeftX; i <= bottomRightX; i++) {
                    for(int j = topLeftY; j <= bottomRightY; j++) {
                        // Tile files sit at <tile dir><zoom>/<x>/<y>.ext. getTopMapDir always ends
                        // in "maps/", so no separator is added before the zoom.
                        String filename = mapUrl + minZoomLevel + '/' + i + '/' + j + ".ext";
                        FileUtil.deleteIOneFile(filename);
                    }
                }
                // Each bounds entry is taken as one zoom level, in order from the minimum zoom
                // upward. The first entry is minZoomLevel and the second is minZoomLevel+1.
                // Reordering the bounds vector would make this delete files at the wrong zoom.
                minZoomLevel++;
            }
            String metaDirUrl = getMetaDataDirUrl(mapDesignator);
            FileUtil.deleteFolder(metaDirUrl);
        } catch(Exception ex) {
            throw new MilaTorException(ex);
        }
    }

    // creates a document builder that does not process doctype declarations or expand entities
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE stops these files from declaring entities or pulling in external
            // DTDs. A parser without this feature throws here, and the builder is still created
            // with entity expansion turned off.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch(ParserConfigurationException ex) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }

    // read the key->value table from the file and put into the hashtable
    private void readTable(String filePath, Hashtable table) {
        String fileData = FileUtil.readStringFromFile(filePath);
        if(fileData != null) {
            try {
                DocumentBuilder db = newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(fileData.getBytes("UTF-8")));
                Element rootElem = doc.getDocumentElement();
                rootElem.normalize();
                NodeList entries = rootElem.getElementsByTagName("entry");
                int numEntries = entries.getLength();
                for(int i = 0; i < numEntries; i++) {
                    Node childNode = entries.item(i);
                    if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) childNode;
                        String attrValue1 = elem.getAttribute("key");
                        String attrValue2 = elem.getAttribute("value");
                        String data = "";
                        // An entry written by createStringToWrite holds one CDATA child, whose
                        // text becomes Pair.first. An empty entry leaves it as "".
                        Node dataNode = elem.getFirstChild(); // cdata
                        if(dataNode != null) {
                            data = dataNode.getNodeValue();
                        }
                        Pair p = new Pair(data, attrValue2);
                        table.put(attrValue1, p);
                    } else {
                        // This throw is swallowed below, like any parse error. Entries put before
                        // it stay in the table, so a damaged file can leave a partial index. A
                        // missing file leaves the table unchanged.
                        throw new IOException("Invalid xml format type");
                    }
                }
            } catch(Exception ex) {
            }
        }
    }

    // reads list of resort map urls from the maps index file and adds them to the internal table
    private void readDownloadedMapsIndex() {
        String downloadedMapsUrl = getDownloadedMapsIndexUrl();
        readTable(downloadedMapsUrl, _resortnameToMapDir);
    }

    public Enumeration keys() {
        if(_resortnameToMapDir != null) {
            return _resortnameToMapDir.keys();
        } else {
            return null;
        }
    }

    public int numDownloadedMaps() {
        if(_resortnameToMapDir != null) {
            return _resortnameToMapDir.size();
        } else {
            return 0;
        }
    }

    // processes resort map xml strings such as the one returned by getResortTestString()
    private ResortMap parseResortMapInfo(String resortMapStr) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException, NumberFormatException {
        ResortMap resortMap = new ResortMap();
        DocumentBuilder db = newDocumentBuilder();
        Document doc = db.parse(new ByteArrayInputStream(resortMapStr.getBytes("UTF-8")));
        Element rootElem = doc.getDocumentElement();
        rootElem.normalize();
        // getAttribute returns "" for a missing attribute, so the "" checks below are what catch
        // absent attributes. minzoom, maxzoom, long, lat and the four corner attributes have no
        // default: a missing one throws NumberFormatException, which getMapViewParams turns into
        // null. Missing ext becomes ".ext", missing country becomes "US", and missing dt or st
        // fall back to one fixed millisecond value. Expiry values are parsed as float before
        // widening to double, so they keep about seven significant digits.
        String mapKey = rootElem.getAttribute("mapkey");
        String minZoom = rootElem.getAttribute("minzoom");
        String maxZoom = rootElem.getAttribute("maxzoom");
        String longitude = rootElem.getAttribute("long");
        String latitude = rootElem.getAttribute("lat");
        String tlLongitude = rootElem.getAttribute("tllong");
        String tlLatitude = rootElem.getAttribute("tllat");
        String brLongitude = rootElem.getAttribute("brlong");
        String brLatitude = rootElem.getAttribute("brlat");
        String version = rootElem.getAttribute("version");
        String noticeExpiry = rootElem.getAttribute("noticeexpiry");
        String disableExpiry = rootElem.getAttribute("disableexpiry");
        String extension = rootElem.getAttribute("ext");
        String countryCodeStr = rootElem.getAttribute("country");
        String downloadTimeStr = rootElem.getAttribute("dt");
        String startTimeStr = rootElem.getAttribute("st");
        String packageName = rootElem.getAttribute("pkg");

        // construct the basics
        resortMap.setMapViewParams(mapKey,
                                   Integer.parseInt(minZoom, 10),
                                   Integer.parseInt(maxZoom, 10),
                                   Double.parseDouble(longitude),
                                   Double.parseDouble(latitude),
                                   Double.parseDouble(tlLongitude),
                                   Double.parseDouble(tlLatitude),
                                   Double.parseDouble(brLongitude),
                                   Double.parseDouble(brLatitude),
                                   version,
                                   noticeExpiry == null || noticeExpiry.equals("") ? SECS_IN_YEAR : Float.parseFloat(noticeExpiry),
                                   disableExpiry == null || disableExpiry.equals("") ? SECS_IN_YEAR : Float.parseFloat(disableExpiry),
                                   extension == null || extension.equals("") ? ".ext" : extension,
                                   countryCodeStr == null || countryCodeStr.equals("") ? "US" : countryCodeStr, // to defend against old saved params
                                   downloadTimeStr == null || downloadTimeStr.equals("") ? 1333238400000L : Long.parseLong(downloadTimeStr),
                                   startTimeStr == null || startTimeStr.equals("") ? 1333238400000L : Long.parseLong(startTimeStr),
                                   packageName == null ? "" : packageName
                                  );

        return resortMap;
    }
    
    private void testParsing() {
        try {
            parseResortMapInfo(getResortTestString());
        } catch(Exception ex) {
        }
    }
    
    private String getTopTracksDir() {
        if(_topTracksDir == null) {
            String baseTopDir = getBaseDir();
            if(!baseTopDir.endsWith("/")) {
                baseTopDir = baseTopDir + '/';
            }
            // check if the dir exists
            String topDir = baseTopDir + TRACKS;
            if(FileUtil.createDirectory(topDir)) {
                _topTracksDir = topDir;
            }
        }
        return _topTracksDir;
    }

    public String getLegacyTopTrackDirectory() {
    	String legBaseDir = DeviceContext.getLegacyTopDirectory();
        if(!legBaseDir.endsWith("/")) {
        	legBaseDir = legBaseDir  + '/';
        }
        String topDir = legBaseDir + TRACKS;
    	return topDir;
    }


    private String getNextDirForTracks(String baseName) {
        String parentDir = getTopTracksDir();
        return getNextUniqueDir(parentDir, baseName, TRACK_DIR_EXTENSION);
    }

    public String getTrackDirectory(String mapKey, String viewName, boolean createIt) {
    	// All arguments are ignored, so every track shares the tracks top dir.
    	return getTopTracksDir();
    }

    public String getTrackDirectoryUrl(String mapKey, String viewName, boolean createIt) {
        return getTrackDirectory(mapKey, viewName, createIt); // just return the dir
    }
    
    private String getTrackdirIndexUrl() {
        String topDir = getBaseDirUrl();
        if(!topDir.endsWith("/")) {
            topDir += '/';
        }
        return topDir + MYTRACKS;
    }
    
    private void writeTrackdirIndex() throws IOException {
        String contentStr = createStringToWrite(_resortnameToTrackDir);
        String trackdirIndexUrl = getTrackdirIndexUrl();
        FileUtil.writeStringToFile(trackdirIndexUrl, contentStr);
    }
    
    private void readTrackdirIndex() {
        String trackdirIndexUrl = getTrackdirIndexUrl();
        readTable(trackdirIndexUrl, _resortnameToTrackDir);
    }

    // returns the index entry for the track
    // or null if the track does not exist
    public Pair getTrackProperties(String trackName) {
        return (Pair) _resortnameToTrackDir.get(trackName);
    }
    
    // deletes the entry from the index, returns the dir url it maps to
    // returns null if the trackname does not exist in the index
    private String removeFromTrackIndex(String trackName) {
        if(_resortnameToTrackDir.containsKey(trackName)) {
            Pair p = (Pair) _resortnameToTrackDir.remove(trackName);
            return (String) p.second;
        }
        return null;
    }

    // delete the tracks with the given name
    public void deleteTracks(String trackName) throws MilaTorException {
        try {
            // The folder comes from the second element of the index Pair. The index is rewritten
            // before the folder is deleted, so a failed delete leaves the folder on disk but out
            // of the index.
            String trackDir = removeFromTrackIndex(trackName);
            if(trackDir != null) {
                writeTrackdirIndex();
                // now remove the folder for the tracks
                if(!trackDir.endsWith("/")) {
                    trackDir += '/';
                }
                FileUtil.deleteFolder(trackDir);
            }
        } catch(Exception ex) {
            throw new MilaTorException(ex);
        }
    }

    public int numTrackDirs() {
        if(_resortnameToTrackDir != null) {
            return _resortnameToTrackDir.size();
        } else {
            return 0;
        }
    }
    
    public Enumeration keysTracks() {
        if(_resortnameToTrackDir != null) {
            return _resortnameToTrackDir.keys();
        } else {
            return null;
        }        
    }
    
    public String getGisDirUrl(String mapDesignator) {
        String retVal = getMapDirUrl(mapDesignator, null, false); // for now, the same folder is used to store map data as well as gis data
        // A trailing '/' is added so callers can append file names directly.
        if(retVal != null && !retVal.endsWith("/")) {
            retVal += '/';
        }
        return retVal;
    }

    // get url of the text file containing names of features for the given resort
    public String getFeaturNamesFileUrl(String mapDesignator) {
        String dirUrl = getMapDirUrl(mapDesignator, null, false);
        // The text feature file is preferred. The xml path is returned without checking that it
        // exists.
        if(dirUrl != null) {
            if(!dirUrl.endsWith("/")) {
                dirUrl += '/';
            }
            String url = dirUrl + FEATURE_FILE_NAME_TEXT;
            // check if the file exists
            if(FileUtil.exists(url)) {
                return url;
            } else {
                // fall back to the xml feature file
                url = dirUrl + FEATURE_FILE_NAME;
                return url;
            }
        }
        return null;
    }

    public String getResortListFileUrl(int countryCode) {
        String resortListFile = getBaseDirUrl();
        if(!resortListFile.endsWith("/")) {
            resortListFile += '/';
        }
        // Out-of-range codes, negatives included, fall back to entry 0. Country 1 gives
        // "ca_resort.list"; country 7 gives "resort.list".
        if(countryCode >= 0 && countryCode < _featuredByCountryFile.length) {
            resortListFile += _featuredByCountryFile[countryCode];
        } else {
            resortListFile += _featuredByCountryFile[0];
        }
        return resortListFile;
    }

    public String getResortListHttpUrl(int countryCode) {
        return _restUrls.getResortListHttpUrl(countryCode);
    }

    // url of the file storing the key list
    private String getKeyFileUrl() {
        String keyUrl = getBaseDirUrl();
        if(!keyUrl.endsWith("/")) {
            keyUrl += '/';
        }
        keyUrl += KEY_LIST_FILENAME;
        return keyUrl;
    }

    public Vector getKeyList() {
        if(_keyV != null) {
            return _keyV;
        }
        // load the cache
        _keyV = loadKeyList();
        return _keyV;
    }
    
    private boolean keyExists(Vector keyList, String key) {
        Enumeration iter = keyList.elements();
        while(iter.hasMoreElements()) {
            String keyName = (String) iter.nextElement();
            if(keyName.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public void addKey(String key) {
        if(_keyV != null) {
            // key list exists, verify that it does not contain the key, if it does not, add it
            if(!keyExists(_keyV, key)) {
                _keyV.addElement(key);
                saveKeyList();
            }
        } else {
            // Loading first keeps the keys already saved on disk. When nothing loads, the file is
            // replaced by a list holding only this key.
            Vector v = loadKeyList();
            _keyV = v;
            if(v != null) {
                if(!keyExists(_keyV, key)) {
                    _keyV.addElement(key);
                    saveKeyList();
                }
            } else {
                Vector vnew = new Vector(1, 1);
                vnew.addElement(key);
                _keyV = vnew;
                saveKeyList();
            }
        }
    }

    private void saveKeyList() {
        if(_keyV != null) {
            StringBuffer keyFile = new StringBuffer();
            keyFile.append("<keys>");
            // write the names
            Enumeration keyNames = _keyV.elements();
            while(keyNames.hasMoreElements()) {
                String keyName = (String) keyNames.nextElement();
                // Keys are written into an attribute without escaping. A key containing '"', '<'
                // or '&' makes the next load fail, and loadKeyList then returns null.
                keyFile.append("<"+KEY_TAG+ ' ' + NAME_ATTR+"=" + '"' + keyName + '"' + ">");
                keyFile.append("</"+KEY_TAG+ ">");
            }
            keyFile.append("</keys>");
            // now save a copy to the file
            String keyFileUrl = getKeyFileUrl();
            // Write failures are ignored. The in-memory list keeps the key, so the file lags
            // behind until the next successful save.
            try {
                FileUtil.writeStringToFile(keyFileUrl, keyFile.toString());
            } catch(Exception ex) {
            }
        }
    }

    public void clearKeys() {
        // With no list loaded yet, nothing is cleared and keys.xml is left as it is.
        if(_keyV != null) {
            _keyV.clear();
            saveKeyList();
        }
    }

    // returns list of keys in the persistent key file, null on any exception
    private Vector loadKeyList() {
        String keyFileUrl = getKeyFileUrl();
        try {
            String fileData = FileUtil.readStringFromFile(keyFileUrl);
            if(fileData != null) {
                DocumentBuilder db = newDocumentBuilder();
                String contents = fileData;
                Document doc = db.parse(new ByteArrayInputStream(contents.getBytes("UTF-8")));
                Element rootElem = doc.getDocumentElement();
                rootElem.normalize();
                NodeList keyList = rootElem.getElementsByTagName(KEY_TAG);
                int numKeys = keyList.getLength();
                // A file with no key elements yields null, not an empty Vector.
                if(numKeys > 0) {
                    Vector v = new Vector(numKeys, 1);
                    for(int i = 0; i < numKeys; i++) {
                        Node keyNode = keyList.item(i);
                        // Non-element nodes are skipped silently here. In readTable the same case
                        // aborts the read instead.
                        if(keyNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element elem = (Element) keyNode;
                            String attrib = elem.getAttribute(NAME_ATTR);
                            v.addElement(attrib);
                        }
                    }
                    return v;
                }
            }
        } catch(Exception ex) {
        }
        return null;
    }
    
    // returns an http url which will be used to verify the given key with the server
    public String getKeyVerifyHttpUrl(String key, String ticker) {
        return _restUrls.getKeyVerifyHttpUrl(key, ticker);
    }
    
    public String getUpdateCheckUrl(String osId) {
        return _restUrls.getUpdateCheckUrl(osId);
    }

    // returns the temporary dir used for analysis, recreated empty if init is set
    // returns null if the dir can't be created or does not exist
    public String getTmpDirUrlForAnalysis(boolean init) {
        String metaDataDir = getTopMapDir();
        String tmpDirUrl = null;
        if(metaDataDir != null) {
            if(!metaDataDir.endsWith("/")) {
                metaDataDir += '/';
            }
            String tmpDirForAnalysis = metaDataDir + TMPDIR_FOR_ANALYSIS;
            if(init) {
                try {
                    // With init set, the folder is emptied by deleting and recreating it, and a
                    // failed delete or create returns null. Without init, the folder must already
                    // exist.
                    FileUtil.deleteFolder(tmpDirForAnalysis);
                } catch(Exception ex) {
                    return null;
                }
                boolean result = FileUtil.createDir(tmpDirForAnalysis);
                if(!result) {
                    return null;
                }
            } else {
                if(!FileUtil.exists(tmpDirForAnalysis)) {
                    return null;
                }
            }
            tmpDirUrl = tmpDirForAnalysis;
        }
        return tmpDirUrl;
    }
    
    // returns pointer to the local poi file
    public String getPoiFileUrl(String mapKey) {
        String metaDir = getMetaDataDirUrl(mapKey);
        if(metaDir != null) {
            if(!metaDir.endsWith("/")) {
                metaDir = metaDir + '/';
            }
            metaDir += DEFAULT_POI;
        }
        return metaDir;
    }
    
    // returns the waypoint file for the track file passed
    public String getWayPointFileUrl(String trackFileUrl, String disambiguator) {
        // Because getTrackDirectory ignores its arguments, every track gets the same waypoint file
        // path.
        String dir = getTrackDirectoryUrl(trackFileUrl, disambiguator, true);
        if(dir != null) {
            if(!dir.endsWith("/")) {
                dir = dir + '/';
            }
            dir += DEFAUL_WAYPT;
        }
        return dir;
    }

    // return true if a map for the designator exists, false otherwise
    public boolean mapExists(String mapDesignator) {
        // map designator is just map name, check in table
        Pair p = getMapProperties(mapDesignator);
        return p != null;
    }
    
    private boolean isCharAllowed(char ch) {
        // Only ASCII letters and digits pass this test. Accented and other non-ASCII letters fall
        // through to the list below and are replaced.
        boolean retVal = (((ch >= 'a') && (ch <= 'z')) ||
                          ((ch >= 'A') && (ch <= 'Z')) ||
                          ((ch >= '0') && (ch <= '9')));
        if(!retVal) {
            int len = _allowedChars.length;
            for(int i = 0; i < len; i++) {
                if(_allowedChars[i] == ch) {
                    return true;
                }
            }
        }
        return retVal;
    }

    // replaces every character that is not allowed with '_'
    public String makeMapnameSafeForXml(String mapName) {
        // For example, "Café <A&B>" becomes "Caf_ _A_B_". Quotes, '<', '>', '&' and '/' never
        // survive, while ':' and '?' do. A null name throws NullPointerException.
        char chArray[] = mapName.toCharArray();
        for(int i = 0; i < chArray.length; i++) {
            if(!isCharAllowed(chArray[i])) {
                chArray[i] = '_';
            }
        }
        return new String(chArray);
    }
    
    // rename an existing map as a new map - assumes that names are valid names
    public void renameMap(String oldMapName, String newMapName) throws IOException {
        // Removing first means an unknown old name throws IOException without touching the index
        // or the file.
        String dir = removeMapFromIndex(oldMapName);
        if(dir == null) {
            throw new IOException("Map not present");
        } else {
            // make map name safe
            String newName = makeMapnameSafeForXml(newMapName);
            Pair p = new Pair(newName, dir);
            _resortnameToMapDir.put(oldMapName, p);
            writeDownloadedMapsFile();
        }
    }

    public Tree getResortTree(int countryCode) {
        // Only one tree is cached, for the last country set; -1 means none has been cached yet.
        // Any other code returns null instead of loading a tree.
        if(countryCode == _cachedCountryCode) {
            return _resortTree;
        }
        return null;
    }
    
    public void setResortTree(Tree t, int countryCode) {
        _cachedCountryCode = countryCode;
        _resortTree = t;
    }
    
    public Vector getCatalog() {
        return _catalog;
    }
    
    public void setCatalog(Vector catal) {
        _catalog = catal;
    }
    
    // deletes all maps in the map dir
    public void deleteAllMaps() throws IOException {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String topDir = prefs.getTopDirForMGLMapFiles();
        if(!topDir.endsWith("/")) {
            topDir = topDir + '/';
        }
        // Only folders named by the preference source keys are deleted, each relative to the MGL
        // top dir. The map index is cleared and rewritten only if deleteFoldersAfterRename returns
        // without throwing.
        Vector srcKeysContentToDelete = prefs.getSourceKeysToDelete();
        int len = srcKeysContentToDelete.size();
        Vector vecToDelete = new Vector();
        for(int i = 0; i < len; i++) {
        	String dirPath = topDir + (String) srcKeysContentToDelete.elementAt(i);
        	vecToDelete.addElement(dirPath);
        }
        FileUtil.deleteFoldersAfterRename(vecToDelete);
        _resortnameToMapDir.clear();
        writeDownloadedMapsFile();
    }
    
    // deletes all tiles in all basemaps
    public void deleteAllBackgroundMaps() throws Exception {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String topDir = prefs.getTopDirForMGLMapFiles();
        if(!topDir.endsWith("/")) {
            topDir = topDir + '/';
        }
        BaseMapSources baseMapsSources = BaseMapSources.getInstance();
        // obtain a list of all directories under all basemap sources
        Vector vecToDelete1 = baseMapsSources.getSourceKeysToDelete();
        Vector vecToDelete2 = new Vector();
        int len = vecToDelete1.size();
        for(int i = 0; i < len; i++) {
            String subDir = (String) vecToDelete1.elementAt(i);
            String dirPath = topDir + subDir;
            vecToDelete2.addElement(dirPath);
        }
        FileUtil.deleteFoldersAfterRename(vecToDelete2);
    }
    
    String getResortTestString() {
        return "<resort mapkey=\"powderhorn\" baseurl=\"http://www.skimaps.example/static_html/powderhorn\" minzoom=\"14\" maxzoom=\"15\" long=\"-108.15182\" lat=\"39.06335\"><zoom val=\"14\" minx=\"3269\" maxx=\"3270\" miny=\"6257\" maxy=\"6258\"></zoom><zoom val=\"15\" minx=\"6538\" maxx=\"6541\" miny=\"12514\" maxy=\"12517\"></zoom></resort>";
    }

    // stores the info for a resort - type, base url and other params for the map - params here are not tied to the structure of on disk maps
    private class ResortMap {
        MapViewParams _params;
        // needed to complete the url
        String _baseUrl = null;
        private String _mapKey = null; // the server key for the resort that this map corresponds to
        // vector of Strings of the form "zoom_y_x.ext" (filenames)
        Vector _mapTiles = new Vector();
        public ResortMap() {
        }
        
        public void setMapViewParams(String mapKey, int minZoomLevel, int maxZoomLevel, double longitude, double latitude, 
                                     double topLeftLong, double topLeftLat, 
                                     double bottomRightLong, double bottomRightLat, 
                                     String version,
                                     double noticeExpiry, double disableExpiry,
                                     String extension,
                                     String country,
                                     long downloadTime,
                                     long mapStartTime,
                                     String packageName
                                    ) {
            // WGS84Position takes latitude first, while the XML attributes come as long then lat.
            // The order here must stay swapped.
            WGS84Position pos = new WGS84Position(latitude, longitude);
            WGS84Position topLeft = new WGS84Position(topLeftLat, topLeftLong);
            WGS84Position bottomRight = new WGS84Position(bottomRightLat, bottomRightLong);
            _params = new MapViewParams(mapKey, minZoomLevel, maxZoomLevel, pos, topLeft, bottomRight, version, noticeExpiry, disableExpiry, extension, country, downloadTime, mapStartTime, packageName);
        }

        public MapViewParams getMapViewParams() {
            return _params;
        }

        // adds tile boundaries for the given zoom level
        public void addTiles(int zoomVal, int minX, int maxX, int minY, int maxY) {
            // Names are built row by row, with y outer and x inner. Zoom 14 with x 3269..3270 and
            // y 6257..6258 gives four names: "14_6257_3269.ext", "14_6257_3270.ext",
            // "14_6258_3269.ext", "14_6258_3270.ext".
            for(int i = minY; i <= maxY; i++) {
                for(int j = minX; j <= maxX; j++) {
                    String str = zoomVal + "_" + i + "_" + j + ".ext";
                    _mapTiles.addElement(str);
                }
            }
        }

        public Enumeration getTileNames() {
            return _mapTiles.elements();
        }

        public void setBaseUrl(String url) {
            // The url is stored with exactly one trailing '/' added when missing, so file names
            // can be appended directly.
            if(url.endsWith("/")) {
                _baseUrl = url;
            } else {
                _baseUrl = url + '/';
            }
        }

        public String getBaseUrl() {
            return _baseUrl;
        }
        
        public String getMapKey() {
            return _mapKey;
        }
        
        public void setMapKey(String key) {
            _mapKey = key;
        }
    }
}
