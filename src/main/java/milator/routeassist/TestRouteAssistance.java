/*
 * Exercises route assistance offline by replaying a stored track through it and logging each
 * callback via Dbg. execute builds the augmented route from the same track entry with
 * RouteAssistForTrackEntry, using this object as the listener. On success one RouteAssist is
 * created and fed every recorded GPS position, first in recorded order and then with segments and
 * points reversed. The going-forward, going-backward, off-route and signal-lost callbacks from
 * RouteAssist become log lines, the progress ones naming the assist point concerned.
 */
package milator.routeassist;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.Dbg;

public class TestRouteAssistance
implements AugmentedRouteLoadListener, RouteAssistListener{
// fields 
    private TrackStore.TrackEntry _trackEntry;
    private boolean    _cancelled;
    private boolean    _err;
    private String     _errStr;
    private RouteAssist _routeAssist;
    private RouteAugmentedWithAssistance _augmentedRoute;
    
    public TestRouteAssistance(TrackStore.TrackEntry trackEntry){
        _trackEntry = trackEntry;
        _cancelled = false;
        _err = false;
        _errStr = "";
        _routeAssist = null;
        _augmentedRoute = null;
    }

    public void augmentedRouteLoaded(boolean err, String errStr, 
            RouteAugmentedWithAssistance route){
        // A load error is only logged, and no replay happens.
        if(err){
            Dbg.println("Error creating agmented route:"+errStr);
        }else{
            testAugmentedRoute(route);
        }
    }
    
    private void testAugmentedRoute(RouteAugmentedWithAssistance route){
        // One RouteAssist serves both runs, so any state it holds after the forward run is still
        // present when the reverse run starts.
        _routeAssist = new RouteAssist(route, this);
        _augmentedRoute = route;
        runRouteAssistInTestMode(false);
        // Each run catches its own exceptions, so the reverse run is still attempted after a
        // failed forward run.
        runRouteAssistInTestMode(true);
    }        
    private void runRouteAssistInTestMode(boolean reverse){
        try{
            Dbg.println((reverse?" REVERSE " :" REGULAR ") +
                               "START:"+System.currentTimeMillis());
            Vector allSegments = _trackEntry.getTrackSegmentEntries();
            // Reversing the segment order and then each track's points replays the whole route
            // from end to start.
            if (reverse){
                CollectionUtil.reverse(allSegments);
            }
            Enumeration elements = allSegments.elements();
            Enumeration gpspositions;
            float lati, longi, speed;
            Track trk;
            while(elements.hasMoreElements()){
                TrackStore.TrackStoreEntry trackEntry = 
                    (TrackStore.TrackStoreEntry)elements.nextElement();
                trk = trackEntry.loadTrack();
                if (reverse){
                    trk.reverse();
                }
                gpspositions = trk.getTrackPointsEnumeration();
                while(gpspositions.hasMoreElements()){
                    GpsPosition gpspos = (GpsPosition)gpspositions.nextElement();
                    lati = (float)gpspos.latitude;                    
                    longi = (float)gpspos.longitude;                    
                    speed = gpspos._speed;
                    // Positions are fed one at a time with their recorded speed; RouteAssist
                    // reports back through the listener methods below.
                    _routeAssist.getAssistanceStateBased(longi, lati,
                                          speed, false);
                }
            }
            // END is logged only when every segment replays without an exception; any exception
            // is logged and ends that run.
            Dbg.println("END:"+System.currentTimeMillis());
        }catch(Exception ex){
            Dbg.println("Route assist test run failed:"+ex);
        }
    }
    
    public void goingForwardUpdate(int edge, int nextAssistPointIndex, 
            int assistPointIndex, float distanceToAssistPoint,
            long timeToEnd, float bearingForAssistPoint) {
        // timeToEnd is not logged.
        updateIssued(edge, nextAssistPointIndex, 
                     assistPointIndex, distanceToAssistPoint,
                     true, bearingForAssistPoint);
    }

    public void goingBackwardUpdate(int edge, int nextAssistPointIndex, 
                                    int assistPointIndex, float distanceToAssistPoint,
                                    long timeToEnd, float bearingForAssistPoint) {
        // Same log format as the forward case, differing only in the direction label.
        updateIssued(edge, nextAssistPointIndex,
                     assistPointIndex, distanceToAssistPoint,
                     false, bearingForAssistPoint);
    }

    public void offRouteUpdate(float longitude, float latitude) {
        Dbg.println("OFF_ROUTE:lastloc=("+longitude+","+latitude+")");
    }

    public void gpsSignalLost() {
        Dbg.println("GPS_SIGNAL_LOST");
    }

    public void updateIssued(int edge, int nextAssistPointIndex, 
            int assistPointIndex, float distanceToAssistPoint,
            boolean forward, float bearingForAssistPoint) 
    {
        String direction = 
            (forward ? "GOING_FORWARD" : "GOING_BACKWARDS");
        // assistPointIndex selects an entry of the route's assist POI collection; a null lookup is
        // logged with a FATAL label instead of stopping the run.
        Poi assistPt =_augmentedRoute.getRouteAssistPoints().
                                     elementAt(assistPointIndex);
        String assistPtName;
        if (assistPt!=null){
            assistPtName = assistPt.getName();
        }else{
            assistPtName = "FATAL:POI not found";
        }
        // A NaN bearing logs the line without direction text; otherwise the track store
        // preferences turn the bearing into text appended after the name.
        if (Float.isNaN(bearingForAssistPoint)){
            Dbg.println(direction+":"+edge+
                    " : "+nextAssistPointIndex+
                    " : "+distanceToAssistPoint+ " m "+
                    assistPtName);
        }else{
            String dirstr = 
                TrackStorePreferences.getInstance().getBearing(bearingForAssistPoint);
            Dbg.println(direction+":"+edge+
                    " : "+nextAssistPointIndex+
                    " : "+distanceToAssistPoint+ " m "+
                    assistPtName + ","+dirstr);
        }
    }
    
    /**
     * Calls the loader's execute directly instead of run, so on the raw path both replays start
     * from inside its listener callback on this thread.
     */
    public void execute(){
        RouteAssistForTrackEntry rafte = 
            new RouteAssistForTrackEntry(_trackEntry, 
            this);
        rafte.execute();
    }
}
