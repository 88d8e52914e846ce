package milator.marineweather;

import milator.util.ProjectionUtil;

/**
 * A tide or current station: id, name, type (0 high/low tide, 1 tidal current, 2 active
 * current) and position. getX/getY give the position in map pixels at zoom 20.
 */
public class StationEntry {
	public static final int MERC_ZOOM = 20;

	private String _stationId;
	private String _stationName;
	private int _type;
	private float _latitude;
	private float _longitude;
	private int _x;
	private int _y;

	public StationEntry(String stationId, String stationName, int type, float latitude, float longitude) {
		_stationId = stationId;
		_stationName = stationName;
		_type = type;
		_latitude = latitude;
		_longitude = longitude;
		int[] xy = new int[2];
		ProjectionUtil.toMercXYCoords(latitude, longitude, MERC_ZOOM, xy);
		_x = xy[0];
		_y = xy[1];
	}

	public String getStationId() {
		return _stationId;
	}

	public String getStationName() {
		return _stationName;
	}

	public int getType() {
		return _type;
	}

	public float getLatitude() {
		return _latitude;
	}

	public float getLongitude() {
		return _longitude;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	/** One line: type, id, latitude, longitude and name, separated by tabs. */
	public String toLine() {
		return _type + "\t" + _stationId + "\t" + _latitude + "\t" + _longitude + "\t" + _stationName;
	}

	/** Reads a line written by toLine; throws on a malformed line. */
	public static StationEntry fromLine(String line) {
		String[] f = line.split("\t", 5);
		return new StationEntry(f[1], f[4], Integer.parseInt(f[0]),
				Float.parseFloat(f[2]), Float.parseFloat(f[3]));
	}
}
