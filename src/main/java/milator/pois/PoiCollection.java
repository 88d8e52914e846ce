/*
 * Declares an ordered, index-addressed set of POIs tied to a zoom level and a key, with a POI
 * factory, search, sorting, reversal and GPX or text serialization.
 */
package milator.pois;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * An ordered collection of POIs; PoiCollectionImpl implements it.
 */
public interface PoiCollection {
    Enumeration getPois();
    void setZoom(int zoom);
    int getZoom();
    int getSize();
    Poi elementAt(int i);
    void addPoi(Poi poi);
    void insertPoiAt(Poi poi, int index);
    /**
     * Callers here pass NaN altitude, type 0 and category -1, then add the result with addPoi
     * themselves.
     */
    Poi makePoi(float latitude, float longitude, float altitude, int type, int category);
    void sort();
    void serializeAsWayPointSansGpxHeaderFooter(OutputStream os) throws IOException;
    void serializeAsWayPoint(OutputStream os, String trackName, String trackUuid) throws IOException;
    void serializeAsText(PrintStream ps) throws IOException;
    void unserializeFromText(LineNumberReader lnr) throws IOException;
    String getKey();
    void setKey(String key);
    void removeAll();
    void removeElementAt(int i);
    int findStartsWith(String prefix);
    int findPoiIndex(int startIndex, Poi poi);
    String getTypeString(Poi poi, short category);
    /**
     * TrackEntryReverser reverses route points with this while mirroring their vertex indices.
     */
    void reverse();
    boolean compare(PoiCollection otherColln);
}
