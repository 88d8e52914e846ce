/*
 * Shows a set of waypoints on the map, reusing the collection already held in the draw info when
 * it matches the request, and otherwise loading it on a worker thread behind a cancellable dialog.
 * A request stores its view mode and either calls validPoiCollectionAvailable at once or starts a
 * CancellablePoiDbOper. That operation reports back through poiDbOperResult, which moves the work
 * onto the UI thread. There the dialog is dismissed and either an error is reported or the same
 * validPoiCollectionAvailable path runs. Empty collections produce an info dialog; otherwise the
 * POIs are drawn and then either the last one is selected or a list view is opened.
 */
package milator.mbglintf;

import android.app.Activity;

import milator.map.PoiDrawInfo;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.view.ActivityWithBuiltInDialogs;

class WayPointLoadHelper implements CancellablePoiDbOperListener
{
    WayPointLoadHelper(TrackListScreenNavigator trackNavigator,
                        MapViewLayout mlv)
    {
        _trackNavigator = trackNavigator;
        _mlv = mlv;
    }
    
    /**
     * Created lazily on first use and then kept, so the collection it holds carries over between
     * requests and can be reused.
     */
    public PoiDrawInfo getPoiDrawInfo()
    {
        
        if (_poiDrawInfo == null)
        {
            _poiDrawInfo = new PoiDrawInfo();
        }
        return _poiDrawInfo;
    }    
    
    
    /**
     * Returns the held collection only when its key matches the request and PoiDb still reports it
     * as cached; otherwise it returns null. A null file matches only a null key. For example, a
     * request for "a.gpx" against a collection keyed "a.gpx" is reused, while "b.gpx" forces a
     * reload.
     */
    private PoiCollection canReuseWayPointPois(String poiFile)
    {
        PoiDrawInfo pdi = getPoiDrawInfo();
        
        PoiCollection poiCollection = pdi.getPoiCollection();
        
        if ((poiCollection != null))
        {
            boolean canReuse = false;
            
        
            if (poiFile == null)
            {
                if (poiCollection.getKey() == null)
                {
                    canReuse = true;
                }
            }
            else
            {
                String collectionKey = poiCollection.getKey();
                if ((collectionKey != null) &&
                        (collectionKey.equals(poiFile)))
                {
                    canReuse = true;
                }
            }
            
            if ((canReuse) &&
                (PoiDb.getInstance().isCachedPoiCollection(poiCollection)))
            {
                return poiCollection;
            }
        }
        
        return null;
    }
    
    /**
     * The mode is stored in a field rather than passed along, because a load finishes later on the
     * UI thread and reads it then. A second call before that point changes the mode the first load
     * uses.
     */
    public void viewWayPointAction(String poiFile, int viewMode)
    {
        _waypointViewMode = viewMode;
        
        PoiCollection poiCollection = canReuseWayPointPois(poiFile);
        
        if (poiCollection != null)
        {
            validPoiCollectionAvailable(poiCollection);
        }
        else
        {
            // Loads the given file, or passes null through unchanged, with a fixed zoom of 20
            // handed to the operation.
            CancellablePoiDbOper poiDbOper = new CancellablePoiDbOper(this, CancellablePoiDbOper.LOAD);
            poiDbOper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
            poiDbOper.setPoiFileUrl(poiFile);

            ActivityWithBuiltInDialogs activity = 
                    (ActivityWithBuiltInDialogs)_mlv.getContext();

            activity.prepareCancellableDialog("Loading WayPoints.", "Please wait while the WayPoints are loaded....",
                        poiDbOper);
            activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);

            // The operation itself is the Runnable. Its result comes back through poiDbOperResult
            // on this same object.
            Thread t = new Thread(poiDbOper);
            t.start();
        }
    }
    
    /**
     * Dialogs and views may only be touched on the UI thread, so every argument is captured as
     * final and handled in PostDbOper there.
     */
    @Override
    public void poiDbOperResult(final int operator, final String poiFileName,
                                final PoiCollection poiCollection,
                                final boolean isError,
                                final String exceptionMesg)
    {
        Activity activity = (Activity)_mlv.getContext();
        
        activity.runOnUiThread(new Runnable () {
            @Override
            public void run() 
            {
                PostDbOper(operator, poiFileName, poiCollection, isError, exceptionMesg);
            }
        }); 
    }
    
    private void PostDbOper(final int operator, final String poiFileName,
                                final PoiCollection poiCollection,
                                final boolean isError,
                                final String exceptionMesg)
    {
        try
        {
            ActivityWithBuiltInDialogs activity = 
                (ActivityWithBuiltInDialogs)_mlv.getContext();
            activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);

        }
        catch(Exception e)
        {
            //the dialog may already be gone
        }
        
        // The dialog is dismissed for every operator first. A map-only load then stops here
        // without showing a result.
        if (operator == CancellablePoiDbOper.LOAD_POIS_FOR_MAP)
        {
            return;
        }
        
        if (isError)
        {
            String mesg = "Error loading Waypoints: "+exceptionMesg;

            ActivityWithBuiltInDialogs activity = 
                    (ActivityWithBuiltInDialogs)_mlv.getContext();

            activity.prepareInfoDialog("Waypoints load Error", mesg, null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        }
        else
        {
            validPoiCollectionAvailable (poiCollection);
        }
    }
    
    /**
     * Requires the map view's context to be a TrackNavigatorActivity; the cast fails otherwise.
     */
    private void validPoiCollectionAvailable (final PoiCollection poiCollection)
    {
        int size = 0;
        
        TrackNavigatorActivity activity =
            (TrackNavigatorActivity)_mlv.getContext();

        size = poiCollection.getSize();
        
        if (size == 0)
        {
            activity.prepareInfoDialog("No Way Points.", "You have not created any Way Points.", null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        }
        else
        {
            _mlv.showFlatPOIsAction(poiCollection);
            
            if (_waypointViewMode == ShowWaypointsOnMap)
            {
                // For a collection of 5 POIs, endIndex and startIndex are both 4, so element 4,
                // the last one, is selected on the iterator controller.
                final int endIndex = size -1;
                final int startIndex = endIndex;
                
                Poi lastPoi = poiCollection.elementAt(startIndex);
                
                //select the last POI
                PoiIteratorOverlayViewController pitc = _mlv.getFlatPoiListIterController();
                
                pitc.setSelectedPoi(lastPoi, startIndex);
            }
            else //(_waypointViewMode == ShowWaypointsAsList)
            {
                //also show the poi list view
                _trackNavigator.showFlatPoiListView(poiCollection);
            }
        } 
    }

    /**
     * Values for the viewMode argument: 0 opens the list view, 1 selects the last POI on the map.
     */
    public static final int ShowWaypointsAsList = 0;
    public static final int ShowWaypointsOnMap = 1;
    
    private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 20;
    public static final int WayPointViewModeNone = -1;

    private PoiDrawInfo _poiDrawInfo = null;
    
    /**
     * Defaults to the list mode until the first viewWayPointAction call sets it.
     */
    private int _waypointViewMode = ShowWaypointsAsList;

    private TrackListScreenNavigator _trackNavigator;
    private MapViewLayout _mlv;
}
