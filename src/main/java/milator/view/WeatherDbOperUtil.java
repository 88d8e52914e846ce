package milator.view;

import java.util.Vector;

import milator.marineweather.FavoriteStationCollection;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.marineweather.WeatherDbOper;

/**
 * This is a class that is use by activities that
 * act as controllers for the view to do the database
 * interaction. To make it more easy on the db 
 * interaction, we use the WeatherDbOper to make
 * the calls and get the results and this class 
 * runs within the activity as a utility to handle 
 * the operations
 */
class WeatherDbOperUtil implements WeatherDbOper.WeatherDbOperListener {
	/**
	 * Operator codes are 0 load, 1 add and 2 remove. Dialog id 0 is the cancellable progress
	 * dialog and id 1 the info dialog.
	 */
	private ActivityWithBuiltInDialogs _activity;
	volatile boolean _cancelled;
	WeatherDbOperUtilListener _listener;
	WeatherDbOper _curroper;
	
	public interface WeatherDbOperUtilListener {
		/**
		 * Make the callback with vector of results
		 * @param resultV a vector of results
		 */
		public void listOfResults(Vector resultV, int operator);
	}

	WeatherDbOperUtil(ActivityWithBuiltInDialogs activity, WeatherDbOperUtilListener listener) {
		_activity = activity;
		_listener = listener;
		_cancelled = false;
		_curroper = null;
	}
	
	public void OnActivityPause() {
		try {
			// Set first so results arriving after a pause are dropped in emitCallback. It is only
			// cleared in the constructor, so after a pause this instance emits no further results.
			_cancelled = true;
			if(_curroper != null) {
				_curroper.cancel();
				_curroper = null;
			}
		} catch(Exception e) {
			
		}
	}
	
	private void emitCallback(Vector resultV, int op) {
		if(_cancelled == true) {
			return;
		}
		if(_listener != null) {
			_listener.listOfResults(resultV, op);
		}
	}

	/**
	 * The progress dialog is shown before the worker thread starts, so PostDbOperResult always has
	 * a dialog to dismiss.
	 */
	private void runInBackground(WeatherDbOper oper, String runMesg) {
		_curroper = oper;
		_activity.prepareCancellableDialog("Running operation", runMesg, oper);
		// cancellable progress dialog
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		new Thread(oper).start();
	}
	
	public void showFavoriteStations() {
		boolean hasFavorites = WeatherDb.getInstance().hasFavoriteStations();

		// With no favorites an info dialog is shown directly and no background operation runs.
		if(hasFavorites == false) {
			String errStr = "You have not added any favorites.";
			_activity.prepareInfoDialog("Info", errStr, null);		
			// info message dialog
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);		
			return;
		}
		
		// operation 0: load favorite stations
		WeatherDbOper weatherOper = new WeatherDbOper(0, this);
		runInBackground(weatherOper, "Loading .....");
	}
	
	public void addFavoriteStation(StationEntry entryToAdd) {
		// operation 1: add to favorite stations
		WeatherDbOper weatherOper = new WeatherDbOper(1, this);
		weatherOper.setArgsAddStationAndSave(entryToAdd);
		runInBackground(weatherOper, "Saving .....");
	}

	public void removeFavoriteStation(StationEntry entryToRemove) {
		// operation 2: remove from favorite stations
		WeatherDbOper weatherOper = new WeatherDbOper(2, this);
		weatherOper.setArgsRemoveStationAndSave(entryToRemove);
		runInBackground(weatherOper, "Deleting.....");
	}
	
	
	/** Posts the result to the UI thread as this
	 *  callback might be initiated from a non-UI
	 *  thread.
	 */
	public void weatherDbOperResult(final int operator, final boolean err, 
										final String mesg, final Object result) {
		// The listener and dialogs must be touched on the UI thread; this callback arrives from
		// the worker thread.
		_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	PostDbOperResult(operator, err, mesg, result);
	        }
		});
	}
	
	private void PostDbOperResult(int operator, boolean err, String mesg, Object result) {
		try {
			// Dismissal can throw if the dialog is no longer showing, for example after a pause,
			// so the error is ignored.
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch(Exception e) {
			
		}
		
		if(err == true) {
			String errStr = "";
			if(operator == 0) {
				errStr = "Error loading favorites:";
			} else if(operator == 1) {
				errStr = "Error adding to favorites:";
			} else if(operator == 2) {
				errStr = "Error removing from favorites:";
			}
			if(mesg != null) {
				errStr += mesg;
			}
			_activity.prepareInfoDialog("Error", errStr, null);		
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		} else {
			if(operator == 0) {
				// load operation results
		    	FavoriteStationCollection collection = (FavoriteStationCollection) result;
		    	Vector stationV = collection.getStationV();
		    	// A load emits the list only when it is non-null. An add emits nothing and just
		    	// reports success.
		    	if(stationV != null) {
		    		emitCallback(stationV, 0);
		    	}
			} else if(operator == 1) {
				// successfully added 
				_activity.prepareInfoDialog("Success", "Add to favorites successfull.", 
																	null);		
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			} else if(operator == 2) {
				// results are internal updated list
				if(result != null) {
			    	FavoriteStationCollection collection = (FavoriteStationCollection) result;
			    	emitCallback(collection.getStationV(), 2);
				}
				_activity.prepareInfoDialog("Success", "Remove from favorites successfull.", 
																	  null);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			}
		}
	}
}
