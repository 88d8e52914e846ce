package milator.backgroundmaps;

import milator.util.Cancellable;
import milator.util.NetworkUtil;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Before a network background map is chosen: checks that the device is online, then fetches and
 * stores the source's TileJSON behind a cancellable progress dialog (id 0). Any failure is shown
 * (dialog 1). The listener hears, on the UI thread, whether the map can be used; a cancelled
 * check reports nothing.
 */
public class VerifyNetworkBaseMap implements GetTileJsonOverNetwork.GetTileJsonOverNetworkListener {
	public interface VerifyNetworkBaseMapListener {
		public void networkBaseMapVerified(boolean verified);
	}

	private ActivityWithBuiltInDialogs _activity;
	private VerifyNetworkBaseMapListener _listener;
	private String _basemapSourceKey;
	private GetTileJsonOverNetwork _gtj = null;

	public VerifyNetworkBaseMap(ActivityWithBuiltInDialogs activity, VerifyNetworkBaseMapListener listener, String basemapSourceKey) {
		_activity = activity;
		_listener = listener;
		_basemapSourceKey = basemapSourceKey;
	}

	public void execute() {
		if (!NetworkUtil.connectedToNetwork(_activity)) {
			_activity.prepareInfoDialog("No network", "This background map needs a network connection.", null);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			_listener.networkBaseMapVerified(false);
			return;
		}
		String url = BaseMapSources.getInstance().getBaseMapJsonUrl(_basemapSourceKey);
		_gtj = new GetTileJsonOverNetwork(this, url, _basemapSourceKey);
		_activity.prepareCancellableDialog("Checking background map",
			"Please wait while we check the background map...",
			new Cancellable() {
				public void cancel() {
					if (_gtj != null) {
						_gtj.cancel();
					}
				}
			});
		_activity.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
		new Thread(_gtj).start();
	}

	public void availableJsonAsText(String text, final boolean error, final String errStr, String basemapSourceKey) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					_activity.dismissDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
				} catch (Exception e) {
				}
				if (error) {
					_activity.prepareInfoDialog("Error", "Unable to use this background map. " + errStr, null);
					_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
				}
				_listener.networkBaseMapVerified(!error);
			}
		});
	}
}
