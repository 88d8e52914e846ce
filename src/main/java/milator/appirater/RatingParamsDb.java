package milator.appirater;

import android.app.Activity;
import android.content.Context;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

/**
 * The thresholds and texts of the rating prompt: built-in defaults and localized texts, overridden
 * by the parameters last fetched from the map store and kept in the rating params file. Day counts
 * are returned as long so that turning them into milliseconds cannot overflow.
 */
public class RatingParamsDb implements HttpUrlTextReceiver {
	private static RatingParamsDb s_instance = null;
	private Context _context;
	private ConfigurableParams _params;

	public static synchronized RatingParamsDb getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new RatingParamsDb(context.getApplicationContext());
		}
		return s_instance;
	}

	private RatingParamsDb(Context context) {
		_context = context;
		_params = new ConfigurableParams();
		_params.setLocaleSpecificAlertDialogMessages(context);
		try {
			String fileUrl = TrackStorePreferences.getInstance().getRatingParamsDbFileUrl();
			if (FileUtil.exists(fileUrl)) {
				_params.parseFromString(FileUtil.readStringFromFile(fileUrl));
			}
		} catch (Exception e) {
			// defaults stay
		}
	}

	/**
	 * Fetches the parameters on a new thread; a reply that parses replaces them and is saved.
	 */
	public void refreshParams(Activity activity) {
		final AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(this);
		ahug.addUrl(null, RestUrls.getInstance().getRatingParamsHttpUrl(RaterStats.getPreCreatedKeyValueArray()));
		new Thread(ahug).start();
	}

	public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString) {
		if (errorReturned) {
			return;
		}
		ConfigurableParams p = new ConfigurableParams();
		p.setLocaleSpecificAlertDialogMessages(_context);
		if (p.parseFromString(text)) {
			_params = p;
			try {
				FileUtil.writeStringToFile(TrackStorePreferences.getInstance().getRatingParamsDbFileUrl(), p.toString(false));
			} catch (Exception e) {
				// kept in memory only
			}
		}
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errorString) {
	}

	public String APPIRATER_MESSAGE_TITLE() {
		return _params._alertTitle;
	}

	public String APPIRATER_MESSAGE() {
		return _params._alertMessage;
	}

	public String APPIRATER_RATE_BUTTON() {
		return _params._rateButtonText;
	}

	public String APPIRATER_RATE_LATER() {
		return _params._rateCancelButtonText;
	}

	public long DAYS_UNTIL_PROMPT() {
		return _params._daysTillPrompt;
	}

	public int USES_UNTIL_PROMPT() {
		return _params._numTimesMapAppearsBeforePrompt;
	}

	public int SIG_EVENTS_UNTIL_PROMPT() {
		return _params._sigEventsTillPrompt;
	}

	public int MAX_NUM_REMINDERS() {
		return _params._maxNumReminders;
	}

	public int MINIMUM_NUMBER_OF_DOWNLOADED_MAPS() {
		return _params._minimumNumDownloads;
	}

	public long TIME_BEFORE_REMINDING() {
		return _params._daysBeforeReminding;
	}
}
