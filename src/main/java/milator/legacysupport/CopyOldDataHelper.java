package milator.legacysupport;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.MapDb;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Copies the data tree of the app's older layout (MapDb.getLegacyBaseDirUrl: tracks, routes,
 * imports and maps) into the current one, once per install. Files already in the current tree are
 * kept. The copy runs on its own thread behind progress dialog 3 and ends with info dialog 1.
 */
public class CopyOldDataHelper implements Runnable {
	private static final String DATA_COPIED_FILENAME = "legacycopy.txt";
	/**
	 * Set once tried in this process, so later resumes skip the file checks.
	 */
	private static boolean s_attempted = false;

	private TrackNavigatorActivity _activity;
	private File _legacyDir;
	private File _currentDir;
	private String _errMsg = null;

	private CopyOldDataHelper(TrackNavigatorActivity activity, File legacyDir, File currentDir) {
		_activity = activity;
		_legacyDir = legacyDir;
		_currentDir = currentDir;
	}

	/**
	 * Returns true when the copy was started, which puts up a dialog; false when there was nothing
	 * to copy or it was done before.
	 */
	public static boolean attemptLegacyDataCopyOnce(TrackNavigatorActivity activity) {
		if (s_attempted) {
			return false;
		}
		s_attempted = true;
		if (getOldDataAlreadyCopied(activity)) {
			return false;
		}
		String legacyDir = null;
		String currentDir = null;
		try {
			MapDb mapDb = MapDb.getInstance();
			legacyDir = mapDb.getLegacyBaseDirUrl();
			currentDir = mapDb.getBaseDirUrl();
		} catch (Exception e) {
		}
		if (legacyDir == null || currentDir == null
				|| !FileUtil.directoryExists(legacyDir)
				|| new File(legacyDir).getAbsoluteFile().equals(new File(currentDir).getAbsoluteFile())) {
			// No older data: nothing to copy, now or later.
			createDoneFile(activity);
			return false;
		}

		activity.prepareNonCancellableProgressDialog("Copying Data",
				"Please wait while the tracks, routes and maps of the earlier version are copied...");
		activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
		MGLMapHelper.keepScreenOn(true, activity);
		new Thread(new CopyOldDataHelper(activity, new File(legacyDir), new File(currentDir))).start();
		return true;
	}

	public void run() {
		try {
			copyMissing(_legacyDir, _currentDir);
		} catch (Exception e) {
			_errMsg = e.toString();
		}
		// The marker is written even after an error, so a failing copy is not retried on every start.
		createDoneFile(_activity);
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostCopy();
			}
		});
	}

	private void PostCopy() {
		MGLMapHelper.keepScreenOn(false, _activity);
		try {
			_activity.removeManagedDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_DIALOG);
		} catch (Exception e) {
		}
		if (_errMsg != null) {
			_activity.prepareInfoDialog("Error copying data.", _errMsg, null);
		}
		else {
			_activity.prepareInfoDialog("Data copied.",
					"The data of the earlier version was copied. Restart the app to see all of it.", null);
		}
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}

	/**
	 * Copies src into dest, leaving files that dest already has.
	 */
	private static void copyMissing(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			if (!dest.exists() && !dest.mkdirs()) {
				throw new IOException("Cannot create " + dest.getAbsolutePath());
			}
			String[] children = src.list();
			if (children == null) {
				return;
			}
			for (int i = 0; i < children.length; i++) {
				copyMissing(new File(src, children[i]), new File(dest, children[i]));
			}
		}
		else if (!dest.exists()) {
			FileUtil.CopyFile(src, dest);
		}
	}

	private static String getDataCopiedFileUrl(Context context) {
		return new File(context.getFilesDir(), DATA_COPIED_FILENAME).getAbsolutePath();
	}

	private static void createDoneFile(Context context) {
		try {
			FileUtil.writeStringToFile(getDataCopiedFileUrl(context), "DONE");
		} catch (IOException e) {
		}
	}

	private static boolean getOldDataAlreadyCopied(Context context) {
		return FileUtil.exists(getDataCopiedFileUrl(context));
	}
}
