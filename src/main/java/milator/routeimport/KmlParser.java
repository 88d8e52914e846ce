/*
 * Imports a KML file, a gzip-compressed KML file or a KMZ archive into the route database. execute
 * runs executeBody. For a KMZ path, executeBody first has a KmlUnarchiver unpack the archive into
 * a temporary directory, and the unarchiver reports the extracted file through unarchiveResults.
 * parse then feeds the file, through a GZIPInputStream when needed, to a SAX parser driven by
 * KmlHandler. The handler turns LineString placemarks into committed tracks and Point placemarks
 * into waypoints that are saved when the document ends. Errors build up in _err and _errMsg and go
 * to the listener unless the import was cancelled; cancel passes on to the handler and the
 * unarchiver.
 */
package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
* Class for parsing a KML file.
*/
public class KmlParser implements Cancellable, java.lang.Runnable, KmlUnarchiveListener {
    public KmlParser(String filepath, FileImportListener listener) {
        _filePath = filepath;
        _fileToParse = filepath;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errMsg = "";
        _kua = null;
        // The test is case-sensitive, so a path ending in ".GZ" is read as plain XML. Compression
        // is decided from the constructor path, not from the path later given to parse.
        if (filepath.endsWith(".gz"))
            _compressed = true;
    }
    
    /**
     * The filepath argument is the file actually read: the original path, or the file extracted
     * from a KMZ. On failure it records the error in _err and _errMsg and does not throw.
     */
    public void parse(String filepath) {
        InputStream is = null;
        GZIPInputStream gis = null;
        KmlHandler currHandler = null;
        
        try {
            SAXParser saxParser = sParserFactory.newSAXParser();
            currHandler = new KmlHandler();
            // The handler is published in the volatile field before parsing starts, so a cancel
            // from another thread can reach it while parsing runs.
            mHandler = currHandler;
            // Covers a cancel that arrived before this handler existed: the new handler then
            // ignores every SAX callback.
            if (_cancelled)
                currHandler.cancel();
            File f = new File(filepath);
            is = new FileInputStream(f);
            InputStream isUsed = is;
            if (_compressed) {
                gis = new GZIPInputStream(is);
                isUsed = gis;
            }
            // The file name, made filesystem-safe, becomes the name of any temporary track and of
            // any waypoint collection the handler creates.
            String fileName = milator.util.FileUtil.getFileNameFromUrl(filepath);
            fileName = milator.util.FileUtil.makeFilesystemSafe(fileName);
            mHandler.setViewName(fileName);
            saxParser.parse(isUsed, mHandler);
            // Parsing can return normally and still count as failed, because error() and
            // fatalError() clear the handler's success flag.
            _err = !mHandler.getSuccess();
        } catch(Exception e) {
            _err = true;
            // Messages are appended, so text from an earlier failure in the same run stays ahead
            // of this one.
            _errMsg += e.toString();
        } finally {
            if (gis != null)
                try { gis.close(); } catch (Exception ee) {}
            if (is != null)
                try { is.close(); } catch (Exception ee) {}
            // On failure the handler removes the waypoint collection and the track still in
            // progress. Tracks already committed at a Placemark end are no longer referenced by
            // the handler and are kept.
            if (_err && mHandler != null) {
                try { mHandler.deleteTemps(); } catch (Exception ee) {}
            }
        }
    }
    
    /**
     * Cancel this operation.
     * If possible, roll back any operations done so far.
     */
    public void cancel() {
        // The flag is set first so that execute stops reporting to the listener even if the
        // rollback below fails. Each rollback step has its own try, so a failure in one does not
        // skip the other.
        _cancelled = true;
        try {
            if (mHandler != null)
                mHandler.cancel();
            mHandler = null;
        } catch (Exception eh) {
        }
        try {
            if (_kua != null)
                _kua.cancel();
            _kua = null;
        } catch (Exception ek) {
        }
    }
    
    /**
     * Determine if the operation was cancelled.
     */
    public boolean getCancelled() {
        return _cancelled;
    }
    
    /** Callback implementation for receiving the results of a kmz unzip operation. */
    public void unarchiveResults(String filePath, boolean err, String errMsg) {
        // On error the path to parse is cleared, and executeBody skips parsing because _err is now
        // true.
        if (err) {
            _err = err;
            _errMsg = errMsg;
            _fileToParse = "";
        } else
            _fileToParse = filePath;
    }
    
    public void executeBody() {
        String unzipDirectoryUrl = null;
        try {
            // Reset so that a repeated run starts from the original path and error state rather
            // than a previous run.
            _fileToParse = _filePath;
            _err = false;
            _errMsg = "";
            // The KMZ test ignores case, unlike the ".gz" test in the constructor.
            if (_filePath.toLowerCase().endsWith(KMZ_EXTENSION)) {
                unzipDirectoryUrl = RouteDb.getInstance().getTempDirUrlForUnarchive();
                _kua = new KmlUnarchiver(this, unzipDirectoryUrl, _filePath);
                _kua.execute();
            }
            // This check runs right after the unarchiver's execute, so an unpacking error only
            // stops parsing if unarchiveResults was called before execute returned.
            if (!_err)
                parse(_fileToParse);
        } finally {
            try {
                // The unpack directory is removed even when parsing throws. The extracted file has
                // already been read and closed by then.
                if (unzipDirectoryUrl != null)
                        FileUtil.deleteFolder(unzipDirectoryUrl);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Execute this operation.
     * Unless cancelled, the outcome is reported to the listener.
     */
    public void execute() {
        try {
            executeBody();
            // A normal run and a failed parse both report here, with _err and _errMsg as parse
            // left them.
            if (!getCancelled())
                _listener.fileImported(_err, _errMsg);
        } catch (Exception e) {
            // Reached by exceptions that parse does not catch, such as ones from the unarchiver or
            // from getting the temporary directory.
            if (!getCancelled()) {
                _err = true;
                _errMsg += e.toString();
                _listener.fileImported(_err, _errMsg);
            }
        }
    }
    
    /**
     * Runnable.run.
     */
    public void run() {
        execute();
    }
    
    /** Inner class that actually handles the parsing. */
    private static class KmlHandler extends DefaultHandler {
        /** Ctor. */
        public KmlHandler() {
            // Placemark state starts as unknown type with empty name and description. Every
            // Placemark start resets it to the same values.
            _cancelled = false;
            _viewName = null;
            setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
            setPlaceMarkName("");
            setPlaceMarkDesc("");
        }
        
        public void setViewName(String viewName) {
            _viewName = viewName;
        }
        
        /** Determine if we should ignore callbacks. */
        private boolean ignoreCallbacks() {
            // Once cancelled, the handler ignores all later text and element events, and
            // endDocument saves nothing.
            return _cancelled;
        }
        
        /**
         * Cancel this operation.
         * If possible, roll back any operations done so far.
         */
        public synchronized void cancel() {
            // Synchronized with the element callbacks, so the rollback cannot interleave with a
            // track commit in progress.
            _cancelled = true;
            deleteTemps();
        }
        
        /**
         * Each reference is cleared after deletion, so a second call, from cancel and then from
         * parse's failure path, does nothing more.
         */
        public synchronized void deleteTemps() {
            try {
                if (mCurrWayptCollectionEntry != null) {
                    RouteDb.getInstance().deleteWayPointCollection(mCurrWayptCollectionEntry);
                    mCurrWayptCollectionEntry = null;
                }
            } catch (Exception e) {
            }
            try {
                if (mCurrentTrackEntry != null) {
                    RouteDb.getInstance().deleteTrack(mCurrentTrackEntry);
                    mCurrentTrackEntry = null;
                }
            } catch (Exception e) {
            }
        }
        
        /**
         * Set the current placemark name.
         * @param n Placemark name.
         */
        private void setPlaceMarkName(String n) {
            _currPlaceMarkName = n;
        }
        
        /**
         * Get the current placemark name.
         * @return Current placemark name.
         */
        private String getPlaceMarkName() {
            return _currPlaceMarkName;
        }
        
        /**
         * Set the current placemark description.
         * @param d Description.
         */
        private void setPlaceMarkDesc(String d) {
            _currPlaceMarkDesc = d;
        }
        
        /** Set the current placemark type.
         * @param type New placemark type.
         */
        private void setPlaceMarkType(int type) {
            _currPlaceMarkType = type;
        }
        
        /**
         * Get the current placemark type.
         * @return Current placemark type.
         */
        private int getPlaceMarkType() {
            return _currPlaceMarkType;
        }
        
        /** Receive notification of the start of an element. */
        @Override
        public synchronized void startElement(String namespaceURI,
                          String localName,
                          String qName,
                          Attributes atts)
            throws SAXException
        {
            if (ignoreCallbacks())
                return;
            try {
                // Matching uses localName, which the parser fills in only because the factory is
                // namespace-aware. Elements match by local name whatever their namespace.
                if (NODE_PLACEMARK.equals(localName)) {
                    placeMarkStartAction(atts);
                } else if (NODE_POINT.equals(localName)) {
                    pointStartAction(atts);
                } else if (NODE_COORDINATES.equals(localName)) {
                    coordinatesStartAction(atts);
                } else if (NODE_NAME.equals(localName)) {
                    nameStartAction(atts);
                } else if (NODE_LINESTRING.equals(localName)) {
                    linestringStartAction(atts);
                }
            } catch (Exception e) {
                throw new SAXException(e.toString());
            } finally {
                // Clearing at every start tag means an end tag sees only the text since the latest
                // start tag. For <name>Ridge</name>, nameEndAction gets "Ridge". Text before a
                // nested child element is lost.
                mStringAccumulator.setLength(0);
            }
        }
        
        /**
         * Parse the coordinates.
         * @param s String containing coordinates.
         */
        private void parseCoordinates(String s) {
            // Coordinates are routed by the type of the current placemark. Coordinates outside a
            // Point or LineString leave the type unknown and are dropped.
            if (getPlaceMarkType() == PLACEMARK_TYPE_LINESTRING) {
                if (mCurrentTrackSegment != null)
                    KmlParserUtil.parseKmlCoordinateString(mCurrentTrackSegment, s);
            } else if (getPlaceMarkType() == PLACEMARK_TYPE_POINT) {
                if (mCurrentWayPoint != null)
                    KmlParserUtil.parseKmlCoordinateString(mCurrentWayPoint, s);
            }
        }
        
        /** Receive notification of character data. */
        @Override
        public void characters(char ch[], int start, int length)
            throws SAXException
        {
            if (ignoreCallbacks())
                return;
            // SAX may deliver one text node in several chunks, so the chunks are appended rather
            // than stored.
            mStringAccumulator.append(ch, start, length);
        }
        
        /**
         * Receive notification of the end of an element.
         */
        private void placeMarkEndAction() throws RouteDb.RouteDbException, TrackStoreException {
            // The placemark name is applied only here, so a <name> after the geometry still names
            // the track or waypoint. A <name> outside any placemark, such as a document name, is
            // wiped by the next placemarkStartAction.
            int currentEntryType = getPlaceMarkType();
            if (currentEntryType == PLACEMARK_TYPE_LINESTRING) {
                if (mCurrentTrackEntry != null && mCurrentTrackSegment != null) {
                    String n = getPlaceMarkName();
                    mCurrentTrackEntry.setName(n);
                    
                    RouteDb routeDb = RouteDb.getInstance();
                    // This saves the final segment. Earlier segments of the same placemark were
                    // saved by linestringStartAction when the next LineString began.
                    routeDb.saveTempTrack(mCurrentTrackEntry, mCurrentTrackSegment);
                    routeDb.commitTempTrack(mCurrentTrackEntry, null, null, null);
                    ++mNumTracks;
                    // Remembered for endDocument, which attaches the waypoints to this track when
                    // it is the file's only track.
                    mLastTrackEntry = mCurrentTrackEntry;
                }
            } else if (currentEntryType == PLACEMARK_TYPE_POINT) {
                if (mCurrentWayPoint != null) {
                    String n = getPlaceMarkName();
                    mCurrentWayPoint.setName(n);
                    mWayPoints.addPoi(mCurrentWayPoint);
                }
            }
            setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
            setPlaceMarkDesc("");
            setPlaceMarkName("");
            
            mCurrentTrackSegment = null;
            mCurrentWayPoint = null;
            // Clearing the entry after the commit keeps deleteTemps from deleting a track that was
            // already committed.
            mCurrentTrackEntry = null;
        }
        
        /**
         * Receive notification of the end of an element.
         */
        private void coordinatesEndAction() {
            // The accumulated text holds the whole coordinates string, because no child element
            // starts inside <coordinates> to clear it.
            String s = mStringAccumulator.toString();
            parseCoordinates(s);
        }
        
        /**
         * Receive notification of the end of an element.
         */
        private void nameEndAction() {
            String placeMarkName = mStringAccumulator.toString();
            setPlaceMarkName(placeMarkName);
        }
        
        /** Receive notification of the end of an element. */
        @Override
        public synchronized void endElement(String namespaceURI, String localName,
                               String qName
                               )
            throws SAXException
        {
            // Exceptions from the actions, including RouteDb failures, are rewrapped as
            // SAXException. The parse then fails and parse records the message.
            if (ignoreCallbacks())
                return;
            try {
                if (NODE_PLACEMARK.equals(localName)) {
                    placeMarkEndAction();
                } else if (NODE_POINT.equals(localName)) {
                    pointEndAction();
                } else if (NODE_COORDINATES.equals(localName)) {
                    coordinatesEndAction();
                } else if (NODE_NAME.equals(localName)) {
                    nameEndAction();
                } else if (NODE_LINESTRING.equals(localName)) {
                    linestringEndAction();
                }
            } catch (Exception e) {
                throw new SAXException(e.toString());
            }
        }
        
        /**
         * Receive notification of a recoverable error.
         */
        @Override
        public void error(SAXParseException e) throws SAXException {
            // The flag is cleared before the cancel check, so a cancelled parse still counts as
            // unsuccessful.
            mSuccess = false;
            if (ignoreCallbacks())
                return;
        }
        
        /**
         * Receive notification of a non-recoverable error.
         */
        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            mSuccess = false;
            if (ignoreCallbacks())
                return;
        }
        
        /**
         * Waypoints are stored only if any Point placemark was parsed. With exactly one track they
         * become that track's along-route POIs. With zero tracks or several, they form a separate
         * collection named after the file.
         */
        @Override
        public synchronized void endDocument() throws SAXException {
            if (ignoreCallbacks())
                return;
            try {
                if (mWayPoints != null && mWayPoints.getSize() > 0) {
                    if (mNumTracks == 1 && mLastTrackEntry != null) {
                        mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
                    } else {
                        RouteDb routeDb = RouteDb.getInstance();
                        // The entry is kept in a field so deleteTemps can remove the collection if
                        // parse later decides the import failed.
                        mCurrWayptCollectionEntry = routeDb.startTempWayPointCollection(_viewName);
                        routeDb.commitWayPointCollection(mCurrWayptCollectionEntry, mWayPoints);
                    }
                }
            } catch (Exception e) {
                throw new SAXException(e.toString());
            }
        }
        
        boolean getSuccess() {
            return mSuccess;
        }
        
        private void coordinatesStartAction(Attributes atts) {
        }
        private void nameStartAction(Attributes atts) {
        }
        private void linestringEndAction() {
        }
        private void pointEndAction() {
        }
        
        private void placeMarkStartAction(Attributes atts) {
            setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
            setPlaceMarkDesc("");
            setPlaceMarkName("");
        }
        
        private void pointStartAction(Attributes atts) {
            setPlaceMarkType(PLACEMARK_TYPE_POINT);
            // The waypoint starts at 0,0 until parseCoordinates fills it from the <coordinates>
            // text. It joins the collection only at the Placemark end.
            mCurrentWayPoint = mWayPoints.makePoi(0.0f, 0.0f, Float.NaN, 1, -1);
        }
        
        TrackStore.TrackEntry mCurrentTrackEntry;
        /**
         * Several LineStrings in one placemark share one track entry, each becoming its own
         * segment. For two LineStrings, the first segment is saved here when the second begins,
         * and the second is saved at the Placemark end.
         */
        private void linestringStartAction(Attributes atts) throws RouteDb.RouteDbException {
            setPlaceMarkType(PLACEMARK_TYPE_LINESTRING);
            if (mCurrentTrackEntry == null) {
                mCurrentTrackEntry = RouteDb.getInstance().startTempTrack(_viewName, false);
            }
            if (mCurrentTrackSegment != null) {
                RouteDb.getInstance().saveTempTrack(mCurrentTrackEntry, mCurrentTrackSegment);
                // A segment's file is named by its start time: the next one must start later.
                while (System.currentTimeMillis() <= mCurrentTrackSegment.getStartTime())
                    Thread.yield();
            }
            mCurrentTrackSegment = new Track();
        }
        
        RouteDb.WayptCollectionEntry mCurrWayptCollectionEntry = null;
        
        boolean mSuccess = true;
        String _viewName = null;
        
        long _currentTrackSegmentStartTime;
        boolean _currentTrackSegmentStartTimeSet;
        GpsPosition mCurrentTrackPoint;
        Track mCurrentTrackSegment;
    
        TrackStore.TrackEntry mLastTrackEntry;
        /**
         * Counts committed tracks so endDocument can tell the single-track case apart.
         */
        private int mNumTracks = 0;
    
        private String _currPlaceMarkName;
        private String _currPlaceMarkDesc;
        private int _currPlaceMarkType;
    
        private volatile boolean _cancelled = false;
        
        /**
         * Holds the text received since the most recent start tag. startElement clears it.
         */
        StringBuffer mStringAccumulator = new StringBuffer();
        Poi mCurrentWayPoint = null;
        /**
         * Collects every parsed waypoint for the whole document. endDocument writes them out in
         * one step.
         */
        PoiCollection mWayPoints = PoiDb.createPoiCollection();
        
        float[] _2floatTmp = new float[2];
        double[] _2doubleTmp = new double[2];
    }
    
    /**
     * Test if the indicated string represents a KML or KMZ file.
     */
    public static boolean isKmlFile(String url) {
        // The extension test ignores case. Paths ending in ".gz" are not recognised here.
        String file = url.toLowerCase();
        return file.endsWith(KML_EXTENSION) || file.endsWith(KMZ_EXTENSION);
    }
    
    /**
     * Volatile because cancel, possibly on another thread, reads it and sets it to null while
     * parse is running.
     */
    private volatile KmlHandler mHandler;
    private String _filePath;
    private String _fileToParse;
    private FileImportListener _listener;
    private volatile boolean _cancelled;
    private boolean _err;
    private String _errMsg;
    private KmlUnarchiver _kua;
    private boolean _compressed;
    
    private static final String NODE_POINT = "Point";
    private static final String NODE_COORDINATES = "coordinates";
    private static final String NODE_PLACEMARK = "Placemark";
    private static final String NODE_NAME = "name";
    private static final String NODE_LINESTRING = "LineString";
    
    public static final String KML_EXTENSION = ".kml";
    public static final String KMZ_EXTENSION = ".kmz";
    
    /**
     * Values for the handler's current placemark type, set when a Point or LineString starts and
     * reset at each Placemark start and end.
     */
    private static final int PLACEMARK_TYPE_LINESTRING = 1;
    private static final int PLACEMARK_TYPE_POINT = 0;
    private static final int PLACEMARK_TYPE_UNKNOWN = -1;
    private static final String NS_KML_2 = "http://earth.google.com/kml/2.";
    
    /**
     * One factory is shared by all parsers, and each parse call creates a fresh SAXParser from it.
     */
    private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
    static {
        // Needed so SAX fills in localName, which the handler matches element names against.
        sParserFactory.setNamespaceAware(true);
        // Imported files must not pull in external entities.
        try {
            sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
    }
}
