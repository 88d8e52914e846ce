/*
 * Declares what every point of interest offers: name, geographic and map position, altitude, type
 * and category, comparison with another POI, and reading and writing in binary, GPX waypoint and
 * line-based text form.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A named point with map (canvas) coordinates; PoiGeneric and its subclasses implement it.
 */
public interface Poi {
    String getName();
    void setName(String name);
    float getLatitude();
    float getLongitude();
    /**
     * Longitude comes first, the order KML tuples use, unlike the getters above.
     */
    void setLonLat(float longitude, float latitude);
    int getX();
    int getY();
    void setXY(int zoom);
    void setXYDirect(int x, int y);
    int getType();
    int getCategory();
    float getAltitude();
    void setAltitude(float altitude);
    boolean compare(Poi poi);
    void serialize(DataOutputStream dos) throws IOException;
    void unserialize(DataInputStream dis) throws IOException;
    void serializeAsWayPoint(OutputStream os) throws IOException;
    void serializeAsText(PrintStream ps) throws IOException;
    void unserializeFromText(LineNumberReader reader) throws IOException;
    int getNumMandatoryFields();
}
