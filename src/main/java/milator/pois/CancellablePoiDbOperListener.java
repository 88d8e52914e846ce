package milator.pois;

/**
 * Result of a CancellablePoiDbOper.
 */
public interface CancellablePoiDbOperListener {
    void poiDbOperResult(int oper, String poiFileUrl, PoiCollection pois, boolean err, String errMsg);
}
