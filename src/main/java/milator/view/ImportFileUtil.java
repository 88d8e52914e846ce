/*
 * Imports GPX and KML route files from three sources: a file picked on the device, a file
 * downloaded from an http or https URL, or a content Uri copied to a temporary file. Every source
 * ends in importFile. importFile picks a parser by file type, runs it on a new thread behind a
 * cancellable dialog, and the parser reports back through fileImported. Callbacks from the
 * download and parse threads are re-posted to the UI thread before any dialog is touched. The
 * current downloader and parser are kept in fields so OnActivityPause can cancel them and remove
 * the cancellable dialog.
 */
package milator.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import milator.appirater.FeatureFlag;
import milator.mbglintf.HelloActivity;
import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.KmlParser;
import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;

public class ImportFileUtil implements FileImportListener, FileDownloader {

	/**
	 * These values are positions in IMPORT_CHOICES, which the choice dialog reports back through
	 * _choiceSelectedListener.
	 */
	private static final int IMPORT_FROM_FILE_MODE = 0;
	private static final int IMPORT_FROM_WEB_MODE = 1;
	private static String s_supportFileFmtMessage = "Only GPX and KML files are supported for import.";
	private static String[] IMPORT_CHOICES = 
	{ "Import from File", 
		"Import from Web" };

	/**
	 * Current download worker; cleared only by OnActivityPause.
	 */
	private AsynchronousFileDownloader _asfd;
	private ActivityWithBuiltInDialogs _activity;
	/**
	 * Parser currently running; it is the dialog's cancel target during import and is cancelled on
	 * pause.
	 */
	private Cancellable _cancellableFileImporter;

	public ImportFileUtil(ActivityWithBuiltInDialogs activity) {
		_activity = activity;
		_asfd = null;
		_cancellableFileImporter = null;
	}

	/**
	 * The cancellable dialog gets the downloader itself, so pressing cancel stops the download
	 * directly; the outcome arrives later through downloadFinished on the download thread.
	 */
	private void downloadUrlFromNetwork(String url, String tempFileToSave) {
		_asfd = new AsynchronousFileDownloader(this, url, tempFileToSave, null);
		_activity.prepareCancellableDialog("Downloading file", 
				"Downloading file.....", 
				_asfd);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		Thread th = new Thread(_asfd);
		th.start();
	}

	public void downloadFinished(final String path, final boolean error, final String errmsg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostDownloadFinished(path, error, errmsg);
			}
		});
	}

	/**
	 * On error the text is joined with no space, e.g. "Download error:" plus "timeout" gives
	 * "Download error:timeout". On success the saved path goes to importFile, which checks the
	 * format again.
	 */
	private void PostDownloadFinished(String path, boolean error, String errmsg) {

		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {

		}
		if (error == true) {
			String emsg = "Download error:";
			if ( null != errmsg) {
				emsg = emsg + errmsg;
			}
			_activity.prepareInfoDialog("Download error", emsg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}

		importFile(path);
	}

	/**
	 * Ok handler of the import-success dialog; it records a rating event for GPX import after
	 * closing the dialog.
	 */
	DialogInterface.OnClickListener _askForRating = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			} catch (Exception ex) {

			}
			_activity.significantEventForRating(FeatureFlag.GPX_IMPORT);
		}
	};

	/**
	 * Device-file path: the chosen file's absolute path goes straight to importFile, which rejects
	 * files that are not GPX or KML.
	 */
	FileDialogBuilder.FileSelectedListener _fileSelected = new FileDialogBuilder.FileSelectedListener() {
		public void selectedFile(File file) {
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.FILE_DIALOG);
			} catch (Exception ex) {

			}
			importFile(file.getAbsolutePath());
		}

		public void fileDialogError(String errmsg) {
			_activity.prepareInfoDialog("Error", errmsg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
	};

	public void fileImported(final boolean error, final String errmsg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostFileImport(error, errmsg);
			}
		});
	}

	/**
	 * Runs on the UI thread once the parser finishes. An empty errmsg is not appended, so the user
	 * sees just "Import failed:". Success shows a dialog whose Ok goes to _askForRating.
	 */
	private void PostFileImport(boolean error, String errmsg) {
		// dismiss
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {

		}
		if (error == true) {
			String emsg = "Import failed:";
			if ( null != errmsg && !errmsg.equals("")) {
				emsg = emsg + errmsg;
			}
			_activity.prepareInfoDialog("Import failed", emsg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		
		_activity.prepareInfoDialog("Import successful", "File imported successfully.", _askForRating);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}

	/**
	 * The GPX test comes first, so a path that both checks accept is parsed as GPX. Each parser is
	 * both the thread body and the cancel target. An unsupported path shows an error and starts no
	 * thread.
	 */
	public void importFile(String path) {
		Runnable runn = null;
		if (GpxParser.isGpxFile(path) == true) {
			GpxParser gp = new GpxParser(path, this);
			runn = gp;
			_cancellableFileImporter = gp;
		} else if (KmlParser.isKmlFile(path) == true) {
			KmlParser kp = new KmlParser(path, this);
			runn = kp;
			_cancellableFileImporter = kp;
		} else {
			giveUnsupportedFileFormatError();
			return;
		}

		// open a thread and go.
		_activity.prepareCancellableDialog("Importing file", 
				"Importing file.....", 
				_cancellableFileImporter);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);

		Thread th = new Thread(runn);
		th.start();
	}

	/**
	 * Returns null when DeviceContext reports no SD card, so callers must handle having no start
	 * directory.
	 */
	public static File getStartPathForFileImport() {
		File fp = null;
		boolean sdCardExists = DeviceContext.getSdCardExists();
		if (sdCardExists == false) {
		} else {
			// sd card exists... use sd card, else no start path.
			fp =  Environment.getExternalStorageDirectory();
		}

		return fp;
	}

	public void importFromDevice() {
		// Requires the activity to be a HelloActivity; with any other activity the cast throws
		// ClassCastException.
		final HelloActivity ha = (HelloActivity)_activity;
		ha.importGpxKmlFileAction();
	}

	/**
	 * Gives the same title and message as a Pair, for callers that build their own dialog, as
	 * importGpxKmlFromUri does.
	 */
	public static Pair getUnsupportedFileFormatError() {
		String msg = ImportFileUtil.s_supportFileFmtMessage;
		return new Pair("Unsupported file format", msg);
	}

	private void giveUnsupportedFileFormatError() {
		String msg = ImportFileUtil.s_supportFileFmtMessage;
		_activity.prepareInfoDialog("Unsupported file format", msg, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}


	public void importFromNetwork(String url) {
		if ( (null == url) || url.equals("") || (url.startsWith("http://") == false &&
				url.startsWith("https://") == false)) {
			_activity.prepareInfoDialog("URL error", 
					"URLs must begin with http:// or https://", 
					null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
		} catch (Exception ex) {

		}
		String tempFileToSave = "";
		try {
			// check if it is file format that we can import. GPX, KML.
			boolean supportedFile = KmlParser.isKmlFile(url) || GpxParser.isGpxFile(url);
			if (supportedFile == false) {
				giveUnsupportedFileFormatError();
				return;
			} 
			String fileName = "";
			boolean exitFlag = false;
			try {
				// baseName strips any directory part, e.g. "routes/a/track.gpx" becomes
				// "track.gpx"; an empty result counts as unsupported.
				fileName = baseName(FileUtil.getFileNameFromUrl(url));
			} catch (Exception ex) {
				exitFlag = true;
			}
			if (exitFlag == true || (null == fileName || fileName.equals(""))) {
				giveUnsupportedFileFormatError();
				return;				
			}

			// create a temp file from filename.
			tempFileToSave = RouteDb.getInstance().getTempUrlForNetworkImport(fileName);
			// delete this file if it already exists, so that a new fresh copy is retreived.
			FileUtil.deleteIOneFile(tempFileToSave);
		} catch (Exception ex) {

		}

		downloadUrlFromNetwork(url, tempFileToSave);
	}

	ActivityWithBuiltInDialogs.TextInputListener _httpUrlEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String url) {
			importFromNetwork(url);
		}
	};

	public void importFromWeb() {
		_activity.prepareTextInputDialog("Import from web", 
				"Please enter http url where the track/route file is located.", 
				"", 
				_httpUrlEnteredCallback,
				null);
		_activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
	}

	ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener = new ActivityWithBuiltInDialogs.ChoiceSelectedListener() {
		public void onSelected(int whichMenuOption) {
			importGpxKmlUsing(whichMenuOption);
		}
	};
	/**
	 * Any position other than the two modes is ignored after the choice dialog is dismissed.
	 */
	private void importGpxKmlUsing(final int whichOne) {
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.PICK_CHOICES_DIALOG);
		} catch (Exception ex) {

		}
		if (whichOne == IMPORT_FROM_FILE_MODE) {
			importFromDevice();
		} else if (whichOne == IMPORT_FROM_WEB_MODE) {
			importFromWeb();
		}
	}

	public void importGpxKml() {
		_activity.prepareChoicesDialog(IMPORT_CHOICES, 
				"Please select how you want to import file.", 
				_choiceSelectedListener, 
				null,
				0);
		_activity.showDialog(ActivityWithBuiltInDialogs.PICK_CHOICES_DIALOG);
	}

	/**
	 * Each worker is cancelled and nulled in its own try, so a failure stopping one still lets the
	 * other and the dialog removal run.
	 */
	public void OnActivityPause() {
		// If file import is in progress, cancel it
		try {
			if ( null != _asfd) {
				_asfd.cancel();
				_asfd = null;
			}
		} catch (Exception ex) {

		}

		try {
			if ( null != _cancellableFileImporter) {
				_cancellableFileImporter.cancel();
				_cancellableFileImporter = null;
			}
		} catch (Exception ex) {

		}

		try {
			_activity.removeManagedDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {

		}


	}



	/**
	 * checks if it gpx or kml file
	 */
	public static boolean isImportableFile(String path) {
		return GpxParser.isGpxFile(path) || KmlParser.isKmlFile(path);
	}

	/**
	 * Keeps the text after the last '/' or '\', e.g. "dir\x.kml" gives "x.kml"; with neither
	 * separator, idx is -1 and the whole name is returned.
	 */
	private static String baseName(String name) {
		if (null == name) {
			return null;
		}
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	/**
	 * Copies the Uri's content to a temporary file, then imports it. The name comes from the
	 * content resolver or else from the Uri path. It is reduced to its base name and its format is
	 * checked before any stream is opened, so unsupported content is never copied.
	 */
	public void importGpxKmlFromUri(Uri uri) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			ContentResolver crt = _activity.getContentResolver();
			String fileName = ImportFromEmailBase.getContentName(crt, uri);
			if (null == fileName) {
				String path = uri.getPath();
				if (null != path && !path.equals("")) {
					try {
						fileName = FileUtil.getFileNameFromUrl(path);
					} catch (Exception ex) {
						fileName = null;
					}
				}
				if (null == fileName) {
					_activity.prepareInfoDialog("Unable to access name", 
							"Unable to extract name of the file to import.", 
							null);
					_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
					return;						
				}
			}
			fileName = baseName(fileName);
			if (isImportableFile(fileName) == false) {
				Pair rv = ImportFileUtil.getUnsupportedFileFormatError();
				_activity.prepareInfoDialog((String)rv.first, (String)rv.second, null);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
				return;
			}

			is = crt.openInputStream(uri);

			// extract the file and save in output file.
			if (null == is) {
				_activity.prepareInfoDialog("InputStream not accessible.", 
						"InputStream from ContentResolver is not available.", 
						null);
				_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
				return;						
			}
			// write file.
			String outputFile = RouteDb.getInstance().getTempUrlForNetworkImport(fileName);
			fos = new FileOutputStream(outputFile);
			FileChannel fc = fos.getChannel();
			// Truncate (or create) the file
			fc.truncate(0L);

			// Copies in 256-byte chunks until read returns -1 at end of stream.
			byte[] buf = new byte[256];
			while (true) {
				int bytesRead = is.read(buf);
				if (-1 == bytesRead) {
					break;
				}
				fos.write(buf, 0, bytesRead);
			}

			Toast.makeText(_activity, 
					"File copied to." + outputFile, 
					Toast.LENGTH_SHORT)
					.show();

			// Import the new file!!
			importFile(outputFile);
		} catch (FileNotFoundException ftnf) {
			String msg = "File Not Found Error." + ftnf.toString();
			_activity.prepareInfoDialog("File Not Found", msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);

		} catch (Exception ex) {
			String msg = "Error:" + ex.toString();
			_activity.prepareInfoDialog("Error", msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		} finally {
			if ( null != is) {
				try {
					is.close();
				} catch (Exception ex) {

				}
			}	
			if ( null != fos ) {
				try {
					fos.close();
				} catch (Exception ex) {

				}
			}
		}
	}
}
