package milator.view;

import java.util.Vector;

/**
 * Holds the stations that the station list hands to the map screen ("View On Map").
 */
public class StationsToShowOnMap {
	private static StationsToShowOnMap _instance = null;
	private Vector _stationV = null;

	private StationsToShowOnMap() {
	}

	public static synchronized StationsToShowOnMap getInstance() {
		if (_instance == null)
			_instance = new StationsToShowOnMap();
		return _instance;
	}

	public synchronized void setStationV(Vector stationV) {
		_stationV = stationV;
	}

	public synchronized Vector getStationV() {
		return _stationV;
	}
}
