/*
 * Shows chart search results on the map. Each result with a polygon gets a marker at the polygon's
 * centroid, and a search bar on top of the map offers list view, search again and cancel. Every
 * button shows a help toast on long press. addUIElementsToMap stores the results, draws the
 * markers and adds the bar; removeUIElementsFromMap removes the marker group and the bar. The map,
 * the context and the button actions all go through the TrackListScreenNavigator.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;
import milator.util.Polygon;
import milator.util.ProjectionUtil;
import milator.view.R;

class SearchResultsOverlayManager implements MarkerTapListener {
	
	private TrackListScreenNavigator _navigator;
	/**
	 * Handle of the marker group in the map view. 0 means no group exists; it is checked before
	 * creating or removing one.
	 */
	private long _markerGroup = 0;
	private Toast _helpToast;	
	
	private View _searchView = null;
	Vector _currSearchResultsV = null;
	/**
	 * Results in marker order, so a marker index maps straight to its result. It can be shorter
	 * than _currSearchResultsV, because results without a polygon get no marker.
	 */
	private Vector _markerResultsV = new Vector();
	
	SearchResultsOverlayManager(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		_markerGroup = 0;
		_helpToast = null;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}
	
	private void removeExistingMarkerGroup() {
		if (_markerGroup != 0) {
			MapViewLayout mlv = _navigator.getContainerMapView();		
			MapView mapView = mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}		
	}
	
	void addMarkersForResults(Vector resultsV) {
		boolean mapCentered = false;
		
		MapViewLayout mlv = _navigator.getContainerMapView();
		MapView mapView = mlv._mapView;
		// The group is created on first use and then reused; clearing it below drops the markers
		// of a previous search.
		if (_markerGroup == 0)	{
			_markerGroup = mapView.makeAndAddMarkerGroup();	
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
		
		mapView.markerGroupClear(_markerGroup, false);
		_markerResultsV = new Vector();
		for (Enumeration en = resultsV.elements(); en.hasMoreElements();) {
			SearchResult sr = (SearchResult) en.nextElement();
			Polygon p = sr.getPolygon();	
			// Results without a polygon are skipped: they get no marker and take no index in
			// _markerResultsV.
			if (p == null) {
				continue;
			}

			int centroid_merc_x = p.getCentroidX();
			int centroid_merc_y = p.getCentroidY();
			
			// Only the first placed result centres the map. For results A (no polygon), B and C,
			// the map moves to B.
			if (!mapCentered) {
				float[] lonLat = new float[2];
				// The centroid is in Mercator units at zoom 17, the same zoom passed to addMarker,
				// so converting at 17 yields its lon/lat.
				ProjectionUtil.toLonLatPosition(centroid_merc_x, centroid_merc_y, 17, lonLat);
				mlv.moveMapToLonLat(lonLat[0], lonLat[1]);
				mapCentered = true;
			}
			
			float searchResultMarkerDensity = GetIconPaths.get_search_result_density();
			String iconPath = GetIconPaths.get_search_result_icon_path();
			String name = sr.getViewName();
			
			mapView.addMarker(_markerGroup, true, centroid_merc_x, centroid_merc_y,
					17, iconPath, false, MapView.BOTTOM_CENTER, searchResultMarkerDensity, 0, name, null);
			_markerResultsV.addElement(sr);
		}
		// Called once after the whole batch of markers rather than per marker.
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);
	}
	
	@Override
	public void onMarkerClick(long markerGroup, long marker, int markerIdx) {
		if (_currSearchResultsV != null) {
			int numResults = _markerResultsV.size();
			
			if ((markerIdx >= 0) && (markerIdx < numResults)) {
				SearchResult sr = (SearchResult) _markerResultsV.elementAt(markerIdx);
			}
		}
	}
	
	private void addSearchBar() {
		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		Context c = mapViewLayout.getContext();
		
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Inflated without a parent and placed on top of the map at full width and wrapped height.
		View searchView = inflater.inflate(R.layout.search_overlay, null);
		mapViewLayout.addViewOnTop(searchView, lp);
		_searchView = searchView;
		
		View viewAsListButton = searchView.findViewById(R.id.viewaslist);
		viewAsListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View seq) {
				showAsList();
			}
		});
		// A long press shows a toast naming the button instead of running its action.
		viewAsListButton.setOnLongClickListener(new HelpLongClickListener("Results List"));

		Button reSearch = (Button)searchView.findViewById(R.id.research);
		reSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View seq) {
				runSearchAgain();
			}
		});
		reSearch.setOnLongClickListener(new HelpLongClickListener("Search Again"));
		
		View cancelButton = searchView.findViewById(R.id.cancel_search_mode);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View seq) {
				cancelSearchCharts();
			}
		});
		cancelButton.setOnLongClickListener(new HelpLongClickListener("Cancel Search"));

	}
	
	private void showAsList() {
		// Does nothing until results have been supplied through addUIElementsToMap.
		if (_currSearchResultsV != null) {
			_navigator.showSearchResultsAsList(_currSearchResultsV);
		}
	}

	private void cancelSearchCharts() {
		_navigator.removeChartSearchResultsFromMap();
	}
	
	private void runSearchAgain() {
		_navigator.searchChartsAction();
	}

	private void removeSearchBar() {
		if (_searchView != null) {
			MapViewLayout mapViewLayout = _navigator.getContainerMapView();
			mapViewLayout.removeViewFromTop(_searchView);
			_searchView = null;
		}
	}
	
	void addUIElementsToMap(Vector v) {
	   // Results are stored before the bar exists, since its list button reads them.
	   _currSearchResultsV = v;
	   addMarkersForResults(v);
	   addSearchBar();
	}
	
	void removeUIElementsFromMap() {
		deallocObject();
		removeSearchBar();
	}
	
	void centerMapOnSearchResult(SearchResult sr) {
		Polygon p = sr.getPolygon();	
		if (p == null) {
			return;
		}
		int centroid_merc_x = p.getCentroidX();
		int centroid_merc_y = p.getCentroidY();


		float[] lonLat = new float[2];
		ProjectionUtil.toLonLatPosition(centroid_merc_x, centroid_merc_y, 17, lonLat);

		float lng = lonLat[0];
		float lat = lonLat[1];

		MapViewLayout mapViewLayout = _navigator.getContainerMapView();
		mapViewLayout.moveMapToLonLat(lng, lat);
	}
	
	/**
	 * A single toast is reused, so repeated long presses replace its text instead of queueing
	 * toasts. It is pinned to the top right.
	 */
	private Toast getHelpToast(String text) {
		if (_helpToast == null) {
			_helpToast = Toast.makeText(_navigator.getContext(), "", Toast.LENGTH_SHORT);
			_helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);		
		}
		_helpToast.setText(text);
		return _helpToast; 
	}

	class HelpLongClickListener implements View.OnLongClickListener {
		private String _messageOnLongClick;
		HelpLongClickListener(String message) { _messageOnLongClick = message; }
		@Override
		public boolean onLongClick(View v) {
			getHelpToast(_messageOnLongClick).show();
			// Returning true consumes the long press, so the button's click action does not also
			// run.
			return true;
		}
	}
}
