package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import milator.tracker.CurrentLocationReceiver;
import milator.tracker.TrackManager;

/**
 * The class that acts as the controller for the MapView 
 * with respect to doing the "Record Track" operations or
 * the "Follow Location" operations. 
 * 
 * There is some amount of complexity to be abstracted away
 * from the MapView. Since these services work in the 
 * background, one cannot block while using it forcing
 * this controller to work asynchronously 
 */
public class TrackingController {
	private String _mapKey;
	private String _viewName;
	private Context _context;
	private TrackManager mBoundService;
	// define types of service operations
	private final static int START_TRACKING = 0;
	private final static int STOP_TRACKING = 1;
	private final static int START_AUTOFOLLOW = 2;
	private final static int STOP_AUTOFOLLOW = 3;
	private final static int UNDEFINED = -1;
	/**
	 * Holds a single pending request to run once binding completes. A second call made before the
	 * connection arrives replaces the first.
	 */
	private int _serviceRequest;
	/** Flag indicating whether we have called bind on the service. */
	private boolean mIsBound;
	private boolean _paused = false;
	private CurrentLocationReceiver _autoFollowReceiver = null;

	// Received by Android whenever the background service
	// (TrackManager) either gets bound or unbound from the main activity
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((TrackManager.LocalBinder)service).getService();
            mIsBound = true;
           
            // The pending request runs once and is then reset to UNDEFINED, so a later
            // reconnection does not replay it.
            if((mBoundService != null) && (_serviceRequest != UNDEFINED)) {
            	// there is something that we need to do when we are bound, so execute it
            	if(_serviceRequest == START_TRACKING) {
            		startTrackingBody();
            	} else if(_serviceRequest == STOP_TRACKING) {
            		stopTrackingBody();
            	} else if(_serviceRequest == START_AUTOFOLLOW) {
            		startAutoFollowBody();
            	} else if(_serviceRequest == STOP_AUTOFOLLOW) {
            		stopAutoFollowBody();
            	}
            	_serviceRequest = UNDEFINED;
            }
            // A connection that arrives after the pause has run its request and is let go.
            if (_paused)
            	OnActivityPause();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBoundService = null;
        }
    };
    
    public TrackingController(Context context) {
    	_context = context;
    	_mapKey = null;
    	_viewName = null;
    	mBoundService = null;
    	_serviceRequest = UNDEFINED;
    	mIsBound = false;
    	_autoFollowReceiver = null;
	}
    
    public void startTracking(String mapKey, String viewName) {
    	_mapKey = mapKey;
    	_viewName = viewName;

    	// Already bound, so the request runs immediately without starting or binding again.
    	if(mBoundService != null) {
    		// we've actually already bound the service
    		// to do execute the startTracking method
    		startTrackingBody();
    		return;
    	}
        
    	// will get callback to actually do the startTracking body
        // once the background service gets bound.
        TrackManager.setRegionName(mapKey, viewName);
        // setup the service request queue
        _serviceRequest = START_TRACKING;
        // Starting the service as well as binding keeps it running after this controller unbinds,
        // until stopService is called.
        _context.startService(new Intent(_context, TrackManager.class));
    	_context.bindService(new Intent(_context, TrackManager.class),
                mConnection, Context.BIND_AUTO_CREATE);
    	
    }
    
    public void stopTracking() {
    	// Nothing is recording, so there is no reason to bind just to stop.
    	if(TrackManager.getRecordingOn() == false) {
    		return;
    	}
    	
    	if(mBoundService != null) {
    		stopTrackingBody();
    		return;
    	}
    	
    	// setup the service request queue
    	_serviceRequest = STOP_TRACKING;
    	_context.bindService(new Intent(_context, TrackManager.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Order: stop recording, unbind, then stop the service only if TrackManager reports that no
     * other mode still needs it.
     */
    private void stopTrackingBody() {
    	mBoundService.stopTracking();
    	disconnectFromService();
    	shutdownServiceIfNecessary(TrackManager.TRACK_REC_MODE);
    }
    
    private void startTrackingBody() {
    	try {
	    	TrackManager.setRegionName(_mapKey, _viewName);
	    	mBoundService.startTracking();
    	} catch(Exception ex) {
    		
    	}
    }
    
    private void disconnectFromService() {
        if (mBoundService != null) {
            // Detach our existing connection.
            _context.unbindService(mConnection);
            mBoundService = null;
        }
    }

	/**
	 * The follower is cleared before unbinding so the service no longer calls into a paused view.
	 * A started service keeps running after the unbind.
	 */
	public void OnActivityPause() {
		_paused = true;
		// important, important!
    	if (mBoundService != null) {
        	// make sure that when we pause we no longer
    		// follow location/paint it
    		mBoundService.setCurrentLocationFollower(/* no follower now */null);
    		_autoFollowReceiver = null;
    	}
    	// unbind the service
    	disconnectFromService();
    }
    
    public void startAutoFollow(String mapKey, String viewName, 
    							CurrentLocationReceiver curlocationreceiver) {
    	_mapKey = mapKey;
    	_viewName = viewName;
    	_autoFollowReceiver = curlocationreceiver;
    	if(mBoundService != null) {
    		// we've actually already bound the service
    		// to do execute the startAutoFollow method
    		startAutoFollowBody();
    		return;
    	}
        
    	// will get callback to actually do the startAutoFollow body
        // once the background service gets bound.
        TrackManager.setRegionName(mapKey, viewName);
        // setup the service request queue
        _serviceRequest = START_AUTOFOLLOW;
        _context.startService(new Intent(_context, TrackManager.class));
    	_context.bindService(new Intent(_context, TrackManager.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopAutoFollow() {
    	if(TrackManager.getFollowLocationOn() == false) {
    		return;
    	}
    	
    	if(mBoundService != null) {
    		stopAutoFollowBody();
    		return;
    	}
    	
    	// setup the service request queue
    	_serviceRequest = STOP_AUTOFOLLOW;
    	_context.bindService(new Intent(_context, TrackManager.class),
                mConnection, Context.BIND_AUTO_CREATE);
        
    }
    
    /**
     * TrackManager decides from the finished operation whether the service may stop, so an active
     * recording or follow mode keeps it alive.
     */
    private void shutdownServiceIfNecessary(int operation) {
        if (TrackManager.okayToShutDown(operation) == true) {
        	// shutdown the service
        	_context.stopService(new Intent(_context, TrackManager.class));
        }
    }
    
    /**
     * Order: stop following, drop the receiver, unbind, then stop the service if allowed.
     */
    private void stopAutoFollowBody() {
    	mBoundService.stopFollowMode();
    	// we no longer have a receiver
    	mBoundService.setCurrentLocationFollower(null);
    	_autoFollowReceiver = null;
    	// disconnect from Service
    	disconnectFromService();
    	/* If we are done with the operation that requested the startservice call then
    	   we can safely stop the service */
    	shutdownServiceIfNecessary(TrackManager.FOLLOW_LOCATION_MODE);
    }

    private void startAutoFollowBody() {
    	try {
    		TrackManager.setRegionName(_mapKey, _viewName);
	    	// ensure that the service can callback this view's
    		// autofollow notifier
    		mBoundService.setCurrentLocationFollower(_autoFollowReceiver);
    		mBoundService.startFollowMode();
    	} catch(Exception ex) {
    		
    	}
    }
}
