package milator.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.CancellableTrackExporter;
import milator.storage.TrackStorePreferences;
import milator.util.UrlUtil;

/**
 * Exports tracks, routes or waypoints behind the cancellable progress dialog, then hands the GPX
 * files to a share intent (addressed to the settings' e-mail when sent via e-mail), or reports
 * where they were saved when the settings export to file. Sharing needs the e-mail address of the
 * settings; a missing one is asked for first: the info dialog's button goes to the listener, which opens the settings.
 */
public class CancellableTrackExporterUtil implements CancellableTrackExporter.TrackExporterListener {
	public interface CancellableTrackExporterUtilListener extends DialogInterface.OnClickListener {
		void exportOperationDone(int operationType);
	}

	private ActivityWithBuiltInDialogs _activity;
	private CancellableTrackExporterUtilListener _listener;
	private CancellableTrackExporter _exporter = null;
	private boolean _exportViaEmail;
	private int _exportOperType;

	public CancellableTrackExporterUtil(ActivityWithBuiltInDialogs activity, CancellableTrackExporterUtilListener listener) {
		_activity = activity;
		_listener = listener;
	}

	/** True while this util has an export running. */
	public boolean OnActivityResume() {
		return _exporter != null;
	}

	public void OnActivityPause() {
		if (_exporter != null) {
			_exporter.cancel();
			_exporter = null;
			try {
				_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
			} catch (Exception ex) {
			}
		}
	}

	/** True when the export must wait for settings: no valid e-mail address to share to. */
	public boolean shouldSaveExportActionArgs(CancellableTrackExporter cte) {
		return cte != null && isEmailMissing(cte);
	}

	private boolean isEmailMissing(CancellableTrackExporter cte) {
		if (TrackStorePreferences.getInstance().getExportToFile())
			return false;
		String email = cte.getEmailAddress();
		return email == null || email.trim().length() == 0 || !UrlUtil.isValidEmailAddress(email.trim());
	}

	/**
	 * @param exportOperType -1 share from a menu; 0 after saving a route, 1 after recording and 2
	 *            after adding a waypoint, which ask first
	 */
	public void exportSelectedTracksAction(final CancellableTrackExporter cte, boolean exportViaEmail, final int exportOperType) {
		_exportViaEmail = exportViaEmail;
		_exportOperType = exportOperType;
		if (cte == null) {
			_activity.prepareInfoDialog("Select Tracks", "Please select the tracks you want to share.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		if (isEmailMissing(cte)) {
			_activity.prepareInfoDialog("E-mail address needed",
					"Please enter your e-mail address in Settings, then save to share.", _listener);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		if (exportOperType < 0) {
			startExport(cte);
			return;
		}
		String what = (exportOperType == 0) ? "the new route" : (exportOperType == 1) ? "the recorded track" : "your waypoints";
		_activity.prepareAskDialog("Share", "Would you like to share " + what + "?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeAskDialog();
						startExport(cte);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeAskDialog();
						exportDone();
					}
				});
		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
	}

	private void removeAskDialog() {
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
		} catch (Exception ex) {
		}
	}

	private void startExport(CancellableTrackExporter cte) {
		_exporter = cte;
		cte.setListener(this);
		_activity.prepareCancellableDialog("Sharing", "Preparing GPX files.....", cte);
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		new Thread(cte).start();
	}

	/** Called on the export thread. */
	public void tracksExported(final boolean err, final String errStr, final Vector exportedFileUrls) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				postExport(err, errStr, exportedFileUrls);
			}
		});
	}

	private void postExport(boolean err, String errStr, Vector fileUrls) {
		CancellableTrackExporter cte = _exporter;
		_exporter = null;
		if (cte == null)
			return;	// paused meanwhile
		try {
			_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		} catch (Exception ex) {
		}
		if (err) {
			_activity.prepareInfoDialog("Share Error", errStr, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			return;
		}
		if (TrackStorePreferences.getInstance().getExportToFile()) {
			String msg = "Saved:";
			for (Enumeration e = fileUrls.elements(); e.hasMoreElements();)
				msg += "\n" + e.nextElement();
			_activity.prepareInfoDialog("Export Done", msg, null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		} else {
			share(cte, fileUrls);
		}
		exportDone();
	}

	private void share(CancellableTrackExporter cte, Vector fileUrls) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Enumeration e = fileUrls.elements(); e.hasMoreElements();)
			uris.add(Uri.fromFile(new File((String) e.nextElement())));
		Intent intent;
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType("application/gpx+xml");
		intent.putExtra(Intent.EXTRA_SUBJECT, cte.getTitle());
		if (_exportViaEmail)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { cte.getEmailAddress().trim() });
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			_activity.startActivity(Intent.createChooser(intent, "Share GPX"));
		} catch (Exception ex) {
			_activity.prepareInfoDialog("Share Error", "Unable to share: " + ex.toString(), null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		}
	}

	private void exportDone() {
		if (_listener != null)
			_listener.exportOperationDone(_exportOperType);
	}
}
