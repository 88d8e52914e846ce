package milator.mbglintf;

import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import milator.storage.TrackStorePreferences;

/**
 * Shows the latitude/longitude of the map centre (under the cross hairs) in the map layout's
 * lat/lon label, in the coordinate format chosen in the settings, and keeps it current as the map
 * moves.
 */
public class LatLonLayer extends OverlayViewControllerDefaultImpl {
	private MapViewLayout _mlv;
	private boolean _shown = false;

	public LatLonLayer(MapViewLayout mlv) {
		_mlv = mlv;
	}

	public void showLatLonLayer(MapViewLayout mlv, boolean show) {
		_mlv = mlv;
		TextView latLonView = mlv.getLatLonView();
		if (show) {
			if (!_shown) {
				mlv.addOverlayViewController(this, null);
				_shown = true;
			}
			updateLatLonText();
			latLonView.setVisibility(View.VISIBLE);
		}
		else {
			if (_shown) {
				mlv.removeOverlayViewController(this);
				_shown = false;
			}
			latLonView.setVisibility(View.GONE);
		}
	}

	private void updateLatLonText() {
		LatLng center = _mlv._mapView.getCenterCoordinate();
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String text = prefs.getLatitude((float) center.getLatitude()) + ", "
				+ prefs.getLongitude((float) center.getLongitude());
		_mlv.getLatLonView().setText(text);
	}

	@Override
	public void mapViewUpdated() {
		if (_shown) {
			updateLatLonText();
		}
	}
}
