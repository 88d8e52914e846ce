package milator.backgroundmaps;

import java.util.Vector;

import milator.util.Cancellable;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Refreshes the available background map sources from the map store behind a cancellable
 * progress dialog (id 0), shows any error (dialog 1) and tells the listener on the UI thread
 * whether the list was updated.
 */
public class RefreshBaseMapSources implements BaseMapSources.BaseMapSourcesRefreshListener {
	public interface RefreshBaseMapSourcesListener {
		public void refreshBaseMapSourceFinished(boolean updated);
	}

	private ActivityWithBuiltInDialogs _activity;
	private RefreshBaseMapSourcesListener _listener;

	public RefreshBaseMapSources(ActivityWithBuiltInDialogs activity, RefreshBaseMapSourcesListener listener) {
		_activity = activity;
		_listener = listener;
	}

	public void execute() {
		_activity.prepareCancellableDialog("Refreshing background maps",
			"Please wait while we refresh the list of available background maps...",
			new Cancellable() {
				public void cancel() {
					BaseMapSources.getInstance().cancel();
				}
			});
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		BaseMapSources.getInstance().refreshAvailableSources(this);
	}

	public void basemapSourcesRefreshed(Vector sourcesV, final boolean err, final String errStr) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
				} catch (Exception e) {
				}
				if (err) {
					_activity.prepareInfoDialog("Error", "Unable to refresh the background maps. " + errStr, null);
					_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
				}
				if (_listener != null) {
					_listener.refreshBaseMapSourceFinished(!err);
				}
			}
		});
	}
}
