/*
 * Keeps a route under edit as four parallel vertex arrays: float lon/lat, and int Mercator values
 * at _zoom. Named route points are tied to vertices through a sorted vertex-index list, and
 * waypoints along the route are held apart from the vertices. Inserting or removing a vertex
 * updates all four arrays at the same position and shifts the route-point indices, and
 * recomputeEdges rebuilds the leg distance and course vectors after most edits. addLonLat only
 * appends the new leg. serializeTo writes the vertices as one gzipped segment plus an edge-unique
 * copy and the POI files. unserializeFrom reads every segment of a stored entry back and
 * re-derives the Mercator values and route points.
 */
package milator.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.TrackStore;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MathUtil;
import milator.util.MaxCapacityExceededException;
import milator.util.ProjectionUtil;

/**
 * The route kept as parallel vertex arrays (lon/lat and Mercator ints at ROUTE_ZOOM_LEVEL_FOR_UNIQUE),
 * with route points (named vertices, _poiindicesInLatLon sorted and _routeptCollection in the same
 * order) and waypoints along the route. On disk: a .trk segment and its .eun, the route points file,
 * its vertex index file and the along-route waypoints file.
 */
public class EditableRouteImpl implements EditableRoute {
    private static final String ROUTE_POINTS_FILE = "rtpts.poi.gz";
    private static final String ROUTE_POINTS_INDEX_FILE = "rtpts.idx";
    private static final String ALONG_ROUTE_FILE = "alongrt.poi.gz";
    /**
     * Point limit passed to Track.unserializeIntoFloatVector for each segment read in
     * unserializeFrom.
     */
    private static final int MAX_POINTS_TO_LOAD = 10000;

    /**
     * Element i of _lonarray, _latarray, _mercxarray and _mercyarray all describe vertex i, so
     * every edit must change the four at the same position.
     */
    private FloatVector _lonarray = new FloatVector();
    private FloatVector _latarray = new FloatVector();
    protected IntVector _mercxarray = new IntVector();
    protected IntVector _mercyarray = new IntVector();
    /**
     * Vertex indices of the route points in ascending order; entry k is the vertex of element k of
     * _routeptCollection.
     */
    protected IntVector _poiindicesInLatLon = new IntVector();
    protected PoiCollection _routeptCollection;
    /**
     * Waypoints are not tied to vertices, so vertex edits never move or renumber them.
     */
    private PoiCollection _alongRouteCollection;
    /**
     * Only gates the two edge getters; the edge vectors are still kept up to date when it is
     * false.
     */
    private boolean _addLegLabels;
    /**
     * One entry per leg, so n vertices give n-1 entries and an empty vector below two vertices.
     * The constructor fills these through recomputeEdges, which addLonLat relies on when it
     * appends.
     */
    private FloatVector _edgeDistances = null;
    private FloatVector _edgeDirections = null;
    private int _zoom = RouteDb.ROUTE_ZOOM_LEVEL_FOR_UNIQUE;
    private int _userIntData = 0;

    public EditableRouteImpl() {
        this(true);
    }

    /**
     * The call to recomputeEdges at the end matters: without it the edge vectors stay null, and
     * addLonLat would throw a NullPointerException on the second vertex.
     */
    public EditableRouteImpl(boolean addLegDistanceLabels) {
        _addLegLabels = addLegDistanceLabels;
        _routeptCollection = newCollection();
        _alongRouteCollection = newCollection();
        recomputeEdges();
    }

    private PoiCollection newCollection() {
        PoiCollection pc = PoiDb.createPoiCollection();
        pc.setZoom(_zoom);
        return pc;
    }

    // vertices

    public FloatVector getLongitudeArray() { return _lonarray; }
    public FloatVector getLatitudeArray() { return _latarray; }
    public IntVector getMercxArray() { return _mercxarray; }
    public IntVector getMercyArray() { return _mercyarray; }
    public int getZoom() { return _zoom; }
    public int getNumLonLats() { return _lonarray.size(); }

    public FloatVector getEdgeDistances() { return _addLegLabels ? _edgeDistances : null; }
    public FloatVector getEdgeDirections() { return _addLegLabels ? _edgeDirections : null; }

    public void setUserIntData(int data) { _userIntData = data; }

    /**
     * Projects the point once and appends it to all four arrays. n is the index of the new vertex,
     * so the appended leg n-1 joins the old last vertex to it; for example, with 3 vertices the
     * new leg 2 runs from vertex 2 to vertex 3. A name is applied after the append, so
     * setRoutePointName sees a valid index and inserts the route point at the end of the sorted
     * list.
     */
    public void addLonLat(float lon, float lat, String name) {
        CanvasPoint p = ProjectionUtil.toCanvasPoint(lat, lon, _zoom);
        int n = getNumLonLats();
        _lonarray.addElement(lon);
        _latarray.addElement(lat);
        _mercxarray.addElement(p.X);
        _mercyarray.addElement(p.Y);
        if (n > 0) {
            _edgeDistances.addElement(legDistance(n - 1));
            _edgeDirections.addElement(legDirection(n - 1));
        }
        if (name != null)
            setRoutePointName(n, name);
    }

    public void deleteLastRoutePoint() {
        deleteRoutePoint(getNumLonLats() - 1);
    }

    /**
     * Takes a vertex index and ignores one out of range. Any route point on that vertex is removed
     * first, then indices above it are shifted down. For example, route points on vertices 1, 4
     * and 6 with vertex 4 deleted become 1 and 6, then 1 and 5.
     */
    public void deleteRoutePoint(int index) {
        if (index < 0 || index >= getNumLonLats())
            return;
        int rp = getRoutePointIndex(index);
        if (rp != -1) {
            _routeptCollection.removeElementAt(rp);
            _poiindicesInLatLon.removeElementAt(rp);
        }
        shiftRoutePointIndices(index, -1);
        _lonarray.removeElementAt(index);
        _latarray.removeElementAt(index);
        _mercxarray.removeElementAt(index);
        _mercyarray.removeElementAt(index);
        recomputeEdges();
    }

    /**
     * A new vertex needs a vertex on each side; with 3 vertices, prior accepts 1 and 2, and after
     * accepts 0 and 1.
     */
    public boolean canAddPointMidwayPrior(int index) {
        return index > 0 && index < getNumLonLats();
    }

    public boolean canAddPointMidwayAfter(int index) {
        return index >= 0 && index < getNumLonLats() - 1;
    }

    /**
     * The leg after vertex index is the leg before vertex index+1.
     */
    public void addPointMidwayAfter(int index) {
        if (canAddPointMidwayAfter(index))
            addPointMidwayPrior(index + 1);
    }

    /**
     * Inserts a route point half way (in Mercator) between vertex index-1 and vertex index.
     */
    public void addPointMidwayPrior(int index) {
        if (!canAddPointMidwayPrior(index))
            return;
        // The long sum keeps two large Mercator ints from overflowing before the halving; for
        // example, x values 10 and 20 give 15. The midpoint is taken in projected coordinates and
        // then converted back to lon/lat.
        int x = (int)(((long)_mercxarray.elementAt(index - 1) + _mercxarray.elementAt(index)) / 2);
        int y = (int)(((long)_mercyarray.elementAt(index - 1) + _mercyarray.elementAt(index)) / 2);
        float[] lonlat = new float[2];
        ProjectionUtil.toLonLatPosition(x, y, _zoom, lonlat);
        // Shifting before the inserts moves any route point on the old vertex at index to index+1,
        // so the new vertex at index starts without one.
        shiftRoutePointIndices(index, 1);
        _lonarray.insertElementAt(lonlat[0], index);
        _latarray.insertElementAt(lonlat[1], index);
        _mercxarray.insertElementAt(x, index);
        _mercyarray.insertElementAt(y, index);
        recomputeEdges();
        // Runs last, so the index is valid and the new route point is inserted before the shifted
        // one, keeping the list sorted.
        setRoutePointName(index, "Midway");
    }

    public void moveLonLat(int index, double dx, double dy, int zoom) {
        if (index < 0 || index >= getNumLonLats())
            return;
        // Converts an offset measured at the caller's zoom to _zoom; for example, if the caller is
        // two levels below _zoom, the scale is 4 and dx=10 moves x by 40.
        double scale = Math.pow(2, _zoom - zoom);
        int x = (int)Math.round(_mercxarray.elementAt(index) + dx * scale);
        int y = (int)Math.round(_mercyarray.elementAt(index) + dy * scale);
        float[] lonlat = new float[2];
        ProjectionUtil.toLonLatPosition(x, y, _zoom, lonlat);
        _lonarray.setElementAt(lonlat[0], index);
        _latarray.setElementAt(lonlat[1], index);
        _mercxarray.setElementAt(x, index);
        _mercyarray.setElementAt(y, index);
        // A route point on this vertex gets the same lon/lat and x/y, so it stays on its vertex.
        Poi poi = getRoutePoint(index);
        if (poi != null) {
            poi.setLonLat(lonlat[0], lonlat[1]);
            poi.setXYDirect(x, y);
        }
        recomputeEdges();
    }

    // route points

    /**
     * Index in getRoutePoints() of the route point on vertex index, or -1.
     */
    public int getRoutePointIndex(int index) {
        // A linear scan; the position found is valid both in _poiindicesInLatLon and in
        // _routeptCollection because the two are kept in the same order.
        int n = _poiindicesInLatLon.size();
        for (int i = 0; i < n; i++)
            if (_poiindicesInLatLon.elementAt(i) == index)
                return i;
        return -1;
    }

    public Poi getRoutePoint(int index) {
        int rp = getRoutePointIndex(index);
        return rp == -1 ? null : _routeptCollection.elementAt(rp);
    }

    /**
     * Names the route point on vertex index, making the vertex a route point if it is not one.
     */
    public void setRoutePointName(int index, String name) {
        if (index < 0 || index >= getNumLonLats())
            return;
        // An existing route point is only renamed, so a vertex never holds two.
        Poi poi = getRoutePoint(index);
        if (poi == null) {
            poi = _routeptCollection.makePoi(_latarray.elementAt(index), _lonarray.elementAt(index), Float.NaN, 0, -1);
            // Finds the first entry not below index, which keeps both lists ascending; for
            // example, entries 2 and 7 with index 5 give at=1 and the list 2, 5, 7.
            int at = 0;
            while (at < _poiindicesInLatLon.size() && _poiindicesInLatLon.elementAt(at) < index)
                at++;
            _routeptCollection.insertPoiAt(poi, at);
            _poiindicesInLatLon.insertElementAt(index, at);
        }
        poi.setName(name);
    }

    public PoiCollection getRoutePoints() {
        return _routeptCollection;
    }

    /**
     * Clears both lists together so they stay the same length.
     */
    public void removeAllOnRoutePois() {
        _routeptCollection.removeAll();
        _poiindicesInLatLon = new IntVector();
    }

    /**
     * Builds a new vector in which every index at or above fromIndex moves by 'by'. Deletion calls
     * this with -1 after removing the route point at fromIndex, and insertion calls it with +1
     * before the vertex goes in.
     */
    private void shiftRoutePointIndices(int fromIndex, int by) {
        IntVector shifted = new IntVector();
        int n = _poiindicesInLatLon.size();
        for (int i = 0; i < n; i++) {
            int v = _poiindicesInLatLon.elementAt(i);
            shifted.addElement(v >= fromIndex ? v + by : v);
        }
        _poiindicesInLatLon = shifted;
    }

    /**
     * True when every vertex is a route point (a route drawn point by point): its legs are
     * straight, so the bearing to the next point is worth showing.
     */
    public boolean getShowBearingToNextAssistPoint() {
        // Each vertex holds at most one route point, so equal counts mean every vertex is one; an
        // empty route gives false.
        return getNumLonLats() > 0 && _routeptCollection.getSize() == getNumLonLats();
    }

    /**
     * For each route point, the distance along the route from it to the last vertex.
     */
    public float[] getDistanceToEndForEachAssistPoint() {
        int n = getNumLonLats();
        // Suffix sums: toEnd[i] is the sum of legs i through n-2, and toEnd[n-1] stays 0. The
        // array has at least one element, so an empty route does not create a zero-length array;
        // the loop then does not run.
        float[] toEnd = new float[Math.max(n, 1)];
        for (int i = n - 2; i >= 0; i--)
            toEnd[i] = toEnd[i + 1] + legDistance(i);
        int numPts = _poiindicesInLatLon.size();
        float[] result = new float[numPts];
        // Results come out in route-point order. For example, legs of 100 and 50 give toEnd = 150,
        // 50, 0, and route points on vertices 0 and 2 give 150 and 0.
        for (int k = 0; k < numPts; k++)
            result[k] = toEnd[_poiindicesInLatLon.elementAt(k)];
        return result;
    }

    // along-route waypoints

    public Poi getAlongRouteWayPoint(int index) {
        return _alongRouteCollection.elementAt(index);
    }

    public PoiCollection getAlongRouteWayPoints() {
        return _alongRouteCollection;
    }

    /**
     * Replaces the held collection; serializeTo later writes whichever one is held.
     */
    public void setAlongRouteWayPoints(PoiCollection pois) {
        _alongRouteCollection = pois;
    }

    public void addAlongRouteWayPoint(float lon, float lat, String name) {
        Poi poi = _alongRouteCollection.makePoi(lat, lon, Float.NaN, 0, -1);
        poi.setName(name);
        // Appended at the end, independent of the vertex arrays.
        _alongRouteCollection.addPoi(poi);
    }

    public void setAlongRouteWayPointName(int index, String name) {
        Poi poi = getAlongRouteWayPoint(index);
        if (poi != null)
            poi.setName(name);
    }

    public void deleteAlongRouteWayPoint(int index) {
        // An index out of range is ignored.
        if (index >= 0 && index < _alongRouteCollection.getSize())
            _alongRouteCollection.removeElementAt(index);
    }

    public void moveAlongRouteWayPoint(int index, double dx, double dy, int zoom) {
        Poi poi = getAlongRouteWayPoint(index);
        if (poi == null)
            return;
        // Uses the collection's own zoom. A value of -1 falls back to _zoom, and the POI computes
        // its x/y at that zoom first so getX and getY below have values to offset.
        int pz = _alongRouteCollection.getZoom();
        if (pz == -1) {
            pz = _zoom;
            poi.setXY(pz);
        }
        // Same scaling as moveLonLat, but toward the collection's zoom.
        double scale = Math.pow(2, pz - zoom);
        int x = (int)Math.round(poi.getX() + dx * scale);
        int y = (int)Math.round(poi.getY() + dy * scale);
        float[] lonlat = new float[2];
        ProjectionUtil.toLonLatPosition(x, y, pz, lonlat);
        poi.setLonLat(lonlat[0], lonlat[1]);
        poi.setXYDirect(x, y);
    }

    // legs

    private float legDistance(int i) {
        // Leg i runs from vertex i to vertex i+1, so the caller must ensure i+1 < number of
        // vertices.
        return (float)MathUtil.distanceLatLongAccurate(_latarray.elementAt(i), _lonarray.elementAt(i),
                _latarray.elementAt(i + 1), _lonarray.elementAt(i + 1));
    }

    /**
     * Initial great-circle course in degrees, 0 to 360, clockwise from north.
     */
    private float legDirection(int i) {
        return (float)HeadingCalculator.getCourse(_latarray.elementAt(i), _lonarray.elementAt(i),
                _latarray.elementAt(i + 1), _lonarray.elementAt(i + 1));
    }

    private void recomputeEdges() {
        // Fresh vectors are built instead of edited, so any earlier reference to the old vectors
        // keeps its old values.
        _edgeDistances = new FloatVector();
        _edgeDirections = new FloatVector();
        int n = getNumLonLats();
        for (int i = 0; i + 1 < n; i++) {
            _edgeDistances.addElement(legDistance(i));
            _edgeDirections.addElement(legDirection(i));
        }
    }

    public void print() {
        int n = getNumLonLats();
        for (int i = 0; i < n; i++) {
            Poi poi = getRoutePoint(i);
            // Writes each vertex as index:lon,lat, with :name added for route points, to standard
            // output.
            System.out.println(i + ":" + _lonarray.elementAt(i) + "," + _latarray.elementAt(i)
                    + (poi != null ? ":" + poi.getName() : ""));
        }
    }

    // storage

    private static String fileInDir(String dirUrl, String name) {
        // Adds the separator only when dirUrl lacks a trailing slash.
        return (dirUrl.endsWith("/") ? dirUrl : dirUrl + "/") + name;
    }

    public static String getRoutePointsFileUrl(String dirUrl) {
        return fileInDir(dirUrl, ROUTE_POINTS_FILE);
    }

    public static String getAlongRouteWayPointsFileUrl(String dirUrl) {
        return fileInDir(dirUrl, ALONG_ROUTE_FILE);
    }

    /**
     * Index file: one vertex index per line, in the order of the route points file.
     */
    public static void serializeRoutePointsIndex(IntVector indices, String dirUrl) throws IOException {
        // A null list writes nothing. Otherwise line k holds the vertex of route point k, matching
        // the order of the route points file.
        if (indices == null)
            return;
        PrintStream ps = new PrintStream(FileUtil.createFile(fileInDir(dirUrl, ROUTE_POINTS_INDEX_FILE)));
        try {
            int n = indices.size();
            for (int i = 0; i < n; i++)
                ps.println(indices.elementAt(i));
        } finally {
            ps.close();
        }
    }

    public static IntVector unserializeRoutePointsIndex(TrackStore.TrackEntry te) throws IOException, NumberFormatException {
        IntVector indices = new IntVector();
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(
                new FileInputStream(fileInDir(te.getURL(), ROUTE_POINTS_INDEX_FILE))));
        try {
            String line;
            while ((line = lnr.readLine()) != null) {
                // Blank lines are skipped. Any other line that is not an integer throws
                // NumberFormatException.
                if (line.trim().length() > 0)
                    indices.addElement(Integer.parseInt(line.trim()));
            }
        } finally {
            lnr.close();
        }
        return indices;
    }

    public static void serializeRoutePoints(PoiCollection pois, String dirUrl) throws IOException {
        if (pois != null)
            PoiDb.getInstance().savePoisToFile(pois, getRoutePointsFileUrl(dirUrl));
    }

    public static void serializeAlongRouteWayPoints(PoiCollection pois, String dirUrl) throws IOException {
        if (pois != null)
            PoiDb.getInstance().savePoisToFile(pois, getAlongRouteWayPointsFileUrl(dirUrl));
    }

    /**
     * Writes the vertices as one segment (&lt;now&gt;.trk and its .eun) and the POI files.
     */
    public void serializeTo(String dirUrl) throws IOException {
        int n = getNumLonLats();
        // The current time in milliseconds names the segment, so each call writes new .trk and
        // .eun files.
        String name = "" + System.currentTimeMillis();
        DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(FileUtil.createFile(dirUrl, name, ".trk")));
        try {
            Track.serializeAsTrack(dos, _lonarray, _latarray, 0, n - 1);
        } finally {
            dos.close();
        }
        EdgeUniqueTrack.EdgeUniqueTrackCreater creater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
        creater.init(true, _zoom);
        for (int i = 0; i < n; i++)
            creater.addPosition(new GpsPosition(_latarray.elementAt(i), _lonarray.elementAt(i), 0, i * 1000, 0, 0));
        creater.finish();
        dos = new DataOutputStream(new GZIPOutputStream(FileUtil.createFile(dirUrl, name, ".eun")));
        try {
            creater.getEdgeUniqueTrack().serialize(dos);
        } finally {
            dos.close();
        }
        // The index file and the route points file are written only when there is at least one
        // route point, and the waypoints file only when there is at least one waypoint.
        if (_routeptCollection.getSize() > 0) {
            serializeRoutePointsIndex(_poiindicesInLatLon, dirUrl);
            serializeRoutePoints(_routeptCollection, dirUrl);
        }
        if (_alongRouteCollection.getSize() > 0)
            serializeAlongRouteWayPoints(_alongRouteCollection, dirUrl);
    }

    /**
     * Reads the vertices of all segments (MaxCapacityExceededException past MAX_POINTS_TO_LOAD)
     * and the route points and along-route waypoints.
     */
    public void unserializeFrom(TrackStore.TrackEntry te) throws IOException, MaxCapacityExceededException {
        FloatVector lons = new FloatVector();
        FloatVector lats = new FloatVector();
        Vector segments;
        try {
            segments = te.getTrackSegmentEntries();
        } catch (Exception ex) {
            // Any failure while listing segments is rethrown as an IOException carrying its text.
            throw new IOException(ex.toString());
        }
        for (int s = 0; s < segments.size(); s++) {
            String url = ((TrackStore.TrackStoreEntry)segments.elementAt(s)).getURL();
            // Segment files that do not exist are skipped. The others are appended into the same
            // lons and lats, so the route becomes their concatenation in list order.
            if (!new File(url).exists())
                continue;
            DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(url)));
            try {
                Track.unserializeIntoFloatVector(dis, lons, lats, MAX_POINTS_TO_LOAD);
            } finally {
                dis.close();
            }
        }
        // The fields are replaced only after every segment has been read, so an exception during
        // reading leaves the current route as it was.
        _lonarray = new FloatVector();
        _latarray = new FloatVector();
        _mercxarray = new IntVector();
        _mercyarray = new IntVector();
        removeAllOnRoutePois();
        int n = lons.size();
        for (int i = 0; i < n; i++) {
            CanvasPoint p = ProjectionUtil.toCanvasPoint(lats.elementAt(i), lons.elementAt(i), _zoom);
            _lonarray.addElement(lons.elementAt(i));
            _latarray.addElement(lats.elementAt(i));
            _mercxarray.addElement(p.X);
            _mercyarray.addElement(p.Y);
        }
        recomputeEdges();

        if (te.hasOnRoutePois()) {
            PoiCollection pois = te.loadOnRoutePois(_zoom);
            IntVector indices = te.loadOnRoutePoisIndex();
            // Stored route points are used only when their count matches the index count. Indices
            // outside the vertex range are skipped, and only names are taken, so each route
            // point's position comes from its vertex.
            if (pois != null && indices.size() == pois.getSize()) {
                for (int k = 0; k < indices.size(); k++) {
                    int v = indices.elementAt(k);
                    if (v >= 0 && v < n)
                        setRoutePointName(v, pois.elementAt(k).getName());
                }
            }
        }
        if (te.hasAlongRoutePois()) {
            // The collection is replaced only when loading returns a non-null one; otherwise the
            // current collection is kept.
            PoiCollection along = te.loadAlongRoutePois(_zoom);
            if (along != null)
                _alongRouteCollection = along;
        }
    }
}
