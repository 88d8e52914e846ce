package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

/**
 * Draws loaded tracks (EdgeUniqueTracks) on the map as one polyline, with the edge distance and
 * bearing labels when the settings ask for them. The polyline lives until deallocObject.
 */
class EdgeUniqueTrackOverlayManager {
	private static final float TRACK_LINE_WIDTH = 4.0f;
	private static final int TRACK_LINE_COLOR = 0xFFD01010;

	private MapViewLayout _mlv;
	/**
	 * 0 means no polyline has been made yet.
	 */
	private long _polyline = 0;

	EdgeUniqueTrackOverlayManager(MapViewLayout mlv) {
		_mlv = mlv;
	}

	/**
	 * Tracks from later calls are added to the same polyline.
	 */
	void addEdgeUniqueTrackArray(Vector tracks) {
		if (tracks == null || tracks.size() == 0) {
			return;
		}
		MapView mapView = _mlv._mapView;
		boolean isNew = (_polyline == 0);
		_polyline = MGLOverlayUtil.EdgeUniqueTrackArrayToPolyline(mapView, tracks, _polyline, false);
		if (isNew) {
			mapView.polylineSetWidth(_polyline, TRACK_LINE_WIDTH);
			mapView.polylineSetColor(_polyline, TRACK_LINE_COLOR);
		}
	}

	void deallocObject() {
		if (_polyline != 0) {
			_mlv._mapView.removePolyline(_polyline);
			_polyline = 0;
		}
	}
}
