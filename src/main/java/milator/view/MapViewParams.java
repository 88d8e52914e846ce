/*
 * Holds one map's metadata and derives two things from it. First, the extent is kept as two
 * corners, with top-left at the higher latitude and lower longitude; both insideMapExtent and
 * getMercatorBound rely on that corner order. Second, getMercatorBound turns the extent into XYZ
 * tile ranges, one per zoom level, clamping latitude to the Mercator limit and clamping tile
 * numbers to the grid. toString writes each field as an attribute of one resort element, escaping
 * the characters that would break an attribute value.
 */
package milator.view;

import java.util.Vector;

import milator.grid.WGS84Position;

/**
 * The metadata of one map: key, zoom range, centre and extent, version, expiry, and the
 * download/start times. toString gives the metadata XML that MapDbImpl saves and parses back.
 */
public class MapViewParams {
	/** Tile numbers (XYZ scheme) covering the map extent at one zoom level, both ends inclusive. */
	public class MapBoundsMercator {
		public int _topLeftX;
		public int _topLeftY;
		public int _bottomRightX;
		public int _bottomRightY;
	}

	/**
	 * This is the latitude where the square Web Mercator world ends. The tile formula diverges
	 * toward ±90°, so latitudes are clamped to this value first.
	 */
	private static final double MAX_MERCATOR_LAT = 85.05112878;

	private String _mapKey;
	private int _minZoomLevel;
	private int _maxZoomLevel;
	private WGS84Position _center;
	private WGS84Position _topLeft;
	private WGS84Position _bottomRight;
	private String _version;
	private double _noticeExpirySecs;
	private double _disableExpirySecs;
	private String _extension;
	private String _country;
	private long _downloadTime;
	private long _startTimeMillis;
	private String _packageName;

	public MapViewParams(String mapKey, int minZoomLevel, int maxZoomLevel, WGS84Position center,
			WGS84Position topLeft, WGS84Position bottomRight, String version,
			double noticeExpirySecs, double disableExpirySecs, String extension, String country,
			long downloadTime, long startTimeMillis, String packageName) {
		_mapKey = mapKey;
		_minZoomLevel = minZoomLevel;
		_maxZoomLevel = maxZoomLevel;
		_center = center;
		_topLeft = topLeft;
		_bottomRight = bottomRight;
		_version = version;
		_noticeExpirySecs = noticeExpirySecs;
		_disableExpirySecs = disableExpirySecs;
		_extension = extension;
		_country = country;
		_downloadTime = downloadTime;
		_startTimeMillis = startTimeMillis;
		_packageName = packageName;
	}

	public int getMinZoomLevel() {
		return _minZoomLevel;
	}

	public void setStartTimeMillis(long startTimeMillis) {
		_startTimeMillis = startTimeMillis;
	}

	public void setDownloadTime(long downloadTime) {
		_downloadTime = downloadTime;
	}

	public void setDisableExpirySecs(double disableExpirySecs) {
		_disableExpirySecs = disableExpirySecs;
	}

	public void setPackageName(String packageName) {
		_packageName = packageName;
	}

	/** True if the point lies in the map's extent (edges included). */
	public boolean insideMapExtent(double latitude, double longitude) {
		// The edges count as inside. The test assumes the corner order named above, with no wrap
		// across ±180° longitude.
		return latitude <= _topLeft.latitude && latitude >= _bottomRight.latitude
			&& longitude >= _topLeft.longitude && longitude <= _bottomRight.longitude;
	}

	/** One MapBoundsMercator per zoom level, from the minimum zoom up to the maximum. */
	public Vector getMercatorBound() {
		Vector v = new Vector();
		// Produces one entry per zoom, from minimum to maximum inclusive, so min > max gives an
		// empty Vector.
		for (int zoom = _minZoomLevel; zoom <= _maxZoomLevel; zoom++) {
			MapBoundsMercator b = new MapBoundsMercator();
			b._topLeftX = lonToTileX(_topLeft.longitude, zoom);
			b._topLeftY = latToTileY(_topLeft.latitude, zoom);
			b._bottomRightX = lonToTileX(_bottomRight.longitude, zoom);
			b._bottomRightY = latToTileY(_bottomRight.latitude, zoom);
			v.addElement(b);
		}
		return v;
	}

	private static int clampTile(double t, int zoom) {
		// n = 2^zoom tiles per axis. The floored value is clamped to 0..n-1, so longitude 180 (t =
		// n) lands on the last tile instead of one past the grid.
		int n = 1 << zoom;
		int i = (int) Math.floor(t);
		return i < 0 ? 0 : (i >= n ? n - 1 : i);
	}

	private static int lonToTileX(double lon, int zoom) {
		// Example: at zoom 1, longitude 0 gives (180 / 360) * 2 = 1.0, which is tile 1, and
		// longitude -180 gives tile 0.
		return clampTile((lon + 180.0) / 360.0 * (1 << zoom), zoom);
	}

	private static int latToTileY(double lat, int zoom) {
		lat = Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat));
		double rad = Math.toRadians(lat);
		// y runs from 0 at the northern limit, through 0.5 at the equator, to 1 at the southern
		// limit. Example: latitude 0 gives ln(0 + 1) = 0, so y = 0.5, and at zoom 2 that is 0.5 *
		// 4 = 2.0, which is tile 2.
		double y = (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0;
		return clampTile(y * (1 << zoom), zoom);
	}

	private static String attr(String name, Object value) {
		// A null value becomes an empty attribute value rather than the text "null".
		String s = (value == null) ? "" : value.toString();
		// "&" is replaced first, so the ampersands that the later replacements add are not escaped
		// a second time.
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return " " + name + "=\"" + s + "\"";
	}

	/** The metadata XML read back by MapDbImpl.parseResortMapInfo. */
	@Override
	public String toString() {
		// Numbers are written through their toString, so 41.5 becomes "41.5", while very large or
		// very small doubles may come out in exponent form.
		return "<resort"
			+ attr("mapkey", _mapKey)
			+ attr("minzoom", Integer.valueOf(_minZoomLevel))
			+ attr("maxzoom", Integer.valueOf(_maxZoomLevel))
			+ attr("long", Double.valueOf(_center.longitude))
			+ attr("lat", Double.valueOf(_center.latitude))
			+ attr("tllong", Double.valueOf(_topLeft.longitude))
			+ attr("tllat", Double.valueOf(_topLeft.latitude))
			+ attr("brlong", Double.valueOf(_bottomRight.longitude))
			+ attr("brlat", Double.valueOf(_bottomRight.latitude))
			+ attr("version", _version)
			+ attr("noticeexpiry", Double.valueOf(_noticeExpirySecs))
			+ attr("disableexpiry", Double.valueOf(_disableExpirySecs))
			+ attr("ext", _extension)
			+ attr("country", _country)
			+ attr("dt", Long.valueOf(_downloadTime))
			+ attr("st", Long.valueOf(_startTimeMillis))
			+ attr("pkg", _packageName)
			+ "/>";
	}
}
