/*
 * Runs one favourites operation against WeatherDb on a worker thread and reports it once to the
 * listener, on that same thread. Every op first loads the file; ops 1 and 2 then change the loaded
 * collection and save it, and any other value only loads.
 */
package milator.marineweather;

import milator.util.Cancellable;

/**
 * One favourite-station operation, run on a worker thread: 0 load, 1 add, 2 remove. The result
 * is the FavoriteStationCollection (after the change for 1 and 2).
 */
public class WeatherDbOper implements Runnable, Cancellable {
	public interface WeatherDbOperListener {
		void weatherDbOperResult(int op, boolean err, String mesg, Object result);
	}

	private int _op;
	private WeatherDbOperListener _listener;
	private StationEntry _entry = null;
	private volatile boolean _cancelled = false;

	public WeatherDbOper(int op, WeatherDbOperListener listener) {
		_op = op;
		_listener = listener;
	}

	public void setArgsAddStationAndSave(StationEntry entry) {
		_entry = entry;
	}

	public void setArgsRemoveStationAndSave(StationEntry entry) {
		_entry = entry;
	}

	public void cancel() {
		_cancelled = true;
	}

	public void run() {
		boolean err = false;
		String mesg = null;
		FavoriteStationCollection fsc = null;
		try {
			WeatherDb db = WeatherDb.getInstance();
			fsc = db.loadFavoriteStations();
			if (_op == 1) {
				fsc.addStation(_entry);
				db.saveFavoriteStations(fsc);
			} else if (_op == 2) {
				fsc.removeStation(_entry);
				db.saveFavoriteStations(fsc);
			}
		} catch (Exception ex) {
			// If the load failed fsc stays null; if only the save failed, the changed collection
			// is still reported, with err set.
			err = true;
			mesg = ex.getMessage();
		}
		// Cancelling only silences this report; the file may already have been saved.
		if (!_cancelled && _listener != null)
			_listener.weatherDbOperResult(_op, err, mesg, fsc);
	}
}
