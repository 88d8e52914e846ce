/*
 * Places a marker for each tide or current station entry on the map. Tapping a marker launches the
 * data view for that station. The station list is fixed at construction. addUIElementsToMap draws
 * one marker per entry in list order, with an icon chosen by station type, and centres the map on
 * the first station. removeUIElementsFromMap deletes the marker group.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.LaunchStationDataActivityUtil;

class StationEntryOverlayManager implements MarkerTapListener {
	
	private MapViewLayout _mlv;
	/**
	 * 0 means no group exists. It is created on the first draw and reset to 0 when removed.
	 */
	private long _markerGroup = 0;
	private Vector _results;
	
	StationEntryOverlayManager(MapViewLayout mlv, Vector results) {
		_mlv = mlv;
		_results = results;
		_markerGroup = 0;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}
	
	private void removeExistingMarkerGroup() {
		if (_markerGroup != 0) {
			MapView mapView = _mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}		
	}
	
	private void addMarkersForStations() {
		// With no results, no group is created and nothing is drawn.
		if (_results == null) {
			return;
		}
		
		boolean mapCentered = false;
		
		MapView mapView = _mlv._mapView;
		if (_markerGroup == 0)	{
			_markerGroup = mapView.makeAndAddMarkerGroup();	
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
		
		mapView.markerGroupClear(_markerGroup, false);
		for (Enumeration en = _results.elements(); en.hasMoreElements();) {
			StationEntry se = (StationEntry) en.nextElement();
			int type = se.getType();
			
			String iconPath = null;
			float markerDensity = 0f;

			// Types 0, 1 and 2 select the high/low tide, tidal current and active current icons
			// with their densities. Any other type gets the default marker.
			switch (type) {
				case 0:
					iconPath = GetIconPaths.get_high_low_tide_station_icon_path();
					markerDensity = GetIconPaths.get_high_low_tide_station_density();
					break;
				case 1:
					iconPath = GetIconPaths.get_tidal_current_station_icon_path();
					markerDensity = GetIconPaths.get_tidal_current_station_density();
					break;
				case 2:
					iconPath = GetIconPaths.get_active_current_station_icon_path();
					markerDensity = GetIconPaths.get_active_current_station_density();
					break;
				default :
					iconPath = GetIconPaths.get_default_marker_icon_path();
					markerDensity = GetIconPaths.get_default_marker_density();
					break;
			}

			// Coordinates are Mercator at StationEntry.MERC_ZOOM and are used both for centring
			// and for the marker.
			int mercator_x = se.getX();
			int mercator_y = se.getY();
			if (!mapCentered) {
				float[] lonLat = new float[2];
				ProjectionUtil.toLonLatPosition(mercator_x, mercator_y, StationEntry.MERC_ZOOM, lonLat);
				float lng = lonLat[0];
				float lat = lonLat[1];
				_mlv.moveMapToLonLat(lng, lat);
				
				mapCentered = true;
			}
			
			// Every entry gets a marker, so marker index i is element i of _results; onMarkerClick
			// relies on this.
			mapView.addMarker(_markerGroup, true, mercator_x, mercator_y,
					StationEntry.MERC_ZOOM, iconPath, false, MapView.BOTTOM_CENTER, markerDensity);
		}
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);
	}
	
	@Override
	public void onMarkerClick(long markerGroup, long marker, int markerIdx) {
		if (_results != null) {
			int numResults = _results.size();
			
			// Taps with an index outside 0 to size-1 are ignored.
			if ((markerIdx >= 0) && (markerIdx < numResults)) {
				StationEntry sr = (StationEntry) _results.elementAt(markerIdx);
				showResults(sr);
			}
		}
	}
	
	private void showResults(StationEntry entry) {
		// The layout's context must be an ActivityWithBuiltInDialogs, otherwise the cast throws.
		// The entry is handed to LaunchStationDataActivityUtil, which is executed.
		ActivityWithBuiltInDialogs c = (ActivityWithBuiltInDialogs) _mlv.getContext();
		
		new LaunchStationDataActivityUtil(c, entry).execute();
	}
	

	void addUIElementsToMap() {
	   addMarkersForStations();
	}
	
	void removeUIElementsFromMap() {
		deallocObject();
	}
}
