package milator.routeimport;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.MapDb;
import milator.storage.TrackEmptyException;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.Pair;
import milator.util.StringUtil;

/*
 * File based store for imported routes and waypoint collections, with
 * plain text index files mapping keys to display names.
 */
public class RouteDbImpl extends RouteDb {

    private static int DIR_INDEX = 0;
    private static int NAME_INDEX = 1;

    // track directories
    private static String TRACK_DIR_EXTENSION = ".tdir";
    private static String TRACK_EXPORT_DONE = "exp.done";

    // waypoint files
    private static final String WAYPT_FILE_EXTENSION = ".poi.gz";

    private static final String ROUTE_DB_DIR = "routedb";
    private static final String TOP_IMPORT_DIR = "importdb";
    private static final String WAYPT_DB_DIR = "wayptdb";

    // route index file name.
    String routesIndexFileName = "myroutes.txt";
    String wayptsIndexFileName = "mywaypts.txt";

    // directory where unarchived files are dumped.
    private String tmpUnarchiveDir = "tmpua";

    @Override
    public String getTopImportDirUrl() {
        // Ensures exactly one slash before the subdirectory, e.g. "/sd/maps" gives
        // "/sd/maps/importdb/".
        String base = MapDb.getInstance().getBaseDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + TOP_IMPORT_DIR + "/";
    }

    @Override
    public String getLegacyTopImportDirUrl() {
        String base = MapDb.getInstance().getLegacyBaseDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + TOP_IMPORT_DIR + "/";
    }

    private String getRouteDbDirUrl() {
        String base = getTopImportDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + ROUTE_DB_DIR + "/";
    }

    private String getWayPtDbDirUrl() {
        String base = getTopImportDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + WAYPT_DB_DIR + "/";
    }

    /** prepareDb ()
     * prepare the db. Checks to see if ALL of the db structures exist.
     */
    public boolean prepareDb () {
        // The top directory must exist before the route and waypoint subdirectories inside it can
        // be created.
        if (!FileUtil.createDir(getTopImportDirUrl())) {
            return false;
        }
        if (!FileUtil.createDir(getRouteDbDirUrl())) {
            return false;
        }
        if (!FileUtil.createDir(getWayPtDbDirUrl())) {
            return false;
        }

        // read in indices.
        readRouteIndex();
        readWayptIndex();

        return true;
    }

    // constructor.
    public RouteDbImpl () {
        // Usually db will have been created properly. If it is not created, make sure
        // the actual directories, and read in the indices.
        prepareDb ();
    }

    /**
     * Falls back to "<currentTimeMillis>.tdir" when the name has no filesystem-safe form or a
     * directory of that name already exists, so an existing track directory is not reused.
     */
    private String getNextTempTrackDirName (String routeName) {
        String safeName = FileUtil.makeFilesystemSafe(routeName);
        String trackDirName;

        // combine name with directory extension.
        if (safeName == null || safeName.equals("")) {
            safeName = System.currentTimeMillis() + TRACK_DIR_EXTENSION;
            trackDirName = safeName;
        }
        else {
            trackDirName = safeName + TRACK_DIR_EXTENSION;
            if (FileUtil.exists(getTrackDirUrl(trackDirName))) {
                trackDirName = System.currentTimeMillis() + TRACK_DIR_EXTENSION;
            }
        }
        return trackDirName;
    }

    /** getTrackDirUrl ()
     * url of a track directory inside the route db directory.
     */
    private String getTrackDirUrl(String trackDirName) {
        String trackDirUrl = getRouteDbDirUrl ();
        if (!trackDirUrl.endsWith("/")) {
            trackDirUrl += "/";
        }
        trackDirUrl += trackDirName;

        return trackDirUrl;
    }

    @Override
    public TrackStore.TrackEntry startTempTrack(String routeName, boolean rerecord) throws RouteDbException {
        try {
            String trackDirName = getNextTempTrackDirName(routeName);
            String trackDirUrl = getTrackDirUrl(trackDirName);

            String displayName = (routeName == null || routeName.equals("")) ? trackDirName : routeName;

            TrackStore.TrackEntry te = TrackStore.getInstance().createTrackEntry(trackDirUrl,
                    displayName, true);
            // Clears any leftover directory and index entry under this key before the directory is
            // recreated; failures are expected when nothing exists yet.
            try {
                deleteTrack(te);
            } catch (Exception ex) {
                // in case it is already non existent. okay.
            }
            if (!FileUtil.createDir(trackDirUrl)) {
                throw new RouteDb.RouteDbException("Error creating temp route directory.");
            }
            return te;
        } catch (Exception ex) {
            // Every failure, including the RouteDbException thrown above, is rewrapped with only
            // its toString() text.
            throw new RouteDb.RouteDbException(ex.toString());
        }
    }

    @Override
    public void saveTempTrack(TrackStore.TrackEntry trackEntry, Track trackRoute) throws RouteDb.RouteDbException {
        try {
            TrackStore ts = TrackStore.getInstance();
            ts.saveTrackNew(trackRoute, "", trackEntry, false, RouteDb.ROUTE_ZOOM_LEVEL_FOR_UNIQUE);
        } catch (Exception ex) {
            throw new RouteDb.RouteDbException(ex.toString());
        }
    }

    /** commitTrackEntry (trkEntry)
     *  Commits an existing TrackEntry (one that can be already
     *      referenced by the database) to the database.
     *
     *  Update the track index.
     *
     *  @param te - TrackEntry corresponding to the track to be readded to the database.
     */
    private void commitTrackEntry(TrackStore.TrackEntry te) throws RouteDb.RouteDbException {
        // The key stored in the index is the track directory name, which getTrackEntry later
        // resolves against the route db directory.
        String trackDirName = te.getFileName(); // dir name relative to base.
        String displayName = te.getName();
        // addToIndex replaces the name when the key is already present, so recommitting a track
        // never duplicates its entry.
        addToIndex(routeIndex, trackDirName, displayName);
        writeIndexFile(getRouteIndexUrl(), routeIndex);
    }

    /** commitTempTrack ()
     * Save edited Waypt/Gotos and add the track to the index.
     */
    @Override
    public void commitTempTrack(TrackStore.TrackEntry te,
            IntVector onRoutePoiIndex, PoiCollection onRoutePois, PoiCollection alongRoutePois) throws RouteDb.RouteDbException {
        try {
            // POIs are saved before the index entry is added, so a failure here leaves the track
            // out of the index.
            te.saveOnRoutePOIs(onRoutePoiIndex, onRoutePois);
            if (alongRoutePois != null) {
                te.saveAlongRoutePOIs(alongRoutePois);
            }

            // add to index.
            commitTrackEntry(te);

        } catch (Exception ex) {
            throw new RouteDb.RouteDbException(ex.toString());
        }
    }


    /** readIndexFile (indexFileName)
     * Read index file and return a list of string pairs that corresponds to the
     * input values for the csv.
     */
    private void readIndexFile (String indexFileNameUrl, Vector pairs) {
        // Index layout: a header line whose comma-separated columns give the number of lines per
        // record, then one line per column; column DIR_INDEX is the key and NAME_INDEX the display
        // name, and any further columns are read and dropped. Running out of lines ends the loop
        // through EOFException, so a half-written last record is discarded. Any other failure,
        // including a missing file, stops reading quietly and keeps the pairs already added.
        FileInputStream fis = null;
        try {
            File trackInfoFile = new File(indexFileNameUrl);
            fis = new FileInputStream(trackInfoFile);
            InputStreamReader isr = new InputStreamReader(fis);
            LineNumberReader lnr = new LineNumberReader(isr);
            String hdrLine = lnr.readLine();
            String []hdrValues = StringUtil.split(hdrLine, ",");
            while (true) {
                // read line by line.
                // there should be no comments anymore.
                String []keyValuePair = new String[2];
                String keyLine = "";
                String valueLine = "";
                for (int i = 0; i < hdrValues.length; i++) {
                    if (i == DIR_INDEX) {
                        keyLine = lnr.readLine();
                        if (keyLine == null) {
                            throw new EOFException("EOF file reached.");
                        }
                    }
                    else if (i == NAME_INDEX) {
                        valueLine = lnr.readLine();
                        if (valueLine == null) {
                            throw new EOFException("EOF file reached.");
                        }
                    }
                    else {
                        // noop
                        lnr.readLine();
                    }
                }
                keyValuePair[DIR_INDEX] = keyLine;
                keyValuePair[NAME_INDEX] = valueLine;

                // okay. got pair. add to our vector.
                pairs.addElement(new Pair(keyValuePair[DIR_INDEX], keyValuePair[NAME_INDEX]));
            }
        } catch (java.io.EOFException eof) {
            // done.
        } catch (Exception ex) {
            // ignore.
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException iex) {
                    // ignore.
                }
            }
        }
    }

    /** writeIndexFile (indexFileName, pairs)
     */
    private void writeIndexFile (String indexFileNameUrl, Vector pairs) throws RouteDb.RouteDbException {
        // Rewrites the whole file from the in-memory vector: header "dir,name", then the key and
        // the name on one line each. The reader pairs lines purely by position, so the two println
        // calls per entry must stay in this order.
        PrintStream ps = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(indexFileNameUrl);
            ps = new PrintStream(fos);


            // write header line:
            // dir, name.

            ps.println("dir,name");
            Enumeration keys = pairs.elements();
            while (keys.hasMoreElements()) {
                Pair p = (Pair) keys.nextElement();
                String dir = (String) p.first;
                String name = (String) p.second;
                ps.println(dir);
                ps.println(name);
            }
        } catch (Exception ex) {
            throw new RouteDb.RouteDbException(ex.toString());
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ioex) {
                    // ignore.
                }
            }
            if (fos != null) {
                try {
                    fos.close ();
                } catch (Exception ioex) {
                    // ignore.
                }
            }
        }
    }

    /** getRouteIndexUrl ()
     */
    String getRouteIndexUrl() {
        String base = getTopImportDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        base += routesIndexFileName;
        return base;
    }

    private void readRouteIndex () {
        // Loads once; later changes are kept in memory and written back through writeIndexFile.
        if (routeIndex == null) {
            routeIndex = new Vector();
            readIndexFile(getRouteIndexUrl(), routeIndex);
        }
    }

    /* Holds map of key: dir or filename, value: display name.
     * for waypt collections, the "dir" or key is the actual filename
     */
    private Vector routeIndex = null;
    private Vector wayptIndex = null;

    /** getWayptIndexUrl ()
     */
    String getWayptIndexUrl() {
        String base = getTopImportDirUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        base += wayptsIndexFileName;
        return base;
    }

    private void readWayptIndex () {
        if (wayptIndex == null) {
            wayptIndex = new Vector();
            readIndexFile(getWayptIndexUrl(), wayptIndex);
        }
    }

    /** canImportFromLegacyWithoutDataLoss ()
     * @return true if we have not imported / edited any routes / wayts
     *          yet.
     */
    @Override
    public boolean canImportFromLegacyWithoutDataLoss() {
        // True only when neither index file exists yet, meaning nothing has been imported or
        // edited in this db.
        if (FileUtil.exists(getRouteIndexUrl())) {
            return false;
        }
        return !FileUtil.exists(getWayptIndexUrl());
    }

    @Override
    public void rereadIndices() {
        // Resetting to null is required, because readRouteIndex and readWayptIndex do nothing when
        // their index is already loaded.
        routeIndex = null;
        readRouteIndex();
        wayptIndex = null;
        readWayptIndex();
    }

    /** changeNameInIndex ()
     */
    private boolean changeNameInIndex (Vector pairs, String key, String newName) {
        // Returns false when the key is absent or the name is already newName; callers rely on
        // this to skip rewriting the index file.
        if (pairs != null) {
            Enumeration keys = pairs.elements();
            while (keys.hasMoreElements()) {
                Pair p = (Pair)keys.nextElement();
                if (((String) p.first).equals(key)) {
                    if (((String) p.second).equals(newName)) {
                        return false;
                    }
                    p.first = key;
                    p.second = newName;
                    return true;
                }
            }
        }
        return false;
    }

    /** addToIndex ()
     */
    private void addToIndex(Vector pairs, String key, String newName) {
        // A null vector means the index was never read, and nothing is added then.
        if (pairs != null) {
            // see if "key" already exists. If it does, replace.
            // otherwise add.
            boolean add = true;
            Enumeration keys = pairs.elements();
            while (keys.hasMoreElements()) {
                Pair p = (Pair)keys.nextElement();
                if (((String) p.first).equals(key)) {
                    // replace.
                    add = false;
                    p.first = key;
                    p.second = newName;
                    break;
                }
            }
            if (add) {
                pairs.addElement(new Pair(key, newName));
            }
        }
    }

    /** removeFromIndex (pairs, key, name)
     * Remove entry from index.
     * @param pairs - vector of key/value pairs.
     * @param key - dir/filename
     * @param name - display name (not used for matching)
     * @return true if an entry was removed
     */
    private boolean removeFromIndex(Vector pairs, String key, String name) {
        // Matches on the key only and removes the first match; the name is ignored.
        boolean removed = false;
        if (pairs != null) {
            int count = 0;
            Enumeration keys = pairs.elements();
            while (keys.hasMoreElements()) {
                Pair p = (Pair)keys.nextElement();
                if (((String) p.first).equals(key)) {
                    removed = true;
                    break;
                }
                count++;
            }
            if (removed) {
                // count is the position of the matching pair, since it is only incremented for
                // pairs that do not match.
                pairs.removeElementAt(count);
            }
        }
        return removed;
    }

    // remove track from index.
    boolean removeTrackFromIndex(TrackStore.TrackEntry te) {
        String trkDir = te.getFileName();
        String displayName = te.getName();
        return removeFromIndex(routeIndex, trkDir, displayName);
    }

    /** deleteTrack (te)
     */
    @Override
    public void deleteTrack(TrackStore.TrackEntry te) throws RouteDb.RouteDbException {
        // Both steps swallow errors, so deleting an already missing track or unindexed entry does
        // not throw.
        try {
            te.deleteTrack();
        } catch (Exception ex) {
            // ignore.
        }
        try {
            // The index file is rewritten only when an entry was actually removed.
            if (removeTrackFromIndex(te)) {
                writeIndexFile(getRouteIndexUrl(), routeIndex);
            }
        } catch (Exception ex) {
            // ignore.
        }
    }

    /** getNextWayPointFileName ()
     * @param wayptCollectionName - name of the waypoint collection
     * @return file name for the waypoint collection
     */
    private String getNextWayPointFileName (String wayptCollectionName) {
        // Same naming rule as track directories: "<safe name>.poi.gz", or
        // "<currentTimeMillis>.poi.gz" when the safe name is empty or already taken.
        String safeName = FileUtil.makeFilesystemSafe(wayptCollectionName);
        String wayPtFileName;

        // combine name with file extension.
        if (safeName == null || safeName.equals("")) {
            safeName = System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
            wayPtFileName = safeName;
        }
        else {
            wayPtFileName = safeName + WAYPT_FILE_EXTENSION;
            if (FileUtil.exists(getWayPointFileUrl(wayPtFileName))) {
                wayPtFileName = System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
            }
        }
        return wayPtFileName;
    }

    /** getWayPointFileUrl ()
     */
    private String getWayPointFileUrl(String wayPtFileName) {
        String wayptUrl = getWayPtDbDirUrl ();
        if (!wayptUrl.endsWith("/")) {
            wayptUrl += "/";
        }
        wayptUrl += wayPtFileName;
        return wayptUrl;
    }

    /** startTempWayPointCollection ()
     */
    @Override
    public WayptCollectionEntry startTempWayPointCollection (String wayptCollectionName) throws RouteDb.RouteDbException {
        String wayPtFileName = getNextWayPointFileName(wayptCollectionName);
        String displayName = (wayptCollectionName == null || wayptCollectionName.equals("")) ? wayPtFileName : wayptCollectionName;
        String fileUrl = getWayPointFileUrl(wayPtFileName);
        return new FileWayptCollectionEntry(displayName, fileUrl);
    }

    @Override
    public void commitWayPointCollection (WayptCollectionEntry wce, PoiCollection pc) throws RouteDb.RouteDbException {
        // The old file and its index entry are removed first, so after a successful save the index
        // holds exactly one entry for this key.
        try {
            // delete if already exists.
            try {
                deleteWayPointCollection(wce);
            } catch (Exception exdel) {
                // igore.
            }

            // serialize poi collection out.
            PoiDb.getInstance().savePoisToFile(pc, wce.getURL());
            String wayptFileName = wce.getKey();
            String displayName = wce.getName();
            // The key is the file name taken from the URL, which matches the name chosen in
            // startTempWayPointCollection, so later lookups through getWayPointFileUrl resolve to
            // the same file.
            addToIndex(wayptIndex, wayptFileName, displayName);
            writeIndexFile(getWayptIndexUrl(), wayptIndex);
        } catch (Exception ex) {
            throw new RouteDb.RouteDbException(ex.toString());
        }
    }

    /** deleteWayPointCollection (name)
     */
    @Override
    public void deleteWayPointCollection(WayptCollectionEntry wce) throws RouteDb.RouteDbException {
        try {
            // Errors are ignored so a missing file still lets the index entry be dropped.
            FileUtil.deleteFolder(wce.getURL());
        } catch (Exception ex) {
            // ignore.
        }
        try {
            String wayptFileName = wce.getKey();
            String displayName = wce.getName();
            if (removeFromIndex(wayptIndex, wayptFileName, displayName)) {
                writeIndexFile(getWayptIndexUrl(), wayptIndex);
            }
        } catch (Exception ex) {
            // ignore.
        }
    }

    // get all imported route names as an iterator.
    // the iterator object will be a Pair of track dir and display name.
    @Override
    public Enumeration importedTrackKeys () {
        // null when prepareDb stopped before the indices were read.
        if (routeIndex != null) {
            return routeIndex.elements();
        }
        return null;
    }

    @Override
    public TrackStore.TrackEntry getTrackEntry (String trackKey, String displayName) {
        String trackDirUrl = getTrackDirUrl (trackKey);
        return TrackStore.getInstance().createTrackEntry(trackDirUrl, displayName, true);
    }

    // get all wpt collection names as an iterator.
    // the iterator object will be a Pair of file name and display name.
    @Override
    public Enumeration importedWayPointCollectionKeys () {
        if (wayptIndex != null) {
            return wayptIndex.elements();
        }
        return null;
    }

    @Override
    public WayptCollectionEntry getWayptCollectionEntry (String wayptKey, String wayptDisplayName) {
        String url;
        // Reserved key that maps to the default POI file kept by PoiDb instead of a file in the
        // waypoint db directory.
        if ("__default_waypt__".equals(wayptKey)) {
            // find out the default waypoint import file name.
            url = PoiDb.getInstance().getDefaultPoiFileUrl();
        }
        else {
            url = getWayPointFileUrl(wayptKey);
        }
        return new FileWayptCollectionEntry(wayptDisplayName, url);
    }

    @Override
    public WayptCollectionEntry makeWayptCollectionEntry(String wayptUrl, String wayptDisplayName) {
        return new FileWayptCollectionEntry(wayptDisplayName, wayptUrl);
    }

    @Override
    public String getTempUrlForNetworkImport(String tmpName) {
        String tmpDir = getTopImportDirUrl();
        if (!tmpDir.endsWith("/")) {
            tmpDir += "/";
        }
        tmpDir += tmpName;
        return tmpDir;
    }

    @Override
    public void renameTrack(TrackStore.TrackEntry te, String newName) throws RouteDb.RouteDbException {
        String trkDir = te.getFileName();
        // Only the display name changes; the directory key and the files on disk keep their names.
        if (changeNameInIndex(routeIndex, trkDir, newName)) {
            writeIndexFile(getRouteIndexUrl(), routeIndex);
        }
    }

    @Override
    public void renameWayptCollection(WayptCollectionEntry wce, String newName) throws RouteDb.RouteDbException {
        String wayptFileName = wce.getKey(); // key is the file name for a wpt collection.
        if (changeNameInIndex(wayptIndex, wayptFileName, newName)) {
            writeIndexFile(getWayptIndexUrl(), wayptIndex);
        }
    }

    @Override
    public String getTempDirUrlForUnarchive() {
        String tmpDirUrl = getTopImportDirUrl();
        if (!tmpDirUrl.endsWith("/")) {
            tmpDirUrl += "/";
        }
        // Trailing slash included so callers can append file names directly.
        tmpDirUrl += tmpUnarchiveDir + "/";
        return tmpDirUrl;
    }

    /** FileWayptCollectionEntry decorating interface, WayptCollectionEntry
     */
    public class FileWayptCollectionEntry implements WayptCollectionEntry {

        String _name;
        String _url;

        public FileWayptCollectionEntry (String name, String url) {
            _name = name;
            _url = url;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getURL() {
            return _url;
        }

        // unlike get url which is general, file entry will
        // give the file name.
        public String getFileName () {
            return FileUtil.getFileNameFromUrl(_url);
        }

        // in File entry, key == filename
        @Override
        public String getKey() {
            return getFileName();
        }
        
        @Override
        public boolean isDefaultCollectionEntry() {
            String defaultWayPtFile = PoiDb.getInstance().getDefaultPoiFileUrl();
            // Compares against the full default URL, so an entry made from any other path to the
            // same file does not count as the default.
            if (_url.equals(defaultWayPtFile)) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void serializeGpx(OutputStream os, Object extraData) throws IOException, TrackEmptyException {
            try {
                // check if collection has any points and then export.
                String wptUrl = getURL();
                PoiCollection pc = null;
                if (FileUtil.exists(wptUrl)) {
                    pc = PoiDb.getInstance().loadPoisFromFile(wptUrl, false);
                }
                // A missing file and an empty collection are both reported as TrackEmptyException,
                // kept separate from I/O failures.
                if (pc == null || pc.getSize() == 0) {
                    throw new TrackEmptyException("WayptCollectionEntry has no points");
                }
                pc.serializeAsWayPoint (os, getName(), getKey());
            } catch (TrackEmptyException ex) {
                // Rethrown as is so callers can tell an empty collection apart from the
                // IOException used for every other failure.
                throw ex;  // rethrow.
            } catch (Exception ex) {
                // convert to IOException for interface contract.
                throw new IOException(ex.toString());
            }
        }

        private String getTrackExportDoneFileUrl() {
            // Appended with no separator, so "/x/wayptdb/walks.poi.gz" gives
            // "/x/wayptdb/walks.poi.gzexp.done", a sibling marker file rather than one inside a
            // directory.
            return getURL() + TRACK_EXPORT_DONE;
        }

        @Override
        public boolean getTrackExported() {
            String trackExpDone = getTrackExportDoneFileUrl();
            return FileUtil.exists(trackExpDone);
        }

        @Override
        public void setTrackExported(boolean exported) {
            String trackExpDone = getTrackExportDoneFileUrl();
            // Export state is best effort: the marker is removed and rewritten, and any failure is
            // swallowed, so getTrackExported can still report the old state.
            if (exported) {
                try {
                    FileUtil.deleteIOneFile(trackExpDone);
                } catch (Exception ex) {
                    // silently ignore.
                }
                try {
                    FileUtil.writeStringToFile(trackExpDone, "exported");
                } catch (Exception ex) {
                    // ignore.
                }
            }
            else {
                try {
                    FileUtil.deleteIOneFile(trackExpDone);
                } catch (Exception ex) {
                    // silently ignore.
                }
            }
        }
    }

    @Override
    public TrackStore.TrackEntry saveEditedRoute(EditableRoute er, String routeName) throws RouteDb.RouteDbException, IOException {
        TrackStore.TrackEntry trackEntry = null;
        try {
            // get TrackStore and then save the edited route there with a new route name.
            trackEntry = startTempTrack(routeName, true /* rerecord*/ );
            trackEntry.serialize(er);
            // The route is written to its directory before it is added to the index, so no index
            // entry ever points at a track that has not been saved.
            commitTrackEntry(trackEntry); // add it to the route index and write the index file.
        } catch (RouteDbException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RouteDb.RouteDbException(ex.toString());
        }

        return trackEntry;
    }
}
