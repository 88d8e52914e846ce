package milator.marineweather;

import java.util.Vector;

/**
 * The user's favourite stations, in the order they were added.
 */
public class FavoriteStationCollection {
	private Vector _stationV = new Vector();

	public Vector getStationV() {
		return _stationV;
	}

	/** Adds the station unless one with the same type and id is already there. */
	public boolean addStation(StationEntry entry) {
		if (indexOf(entry) >= 0)
			return false;
		_stationV.addElement(entry);
		return true;
	}

	public boolean removeStation(StationEntry entry) {
		int idx = indexOf(entry);
		if (idx < 0)
			return false;
		_stationV.removeElementAt(idx);
		return true;
	}

	private int indexOf(StationEntry entry) {
		for (int i = 0; i < _stationV.size(); i++) {
			StationEntry e = (StationEntry) _stationV.elementAt(i);
			if (e.getType() == entry.getType() && e.getStationId().equals(entry.getStationId()))
				return i;
		}
		return -1;
	}
}
