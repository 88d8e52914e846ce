/*
 * Opens a station's data page through a VIEW intent. execute runs the key verification instead
 * when there is no station entry, or when key checking is on and no keys are stored. Otherwise it
 * builds the URL from the station type, the stored keys and a date range, and starts whatever
 * activity handles it. The activity's pause must call OnActivityPause so a running verification is
 * stopped and released.
 */
package milator.view;

import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.UrlUtil;

/**
 * Opens a station's tide/current data (today and the next two days) from the store's station
 * data page. The page needs the user's activation keys; without one, the key dialog comes first.
 */
public class LaunchStationDataActivityUtil {
	/**
	 * Two days in milliseconds: 2 * 24 * 3600 * 1000 = 172,800,000.
	 */
	private static final long DATA_SPAN_MS = 2L * 24 * 3600 * 1000;

	private ActivityWithBuiltInDialogs _activity;
	private StationEntry _entry;
	private KeyVerificationUtil _kvu = null;

	public LaunchStationDataActivityUtil(ActivityWithBuiltInDialogs activity, StationEntry entry) {
		_activity = activity;
		_entry = entry;
	}

	/** Asks for an activation key and verifies it. */
	public void registerAction() {
		// The verifier is kept in a field so OnActivityPause can stop it later.
		_kvu = new KeyVerificationUtil(_activity, null);
		_kvu.execute();
	}

	public void execute() {
		if (_entry == null) {
			registerAction();
			return;
		}
		Vector keys = MapDb.getInstance().getKeyList();
		if (AppType.getCheckForKeys() && (keys == null || keys.size() == 0)) {
			registerAction();
			return;
		}
		String url = getStationDataUrl(keys);
		try {
			_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
			// Any failure to start the intent, such as no app handling the URL, is shown in an
			// info dialog instead of being thrown.
			_activity.prepareInfoDialog("Error", "Unable to open the station data: " + ex.toString(), null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
	}

	private String getStationDataUrl(Vector keys) {
		RestUrls ru = RestUrls.getInstance();
		// Locale.US keeps the eight-digit yyyyMMdd output in ASCII digits whatever the device
		// language.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
		long now = System.currentTimeMillis();
		String begin = fmt.format(new Date(now));
		String end = fmt.format(new Date(now + DATA_SPAN_MS));
		String id = _entry.getStationId();
		String base;
		Vector params;
		// Type 1 uses the tidal current page and type 2 the current station page, which takes no
		// dates. Every other type falls through to the high/low tide page.
		if (_entry.getType() == 1) {
			base = ru.getTidalCurrentStationDataHttpUrlBase();
			params = ru.getTidalCurrentStationDataHttpUrlParameters(keys, id, begin, end, null);
		} else if (_entry.getType() == 2) {
			base = ru.getCurrentStationUrlBase();
			params = ru.getCurrentStationUrlParameters(keys, id, null);
		} else {
			base = ru.getHighLowTideStationDataHttpUrlBase();
			params = ru.getHighLowTideStationDataHttpUrlParameters(keys, id, begin, end, null);
		}
		// The parameters are URL-encoded and appended after "?".
		return base + "?" + UrlUtil.getUrlEncodedPostData(params);
	}

	public void OnActivityPause() {
		if (_kvu != null) {
			_kvu.OnActivityPause();
			_kvu = null;
		}
	}
}
