package milator.util;

/**
 * A search result area, kept as its centroid in degrees. The centroid is handed out as world
 * pixels at CENTROID_ZOOM (see ProjectionUtil), the form the search result overlay reads.
 */
public class Polygon {

	private static final int CENTROID_ZOOM = 17;

	private float _centroidLon;
	private float _centroidLat;

	public Polygon() {
		_centroidLon = 0;
		_centroidLat = 0;
	}

	/**
	 * Reads "lon,lat,lon,lat,..." (spaces between numbers are taken as separators too). Returns
	 * false, leaving the polygon unchanged, when a number does not parse, the count is odd or
	 * there is no vertex. On success the centroid is the mean of the vertices.
	 */
	public boolean parseCommaDelimitedLonLats(String lonLats) {
		if (lonLats == null) {
			return false;
		}
		String[] tokens = lonLats.trim().split("[,\\s]+");
		if (tokens.length < 2 || (tokens.length % 2) != 0) {
			return false;
		}
		double sumLon = 0;
		double sumLat = 0;
		try {
			for (int i = 0; i < tokens.length; i += 2) {
				float lon = Float.parseFloat(tokens[i]);
				float lat = Float.parseFloat(tokens[i + 1]);
				sumLon += lon;
				sumLat += lat;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		int n = tokens.length / 2;
		_centroidLon = (float) (sumLon / n);
		_centroidLat = (float) (sumLat / n);
		return true;
	}

	public void setCentroid(float longitude, float latitude) {
		_centroidLon = longitude;
		_centroidLat = latitude;
	}

	public int getCentroidX() {
		return ProjectionUtil.toCanvasPoint(_centroidLat, _centroidLon, CENTROID_ZOOM).X;
	}

	public int getCentroidY() {
		return ProjectionUtil.toCanvasPoint(_centroidLat, _centroidLon, CENTROID_ZOOM).Y;
	}
}
