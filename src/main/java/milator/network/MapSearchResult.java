package milator.network;

import java.util.Vector;

import milator.util.Polygon;

/**
 * A search hit as parsed from the map store's search reply.
 */
public class MapSearchResult implements SearchResult {
	private String _viewName = "";
	private Vector _mapKeys = null;
	private String _state = "";
	private Vector _features = new Vector();
	private float _scale = 0;
	private float _distance = 0;
	private short _id = -1;
	private Polygon _polygon = null;

	public MapSearchResult() {
	}

	public void setViewName(String viewName) {
		_viewName = viewName;
	}

	public String getViewName() {
		return _viewName;
	}

	/**
	 * Pairs of map key and name; null (a reply without DOWNLOAD_DSNS) reads back as no maps.
	 */
	public void setMapKeys(Vector mapKeys) {
		_mapKeys = mapKeys;
	}

	public Vector getMapKeys() {
		return (_mapKeys == null) ? new Vector() : _mapKeys;
	}

	public void setState(String state) {
		_state = state;
	}

	public void addFeature(String feature) {
		_features.addElement(feature);
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	public void setDistance(float distance) {
		_distance = distance;
	}

	public void setId(short id) {
		_id = id;
	}

	public void setPolygon(Polygon polygon) {
		_polygon = polygon;
	}

	public Polygon getPolygon() {
		return _polygon;
	}
}
