package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.tracker.RouteAssistanceService;
import milator.util.IntVector;

/**
 * Puts an EditableRoute on the map: the route line (with the edge distance/bearing labels when
 * asked), pins for its points and for its along-route way points, and balls on the vertices
 * that have no pin. A tap on a pin is reported by index to the TapOnRoutePointListener.
 *
 * Pin modes: ADD_PIN_FOR_ALL_LON_LATS pins every vertex (route editing; the index is the vertex
 * index); ADD_PIN_FOR_ON_ROUTE_POIS pins the route points of getRoutePoints() (route assistance;
 * the index is the route point index, and the current assistance target gets its own icon).
 * ADD_PIN_FOR_LAST_LON_LAT adds the pin of a vertex just appended.
 */
public class AddEditableRouteToMap {
	public interface TapOnRoutePointListener {
		void tappedOnRoutePoint(int routePointIndex);
		void tappedOnAlongRouteWayPoint(int alongRouteWayPointIndex);
	}

	public static final int ADD_PIN_FOR_ALL_LON_LATS = 0;
	public static final int ADD_PIN_FOR_LAST_LON_LAT = 1;
	public static final int ADD_PIN_FOR_ON_ROUTE_POIS = 2;

	private static final float ROUTE_LINE_WIDTH = 4.0f;
	private static final int ROUTE_LINE_COLOR = 0xFF8B008B;

	private MapViewLayout _mlv;
	private MapView _mapView;
	private EditableRoute _route;
	private TapOnRoutePointListener _listener;
	private boolean _showLegLabels;
	private boolean _addRouteEdgeLabels;
	private boolean _drawVertices;

	private int _pinMode = ADD_PIN_FOR_ALL_LON_LATS;
	private int _shownTargetIndex = -1;

	/**
	 * 0 means the polyline / marker group has not been made.
	 */
	private long _routeLine = 0;
	private long _routePointGroup = 0;
	private long _alongRouteGroup = 0;
	private long _verticesGroup = 0;

	private MarkerTapListener _routePointTapped = new MarkerTapListener() {
		public void onMarkerClick(long groupId, long markerId, int markerIndex) {
			_listener.tappedOnRoutePoint(markerIndex);
		}
	};

	private MarkerTapListener _alongRouteWayPointTapped = new MarkerTapListener() {
		public void onMarkerClick(long groupId, long markerId, int markerIndex) {
			_listener.tappedOnAlongRouteWayPoint(markerIndex);
		}
	};

	/**
	 * showLegLabels puts the point names on the route point pins; addRouteEdgeLabels labels the
	 * route line's edges.
	 */
	public AddEditableRouteToMap(MapViewLayout mlv, EditableRoute route, TapOnRoutePointListener listener,
			boolean showLegLabels, boolean addRouteEdgeLabels, boolean drawVertices) {
		_mlv = mlv;
		_mapView = mlv._mapView;
		_route = route;
		_listener = listener;
		_showLegLabels = showLegLabels;
		_addRouteEdgeLabels = addRouteEdgeLabels;
		_drawVertices = drawVertices;
	}

	public void setUpMGLOverlays(int pinMode) {
		_pinMode = pinMode;
		redrawRouteline();
		redrawRoutePoints();
		redrawAlongRouteWayPoints();
	}

	public void redrawRouteline() {
		boolean isNew = (_routeLine == 0);
		_routeLine = MGLOverlayUtil.EditableRouteToPolyline(_mapView, _route, _routeLine, true, _addRouteEdgeLabels);
		if (isNew && _routeLine != 0) {
			_mapView.polylineSetWidth(_routeLine, ROUTE_LINE_WIDTH);
			_mapView.polylineSetColor(_routeLine, ROUTE_LINE_COLOR);
		}
	}

	// ------------------------------------ route points -------------------------------------

	private long getRoutePointGroup() {
		if (_routePointGroup == 0) {
			_routePointGroup = _mapView.makeAndAddMarkerGroup();
			_mapView.markerGroupSetTapCallback(_routePointGroup, _routePointTapped);
		}
		return _routePointGroup;
	}

	/**
	 * Rebuilds every route point pin (and the vertex balls), so marker indexes match the route
	 * again after points were inserted or removed.
	 */
	private void redrawRoutePoints() {
		long group = getRoutePointGroup();
		_mapView.markerGroupClear(group, false);
		if (_pinMode == ADD_PIN_FOR_ON_ROUTE_POIS) {
			PoiCollection pc = _route.getRoutePoints();
			_shownTargetIndex = RouteAssistanceService.getLastKnownTargetAssistIndex();
			int n = (pc == null) ? 0 : pc.getSize();
			for (int i = 0; i < n; i++) {
				Poi poi = pc.elementAt(i);
				boolean isTarget = (i == _shownTargetIndex);
				addPin(group, poi.getX(), poi.getY(), pc.getZoom(),
						isTarget ? GetIconPaths.get_targetroutepoint_icon_path() : GetIconPaths.get_onroutepoint_icon_path(),
						isTarget ? GetIconPaths.get_targetroutepoint_density() : GetIconPaths.get_onroutepoint_density(),
						_showLegLabels ? poi.getName() : "");
			}
		}
		else {
			int n = _route.getNumLonLats();
			for (int i = 0; i < n; i++) {
				addVertexPin(group, i);
			}
		}
		_mapView.markerGroupUpdateRenderingBucket(group);
		redrawVertices();
	}

	private void addVertexPin(long group, int vertexIndex) {
		IntVector xV = _route.getMercxArray();
		IntVector yV = _route.getMercyArray();
		String name = "";
		if (_showLegLabels) {
			Poi poi = _route.getRoutePoint(vertexIndex);
			if (poi != null && poi.getName() != null) {
				name = poi.getName();
			}
		}
		addPin(group, xV.elementAt(vertexIndex), yV.elementAt(vertexIndex), _route.getZoom(),
				GetIconPaths.get_onroutepoint_icon_path(), GetIconPaths.get_onroutepoint_density(), name);
	}

	private void addPin(long group, int mercX, int mercY, int zoom, String iconPath, float density, String text) {
		_mapView.addMarker(group, false, mercX, mercY, zoom, iconPath, false, MapView.BOTTOM_CENTER,
				density, 0.0f, (text == null) ? "" : text, null);
	}

	/**
	 * Balls go only on vertices without a pin, which in the route assistance mode are the vertices
	 * that are not route points.
	 */
	private void redrawVertices() {
		if (!_drawVertices || _pinMode != ADD_PIN_FOR_ON_ROUTE_POIS) {
			return;
		}
		if (_verticesGroup == 0) {
			_verticesGroup = _mapView.makeAndAddMarkerGroup();
		}
		_mapView.markerGroupClear(_verticesGroup, false);
		IntVector xV = _route.getMercxArray();
		IntVector yV = _route.getMercyArray();
		int n = _route.getNumLonLats();
		for (int i = 0; i < n; i++) {
			if (_route.getRoutePoint(i) == null) {
				_mapView.addMarker(_verticesGroup, false, xV.elementAt(i), yV.elementAt(i), _route.getZoom(),
						GetIconPaths.get_ball_icon_path(), false, MapView.CENTER, GetIconPaths.get_ball_density());
			}
		}
		_mapView.markerGroupUpdateRenderingBucket(_verticesGroup);
	}

	public void addNewOnRoutePointUILayer(int pinMode) {
		if (pinMode == ADD_PIN_FOR_LAST_LON_LAT && _pinMode == ADD_PIN_FOR_ALL_LON_LATS) {
			int n = _route.getNumLonLats();
			if (n > 0) {
				long group = getRoutePointGroup();
				addVertexPin(group, n - 1);
				_mapView.markerGroupUpdateRenderingBucket(group);
			}
		}
		else {
			redrawRoutePoints();
		}
	}

	public void deleteRoutePointUILayer(int index) {
		redrawRoutePoints();
		redrawRouteline();
	}

	public void renameRoutePointUILayer(int index) {
		redrawRoutePoints();
	}

	public void addRoutePointMidwayUILayer() {
		redrawRoutePoints();
		redrawRouteline();
	}

	public void moveRoutePointUILayer(int index) {
		long marker = (_routePointGroup == 0) ? 0 : _mapView.markerAtIndex(_routePointGroup, index);
		if (_pinMode == ADD_PIN_FOR_ALL_LON_LATS && marker != 0) {
			_mapView.moveMarker(_routePointGroup, marker, _route.getMercxArray().elementAt(index),
					_route.getMercyArray().elementAt(index), _route.getZoom(), true);
		}
		else {
			redrawRoutePoints();
		}
		redrawRouteline();
	}

	/**
	 * Call after the assistance target may have changed; the target pin is redrawn only when it
	 * did.
	 */
	public void updateTargetPointIconIfNecessary() {
		if (_pinMode == ADD_PIN_FOR_ON_ROUTE_POIS
				&& RouteAssistanceService.getLastKnownTargetAssistIndex() != _shownTargetIndex) {
			redrawRoutePoints();
		}
	}

	// ------------------------------- along-route way points --------------------------------

	private long getAlongRouteGroup() {
		if (_alongRouteGroup == 0) {
			_alongRouteGroup = _mapView.makeAndAddMarkerGroup();
			_mapView.markerGroupSetTapCallback(_alongRouteGroup, _alongRouteWayPointTapped);
		}
		return _alongRouteGroup;
	}

	private void addAlongRoutePin(long group, PoiCollection pc, int index) {
		Poi poi = pc.elementAt(index);
		addPin(group, poi.getX(), poi.getY(), pc.getZoom(), GetIconPaths.get_alongroutepoint_icon_path(),
				GetIconPaths.get_alongroutepoint_density(), poi.getName());
	}

	private void redrawAlongRouteWayPoints() {
		long group = getAlongRouteGroup();
		_mapView.markerGroupClear(group, false);
		PoiCollection pc = _route.getAlongRouteWayPoints();
		int n = (pc == null) ? 0 : pc.getSize();
		for (int i = 0; i < n; i++) {
			addAlongRoutePin(group, pc, i);
		}
		_mapView.markerGroupUpdateRenderingBucket(group);
	}

	/**
	 * With redrawAll false only the way point just added (the last one) gets its pin.
	 */
	public void addAlongRouteWayPointUILayer(boolean redrawAll) {
		PoiCollection pc = _route.getAlongRouteWayPoints();
		if (redrawAll || pc == null || pc.getSize() == 0) {
			redrawAlongRouteWayPoints();
			return;
		}
		long group = getAlongRouteGroup();
		addAlongRoutePin(group, pc, pc.getSize() - 1);
		_mapView.markerGroupUpdateRenderingBucket(group);
	}

	public void renameAlongRouteWayPointUILayer(int index) {
		redrawAlongRouteWayPoints();
	}

	public void deleteAlongRouteWayPointUILayer(int index) {
		redrawAlongRouteWayPoints();
	}

	public void moveAlongRouteWayPointUILayer(int index) {
		PoiCollection pc = _route.getAlongRouteWayPoints();
		long marker = (_alongRouteGroup == 0) ? 0 : _mapView.markerAtIndex(_alongRouteGroup, index);
		if (marker != 0 && pc != null && index >= 0 && index < pc.getSize()) {
			Poi poi = pc.elementAt(index);
			_mapView.moveMarker(_alongRouteGroup, marker, poi.getX(), poi.getY(), pc.getZoom(), true);
		}
		else {
			redrawAlongRouteWayPoints();
		}
	}

	public void deallocObject() {
		if (_routeLine != 0) {
			_mapView.removePolyline(_routeLine);
			_routeLine = 0;
		}
		if (_routePointGroup != 0) {
			_mapView.removeMarkerGroup(_routePointGroup);
			_routePointGroup = 0;
		}
		if (_alongRouteGroup != 0) {
			_mapView.removeMarkerGroup(_alongRouteGroup);
			_alongRouteGroup = 0;
		}
		if (_verticesGroup != 0) {
			_mapView.removeMarkerGroup(_verticesGroup);
			_verticesGroup = 0;
		}
	}
}
