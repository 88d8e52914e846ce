package milator.network;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Vector;

import milator.util.Cancellable;

/**
 * Downloads one url into a local file and tells the listener, with the local path. A null
 * parameter list means GET, otherwise the parameters go as a POST form. A failed or cancelled
 * download leaves no file behind; nothing is reported once cancelled.
 */
public class AsynchronousFileDownloader implements Runnable, Cancellable {
	private FileDownloader _listener;
	private String _url;
	private String _destFile;
	private Vector _params;
	private volatile boolean _cancelled = false;
	private volatile HttpURLConnection _conn = null;

	public AsynchronousFileDownloader(FileDownloader listener, String url, String destFile, Vector postParams) {
		_listener = listener;
		_url = url;
		_destFile = destFile;
		_params = postParams;
	}

	public void run() {
		boolean err = false;
		String errStr = "";
		try {
			_conn = AsynchronousHttpUrlGetter.openConnection(_url, _params, _params != null);
			AsynchronousHttpUrlGetter.saveToFile(_conn.getInputStream(), _destFile);
		} catch (Exception e) {
			err = true;
			errStr = e.toString();
		} finally {
			HttpURLConnection c = _conn;
			_conn = null;
			if (c != null) {
				c.disconnect();
			}
		}
		if (err || _cancelled) {
			new File(_destFile).delete();
		}
		if (!_cancelled && _listener != null) {
			_listener.downloadFinished(_destFile, err, errStr);
		}
	}

	public void cancel() {
		_cancelled = true;
		HttpURLConnection c = _conn;
		if (c != null) {
			c.disconnect();
		}
	}
}
