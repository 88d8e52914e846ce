/*
 * Runs a "go to waypoint" flow on the UI thread. It first shows an info dialog. Pressing Ok waits
 * for a current location fix behind a cancellable dialog. With that fix it builds a straight-line
 * track entry to _endPoi on a background thread and hands the entry to the listener. Worker
 * callbacks arrive off the UI thread and are re-posted through runOnUiThread to the Post* methods,
 * which dismiss the cancellable dialog before acting. Both phases share that one cancellable
 * dialog with this object as its Cancellable, so cancel() stops whichever worker is currently
 * held.
 */
package milator.view;

import android.content.DialogInterface;
import android.location.Location;

import milator.pois.Poi;
import milator.routeassist.CreateTrackEntryToWayPoint;
import milator.storage.TrackStore;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.GetCurrentLocation;
import milator.util.Cancellable;

public class GotoWayPointHelper implements 
CreateTrackEntryToWayPoint.CreateTrackEntryToWayPointListener,
CurrentLocationReceiver, 
Cancellable,
DialogInterface.OnClickListener {

	private ActivityWithBuiltInDialogs _activity;
	private Poi _endPoi;
	/**
	 * Held so cancel() can stop the location request; set back to null only when it is cancelled.
	 */
	GetCurrentLocation _locationGetter = null;
	private GotoWayPointHelperListener _listener;
	/**
	 * Assigned only after a location fix arrives, so during the location phase it is null and
	 * cancelCreateTrackEntry does nothing.
	 */
	private CreateTrackEntryToWayPoint _cte = null;

	public GotoWayPointHelper(ActivityWithBuiltInDialogs activity,
							  Poi endPoi,
							  GotoWayPointHelperListener listener) {
		_activity = activity;
		_endPoi = endPoi;
		_listener = listener;
	}

	public void execute() {
		startWithHelpMessage();
	}

	private void startWithHelpMessage() {
		_activity.prepareCustomInfoDialog("Goto WayPoint", 
				"This creates a straight route to the waypoint and turns on route assistance for this **straight line* route. If you wish to follow a different route, please plot it and use route assistance on it.",
				this,
				"Ok");
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}

	/**
	 * Called by the Ok button of the help dialog, because this object is passed as its click
	 * listener in startWithHelpMessage; a failed dismiss is ignored so the flow still moves on to
	 * the location request.
	 */
	public void onClick(DialogInterface dialog, int which) {
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		} catch (Exception ex) {

		}
		startGpsForCurrentLocation();
	}

	private void startGpsForCurrentLocation() {
		_activity.prepareCancellableDialog("Setting up Goto WayPoint", 
				"Waiting for current location.....", 
				this);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		// The getter receives this object as its CurrentLocationReceiver, so its result comes back
		// through updateLocation.
		_locationGetter = new GetCurrentLocation(this, _activity);		
		_locationGetter.execute();
	}

	private void cancelGetLocation() {
		if ( null != _locationGetter) {
			_locationGetter.cancel();
			_locationGetter = null;
		}
	}

	/**
	 * Each cancel sits in its own try so that an exception while stopping one worker does not skip
	 * stopping the other.
	 */
	public void cancel() {
		try {
			cancelGetLocation();
		} catch (Exception ex) {

		}

		try {
			cancelCreateTrackEntry();
		} catch(Exception ex) {

		}
	}

	/**
	 * Runs on the UI thread. When err is true it shows errStr in an info dialog; otherwise the
	 * entry goes to the listener only when both are non-null, so a null entry without an error
	 * ends the flow silently.
	 */
	public void PostTrackEntryToWayPointCreated(boolean err, String errStr, final TrackStore.TrackEntry te) {
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {

		}

		if (err == true) {
			String errmsg = "An error occurred creating route to way point. " + errStr;
			_activity.prepareInfoDialog("Error", 
					errmsg,
					null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		} else { 
			if (te != null && null != _listener) {
				_listener.routeToWayPoint(te);
			}
		}
	}

	/**
	 * Invoked from the _cte thread; dialogs and the listener must be touched on the UI thread, so
	 * the work is posted there.
	 */
	public void trackEntryToWayPointCreated(final boolean err, 
			final String errStr, 
			final TrackStore.TrackEntry trackEntry) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostTrackEntryToWayPointCreated(err, errStr, trackEntry);
			}
		});
	}

	private void cancelCreateTrackEntry() {
		if (null != _cte) {
			// _cte is left assigned after cancelling, unlike _locationGetter.
			_cte.cancel();
		}
	}

	/**
	 * A null loc means the fix failed, and the error text is appended to the message, e.g.
	 * "MyLocation Failed: " followed by error.
	 */
	public void PostUpdateLocation(Location loc, String error) {
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {

		}
		if (loc != null) {
			// create a new track entry.
			_activity.prepareCancellableDialog("Setting up Goto WayPoint", 
					"Preparing Route To Way Point.....", 
					this);
			_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			// Location gives doubles; they are narrowed to float because that is what
			// CreateTrackEntryToWayPoint is given.
			float lat = (float)loc.getLatitude();
			float lgt = (float)loc.getLongitude();

			_cte = new CreateTrackEntryToWayPoint(lat, lgt,_endPoi, this);
			Thread th = new Thread(_cte);
			th.start();

		} else {
			String errmsg = "MyLocation Failed: " + error;
			_activity.prepareInfoDialog("GPS Error.", 
					errmsg,
					null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
	}

	public void updateLocation(final Location loc, final String error) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostUpdateLocation(loc, error);

			}
		});
	}

	/**
	 * Left empty; only updateLocation moves this helper forward.
	 */
	public void locationUpdated(Location loc, boolean display) {

	}
	public interface GotoWayPointHelperListener {
		public void routeToWayPoint(TrackStore.TrackEntry te);
	}

}
