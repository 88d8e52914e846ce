package milator.mbglintf;

import android.app.Activity;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

/**
 * Draws the track of the current recording / auto follow session as it grows. While resumed it is
 * TrackManager's realtime renderer; each update redraws the polyline from the whole track.
 */
class RealtimeTrackOverlay implements RealtimeTrackRenderer {
	private static final float TRACK_LINE_WIDTH = 4.0f;
	private static final int TRACK_LINE_COLOR = 0xFF1060E0;

	private MapViewLayout _mlv;
	/**
	 * 0 means no polyline has been made yet.
	 */
	private long _polyline = 0;
	private boolean _resumed = false;

	RealtimeTrackOverlay(MapViewLayout mlv) {
		_mlv = mlv;
	}

	void OnActivityResume() {
		_resumed = true;
		TrackManager.setRealtimeTrackRenderer(this);
		// Points that came in while paused are drawn at once.
		EdgeUniqueTrack track = TrackManager.getRealtimeEdgeUniqueTrack();
		if (track != null) {
			drawTrack(track);
		}
	}

	void OnActivityPause() {
		_resumed = false;
		TrackManager.setRealtimeTrackRenderer(null);
	}

	void deallocObject() {
		if (_polyline != 0) {
			_mlv._mapView.removePolyline(_polyline);
			_polyline = 0;
		}
	}

	/**
	 * Called by TrackManager after each fix, possibly off the UI thread.
	 */
	@Override
	public void realtimeTrackUpdated(final EdgeUniqueTrack track) {
		Activity activity = (Activity) _mlv.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_resumed) {
					drawTrack(track);
				}
			}
		});
	}

	private void drawTrack(EdgeUniqueTrack track) {
		MapView mapView = _mlv._mapView;
		boolean isNew = (_polyline == 0);
		_polyline = MGLOverlayUtil.EdgeUniqueTrackToPolyline(mapView, track, _polyline, true);
		if (isNew) {
			mapView.polylineSetWidth(_polyline, TRACK_LINE_WIDTH);
			mapView.polylineSetColor(_polyline, TRACK_LINE_COLOR);
		}
	}
}
