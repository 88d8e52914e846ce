package milator.network;

import java.util.Vector;

import milator.util.Pair;
import milator.util.Polygon;

/**
 * A search hit of the older reply form: one map (dsn) named by its feature, with no outline.
 */
public class SearchResultImpl implements SearchResult {
	private String _dsn;
	private String _cellName;
	private String _featureName;
	private String _stateEquiv;

	public SearchResultImpl(String dsn, String cellName, String featureName, String stateEquiv) {
		_dsn = dsn;
		_cellName = cellName;
		_featureName = featureName;
		_stateEquiv = stateEquiv;
	}

	public String getViewName() {
		return _featureName;
	}

	public Polygon getPolygon() {
		return null;
	}

	public Vector getMapKeys() {
		Vector v = new Vector();
		v.addElement(new Pair(_dsn, _featureName));
		return v;
	}
}
