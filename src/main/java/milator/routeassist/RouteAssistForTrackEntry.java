/*
 * Builds a route augmented with assistance points for one stored track entry and hands it, or an
 * error, to a listener. execute, which run also reaches, picks one of two paths. Entries with
 * on-route POIs are unserialized directly. Other entries, and those too large to load raw, go
 * through a CancellableUniqueTrackLoader, whose allUniqueTracksLoaded callback builds the route
 * from the loaded track. Both paths can place Start, End and evenly spaced marker points with
 * addEquiDistantOnRoutePois before distances to the end are computed. Results travel through the
 * shared fields _err, _errStr and _augmentedRoute, which execute passes to the listener unless
 * cancel was called.
 */
package milator.routeassist;

import milator.util.MathUtil;

import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;
import milator.util.MaxCapacityExceededException;

public class RouteAssistForTrackEntry 
implements UniqueTrackLoaderListener,
           Cancellable, Runnable{
    
    /**
     * Loader for the simplified path; set in simplifiedRouteAsAugmented and cleared to null when
     * its callback arrives.
     */
    private CancellableUniqueTrackLoader _cut;
    private TrackStore.TrackEntry _trackEntry;
    private AugmentedRouteLoadListener  _listener;
    /**
     * Volatile so a cancel from another thread is seen by execute; it only suppresses the listener
     * call and is not passed on to the loader.
     */
    private volatile boolean            _cancelled;
    /**
     * Error flag reported to the listener; once set to true nothing in this class resets it.
     */
    private boolean                     _err;
    private String                      _errStr;
    private EdgeUniqueTrack             _trackToFollow;
    private RouteAugmentedWithAssistanceImpl _augmentedRoute;
    
    
    public RouteAssistForTrackEntry(TrackStore.TrackEntry trackEntry, 
            AugmentedRouteLoadListener listener){
        _cut = null;
        _trackEntry = trackEntry;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errStr = "";
        _trackToFollow = null;
        _augmentedRoute = null;
    }

    // Cancellable interface
    public void cancel(){
        _cancelled = true;
    }

    // private API
    private boolean getCancelled(){
        return _cancelled;
    }
    
    private void loadAugmentedRoute(){
        // Stored on-route POIs mean the entry can be loaded with its own vertex list; otherwise
        // the route is rebuilt from the track data by the loader.
        if (_trackEntry.hasOnRoutePois()){
            rawRouteAsAugmented();
        }else{
            simplifiedRouteAsAugmented();
        }
    }

    private void rawRouteAsAugmented(){
        try{
            _augmentedRoute = new RouteAugmentedWithAssistanceImpl();
            _trackEntry.unserializeIntoEditable(_augmentedRoute);
            // Builds the R-tree over the loaded vertices, which findNearestEdge later queries.
            _augmentedRoute.createIndex();
            
            int numPts = _augmentedRoute.getNumLonLats();
            PoiCollection poiCollection = _augmentedRoute.getRoutePoints();
            // -1 stands for a missing POI collection, so that case never matches the vertex count
            // and markers are generated.
            int numAssistPoints=-1;
            if (poiCollection != null){
                numAssistPoints = poiCollection.getSize();
            }
            // When the assist-point count equals the vertex count the stored names are kept; any
            // other count regenerates markers, replacing all existing on-route POIs.
            if (numAssistPoints != numPts){
                addEquiDistantOnRoutePois(_augmentedRoute);
            }

            // Runs after markers are placed because distances are computed per assist point, and
            // only on the first call for a route.
            _augmentedRoute.setDistanceToEndForEachAssistPoint();
            
        }catch(MaxCapacityExceededException ex){
            // route is too long to load raw; fall back to the simplified route
            _augmentedRoute = null;
            simplifiedRouteAsAugmented();
        }catch(Exception e){
            // Any other failure discards the partial route and records the exception text for
            // execute to report.
            _augmentedRoute = null;
            _err = true;            
            _errStr = e.toString();
        }
        
    }

    private void simplifiedRouteAsAugmented(){
        // This object is the loader's listener, so its result arrives through
        // allUniqueTracksLoaded.
        _cut = new CancellableUniqueTrackLoader(null,
                                                this,
                                                "_non_existing_",
                                                false);
        _cut.addTrackEntry(_trackEntry);
        _cut.execute();
    }
    
    
    public void allUniqueTracksLoaded(EdgeUniqueTrack track, 
                                      boolean cancelled,
                                      String errorMsg){
        _cut = null;
        // A cancelled load or a missing track is reported with the loader's own message, which may
        // be null.
        if (cancelled || track == null){
            _err = true;
            _errStr = errorMsg;
        }else{
            int trackSize  = track.getSize();
            // A track with no vertices yields no route, only the error message below.
            if (trackSize > 0){
                createAugmentedRoute(track);
            }else{
                _err = true;
                _errStr = "This route does not have any *Connected* Route Points/Way Points. Please use a valid route for assistance.";
            }
        }
    }    
    /**
     * Runs on the calling thread; the listener gets the three result fields as they stand when
     * loadAugmentedRoute returns.
     */
    public void execute(){
        try{
            loadAugmentedRoute();
            if (!getCancelled()){
                if (_listener!=null){
                    _listener.augmentedRouteLoaded(_err, _errStr, _augmentedRoute);
                }
            }
        }catch (Exception e){
            // Unexpected exceptions are reported like other errors, but only when a listener
            // exists and the job was not cancelled.
            if (!getCancelled()){
                if (_listener!=null){
                    _err = true;
                    _errStr = e.toString();
                    _augmentedRoute = null;
                    _listener.augmentedRouteLoaded(_err, 
                                                   _errStr, 
                                                   _augmentedRoute);
                }
            }
        }
    }

    public void run(){
        execute();
    }

    public void allUniqueTracksLoadedIntoArray(Vector allTracks, 
                                               boolean cancelled,
                                               String errorMsg){
    }

    // private APIs
    private void addEquiDistantOnRoutePois(RouteAugmentedWithAssistanceImpl augmentedRoute){
        // Marks assist points along the route every 500 m; on longer
        // routes the interval is widened so that about 50 markers are placed.
        
        int numPts = augmentedRoute.getNumLonLats();
        
        // An empty route is flagged as an error and returns before the removal below, so any
        // existing POIs stay as they were.
        if (numPts == 0) {
        	_err = true;
        	_errStr = "Empty route";
        	return;
        }
        // Existing on-route POIs are cleared so only Start, the markers and End remain.
        augmentedRoute.removeAllOnRoutePois();

        float assistInterval;
        final float ShortRouteInterval = 500.0f;
        final float MinRouteLengthForAssistInM = ShortRouteInterval;
        // cap on the number of assist points along the route
        final int maxAssistPoints = 50;
        
        float[] longitudes = augmentedRoute.getLongitudeArray().getRawArray();
        float[] latitudes  = augmentedRoute.getLatitudeArray().getRawArray();
        int            iLon = 1;
        int            nPts = 0;
        float          distanceCovered=0f;
        float  lastAddedLongitude = longitudes[0];
        float  lastAddedLatitude = latitudes[0];
        float  currentLongitude;
        float  currentLatitude;
        float  routeDistance = 0f;
        // compute total route length
        double distStep;
        // First pass sums the distance between each pair of consecutive vertices to get the route
        // length in metres.
        while(iLon < numPts)
        {
            currentLongitude = longitudes[iLon];
            currentLatitude = latitudes[iLon];
            distStep = MathUtil.distanceLatLongAccurate((double)lastAddedLatitude, 
                                              (double)lastAddedLongitude,
                                              (double)currentLatitude, 
                                              (double)currentLongitude);
            
            routeDistance += (float)distStep;
            lastAddedLongitude = currentLongitude;
            lastAddedLatitude = currentLatitude;
            iLon++;
        }
        // don't bother for short routes
        if  (MinRouteLengthForAssistInM >= routeDistance){
                augmentedRoute.addRouteAssistPoint(longitudes[0] , 
                                                       latitudes[0] , 
                                                       "Start" , 
                                                       0);
                augmentedRoute.addRouteAssistPoint(longitudes[numPts-1] , 
                                                       latitudes[numPts-1] , 
                                                       "End" , 
                                                       numPts - 1);
                return;
        }  
        assistInterval = ShortRouteInterval;
        
        // widen the interval when the route would get too many
        // assist points.
        int numPointsAtShortInterval = (int)(routeDistance/assistInterval + 1);
        if (numPointsAtShortInterval > maxAssistPoints){
            assistInterval = routeDistance/maxAssistPoints;
        }

       augmentedRoute.addRouteAssistPoint( longitudes[0] , 
                                               latitudes[0] , 
                                               "Start" , 
                                               0);
        lastAddedLongitude = longitudes[0];
        lastAddedLatitude = latitudes[0];
        iLon = 1;
        distanceCovered=0f;
        // Second pass visits interior vertices only, so markers never land on the first or last
        // vertex. The distance since the last marker resets to zero instead of carrying the
        // overshoot, so consecutive markers are at least one interval apart along the route.
        while(iLon < numPts -1)
        {
            currentLongitude = longitudes[iLon];
            currentLatitude = latitudes[iLon];
            distStep = MathUtil.distanceLatLongAccurate((double)lastAddedLatitude, 
                                             (double)lastAddedLongitude,
                                             (double)currentLatitude,
                                             (double)currentLongitude);
            distanceCovered += (float)distStep;
            if (distanceCovered >= assistInterval){
                    // Markers are named with a counter that starts at 0 and rises in route order.
                    augmentedRoute.addRouteAssistPoint(currentLongitude , 
                                                           currentLatitude , 
                                                           "Marker:"+nPts , 
                                                           iLon);
                    nPts++;
                    distanceCovered = 0f;
            }
            iLon++;                    
            lastAddedLongitude = currentLongitude;
            lastAddedLatitude = currentLatitude;
        }
        // After the loop iLon equals numPts-1, because this branch needs a route longer than 500 m
        // and so at least two vertices; End therefore names the last vertex.
        augmentedRoute.addRouteAssistPoint(longitudes[numPts-1] , 
                                               latitudes[numPts-1] , 
                                               "End" , 
                                               iLon);
    }
    
    private void createAugmentedRoute(EdgeUniqueTrack track){
        track.switchToReadOnly();
        _augmentedRoute = new RouteAugmentedWithAssistanceImpl();
        track.addVerticesToEditableRoute(_augmentedRoute);
        _augmentedRoute.createIndex();
        // add equi distant marker points as assist points
        addEquiDistantOnRoutePois(_augmentedRoute);
        _augmentedRoute.setDistanceToEndForEachAssistPoint();
        // Along-route POIs are loaded at the track's zoom; if loading throws, the route is still
        // delivered without them and no error is set.
        if (_trackEntry.hasAlongRoutePois()){
            try{
                PoiCollection alongway = 
                    _trackEntry.loadAlongRoutePois(track.getZoom());
                if (alongway != null){
                    _augmentedRoute.setAlongRouteWayPoints(alongway);
                }
            }catch (Exception ex){}
        }
    }
    
}
