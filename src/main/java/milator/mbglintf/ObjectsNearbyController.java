/*
 * Lets a long touch on the map ask which features lie near that point. The touch position is
 * stored, a marker is placed or moved there, and a two-item action sheet is shown. Choosing the
 * first item runs findNearbyFeatures on a new thread and passes the result back on the UI thread
 * to the activity's track navigator, while any choice hides the marker. The layout's Context must
 * be an Activity that is both an ActivityWithBuiltInDialogs and a TrackNavigatorActivity, as the
 * casts require.
 */
package milator.mbglintf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapView;

import milator.view.ActivityWithBuiltInDialogs;

class ObjectsNearbyController extends OverlayViewControllerDefaultImpl {
    
    private MapViewLayout _mlv;
    private MapView _mapView;
    /**
     * Marker group and marker ids; 0 means none has been created yet.
     */
    private long _markerGroup = 0;
    private long _marker = 0;
    /**
     * Screen position of the last long touch, read later by the background query.
     */
    private float _xclick = -1.0f;
    private float _yclick = -1.0f;
    
    public ObjectsNearbyController(MapViewLayout mlv) {
        _mlv = mlv;
        _mapView = mlv._mapView;
        _markerGroup = 0;
        _marker = 0;
        _xclick = -1.0f;
        _yclick = -1.0f;
    }
    
    private void deallocObject() {
        removeExistingMarkerGroup();
    }
    
    private void removeExistingMarkerGroup() {
        if(_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }
    
    /**
     * Converts the screen point to mercator coordinates plus a zoom level. The marker group and
     * marker are created on first use, and after that the marker is only moved. The group is then
     * made visible again, since a finished action hides it.
     */
    void addOrMoveMarkerToPoint(float x, float y) {
        DoubleCoordAndInt mercatorPoint = _mapView.screenToMercator(x, y);

        double mercatorX = mercatorPoint.x;
        double mercatorY = mercatorPoint.y;
        int zl = mercatorPoint.z;

        if(_markerGroup == 0) {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
            float markerDensity = GetIconPaths.get_longtouch_for_object_query_density();
            
            _marker = _mapView.addMarker(_markerGroup,
                    true, //update
                    mercatorX,
                    mercatorY,
                    zl,
                    GetIconPaths.get_longtouch_for_object_query_icon_path(),
                    true, //mipmap
                    MapView.BOTTOM_CENTER,
                    markerDensity);
        } else {
            _mapView.moveMarker(_markerGroup,
                                _marker,
                                mercatorX, mercatorY,
                                zl,
                                true);
        }
        _mapView.setMarkerGroupVisibility(_markerGroup, true);
    }
    
    private void runObjectQueryBody() {
        // Runs off the UI thread, and the result is posted back with runOnUiThread before the
        // navigator acts on it.
        final FeaturesAtPoint fap = _mapView.findNearbyFeatures(_xclick, _yclick);
        Activity activity = (Activity)_mlv.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PostRunObjectQuery(fap);
            }
        });
    }
    
    private void PostRunObjectQuery(FeaturesAtPoint features) {
        TrackNavigatorActivity navigatorActivity = (TrackNavigatorActivity)_mlv.getContext();
        navigatorActivity._trackNavigator.nearbyFeaturesAction(features);
    }
    private void runObjectQuery() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                runObjectQueryBody();
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }
    @Override
    public boolean handleLongTouch(float x, float y) {
        _xclick = x;
        _yclick = y;
        addOrMoveMarkerToPoint(x, y);
        // Returns true to report the long touch as handled.
        showObjectsNearbyActionSheet();
        return true;
    }
    AdapterView.OnItemClickListener _actionsListResponder = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position,
                long id) {
            ListItemClickBody(position);
        }
    };
    private void showObjectsNearbyActionSheet() {
        // Item positions matter, because ActionClickResponse treats 0 as the query and 1 as
        // cancel.
        String[] menu  = { "Object Query", "Cancel" };
        ActivityWithBuiltInDialogs awbid = (ActivityWithBuiltInDialogs)_mlv.getContext();
        awbid.prepareActionsListDialog(menu, "Object Query", _actionsListResponder);
        awbid.showDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
    }
    
    private void ListItemClickBody(int which) {
        ActivityWithBuiltInDialogs awbid = (ActivityWithBuiltInDialogs)_mlv.getContext();
        try {
            // Any exception from dismissing, such as when the dialog is not showing, is ignored so
            // the chosen action and the marker hiding still run.
            awbid.dismissDialog(ActivityWithBuiltInDialogs.ACTIONS_LIST_DIALOG);
        } catch(Exception e) {}
        ActionClickResponse(which);
        //hide the marker
        if(_markerGroup != 0) {
            _mapView.setMarkerGroupVisibility(_markerGroup, false);
        }
    }
    
    private void ActionClickResponse(int which) {
        switch(which) {
            case 0:
                runObjectQuery();
                break;
            case 1: //Cancel
                break;
        }
    }
    
    /**
     * On pause the sheet is closed through the cancel path, which also hides the marker without
     * running a query.
     */
    void OnActivityPause() {
        ListItemClickBody(1);
    }
}
