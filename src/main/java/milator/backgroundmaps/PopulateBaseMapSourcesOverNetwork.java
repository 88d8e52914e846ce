/*
 * Fetches the source list once on the calling thread through execute, then passes the getter's
 * text, or an unforeseen error as null text with the error flag set, to the listener. The volatile
 * flag lets cancel, called from another thread, stop all delivery; cancel also cancels the getter
 * once it exists.
 */
package milator.backgroundmaps;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;

/**
 * Fetches the list of background map sources offered by the map store and hands its text to the
 * listener. Nothing is reported once cancelled.
 */
class PopulateBaseMapSourcesOverNetwork implements Runnable, Cancellable, HttpUrlTextReceiver {
	public interface PopulateBaseMapSourcesOverNetworkListener {
		public void availableSourcesAsText(String text, boolean error, String errStr);
	}

	private PopulateBaseMapSourcesOverNetworkListener _listener;
	private AsynchronousHttpUrlGetter _ahug = null;
	private volatile boolean _cancelled = false;

	PopulateBaseMapSourcesOverNetwork(PopulateBaseMapSourcesOverNetworkListener listener) {
		_listener = listener;
	}

	public void run() {
		_ahug = new AsynchronousHttpUrlGetter(this);
		_ahug.addUrl(null, RestUrls.getInstance().getAvailableBaseMapSourcesUrl());
		// A cancel that arrives before _ahug is set cannot reach the getter, so this check skips
		// the fetch.
		if (!_cancelled) {
			_ahug.execute();
		}
	}

	public void setUrlText(Object tag, String url, String text, boolean error, String errStr) {
		if (!_cancelled) {
			_listener.availableSourcesAsText(text, error, errStr);
		}
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String errStr) {
		if (!_cancelled) {
			_listener.availableSourcesAsText(null, true, errStr);
		}
	}

	public void cancel() {
		_cancelled = true;
		if (_ahug != null) {
			_ahug.cancel();
		}
	}
}
