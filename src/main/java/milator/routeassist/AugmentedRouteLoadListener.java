/*
 * Callback for an assist-ready route, or an error string.
 */
package milator.routeassist;

/**
 * Result of RouteAssistForTrackEntry.
 */
public interface AugmentedRouteLoadListener {
    void augmentedRouteLoaded(boolean err, String errStr, RouteAugmentedWithAssistance route);
}
