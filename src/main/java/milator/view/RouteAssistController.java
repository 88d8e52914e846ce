/*
 * Starts and stops route assistance in RouteAssistanceService for an activity, binding to the
 * service only when needed. With no bound service at hand, the requested action is remembered in
 * _serviceRequest together with its arguments, a bind is issued, and the connection callback
 * carries the action out once the binder arrives. Stopping unbinds and asks the service whether it
 * may be shut down; OnActivityPause detaches the UI listener and drops the binding, except that a
 * pending request keeps it until the callback has run and then repeats the pause.
 */
package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.TrackStore;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;

public class RouteAssistController {
    private static final int START_ROUTE_ASSISTANCE = 0;
    private static final int STOP_ROUTE_ASSISTANCE = 1;
    private static final int UNDEFINED = -1;

    private Context _context;
    private String _mapKey;
    private String _viewName;

    private RouteAssistanceService mBoundService;
    /**
     * Holds at most one pending action; a later request overwrites one still waiting for its
     * connection.
     */
    private int _serviceRequest;
    /**
     * Set as soon as bindService is called, not on connection, so disconnectFromService can unbind
     * a binding that has not connected yet.
     */
    private boolean mIsBound;
    private boolean _paused = false;
    private RouteAssistUIListener _routeAssistUIListener;
    private RouteAugmentedWithAssistance _augmentedRoute;
    private TrackStore.TrackEntry _debugTrackEntryForLocationProvider;
    
    public RouteAssistController(Context context) {
        _context = context;
        _mapKey = null;
        _viewName = null;
        mBoundService = null;
        _serviceRequest = UNDEFINED;
        mIsBound = false;
        _routeAssistUIListener = null;
        _augmentedRoute = null;
        _debugTrackEntryForLocationProvider = null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this connection expects the
            // service to run in the same process.
            mBoundService = ((RouteAssistanceService.LocalBinder)service).getService();
            mIsBound = true;
            // carry out the request that was pending while binding
            if ( (mBoundService != null) && (_serviceRequest != UNDEFINED) ) {
                if (_serviceRequest == START_ROUTE_ASSISTANCE) {
                    startRouteAssistanceBody();
                } else if (_serviceRequest == STOP_ROUTE_ASSISTANCE) {
                    stopRouteAssistanceBody();
                }
                _serviceRequest = UNDEFINED;
            }
            // A connection that arrives after the pause has run its request and is let go.
            if (_paused)
                OnActivityPause();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is dropped; mIsBound stays true so a later
            // disconnectFromService still unbinds.
            mBoundService = null;
        }
    };

    /**
     * Unbinds at most once per binding and clears the service reference in every case.
     */
    private void disconnectFromService() {
        if (mIsBound) {
            _context.unbindService(mConnection);
            mIsBound = false;
        }
        mBoundService = null;
    }
      
    public void OnActivityPause() {
        _paused = true;
        // The listener is detached only when a service is bound; with none, the stored listener is
        // kept for a pending start.
        if (mBoundService != null) {
            mBoundService.setRouteAssistUIListener(null);
            _routeAssistUIListener = null;
        }
        // A request still waiting for its connection keeps the binding until it has run.
        if (_serviceRequest == UNDEFINED)
            disconnectFromService();
    }

    /**
     * Arguments are stored first because, without a bound service, they are only used later from
     * onServiceConnected.
     */
    public void startRouteAssistance(String mapKey, String viewName, RouteAssistUIListener listener,
                                 RouteAugmentedWithAssistance augmentedRoute,
                                 TrackStore.TrackEntry debugTrackEntryForLocationProvider) {
        _mapKey = mapKey;
        _viewName = viewName;

        _routeAssistUIListener = listener;
        _augmentedRoute = augmentedRoute;
        _debugTrackEntryForLocationProvider = debugTrackEntryForLocationProvider;
        
        if (mBoundService != null) {
            startRouteAssistanceBody();
            return;
        }
        
        // The region name is set statically before the service may exist, and set again in
        // startRouteAssistanceBody once connected.
        RouteAssistanceService.setRegionName(_mapKey, _viewName);
        _serviceRequest = START_ROUTE_ASSISTANCE;

        // The service is started as well as bound, so it keeps running after this controller
        // unbinds on pause.
        _context.startService(new Intent(_context, RouteAssistanceService.class));

        _context.bindService(new Intent(_context, RouteAssistanceService.class), 
                             mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void stopRouteAssistance() {
        // Nothing to stop when the service reports assistance off, so no bind is made.
        if (RouteAssistanceService.getRouteAssistanceOn() == false) return;
        if (mBoundService != null) {
            stopRouteAssistanceBody();
            return;
        }
        // bind to the service; the stop is carried out once connected
        _serviceRequest = STOP_ROUTE_ASSISTANCE;

        // No startService call here; the bind is used only to reach the service for the stop.
        _context.bindService(new Intent(_context, RouteAssistanceService.class), 
                             mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void shutdownServiceIfNecessary(int routeAssistOrTrail) {
        if (RouteAssistanceService.okayToShutDown(routeAssistOrTrail)) {
            _context.stopService(new Intent(_context, RouteAssistanceService.class));
        }
    }

    /**
     * Stops assistance, clears the listener on both sides and unbinds, then stops the service only
     * if okayToShutDown allows it for route-assist mode.
     */
    private void stopRouteAssistanceBody() {
        mBoundService.stopRouteAssistance();
        mBoundService.setRouteAssistUIListener(null);
        _routeAssistUIListener = null;
        disconnectFromService();
        shutdownServiceIfNecessary(RouteAssistanceService.ROUTE_ASSIST_MODE);
        
    }

    /**
     * Exceptions from these calls are caught and end the method with no further action and no
     * result for the caller.
     */
    private void startRouteAssistanceBody() {
        try {
            RouteAssistanceService.setRegionName(_mapKey, _viewName);
            mBoundService.setRouteAssistUIListener(_routeAssistUIListener);
            mBoundService.startRouteAssistance(_augmentedRoute, _debugTrackEntryForLocationProvider);
        } catch (Exception e) {
            return;
        }
    }
}
