package milator.network;

import java.io.File;
import java.net.HttpURLConnection;

import milator.util.Cancellable;

/**
 * Downloads one zip and extracts it into a folder, then tells the listener. Subclasses set the
 * two urls and may prepare the folder in preDownload; false from it ends the run with an error.
 * The downloaded zip is removed afterwards. Nothing is reported once cancelled.
 */
public class DownloadAndUnzipWorker implements Runnable, Cancellable {
	private DownloadAndUnzipListener _listener;
	private String _httpUrl = null;
	private String _unzipDirUrl = null;
	private volatile boolean _cancelled = false;
	private volatile HttpURLConnection _conn = null;
	private FileUnzipper _fuz = null;

	public DownloadAndUnzipWorker(DownloadAndUnzipListener listener) {
		_listener = listener;
	}

	protected void setHttpAndUnzipUrls(String httpUrl, String unzipDirUrl) {
		_httpUrl = httpUrl;
		_unzipDirUrl = unzipDirUrl;
	}

	protected boolean preDownload() {
		return true;
	}

	public void run() {
		boolean err = false;
		String errStr = "";
		File zip = null;
		try {
			if (!preDownload()) {
				throw new Exception("Unable to prepare " + _unzipDirUrl);
			}
			zip = File.createTempFile("dlunzip", ".zip");
			_conn = AsynchronousHttpUrlGetter.openConnection(_httpUrl, null, false);
			AsynchronousHttpUrlGetter.saveToFile(_conn.getInputStream(), zip.getPath());
			if (!_cancelled) {
				_fuz = new FileUnzipper(null);
				_fuz.addFileToUnzip(zip.getPath(), _unzipDirUrl);
				_fuz.execute();
				if (_fuz.getErrorFlag()) {
					err = true;
					errStr = _fuz.getErrorMessage();
				}
			}
		} catch (Exception e) {
			err = true;
			errStr = e.toString();
		} finally {
			HttpURLConnection c = _conn;
			_conn = null;
			if (c != null) {
				c.disconnect();
			}
			if (zip != null) {
				zip.delete();
			}
		}
		if (!_cancelled && _listener != null) {
			_listener.downloadAndUnzipFinished(_httpUrl, err, errStr);
		}
	}

	public void cancel() {
		_cancelled = true;
		HttpURLConnection c = _conn;
		if (c != null) {
			c.disconnect();
		}
		if (_fuz != null) {
			_fuz.cancel();
		}
	}
}
