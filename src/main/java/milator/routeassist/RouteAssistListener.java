package milator.routeassist;

/**
 * Updates from RouteAssist as the user moves along (or off) the route.
 */
public interface RouteAssistListener {
    void goingForwardUpdate(int edge, int nextAssistPointIndex, int assistPoiIndex,
            float distanceToAssistPoint, long timeToEnd, float bearing);
    void goingBackwardUpdate(int edge, int nextAssistPointIndex, int assistPoiIndex,
            float distanceToAssistPoint, long timeToEnd, float bearing);
    void offRouteUpdate(float lon, float lat);
    void gpsSignalLost();
}
