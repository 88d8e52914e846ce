package milator.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.util.FloatVector;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

/**
 * A track reduced to its distinct edges between integer Mercator cells at one zoom. With edge
 * set the edges are undirected (a->b equals b->a, the .eun form); otherwise directed (.dun).
 * Stream layout: int version, boolean edge, int zoom, int count, then count edges of four ints.
 */
public class EdgeUniqueTrack
{
	private static final int VERSION = 1;
	private static final int DEFAULT_ZOOM = 17;

	private boolean _edge;
	private int _zoom = DEFAULT_ZOOM;
	private Vector _edges = new Vector();
	private Hashtable _keys = new Hashtable();
	private boolean _hasLast = false;
	private int _lastX, _lastY;

	// Built from the edges by switchToReadOnly (or on first use).
	private FloatVector _lonlats = null;
	private FloatVector _edgeDistances = null;
	private FloatVector _edgeDirections = null;

	public static class Edge
	{
		public int x1, y1, x2, y2;
		public int zoom;

		public Edge(int x1, int y1, int x2, int y2, int zoom)
		{
			this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.zoom = zoom;
		}
	}

	public EdgeUniqueTrack(boolean edge)
	{
		_edge = edge;
	}

	public static int getSuggestedZoomForUniqueTrack(int zoom)
	{
		return zoom < 0 ? DEFAULT_ZOOM : zoom;
	}

	public int getZoom()
	{
		return _zoom;
	}

	public synchronized int getSize()
	{
		return _edges.size();
	}

	public synchronized Enumeration getEdgesEnumeration()
	{
		return ((Vector)_edges.clone()).elements();
	}

	public synchronized void clear()
	{
		_edges.removeAllElements();
		_keys.clear();
		_hasLast = false;
		_lonlats = null;
		_edgeDistances = null;
		_edgeDirections = null;
	}

	private String key(int x1, int y1, int x2, int y2)
	{
		if (_edge && (x1 > x2 || (x1 == x2 && y1 > y2)))
			return x2 + "," + y2 + "," + x1 + "," + y1;
		return x1 + "," + y1 + "," + x2 + "," + y2;
	}

	/**
	 * Adds the edge unless it is already there. An edge of another zoom is rescaled to this
	 * track's zoom, except that an empty track takes the edge's zoom.
	 */
	public synchronized void addEdge(Edge e)
	{
		if (_edges.isEmpty())
			_zoom = e.zoom;
		int x1 = e.x1, y1 = e.y1, x2 = e.x2, y2 = e.y2;
		if (e.zoom != _zoom)
		{
			double f = Math.pow(2, _zoom - e.zoom);
			x1 = (int)(x1 * f); y1 = (int)(y1 * f); x2 = (int)(x2 * f); y2 = (int)(y2 * f);
			if (x1 == x2 && y1 == y2)
				return;
		}
		String k = key(x1, y1, x2, y2);
		if (_keys.containsKey(k))
			return;
		_keys.put(k, k);
		_edges.addElement(new Edge(x1, y1, x2, y2, _zoom));
		_lonlats = null;
	}

	/**
	 * Extends the track to the cell of the position; a position in the same cell adds nothing.
	 */
	synchronized void addPosition(double lat, double lon)
	{
		CanvasPoint p = ProjectionUtil.toCanvasPoint(lat, lon, _zoom);
		if (_hasLast && (p.X != _lastX || p.Y != _lastY))
			addEdge(new Edge(_lastX, _lastY, p.X, p.Y, _zoom));
		_hasLast = true;
		_lastX = p.X;
		_lastY = p.Y;
	}

	public synchronized void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeBoolean(_edge);
		dos.writeInt(_zoom);
		int n = _edges.size();
		dos.writeInt(n);
		for (int i = 0; i < n; i++)
		{
			Edge e = (Edge)_edges.elementAt(i);
			dos.writeInt(e.x1);
			dos.writeInt(e.y1);
			dos.writeInt(e.x2);
			dos.writeInt(e.y2);
		}
	}

	public void unserialize(DataInputStream dis) throws IOException
	{
		clear();
		unserialize(this, dis, _edge);
	}

	/**
	 * Adds the edges of a stream to into; toEdge makes the merge treat edges as undirected.
	 */
	public static void unserialize(EdgeUniqueTrack into, DataInputStream dis, boolean toEdge) throws IOException
	{
		dis.readInt();
		dis.readBoolean();
		int zoom = dis.readInt();
		int n = dis.readInt();
		synchronized (into)
		{
			if (toEdge && !into._edge)
			{
				into._edge = true;
				into._keys.clear();
				for (int i = 0; i < into._edges.size(); i++)
				{
					Edge e = (Edge)into._edges.elementAt(i);
					String k = into.key(e.x1, e.y1, e.x2, e.y2);
					into._keys.put(k, k);
				}
			}
			for (int i = 0; i < n; i++)
				into.addEdge(new Edge(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), zoom));
		}
	}

	/**
	 * Builds the lon/lat polyline and the per-edge distances and directions; the track is then
	 * ready for drawing from any thread.
	 */
	public synchronized void switchToReadOnly()
	{
		FloatVector lonlats = new FloatVector();
		FloatVector dists = new FloatVector();
		FloatVector dirs = new FloatVector();
		float[] ll = new float[2];
		int n = _edges.size();
		float lastLon = 0, lastLat = 0;
		int endX = 0, endY = 0;
		for (int i = 0; i < n; i++)
		{
			Edge e = (Edge)_edges.elementAt(i);
			boolean joined = i > 0 && e.x1 == endX && e.y1 == endY;
			for (int j = joined ? 1 : 0; j < 2; j++)
			{
				ProjectionUtil.toLonLatPosition(j == 0 ? e.x1 : e.x2, j == 0 ? e.y1 : e.y2, _zoom, ll);
				if (lonlats.size() > 0)
				{
					dists.addElement((float)MathUtil.distanceLatLongAccurate(lastLat, lastLon, ll[1], ll[0]));
					dirs.addElement((float)HeadingCalculator.getCourse(lastLat, lastLon, ll[1], ll[0]));
				}
				lonlats.addElement(ll[0]);
				lonlats.addElement(ll[1]);
				lastLon = ll[0];
				lastLat = ll[1];
			}
			endX = e.x2;
			endY = e.y2;
		}
		_edgeDistances = dists;
		_edgeDirections = dirs;
		_lonlats = lonlats;
	}

	/**
	 * Interleaved lon, lat of the polyline through the edges in order.
	 */
	public synchronized FloatVector getAsLonLatArray()
	{
		if (_lonlats == null)
			switchToReadOnly();
		return _lonlats;
	}

	public synchronized FloatVector getEdgeDistances()
	{
		getAsLonLatArray();
		return _edgeDistances;
	}

	public synchronized FloatVector getEdgeDirections()
	{
		getAsLonLatArray();
		return _edgeDirections;
	}

	public synchronized CanvasPoint getStartNode()
	{
		if (_edges.isEmpty())
			return null;
		Edge e = (Edge)_edges.elementAt(0);
		return new CanvasPoint(e.x1, e.y1);
	}

	/**
	 * Appends the polyline's vertices to the route, as unnamed points.
	 */
	public void addVerticesToEditableRoute(EditableRoute route)
	{
		FloatVector lonlats = getAsLonLatArray();
		int n = lonlats.size();
		for (int i = 0; i + 1 < n; i += 2)
			route.addLonLat(lonlats.elementAt(i), lonlats.elementAt(i + 1), null);
	}

	/**
	 * Builds an EdgeUniqueTrack from a run of positions (Track.getEdgeUniqueTrack).
	 */
	public static class EdgeUniqueTrackCreater
	{
		private EdgeUniqueTrack _track = null;

		public EdgeUniqueTrackCreater()
		{
		}

		public void init(boolean edge, int zoom)
		{
			_track = new EdgeUniqueTrack(edge);
			_track._zoom = getSuggestedZoomForUniqueTrack(zoom);
		}

		public void addPosition(GpsPosition pos)
		{
			_track.addPosition(pos.latitude, pos.longitude);
		}

		public void finish()
		{
			_track._hasLast = false;
		}

		public EdgeUniqueTrack getEdgeUniqueTrack()
		{
			return _track;
		}
	}
}
