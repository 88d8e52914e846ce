package milator.routeassist;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;

/**
 * A route prepared for route assistance: its assist points are the named route points.
 */
public interface RouteAugmentedWithAssistance extends EditableRoute {
    PoiCollection getRouteAssistPoints();
    void setUserIntData(int data);
    CanvasPoint getStartNode();
}
