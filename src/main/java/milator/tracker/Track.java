/*
 * Keeps a GPS track as an ordered list of positions whose times are millisecond offsets from one
 * start time, and converts it between live fixes, a binary stream and GPX XML. Points come in
 * through addCurrentPosition, addPosition or unserialize. The binary form is a 20-byte header (int
 * version, long start, long end) followed by one record per position, and serializeAsTrack and
 * unserializeIntoFloatVector use the same layout for parallel float vectors. For GPX, call the
 * static helpers in this order: addGpxHeader, addGpxTrackStart, serializeGpx, addGpxTrackEnd,
 * addGpxFooter.
 */
package milator.tracker;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.AppType;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

public class Track
{

    /**
     * Written into the creator attribute of the gpx root element by addGpxHeader.
     */
    private static String COMPANY_NAME = "Example Corp";
    /**
     * Written as the first int of every binary header and used for headers built on the fly by
     * getTrackHeader.
     */
    private static int CURRENT_VERSION = 1;
    /**
     * Holds GpsPosition objects in recording order, and every time offset in them is relative to
     * _startTime.
     */
    private Vector trackPoints = new Vector();
    /**
     * Starts as the construction time, but the first recorded fix, a loaded header or setStartTime
     * replaces it.
     */
    private long _startTime = System.currentTimeMillis();
    private String name = "";
    /**
     * Set only by unserialize, and while it is null getTrackHeader builds a fresh header on each
     * call.
     */
    private TrackHeader _header = null;
    /**
     * While true, clear leaves the points in place, and only code in this package can change the
     * flag.
     */
    private boolean _trackInProgress = false;

    public int getPositionCount()
    {
        return trackPoints.size();
    }

    public boolean getEmpty()
    {
        return trackPoints.size() == 0;
    }

    public Enumeration getTrackPointsEnumeration()
    {
        return trackPoints.elements();
    }

    public GpsPosition getPosition(int i)
        throws ArrayIndexOutOfBoundsException
    {
        return (GpsPosition)trackPoints.elementAt(i);
    }

    public GpsPosition getStartPosition()
    {
        if(trackPoints == null || trackPoints.size() == 0)
            return null;
        GpsPosition position = null;
        try
        {
            position = (GpsPosition)trackPoints.firstElement();
        }
        catch(NoSuchElementException nosuchelementexception)
        {
            position = null;
        }
        return position;
    }

    public GpsPosition getEndPosition()
    {
        if(trackPoints == null || trackPoints.size() == 0)
            return null;
        GpsPosition position = null;
        try
        {
            position = (GpsPosition)trackPoints.lastElement();
        }
        catch(NoSuchElementException nosuchelementexception)
        {
            position = null;
        }
        return position;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        name = s;
    }

    /**
     * Converts a fix to a GpsPosition, using zero for missing altitude or speed, and the time
     * offset is fix time minus _startTime cast to int, so offsets stay correct only up to 2^31-1
     * ms, about 24.8 days. When AppType.isPlaybook() is true the wall clock replaces the fix time.
     * For example, a first fix at time 1000000 sets the start and gets offset 0, and a second fix
     * at 1005000 gets offset 5000.
     */
    public void addCurrentPosition(Location location)
    {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        float accuracy = location.getAccuracy();
        float altitude = 0.0F;
        if(location.hasAltitude())
            altitude = (float)location.getAltitude();
        float speed = 0.0F;
        if(location.hasSpeed())
            speed = location.getSpeed();
        long time = 0L;
        if(AppType.isPlaybook())
            time = System.currentTimeMillis();
        else
            time = location.getTime();
        GpsPosition gpsposition;
        if(trackPoints.size() > 0)
            gpsposition = new GpsPosition(latitude, longitude, speed, (int)(time - _startTime), accuracy, altitude);
        else
        {
            // The first point defines the start time of the track.
            _startTime = time;
            gpsposition = new GpsPosition(latitude, longitude, speed, 0, accuracy, altitude);
        }
        addPosition(gpsposition);
    }

    public void addPosition(GpsPosition gpsposition)
    {
        trackPoints.addElement(gpsposition);
    }

    /**
     * Only prints a message and keeps every point when the track is marked in progress, and the
     * start time and header stay unchanged either way.
     */
    public void clear()
    {
        if(!_trackInProgress)
            trackPoints.removeAllElements();
        else
            System.out.println("WONT CLEAR TRACK IN PROGRESS");
    }

    private static void serializeAsTrackHeader(DataOutputStream dataoutputstream, int version, long startTime, long endTime)
        throws IOException
    {
        dataoutputstream.writeInt(version);
        dataoutputstream.writeLong(startTime);
        dataoutputstream.writeLong(endTime);
    }

    /**
     * The end time written is the moment of writing, not the time of the last point.
     */
    private void serializeTrackHeader(DataOutputStream dataoutputstream)
        throws IOException
    {
        long now = System.currentTimeMillis();
        int version = CURRENT_VERSION;
        serializeAsTrackHeader(dataoutputstream, version, _startTime, now);
    }

    /**
     * Reads and discards exactly the 20 header bytes so the stream is positioned at the first
     * position record.
     */
    private static void skipTrackHeader(DataInputStream datainputstream)
        throws IOException
    {
        datainputstream.readInt();
        datainputstream.readLong();
        datainputstream.readLong();
    }

    /**
     * Also moves _startTime to the stored start, so later offsets and GPX times are measured from
     * it, but only unserialize keeps the returned header in _header.
     */
    public TrackHeader unserializeTrackHeader(DataInputStream datainputstream)
        throws IOException
    {
        int version = datainputstream.readInt();
        long startTime = datainputstream.readLong();
        long endTime = datainputstream.readLong();
        _startTime = startTime;
        return new TrackHeader(startTime, endTime, version);
    }

    public void serialize(DataOutputStream dataoutputstream)
        throws IOException
    {
        serializeTrackHeader(dataoutputstream);
        int i = trackPoints.size();
        for(int j = 0; j < i; j++)
        {
            GpsPosition gpsposition = (GpsPosition)trackPoints.elementAt(j);
            gpsposition.serialize(dataoutputstream);
        }

    }

    /**
     * Replaces any existing points, and stops at EOFException, so a record cut short is never
     * added because addPosition runs only after unserialize returns. Any other failure, including
     * a non-EOF IOException, becomes a new IOException that carries only its toString text, and
     * the points read so far stay in the track.
     */
    public void unserialize(DataInputStream datainputstream)
        throws IOException
    {
        _header = unserializeTrackHeader(datainputstream);

        trackPoints = new Vector();
        try
        {
            // Positions are read until the end of the stream is reached.
            while(true) 
            {
                GpsPosition gpsposition = new GpsPosition();
                gpsposition.unserialize(datainputstream);
                addPosition(gpsposition);
            }
        }
        catch(EOFException eofexception)
        {
            trackPoints.trimToSize();
        }
        catch(Exception exception)
        {
            throw new IOException(exception.toString());
        }
        return;
    }

    /**
     * pointIndex is the number of the first point here; it goes up by one per point.
     * onRoutePoiIndexes must be sorted for the binary search, and a match at position k names the
     * point after pois element k.
     */
    public void serializeGpx(OutputStream outputstream, int pointIndex, IntVector onRoutePoiIndexes, PoiCollection pois)
        throws IOException
    {
        int numTrackPoints = trackPoints.size();
        for(int i = 0; i < numTrackPoints; i++)
        {
            String pointName = null;
            try
            {
                int index = -1;
                if(onRoutePoiIndexes != null && pois != null
                    && (index = onRoutePoiIndexes.findIndexByBinarySearch(pointIndex)) != -1)
                {
                    Poi poi = pois.elementAt(index);
                    if(poi != null)
                        pointName = poi.getName();
                }
            }
            catch (Exception e) {}
            GpsPosition position = (GpsPosition)trackPoints.elementAt(i);
            position.serializeGpx(outputstream, _startTime, false, pointName);
            pointIndex++;
        }
    }

    /**
     * When nothing has been loaded, the header ends at the current time, so its duration grows
     * with each call.
     */
    public TrackHeader getTrackHeader()
    {
        if(_header != null)
            return _header;
        else
            return new TrackHeader(_startTime, System.currentTimeMillis(), CURRENT_VERSION);
    }

    /**
     * Feeds every point, in order, into a new UniqueTrack built with the given rate.
     */
    public static UniqueTrack getUniqueTrack(Track track, int rate)
    {
        UniqueTrack uniqueTrack = new UniqueTrack(rate);
        for(Enumeration positions = track.getTrackPointsEnumeration();
            positions.hasMoreElements();)
        {
            GpsPosition pos = (GpsPosition)positions.nextElement();
            uniqueTrack.addPosition(pos);
        }

        return uniqueTrack;
    }

    /**
     * The creator must get init first, then every position, then finish, and only then does
     * getEdgeUniqueTrack return the result.
     */
    public static EdgeUniqueTrack getEdgeUniqueTrack(Track track, boolean edge, int zoom)
    {
        EdgeUniqueTrack.EdgeUniqueTrackCreater uniqueTrackCreater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
        uniqueTrackCreater.init(edge, zoom);
        for(Enumeration positions = track.getTrackPointsEnumeration();
            positions.hasMoreElements();)
        {
            GpsPosition pos = (GpsPosition)positions.nextElement();
            uniqueTrackCreater.addPosition(pos);
        }

        uniqueTrackCreater.finish();
        return uniqueTrackCreater.getEdgeUniqueTrack();
    }

    /**
     * Opens the gpx element without closing it, so addGpxFooter must be written last to keep the
     * XML well formed.
     */
    public static void addGpxHeader(OutputStream outputstream)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        stringbuffer.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"" + COMPANY_NAME + "\">\r\n");
        outputstream.write(stringbuffer.toString().getBytes("UTF-8"));
    }

    /**
     * For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser joins back into
     * "a]]>b". A null name is written as the text "null" by string concatenation.
     */
    public static void addGpxTrackStart(OutputStream outputstream, String fileName)
        throws IOException
    {
        // A "]]>" inside the name would end the CDATA section early, so it is split across two sections.
        String safeName = fileName == null ? null : fileName.replace("]]>", "]]]]><![CDATA[>");
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<trk>\r\n<name><![CDATA[" + safeName + "]]></name><trkseg>\r\n");
        outputstream.write(stringbuffer.toString().getBytes("UTF-8"));
    }

    public static void addGpxTrackEnd(OutputStream outputstream)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("</trkseg>\r\n");
        stringbuffer.append("</trk>\r\n");
        outputstream.write(stringbuffer.toString().getBytes("UTF-8"));
    }

    public static void addGpxFooter(OutputStream outputstream)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("</gpx>\r\n");
        outputstream.write(stringbuffer.toString().getBytes("UTF-8"));
    }

    /**
     * Writes nothing for a null or empty uuid, and unlike the other helpers it goes through
     * FileUtil instead of encoding the bytes here.
     */
    public static void addGpxUuid(OutputStream outputstream, String uuid)
        throws IOException
    {
        if(uuid == null || uuid.equals(""))
            return;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<uuid>" + uuid + "</uuid>\r\n");
        FileUtil.writeStringToOutputStream(stringbuffer.toString(), outputstream);
    }

    void setTrackInProgress(boolean b)
    {
        _trackInProgress = b;
    }

    public boolean getTrackInProgress()
    {
        return _trackInProgress;
    }

    /**
     * getTrackHeader returns a throwaway object when no header is loaded, so in that case only the
     * _startTime assignment lasts, and a loaded header is also updated.
     */
    public void setStartTime(long startTime)
    {
        long _currentTime = startTime;
        _startTime = _currentTime;
        getTrackHeader().setStartTime(_currentTime);
    }

    /**
     * Reads the start through the header, so after unserialize it is the stored start.
     */
    public long getStartTime()
    {
        return getTrackHeader().getStartTime();
    }

    /**
     * The header has start equal to end, so its duration is zero. Only longitudes is used to clamp
     * end, so latitudes must hold at least as many entries. For example, end 100 with 50
     * longitudes writes indexes start to 49, and start above that writes only the header. One
     * GpsPosition is reused for every record, and offsets are index times 1000, so start 5 gives a
     * first offset of 5000.
     */
    public static void serializeAsTrack(DataOutputStream dataoutputstream, FloatVector longitudes, FloatVector latitudes, int start, int end)
        throws IOException
    {
        long now = System.currentTimeMillis();
        int version = CURRENT_VERSION;
        serializeAsTrackHeader(dataoutputstream, version, now, now);
        int lastIndex = Math.min(end, longitudes.getSize() - 1);
        GpsPosition gpsposition = new GpsPosition();
        // Points are written one second apart.
        for(int index = start; index <= lastIndex; index++)
        {
            gpsposition.longitude = longitudes.elementAt(index);
            gpsposition.latitude = latitudes.elementAt(index);
            gpsposition._speed = 0.0F;
            gpsposition._timeOffset = index * 1000;
            gpsposition._horizontalAccuracy = 0.0F;
            gpsposition._altitude = 0.0F;
            gpsposition.serialize(dataoutputstream);
        }

    }

    /**
     * count starts from the entries already in the vectors. With maxCount 2 and empty vectors, a
     * stream of exactly 2 points ends at EOF without error, and only a third successful read
     * pushes count to 3 and throws. The do-while attempts at least one read even if the vectors
     * already hold more than maxCount.
     */
    public static void unserializeIntoFloatVector(DataInputStream datainputstream, FloatVector longitudes, FloatVector latitudes, int maxCount)
        throws IOException, MaxCapacityExceededException
    {
        skipTrackHeader(datainputstream);
        try
        {
            // Reading stops at the end of the stream; exceeding maxCount points is an error.
            int count = longitudes.getSize();
            do
            {
                GpsPosition.unserializeIntoFloatVector(datainputstream, longitudes, latitudes);
                count++;
            } while(count <= maxCount);
            throw new MaxCapacityExceededException("This file has more points than " + maxCount);
        }
        catch(EOFException eofexception) {}
        catch(MaxCapacityExceededException maxcapacityexceededexception)
        {
            throw maxcapacityexceededexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new IOException(exception.toString());
        }
    }

    /**
     * Swaps the positions and also their offsets, so offsets still rise from first to last. For
     * example, A, B, C with offsets 0, 5, 9 become C at 0, B at 5 and A at 9. The middle element
     * of an odd-length track stays in place.
     */
    public void reverse()
    {
        Vector trackPoints = this.trackPoints;
        int length = trackPoints.size();
        int end = length - 1;
        int start = 0;
        while (start < end)
        {
            GpsPosition startPosition = (GpsPosition)trackPoints.elementAt(start);
            int startTime = startPosition.getTimeOffset();
            GpsPosition endPosition = (GpsPosition)trackPoints.elementAt(end);
            int endTime = endPosition.getTimeOffset();
            startPosition.setTimeOffset(endTime);
            endPosition.setTimeOffset(startTime);
            trackPoints.setElementAt(endPosition, start);
            trackPoints.setElementAt(startPosition, end);
            start++;
            end--;
        }
    }

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

    /**
     * Inner class, so each header is tied to a Track instance, and getDuration returns end minus
     * start in milliseconds, for example 1005000 minus 1000000 gives 5000.
     */
    public class TrackHeader
    {

        private long _startTime;
        private long _endTime;
        private int _version;

        public TrackHeader(long startTime, long endTime, int version)
        {
            _startTime = startTime;
            _endTime = endTime;
            _version = version;
        }

        public long getStartTime()
        {
            return _startTime;
        }

        public long getDuration()
        {
            return _endTime - _startTime;
        }

        public int getVersion()
        {
            return _version;
        }

        /**
         * Changes getDuration as well, because the end time stays fixed.
         */
        public void setStartTime(long startTime)
        {
            _startTime = startTime;
        }

    }

}
