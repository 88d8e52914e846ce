/*
 * Holds one recorded fix and converts it to and from a 32-byte binary record through
 * DataOutputStream and DataInputStream: two doubles, a float, an int and two floats. It also
 * writes the fix as a GPX point element. Time is kept as an int millisecond offset, and
 * serializeGpx adds it to the track start time to form the timestamp.
 */
package milator.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.FloatVector;

/**
 * One fix of a track. The time is an offset in milliseconds from the track's start time.
 * Binary record: double latitude, double longitude, float speed, int time offset,
 * float accuracy, float altitude.
 */
public class GpsPosition {
    public double latitude;
    public double longitude;
    public float _speed;
    /**
     * As an int count of milliseconds, it covers offsets up to about 24.8 days (2^31-1 ms).
     */
    public int _timeOffset;
    public float _horizontalAccuracy;
    public float _altitude;

    public GpsPosition() {
    }

    public GpsPosition(double latitude, double longitude, float speed, int timeOffset, float accuracy, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        _speed = speed;
        _timeOffset = timeOffset;
        _horizontalAccuracy = accuracy;
        _altitude = altitude;
    }

    public void setLonLat(double lon, double lat) {
        longitude = lon;
        latitude = lat;
    }

    public int getTimeOffset() {
        return _timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        _timeOffset = timeOffset;
    }

    public void setAltitude(float altitude) {
        _altitude = altitude;
    }

    public void setSpeed(float speed) {
        _speed = speed;
    }

    /**
     * The field order here must match unserialize exactly, or every later record in the stream is
     * misread.
     */
    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeDouble(latitude);
        dos.writeDouble(longitude);
        dos.writeFloat(_speed);
        dos.writeInt(_timeOffset);
        dos.writeFloat(_horizontalAccuracy);
        dos.writeFloat(_altitude);
    }

    /**
     * Throws EOFException when the stream ends before the record.
     */
    public void unserialize(DataInputStream dis) throws IOException {
        latitude = dis.readDouble();
        longitude = dis.readDouble();
        _speed = dis.readFloat();
        _timeOffset = dis.readInt();
        _horizontalAccuracy = dis.readFloat();
        _altitude = dis.readFloat();
    }

    /**
     * Reads one record and appends its longitude and latitude.
     */
    public static void unserializeIntoFloatVector(DataInputStream dis, FloatVector lons, FloatVector lats) throws IOException {
        GpsPosition pos = new GpsPosition();
        // All six fields are read, so the stream stays aligned on the next record even though only
        // two are kept. Those two are narrowed from double to float.
        pos.unserialize(dis);
        lons.addElement((float)pos.longitude);
        lats.addElement((float)pos.latitude);
    }

    public void serializeGpx(OutputStream os, long trackStartTime, boolean asRoutePoint, String name) throws IOException {
        // Writes a route point or a track point with the same contents, ending the element with
        // CRLF.
        String tag = asRoutePoint ? "rtept" : "trkpt";
        StringBuffer sb = new StringBuffer();
        sb.append("<" + tag + " lat=\"" + latitude + "\" lon=\"" + longitude + "\">");
        // Elevation is left out when it is 0 or NaN, and speed unless it is positive.
        if (_altitude != 0.0F && !Float.isNaN(_altitude))
            sb.append("<ele>" + _altitude + "</ele>");
        sb.append("<time>" + DateTimeUtil.getUniversalDateStamp(trackStartTime + _timeOffset) + "</time>");
        if (_speed > 0.0F)
            sb.append("<speed>" + _speed + "</speed>");
        if (name != null)
            sb.append("<name><![CDATA[" + name.replace("]]>", "]]]]><![CDATA[>") + "]]></name>");
        sb.append("</" + tag + ">\r\n");
        FileUtil.writeStringToOutputStream(sb.toString(), os);
    }
}
