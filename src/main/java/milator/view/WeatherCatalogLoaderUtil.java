/*
 * execute shows the cancellable dialog and then takes one of two paths. If the saved zip already
 * exists, it is parsed on a new thread. If not, the zip is downloaded to a ".tmp" file by an
 * AsynchronousFileDownloader that runs on its own thread, with this object as its FileDownloader.
 * downloadFinished moves the temporary file into place, parses it on the calling worker thread,
 * and posts postLoad to the UI thread, which closes the dialog and informs the listener.
 * _cancelled is written by cancel on the UI thread and read on the worker thread, which is why it
 * is volatile. Once it is set, postLoad neither closes the dialog nor calls the listener.
 */
package milator.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import milator.marineweather.StationEntry;
import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.storage.RestUrls;
import milator.util.Cancellable;

/**
 * Loads a station catalog (one country, one catalog type) behind the cancellable progress dialog.
 * The catalog zip is downloaded from the store once and kept; each text file in it holds one
 * station per line: "stationId,latitude,longitude,name". The listener gets the stations and 0, or
 * null and 1 on an error (an error dialog is shown).
 */
public class WeatherCatalogLoaderUtil implements FileDownloader, Cancellable {
	public interface WeatherCatalogLoaderUtilListner {
		void fileLoaded(Vector stations, int result);
	}

	private int _countryCode;
	private int _catalogType;
	private String _key;
	private ActivityWithBuiltInDialogs _activity;
	private WeatherCatalogLoaderUtilListner _listener;
	private AsynchronousFileDownloader _downloader = null;
	private volatile boolean _cancelled = false;

	public WeatherCatalogLoaderUtil(int countryCode, int catalogType, String key,
			ActivityWithBuiltInDialogs activity, WeatherCatalogLoaderUtilListner listener) {
		_countryCode = countryCode;
		_catalogType = catalogType;
		_key = key;
		_activity = activity;
		_listener = listener;
	}

	/**
	 * There is one file per country and catalog type under the app's "weather" folder. Example:
	 * country 2, type 1 gives stations_2_1.zip.
	 */
	private File getCatalogFile() {
		File dir = new File(_activity.getFilesDir(), "weather");
		dir.mkdirs();
		return new File(dir, "stations_" + _countryCode + "_" + _catalogType + ".zip");
	}

	public void execute() {
		_activity.prepareCancellableDialog("Loading stations", "Loading the station list.....", this);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		final File f = getCatalogFile();
		// A saved catalog skips the network but is still parsed off the UI thread. Its path
		// already equals the final file, so no rename happens.
		if (f.exists()) {
			new Thread(new Runnable() {
				public void run() {
					downloadFinished(f.getAbsolutePath(), false, null);
				}
			}).start();
			return;
		}
		String url = RestUrls.getInstance().getWeatherCatalogHttpUrl(_countryCode, _catalogType);
		// Downloading to ".tmp" keeps a partial download from ever looking like the saved catalog,
		// because only a finished download is renamed into place.
		File tmp = new File(f.getAbsolutePath() + ".tmp");
		_downloader = new AsynchronousFileDownloader(this, url, tmp.getAbsolutePath(), null);
		new Thread(_downloader).start();
	}

	/** Called on a worker thread: parses the catalog there, then reports on the UI thread. */
	public void downloadFinished(String path, boolean error, String errmsg) {
		Vector stations = null;
		String msg = errmsg;
		// After an error or a cancel, stations stays null and msg keeps the downloader's message.
		if (!error && !_cancelled) {
			try {
				File f = getCatalogFile();
				if (!path.equals(f.getAbsolutePath()))
					new File(path).renameTo(f);
				stations = parseCatalog(f);
			} catch (Exception ex) {
				// Any parse failure deletes the saved catalog, so the next execute downloads it
				// again rather than rereading the same file.
				getCatalogFile().delete();
				msg = ex.toString();
			}
		}
		final Vector result = stations;
		final String errText = msg;
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				postLoad(result, errText);
			}
		});
	}

	private Vector parseCatalog(File f) throws Exception {
		Vector v = new Vector();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory())
					continue;
				// The reader wraps zis directly, so readLine hits the end at the close of the
				// current entry and getNextEntry moves on. The reader is never closed per entry,
				// because that would close the zip stream, which the finally block closes once.
				BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					// A limit of 4 keeps commas inside the name: "A1,41.5,-71.3,Bay, North" gives
					// the name "Bay, North". Lines with fewer than four fields are skipped, but a
					// bad number throws and fails the whole load.
					String[] t = line.split(",", 4);
					if (t.length < 4)
						continue;
					v.addElement(new StationEntry(t[0].trim(), t[3].trim(), _catalogType,
							Float.parseFloat(t[1].trim()), Float.parseFloat(t[2].trim())));
				}
			}
		} finally {
			zis.close();
		}
		return v;
	}

	private void postLoad(Vector stations, String errmsg) {
		// This runs on the UI thread, so clearing the downloader here does not race with cancel.
		_downloader = null;
		if (_cancelled)
			return;
		try {
			// Closing a dialog that is not showing can throw, and that is ignored.
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {
		}
		if (stations == null) {
			_activity.prepareInfoDialog("Error", "Unable to load the station list." + (errmsg != null ? " " + errmsg : ""), null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
		if (_listener != null)
			_listener.fileLoaded(stations, stations == null ? 1 : 0);
	}

	public void cancel() {
		// The flag is set before the download is stopped, so a worker that finishes at that moment
		// drops its result.
		_cancelled = true;
		if (_downloader != null)
			_downloader.cancel();
	}

	public void OnActivityPause() {
		cancel();
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {
		}
	}
}
