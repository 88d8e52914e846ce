package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.IntVector;

/** Interface declaration for the route database. */
public abstract class RouteDb {
    /** Represents an imported file. */
    public interface WayptCollectionEntry extends Exportable {
        /** Get the key for this object. */
        public String getKey();
        /** Get the name of this object. */
        public String getName();
        /** Get the path to the underlying file. */
        public String getURL();
        /** Get if this is the default waypoint collection. */
        public boolean isDefaultCollectionEntry();
    };

    public abstract boolean canImportFromLegacyWithoutDataLoss();

    public abstract void renameTrack(TrackStore.TrackEntry te, String name) throws RouteDbException;

    public abstract String getTopImportDirUrl();

    /**
     * KmlParser extracts .kmz archives here and deletes the whole directory after parsing.
     */
    public abstract String getTempDirUrlForUnarchive();

    public abstract Enumeration importedTrackKeys();

    public abstract TrackStore.TrackEntry saveEditedRoute(EditableRoute route, String name) throws RouteDbException, IOException;

    public abstract Enumeration importedWayPointCollectionKeys();

    public abstract void rereadIndices();

    /**
     * Finalises an entry from startTempTrack once saveTempTrack has stored its data. KmlParser
     * passes null for the on-route POI indices and both POI collections.
     */
    public abstract void commitTempTrack(TrackStore.TrackEntry te, IntVector onRoutePoiIndex, PoiCollection onRoutePois, PoiCollection alongRoutePois) throws RouteDbException;

    public abstract String getTempUrlForNetworkImport(String rawurl);

    public abstract void saveTempTrack(TrackStore.TrackEntry te, Track track) throws RouteDbException;

    /**
     * Opens a collection entry that commitWayPointCollection then fills. KmlParser names it after
     * the imported file.
     */
    public abstract WayptCollectionEntry startTempWayPointCollection(String wayptCollectionName) throws RouteDbException;

    public abstract void commitWayPointCollection(WayptCollectionEntry lpe, PoiCollection wayPoints) throws RouteDbException;

    /**
     * Also used to roll back an uncommitted temporary track when an import fails or is cancelled.
     */
    public abstract void deleteTrack(TrackStore.TrackEntry te) throws RouteDbException;

    /**
     * Opens a temporary track entry that stays uncommitted until commitTempTrack. KmlParser passes
     * forEdit as false.
     */
    public abstract TrackStore.TrackEntry startTempTrack(String routeName, boolean forEdit) throws RouteDbException;

    public abstract TrackStore.TrackEntry getTrackEntry(String trackKey, String displayName);

    /**
     * KmlParser calls this to remove its imported collection when the import fails or is
     * cancelled, even after the commit.
     */
    public abstract void deleteWayPointCollection(WayptCollectionEntry lpe) throws RouteDbException;

    public abstract String getLegacyTopImportDirUrl();

    public abstract WayptCollectionEntry getWayptCollectionEntry(String wayptKey, String wayptDisplayName);

    public abstract void renameWayptCollection(WayptCollectionEntry web, String name) throws RouteDbException;

    public abstract WayptCollectionEntry makeWayptCollectionEntry(String wayptUrl, String wayptDisplayName);

    // Singleton
    public static RouteDb getInstance() {
        // Created lazily on the first call, after which every caller shares the same RouteDbImpl.
        if (_singleton == null)
            _singleton = new RouteDbImpl();
        return _singleton;
    }
    
    /** Static class for throwing database exceptions. */
    public static class RouteDbException extends Exception {
        /** Ctor. */
        public RouteDbException(String s) {
            super(s);
        }
        
        /** Ctor. */
        public RouteDbException(Throwable e) {
            // Only the throwable's toString text is kept as the message. It is not attached as the
            // cause.
            super(e.toString());
        }
    }
    
    /**
     * Full zoom for unique bounding box for a route.
     */
    public static final int ROUTE_ZOOM_LEVEL_FOR_UNIQUE = 20;
    public static final String DEFAULT_WAYPT_KEY = "__default_waypt__";
    public static final String DEFAULT_WAYPT_NAME = "Default Way Points";
    
    private static RouteDb _singleton = null;
}
