package milator.mbglintf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.FloatVector;

/**
 * Plays recorded track segments on the map: the segments are loaded off the UI thread, drawn as a
 * path, and a marker then runs along the recorded positions in order while the map follows it.
 * clearAction stops the playback and removes everything it drew.
 */
class PlayAnimationOverlayViewController {
	private static final long FRAME_INTERVAL_MS = 50;
	/**
	 * At most this many frames per playback; longer tracks skip positions.
	 */
	private static final int MAX_FRAMES = 600;
	private static final float PATH_LINE_WIDTH = 3.0f;
	private static final int PATH_LINE_COLOR = 0xFF2E8B57;

	private MapViewLayout _mlv;
	private Vector _entries = new Vector();
	/**
	 * Interleaved lon,lat of every position of every segment, in play order.
	 */
	private FloatVector _allPoints = new FloatVector();
	private int _numPoints = 0;
	private long _polyline = 0;
	private long _markerGroup = 0;
	private long _marker = 0;
	private int _pointIdx = 0;
	private int _stride = 1;
	private volatile boolean _cleared = false;
	private Handler _handler = new Handler(Looper.getMainLooper());

	private Runnable _frame = new Runnable() {
		public void run() {
			nextFrame();
		}
	};

	PlayAnimationOverlayViewController(MapViewLayout mlv) {
		_mlv = mlv;
	}

	void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry) {
		_entries.addElement(entry);
	}

	void startAnimation() {
		// A later play shows only the entries added after this one.
		final Vector entries = _entries;
		_entries = new Vector();
		Thread loader = new Thread(new Runnable() {
			public void run() {
				final Vector segments = loadSegments(entries);
				((Activity) _mlv.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						if (!_cleared) {
							play(segments);
						}
					}
				});
			}
		});
		loader.start();
	}

	/**
	 * A segment that can't be read is skipped.
	 */
	private static Vector loadSegments(Vector entries) {
		Vector segments = new Vector();
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry) e.nextElement();
			try {
				Track track = entry.loadTrack();
				FloatVector lonlats = new FloatVector();
				for (Enumeration p = track.getTrackPointsEnumeration(); p.hasMoreElements();) {
					GpsPosition pos = (GpsPosition) p.nextElement();
					lonlats.addElement((float) pos.longitude);
					lonlats.addElement((float) pos.latitude);
				}
				if (lonlats.size() > 0) {
					segments.addElement(lonlats);
				}
			} catch (Exception ex) {
			}
		}
		return segments;
	}

	private void play(Vector segments) {
		stopFrames();
		removeOverlays();
		if (segments.size() == 0) {
			return;
		}
		MapView mapView = _mlv._mapView;
		_allPoints = new FloatVector();
		for (Enumeration e = segments.elements(); e.hasMoreElements();) {
			FloatVector lonlats = (FloatVector) e.nextElement();
			_polyline = MGLOverlayUtil.FloatArrayToPolyline(mapView, lonlats.getRawArray(),
					lonlats.size(), _polyline, false, null);
			for (int i = 0; i < lonlats.size(); i++) {
				_allPoints.addElement(lonlats.elementAt(i));
			}
		}
		_numPoints = _allPoints.size() / 2;
		mapView.polylineSetWidth(_polyline, PATH_LINE_WIDTH);
		mapView.polylineSetColor(_polyline, PATH_LINE_COLOR);

		float lon = _allPoints.elementAt(0);
		float lat = _allPoints.elementAt(1);
		_markerGroup = mapView.makeAndAddMarkerGroup();
		_marker = mapView.addMarkerAtLonLat(_markerGroup, true, lon, lat,
				GetIconPaths.get_ball_icon_path(), false, MapView.CENTER, GetIconPaths.get_ball_density());
		_mlv.moveMapToLonLat(lon, lat);

		_stride = Math.max(1, (_numPoints + MAX_FRAMES - 1) / MAX_FRAMES);
		_pointIdx = 0;
		_handler.postDelayed(_frame, FRAME_INTERVAL_MS);
	}

	private void nextFrame() {
		if (_cleared || _pointIdx >= _numPoints - 1) {
			return;
		}
		// The last recorded position always ends the playback.
		_pointIdx = Math.min(_pointIdx + _stride, _numPoints - 1);
		float lon = _allPoints.elementAt(2 * _pointIdx);
		float lat = _allPoints.elementAt(2 * _pointIdx + 1);
		_mlv._mapView.moveMarkerToLonLat(_markerGroup, _marker, lon, lat, true);
		_mlv.moveMapToLonLat(lon, lat);
		_handler.postDelayed(_frame, FRAME_INTERVAL_MS);
	}

	private void stopFrames() {
		_handler.removeCallbacks(_frame);
	}

	private void removeOverlays() {
		MapView mapView = _mlv._mapView;
		if (_markerGroup != 0) {
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
			_marker = 0;
		}
		if (_polyline != 0) {
			mapView.removePolyline(_polyline);
			_polyline = 0;
		}
	}

	void clearAction() {
		_cleared = true;
		stopFrames();
		removeOverlays();
		_entries.removeAllElements();
	}
}
