package milator.routeimport;

/**
 * Result of a RouteDbOperation.
 */
public interface RouteDbOperationListener {
    void routeDbOperResult(int oper, boolean err, String errMsg);
}
