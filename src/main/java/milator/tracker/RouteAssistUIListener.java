package milator.tracker;

/**
 * The route status bar, fed by RouteAssistanceService.
 */
public interface RouteAssistUIListener {
    void currentAssistanceInfo(int targetIndex, String top, String bottom, long timeToEnd);
    void currentUserLocation(float lon, float lat, float speed);
}
