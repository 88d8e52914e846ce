/*
 * Keeps one marker group for search results on the map view. The group is created on the first
 * add, cleared and refilled on every later add, and removed by removeUIElementsFromMap. After all
 * markers are added, its rendering bucket is updated once, and the map then moves to the selected
 * result.
 */
package milator.autosuggest;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;

/**
 * Marks the places of an auto-suggest search on the map and centres the map on the picked one.
 */
public class AutoSuggestOverlayController {
	private TrackListScreenNavigator _navigator;
	/**
	 * 0 means no marker group has been made.
	 */
	private long _markerGroup = 0;

	public AutoSuggestOverlayController(TrackListScreenNavigator navigator) {
		_navigator = navigator;
	}

	public void addUIElementsToMap(AutoSuggestSearchResultContainer container) {
		MapViewLayout mlv = _navigator.getContainerMapView();
		MapView mapView = mlv.getMapView();
		if (_markerGroup == 0) {
			_markerGroup = mapView.makeAndAddMarkerGroup();
		}
		// Clearing first means each call shows only this container's results, not those of earlier
		// searches.
		mapView.markerGroupClear(_markerGroup, false);
		Vector results = container.getResults();
		int n = (results == null) ? 0 : results.size();
		for (int i = 0; i < n; i++) {
			AutoSuggestSearchResultContainer.AutoSuggestResult r =
				(AutoSuggestSearchResultContainer.AutoSuggestResult) results.elementAt(i);
			mapView.addMarkerAtLonLat(_markerGroup, false, r.longitude, r.latitude,
					GetIconPaths.get_search_result_icon_path(), false, MapView.BOTTOM_CENTER,
					GetIconPaths.get_search_result_density());
		}
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);

		int selected = container.getSelectedIndex();
		// An index out of range, such as -1, still shows the markers but leaves the map where it
		// is.
		if (selected >= 0 && selected < n) {
			AutoSuggestSearchResultContainer.AutoSuggestResult r =
				(AutoSuggestSearchResultContainer.AutoSuggestResult) results.elementAt(selected);
			mlv.moveMapToLonLat(r.longitude, r.latitude);
		}
	}

	public void removeUIElementsFromMap() {
		if (_markerGroup != 0) {
			_navigator.getContainerMapView().getMapView().removeMarkerGroup(_markerGroup);
			// Reset so that the next add makes a new group instead of using the removed id.
			_markerGroup = 0;
		}
	}
}
