package milator.network;

import java.util.Vector;

import milator.util.Polygon;

/**
 * One search hit: its name, its outline or centre (may be null) and the maps that cover it as
 * Pairs of map key and view name.
 */
public interface SearchResult {
	public String getViewName();

	public Polygon getPolygon();

	public Vector getMapKeys();
}
