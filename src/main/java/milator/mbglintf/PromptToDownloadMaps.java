package milator.mbglintf;

import android.content.DialogInterface;

import java.util.Enumeration;

import milator.storage.MapDb;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * On an app with no maps downloaded yet, asks (dialog 2) whether to pick areas to download; yes
 * turns on the map's download grid.
 */
class PromptToDownloadMaps {
	private TrackListScreenNavigator _navigator;

	PromptToDownloadMaps(TrackListScreenNavigator navigator) {
		_navigator = navigator;
	}

	/**
	 * True while no map has been downloaded.
	 */
	static boolean shouldRunDownloadPrompter() {
		Enumeration keys = MapDb.getInstance().keys();
		return (keys == null) || !keys.hasMoreElements();
	}

	private DialogInterface.OnClickListener _downloadClicked = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				getActivity().dismissDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
			} catch (Exception e) {}
			_navigator.getContainerMapView().downloadUsingGrid();
		}
	};

	private ActivityWithBuiltInDialogs getActivity() {
		return (ActivityWithBuiltInDialogs) _navigator.getContext();
	}

	/**
	 * Returns true, as the prompt is shown.
	 */
	boolean execute() {
		ActivityWithBuiltInDialogs activity = getActivity();
		activity.prepareCustomAskDialog("Download Maps",
				"No maps have been downloaded yet. Downloaded maps work without a network connection."
				+ " Select the areas to download on the map grid now?",
				"Select Areas", "Later", _downloadClicked, null);
		activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
		return true;
	}
}
