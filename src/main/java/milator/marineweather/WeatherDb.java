/*
 * Reads and writes the favourite station list as UTF-8 text, one StationEntry.toLine line per
 * station, in a fixed file under the device's top directory. One lazily made instance serves all
 * callers, and its methods synchronize on it, so a load and a save from different threads never
 * interleave. A missing file counts as an empty list.
 */
package milator.marineweather;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

import milator.storage.DeviceContext;

/**
 * Stores the favourite stations in a text file (one StationEntry line each) in the app's top
 * directory.
 */
public class WeatherDb {
	private static final String FAVORITES_FILE = "favstations.txt";
	private static WeatherDb _instance = null;

	private WeatherDb() {
	}

	public static synchronized WeatherDb getInstance() {
		if (_instance == null)
			_instance = new WeatherDb();
		return _instance;
	}

	private File getFavoritesFile() {
		return new File(DeviceContext.getTopDirectory(), FAVORITES_FILE);
	}

	public synchronized boolean hasFavoriteStations() {
		try {
			return loadFavoriteStations().getStationV().size() > 0;
		} catch (IOException ex) {
			return false;
		}
	}

	/** The saved favourites; an empty collection if none were saved. */
	public synchronized FavoriteStationCollection loadFavoriteStations() throws IOException {
		FavoriteStationCollection fsc = new FavoriteStationCollection();
		File f = getFavoritesFile();
		if (!f.exists())
			return fsc;
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			// Blank lines are skipped, and addStation drops any later line with the same type and
			// id.
			while ((line = br.readLine()) != null) {
				if (line.length() > 0)
					fsc.addStation(StationEntry.fromLine(line));
			}
		} catch (RuntimeException ex) {
			// A malformed line makes fromLine throw an unchecked exception, which becomes an
			// IOException so callers handle one kind of failure.
			throw new IOException("Invalid favorites file: " + ex.getMessage());
		} finally {
			br.close();
		}
		return fsc;
	}

	public synchronized void saveFavoriteStations(FavoriteStationCollection fsc) throws IOException {
		File f = getFavoritesFile();
		// The stream is opened without append, so the file is rewritten to hold exactly the given
		// collection.
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		try {
			for (Enumeration e = fsc.getStationV().elements(); e.hasMoreElements();)
				w.write(((StationEntry) e.nextElement()).toLine() + "\n");
		} finally {
			w.close();
		}
	}
}
