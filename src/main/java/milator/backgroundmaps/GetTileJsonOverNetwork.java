/*
 * Downloads one TileJSON document for a basemap source key and reports it to a listener. run or
 * execute queues the single URL on an AsynchronousHttpUrlGetter, whose setUrlText and
 * unforeSeenException callbacks both lead into issueCallback. There the text must parse as a JSON
 * object or array, and it is saved through the shared BaseMapSources before the listener receives
 * the text, error state and key.
 */
package milator.backgroundmaps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.util.Cancellable;

class GetTileJsonOverNetwork implements HttpUrlTextReceiver, Runnable, Cancellable
{
	private AsynchronousHttpUrlGetter _ahug = null;
	private GetTileJsonOverNetworkListener _listener;
	private String _url;
	private String _basemapSourceKey;
	private String _text;
	/**
	 * Volatile so a cancel from another thread is seen on the callback path; once it is set, no
	 * save or listener call happens.
	 */
	private volatile boolean _cancelled;
	private boolean _err;
	private String _errStr;
	public interface GetTileJsonOverNetworkListener
	{
		public void availableJsonAsText(String text, boolean error, String errStr, String basemapSourceKey);
	}
	
	GetTileJsonOverNetwork(GetTileJsonOverNetworkListener listener, String url, String basemapSourceKey)
	{
		_ahug = null;
		
		_listener = listener;
		_url = url;
		_basemapSourceKey = basemapSourceKey;
		_text = "";
		_cancelled = false;
		_err = false;
		_errStr = "";
	}

	@Override
	public void cancel() {
		_cancelled = true;
		if (_ahug != null) {
			try {
				_ahug.cancel();
			} catch(Exception ignore) {
				
			}
		}
	}
	private boolean getCancelled()
	{
		return _cancelled;
	}
	
	private static boolean isJSONValid(String jsonStr) {
		try {
			// An object is tried first, then an array; e.g. [1] fails as an object but passes as
			// an array.
			new JSONObject(jsonStr);
		} catch(JSONException ex) {
			try {
				new JSONArray(jsonStr);
			} catch(JSONException ex1) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	private void issueCallback() {
		if (_listener != null && !getCancelled()) {
			// A transport error keeps its own message; only successfully fetched text is checked
			// as JSON.
			if (!_err && !isJSONValid(_text)) {
				_err = true;
				_errStr = "Tile Json is invalid.";
			}
			if (!_err) {
				try {
					//Save the TileJson before passing it on to the app
					BaseMapSources.getInstance().saveJsonForBasemapSource(_text, _basemapSourceKey);
				}
				catch(Exception e) {
					_err = true;
					_errStr = e.toString();
				}
			}
			// The listener hears both success and failure, each tagged with the source key.
			_listener.availableJsonAsText(_text, _err, _errStr, _basemapSourceKey);
		}
	}
	
	@Override
	public void setUrlText(Object requestObj, String url, String text, boolean err, String errStr) {
		_text = text;
		_err = err;
		_errStr = errStr;
		issueCallback();
	}
	
	@Override
	public void unforeSeenException(String errStr) {
		_err = true;
		_errStr = errStr;
		issueCallback();
	}

	
	@Override
	//only one url is fetched, its result is handled in setUrlText
	public void allUrlsFetched() {
		
	}

	public void execute()
	{
		try {
			_ahug = new AsynchronousHttpUrlGetter(this);
			//_url is the complete url
			_ahug.addUrl(null, _url);
			_ahug.execute();
		} catch(Exception e) {
			// Setup failures are reported through the same callback as network errors.
			_err = true;
			_errStr = e.toString();
			issueCallback();
		}
	}
	@Override
	public void run() {
		execute();
	}
}
