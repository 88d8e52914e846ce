package milator.subscriptions;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;

/**
 * Asks the map store for the subscriptions held by this device's keys and orders, and replaces
 * the stored list with the reply (a list of <subscr/> elements). A failed request or a reply that
 * does not parse leaves the stored list as it was. Nothing is written once cancelled.
 */
class PopulateSubscrDbOverNetwork implements Runnable, Cancellable, HttpUrlTextReceiver {
	private Context _context;
	private AsynchronousHttpUrlGetter _ahug = null;
	private volatile boolean _cancelled = false;

	PopulateSubscrDbOverNetwork(Context context, Object listener) {
		_context = context;
	}

	public void run() {
		try {
			GetOrdersString gos = new GetOrdersString();
			gos.execute(_context);
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			RestUrls rs = RestUrls.getInstance();
			Vector params = rs.getPurchasedSubsHttpUrlParameters("", MapDb.getInstance().getKeyList(),
				prefs.getUseSizeParam(), prefs.getSizeValue(), null, AppType.getPackageName(),
				gos.getOrdersString(), AppType.getInAppBillingNeeded(), false);
			_ahug = new AsynchronousHttpUrlGetter(this);
			_ahug.addPostUrl(null, rs.getPurchasedSubsHttpUrlBase(), params);
			if (!_cancelled) {
				_ahug.execute();
			}
		} catch (Exception e) {
			// the stored list stays as it was
		}
	}

	public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString) {
		if (!errorReturned && !_cancelled) {
			((SubscrDbImpl) SubscrDb.getInstance()).overwriteSubscriptionDb(text);
		}
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errorString) {
	}

	public void cancel() {
		_cancelled = true;
		if (_ahug != null) {
			_ahug.cancel();
		}
	}
}
