package milator.migratetoscoped;

import android.content.Context;
import android.content.DialogInterface;

import milator.mbglintf.DialogHelperActivity;
import milator.storage.DeviceContext;
import milator.storage.PermissionPrefs;
import milator.util.MGLMapHelper;

public class CopyToScopedHelper implements CopyToScoped.CopyToScopedListener {
  // When set, then attempt to migrate the data tree from
  // old non-scoped to new scoped.
  private static boolean MIGRATE_TO_SCOPED_ENABLED = false;
  // When migrating, try just once to use this flag.
  private static boolean MIGRATE_TO_SCOPED_ATTEMPT = false;
  // Where to get the context from.
  DialogHelperActivity _activity;

  CopyToScopedHelperListener _listener;

  public static interface CopyToScopedHelperListener {
    void copyScopeHelperFinished();
  };

  private DialogInterface.OnClickListener _callbackOnFailure =
      new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      // Just close the dialog and issue the callback.
      try {
        _activity.removeManagedDialog(DialogHelperActivity.INFO_DIALOG);
      } catch (Exception e) {
      }
      // On failure the listener is called only after the user dismisses the error dialog.
      issueCallback();
    }
  };

  public CopyToScopedHelper(DialogHelperActivity activity,
                            CopyToScopedHelperListener listener) {
    _activity = activity;
    _listener = listener;
  }

  //
  // Should we do the job of copying older data over now.
  //
  private static boolean shouldCopyToScoped(Context context) {
    if (!MIGRATE_TO_SCOPED_ENABLED) {
      return false;
    }

    if (!DeviceContext.SCOPED_STORAGE_ENABLED) {
      return false;
    }

    PermissionPrefs pp = PermissionPrefs.getInstance(context);

    boolean nonScopedOK = (pp.getStoragePerms() != 1);

    if (!nonScopedOK) {
      return false;
    }

    // Check if we have already done this before.
    boolean alreadyCopied =
       CopyToScoped.getOldDataAlreadyCopied(context);

    if (alreadyCopied) {
      return false;
    }

    // Must copy to scoped.
    return true;
  }

  private void executeBody() {
    _activity.prepareNonCancellableProgressDialog(
                 "Migrating Data To Scoped Storage",
                 "This process may take a few minutes. Google Play requires " +
                 "all data to be migrated To Scoped Storage...");
    // Id 3 is the progress dialog, removed in PostCopyToScoped. Id 1 is the error dialog.
    _activity.showDialog(DialogHelperActivity.NON_CANCELLABLE_DIALOG);
    MGLMapHelper.keepScreenOn(true, _activity);
    // Do the copying in another thread.
    CopyToScoped cts = new CopyToScoped(_activity, this);
    Thread t = new Thread(cts);
    t.start();
  }

  // Called from the copying thread; finish up on the UI thread.
  public void copyToScopedFinished(final boolean err, final String errMsg) {
    // Dialog and screen changes must happen on the UI thread, but this is called from the copy
    // thread.
    _activity.runOnUiThread(new Runnable() {
      public void run() {
        PostCopyToScoped(err, errMsg);
      }
    });
  }

  private void PostCopyToScoped(final boolean err, final String errMsg) {
    // Undoes the keepScreenOn from executeBody on both the success and the failure path.
    MGLMapHelper.keepScreenOn(false, _activity);

    // Remove the old non-cancellable progress dialog and
    // issue the callback.
    try {
      _activity.removeManagedDialog(DialogHelperActivity.NON_CANCELLABLE_DIALOG);
    } catch (Exception e) {
    }
    if (err) {
      String msg = "";
      if (errMsg != null) {
        msg = msg + errMsg;
      }
      _activity.prepareInfoDialog(
        "Error migrating data to scoped storage.",
        msg, _callbackOnFailure);
      _activity.showDialog(DialogHelperActivity.INFO_DIALOG);
    } else {
      issueCallback();
    }
  }

  private void issueCallback() {
    if (_listener != null) {
      _listener.copyScopeHelperFinished();
    }
  }

  public void execute() {
    executeBody();
  }

    //
    // Attempt copying data to scoped once per session.
    // If already in scoped, or have old data copied, then this is
    // a no-op.
    //
  public static boolean attemptMigrateToScopedDataCopyOnce(
                           DialogHelperActivity activity,
                           CopyToScopedHelperListener listener) {
    // This flag is static, so the check happens once per process. It is set before
    // shouldCopyToScoped, so later calls go straight to the callback even if no copy happened.
    if (!MIGRATE_TO_SCOPED_ATTEMPT) {

      MIGRATE_TO_SCOPED_ATTEMPT = true;

      if (shouldCopyToScoped(activity)) {
        // Returning true means the listener is called later on the UI thread, after the copy and
        // any error dialog. On false it has already been called before returning.
        new CopyToScopedHelper(
              activity,
              listener).execute();
        return true;
      }
    }
    if (listener != null) {
        // Issue the callback by ourselves. no dialog updating.
        listener.copyScopeHelperFinished();
    }

    return false;
  }
}
