/*
 * Verifies an activation key the user types into a text input dialog. The check runs on a
 * background KeyVerifierWorker behind a cancellable dialog, and the result is re-posted to the UI
 * thread. Success refreshes subscriptions, flags the map for restart, and then either notifies the
 * listener or shows a success dialog. The numeric dialog ids used here pair 4 with the text input,
 * 0 with the cancellable wait and 1 with the info dialogs.
 */
package milator.view;

import milator.network.KeyVerifierListener;
import milator.network.KeyVerifierWorker;
import milator.storage.MapDb;
import milator.subscriptions.SubscrDb;
import milator.util.Cancellable;
import milator.util.MGLMapHelper;

public class KeyVerificationUtil implements KeyVerifierListener{

	private ActivityWithBuiltInDialogs _activity;
	private KeyVerificationUtilListener _listener;
	private KeyVerifierWorker _kvw = null;
	/**
	 * Set to true only by cancelKeyVerify and never reset, so after a cancel this instance shows
	 * no result dialog and notifies no listener.
	 */
	private boolean _cancelled;

	public KeyVerificationUtil(ActivityWithBuiltInDialogs activity,
							   KeyVerificationUtilListener listener) {
		_activity = activity;
		_listener = listener;
		_cancelled = false;
	}

	ActivityWithBuiltInDialogs.TextInputListener _keyEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String key) {
			verifyKey(key);
		}
	};

	public void OnActivityPause() {
		cancelKeyVerify();
	}

	public void registerNewKey() {
		_activity.prepareTextInputDialog("Activation key", 
				"Please enter your activation key.", 
				"",
				_keyEnteredCallback, null);
		_activity.showDialog(4);
	}

	/**
	 * Lets the cancellable dialog cancel the verification through cancelKeyVerify.
	 */
	private Cancellable _cancelKeyVerify = new Cancellable() {
		public void cancel() {
			cancelKeyVerify();
		}
	};

	public void execute() {
		registerNewKey();
	}

	/**
	 * A null or empty key shows an info dialog and starts no worker; the text input dialog is left
	 * as it is.
	 */
	private void verifyKey(String key) {
		if (null == key || key.equals("")) {
			_activity.prepareInfoDialog("Empty key", 
					"Please enter a activation key and click Ok.", 
					null);
			_activity.showDialog(1);
			return;
		}

		_activity.prepareCancellableDialog("Verifying activation code.", 
				"Please wait while we verify the activation code...", 
				_cancelKeyVerify);
		_activity.showDialog(0);

		MapDb mdb = MapDb.getInstance();
		_kvw = new KeyVerifierWorker(mdb, key, this);

		Thread th = new Thread(_kvw);
		th.start();
	}

	public void keyVerified(final boolean succ, final String msg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				KeyVerificationPostBody(succ, msg);
			}
		});
	}

	/**
	 * _kvw is cleared first so a later cancel finds no worker. On failure the key input dialog
	 * stays open; on success it is dismissed and the refresh happens even when the user has
	 * already cancelled.
	 */
	public void KeyVerificationPostBody(boolean succeeded, final String msg) {
		_kvw = null;
		try {
			_activity.dismissDialog(0);
		} catch (Exception ex) {

		}

		if (succeeded == true) {
			try {
				_activity.dismissDialog(4);
			} catch (Exception ex) {

			}
			// refresh the sub list.
			SubscrDb sdb = SubscrDb.getInstance();
			sdb.refreshSubs(_activity);
			// restart the map after it appears.
			MGLMapHelper.setRestartMapAfterItAppears(true);
			if (_cancelled == false) {
				if (null != _listener && _cancelled == false ) {
					_listener.keySuccessfullyVerified();
				} else {
					_activity.prepareInfoDialog("Success", msg, null);
					_activity.showDialog(1);
				}
			}
		} else {
			if (_cancelled == false) {
				_activity.prepareInfoDialog("Error", msg, null);
				_activity.showDialog(1);
			}
		}
	}

	/**
	 * Does nothing when no worker is running. _cancelled is set before the worker stops, so a
	 * result already posted is shown silently.
	 */
	private void cancelKeyVerify() {
		if (null == _kvw) {
			return;
		}
		_cancelled = true;
		_kvw.cancel();
		_kvw = null;

		try {
			_activity.dismissDialog(0);
		} catch (Exception ex) {

		}
		try {
			_activity.dismissDialog(4);
		} catch (Exception ex) {

		}
	}


	public interface KeyVerificationUtilListener {
		public void keySuccessfullyVerified();
	}
}
