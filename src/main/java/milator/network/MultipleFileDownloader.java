package milator.network;

import java.net.HttpURLConnection;
import java.util.Vector;

import milator.util.Cancellable;

/**
 * Downloads the queued url/file pairs in order, in the calling thread: execute() returns after
 * the last callback. A null parameter list means GET, otherwise a POST form. The first failure is
 * reported through downloadFinished and ends the run without allFilesDownloaded. Nothing is
 * reported once cancelled.
 */
public class MultipleFileDownloader implements Cancellable {
	private MultipleFileDownloaderReceiver _receiver;
	private Vector _urls = new Vector();
	private Vector _files = new Vector();
	private Vector _params = new Vector();
	private volatile boolean _cancelled = false;
	private volatile HttpURLConnection _conn = null;

	public MultipleFileDownloader(MultipleFileDownloaderReceiver receiver) {
		_receiver = receiver;
	}

	public void addUrlFilePair(String url, String file, Vector params) {
		_urls.addElement(url);
		_files.addElement(file);
		_params.addElement(params);
	}

	public void execute() {
		for (int i = 0; i < _urls.size(); i++) {
			if (_cancelled) {
				return;
			}
			String url = (String) _urls.elementAt(i);
			Vector params = (Vector) _params.elementAt(i);
			_receiver.downloadStarting(url);
			boolean err = false;
			String errStr = "";
			try {
				_conn = AsynchronousHttpUrlGetter.openConnection(url, params, params != null);
				AsynchronousHttpUrlGetter.saveToFile(_conn.getInputStream(), (String) _files.elementAt(i));
			} catch (Exception e) {
				err = true;
				errStr = "Error downloading " + url + " " + e.toString();
			} finally {
				HttpURLConnection c = _conn;
				_conn = null;
				if (c != null) {
					c.disconnect();
				}
			}
			if (_cancelled) {
				return;
			}
			_receiver.downloadFinished(url, err, errStr);
			if (err) {
				return;
			}
		}
		if (!_cancelled) {
			_receiver.allFilesDownloaded();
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
