/*
 * Abstract store for point-of-interest collections. Subclasses implement loading, saving,
 * appending and GPX export, while the static helpers build an empty collection, work out map
 * coordinates for a zoom level and hand out one shared PoiDbImpl. Callers reach the store through
 * getInstance, which creates that implementation on first use.
 */
package milator.pois;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PoiDb {
    private static PoiDbImpl _singleton = null;

    public abstract PoiCollection loadDefaultPois() throws IOException;
    public abstract PoiCollection loadPoisForQuad(String quadKey) throws IOException;

    public abstract PoiCollection loadPoisFromFile(String fileUrl, boolean encrypted) throws IOException;
    public abstract void loadPoisFromFileToCollection(String fileUrl, boolean encrypted, PoiCollection poiCollection) throws IOException;

    public abstract void saveDefaultPois(PoiCollection poiCollection) throws IOException;
    public abstract void savePoisToFile(PoiCollection poiCollection, String fileUrl) throws IOException;

    public abstract void appendToDefaultPois(Vector waypointFileNameV) throws IOException;

    public abstract String getLegacyDefaultPoiFileUrl();
    public abstract String getDefaultPoiFileUrl();

    public abstract boolean isCachedPoiCollection(PoiCollection poiCollection);
    public abstract void unloadPoiCollection(PoiCollection poiCollection);

    public abstract void appendPoiFiles(String fileUrl, Vector sourceFileUrls) throws IOException;

    public abstract void saveAsWayPointGpx(PoiCollection poiCollection) throws IOException;

    /**
     * Returns a new empty PoiCollectionImpl. Its zoom stays -1 until set, so pois added to it get
     * no map coordinates.
     */
    public static PoiCollection createPoiCollection() {
        return new PoiCollectionImpl();
    }

    /**
     * The zoom is stored on the collection before the loop so that pois added later through
     * PoiCollectionImpl.addPoi also get coordinates for the same level, for example 13.
     */
    public static void preProcessPoisForView(PoiCollection poiCollection, int zoomLevelToUse) {

        // Compute map coordinates of every poi for the given zoom level.
        int zoomLevelStored = zoomLevelToUse;
        poiCollection.setZoom(zoomLevelStored);

        Enumeration enumPois = poiCollection.getPois();
        while (enumPois.hasMoreElements()) {
            Poi poi = (Poi)enumPois.nextElement();
            poi.setXY(zoomLevelStored);
        }
    }

    /**
     * The instance is created on the first call, and every later call returns that same instance.
     */
    public static PoiDb getInstance() {
        if (_singleton == null) {
            _singleton = new PoiDbImpl();
        }
        return _singleton;
    }
}
