package milator.view;

import android.app.ProgressDialog;
import android.content.Context;

import milator.util.Cancellable;

/**
 * A progress dialog that carries the Cancellable its Cancel button stops.
 */
public class CancellableProgressDialog extends ProgressDialog {
	private Cancellable _cancellable = null;

	public CancellableProgressDialog(Context context) {
		super(context);
	}

	public void setCancellable(Cancellable cancellable) {
		_cancellable = cancellable;
	}

	public Cancellable getCancellable() {
		return _cancellable;
	}
}
