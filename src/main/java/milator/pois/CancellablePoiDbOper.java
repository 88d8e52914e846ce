package milator.pois;

import java.util.Enumeration;

import milator.storage.MapDb;
import milator.util.Cancellable;

/**
 * Background runnable wrapper for PoiDb
 */
public class CancellablePoiDbOper implements Cancellable, Runnable 
{
    /**
     * Each code selects one branch in executeBody. An unknown code does no work, yet execute still
     * reports it to the listener with no error.
     */
    public static final int LOAD = 0;
    public static final int SAVE = 1;
    public static final int ADD_POI_AND_SAVE = 2;
    public static final int LOAD_POIS_FOR_MAP = 3;
    public static final int EDIT_POI_NAME = 4;
    public static final int DELETE_POI_AND_SAVE = 5;
    public static final int EXPORT_WAY_POINTS_SDCARD = 6;

    private CancellablePoiDbOperListener _listener;
    private int _operator;
    private volatile boolean _cancelled;
    private boolean _err;
    private String _errMsg;

    // Params bag
    private PoiCollection _poiCollection;
    private String        _poiFileUrl;
    private double _latitude;
    private double _longitude;
    private float  _altitude;
    private int _poiType;
    private String _poiName;
    private String _mapKey;
    private int _zoomForPoi;
    private int _poiIndexToEdit;

    /**
     * Params start at sentinel values. Each operator reads only the fields its setters fill:
     * ADD_POI_AND_SAVE needs setPoiToAdd, and EDIT_POI_NAME and DELETE_POI_AND_SAVE need
     * setPoiCollection and setPoiEditInfo before running.
     */
    public CancellablePoiDbOper(CancellablePoiDbOperListener listener, int operator) {
        _listener = listener;
        _operator = operator;
        _cancelled = false;
        _err = false;
        _errMsg = "";

        // Param bag
        _poiCollection = null;
        _poiFileUrl = null;
        _latitude = -1.0;
        _longitude = -1.0;
        _altitude = Float.NaN;
        _poiType = -1;
        _poiName = "";
        _mapKey = "";
        // Zoom used to compute poi map coordinates unless setZoomForPoi is called.
        _zoomForPoi = 13;
        _poiIndexToEdit = -1;
    }

    /*
     * Cancellable interface
     */
    public void cancel() {
        // Only sets a flag. Running steps check it between stages, and a cancelled run never calls
        // the listener.
        _cancelled = true;
    }

    /*
     * Setters for various params operators may want
     */
    public void setPoiFileUrl(String poiFileUrl) {
        _poiFileUrl = poiFileUrl;
    }
    public void setPoiCollection(PoiCollection poiCollection) {
        _poiCollection = poiCollection;
    }

    public void setPoiToAdd(double latitude, double longitude, float altitude, int poiType, String poiName) {
        _latitude = latitude;
        _longitude = longitude;
        _altitude = altitude;
        _poiType = poiType;
        _poiName = poiName;
    }

    /**
     * Float coordinates are widened to double here. addPoiAndSave narrows them back to float.
     */
    public void setLoadMapPoisParams(String mapKey, float latitude, float longitude) {
        _mapKey = mapKey;
        _latitude = latitude;
        _longitude = longitude;
    }

    public void setZoomForPoi(int zoomForPoi) {
        _zoomForPoi = zoomForPoi;
    }

    public void setPoiEditInfo(int poiIndex, String poiName) {
        _poiIndexToEdit = poiIndex;
        _poiName = poiName;
    }

    /*
     * Various getters
     */
    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Do some pre-work on pois before sending them to client.
     */
    private void preprocessLoadedPois(PoiCollection poiCollection)
    {
        // Compute map coordinates for the configured zoom.
        PoiDb.preProcessPoisForView(poiCollection, _zoomForPoi);
    }

    // Load the poi file currently associated with the object
    private void loadOperator() {
        try {
            PoiDb db = PoiDb.getInstance();
            String poiFileUrl = db.getDefaultPoiFileUrl();
            // A null url and a url equal to the default both go through loadDefaultPois.
            if (_poiFileUrl == null || _poiFileUrl.equals(poiFileUrl)) {
                // Load default poi file
                _poiCollection = db.loadDefaultPois();
            } else {
                // Load specified poi file
                _poiCollection = db.loadPoisFromFile(_poiFileUrl, false);
            }
            if (_poiCollection != null) {
                preprocessLoadedPois(_poiCollection);
                // The key is the requested url, which stays null when the default file was loaded
                // with no url set.
                _poiCollection.setKey(_poiFileUrl);
            }
        } catch (Exception e) {
            // Errors are recorded rather than thrown, so callers check _err after the call.
            _err = true;
            _errMsg = e.toString();
        }
    }

    // Save the poi file currently associated with the object
    public void saveOperator() {
        try {
            PoiDb db = PoiDb.getInstance();
            // Only a null url saves to the default file. A collection loaded with an explicit
            // default url is saved through savePoisToFile instead.
            if (_poiFileUrl == null) {
                // Save to default poi file
                db.saveDefaultPois(_poiCollection);
            } else {
                // Save to specific poi file
                db.savePoisToFile(_poiCollection, _poiFileUrl);
            }
        } catch (Exception e) {
            _err = true;
            _errMsg = e.toString();
        }
    }

    // Load the poi file, add a poi to it, and save
    private void addPoiAndSave() {
        try {
            loadOperator();
            
            if (getCancelled())
                return;
            
            if (!_err) {
                // Successful... add user specified poi and save
                if (getCancelled())
                    return;

                Poi poi = _poiCollection.makePoi((float)_latitude, (float)_longitude, _altitude, _poiType, -1);
                poi.setName(_poiName);
                _poiCollection.addPoi(poi);
                saveOperator();
            }
        } catch (Exception e) {
            _err = true;
            // Appends rather than replaces, keeping any message an earlier step stored.
            _errMsg += e.toString();
        }
    }

    /**
     * Given location specified by "latitude", "longitude", and "mapKey", find
     * a map corresponding to it.
     * 
     * @param mapKey
     * @param latitude
     * @param longitude
     */
    private String findMap(String mapKey, double latitude, double longitude) {
        MapDb mDb = MapDb.getInstance();
        
        // See if the current map has the extent. If so, just return that...
        if (mDb.getMapViewParams(mapKey).insideMapExtent(latitude, longitude)) {
            return mapKey;
        }

        // Look for a map that has the extent...
        Enumeration mapKeys = mDb.keys();
        while (mapKeys.hasMoreElements()) {
            if (getCancelled())
                return null;

            String currKey = (String) mapKeys.nextElement();
            if ((mapKey != null) && currKey.equals(mapKey)) {
                continue; // Current key, already checked above
            }
            if (mDb.getMapViewParams(currKey).insideMapExtent(latitude, longitude)) {
                return currKey;
            }
        }
        return null;
    }
    
    // Find a map containing the location and load its POIs
    private void loadPoisForAMap() {
        try {
            // findMap returns null both when cancelled and when no map covers the point. The
            // cancel check must come first so that a cancelled search is not reported as "no map".
            String mapKey = findMap(_mapKey, _latitude, _longitude);
            if (getCancelled())
                return;
            
            if (mapKey == null) {
                _err = true;
                _errMsg = "Please scroll to an area for which you have a map";
                return;
            }
            PoiDb db = PoiDb.getInstance();

            _poiCollection = db.loadPoisForQuad(mapKey);

            if (_poiCollection != null) {
                preprocessLoadedPois(_poiCollection);
                // The key is the map actually found, which may differ from _mapKey when the point
                // lies in another map.
                _poiCollection.setKey(mapKey);
                // Sort!
                _poiCollection.sort();
            }
        } catch (Exception e) {
            _err = true;
            _errMsg = e.toString();
        }

    }
    
    // Rename the poi at the edit index in the current collection and save
    private void editPoiNameAndSave() {
        try {
            Poi poi = null;
            // An out-of-range index leaves the collection untouched and returns without saving and
            // without setting an error.
            if (_poiIndexToEdit >= 0 && _poiIndexToEdit < _poiCollection.getSize())
                poi = _poiCollection.elementAt(_poiIndexToEdit);
            
            if (poi == null) {
                return;
            }
            // The rename happens in memory before the cancel check, so a cancelled run keeps the
            // new name but does not save it.
            poi.setName(_poiName);
            
            if (getCancelled())
                return;

            // Successful, save 
            saveOperator();
        } catch (Exception e) {
            _err = true;
            _errMsg += e.toString();
        }
    }
    
    // deletePoiAndSave() - delete a poi and save
    private void deletePoiAndSave() {
        try {
            // An out-of-range index skips the removal but still saves the collection unchanged.
            if (_poiIndexToEdit >= 0 && _poiIndexToEdit < _poiCollection.getSize())
                _poiCollection.removeElementAt(_poiIndexToEdit);

            if (getCancelled())
                return;

            // Successful, save 
            saveOperator();
        } catch (Exception e) {
            _err = true;
            _errMsg += e.toString();
        }
    }

    /**
     * Export way point to sdcard
     */
    private void exportWayPointtoSdCard() {
        try {
            // Load whatever is saved into PoiCollection object
            // NOTE: loadOperator does the preprocessing..
            loadOperator();
            
            if (getCancelled())
                return;
            
            if (!_err) {
                // Successful, save 
                if (getCancelled())
                    return;
                PoiDb dbObj = PoiDb.getInstance();
                dbObj.saveAsWayPointGpx(_poiCollection);
            }
        } catch (Exception e) {
            _err = true;
            _errMsg += e.toString();
        }
    }

    public void executeBody() {
        if (_operator == LOAD) 
           loadOperator();
        else if (_operator == SAVE)
            saveOperator();
        else if (_operator == ADD_POI_AND_SAVE) 
           addPoiAndSave();
        else if (_operator == LOAD_POIS_FOR_MAP) 
            loadPoisForAMap();
        else if (_operator == EDIT_POI_NAME) 
            editPoiNameAndSave();
        else if (_operator == DELETE_POI_AND_SAVE)
            deletePoiAndSave();
        else if (_operator == EXPORT_WAY_POINTS_SDCARD)
            exportWayPointtoSdCard();
   }

    /**
     * Invokes listener callback if not cancelled.
     */
    public void execute() {

        try {
            executeBody();
            // A cancelled operation gets no callback at all. Otherwise the listener receives the
            // error flag and message together with the result.
            if (!getCancelled())
                _listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg);
        } catch (Exception e) {
            if (!getCancelled()) {
                _err = true;
                _errMsg += e.toString();
                _listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg);
            }
        }
    }

    /*
     * Runnable implementation for spawning of thread
     */
    public void run() {
        // The listener is called on the thread that runs this, not on the thread that created it.
        execute();
    }
}
