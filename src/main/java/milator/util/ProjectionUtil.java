package milator.util;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;

/**
 * Web-Mercator world pixels, the convention of com.mapbox.mapboxsdk.maps.MarkerGroup (which turns
 * these values back into degrees in toGridPosition): the world is 512 pixels wide at zoom 0 and
 * doubles with each zoom level, x grows eastwards from longitude -180 and y grows southwards from
 * about 85.05 north. For example, at zoom 0 latitude 0, longitude 0 is (256, 256).
 */
public class ProjectionUtil {

	private static final int TILE_SIZE = 512;

	private ProjectionUtil() {
	}

	private static double worldSize(int zoom) {
		return (double) (1 << zoom) * TILE_SIZE;
	}

	/** Fills destXY with the world pixel x and y of the position. */
	private static void toWorldPixels(double latitude, double longitude, int zoom, double[] destXY) {
		if (longitude > 180) {
			longitude -= 360;
		}
		double latitudeRad = latitude * (Math.PI / 180);
		double mercatorLatRad = Math.log(Math.tan((Math.PI / 4.0) + (latitudeRad / 2.0)));
		double size = worldSize(zoom);
		destXY[0] = ((longitude / 360.0) + 0.5) * size;
		destXY[1] = (0.5 - (mercatorLatRad / Math.PI) / 2.0) * size;
	}

	/** Fills destLonLat with the longitude and latitude of the world pixel. */
	private static void toDegrees(double x, double y, int zoom, double[] destLonLat) {
		double size = worldSize(zoom);
		destLonLat[0] = ((x / size) - 0.5) * 360;
		destLonLat[1] = ((Math.atan(Math.exp(((1.0 - (y / size)) - 0.5) * 2.0 * Math.PI)) / Math.PI) * 360) - 90;
	}

	/** The world pixel of the position, rounded to the nearest whole pixel. */
	public static CanvasPoint toCanvasPoint(double latitude, double longitude, int zoom) {
		double[] xy = new double[2];
		toWorldPixels(latitude, longitude, zoom, xy);
		return new CanvasPoint((int) Math.round(xy[0]), (int) Math.round(xy[1]));
	}

	/** Same as toCanvasPoint, into destXY {x, y}. */
	public static void toMercXYCoords(float latitude, float longitude, int zoom, int[] destXY) {
		CanvasPoint cp = toCanvasPoint(latitude, longitude, zoom);
		destXY[0] = cp.X;
		destXY[1] = cp.Y;
	}

	public static WGS84Position toGridPosition(CanvasPoint cp, int zoom) {
		double[] lonLat = new double[2];
		toDegrees(cp.X, cp.Y, zoom, lonLat);
		return new WGS84Position(lonLat[1], lonLat[0]);
	}

	/** Fills destLonLat {longitude, latitude} for the world pixel. */
	public static void toLonLatPosition(int x, int y, int zoom, float[] destLonLat) {
		double[] lonLat = new double[2];
		toDegrees(x, y, zoom, lonLat);
		destLonLat[0] = (float) lonLat[0];
		destLonLat[1] = (float) lonLat[1];
	}
}
