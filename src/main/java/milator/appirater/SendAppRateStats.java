package milator.appirater;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;

/**
 * Sends the rating statistics to the map store; the reply and any failure are ignored.
 */
public class SendAppRateStats implements Runnable, HttpUrlTextReceiver {
	private Vector _keyValues;

	public SendAppRateStats(Vector keyValues) {
		_keyValues = keyValues;
	}

	public void run() {
		try {
			AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(this);
			ahug.addUrl(null, RestUrls.getInstance().getSendAppRateStatsUrl(_keyValues));
			ahug.execute();
		} catch (Exception e) {
			// fire and forget
		}
	}

	public void setUrlText(Object tag, String url, String text, boolean errorReturned, String errorString) {
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errorString) {
	}
}
