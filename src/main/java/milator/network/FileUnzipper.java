package milator.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import milator.util.Cancellable;

/**
 * Extracts the queued zip files into their folders, in the calling thread, creating sub-folders
 * as needed. An entry whose path would leave its folder is an error. The first error stops the
 * run; getErrorFlag and getErrorMessage tell it afterwards.
 */
public class FileUnzipper implements Cancellable {
	private FileUnzipperWatcher _watcher;
	private Vector _zips = new Vector();
	private Vector _destDirs = new Vector();
	private boolean _error = false;
	private String _errorMessage = "";
	private volatile boolean _cancelled = false;

	public FileUnzipper(FileUnzipperWatcher watcher) {
		_watcher = watcher;
	}

	public void addFileToUnzip(String zipFile, String destDir) {
		_zips.addElement(zipFile);
		_destDirs.addElement(destDir);
	}

	public void execute() {
		try {
			for (int i = 0; i < _zips.size() && !_cancelled; i++) {
				unzip((String) _zips.elementAt(i), (String) _destDirs.elementAt(i));
			}
			if (_cancelled) {
				_error = true;
				_errorMessage = "Unzipping cancelled.";
			}
		} catch (Exception e) {
			_error = true;
			_errorMessage = "Error unzipping " + e.toString();
		}
		if (_watcher != null) {
			_watcher.unzippingFinished(_error, _errorMessage);
		}
	}

	private void unzip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		String destPath = dest.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				if (_cancelled) {
					return;
				}
				File out = new File(dest, entry.getName());
				if (!out.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("Bad zip entry " + entry.getName());
				}
				if (_watcher != null) {
					_watcher.unzippingEntry(entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = zis.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	public boolean getErrorFlag() {
		return _error;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public void cancel() {
		_cancelled = true;
	}
}
