package milator.pois;

/**
 * Result of a POI search.
 */
public interface PoiSearchListener {
    void searchResults(boolean err, String errMsg, PoiCollection results);
}
